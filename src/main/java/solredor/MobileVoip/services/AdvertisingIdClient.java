/*
 * Fetches the device advertising id by binding directly to the Play services advertising-id
 * service and sending raw Binder transactions. fetch makes a new client for each request. execute
 * stores the listener, creates a Handler on the main looper and runs fetchAdvertisingId on a new
 * thread, which blocks until the binding connects. Results and errors are posted back through the
 * Handler, so listener callbacks run on the main thread.
 */
package solredor.MobileVoip.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient
{
  protected AdvertisingIdListener listener;
  protected Handler handler;

  /**
   * Each call gets its own instance, so concurrent fetches share no listener or handler.
   */
  public static synchronized void fetch(final Context context, final AdvertisingIdListener advertisingIdListener)
  {
    new AdvertisingIdClient().execute(context, advertisingIdListener);
  }

  private void fetchAdvertisingId(final Context context)
  {
    try
    {
      PackageManager pm = context.getPackageManager();
      // Throws NameNotFoundException when the Play Store package is missing; the outer catch
      // reports that through notifyError.
      pm.getPackageInfo("com.android.vending", 0);
      Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
      intent.setPackage("com.google.android.gms");

      BinderQueueConnection connection = new BinderQueueConnection();

      try
      {
        // The worker only waits for the binder when the bind succeeded. waitForBinder must never
        // run on the main thread, because onServiceConnected is delivered there and could not
        // arrive while that thread is blocked.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
          AdvertisingIdProxy adInterface = new AdvertisingIdProxy(connection.waitForBinder());
          String id = adInterface.getId();
          if (TextUtils.isEmpty(id))
          {
            notifyError(new Exception("1"));
          }
          else
          {
            // Requests the tracking flag with the argument true and pairs the result with the id.
            AdvertisingIdInfo advertisingIdInfo = new AdvertisingIdInfo(id, adInterface.isLimitAdTrackingEnabled(true));
            notifySuccess(advertisingIdInfo);
          }
        }
        else
        {
          notifyError(new Exception("Advertising id service not available"));
        }
      }
      catch (Exception e)
      {
        notifyError(e);
      }
      finally
      {
        // Runs after success and after every failure inside the bind block, including a
        // bindService that returned false.
        context.unbindService(connection);
      }
    }
    catch (Exception e)
    {
      notifyError(e);
    }
  }

  /**
   * Posting moves the listener call onto the main thread. The listener field is read once into a
   * local, so the null check and the call use the same value.
   */
  protected void notifyError(final Exception e)
  {
    this.handler.post(new Runnable()
    {
      public void run()
      {
        AdvertisingIdListener l = listener;
        if (l != null) l.onError(e);
      }
    });
  }

  protected void notifySuccess(final AdvertisingIdInfo adInfo)
  {
    this.handler.post(new Runnable()
    {
      public void run()
      {
        AdvertisingIdListener l = listener;
        if (l != null) l.onSuccess(adInfo);
      }
    });
  }

  /**
   * The handler and listener must be set before the thread starts, because the worker reaches both
   * through notifyError and notifySuccess.
   */
  protected void execute(final Context context, AdvertisingIdListener listener)
  {
    this.handler = new Handler(Looper.getMainLooper());
    this.listener = listener;
    new Thread( new Runnable()
    {
        public void run()
        {
          fetchAdvertisingId(context);
        }
    } ).start();
  }

  public interface AdvertisingIdListener
  {
    void onSuccess(AdvertisingIdInfo adInfo);
    void onError(Exception ex);
  }

  public class AdvertisingIdInfo
  {
    private final String advertisingId;
    private final boolean limitAdTrackingEnabled;

    AdvertisingIdInfo(String advertisingId, boolean isLimitAdTrackingEnabled)
    {
      this.advertisingId = advertisingId;
      this.limitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    public String getAdvertisingId()
    {
      return advertisingId;
    }

    public boolean isLimitAdTrackingEnabled()
    {
      return limitAdTrackingEnabled;
    }
  }

  /**
   * Passes the binder from the main-thread connection callback to the waiting worker thread
   * through a queue that holds one item.
   */
  protected class BinderQueueConnection implements ServiceConnection
  {
    boolean consumed = false;
    private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

    /**
     * Can be used once; a second call throws IllegalStateException. take has no timeout, so it
     * blocks until onServiceConnected puts the binder.
     */
    public IBinder waitForBinder() throws InterruptedException
    {
      if (this.consumed)
      {
        throw new IllegalStateException();
      }
      else
      {
        this.consumed = true;
        return this.binderQueue.take();
      }
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
      try
      {
        this.binderQueue.put(service);
      }
      catch (InterruptedException e)
      {
      }
    }

    public void onServiceDisconnected(ComponentName name)
    {

    }
  }

  protected class AdvertisingIdProxy implements IInterface
  {
    private IBinder binder;

    public AdvertisingIdProxy(IBinder binder)
    {
      this.binder = binder;
    }

    public IBinder asBinder()
    {
      return this.binder;
    }

    /**
     * Writes the interface token, sends transaction code 1 and reads back a string. readException
     * rethrows any remote failure first, and both parcels are recycled even when that happens.
     */
    public String getId() throws RemoteException
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      String id;
      try
      {
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        this.binder.transact(1, data, reply, 0);
        reply.readException();
        id = reply.readString();
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }

      return id;
    }

    /**
     * Same pattern as getId with transaction code 2; the flag is sent as the int 1 or 0, and any
     * nonzero reply int is read as true.
     */
    public boolean isLimitAdTrackingEnabled(boolean limitTracking) throws RemoteException
    {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      boolean limitAdTracking;
      try
      {
        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        data.writeInt(limitTracking ? 1 : 0);
        this.binder.transact(2, data, reply, 0);
        reply.readException();
        limitAdTracking = 0 != reply.readInt();
      }
      finally
      {
        reply.recycle();
        data.recycle();
      }

      return limitAdTracking;
    }
  }
}
