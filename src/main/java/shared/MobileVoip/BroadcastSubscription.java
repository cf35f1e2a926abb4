package shared.MobileVoip;

/**
 * Callback for broadcast messages from SubscriptionManager, given the id of the subscriber
 * receiving them.
 */
public interface BroadcastSubscription {
	void onBroadcast(String subscriberId, SubscriptionManager.BroadcastMessage broadcast);
}
