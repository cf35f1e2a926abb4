package shared.MobileVoip;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.callcontrol.AccountService;
import app.callcontrol.AccountServiceController;
import app.callcontrol.AppController;
import app.callcontrol.CallServiceController;
import app.callcontrol.ClientSession;
import app.callcontrol.ClientSessionController;
import app.callcontrol.DiagnosticTest;
import app.callcontrol.MediaRouteController;
import app.callcontrol.Permissions;
import app.callcontrol.ResourceFlagReader;
import app.callcontrol.VoipBaseController;
import app.core.diagnostics.TestListener;
import app.core.util.AppLog;
import app.core.util.LockTracer;

import dellmont.SipGo.R;

import shared.MobileVoip.events.EventLog;
import shared.MobileVoip.events.EventLog.EventType;

import solredor.MobileVoip.services.AnalyticsTracker;

/**
 * Application base: it loads the VoIP codebase, creates the app's controllers and hands them on.
 * The subclass chooses its brand in init() through configure(...).
 */
public abstract class MobileApplication extends Application implements LifecycleObserver
{
	public static MobileApplication instance = null;
	/**
	 * First activity that EntryActivity starts.
	 */
	public static Class<?> launchActivity = null;
	/**
	 * Row layout of the event-log screen and the ids of its views.
	 */
	public static int eventLogItemLayout = R.layout.event_log_item;
	public static int eventLogLayoutId = R.id.event_log_layout;
	public static int eventLogTimeId = R.id.event_log_time;
	public static int eventLogTitleId = R.id.event_log_title;
	public static int eventLogMessageId = R.id.event_log_message;

	public MobileSettings settings;
	public VoipBaseController stateHolder;
	public AccountService userAccount;
	public AccountService accountManager;
	public AppController callHandler;
	public ClientSession clientSession;
	public MediaRouteController mediaController;
	public DiagnosticTest diagnosticTest;
	public ContactEnricher contactEnricher;

	private AnalyticsTracker analytics;
	private CallServiceController callService;
	private Class<?> mainActivity;
	private boolean landscapeAllowed = false;
	private boolean inForeground = false;
	private TestListener pendingTest = null;

