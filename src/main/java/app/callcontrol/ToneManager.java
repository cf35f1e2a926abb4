/*
 * Plays call tones and incoming-call ringing. Timed tones share one lazily created ToneGenerator.
 * playTone works under a lock: it stops any tone still running and schedules its own stop on a
 * Handler after the given duration. Ringing starts a vibration pattern and the default ringtone,
 * and a 500 ms loop restarts the ringtone whenever it finishes. stopRinging removes that loop,
 * cancels vibration and restores the audio settings that startRinging prepared.
 */
package app.callcontrol;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import app.core.audio.AudioSettings;
import app.core.util.AppLog;

import solredor.MobileVoip.services.ErrorReporter;

public class ToneManager implements ToneController {
    private Context context;

    /**
     * Field initializers run before this body, so the generator is attempted with the initial
     * field values. A failure here is only logged, and later tone calls retry it.
     */
    public ToneManager(Context context) {
        this.context = context;
        initToneGenerator();
    }


    /**
     * Tone settings
     */
    private ToneGenerator toneGenerator = null;
    /**
     * Read from AudioSettings on every init and raised to at least 80, so 60 becomes 80. It takes
     * effect only when the generator is created, because an existing generator is kept.
     */
    private int volume = 100;
    /**
     * Bound to the constructing thread's Looper, so scheduled tone stops run on that thread.
     */
    private Handler handler = new Handler();
    private final Object lock = new Object();
    private ToneRequest currentTone = null;
    /**
     * Returns true when a generator already exists or is created now, and false when creation
     * throws. Every tone method calls it first, so a failed creation is retried on the next tone.
     */
    private boolean initToneGenerator() {
        volume = AudioSettings.getInstance().getVolume();
        if (volume < 80) {
            volume = 80;
        }
        if (toneGenerator != null) {
            return true;
        }
        else {
            AppLog.info("TONE", "InitToneGenerator() -> m_iVolume: " + volume + ", audioType: " + AudioSettings.getInstance().getAudioType());
            try {
                // initialise tone generator
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, volume);
                return true;
            } catch (Exception e) {
                String sError = ToneManager.class.getName() + ".InitToneGenerator() > Exception: " + e.toString();
                ErrorReporter.log(sError);
                AppLog.error("ToneGenerator", sError);
                return false;
            }
        }
    }

    /**
     * Ringing
     */
    private Ringtone ringtone = null;
    private Vibrator vibrator = null;
    private Handler ringHandler = new Handler();
    /**
     * Reposts itself every 500 ms while a ringtone exists and restarts playback whenever it has
     * finished, which makes the ringtone loop.
     */
    private final Runnable ringLoop = new Runnable() {
        @Override
        public void run() {
            if (ringtone != null) {
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                }
                ringHandler.postDelayed(ringLoop, 500);
            }
        }
    };


    @Override
    public void stopRinging() {
        if (ringtone != null) {
            // The callbacks are removed before stopping so the loop cannot restart playback.
            // removeCallbacks drops every posted copy, even after repeated startRinging calls.
            ringHandler.removeCallbacks(ringLoop);
            if (ringtone.isPlaying())
                ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        // Runs even when nothing rang, undoing the prepareRinging done by startRinging.
        AudioSettings.getInstance().restoreAfterRinging(context);
    }

    @Override
    public void playBeep() {
        if (initToneGenerator()) {
            // No stop is scheduled. The tone lasts until stopBeep, or until playTone stops the
            // shared generator.
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        }
    }

    @Override
    public void stopBeep() {
        if(initToneGenerator()) {
            toneGenerator.stopTone();
        }
    }

    @Override
    public void playRingback() {
        playTone(ToneGenerator.TONE_SUP_CONFIRM, 2000);
    }

    @Override
    public void playWaitingTone() {
        playTone(ToneGenerator.TONE_SUP_CALL_WAITING, 2000);
    }

    @Override
    public void playBusyTone() {
        playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
    }

    @Override
    public void startRinging() {
        AudioSettings.getInstance().prepareRinging(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Vibration happens only in vibrate or normal ringer mode. The ringtone below plays in
        // every mode.
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Setup vibrator
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Wait 500 milliseconds, vibrate for 800 milliseconds, pause for 400 milliseconds
                long[] pattern = {500, 800, 400};
                // The '1' here means to repeat the pattern starting at index 1
                vibrator.vibrate(pattern, 1);
            }
        }

        // play the default ringtone
        if (ringtone == null) {
            // The ringtone is fetched once and reused by later rings.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri != null) {
                ringtone = RingtoneManager.getRingtone(context, uri);
            }
        }
        if (ringtone != null) {
            if (!ringtone.isPlaying()) {
                ringtone.play();
            }
            // Starts the loop that keeps the ringtone playing.
            ringHandler.postDelayed(ringLoop, 500);
        }
    }

    public void playDtmf(int iKey) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AppLog.info("TONE","PlayDTMF() -> Volume: " + AudioSettings.getInstance().getVolume() + ", audioType: " + AudioSettings.getInstance().getAudioType() + ", ringer mode: " + audioManager.getRingerMode());
        // DTMF feedback plays only in normal ringer mode, for 20 ms, with the key passed straight
        // through as the tone code.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            playTone(iKey, 20);
        }
    }

    //region /*--------------------------------------- PRIVATE ----------------------------------------*/

    private void playTone(final int toneCode, final int durationMs) {
        // The lock orders this method with the scheduled stop runnables, so a stop cannot
        // interleave with replacing the current tone.
        synchronized (lock) {
            try {
                // interrupt existing tone, if any
                if (currentTone != null) {
                    if (initToneGenerator()) {
                        toneGenerator.stopTone();
                    }
                    // Marking the old request inactive turns its pending stop into a no-op, so it
                    // cannot cut the new tone short. For example, a busy tone started at 0 ms and
                    // replaced by a waiting tone at 500 ms ignores the old stop at 3000 ms and
                    // stops at 2500 ms.
                    currentTone.active = false;
                    currentTone = null;
                }

                // create tone request
                final ToneRequest request = new ToneRequest(toneCode, durationMs);

                // start playing requested tone
                if (initToneGenerator()) {
                    toneGenerator.startTone(request.toneCode);
                }

                // schedule stopping the tone
                handler.postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     synchronized (lock) {
                                                         if (request.active) {
                                                             stopCurrentTone();
                                                         }
                                                     }
                                                 }
                                               }, request.durationMs);
                // Recorded after the stop is posted. The runnable needs the lock that is held
                // here, so it cannot observe the previous currentTone.
                currentTone = request;
            } catch (Exception e) {
                AppLog.error("ToneGenerator", "Error: " + e.getMessage());
            }
        }
    }

    private void stopCurrentTone() {
        synchronized (lock) {
            if (initToneGenerator()) {
                toneGenerator.stopTone();
            }
            // Does not clear the request's active flag, which only the pending runnable reads.
            currentTone = null;
        }
    }
    //endregion

    //region /*----------------------------------------- PRIVATE CLASSES ------------------------------------*/
    private class ToneRequest {
        //region /*------------------------------------- PUBLIC FIELDS ---------------------------------*/
        public int toneCode;
        public int durationMs;
        /**
         * True until a newer tone replaces this one; the scheduled stop checks it.
         */
        public boolean active;
        //endregion

        //region /*--------------------------------- PUBLIC CONSTRUCTOR --------------------------------*/
        public ToneRequest(int toneCode, int durationMs) {
            this.toneCode = toneCode;
            this.durationMs = durationMs;
            this.active = true;
        }
        //endregion
    }
}
