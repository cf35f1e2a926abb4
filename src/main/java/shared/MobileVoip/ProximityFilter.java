package shared.MobileVoip;

import android.hardware.SensorEvent;

import app.core.audio.AudioRouter;

/**
 * Turns proximity sensor events into a choice to ignore the event, hide or show. Sensors whose
 * maximum range is about 1 use a fixed cutoff, and all other sensors use an adaptive midpoint.
 */
public class ProximityFilter
{
  /**
   * These are the extremes seen so far, shared by every call and never reset; the starting values
   * let the first reading replace both.
   */
  static float minReading = Float.POSITIVE_INFINITY;
  static float maxReading = 0.0f;

  public enum ProximityResult {Ignore, Hide, Show}

  public static ProximityResult classify(SensorEvent event){
    ProximityResult result = ProximityResult.Show;

    float max = event.sensor.getMaximumRange();
    // A range of 5 becomes 500; results below zero or over 10000 are clamped to 10000, and
    // readings above this bound are ignored.
    max *= 100;
    if ((max < 0) || (max > 10000))
    {
      max = 10000;  //sanity check
    }
    float reading = event.values[0];

    if (reading > max)
    {
      result = ProximityResult.Ignore;
    }
    else
    {
      if ((event.sensor.getMaximumRange() <= 1.01) &&
        (event.sensor.getMaximumRange() >= 0.99))
      {
        // A reading of 0.99 or more normally gives Show; when the router reports the sensor as
        // inverted, the mapping is swapped.
        if (AudioRouter.getInstance().isProximityInverted(event))
        {
          if (event.values[0]>=0.99)
          {
            result = ProximityResult.Hide;
          }
          else
          {
            result = ProximityResult.Show;
          }
        }
        else if (event.values[0] >= 0.99)
        {
          result = ProximityResult.Show;
        }
        else
        {
          result = ProximityResult.Hide;
        }
      }
      else
      {
        //track the observed range and split it in the middle
        if (event.values[0] > maxReading)
        {
          maxReading = event.values[0];
        }
        if (event.values[0] < minReading)
        {
          minReading = event.values[0];
        }
        // Compares against the midpoint; with min 3 and max 9 the threshold is 6.
        if (event.values[0] >= (maxReading + minReading) / 2.0)
        {
          result = ProximityResult.Show;
        }
        else
        {
          result = ProximityResult.Hide;
        }
      }
    }
    return result;
  }
}
