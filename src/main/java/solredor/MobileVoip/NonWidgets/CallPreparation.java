package solredor.MobileVoip.NonWidgets;

import app.core.util.AppLog;

import shared.MobileVoip.MobileApplication;

/**
 * Gets the app ready for a new call: the beep and ringing of an earlier call are stopped.
 */
public class CallPreparation {
    private static CallPreparation instance = null;

    public static CallPreparation getInstance() {
        if (instance == null) {
            instance = new CallPreparation();
        }
        return instance;
    }

    public void prepare() {
        AppLog.debug("CALLPREPARATION", "prepare()");
        MobileApplication app = MobileApplication.instance;
        // With no application or no call handler there is nothing to stop.
        if (app != null && app.callHandler != null) {
            // Both the beep and the ringing are stopped, so neither outlasts the earlier call.
            app.callHandler.getToneController().stopBeep();
            app.callHandler.getToneController().stopRinging();
        }
    }
}
