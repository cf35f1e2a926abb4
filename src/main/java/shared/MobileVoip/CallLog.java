package shared.MobileVoip;

/**
 * The call history.
 */
public class CallLog
{
	/**
	 * Observer of the call history; views of the history (CallHistoryView) extend it.
	 */
	public interface Listener
	{
	}
}
