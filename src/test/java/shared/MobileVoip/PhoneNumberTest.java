/*
 * Checks how PhoneNumber turns text into digits, matches international and national forms of one
 * number, treats empty numbers, and orders numbers. The class is exercised only through its public
 * calls.
 */
package shared.MobileVoip;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest {
    @Test
    public void internationalAndNationalFormsAreTheSameNumber() {
        // Spaces, brackets, dashes and the plus sign are expected to go, so "+31 (20) 123-4567"
        // becomes "31201234567".
        PhoneNumber international = new PhoneNumber("+31 (20) 123-4567");
        assertEquals("31201234567", international.getDigits());
        // The national form with a leading 0 is expected to match the international one, and so is
        // the form with a 00 prefix.
        assertTrue(international.sameNumberAs(new PhoneNumber("020 1234567")));
        assertTrue(new PhoneNumber("0031201234567").sameNumberAs(international));
        assertFalse(international.sameNumberAs(new PhoneNumber("020 7654321")));
    }

    @Test
    public void digitsFallBackToTheRawTextAndEmptyNumbersMatchOnlyEmptyOnes() {
        // A 00 after the plus is dropped as well, which leaves only 4412.
        assertEquals("4412", PhoneNumber.extractDigits("+00 44-12"));
        assertNull(PhoneNumber.extractDigits(null));
        // Text with no digits at all keeps its raw form as its digits.
        assertEquals("sip:jan", new PhoneNumber("sip:jan").getDigits());
        assertTrue(new PhoneNumber("").isEmpty());
        assertTrue(PhoneNumber.EMPTY.sameNumberAs(null));
        assertFalse(PhoneNumber.EMPTY.sameNumberAs(new PhoneNumber("1")));
        assertFalse(new PhoneNumber("1").sameNumberAs(PhoneNumber.EMPTY));
    }

    @Test
    public void orderingPutsMissingDigitsFirstThenComparesAsText() {
        assertTrue(PhoneNumber.EMPTY.compareTo(new PhoneNumber("1")) < 0);
        assertTrue(new PhoneNumber("1").compareTo(PhoneNumber.EMPTY) > 0);
        assertEquals(0, PhoneNumber.EMPTY.compareTo(new PhoneNumber(null)));
        // Numbers are compared as text, so "12" sorts before "9" because '1' comes before '9'.
        assertTrue(new PhoneNumber("12").compareTo(new PhoneNumber("9")) < 0);
        // A null argument gives exactly -1, not merely a negative value.
        assertEquals(-1, new PhoneNumber("1").compareTo(null));
    }
}
