package solredor.MobileVoip.ui.fragments.details;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Call screen of a VoIP call.
 */
public class VoipCallFragment extends BaseFragment {
    @Override
    protected String getTitle() {
        // Shown above the call's number and caller name.
        return "VoIP call";
    }
}
