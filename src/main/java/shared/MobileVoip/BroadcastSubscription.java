package shared.MobileVoip;

/**
 * Callback for broadcast messages from BroadcastManager, given the id of the subscriber
 * receiving them.
 */
public interface BroadcastSubscription {
	void onBroadcast(String subscriberId, BroadcastManager.IntentReceiver broadcast);
}
