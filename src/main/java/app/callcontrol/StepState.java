/*
 * Names the four stages of a step, each tied to an integer code from 0 to 3. fromValue turns a
 * code back into its constant and throws InvalidParameterException for any other number.
 */
package app.callcontrol;

import java.security.InvalidParameterException;

public enum StepState {
    idle(0),
    inStep(1),
    finished_failed(2),
    finished_success(3);

    private final int value;

    private StepState(int value){
        this.value = value;
    }

    public static StepState fromValue(int value){
        switch (value) {
            case 0: return StepState.idle;
            case 1: return StepState.inStep;
            case 2: return StepState.finished_failed;
            case 3: return StepState.finished_success;
            default:
                throw new InvalidParameterException();
        }
    }

    public int getValue(){return this.value;}
}
