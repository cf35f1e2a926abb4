package app.callcontrol;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Service for user account Management
 */
public interface AccountService extends IUserAccount, IUserAlert {

    /**
     * Validation outcome with a success flag and an optional status message.
     */
    class ValidationState {
        public boolean valid;          // True if the inputs are valid
        public String message;         // Optional UI-facing status or error message

        /**
         * The callback is accepted but neither stored nor used, so valid stays false and message
         * stays null after construction.
         */
        public ValidationState(ValidationCallback callback)
        {

        }

        /**
         * Callback interface for receiving updates to the validation state.
         */
        public interface ValidationCallback {
        }
    }


    /**
     * Represents a set of credentials used for account registration.
     */
    class AccountCredentials {
        public String username;
        public String password;
        public String email;

        /**
         * Constructs a credential container with all fields.
         */
        public AccountCredentials(String email, String username, String password) {
            this.username = username;
            this.password = password;
            this.email = email;
        }

        /**
         * Leaves all three fields null; callers must fill them before use.
         */
        public AccountCredentials() {

        }
    }



    /**
     * Represents a named item that sorts by its name.
     */
    public class NamedItem implements Comparable<NamedItem> {
        public String name;        // Display name
        public int rank;

        public int count;

        public int sortOrder;

        /**
         * Natural sort: alphabetical by name, ignoring case.
         */
        @Override
        public int compareTo(NamedItem other) {
            // A null argument sorts this item after it, so non-null items come after null in an
            // ascending sort.
            if (other == null){
                return 1;
            }

            // Compares names case-insensitively, so "alice" and "Alice" order as equal; a null
            // name on this item throws NullPointerException, and a null name on the other item
            // also throws.
            return name.compareToIgnoreCase(other.name);
        }

        @Override
        public String toString() {
            // Returns the raw name, which can be null when the field was never set.
            return name;
        }
    }



    /**
     * Enum representing the actions a user can perform in the application.
     */
    enum AccountAction {
        /**
         * Action to log into the account.
         */
        LogIn,

        /**
         * Action to log out of the account.
         */
        LogOut,

        /**
         * Action to manage Caller ID or phone number settings.
         */
        ManageCallerId,

        /**
         * Action to purchase additional credit or top-up the account.
         */
        BuyCredit,

        /**
         * Action to reset or recover a forgotten password.
         */
        ForgotPassword,

        /**
         * Action to create a new user account.
         */
        CreateUser,

        /**
         * Action to send a message to another user.
         */
        SendMessage,

        /**
         * Action to make a VoIP call.
         */
        CallVoip,

        /**
         * Action to initiate a callback request.
         */
        CallBack,

        /**
         * Action to access local contacts on the device.
         */
        LocalAccess,

        /**
         * Action to view VOIP contacts.
         */
        ViewVOIPContacts,

        /**
         * Action to send invitations to other users.
         */
        SendInvitations,

        /**
         * Action to recover a forgotten username.
         */
        ForgotUsername,

        /**
         * Action to perform a mobile top-up.
         */
        MobileTopUp
    }


    /**
     * Something that provides a text label.
     */
    public interface Labeled {
        String getLabel();
    }



    void clearSession();

    /**
     * Action to glance and determine if the login has happened
     * @return isLoggedIn
     */
    boolean isLoggedIn();

    /***
     * Determines if the action specified is allowed at the current state of the controller.
     *
     * @param action One of the account actions described in the AccountService
     *
     */
    boolean isActionAllowed( AccountAction action );


    /**
     *  Returns the type of the application.
     */
    IConfigurationStorage.ApplicationType getApplicationType();


    public interface VerificationInfo {
        public enum VerificationMethod {
            /**
             * The numeric values are what getValue returns and fromValue reads, so changing a
             * number changes the mapping in both directions; fromValue must be kept in step by
             * hand.
             */
            Unspecified(-1),
            Text(0),
            PhoneCall(1),
            Validate(2),
            AutoVerify(3);

            private final int value;

            VerificationMethod(final int value) { this.value = value; }

            /**
             * fromValue accepts only 0 to 3; every other value, including -1, yields Unspecified,
             * so Unspecified round-trips through getValue and fromValue even though it has no case
             * of its own.
             */
            public static VerificationMethod fromValue(int value) {
                switch (value) {
                    case 0: return Text;
                    case 1: return PhoneCall;
                    case 2: return Validate;
                    case 3: return AutoVerify;
                    default: return Unspecified;
                }
            }

            public int getValue() { return value; }
        }

