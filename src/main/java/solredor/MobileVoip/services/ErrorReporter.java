/*
 * Static wrappers around the FirebaseCrashlytics singleton for turning on collection, logging
 * breadcrumbs and setting custom keys that identify the user.
 */
package solredor.MobileVoip.services;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ErrorReporter
{
  /**
   * The context argument is not used; collection is switched on for the shared instance.
   */
  public static void enableCrashlytics(Context context)
  {
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
  }

  public static void log(String message)
  {
    FirebaseCrashlytics.getInstance().log("D/CrashLytics: " + message);
  }

  public static void addTimestampedKey(String key, String value)
  {
    // For key "login" at millisecond T, the custom key is "T_login" and the value is T formatted
    // as yyyy-MM-dd HH:mm:ss in the default time zone, then a space and the value. Two calls with
    // the same key in the same millisecond overwrite each other.
    long timestamp = System.currentTimeMillis();

    // Create a unique key with millisecond precision
    String uniqueKey = timestamp + "_" + key;

    // Format the timestamp into human-readable format and append the value
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date resultdate = new Date(timestamp);
    String combinedValue = sdf.format(resultdate) + " " + value;

    // Set the custom key in Crashlytics
    FirebaseCrashlytics.getInstance().setCustomKey(uniqueKey, combinedValue);
  }

  public static void setEmail(String email)
  {
    FirebaseCrashlytics.getInstance().setCustomKey("Email", email);
  }

  public static void setUserId(String id)
  {
    FirebaseCrashlytics.getInstance().setUserId(id);
  }

  public static void setUsername(String userName)
  {
    FirebaseCrashlytics.getInstance().setCustomKey("Username", userName);
  }
}
