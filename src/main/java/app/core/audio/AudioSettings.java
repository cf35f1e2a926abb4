package app.core.audio;

import GarleLin.ConfigurationStorage.ConfigurationStorageKeys;

import android.content.Context;
import android.media.AudioManager;

import app.core.util.LockTracer;

import shared.MobileVoip.MobileApplication;

/**
 * The audio choices kept in the settings: the volume, the audio mode of a call and the audio mode
 * used while ringing.
 */
public class AudioSettings {

    private static AudioSettings instance;

    /**
     * Lazy creation is not synchronized.
     */
    public static AudioSettings getInstance() {
        if (instance == null) {
            instance = new AudioSettings();
        }
        return instance;
    }

    /**
     * The audio mode in use before ringing began, or -1 when ringing has not changed it.
     */
    private int modeBeforeRinging = -1;

    private AudioSettings() {
    }

    /**
     * The speaker volume in percent, 100 when none is stored.
     */
    public int getVolume() {
        return MobileApplication.instance.settings.getInt(ConfigurationStorageKeys.KEY_SPEAKER_VOLUME_PERCENTAGE, 100);
    }

    /**
     * The AudioManager mode of a call, the communication mode when none is stored.
     */
    public int getAudioType() {
        return MobileApplication.instance.settings.getInt(ConfigurationStorageKeys.KEY_AUDIO_MANAGER_FOR_CALL, AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Keeps the current audio mode and switches to the ringing mode from the settings (the
     * ringtone mode when none is stored).
     */
    public void prepareRinging(Context context) {
        // Unlike AudioDevice.start, this needs a non-null context.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the first call keeps the mode. Otherwise a repeat while ringing would save the
        // ringing mode, and restoring would leave the device in it.
        if (modeBeforeRinging == -1) {
            modeBeforeRinging = audioManager.getMode();
        }
        int mode = MobileApplication.instance.settings.getInt(ConfigurationStorageKeys.KEY_AUDIO_MANAGER_FOR_RINGING, AudioManager.MODE_RINGTONE);
        LockTracer.trace(this, "prepareRinging - mode=%d, previous=%d", mode, modeBeforeRinging);
        audioManager.setMode(mode);
    }

    /**
     * Puts back the audio mode kept by prepareRinging; does nothing when ringing was not prepared.
     */
    public void restoreAfterRinging(Context context) {
        LockTracer.trace(this, "restoreAfterRinging - previous=%d", modeBeforeRinging);
        // -1 means nothing was saved. Resetting it after the restore lets the next ringing save
        // the mode afresh.
        if (modeBeforeRinging != -1) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(modeBeforeRinging);
            modeBeforeRinging = -1;
        }
    }
}
