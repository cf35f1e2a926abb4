/*
 * Works as an entry trampoline: on its first resume it starts MobileApplication.launchActivity in
 * a new task, and on any later resume it finishes itself. A static resume counter, shared across
 * instances and reset in onDestroy, decides which path runs.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import shared.MobileVoip.MobileApplication;

public class EntryActivity extends Activity {

    /**
     * Counts resumes since the last onDestroy; because it is static, the count carries over
     * between instances.
     */
    private static int resumeCount = 0;

	/**************************************************************************
	 * Public Static Data 
	 *************************************************************************/
	public static EntryActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		AppLog.info("ACTIVITY", "[" + EntryActivity.class.getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
    	super.onCreate(savedInstanceState);
        // Store last object
        instance = this;
        AppLog.log("ACTIVITY", "1. Entry Activity = " + this.toString());
	}

    @Override
	protected void onDestroy() {
    	AppLog.log("ACTIVITY", "4. Entry Activity = " + this.toString());
		AppLog.info("ACTIVITY", "[" + EntryActivity.class.getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		resumeCount = 0;
	    super.onDestroy();
	}

    @Override
	protected void onResume () {
		AppLog.info("ACTIVITY", "[" + EntryActivity.class.getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        AppLog.log("ACTIVITY", "2. Entry Activity = " + this.toString());
        // Example: the first resume makes the count 1 and starts the launch activity. Coming back
        // to this activity makes it 2, so it writes a trace under the global lock and finishes.
        if (++resumeCount > 1) {
        	CLock.getInstance().myLock();
        	try {
        		LockTracer.trace(this, "onResume - FINISH after mResumed (" + Integer.toString(resumeCount) + ") > 1");
        	}
        	finally {
        		CLock.getInstance().myUnlock();
        	}
            finish();
        }
        else {
            Intent i = new Intent(this, MobileApplication.launchActivity);
            // Start the launch activity in a new task
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        AppLog.log("ACTIVITY", "3. Entry Activity = " + this.toString());
		super.onResume();
	}	
}
