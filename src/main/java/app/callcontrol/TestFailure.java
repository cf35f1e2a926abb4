package app.callcontrol;

public class TestFailure {
    /**
     * The resultFileExists and resultFileIsNew values are accepted but not stored.
     */
    TestFailure(boolean resultFileExists, boolean resultFileIsNew, String resultFileName, String errorText, String internalErrorText) {
        this.resultFileName = resultFileName;
        this.errorText = errorText;
        this.internalErrorText = internalErrorText;
    }

    /**
     * Public and mutable; callers read the file name and both error texts directly.
     */
    public String resultFileName;
    public String errorText;
    public String internalErrorText;
}
