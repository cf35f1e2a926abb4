package solredor.MobileVoip.ui.fragments.details;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Call screen of a call back.
 */
public class CallBackFragment extends BaseFragment {
    @Override
    protected String getTitle() {
        // Shown above the call's number and caller name.
        return "Call back";
    }
}
