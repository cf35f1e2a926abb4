/*
 * Robolectric tests that drive the application's shared media controller and check what it leaves
 * behind: the extras of the quality broadcast, whether the microphone and speaker are opened, and
 * the audio mode, speakerphone and mute. The helpers read the newest broadcast, swap the
 * controller's network monitor for a proxy that reports a fixed connection type, and read the
 * audio device singleton's private fields by reflection. The controller, the audio device and the
 * app are shared by every test, so a test that changes the speaker or mute must toggle them back
 * before it ends.
 */
package app.callcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CodebaseStandIn;
import GarleLin.UserAccount.IUserAccount.ConnectionType;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import app.core.audio.AudioDevice;

import dellmont.SipGo.R;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class MediaRouteControllerTest {
    /**
     * Taken from the single application instance, so the tests act on the same controller the
     * app's own code uses.
     */
    private final MobileApplication app = MobileApplication.instance;
    private final MediaRouteController media = app.mediaController;
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Robolectric keeps sent broadcasts in order, so the last element is the newest; with none
     * sent this returns null instead of throwing.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * Feeds one quality value and checks that the broadcast echoes it and carries the network and
     * call texts resolved from the given resource ids. A call id of 0 means an empty call text is
     * expected. The -99 default makes a missing extra fail, since no value under test is -99.
     */
    private void assertQuality(int quality, int network, int call) {
        media.IMediaStreamPlayoutQuality(quality);
        Intent sent = lastBroadcast();
        assertEquals("finerae.MobileVoip.BroadcastId.QUALITY", sent.getAction());
        assertEquals(quality, sent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", -99));
        assertEquals(app.getString(network), sent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"));
        assertEquals(call == 0 ? "" : app.getString(call), sent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"));
    }

    /**
     * The dynamic proxy answers every call made on it with the given connection type, whatever the
     * method or its arguments.
     */
    private void onNetwork(ConnectionType type) {
        media.setNetworkMonitor((ClientSession) Proxy.newProxyInstance(ClientSession.class.getClassLoader(),
                new Class<?>[]{ClientSession.class}, (proxy, method, args) -> type));
    }

    /**
     * Reads the private field by name; it is null while no recorder is open.
     */
    private AudioRecord microphone() {
        return ReflectionHelpers.getField(AudioDevice.getInstance(), "microphone");
    }

    @Test
    public void qualityIsBroadcastPerBand() {
        // Runs before any monitor is swapped in, so it uses whatever monitor the controller
        // already holds.
        assertQuality(8, R.string.AppMediaControl_NetworkQualityGood, R.string.AppMediaControl_CallQualityGood);
        onNetwork(ConnectionType.connectionTypeCellular);
        // On cellular a poor quality asks to switch to Wi-Fi instead of giving the plain poor call
        // text; on Wi-Fi, 4 gives the plain text.
        assertQuality(0, R.string.AppMediaControl_NetworkQualityPoor, R.string.AppMediaControl_AskToSwitchToWifi);
        assertQuality(4, R.string.AppMediaControl_NetworkQualityPoor, R.string.AppMediaControl_AskToSwitchToWifi);
        onNetwork(ConnectionType.connectionTypeWifi);
        assertQuality(4, R.string.AppMediaControl_NetworkQualityPoor, R.string.AppMediaControl_CallQualityPoor);
        assertQuality(5, R.string.AppMediaControl_NetworkQualityFair, R.string.AppMediaControl_CallQualityFair);
        assertQuality(6, R.string.AppMediaControl_NetworkQualityFair, R.string.AppMediaControl_CallQualityFair);
        assertQuality(9, R.string.AppMediaControl_NetworkQualityGood, R.string.AppMediaControl_CallQualityGood);
        assertQuality(10, R.string.AppMediaControl_NetworkQualityExcellent, R.string.AppMediaControl_CallQualityExcellent);
        // Values outside the tested range, 11 above and -1 below, give an unknown network text and
        // an empty call text.
        assertQuality(11, R.string.AppMediaControl_NetworkQualityUnknown, 0);
        assertQuality(-1, R.string.AppMediaControl_NetworkQualityUnknown, 0);
    }

    @Test
    public void microphoneAndSpeakerStartOnlyWithRecordAudioAndStop() {
        // Without RECORD_AUDIO the start opens no recorder.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        media.IMediaStartMicrophoneAndSpeaker(16000, 320, false);
        assertNull(microphone());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        media.IMediaStartMicrophoneAndSpeaker(16000, 320, false);
        // With the permission, both directions run at the requested 16000 Hz.
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone().getRecordingState());
        assertEquals(16000, microphone().getSampleRate());
        // The reference is kept so that the track's state can still be checked after stop,
        // whatever happens to the field.
        AudioTrack speaker = ReflectionHelpers.getField(AudioDevice.getInstance(), "speaker");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, speaker.getPlayState());
        assertEquals(16000, speaker.getSampleRate());

        media.IMediaStopMicrophoneAndSpeaker();
        assertNull(microphone());
        // Stop releases the track, which leaves it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.getState());
    }

    @Test
    public void methodSwitchRoutesAndChoicesAreAppliedAgainUntilStop() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Speaker and mute are set before any method switch so the test can see them applied again
        // later.
        media.toggleSpeaker();
        media.toggleMicrophone();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(CodebaseStandIn.microphoneMuted());

        // Method 1 uses normal mode and asks for a Bluetooth route; method 2 uses communication
        // mode.
        media.IMediaAudioMethodSwitched(1);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", lastBroadcast().getAction());
        media.IMediaAudioMethodSwitched(2);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The speakerphone and the broadcasts are cleared by hand so the next start can be seen
        // restoring the speaker and repeating the route request.
        audio.setSpeakerphoneOn(false);
        shadowOf(app).clearBroadcastIntents();
        media.IMediaStartMicrophoneAndSpeaker(8000, 160, false);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", lastBroadcast().getAction());

        // After a stop, the next start applies nothing again: the speaker stays off and no
        // broadcast is sent.
        media.IMediaStopMicrophoneAndSpeaker();
        audio.setSpeakerphoneOn(false);
        shadowOf(app).clearBroadcastIntents();
        media.IMediaStartMicrophoneAndSpeaker(8000, 160, false);
        assertFalse(audio.isSpeakerphoneOn());
        assertNull(lastBroadcast());
        media.IMediaStopMicrophoneAndSpeaker();

        // Toggling back restores the shared mute and speaker state for the other tests.
        media.toggleMicrophone();
        media.toggleSpeaker();
        assertFalse(CodebaseStandIn.microphoneMuted());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
