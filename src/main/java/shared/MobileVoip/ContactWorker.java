package shared.MobileVoip;

import android.content.Context;

/**
 * Background worker over the device contacts, driven from outside: start it once, request passes
 * with update, pause a running pass with block and resume it with unblock, end it with cancel.
 */
public abstract class ContactWorker {

	/**
	 * Starts the worker thread, which waits for update requests.
	 */
	public abstract void start(Context context);

	/**
	 * Requests one more pass; requests made before the worker wakes collapse into one.
	 */
	public abstract void update();

	/**
	 * Pauses a running pass at its next check.
	 */
	public abstract void block();

	/**
	 * Lets a paused pass go on.
	 */
	public abstract void unblock();

	/**
	 * Ends the worker; a paused pass is released and stops.
	 */
	public abstract void cancel();
}
