package app.core.audio;

import GarleLin.ConfigurationStorage.ConfigurationStorageKeys;

import android.content.Context;
import android.hardware.SensorEvent;
import android.media.AudioManager;

import app.core.util.LockTracer;

import shared.MobileVoip.MobileApplication;

/**
 * Routes the call audio on the device's AudioManager as the media controller asks.
 */
public class AudioRouter {

    private static AudioRouter instance;

    /**
     * Lazy creation is not synchronized.
     */
    public static AudioRouter getInstance() {
        if (instance == null) {
            instance = new AudioRouter();
        }
        return instance;
    }

    private AudioRouter() {
    }

    /**
     * Route 0 plays the call audio in the normal mode, route 1 in the communication mode.
     */
    public void setRoute(int route) {
        LockTracer.trace(this, "setRoute - route=%d", route);
        // Any route other than 0 selects the communication mode, so 2 acts like 1.
        audioManager().setMode(route == 0 ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setSpeakerphoneOn(boolean on) {
        LockTracer.trace(this, "setSpeakerphoneOn - on=%b", on);
        audioManager().setSpeakerphoneOn(on);
    }

    /**
     * True when the settings ask for the proximity sensor's readings to be inverted.
     */
    public boolean isProximityInverted(SensorEvent event) {
        // A missing setting reads as 0, so readings are not inverted by default; any nonzero value
        // inverts them.
        boolean inverted = MobileApplication.instance.settings.getInt(ConfigurationStorageKeys.KEY_INVERT_PROXIMITY_SENSOR_VALUES, 0) != 0;
        // The event and its sensor must not be null, since the trace reads the sensor's name. The
        // event's values are not read.
        LockTracer.trace(this, "isProximityInverted - sensor=%s, inverted=%b", event.sensor.getName(), inverted);
        return inverted;
    }

    private AudioManager audioManager() {
        return (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
    }
}