        /**
         * Codes are grouped by range: below 100 general results, 100 to 110 account and number
         * checks, 1000 and up call delivery, 10000 and up SMS, 20000 and up autoverification,
         * 100000 and up code validation. A new constant also needs a case in fromCode, or it
         * decodes as rcUnknown.
         */
        public enum VerificationResultCode {
            rcUnknown(0),
            rcSuccess(1),
            rcSystemError(2),
            rcAlreadyVerified(3),
            rcNotMobileNumber(4),
            rcThirdPartyError(5),
            rcAccountCliInBlockedPrefixes(100),
            rcAccountCliInBnrFraudBlock(101),
            rcAccountCliInBlockedPRSPrefixes(102),
            rcAccountCliInvalidNumber(103),
            rcAccountCliVelocityExceeded(104),
            rcAccountUsernameVelocityExceeded(105),
            rcAccountLockVelocityExceeded(106),
            rcAccountFraudDetectionByHitList(107),
            rcAccountCliInGmsBlockedPrefixes(108),
            rcAccountCliInvalidByCarrierResult(109),
            rcPhoneVerifyDisabled(110),
            rcNarratorFailedToStartCall(1000),

            rcNarratorConnectedNoCodePlayed(1002),
            rcNarratorNoAnswer(1003),
            rcNarratorBusy(1004),
            rcSmsNotMobileNumber(10000),
            rcSmsFailed(10001),
            // Return codes from autoverification
            rcAutoverifyMaxAttemptsExceeded(20000),
            rcAutoverifyNoFreeLinenumber(20001),
            rcAutoverifyNoFreeCode(20002),
            rcAutoverifyVelocityLockAlreadySet(20003),
            rcAutoverifyNoCallStartFound(20004),
            rcAutoverifyMultipleCallEnds(20005),
            rcAutoverifyUserServerError(20006),
            rcAutoverifyMultipleCallStarts(20007),
            rcAutoverifyCallWithoutAppStart(20008),
            rcAutoverifyStarted(20009),
            rcAutoverifyCallStarted(20010),
            rcAutoverifyCancelled(20011),
            // Code validation
            rcValidateInvalidCode(100000),
            rcValidateCodeNotFound(100001);

            private final int code;

            VerificationResultCode(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

            /**
             * fromCode maps each listed numeric code back to its constant; any code not listed,
             * including the unused 1001, falls back to rcUnknown rather than throwing, so callers
             * cannot tell an unknown server code from a real rcUnknown (0).
             */
            public static VerificationResultCode fromCode(int code) {
                switch (code) {
                    case 0: return rcUnknown;
                    case 1: return rcSuccess;
                    case 2: return rcSystemError;
                    case 3: return rcAlreadyVerified;
                    case 4: return rcNotMobileNumber;
                    case 5: return rcThirdPartyError;
                    case 100: return rcAccountCliInBlockedPrefixes;
                    case 101: return rcAccountCliInBnrFraudBlock;
                    case 102: return rcAccountCliInBlockedPRSPrefixes;
                    case 103: return rcAccountCliInvalidNumber;
                    case 104: return rcAccountCliVelocityExceeded;
                    case 105: return rcAccountUsernameVelocityExceeded;
                    case 106: return rcAccountLockVelocityExceeded;
                    case 107: return rcAccountFraudDetectionByHitList;
                    case 108: return rcAccountCliInGmsBlockedPrefixes;
                    case 109: return rcAccountCliInvalidByCarrierResult;
                    case 110: return rcPhoneVerifyDisabled;
                    case 1000: return rcNarratorFailedToStartCall;
                    case 1002: return rcNarratorConnectedNoCodePlayed;
                    case 1003: return rcNarratorNoAnswer;
                    case 1004: return rcNarratorBusy;
                    case 10000: return rcSmsNotMobileNumber;
                    case 10001: return rcSmsFailed;
                    case 20000: return rcAutoverifyMaxAttemptsExceeded;
                    case 20001: return rcAutoverifyNoFreeLinenumber;
                    case 20002: return rcAutoverifyNoFreeCode;
                    case 20003: return rcAutoverifyVelocityLockAlreadySet;
                    case 20004: return rcAutoverifyNoCallStartFound;
                    case 20005: return rcAutoverifyMultipleCallEnds;
                    case 20006: return rcAutoverifyUserServerError;
                    case 20007: return rcAutoverifyMultipleCallStarts;
                    case 20008: return rcAutoverifyCallWithoutAppStart;
                    case 20009: return rcAutoverifyStarted;
                    case 20010: return rcAutoverifyCallStarted;
                    case 20011: return rcAutoverifyCancelled;
                    case 100000: return rcValidateInvalidCode;
                    case 100001: return rcValidateCodeNotFound;
                    default: return rcUnknown;
                }
            }
        }

        VerificationMethod getMethod();
        boolean isSuccessful();

        /**
         * Returns the phone number that was verified.
         * @return The phone number that was verified.
         */
        String getPhoneNumber();

        boolean isVerified();
        VerificationResultCode getResultCode();
    }

    /**
     * Listener interface for callbacks when the active number is verified.
     */
    public interface VerificationListener {
        /**
         * Callback invoked when the active number verification status changes.
         *
         * @param verificationInfo The result of the verification attempt.
         */
        void onResult(VerificationInfo verificationInfo);
    }

    /**
     * success and errorCode are passed as raw ints alongside the code, not as
     * VerificationResultCode.
     */
    void verifyCode(String verificationCode, int success, int errorCode);


    /**
     * Callback interface for login/registration actions.
     */
    public interface ActionCallback {
        void onSuccess();
        void onFailure(String error);
    }