	/**
	 * The subclass calls configure(...) here.
	 */
	protected abstract void init();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the codebase loads and init() runs, so code reached from them can use
		// MobileApplication.instance.
		instance = this;
		// Loads the native codebase, so CLock works from here on.
		CGarleLin.getInstance();
		EventLog.INSTANCE.start(getApplicationContext());
		// ON_START and ON_STOP drive inForeground. Until the first ON_START, isInBackground
		// reports true.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		// init() runs last, after the event log has started.
		init();
	}

	/**
	 * Creates the app's controllers. An id of -1 keeps the default row layout of the event log.
	 */
	protected void configure(int theme, IConfigurationStorage.ApplicationType applicationType, IConfigurationStorage.Platform platform,
							 String clientType, String iconKey, Class<?> mainActivity,
							 int eventLogItemLayout, int eventLogLayoutId, int eventLogTimeId, int eventLogTitleId, int eventLogMessageId,
							 int landscapeAllowed, int reserved1, int reserved2,
							 int appNameId, int iconId, Class<?> launchActivity)
	{
		AppLog.info("MOBILEAPPLICATION", "configure: " + applicationType + ", " + platform + ", client " + clientType + ", icon " + iconKey);
		// A theme of 0 keeps the current theme.
		if (theme != 0)
			setTheme(theme);
		this.mainActivity = mainActivity;
		// Only exactly 1 allows landscape; any other value forbids it.
		this.landscapeAllowed = landscapeAllowed == 1;
		MobileApplication.launchActivity = launchActivity;
		// Each of the five ids is checked on its own; -1 keeps the default for that one.
		if (eventLogItemLayout != -1)
			MobileApplication.eventLogItemLayout = eventLogItemLayout;
		if (eventLogLayoutId != -1)
			MobileApplication.eventLogLayoutId = eventLogLayoutId;
		if (eventLogTimeId != -1)
			MobileApplication.eventLogTimeId = eventLogTimeId;
		if (eventLogTitleId != -1)
			MobileApplication.eventLogTitleId = eventLogTitleId;
		if (eventLogMessageId != -1)
			MobileApplication.eventLogMessageId = eventLogMessageId;

		settings = SettingsFactory.create(getString(appNameId), this);
		analytics = new AnalyticsTracker(this);
		stateHolder = new VoipBaseController(this);
		accountManager = new AccountServiceController(this, applicationType);
		// userAccount and accountManager are one and the same object.
		userAccount = accountManager;
		callService = new CallServiceController(this);
		// callService must exist first, because callHandler takes it.
		callHandler = new AppController(this, callService);
		clientSession = new ClientSessionController(this);
		mediaController = new MediaRouteController(this);
		mediaController.setContext(this);
		mediaController.setNetworkMonitor(clientSession);
		diagnosticTest = new DiagnosticTest(this);
		// Without the contact_enrichment flag there is neither an enricher nor an observer, and
		// contactEnricher stays null.
		if (new ResourceFlagReader(this).isFlagEnabled(Permissions.Permission.contact_enrichment))
		{
			contactEnricher = new ContactEnricher();
			contactEnricher.start(this);
			// A pass now, and one on each change of the device contacts; the enricher's back-off
			// paces the requests that its own writes cause.
			contactEnricher.update();
			try
			{
				// With no handler, onChange runs on a binder thread, and there it only requests a
				// pass. The true flag also reports changes below the Contacts URI, such as a
				// single contact.
				getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContentObserver(null)
				{
					@Override
					public void onChange(boolean selfChange)
					{
						contactEnricher.update();
					}
				});
			}
			catch (SecurityException e)
			{
				// Without the contacts permission the provider takes no observer, and passes fail too.
				AppLog.error("MOBILEAPPLICATION", "No contacts observer", e);
			}
		}
	}

	/**
	 * Starts the VoIP base once with the app's handlers; later calls change nothing.
	 */
	public void initialize()
	{
		// configure must have run, since stateHolder and the controllers are null until then. The
		// lock is taken before the trace depth rises and released after it drops, so the traced
		// section lies wholly inside the lock.
		CLock.getInstance().myLock();
		LockTracer.enter();
		try
		{
			// startVoip itself starts only once; later calls return false.
			stateHolder.startVoip(callService, clientSession, accountManager, null, mediaController, accountManager,
					callService, null, null, callService, callService, callService, callService, diagnosticTest, null);
		}
		finally
		{
			LockTracer.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public boolean isLandscapeAllowed()
	{
		return landscapeAllowed;
	}

	public AnalyticsTracker getAnalytics()
	{
		return analytics;
	}

	/**
	 * Brings the main screen to the front, starting it when it is not there.
	 */
	public void showMainScreen()
	{
		Intent intent = new Intent(this, mainActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// NEW_TASK is needed because this starts from the Application, not from an activity.
		// REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
		startActivity(intent);
	}

	/**
	 * The app takes a test over only when its custom test screen is enabled; it then keeps the
	 * listener until cancelTest.
	 */
	public boolean handleTestRequest(String testName, TestListener listener, boolean force)
	{
		// force takes the test over even when the custom test screen is off.
		if (force || new ResourceFlagReader(this).isFlagEnabled(Permissions.Permission.display_custom_testscreen))
		{
			AppLog.info("MOBILEAPPLICATION", "test taken by the app: " + testName);
			// A later accepted request replaces this listener.
			pendingTest = listener;
			return true;
		}
		return false;
	}

	public void cancelTest()
	{
		// Clears the held listener whether or not a test was taken over.
		pendingTest = null;
	}

	public boolean isInBackground()
	{
		return !inForeground;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void started()
	{
		inForeground = true;
		EventLog.INSTANCE.log(EventType.Application, "App in foreground");
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void stopped()
	{
		inForeground = false;
		EventLog.INSTANCE.log(EventType.Application, "App in background");
	}
}
