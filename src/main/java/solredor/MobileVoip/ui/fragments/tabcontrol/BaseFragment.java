package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.callcontrol.CallService;

import shared.MobileVoip.MobileApplication;

/**
 * Base of the app's fragments: a text that names the fragment and the call it shows.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The first line of the fragment's text.
     */
    protected abstract String getTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        // Needs the application, its call handler and its call service to exist when the view is
        // built.
        CallService callService = MobileApplication.instance.callHandler.callService;
        String number = callService.getPhoneNumber();
        String name = callService.getCallerName();
        // A null number or name leaves its line out, e.g. "VoIP call\n+3120" when there is no
        // name.
        view.setText(getTitle() + (number != null ? "\n" + number : "") + (name != null ? "\n" + name : ""));
        return view;
    }
}
