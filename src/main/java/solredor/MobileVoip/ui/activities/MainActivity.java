/*
 * The main screen, built in code as a row of three tab buttons above one text for the chosen tab
 * and one for the account state. selectTab picks the tab and fills its text, whether it is called
 * from a button click, from the launch intent's extras or from a later intent that reaches the
 * live screen. An int extra under EXTRA_TAB overrides the tab that the caller passes in. The
 * static instance points at this screen from onCreate until onDestroy.
 */
package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.MobileVoip.enums.TabFragmentType;

/**
 * The main screen: the Dialer, Message and Top Up tabs, and the account's state.
 */
public class MainActivity extends MobileApplicationTabActivity {

    /**
     * Key of the int tab value that BaseActivity.showTab puts in the intent; selectTab reads it to
     * choose the tab and leaves it out of the listed values.
     */
    public static final String EXTRA_TAB = "tab";

    /**
     * The live main screen, null once it is destroyed.
     */
    public static MainActivity instance = null;

    /**
     * Default for an intent without a tab extra, so a later intent without one keeps the tab that
     * is already shown.
     */
    private TabFragmentType currentTab = TabFragmentType.Call;
    private TextView stateView;
    private TextView tabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        // Button clicks pass null values, so the tab text then shows only the tab's name.
        for (final TabFragmentType type : new TabFragmentType[]{TabFragmentType.Call, TabFragmentType.Message, TabFragmentType.MobileTopUp}) {
            Button button = new Button(this);
            button.setText(TabFragmentType.toString(type));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(type, null);
                }
            });
            tabs.addView(button);
        }
        root.addView(tabs);
        tabView = new TextView(this);
        stateView = new TextView(this);
        root.addView(tabView);
        root.addView(stateView);
        setContentView(root);
        // getExtras is null when the launch intent has none, and selectTab then keeps currentTab.
        selectTab(currentTab, getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so that a later getIntent returns it rather than the launch
        // intent.
        setIntent(intent);
        selectTab(currentTab, intent.getExtras());
    }

    /**
     * Shows the tab that the extras name (or the given one) with the extras' values.
     */
    private void selectTab(TabFragmentType type, Bundle values) {
        if (values != null && values.containsKey(EXTRA_TAB)) {
            // If valueOf finds no tab for the int it gives null, and the tab passed in is kept.
            TabFragmentType requested = TabFragmentType.valueOf(values.getInt(EXTRA_TAB));
            if (requested != null)
                type = requested;
        }
        currentTab = type;
        // Every other extra is added as a "key: value" line; for example, the Message tab with an
        // extra number=123 reads "Message\nnumber: 123".
        StringBuilder text = new StringBuilder(TabFragmentType.toString(type));
        if (values != null) {
            for (String key : values.keySet()) {
                if (!EXTRA_TAB.equals(key))
                    text.append('\n').append(key).append(": ").append(values.get(key));
            }
        }
        tabView.setText(text);
    }

    @Override
    protected void onUiStateChanged(UiState uiState) {
        stateView.setText(String.valueOf(uiState));
    }

    @Override
    public void onUiStateUpdate() {
        // Unlike onUiStateChanged, which prints the state it is given, this reads the account's
        // current user state.
        stateView.setText(String.valueOf(application.userAccount.getUserState()));
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, because a newer main screen may already have set
        // it in its onCreate.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
