/*
 * Feeds DefaultLogParser log lines in a log4j-style layout and a log4j LoggingEvent, then checks
 * the BoostMessage properties it fills. Each message part is a key:value pair with a short key
 * such as d, c, ua or t, which becomes a longer property name. Values are percent-decoded, and
 * unknown keys become custom profile fields. Lines that do not match the layout, or that lack a
 * domain, are rejected with InvalidLogEntryException.
 */
package org.prinotor.yanelboost.logparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.prinotor.yanelboost.exceptions.InvalidLogEntryException;
import org.prinotor.yanelboost.msg.BoostMessage;

public class DefaultLogParserTest {

    private final DefaultLogParser parser = new DefaultLogParser();

    @Test
    public void parsesLogFileLine() throws Exception {
        BoostMessage msg = new BoostMessage();
        parser.parseLogFileLine("3433 2010-12-10 14:48:39,681 +0100 [main] - url:%2Findex.html d:example.org"
                + " c:abc ua:Mozilla%2F5.0 t:a,%20b%2520c e-mail:j%40x.org", msg);

        // The entry id is the leading number of the line, before the timestamp.
        assertEquals("3433", msg.getStringProperty("LOG_ENTRY_ID"));
        // 2010-12-10T13:48:39.681Z
        assertEquals("1291988919681", msg.getStringProperty("occurrence"));
        assertEquals("/index.html", msg.getStringProperty("url"));
        assertEquals("example.org", msg.getStringProperty("domain"));
        assertEquals("abc", msg.getStringProperty("cookie"));
        assertEquals("Mozilla/5.0", msg.getStringProperty("userAgent"));
        // The line has no sid pair, so no session id property is set at all.
        assertNull(msg.getStringProperty("sessionid"));
        // The expected value shows two things: the encoded space after the comma is dropped, and
        // the doubly encoded %2520 ends up as a plus.
        assertEquals("a,b+c", msg.getStringProperty("tags"));
        // e-mail is not a known key, so it is stored under the customProfileField_ prefix with its
        // value decoded.
        assertEquals("j@x.org", msg.getStringProperty("customProfileField_e-mail"));
    }

    @Test
    public void shortKeysDoNotMatchInsideLongerKeys() throws Exception {
        BoostMessage msg = new BoostMessage();
        // This line has no zone offset after the timestamp, which the parser must also accept.
        parser.parseLogFileLine("1 2010-12-10 14:48:39,681 [main] - url:%2F sid:s1 d:example.org c:abc ua:x pt:home t:a", msg);

        assertEquals("example.org", msg.getStringProperty("domain"));
        assertEquals("a", msg.getStringProperty("tags"));
    }

    @Test(expected = InvalidLogEntryException.class)
    public void rejectsLineNotInFormat() throws Exception {
        parser.parseLogFileLine("not a log4j line", new BoostMessage());
    }

    @Test(expected = InvalidLogEntryException.class)
    public void rejectsLineWithoutDomain() throws Exception {
        // Url, cookie and user agent are present, but there is no d: pair, so the missing domain
        // alone causes the rejection.
        parser.parseLogFileLine("1 2010-12-10 14:48:39,681 +0100 [main] - url:%2F c:abc ua:x", new BoostMessage());
    }

    @Test
    public void parsesLoggingEvent() throws Exception {
        LoggingEvent event = new LoggingEvent(getClass().getName(), org.apache.log4j.Logger.getLogger("test"),
                1000L, Level.INFO, "url:%2Fa d:example.org c:abc ua:agent", null);
        BoostMessage msg = new BoostMessage();
        // The third argument is added to the event's own timestamp: 1000 ms plus 3600000 ms (one
        // hour) gives the expected occurrence 3601000.
        parser.parseLogEntry(event, msg, 3600000L);

        assertEquals("3601000", msg.getStringProperty("occurrence"));
        assertEquals("/a", msg.getStringProperty("url"));
        assertEquals("example.org", msg.getStringProperty("domain"));
    }
}