    /**
     * Configuration object for showing an Alert dialog through the AccountService.
     * Supports customizable title, message, and button callbacks.
     */
    public static class AlertDialogConfig {
        public String title;
        public String message;
        public ButtonConfig positiveButton;
        public ButtonConfig negativeButton;

        /**
         * @param title    Title of the dialog.
         * @param message  Message body of the dialog.
         * @param positive Positive button configuration (OK, Retry, Yes, etc.)
         * @param negative Negative button configuration (Cancel, No).
         */
        public AlertDialogConfig(String title,
                                 String message,
                                 ButtonConfig positive,
                                 ButtonConfig negative) {
            this.title = title;
            this.message = message;
            this.positiveButton = positive;
            this.negativeButton = negative;
        }

        /**
         * Internal class for button metadata.
         */
        public static class ButtonConfig {
            public String label;
            /**
             * Uses the Android DialogInterface listener type, so this config is tied to the
             * Android platform.
             */
            public android.content.DialogInterface.OnClickListener listener;

            /**
             * Constructor for a dialog button.
             * @param label Button text (e.g., "OK", "Retry", "Cancel")
             * @param listener Callback when the button is clicked.
             */
            public ButtonConfig(String label, android.content.DialogInterface.OnClickListener listener) {
                this.label = label;
                this.listener = listener;
            }
        }
    }

    /**
     * The numeric values are what getValue returns and fromValue reads; keep them and the switch
     * in step.
     */
    enum ReceiveState
    {
        Idle(0),
        Receiving(1),
        Received(2);

        private final int value;

        ReceiveState(int value) {
            this.value = value;
        }

        /**
         * Unlike the verification lookups, an unknown value here throws InvalidParameterException
         * instead of returning a default, so callers passing a raw int must handle that exception
         * or only pass 0, 1 or 2.
         */
        public static ReceiveState fromValue(int value) {
            switch (value) {
                case 0: return Idle;
                case 1: return Receiving;
                case 2: return Received;
                default: throw new InvalidParameterException();
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The numeric values are exposed through getValue, so reordering or renumbering states changes
     * what callers see; there is no reverse lookup here.
     */
    enum CreationState {
        Idle(0),                                   // Initial state
        Creating(1),                               // Account is being created
        Asking_Validate_Code(2),                   // Ask the user to validate the received code
        Wait_Request_New_Validate_Code_Result(3),  // Waiting for the server to deliver the requested code
        Validating(4),                             // Waiting for the server to validate the code
        Created(5);

        private final int value;

        CreationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Shows an alert dialog with the given buttons.
     */
    void showAlert(String title,
                    String message,
                    AlertDialogConfig.ButtonConfig positiveButton,
                    AlertDialogConfig.ButtonConfig negativeButton);


    interface RequestController
    {
        /**
         * Error is a separate state from Idle; isSubmitted is declared apart from getState, so
         * whether it tracks Submitted alone is up to the implementation.
         */
        public static enum RequestState {
            Idle,
            WaitResponse,
            Submitted,
            Error
        }

        void submit();
        void reset();
        boolean isSubmitted();
        RequestState getState();

    }


// Interface to track billing purchase flow
interface BillingPurchaseFlow {
    /** Enum representing all possible in-app billing flow states */
    public enum BillingState {
        Idle,
        ResolvingBillingSupported,
        RequestingProductsList,
        SelectProduct,
        InAppBillingNotPossible,
        CheckingProductAllowed,
        RequestingPurchase,
        PurchaseOk,
        PurchaseFailed,
        Error,
        Cancelled
    }

    /**
     * Returns the current state of the billing purchase flow.
     *
     * @return BillingState The current state.
     */
    BillingState getState();

    /**
     * Returns the currently selected product ID (SKU) for purchase.
     */
    String getProductId();

    /**
     * Restarts the billing purchase flow.
     */
    void restart();

    /**
     * Indicates whether the purchase was successfully completed.
     */
    boolean isPurchaseOk();

    /**
     * Indicates whether the purchase flow was cancelled.
     */
    boolean isCancelled();

    /**
     * Indicates whether the billing flow has encountered an error.
     */
    boolean hasError();

    /**
     * Indicates whether the flow is currently busy.
     */
    boolean isBusy();

}

    /**
     * Returns the information that comes from the account.
     * @return A structure of type UserAccountInfo.
     */
    IUserAccount.UserAccountInfo getAccountInfo();

    /**
     * Returns the user state
     * @return A value of the enumerated UserState
     */
    IUserAccount.UserState getUserState();

    void register(String userName, String password, int selLookupType, int selLookupValue);

    /**
     * Returns a list of strings representing the accounts.
     * @return a list of Strings representing the accounts
     */
    ArrayList<String> getAccountList();


    /**
    * Allow retrieving the name of the logged user.
    * @return A String containing the user name or account identifier
    */
    String getUserName();


    /**
     * Looks up verification details for the given phone number rather than for the current
     * account.
     */
    VerificationInfo getVerificationInfo(String phoneNumber);

}
