package shared.MobileVoip;

import app.callcontrol.SmsStorage;

import java.util.ArrayList;

/**
 * Callbacks for asynchronous requests; each one returns the sourceItem the caller passed along so
 * the answer can be matched to its request.
 */
public interface ResultCallback
{
	/**
	 * This is called when an int result is available.
	 * 
	 * @param sourceItem
	 *            the item that was set when the function was called
	 * @param result
	 *            the int result
	 */
	void onIntResult(Object sourceItem, int result);

	/**
	 * This is called when a boolean result is available.
	 * 
	 * @param sourceItem
	 *            the item that was set when the function was called
	 * @param result
	 *            the boolean result
	 */
	void onFlagResult(Object sourceItem, boolean result);

	/**
	 * This is called when a list result is available.
	 * 
	 * @param sourceItem
	 *            the item that was set when the function was called
	 * @param result
	 *            the list of resulting values
	 */
	void onListResult(Object sourceItem, ArrayList<SmsStorage.SmsMessage> result);

	/**
	 * This is called when an id result is available.
	 * 
	 * @param sourceItem
	 *            the item that was set when the function was called
	 * @param successful
	 *            true if we had success in acquiring the result, false
	 *            otherwise
	 * @param id
	 *            the id of the result (e.g. a stored row)
	 */
	void onIdResult(Object sourceItem, boolean successful, long id);
}
