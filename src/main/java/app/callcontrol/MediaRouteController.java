/*
 * Handles the engine's media callbacks. It starts and stops the audio device, re-applies the
 * user's speaker and mute choices after the audio method changes, and turns playout-quality scores
 * into localized strings that it broadcasts. The choices live in one ToggleSettings object that
 * the setters update before applying them, so every re-apply uses the latest choice. routingActive
 * links the callbacks: a method switch sets it, a later device start re-applies the choices, and a
 * stop clears it. The context and network monitor come only from their setters, so both must be
 * set before any callback that broadcasts or reads the connection type.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.Media.IMedia;
import GarleLin.Media.Media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.core.audio.AudioDevice;
import app.core.audio.AudioRouter;
import app.core.util.AppLog;
import app.core.util.LockTracer;

import dellmont.SipGo.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class MediaRouteController implements IMedia {
    private Context context;

    private ClientSession networkMonitor;

    private ToggleSettings audioState;

    private boolean routingActive = false;

    // keeps at most the last 10 entries
    private class MeasurementHistory extends ArrayList<String> {
        /**
         * Seeds the history with the last saved measurement, or with an empty string when none is
         * stored.
         */
        public MeasurementHistory() {
            add(MobileApplication.instance.settings.getString("LastMicrophoneMeasurementResult", ""));
        }

        /**
         * At 10 entries the oldest entry (index 0) is dropped first, so the 11th add leaves
         * entries 2 to 11 and the size stays 10.
         */
        @Override
        public boolean add(String object) {
            if (this.size() < 10)
                return super.add(object);
            else {
                this.remove(0);
                return super.add(object);
            }
        }
    }

    public MediaRouteController(Context contextParam) {
        new MeasurementHistory();
        audioState = new ToggleSettings();
    }

    public ToggleSettings getAudioState() {
        return audioState;
    }

    @Override
    public void IMediaAudioMethodSwitched(int iMethod)
    {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);

            // Set before the choices are re-applied, so a device start after this switch also
            // re-applies them.
            routingActive = true;
            //
            //  The audio method has changed, so re-apply the speaker and microphone
            //  choices made previously by the user
            //
            setSpeakerOn(audioState.speakerOn);
            setMicrophoneMuted(audioState.microphoneMuted);

            // Method 1 selects route 0, and every other method selects route 1.
            if (iMethod != 1) {
                AudioRouter.getInstance().setRoute(1);
            } else {
                AudioRouter.getInstance().setRoute(0);
            }
            //
            //  request the audio to be routed (Bluetooth)
            //
            Intent intentBluetoothActionOutgoing = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(intentBluetoothActionOutgoing);
        } finally {
            LockTracer.leave();
        }
    }

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int nPortNrSpeaker, int nPortNrMicrophone, boolean bLocalSipStack) {
        LockTracer.trace(this, "IMediaStartMicrophoneAndSpeaker api: " + Build.VERSION.SDK_INT + ", max api: 23");
        // starting the microphone is equivalent to capturing audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, a missing RECORD_AUDIO grant returns before the device starts.
            // With a null context the check is skipped and the start goes ahead.
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                // we've not been granted the RECORD_AUDIO permission
                AppLog.error("PERMISSION", "[" + MediaRouteController.class.getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission");
                return;
            }
        }
        AudioDevice.getInstance().start(nPortNrSpeaker, nPortNrMicrophone, context);

        // A start re-requests routing and re-applies speaker and mute only if a method switch has
        // happened since the last stop.
        if (routingActive) {
            Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(intent);
            setSpeakerOn(audioState.speakerOn);
            setMicrophoneMuted(audioState.microphoneMuted);
        }
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        LockTracer.trace(this, "IMediaStopMicrophoneAndSpeaker");
        AudioDevice.getInstance().stop();

        // Cleared so that the next start skips re-applying until another method switch.
        routingActive = false;
    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality)
    {
        LockTracer.trace(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);
        String sQuality_Network = "";
        String sQuality_Call = "";
        // Scores map by band: 0–4 is poor, 5–6 fair, 7–9 good and 10 excellent. Anything else is
        // unknown and leaves the call string empty. For example, 6 gives fair and fair, and 12
        // gives unknown and "".
        switch (iQuality) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                sQuality_Network = context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);
                // Only the poor band reads the connection type. On cellular the call string asks
                // the user to switch to Wi-Fi instead of reporting poor call quality.
                switch (networkMonitor.getConnectionType()) {
                    case connectionTypeCellular:
                        sQuality_Call = context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;

                    default:
                        sQuality_Call = context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                        break;
                }
                break;

            case 5:
            case 6:
                sQuality_Network = context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                sQuality_Call = context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;

            case 7:
            case 8:
            case 9:
                sQuality_Network = context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                sQuality_Call = context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;

            case 10:
                sQuality_Network = context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                sQuality_Call = context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;

            default:
                sQuality_Network = context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                break;
        }
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        intent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", sQuality_Network);
        intent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", sQuality_Call);
        // The raw score is sent along with both strings.
        intent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);
        context.sendBroadcast(intent);
    }


    public void setNetworkMonitor(ClientSession monitor) {
        this.networkMonitor = monitor;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    //  Action Methods -------------------------------------------- //
    public void toggleMicrophone() {
       // The microphone toggle runs under the engine lock; toggleSpeaker does not take it.
       CLock.getInstance().myLock();
        this.setMicrophoneMuted(!audioState.microphoneMuted);
        CLock.getInstance().myUnlock();
    }

    public void toggleSpeaker() {
        this.setSpeakerOn(!audioState.speakerOn);
    }

    public void setMicrophoneMuted(boolean state) {
        // Stored first, so that re-applies after a method switch or device start use this choice.
        audioState.microphoneMuted = state;
        Media.getInstance().MuteMicrophone(state);
    }

    public void setSpeakerOn(boolean state) {
        audioState.speakerOn = state;
        AudioRouter.getInstance().setSpeakerphoneOn(state);
    }

    public void release() {

    }
}
