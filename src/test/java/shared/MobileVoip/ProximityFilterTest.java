/*
 * Feeds single proximity readings through ProximityFilter.classify and checks whether each one
 * hides the screen, shows it or is ignored. It covers a sensor whose maximum range is 1, the same
 * sensor with the invert setting on, and sensors with wider ranges.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static shared.MobileVoip.ProximityFilter.ProximityResult.*;

import GarleLin.ConfigurationStorage.ConfigurationStorageKeys;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ProximityFilterTest {
    /**
     * Builds a shadow proximity sensor with the given maximum range and an event that carries that
     * one reading.
     */
    private static ProximityFilter.ProximityResult classify(float range, float reading) {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(range);
        return ProximityFilter.classify(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{reading}).build());
    }

    @Test
    public void binarySensorHidesWhenNearAndTheOtherWayRoundWhenInverted() {
        assertEquals(Hide, classify(1f, 0f));
        assertEquals(Show, classify(1f, 1f));
        assertEquals(Ignore, classify(1f, 101f));
        // Once the invert flag is set, the results for both readings swap.
        MobileApplication.instance.settings.putInt(ConfigurationStorageKeys.KEY_INVERT_PROXIMITY_SENSOR_VALUES, 1);
        assertEquals(Show, classify(1f, 0f));
        assertEquals(Hide, classify(1f, 1f));
    }

    @Test
    public void otherSensorsSplitTheObservedRangeInTheMiddle() {
        assertEquals(Show, classify(10f, 3f));
        assertEquals(Show, classify(10f, 9f));
        // These results read as a threshold midway between the earlier readings 3 and 9: 5 is
        // below 6 and hides, while 6 itself shows.
        assertEquals(Hide, classify(10f, 5f));
        assertEquals(Show, classify(10f, 6f));
        // Readings far above the sensor's range are ignored.
        assertEquals(Ignore, classify(10f, 1001f));
        assertEquals(Ignore, classify(200f, 10001f));
    }
}
