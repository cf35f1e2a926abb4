package app.callcontrol;

/**
 * The tones and the ringing that a call plays to the user.
 */
public interface ToneController {
    /**
     * Only ringing and the beep have stop methods; the other tones have none.
     */
    void stopRinging();

    void playBeep();

    void stopBeep();

    void playRingback();

    void playWaitingTone();

    void playBusyTone();

    void startRinging();
}
