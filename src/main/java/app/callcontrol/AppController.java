package app.callcontrol;

import GarleLin.CLock;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.UserAccount.UserAccount;

import android.content.Intent;

import app.contacts.Contact;
import app.contacts.ContactCacheListener;
import app.contacts.ContactList;
import app.contacts.storage.ContactLoaderFactory;
import app.core.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;

import shared.MobileVoip.MobileApplication;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The app's call handler: it opens the call screen for each kind of call, runs the calls through
 * the call service, and gives the SMS store and the device contacts to the app.
 */
public class AppController {
    /**
     * Keys of the extras that openCallScreen puts on the call screen's intent; whatever reads them
     * must use these exact strings.
     */
    public static final String EXTRA_CALL_TYPE = "MobibleVoipCallActivity_Call_Type";
    public static final String EXTRA_PHONE_NUMBER = "MobibleVoipCallActivity_Phone_Number";
    public static final String EXTRA_CALLBACK_NUMBER = "MobibleVoipCallActivity_CallBack_Number";
    public static final String EXTRA_NAME = "MobibleVoipCallActivity_Name";
    /**
     * Settings key of the number that a call back rings.
     */
    public static final String KEY_CALLBACK_NUMBER = "CallBackNumber";

    public CallServiceController callService;
    private final MobileApplication application;
    private final SmsStorage smsStorage;
    private final ConversationManager conversationManager;
    private final ToneController toneController;

    public AppController(MobileApplication application, CallServiceController callService) {
        this.application = application;
        this.callService = callService;
        // Built before smsStorage, which receives it.
        this.conversationManager = new ConversationManager(this);
        this.smsStorage = new SmsStorage(application, conversationManager);
        this.toneController = new ToneManager(application);
    }

    public boolean hasPendingCall() {
        return callService.hasPendingCall();
    }

    /**
     * Starts the main screen when none is live; a live one stays where it is, below the call
     * screen that asks.
     */
    public void showMainScreen() {
        if (MainActivity.instance == null)
            application.showMainScreen();
    }

    public SmsStorage getSmsStorage() {
        return smsStorage;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public ToneController getToneController() {
        return toneController;
    }

    private void openCallScreen(String callType, String number, String callBackNumber, String person) {
        Intent intent = new Intent(application, CallActivity.class);
        // The intent is started from the application Context, not from an Activity, and Android
        // needs FLAG_ACTIVITY_NEW_TASK for that.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_CALL_TYPE, callType);
        intent.putExtra(EXTRA_PHONE_NUMBER, number);
        intent.putExtra(EXTRA_CALLBACK_NUMBER, callBackNumber);
        intent.putExtra(EXTRA_NAME, person);
        application.startActivity(intent);
        // The call starts once the call service is bound (MobileVoipApplication).
        ((MobileVoipApplication) application).bindCallService();
    }

    /**
     * Opens the call screen for a VoIP call; false when the codebase allows no VoIP call.
     */
    public boolean startVoipCall(String action, String number, String person) {
        if (!callService.isVoipCallAllowed())
            return false;
        // A VoIP call has no callback number; the extra holds the empty string, never null.
        openCallScreen(action, number, "", person);
        return true;
    }

    public void startCallBack(BaseActivity activity, String number, String person) {
        // When KEY_CALLBACK_NUMBER is unset, the extra is the empty string.
        openCallScreen("Call Back", number, application.settings.getString(KEY_CALLBACK_NUMBER, ""), person);
    }

    /**
     * Asks the codebase for the local access number of the number; the answer reaches the call
     * service (ILocalAccess).
     */
    public void startLocalAccess(BaseActivity activity, String number, String person) {
        CLock.getInstance().myLock();
        try {
            // Both calls run under one CLock hold, so the same country code goes into the array
            // and the argument. It is 0 when no account is logged on.
            int country = UserAccount.getInstance().GetCurrentCountryCode();
            // The request id is only logged; the answer comes through the call service's
            // ILocalAccess results.
            int requestId = LocalAccess.getInstance().RequestLocalAccessNumber(new int[]{country}, number, country, 0);
            AppLog.info("APPCONTROLLER", "Local access for " + person + " " + number + " -> request " + requestId);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public boolean startDirectCall(BaseActivity activity, String number, String name, String callBackNumber) {
        // This goes through startCallBack, so an empty or null callBackNumber gives false and
        // starts no call.
        return callService.startCallBack(number, name, callBackNumber);
    }

    public boolean startSecondaryCall(String number, String name, BaseActivity activity) {
        // The direction is always VoIPOut, whatever the caller. startCall checks IsVoipCallAllowed
        // itself.
        return callService.startCall(CallService.CallDirection.VoIPOut, number, name);
    }

    /**
     * Reads the device contacts that have a phone number; the filter keeps those whose name holds
     * it, and favouritesOnly keeps the starred ones.
     */
    public void loadContacts(final ArrayList<Contact> contacts, final String filter, final boolean favouritesOnly) {
        // Matches are appended to the caller's list and nothing is cleared first, so a list passed
        // in again keeps its earlier entries.
        ContactLoaderFactory.create(new ContactCacheListener() {
            @Override
            public void onContactsLoaded(ContactList list) {
                for (ContactList.ContactEntry entry : list.contacts) {
                    // Only the string "1" counts as starred; null or any other text means not
                    // starred.
                    boolean starred = "1".equals(entry.starred);
                    if (favouritesOnly && !starred)
                        continue;
                    // A null or empty filter keeps every contact. Otherwise the name must contain
                    // the filter, ignoring case, and a contact without a name never matches.
                    if (filter != null && !filter.isEmpty() && (entry.name == null || !entry.name.toLowerCase().contains(filter.toLowerCase())))
                        continue;
                    Contact contact = new Contact();
                    contact.setName(entry.name);
                    contact.setFavorite(starred);
                    for (String phone : entry.phones)
                        contact.addPhone(phone);
                    contacts.add(contact);
                }
            }
        }, application).run();
    }

    /**
     * Puts the contacts in their order: favourites first, then by name.
     */
    public void resolveContacts(ArrayList<Contact> contacts, String filter, boolean favouritesOnly) {
        // Sorts the list in place by Contact's natural ordering.
        Collections.sort(contacts);
    }
}
