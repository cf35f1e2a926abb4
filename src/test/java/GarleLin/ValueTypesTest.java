/*
 * Robolectric tests of small value types. They cover UtcDate arithmetic, ordering and formatting
 * in UTC and local time, and the text that the message and conversation holders print. They also
 * check exception messages and codes, parsing enums from ids, and the round trip of test server
 * settings through Connections.
 */
package GarleLin;

import static org.junit.Assert.*;

import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageInfo;
import GarleLin.Chat.Storage;
import GarleLin.Connections.Connections;
import GarleLin.LocalAccess.ILocalAccess.ELocalAccessResult;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueTypesTest {
    @Test
    public void addingADayAcrossDaylightSavingKeepsBothViewsOnOneInstant() {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old default is saved here
        // and restored in finally for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            // The fields are read as UTC: 12:00 UTC is 13:00 local, while the zone is still one
            // hour ahead.
            UtcDate date = new UtcDate(2024, 3, 30, 12, 0, 0);
            assertEquals(13, date.GetLocalHour());
            long before = date.getTime();
            // Adding a day moves the instant by exactly 86,400,000 ms. The UTC view stays at
            // 12:00, but the local view shows 14:00 because the zone's clocks went forward
            // overnight and it is now two hours ahead.
            date.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(24 * 3600 * 1000L, date.getTime() - before);
            assertEquals("2024/03/31 12:00:00", date.toString());
            assertEquals("2024/03/31 14:00:00", date.toLocalString());
            assertEquals("3/31/24", date.toLocalDateString(DateFormat.SHORT));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void datesOrderByInstantAndClonesAreIndependent() {
        // a is 1000 ms after the epoch, b is 2000 ms, and c is a clone of a.
        UtcDate a = new UtcDate(1000L), b = new UtcDate(2000L), c = a.clone();
        assertTrue(a.before(b) && b.after(a) && !a.after(b));
        assertEquals(0, a.compareTo(new UtcDate(a)));
        // a date built from fields falls on the whole second
        assertEquals(0, new UtcDate(1970, 1, 1, 0, 0, 2).compareTo(b));
        // Only the clone moves, to 2000 ms, which equals b; a still reads 1000 ms, so the clone
        // shares no state with a.
        c.add(Calendar.SECOND, 1);
        assertEquals(1000L, a.getTime());
        assertEquals(0, c.compareTo(b));
        assertEquals("1970/01/01 00:00:02", c.toString());
    }

    @Test
    public void holdersPrintTheirFields() {
        // Arguments are the other party, the ref, six fields of the time stamp, outgoing, status,
        // type, error, an empty error description and six fields of the last status time. ToString
        // prints them in that order, with nothing after the colon for the empty description.
        MessageInfo info = new MessageInfo("+3120", 7L, 2024, 1, 2, 3, 4, 5, true, 1, 2, 0, "", 2024, 1, 2, 3, 4, 6);
        assertEquals("MessageInfo [OtherParty:+3120 Ref:7 TimeStamp:2024/01/02 03:04:05 Outgoing:true Status:1 Type:2 Error:0 ErrorDescription: LastStatus:2024/01/02 03:04:06]", info.ToString());
        // A default conversation prints empty strings, zero counts and a zero date as 0000/00/00
        // 00:00:00.
        assertEquals("Conversation [DisplayName: OtherParty: NumberOfMessages:0 UnreadMessages:0 LastMessageTimeUtc:0000/00/00 00:00:00 LastMessageType:0 LastMessageText:]",
                new Conversation().ToString());
        // With only a code, the message is built from that code; the form that also takes a text
        // still returns the code from GetResultCode.
        assertEquals("Error 5 occurred", new VCCBException(5).getMessage());
        assertEquals(5, new VCCBException(5, "busy").GetResultCode());
    }

    @Test
    public void codesParseBackAndUnknownCodesAreRefusedOrUnknown() {
        // Every value's id parses back to that same value.
        for (ELocalAccessResult r : ELocalAccessResult.values())
            assertEquals(r, ELocalAccessResult.parse(r.getId()));
        // The two parsers differ on codes they don't match: parse(0x08) yields Unknown instead of
        // throwing, while Storage.Result maps 1 to NotFound and throws InvalidParameterException
        // for 3.
        assertEquals(ELocalAccessResult.Unknown, ELocalAccessResult.parse(0x08));
        assertEquals(Storage.Result.NotFound, Storage.Result.parse(1));
        assertThrows(InvalidParameterException.class, () -> Storage.Result.parse(3));
    }

    @Test
    public void testServerSettingsRoundTripThroughTheCodebase() {
        CGarleLin.getInstance();
        Connections connections = Connections.getInstance();
        Connections.TestConnectionServer server = connections.new TestConnectionServer();
        server.use_custom_settings = true;
        server.address = "localhost";
        server.port = 5061;
        server.overrule_port = true;
        server.vtpProxy = "127.0.0.1";
        server.ssl = true;
        server.overrule_ssl_vtp = true;
        // Fields that were never set here, overrule_address, overrule_vtpProxy and vtp, come back
        // false.
        connections.SetTestConnectionServer(server);
        Connections.TestConnectionServer back = connections.GetTestConnectionServer();
        assertEquals("localhost 5061 127.0.0.1", back.address + " " + back.port + " " + back.vtpProxy);
        assertTrue(back.use_custom_settings && back.overrule_port && back.ssl && back.overrule_ssl_vtp);
        assertFalse(back.overrule_address || back.overrule_vtpProxy || back.vtp);
        // As the asserts show, the arguments are use_custom_settings, address and
        // overrule_address, in that order.
        connections.SetTestVoipGateway(true, "gw.localhost", false);
        Connections.TestVoipGateway gateway = connections.GetTestVoipGateway();
        assertTrue(gateway.use_custom_settings && !gateway.overrule_address && "gw.localhost".equals(gateway.address));
        // A null address is stored and read back as null.
        connections.SetTestServiceProcessor(false, null, true);
        Connections.TestServiceProcessor processor = connections.GetTestServiceProcessor();
        assertTrue(!processor.use_custom_settings && processor.overrule_address && processor.address == null);
    }
}
