package com.google.firebase.analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for Firebase Analytics, which the package registry does not serve: only the
 * members the app calls. It sends nowhere; it keeps the name and parameters of each event.
 */
public class FirebaseAnalytics
{
  private final List<String> events = new ArrayList<String>();

  public void logEvent(String name, Bundle params)
  {
    events.add(name + " " + params);
  }
}
