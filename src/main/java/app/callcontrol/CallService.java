/*
 * Declares the call-facing contract. It merges six engine callback interfaces with a few call
 * controls (speaker, caller info, hang up, answer, direction, number and name) and nests the small
 * value types they exchange. Each of the three enums carries a fixed int code, but the codes are
 * numbered separately for each enum, so a code from one enum must not be read as a constant of
 * another.
 */
package app.callcontrol;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Call service dedicated to handle call logic, that later will be performed to user by interface.
 */
public interface CallService extends ICallControl, IP2P, ICharge, IPhone2PhoneControl, ISms, ILocalAccess {
    /**
     * fromValue is the inverse of getValue; for example, 3 gives Connected. Any int outside 0–4
     * throws InvalidParameterException rather than returning null.
     */
    enum CallPhase {
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int value;
        CallPhase(final int newValue) { value = newValue; }
        static public CallPhase fromValue(int input) {
            switch(input){
                case 0:
                    return CallPhase.Idle;
                case 1:
                    return CallPhase.Dialing;
                case 2:
                    return CallPhase.Ringing;
                case 3:
                    return CallPhase.Connected;
                case 4:
                    return CallPhase.Ended;
                default:
                    throw new InvalidParameterException();
            }
        }
        public int getValue() { return value; }

    }

    /**
     * The codes differ from CallPhase: connected is 2 here and 3 there. Unlike CallPhase, this
     * enum has no code-to-constant lookup.
     */
    enum CallState {
        idle(0),
        incomming(1),
        connected(2),
        dialing(3),
        wakingupdevice(4),
        ringing(5);

        private final int value;
        CallState(final int newValue) { value = newValue; }

        public int getValue() { return value; }
    }

    enum CallDirection {
        P2PIncoming(0),
        P2POutgoing(1),
        VoIPOut(2),
        None(3);

        private final int value;
        CallDirection(final int newValue) { value = newValue; }

        public int getValue() { return value; }
    }

    class QualityStats {
        public int stat1;
        public int stat2;
        public int stat3;
        public int stat4;
    }

    /**
     * Serializable, so its fields must stay serializable types. All three fields are public and
     * can be changed after construction.
     */
    class CallInfo implements Serializable {
        public String first;
        public String second;
        public String third;

        public CallInfo(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    interface Bounds {
        int getMin();
        int getMax();
    }

    class Placeholder { }

    void setSpeakerEnabled(boolean enabled);

    void setCallInfo(String phone, String displayName);

    void hangUp();

    void answerCall();

    CallDirection getDirection();

    String getPhoneNumber();

    String getCallerName();
}
