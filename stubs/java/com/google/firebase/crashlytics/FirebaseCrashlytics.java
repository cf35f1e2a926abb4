package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Firebase Crashlytics, which the package registry does not serve: only the
 * members the app calls. It sends nowhere; it keeps the log lines, custom keys, user id and
 * collection switch it is given, and hands them back for tests (getLogLines, getCustomKeys,
 * getUserId, isCrashlyticsCollectionEnabled).
 */
public class FirebaseCrashlytics
{
  private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

  private final List<String> logLines = new ArrayList<String>();
  private final Map<String, String> customKeys = new LinkedHashMap<String, String>();
  private String userId;
  private boolean collectionEnabled;

  public static FirebaseCrashlytics getInstance()
  {
    return instance;
  }

  public synchronized void setCrashlyticsCollectionEnabled(boolean enabled)
  {
    collectionEnabled = enabled;
  }

  public synchronized void log(String message)
  {
    logLines.add(message);
  }

  public synchronized void setCustomKey(String key, String value)
  {
    customKeys.put(key, value);
  }

  public synchronized void setUserId(String identifier)
  {
    userId = identifier;
  }

  public synchronized List<String> getLogLines()
  {
    return new ArrayList<String>(logLines);
  }

  public synchronized Map<String, String> getCustomKeys()
  {
    return new LinkedHashMap<String, String>(customKeys);
  }

  public synchronized String getUserId()
  {
    return userId;
  }

  public synchronized boolean isCrashlyticsCollectionEnabled()
  {
    return collectionEnabled;
  }
}
