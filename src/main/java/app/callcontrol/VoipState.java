package app.callcontrol;

/**
 * Life cycle of the VoIP base. The value is what the VCCB_STATE broadcast carries.
 */
public enum VoipState {
    Unstarted(0),
    Starting(1),
    Started(2),
    Stopping(3),
    Stopped(4);

    /**
     * The broadcast carries this number, so existing states must keep their values.
     */
    private final int value;

    VoipState(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
