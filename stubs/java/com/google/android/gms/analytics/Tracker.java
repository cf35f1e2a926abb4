package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Google Analytics' tracker, which the package registry does not serve: only the
 * members the app calls. It sends nowhere; it keeps each hit it is given, with the screen name set.
 */
public class Tracker
{
  private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
  private String screenName;

  public void setScreenName(String screenName)
  {
    this.screenName = screenName;
  }

  public void send(Map<String, String> params)
  {
    Map<String, String> hit = new HashMap<String, String>(params);
    if (screenName != null)
    {
      hit.put("&cd", screenName);
    }
    hits.add(hit);
  }
}
