package solredor.MobileVoip.ui.activities;

/**
 * Base of the screens with the navigation drawer.
 */
public abstract class DrawerBaseActivity extends BaseActivity {
}
