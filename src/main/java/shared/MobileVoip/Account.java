package shared.MobileVoip;

/**
 * The account a client session serves: its user name and whether the codebase has it registered.
 */
public class Account {
    /**
     * Both fields are final, so a change in registration needs a new Account.
     */
    public final String userName;
    public final boolean registered;

    public Account(String userName, boolean registered) {
        this.userName = userName;
        this.registered = registered;
    }
}
