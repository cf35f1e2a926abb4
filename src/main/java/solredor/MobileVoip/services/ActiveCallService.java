/*
 * Service that can be bound or started and does no work itself. Binding gives in-process callers
 * the service instance, and START_STICKY asks the system to recreate it after it is killed.
 */
package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ActiveCallService extends Service
{

  private final IBinder binder = new LocalBinder();

  public class LocalBinder extends Binder
  {
    public ActiveCallService getService()
    {
      return ActiveCallService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    return START_STICKY;
  }
}
