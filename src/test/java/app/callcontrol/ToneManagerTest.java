/*
 * Tests ToneManager against Robolectric's tone generator, media player and vibrator shadows,
 * moving the main looper's clock by hand so that scheduled stops and restarts run. played lists
 * the tone types recorded so far, and idle advances the main looper. The tests cover a new tone
 * replacing the current one and each tone's length, DTMF playing only in normal ringer mode, and
 * ringing with vibration, a looping ringtone and the audio mode.
 */
package app.callcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class ToneManagerTest {
    private final MobileApplication app = MobileApplication.instance;
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ToneManager tones = new ToneManager(app);

    /**
     * The shadow records tones in a static list, so each test resets it first.
     */
    private static List<Integer> played() {
        return ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type).collect(Collectors.toList());
    }

    /**
     * Scheduled tasks run only when the looper is idled past their time.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aNewToneReplacesThePreviousOneAndEachPlaysForItsDuration() {
        ShadowToneGenerator.reset();
        // The busy tone starts at once, replacing the ringback; at 2000 ms it must still be
        // current, so the ringback's own stop does not end it, and it is gone by 3000 ms.
        tones.playRingback();
        tones.playBusyTone();
        idle(2000);
        assertNotNull("the ringback's stop must not cut the busy tone", ReflectionHelpers.getField(tones, "currentTone"));
        idle(1000);
        assertNull(ReflectionHelpers.getField(tones, "currentTone"));
        // The waiting tone lasts exactly 2000 ms: it is still current at 1999 ms and cleared at
        // 2000 ms.
        tones.playWaitingTone();
        idle(1999);
        assertNotNull(ReflectionHelpers.getField(tones, "currentTone"));
        idle(1);
        assertNull(ReflectionHelpers.getField(tones, "currentTone"));
        // All three tones are recorded, in the order they were started.
        assertEquals(Arrays.asList(32, 40, 22), played());
    }

    @Test
    public void dtmfPlaysOnlyInNormalRingerMode() {
        ShadowToneGenerator.reset();
        // Silent and vibrate modes record nothing, so only the third digit is played.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        tones.playDtmf(5);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        tones.playDtmf(6);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        tones.playDtmf(7);
        assertEquals(Arrays.asList(7), played());
    }

    @Test
    public void ringingVibratesUnlessSilentAndLoopsTheRingtoneUntilStopped() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Registers a 400 ms length for the default ringtone so the shadow player ends it at 400
        // ms; the ring volume is set to a nonzero value.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(400, 0));
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        tones.startRinging();
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibrator pattern is set to 500, 800 and 400 ms, and the audio mode switches to
        // ringtone.
        assertArrayEquals(new long[]{500, 800, 400}, shadowOf(vibrator).getPattern());
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        Ringtone ringtone = ReflectionHelpers.getField(tones, "ringtone");
        assertTrue(ringtone.isPlaying());
        // Ended at 450 ms and playing again by 500 ms, so the ringtone restarts between those
        // times.
        idle(450);
        assertFalse(ringtone.isPlaying());
        idle(50);
        assertTrue("the ended ringtone plays again", ringtone.isPlaying());

        // After stop, 1000 ms pass with no restart; the vibration ends and the mode returns to
        // normal.
        tones.stopRinging();
        idle(1000);
        assertFalse(ringtone.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // A new manager built in silent mode rings without vibrating.
        ToneManager silent = new ToneManager(app);
        silent.startRinging();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(((Ringtone) ReflectionHelpers.getField(silent, "ringtone")).isPlaying());
        silent.stopRinging();
    }
}
