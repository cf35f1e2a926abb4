/*
 * Tests how the application starts and stops the VoIP base, runs the diagnostic test and logs the
 * account on and off, and checks that CLock is recursive. states reads the state broadcasts in the
 * order they were sent, and waitFor polls a condition for about 5 s. The app and its state holder
 * are shared, so each test ends with stopVoip.
 */
package app.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CLock;
import GarleLin.CodebaseStandIn;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.events.EventLog;

/**
 * The VoIP base, the diagnostic test and the account, run through the codebase's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipBaseTest {
    private final MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // When the base is already stopped, stopVoip returns false and sends no broadcast, so
        // calling it again here changes nothing.
        app.stateHolder.stopVoip();
    }

    /**
     * The extra defaults to -1, so a state broadcast without a value shows up as -1.
     */
    private List<Integer> states() {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("solredor.MobileVoip.Value.VCCB_STATE".equals(intent.getAction()))
                states.add(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_STATE", -1));
        }
        return states;
    }

    /**
     * Up to 200 tries with 25 ms sleeps, about 5 s in all; the condition is checked once more at
     * the end, so a timeout returns false.
     */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++)
            Thread.sleep(25);
        return condition.call();
    }

    @Test
    public void initializeStartsTheBaseOnceAndStopVoipStopsIt() throws Exception {
        app.initialize();
        assertEquals(VoipState.Started, app.stateHolder.getState());
        assertTrue(CodebaseStandIn.initialized());
        // The first start sends exactly two broadcasts, Starting and then Started.
        assertEquals(2, states().size());
        assertEquals(VoipState.Starting.getValue(), (int) states().get(0));
        assertEquals(VoipState.Started.getValue(), (int) states().get(1));
        // The event log is written asynchronously, so the test polls until the newest event reads
        // "Voip base is Started".
        assertTrue(waitFor(() -> !EventLog.INSTANCE.getRecentEvents(5).isEmpty()
                && EventLog.INSTANCE.getRecentEvents(1).get(0).info.equals("Voip base is Started")));

        // While the base is started, initialize does nothing, and a direct startVoip is refused
        // without sending a broadcast.
        app.initialize();
        assertFalse(app.stateHolder.startVoip(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
        assertEquals(2, states().size());

        // The first stop returns true and broadcasts Stopping and then Stopped.
        assertTrue(app.stateHolder.stopVoip());
        assertEquals(VoipState.Stopped, app.stateHolder.getState());
        assertFalse(CodebaseStandIn.initialized());
        assertEquals(VoipState.Stopping.getValue(), (int) states().get(2));
        assertEquals(VoipState.Stopped.getValue(), (int) states().get(3));

        // A second stop returns false and adds no broadcast, and initialize after a stop starts
        // the base again.
        assertFalse(app.stateHolder.stopVoip());
        assertEquals(4, states().size());
        app.initialize();
        assertEquals(VoipState.Started, app.stateHolder.getState());
        assertTrue(CodebaseStandIn.initialized());
    }

    @Test
    public void diagnosticTestOnAReachableAndAnUnreachableTarget() throws Exception {
        app.initialize();
        final DiagnosticTest test = app.diagnosticTest;
        // localhost resolves, so the run succeeds with no result and a step log that starts with
        // the resolve step.
        test.start(null, "localhost");
        assertTrue(waitFor(() -> test.state == StepState.finished_success));
        assertTrue(test.getStepLog(), test.getStepLog().startsWith("Resolve ..."));
        assertNull(test.getResult());

        // The .invalid domain never resolves, so the run fails and sets a result.
        test.start(null, "no-such-host.invalid");
        assertTrue(waitFor(() -> test.state == StepState.finished_failed));
        assertNotNull(test.getResult());
        assertTrue(test.getStepLog().contains("Resolve ..."));
    }

    @Test
    public void cancelEndsTheTest() {
        app.initialize();
        app.diagnosticTest.start(null, "localhost");
        // Cancel right after start returns the test to idle at once, with no step running.
        app.diagnosticTest.cancel();
        assertEquals(StepState.idle, app.diagnosticTest.state);
        assertFalse(app.diagnosticTest.isInStep());
    }

    @Test
    public void logOnRefusedLogOnAndLogOff() {
        AccountService account = app.accountManager;
        assertEquals(IUserAccount.UserState.LoggedOff, account.getUserState());
        app.initialize();
        // A non-empty password logs on and sets the user name; clearSession logs off and clears
        // it.
        account.register("alice", "secret", 0, 0);
        assertEquals(IUserAccount.UserState.LoggedOn, account.getUserState());
        assertTrue(account.isLoggedIn());
        assertEquals("alice", account.getUserName());

        account.clearSession();
        assertEquals(IUserAccount.UserState.LoggedOff, account.getUserState());
        assertNull(account.getUserName());

        // An empty password gives LoggedOnFailed.
        account.register("alice", "", 0, 0);
        assertEquals(IUserAccount.UserState.LoggedOnFailed, account.getUserState());
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void clockIsRecursiveAndSharedByThreads() throws Exception {
        final CountDownLatch entered = new CountDownLatch(1);
        // Locked twice by this thread, so two unlocks are needed before another thread can get in.
        CLock.getInstance().myLock();
        CLock.getInstance().myLock();
        Thread other = new Thread(() -> {
            CLock.getInstance().myLock();
            entered.countDown();
            CLock.getInstance().myUnlock();
        });
        other.start();
        assertFalse(entered.await(200, TimeUnit.MILLISECONDS));
        CLock.getInstance().myUnlock();
        // After one unlock the other thread is still blocked, which shows that the lock counts how
        // many times it was taken.
        assertFalse(entered.await(100, TimeUnit.MILLISECONDS));
        CLock.getInstance().myUnlock();
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        other.join(5000);
    }
}
