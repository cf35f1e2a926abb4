package GarleLin.Test;

/**
 * Implemented by the platform side: the VoIP codebase reports a diagnostic test started by
 * Test.Start through it, one call per step and one for the result.
 */
public interface ITest
{
    void ITestTestDataEachStep(int iTestId, String sTestStepName, String sTestStepResult);

    void ITestResultOk(int iTestId);

    /**
     * The two booleans and the file name describe the result file; the error text comes twice, as
     * sTestErrorTxt and its _Internal form.
     */
    void ITestResultFailed(int iTestId, boolean bTestResultFileIsExisting, boolean bTestResultFileIsNew, String sTestResultFileName, String sTestErrorTxt, String sTestErrorTxt_Internal);
}
