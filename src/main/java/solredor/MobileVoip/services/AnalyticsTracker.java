/*
 * Sends events and screen views to two optional sinks, the analytics Tracker and
 * FirebaseAnalytics. Each method checks the two sinks separately and skips whichever is null, so
 * with neither set every call returns without doing anything. The constructor only stores the
 * application and logs a not-allowed message.
 */
package solredor.MobileVoip.services;

import android.os.Bundle;

import app.core.util.AppLog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import shared.MobileVoip.MobileApplication;

public class AnalyticsTracker
{
  @SuppressWarnings("unused")
  private Tracker tracker;
  private FirebaseAnalytics firebaseAnalytics;

  private MobileApplication application;

  public AnalyticsTracker(MobileApplication application)
  {
    AppLog.info("ANALYTICSTRACKER", "[" + AnalyticsTracker.class.getName() + "] Constructing AnalyticTracker Support");

    this.application = application;
    logStartNotAllowed();
  }

  private synchronized void logStartNotAllowed()
  {
    AppLog.info("ANALYTICSTRACKER", "[" + getClass().getName() + "] NOT ALLOWED to start AnalyticsTracker");
  }

  /**
   * For Firebase, the category becomes the event name and the action goes in an "action"
   * parameter. Only the Tracker path writes a debug log.
   */
  public void trackEvent(String category, String action)
  {
    if (this.tracker != null)
    {
      AppLog.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action);
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
      builder.setAction(action).setCategory(category);
      tracker.send(builder.build());
    }
    if (this.firebaseAnalytics != null)
    {
      Bundle bundle = new Bundle();
      bundle.putString("action", action);
      firebaseAnalytics.logEvent(category, bundle);
    }
  }

  /**
   * Same mapping as trackEvent, with the label added as the hit label on the Tracker and as a
   * "label" parameter on Firebase.
   */
  public void trackEventWithLabel(String category, String action, String label)
  {
    if (this.tracker != null)
    {
      AppLog.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label);
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
      builder.setAction(action).setCategory(category).setLabel(label);
      tracker.send(builder.build());
    }
    if (this.firebaseAnalytics != null)
    {
      Bundle bundle = new Bundle();
      bundle.putString("action", action);
      bundle.putString("label", label);
      firebaseAnalytics.logEvent(category, bundle);
    }
  }

  /**
   * value must not be null while either sink is set: both setValue and putLong take a primitive
   * long, so unboxing a null Long throws NullPointerException.
   */
  public void trackEventWithValue(String category, String action, String label, Long value)
  {
    if (this.tracker != null)
    {
      AppLog.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
      builder.setAction(action).setCategory(category).setLabel(label).setValue(value);

      tracker.send(builder.build());
    }
    if (this.firebaseAnalytics != null)
    {
      Bundle bundle = new Bundle();
      bundle.putString("action", action);
      bundle.putString("label", label);
      bundle.putLong("value", value);
      firebaseAnalytics.logEvent(category, bundle);
    }
  }

  /**
   * The Tracker keeps the screen name for later hits before sending a screen view. Firebase
   * instead gets a "view_item" event with item_category "screen" and item_name set to the screen
   * name.
   */
  public void trackScreen(String screenName)
  {
    if (this.tracker != null)
    {
      AppLog.debug("ANALYTICSTRACKER", "screenName: " + screenName);
      tracker.setScreenName(screenName);
      tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    if (this.firebaseAnalytics != null)
    {
      Bundle bundle = new Bundle();
      bundle.putString("item_category", "screen");
      bundle.putString("item_name", screenName);
      firebaseAnalytics.logEvent("view_item", bundle);
    }
  }
}
