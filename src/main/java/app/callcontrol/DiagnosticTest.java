/*
 * Follows one diagnostic run and reports it by broadcast. start records the starting log and
 * target, enters the in-step state and broadcasts it. It then either lets the application claim
 * the request or starts a test through the engine and keeps its id. The engine callbacks append
 * step lines, store a failure or mark success, and each broadcasts the new state value.
 */
package app.callcontrol;

import GarleLin.Test.ITest;
import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

import app.core.diagnostics.TestListener;

import java.util.Locale;

import shared.MobileVoip.MobileApplication;

public class DiagnosticTest implements ITest, TestListener {

    private int testId = 0;
    StepState state = StepState.idle;
    String stepLog = null;
    TestFailure result = null;
    String testTarget = null;
    Context context;

    public DiagnosticTest(Context context) {
        this.context = context;
    }

    private void broadcastState() {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("solredor.MobileVoip.Value.TEST_STATE", state.getValue());
        context.sendBroadcast(intent);
    }


    /**
     * The test id argument is ignored, and the failure details are kept for getResult.
     */
    @Override
    public void ITestResultFailed(int iTestId, boolean bTestResultFileIsExisting, boolean bTestResultFileIsNew, String sTestResultFileName, String sTestErrorTxt, String sTestErrorTxt_Internal) {
        result = new TestFailure(bTestResultFileIsExisting, bTestResultFileIsNew, sTestResultFileName, sTestErrorTxt, sTestErrorTxt_Internal);
        state = StepState.finished_failed;
        broadcastState();
    }

    @Override
    public void ITestResultOk(int iTestId) {
        state = StepState.finished_success;
        broadcastState();
    }

    @Override
    public void ITestTestDataEachStep(int iTestId, String sTestStepName, String sTestStepResult) {
        // Each step adds a line of the form "name ...result". The first step starts the log, or
        // extends whatever log start supplied, and later steps are joined with newlines.
        if (stepLog == null)
            stepLog = String.format(Locale.US, "%s ...%s", sTestStepName, sTestStepResult);
        else
            stepLog += String.format(Locale.US, "\n%s ...%s", sTestStepName, sTestStepResult);
        state = StepState.inStep;
        broadcastState();
    }

    /**
     * No broadcast is sent here, so listeners keep the last state they received.
     */
    public void cancel() {
        MobileApplication.instance.cancelTest();
        Test.getInstance().Cancel(testId);
        state = StepState.idle;
    }

    public void start(String stepLog, String testTarget) {
        this.stepLog = stepLog;
        this.testTarget = testTarget;
        state = StepState.inStep;
        broadcastState();

        // start new test
        if ( !MobileApplication.instance.handleTestRequest("Diagnose", this, false))
        {
            // Start fills the single-element array with the new test id. When the application has
            // handled the request, this branch is skipped and testId keeps its previous value.
            int[] iTestIDarray = new int[1];
            Test.getInstance().Start(iTestIDarray, this.testTarget);
            testId = iTestIDarray[0];
        }
    }

    public TestFailure getResult() { return result; }
    public String getStepLog() { return stepLog; }

    public boolean isInStep() { return state == StepState.inStep; }
}
