/*
 * Checks that each enum's numeric code leads back to its constant, what each lookup does with an
 * unknown code, and the display texts of the fragment and state enums. The lookups fall into three
 * groups: some return null, some return a fallback constant, and some throw.
 */
package solredor.MobileVoip.enums;

import static org.junit.Assert.*;

import app.callcontrol.AccountService.VerificationInfo.VerificationMethod;
import app.callcontrol.AccountService.VerificationInfo.VerificationResultCode;
import app.callcontrol.CallService.CallPhase;
import app.callcontrol.StepState;

import java.security.InvalidParameterException;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnumLookupTest {
    /**
     * For every constant, passing its code to the lookup must give back the same constant; this
     * fails if two constants share a code or the lookup misses one.
     */
    private static <E> void roundTrips(E[] values, ToIntFunction<E> code, IntFunction<E> lookup) {
        for (E e : values)
            assertEquals(e, lookup.apply(code.applyAsInt(e)));
    }

    @Test
    public void everyCodeLooksUpItsConstant() {
        roundTrips(BodyFragmentType.values(), BodyFragmentType::getValue, BodyFragmentType::valueOf);
        roundTrips(CallDetailType.values(), CallDetailType::getValue, CallDetailType::valueOf);
        roundTrips(ContactDetailType.values(), ContactDetailType::getValue, ContactDetailType::valueOf);
        roundTrips(TabFragmentType.values(), TabFragmentType::getValue, TabFragmentType::valueOf);
        roundTrips(VerificationState.values(), VerificationState::getValue, VerificationState::valueOf);
        // From here on, each enum names its code and lookup methods in its own way, so they are
        // passed in explicitly.
        roundTrips(PushNotificationViewType.values(), PushNotificationViewType::getNumericType, PushNotificationViewType::fromInt);
        roundTrips(CallType.values(), CallType::getId, CallType::parse);
        roundTrips(StepState.values(), StepState::getValue, StepState::fromValue);
        roundTrips(CallPhase.values(), CallPhase::getValue, CallPhase::fromValue);
        roundTrips(VerificationMethod.values(), VerificationMethod::getValue, VerificationMethod::fromValue);
        roundTrips(VerificationResultCode.values(), VerificationResultCode::getCode, VerificationResultCode::fromCode);
    }

    @Test
    public void unknownCodesGiveNullADefaultOrAnError() {
        // These five lookups return null for a code that matches no constant.
        assertNull(BodyFragmentType.valueOf(10));
        assertNull(CallDetailType.valueOf(2));
        assertNull(ContactDetailType.valueOf(2));
        assertNull(TabFragmentType.valueOf(3));
        assertNull(VerificationState.valueOf(4));
        // These three fall back to a catch-all constant instead.
        assertEquals(PushNotificationViewType.Unknown, PushNotificationViewType.fromInt(7));
        assertEquals(VerificationMethod.Unspecified, VerificationMethod.fromValue(9));
        assertEquals(VerificationResultCode.rcUnknown, VerificationResultCode.fromCode(1001));
        // These three throw InvalidParameterException, so callers must pass known codes.
        assertThrows(InvalidParameterException.class, () -> CallType.parse(4));
        assertThrows(InvalidParameterException.class, () -> StepState.fromValue(4));
        assertThrows(InvalidParameterException.class, () -> CallPhase.fromValue(5));
    }

    @Test
    public void displayTextsFollowTheirOwnNames() {
        // Display texts need not match the constant names: Call shows as "Dialer" and MobileTopUp
        // as "Top Up".
        assertEquals("Dialer", TabFragmentType.toString(TabFragmentType.Call));
        assertEquals("Top Up", TabFragmentType.toString(TabFragmentType.MobileTopUp));
        assertEquals("History", BodyFragmentType.toString(BodyFragmentType.History));
        // Message has no display text of its own and gives "Unknown", as a null state does below.
        assertEquals("Unknown", BodyFragmentType.toString(BodyFragmentType.Message));
        assertEquals("CallBack", CallDetailType.toString(CallDetailType.CallBack));
        assertEquals("Contact", ContactDetailType.toString(ContactDetailType.Contact));
        assertEquals("AddCallerId", VerificationState.toString(VerificationState.addCallerId));
        assertEquals("Unknown", VerificationState.toString(null));
    }
}
