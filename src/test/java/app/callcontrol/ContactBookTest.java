/*
 * Robolectric tests of the values that ContactBook.Contact derives: the display name, the dial
 * number and the mapping of int codes to phone types.
 */
package app.callcontrol;

import static org.junit.Assert.*;

import app.callcontrol.ContactBook.Contact.PhoneNumber.PhoneNumberType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactBookTest {

    @Test
    public void displayNameAndDialNumberJoinTheParts() {
        // The dial number turns each letter of the first name, last name and company into its
        // phone-keypad digit and joins them without spaces: Bob→262, Doe→363, ACME→2263.
        ContactBook.Contact c = new ContactBook.Contact("Bob", "Doe", "ACME", null, 0, null, null);
        assertEquals("Bob Doe ACME", c.getDisplayName());
        assertEquals("2623632263", c.getDialNumber());

        // A null first name still leaves the separating space, giving " Doe", while an empty
        // company adds none. Missing parts add no digits, and with all parts null the dial number
        // is "".
        ContactBook.Contact last = new ContactBook.Contact(null, "Doe", "", null, 0, null, null);
        assertEquals(" Doe", last.getDisplayName());
        assertEquals("363", last.getDialNumber());
        assertEquals("", new ContactBook.Contact(null, null, null, null, 0, null, null).getDialNumber());
    }

    @Test
    public void phoneTypesMapZeroToThreeAndElseUnspecified() {
        // The count 5 matches both arrays. Numbers keep their order; codes 1, 2 and 3 map to Home,
        // Office and Mobile, while 0 and the unknown 7 both give Unspecified.
        ContactBook.Contact c = new ContactBook.Contact("A", null, null, null, 5,
                new String[] {"1", "2", "3", "4", "5"}, new int[] {0, 1, 2, 3, 7});
        PhoneNumberType[] expected = {PhoneNumberType.Unspecified, PhoneNumberType.Home, PhoneNumberType.Office,
                PhoneNumberType.Mobile, PhoneNumberType.Unspecified};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(String.valueOf(i + 1), c.phoneNumbers[i].number);
            assertEquals(expected[i], c.phoneNumbers[i].type);
        }
    }
}
