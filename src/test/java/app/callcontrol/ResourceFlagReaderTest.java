/*
 * Tests ResourceFlagReader: a permission flag is on only when its string resource equals "true",
 * ignoring case but not spaces. reading builds a reader whose context returns a Resources object
 * that gives the same text for every id. A second test checks that every permission round-trips
 * through fromCode by ordinal and that its string is "true" or "false".
 */
package app.callcontrol;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class ResourceFlagReaderTest {
    private final ResourceFlagReader flags = new ResourceFlagReader(MobileApplication.instance);

    @Test
    public void aFlagIsOnOnlyWhenItsStringSaysTrue() {
        assertTrue(flags.isFlagEnabled(Permissions.Permission.call_back));
        assertFalse(flags.isFlagEnabled(Permissions.Permission.facebook));
        // Mixed case still counts as true, but a trailing space makes the flag false.
        assertTrue(reading("TrUe").isFlagEnabled(Permissions.Permission.facebook));
        assertFalse(reading("true ").isFlagEnabled(Permissions.Permission.call_back));
    }

    /**
     * Overriding getString makes every resource id read as the given text.
     */
    private static ResourceFlagReader reading(String text) {
        Resources base = MobileApplication.instance.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return text;
            }
        };
        return new ResourceFlagReader(new ContextWrapper(MobileApplication.instance) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    @Test
    public void everyPermissionHasItsString() {
        for (Permissions.Permission permission : Permissions.Permission.values()) {
            // fromCode must map each ordinal back to its own constant.
            assertEquals(permission, Permissions.Permission.fromCode(permission.ordinal()));
            String text = MobileApplication.instance.getString(permission.getStringResId());
            assertTrue(permission + ": " + text, text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"));
        }
    }
}
