/*
 * Declares an address book that can be refreshed, listed and added to, and that notifies its
 * registered listeners when it changes. Lookups run as Runnable tasks carrying a query string.
 * Their matches are reported as a ContactInfo array to a LookupCallback, along with the task that
 * produced them. Contact holds name fields plus typed phone numbers, and derives both a display
 * name and a digits-only dial string from those name fields.
 */
package app.callcontrol;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public interface ContactBook {
    void refresh();

    Contact[] getContacts();

    void addListener(ContactBookListener listener);

    void removeListener(ContactBookListener listener);

    interface ContactBookListener {
        void onContactBookChanged(ContactBook contactBook);
    }

    enum ContactFilter {
        All,
        OnlyLocal,
        OnlyLabel
    }


    /**
     * Takes the same arguments as the Contact constructor, where cnt sets how many entries of
     * numbers and types are read.
     */
    void addContact(String firstName, String lastName, String company, String sipNumber, int cnt, String[] numbers, int[] types);

    interface LookupCallback {
        /**
         * The originating task is passed back with its results, so the receiver can match them to
         * that task's query.
         */
        void onResult(LookupTask lookupTask, ContactInfo[] contactInfos);
    }

    class ContactInfo {
        public String contactId;
        public String name;
        public String phoneNumber;
        public String sortKey;
        public Bitmap photo;
        public Bitmap thumbnail;

        public ContactInfo(String id, String name, String phoneNum, String sortKey, Bitmap photo, Bitmap thumbnail) {
            contactId = id;
            this.name = name;
            phoneNumber = phoneNum;
            this.sortKey = sortKey;
            this.photo = photo;
            this.thumbnail = thumbnail;
        }

        @Override
        public String toString() {
            // Locale.US keeps the formatting independent of the device locale. The photo is
            // printed through Bitmap's own toString, while thumbnail and sortKey are left out.
            return String.format(Locale.US, "Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", contactId, name, phoneNumber, photo);
        }
    }

    interface LookupTask extends Runnable {
        String getQuery();
    }

    class Contact {
        public String firstName;
        public String lastName;
        public String company;

        public PhoneNumber[] phoneNumbers;

        public Contact(String firstName, String lastName, String company, String sipNumber, int cnt, String[] numbers, int[] types) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.company = company;

            // cnt fixes the array length, so numbers and types each need at least cnt entries or
            // the loop throws ArrayIndexOutOfBoundsException. A cnt of 0 gives an empty array.
            phoneNumbers = new PhoneNumber[cnt];
            for (int i = 0; i < phoneNumbers.length; i++) {
                phoneNumbers[i] = new PhoneNumber(numbers[i], types[i]);
            }
        }

        /**
         * Appends each non-empty part, putting a space before the last name and before the company
         * even when earlier parts are missing. A contact with only a last name therefore yields a
         * leading space, and one with no parts yields an empty string.
         */
        public String getDisplayName() {
            String displayName = "";

            if (this.firstName != null && !this.firstName.isEmpty()) {
                displayName += this.firstName;
            }

            if (this.lastName != null && !this.lastName.isEmpty()) {
                displayName += " " + this.lastName;
            }

            if (this.company != null && !this.company.isEmpty()) {
                displayName += " " + this.company;
            }

            return displayName;
        }

        public String getDialNumber() {
            String fullName = "";

            if (firstName != null && !firstName.isEmpty()) {
                fullName += firstName;
            }

            if (lastName != null && !lastName.isEmpty()) {
                fullName += " " + lastName;
            }

            if (company != null && !company.isEmpty()) {
                fullName += " " + company;
            }

            // Letters become their phone keypad digits, and the regex then drops spaces and every
            // other non-digit. For example, Ann Lee becomes 266 533 and then 266533.
            fullName = PhoneNumberUtils.convertKeypadLettersToDigits(fullName);

            if(fullName != null && !fullName.isEmpty()) {
                fullName = fullName.replaceAll("[^0-9]", "");
            }

            return fullName;
        }

        public static class PhoneNumber {
            public String number;
            public PhoneNumberType type;

            public PhoneNumber(String number, int type) {
                this.number = number;
                this.type = PhoneNumberType.fromCode(type);
            }

            public enum PhoneNumberType {
                Unspecified,
                Home,
                Office,
                Mobile;

                /**
                 * Codes 0 to 3 map in declaration order. Any other code, including a negative one,
                 * falls back to Unspecified instead of failing.
                 */
                public static PhoneNumberType fromCode(int typeCode) {
                    switch (typeCode) {
                        case 0:
                            return Unspecified;
                        case 1:
                            return Home;
                        case 2:
                            return Office;
                        case 3:
                            return Mobile;
                        default:
                            return Unspecified;
                    }
                }
            }
        }
    }
}
