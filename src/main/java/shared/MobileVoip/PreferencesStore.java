package shared.MobileVoip;

import GarleLin.CLock;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.util.LockTracer;

import java.util.Map;

/**
 * Keeps settings in the Android SharedPreferences file opened under the settings name,
 * implementing the MobileSettings accessors. Single-value reads run while holding the CLock
 * instance and return the default when the stored type differs. Writes log while holding the lock,
 * then build an editor and commit one key at a time. putAll sends each entry to putString or
 * putInt.
 */
public class PreferencesStore extends MobileSettings
{

  private SharedPreferences prefs;

  public PreferencesStore(String settingsName, Context context)
  {
    super(settingsName, context);
    // Mode 0 is Context.MODE_PRIVATE.
    prefs = context.getSharedPreferences(settingsName, 0);
  }

  @Override
  public Boolean containsKey(String key)
  {
    return prefs.contains(key);
  }

  @Override
  public Map<String,?> getAll()
  {
    // Read before the lock is taken; the lock covers only formatting and logging the map.
    Map<String,?> result = prefs.getAll();

    CLock lock = CLock.getInstance();
    lock.myLock();
    try
    {
      LockTracer.debug(this,"(%s).GetAll - result=%s\n",this.settingsName,result.toString());
    }
    finally
    {
      lock.myUnlock();
    }
    return result;
  }

  @Override
  public int getInt(String key,int defval)
  {
    CLock lock = CLock.getInstance();
    lock.myLock();
    try
    {
      return prefs.getInt(key,defval);
    }
    catch (ClassCastException e)
    {
      LockTracer.debug(this,"GetInt - Key[%s] - %s",key,e.getMessage());
      return defval;
    }
    finally
    {
      lock.myUnlock();
    }
  }

  @Override
  public String getString(String key,String defval)
  {
    CLock lock = CLock.getInstance();
    lock.myLock();
    try
    {
      return prefs.getString(key,defval);
    }
    catch (ClassCastException e)
    {
      LockTracer.debug(this,"GetString - Key[%s] - %s",key,e.getMessage());
      try
      {
        // A key stored as int 42 is returned as "42"; if the value is neither a String nor an int,
        // the second cast failure falls through to defval.
        return Integer.toString(prefs.getInt(key,0));
      }
      catch (ClassCastException e2)
      {
        LockTracer.debug(this,"GetInt - Key[%s] - %s",key,e2.getMessage());
      }
      return defval;
    }
    finally
    {
      lock.myUnlock();
    }
  }

  @Override
  public void remove(String key)
  {
    CLock lock = CLock.getInstance();
    lock.myLock();
    try
    {
      LockTracer.debug(this,"(%s).Remove - key=%s\n",this.settingsName,key);
    }
    finally
    {
      lock.myUnlock();
    }
    // The lock has already been released here; commit writes the change synchronously before
    // returning.
    SharedPreferences.Editor edit = prefs.edit();
    edit.remove(key);
    edit.commit();
  }

  @Override
  public void putInt(String key, int value)
  {
    CLock lock = CLock.getInstance();
    lock.myLock();
    try
    {
      LockTracer.debug(this, "(%s).Set - key=%s, value=%d\n", this.settingsName, key, value);
    }
    finally
    {
      lock.myUnlock();
    }
    SharedPreferences.Editor edit = prefs.edit();
    edit.putInt(key, value);
    edit.commit();
  }

  @Override
  public void putString(String key, String value)
  {
    CLock lock = CLock.getInstance();
    lock.myLock();
    try
    {
      LockTracer.debug(this, "(%s).Set - key=%s, value=%s\n", this.settingsName, key, value);
    }
    finally
    {
      lock.myUnlock();
    }
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString(key, value);
    edit.commit();
  }

  public void putAll(Map<String, ?> values)
  {
    for (Map.Entry<String,?> e : values.entrySet())
    {
      String key =  e.getKey();
      Object value = e.getValue();
      // Only String and Integer values are stored; entries of any other type, or with a null
      // value, are skipped without notice.
      if (value instanceof String)
      {
        String sValue = (String) value;
        this.putString(key, sValue);
      }
      else if (value instanceof Integer)
      {
        int iValue = (Integer) value;
        this.putInt(key, iValue);
      }
    }
  }
}
