package GarleLin.UserAccount;

/**
 * Implemented by the platform side: the VoIP codebase reports the account's state through it,
 * handed in through CGarleLin.Init.
 */
public interface IUserAccount
{
    /**
     * Log-on state of the account. fromValue reverses getValue; unknown values give LoggedOff.
     */
    enum UserState
    {
        /**
         * These numbers are what IUserAccountUserStateChanged receives and what fromValue matches.
         * Reordering the constants leaves them unchanged; editing a number changes the codes.
         */
        LoggedOff(0),
        LoggingOn(1),
        LoggedOnFailed(2),
        NoInternet(3),
        Registering(4),
        LoggingOff(5),
        LoggedOn(6);

        private final int value;

        UserState(final int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * A linear search over the seven states; it matches on value, never on ordinal.
         */
        public static UserState fromValue(int value)
        {
            for (UserState state : values())
            {
                if (state.value == value)
                    return state;
            }
            // An unknown code, such as 7 or -1, reads as LoggedOff instead of failing, so
            // fromValue never returns null.
            return LoggedOff;
        }
    }

    /**
     * Status of a message-box message, stored by its id.
     */
    enum OutboxStatus
    {
        /**
         * OutboxStatus has no reverse lookup; only getId maps a status to its stored number.
         */
        New(0),
        Unread(1),
        Read(2),
        Deleted(3);

        private final int id;

        OutboxStatus(final int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }

    /**
     * Kind of the current internet connection; parse maps the codebase's codes, unknown codes give
     * connectionTypeUnknown.
     */
    enum ConnectionType
    {
        connectionTypeNone(0),
        connectionTypeWifi(1),
        connectionTypeCellular(2),
        connectionTypeUnknown(3);

        private final int value;

        ConnectionType(final int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static ConnectionType parse(int value)
        {
            switch (value)
            {
                case 0:
                    return connectionTypeNone;
                case 1:
                    return connectionTypeWifi;
                case 2:
                    return connectionTypeCellular;
                default:
                    // Code 3 lands here as well, so connectionTypeUnknown comes back both for its
                    // own value and for any code outside 0 to 2.
                    return connectionTypeUnknown;
            }
        }
    }

    /**
     * The account as the codebase knows it.
     */
    class UserAccountInfo
    {
        /**
         * Public, non-final fields: a holder that the caller may change after building it.
         */
        public String userName;
        public UserState userState;

        public UserAccountInfo(String userName, UserState userState)
        {
            this.userName = userName;
            this.userState = userState;
        }
    }

    /**
     * The codebase's account state changed; state is a UserState value.
     */
    void IUserAccountUserStateChanged(int state);
}
