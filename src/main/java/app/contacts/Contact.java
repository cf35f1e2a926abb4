/*
 * Models one address-book contact: name, nickname, company, photo, avatar, kind, sort key,
 * favorite markers and a set of phone numbers. Each number added through addPhone also gets a
 * normalized form from formatForCurrentUser, which formats only when an activity is reachable and
 * its account is logged on, and otherwise stores an empty string. Formatting runs between CLock
 * myLock and myUnlock, the same pair ContactCache holds around its state.
 */
package app.contacts;

import GarleLin.CLock;
import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;

import shared.MobileVoip.MobileApplication;

import app.core.util.AppLog;

public class Contact implements Comparable<Contact> {
    /**
     * Kind of a contact's numbers, with a stable integer code; fromCode maps any code other than 1
     * or 2, such as 0 or -5, to Unknown.
     */
    public static enum PhoneKind {
        Unknown(0), Phone(1), Voip(2);
        private final int code;
        PhoneKind(int code) { this.code = code; }
        public int getCode() { return this.code; }

        public static PhoneKind fromCode(int c) {
            switch(c) {
                case 1: return Phone;
                case 2: return Voip;
                default: return Unknown;
            }
        }
    }

    /**
     * One stored number: the raw text, its label (empty when added without one) and its formatted
     * form. No equals or hashCode is declared, so the contact's HashSet keeps two objects with the
     * same text as separate entries.
     */
    public static class PhoneNumber {
        public String number;
        public String label;
        public String normalized;

        public PhoneNumber(String n, String l, String norm) {
            label = l;
            number = n;
            normalized = norm;
        }
    }

    /**
     * Returns the NumberPlan formatting for the account's current country code, or an empty string
     * when the input is null or empty, the country code is -1, the plan is null, or anything
     * throws. The lock is taken only for non-empty input and is released in finally even after an
     * error is logged.
     */
    public static String formatNumber(String number, boolean isCountryCodePlus) {
        String str = "";

        if ((number != null) && !number.isEmpty()) {
            CLock.getInstance().myLock();
            try {
                int countryCode = UserAccount.getInstance().GetCurrentCountryCode();
                if (countryCode != -1) {
                    ApplyNumberPlan plan = NumberPlan.ApplyNumberPlan(number, countryCode, false, 0, null, isCountryCodePlus);
                    if (plan != null) {
                        str = plan.getPhoneNumber();
                    }
                }
            } catch (Throwable e) {
                AppLog.error("CONTACTDATA", e.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }
        }

        return str;
    }

    public static String formatForCurrentUser(String number) {
        MobileApplication app;
        // Prefers the foreground activity and falls back to the last one recorded; with neither,
        // nothing is formatted and the number is never passed through.
        BaseActivity activity = BaseActivity.currentActivity != null ? BaseActivity.currentActivity : BaseActivity.lastActivity;
        if(activity != null) {
            app = activity.getMobileApplication();
            if (number != null && !number.isEmpty() && app != null && app.accountManager.getUserState() == IUserAccount.UserState.LoggedOn)
                return formatNumber(number, false);
        }

        return "";
    }

    /**
     * Null until the first call, which sets it; after that only false changes it, so once false it
     * stays false. Example: calls true, true, false, true leave it false.
     */
    private Boolean flag = null;
    public void setFlag(boolean f) {
        if(flag == null) {
            flag = f;
        } else {
            if(f == false) {
                flag = false;
            }
        }
    }

    private PhoneKind phoneKind;
    private String sortKey;
    public boolean favorite;
    private String name;
    private String nickname, company;
    private Bitmap photo;
    private HashSet<PhoneNumber> phoneNumbers = new HashSet<PhoneNumber>();
    private Boolean favoriteFlag = false;
    private Bitmap avatar = null;

    public void setNickname(String nn) {
        nickname = nn;
    }

    public void setCompany(String c) {
        company = c;
    }

    /**
     * Favorites sort before non-favorites; within the same favorite state, names compare in lower
     * case and a null name sorts first. Example: favorite "bob" precedes non-favorite "Alice", and
     * two null names give 0.
     */
    @Override
    public int compareTo(Contact other) {
        if(favorite == other.favorite) {
            if(other == null || other.name == null)
                return (name == null) ? 0 : 1;

            if(name == null) return -1;
            return this.name.toLowerCase().compareTo(other.name.toLowerCase());
        }

        return (favorite == true) ? -1 : 1;
    }

    public PhoneKind getPhoneKind() { return phoneKind; }
    public String getSortKey() { return sortKey; }
    public PhoneNumber[] getPhoneNumbers() {
        PhoneNumber[] list = new PhoneNumber[phoneNumbers.size()];
        phoneNumbers.toArray(list);
        return list;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getName() { return name; }
    public ArrayList<String> getPhones() {
        return getPhoneStrings(false);
    }

    /**
     * Collects each stored raw number, skipping null entries and null numbers; with withSep false,
     * " 555 12 " becomes "555 12".
     */
    public ArrayList<String> getPhoneStrings(boolean withSep) {
        ArrayList<String> strings = new ArrayList<String>();

        for(PhoneNumber n : phoneNumbers) {
            if(n != null && n.number != null) {
                if(withSep) {
                    strings.add(n.number);
                }
                else {
                    strings.add(n.number.trim());
                }
            }
        }

        return strings;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String getNickname() { return nickname; }
    public String getCompany() { return company; }

    public boolean hasPhoto() {
        return photo != null;
    }

    public boolean hasAvatar() {
        return avatar != null;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public Boolean getFavoriteFlag() {
        return favoriteFlag;
    }

    public void setFavorite(Boolean f) {
        favorite = f;
    }

    public void setPhoneKind(PhoneKind k) {
        phoneKind = k;
    }

    public void setSortKey(String k) { sortKey = k; }
    public void setFavoriteFlag(Boolean f) { favoriteFlag = f; }
    public void setPhoto(Bitmap p) { photo = p; }
    public void setName(String n) { name = n; }

    /**
     * The normalized form is computed once, from the login state at this moment; a number added
     * before logon keeps an empty one.
     */
    public PhoneNumber addPhone(String phoneNumber) {
        PhoneNumber pn = new PhoneNumber(phoneNumber, "", formatForCurrentUser(phoneNumber));
        phoneNumbers.add(pn);
        return pn;
    }

    public PhoneNumber addPhone(String phoneNumber, String label) {
        PhoneNumber pn = new PhoneNumber(phoneNumber, label, formatForCurrentUser(phoneNumber));
        phoneNumbers.add(pn);
        return pn;
    }

    public void setAvatar(Bitmap a) { avatar = a; }
}
