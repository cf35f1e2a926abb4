/*
 * Holds the one call that the app runs through the codebase's CallControl. startCall asks
 * StartCall for a session id and, when the id is positive, records it with phase Dialing, the
 * direction, the number and the name. hangUp ends that session with EndCall and resets the id,
 * phase and direction, and answerCall moves only a Ringing call to Connected. Calls into the
 * codebase run between CLock's myLock and myUnlock. Local-access results from the codebase either
 * open the phone's dialler or show a toast on the main thread.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import shared.MobileVoip.MobileApplication;

/**
 * The app's call service: it keeps the one call that the codebase runs for the app (session id,
 * phase, direction, number and name) and answers the codebase's call handlers.
 */
public class CallServiceController implements CallService {
    private final Context context;
    /**
     * 0 means no session; only positive ids from StartCall are stored here, and hangUp calls
     * EndCall only for an id above 0.
     */
    private int sessionId = 0;
    private CallPhase phase = CallPhase.Idle;
    private CallDirection direction = CallDirection.None;
    private String phoneNumber = null;
    private String callerName = null;

    public CallServiceController(Context context) {
        this.context = context;
    }

    /**
     * Asks the codebase for a call to the number. On success the call is pending until hangUp.
     */
    public boolean startCall(CallDirection callDirection, String number, String name) {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            // Checked first, so nothing reaches StartCall while the codebase allows no VoIP call.
            if (!isVoipCallAllowed())
                return false;
            CallControl callControl = CallControl.getInstance();
            int[] codecs = {callControl.Codec_OPUS, callControl.Codec_SILK, callControl.Codec_iLBC, callControl.Codec_G726};
            int id = callControl.StartCall(codecs, number);
            LockTracer.trace(this, "StartCall(%s) -> %d", number, id);
            // An id of 0 or below means failure: the previous session, phase and call info are
            // left as they were, and false is returned.
            if (id <= 0)
                return false;
            sessionId = id;
            phase = CallPhase.Dialing;
            direction = callDirection;
            // Set only after a session exists; hangUp does not clear these, so getPhoneNumber and
            // getCallerName keep the last call's values until the next successful start.
            setCallInfo(number, name);
            return true;
        } finally {
            LockTracer.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * A call back: the call to the number, joined with the callback number.
     */
    public boolean startCallBack(String number, String name, String callBack) {
        // Example: an empty or null callBack returns false and starts no call; any non-empty
        // callBack leads to startCall with P2POutgoing for the number and name.
        return callBack != null && !callBack.isEmpty() && startCall(CallDirection.P2POutgoing, number, name);
    }

    public boolean isVoipCallAllowed() {
        CLock.getInstance().myLock();
        try {
            return CallControl.getInstance().IsVoipCallAllowed();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public boolean hasPendingCall() {
        // Dialing, Ringing and Connected count as pending; Idle and any other phase do not.
        return phase == CallPhase.Dialing || phase == CallPhase.Ringing || phase == CallPhase.Connected;
    }

    public int getSessionId() {
        return sessionId;
    }

    @Override
    public void setSpeakerEnabled(boolean enabled) {
        MobileApplication.instance.mediaController.setSpeakerOn(enabled);
    }

    @Override
    public void setCallInfo(String phone, String displayName) {
        phoneNumber = phone;
        callerName = displayName;
    }

    @Override
    public void hangUp() {
        CLock.getInstance().myLock();
        try {
            if (sessionId > 0) {
                int result = CallControl.getInstance().EndCall(sessionId);
                AppLog.debug("CALLSERVICE", "EndCall(" + sessionId + ") -> " + result);
            }
            // Reset whatever EndCall returns, so a failing result still leaves the controller Idle
            // with no session.
            sessionId = 0;
            phase = CallPhase.Idle;
            direction = CallDirection.None;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void answerCall() {
        // Any other phase stays as it is, so answering while Dialing or Idle does nothing.
        if (phase == CallPhase.Ringing)
            phase = CallPhase.Connected;
    }

    @Override
    public CallDirection getDirection() {
        return direction;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getCallerName() {
        return callerName;
    }

    /**
     * The codebase gives the number to dial for a local-access call: the phone's dialler calls it.
     */
    @Override
    public void ILocalAccessResultOk(int requestID, String dialtoNumber) {
        AppLog.info("CALLSERVICE", "Local access " + requestID + " -> " + dialtoNumber);
        // ACTION_DIAL only fills the number into the dialler, and the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialtoNumber));
        // The context need not be an activity, and starting an activity from a non-activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The user is told that the local-access call cannot be made.
     */
    @Override
    public void ILocalAccessResultError(int requestID, final ELocalAccessResult iLocalAccessResult, final String tagValue) {
        AppLog.warn("CALLSERVICE", "Local access " + requestID + " failed: " + iLocalAccessResult + " " + tagValue);
        // A toast needs a looper thread, and this result can arrive on another thread, so the
        // toast is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Local access " + tagValue + ": " + iLocalAccessResult, Toast.LENGTH_LONG).show();
            }
        });
    }
}
