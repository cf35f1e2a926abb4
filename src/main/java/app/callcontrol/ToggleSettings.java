package app.callcontrol;

/**
 * Both flags start false, so a new instance has the speaker off and the microphone unmuted until
 * set; the package-private constructor limits creation to this package.
 */
public class ToggleSettings {
    ToggleSettings() {
        speakerOn = false;
        microphoneMuted = false;
    }

    public boolean speakerOn;
    public boolean microphoneMuted;
}
