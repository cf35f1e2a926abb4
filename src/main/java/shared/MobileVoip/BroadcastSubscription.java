package shared.MobileVoip;

/**
 * Subscription to broadcast messages: the receiver is given each broadcast of the action.
 */
public interface BroadcastSubscription {
	void subscribe(String action, BroadcastManager.IntentReceiver receiver);
}
