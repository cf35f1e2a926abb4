package app.callcontrol;

/**
 * Both flags start false, so a new instance is visible and disabled until set; the package-private
 * constructor limits creation to this package.
 */
public class ToggleSettings {
    ToggleSettings() {
        enabled = false;
        hidden = false;
    }

    public boolean enabled;
    public boolean hidden;
}
