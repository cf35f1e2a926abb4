/*
 * Android Application subclass that sets up the shared MobileApplication base from the app-name
 * resource and owns the binding to ActiveCallService. init picks an ApplicationType from the app
 * name and passes it to configure. bindCallService starts an asynchronous bind; the connection
 * callback then stores the service, marks it bound and starts the call in CallActivity. Every read
 * or write of the binding state happens between CLock myLock and myUnlock, and the unlock sits in
 * a finally block.
 */
package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.core.util.LockTracer;
import app.core.util.AppLog;

import dellmont.SipGo.R;

import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

import shared.MobileVoip.MobileApplication;

public class MobileVoipApplication extends MobileApplication
{
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected. unbindCallService leaves it in
   * place, so getCallService can still return the last instance after an unbind.
   */
  private ActiveCallService callService;
  private boolean serviceBound = false;
  /**
   * Android delivers these callbacks on the main thread after bindService; each one takes the same
   * CLock lock as bindCallService and unbindCallService.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      CLock.getInstance().myLock();
      LockTracer.enter();

      try
      {

        // The cast only works for the in-process LocalBinder that ActiveCallService.onBind
        // returns.
        ActiveCallService.LocalBinder binder = (ActiveCallService.LocalBinder) service;
        callService = binder.getService();
        serviceBound = true;
        // CallActivity.instance must already be set when the connection completes, or this throws
        // a NullPointerException while the lock is held.
        CallActivity.instance.startCall();
      }
      finally
      {
        LockTracer.leave();
        CLock.getInstance().myUnlock();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      CLock.getInstance().myLock();
      LockTracer.enter();

      try
      {

        callService = null;
        serviceBound = false;
      }
      finally
      {
        LockTracer.leave();
        CLock.getInstance().myUnlock();
      }
    }
  };

  public String getAppName()
  {
    return getResources().getString(R.string.app_name);
  }

  public MobileVoipApplication()
  {
    AppLog.info("MOBILEVOIPAPPLICATION", "["+MobileVoipApplication.class.getName()+"] Constructing MobileVoipApplication");
  }

  @Override
  protected void init()
  {
    // Default type, kept when the name is null or matches none of the prefixes below.
    IConfigurationStorage.ApplicationType applicationType = IConfigurationStorage.ApplicationType.MobileVoip;
    String appName = getAppName();
    String lowercaseAppName = "";
    if (appName != null)
    {
      lowercaseAppName = appName.toLowerCase();

      // Matching is by lowercase prefix, so "SipGo Plus" becomes "sipgo plus" and selects SipGo.
      // None of these prefixes starts another, so the order of the checks does not change the
      // result.
      if (lowercaseAppName.startsWith("sipgo"))
      {
        applicationType = IConfigurationStorage.ApplicationType.SipGo;
      }
      else if (lowercaseAppName.startsWith("yourdialer"))
      {
        applicationType = IConfigurationStorage.ApplicationType.YourDialer;
      }
      else if (lowercaseAppName.startsWith("softdialer"))
      {
        applicationType = IConfigurationStorage.ApplicationType.SoftDialer;
      }
      else if (lowercaseAppName.startsWith("mobicalls"))
      {
        applicationType = IConfigurationStorage.ApplicationType.MobiCalls;
      }
      else if (lowercaseAppName.startsWith("callmi"))
      {
        applicationType = IConfigurationStorage.ApplicationType.Callmi;
      }
    }

    AppLog.info("MV_APPLICATION", "[" + MobileVoipApplication.class.getName() + "] init()");

    int theme = 0;
    // Both keys reuse the app name exactly as read, not lowercased, and are null when appName is
    // null.
    String clientType = appName;
    String iconKey = appName;
    configure(theme, applicationType, IConfigurationStorage.Platform.platformAndroid, clientType, iconKey, MainActivity.class,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            R.string.app_name,
            R.drawable.icon,
            SplashScreenActivity.class);
  }

  public ActiveCallService getCallService()
  {
    return callService;
  }

  public boolean isServiceBound()
  {
    // A missing service reference counts as unbound, and that is written back into the flag.
    if (this.callService == null)
      this.serviceBound = false;

    return this.serviceBound;
  }

  public void bindCallService()
  {
    CLock.getInstance().myLock();
    LockTracer.enter();

    try
    {
      // serviceBound only becomes true inside onServiceConnected, so this guard only blocks a bind
      // whose connection has already completed.
      if (!this.serviceBound)
      {
        AppLog.trace("APPLICATION", "Bind service");
        bindService(new Intent(this, ActiveCallService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
        AppLog.warn("APPLICATION", "Service already bound");
    }
    finally
    {
      LockTracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void unbindCallService()
  {
    CLock.getInstance().myLock();
    LockTracer.enter();

    try
    {
      AppLog.trace("APPLICATION", "Unbind service");
      if ( isServiceBound() )
      {
        // Android does not call onServiceDisconnected for a normal unbind, so the flag has to be
        // cleared here.
        unbindService(this.serviceConnection);
        this.serviceBound = false;
      }
    }
    finally
    {
      LockTracer.leave();
      CLock.getInstance().myUnlock();
    }
  }
}
