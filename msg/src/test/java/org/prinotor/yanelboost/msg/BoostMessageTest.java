/*
 * Checks two things about BoostMessage. Its properties survive being written into an ActiveMQ map
 * message and read back, with the sending user added along the way. Its digest does not depend on
 * the order properties were set or on the HMAC property, and an HMAC can be computed over that
 * digest.
 */
package org.prinotor.yanelboost.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.Test;

public class BoostMessageTest {

    /** sha1sum of "ip=b|url=a|" */
    private static final String DIGEST = "7185d7ca722856bd90e3bf1e9f0339a9f10c05bf";
    /** openssl dgst -sha1 -hmac secret over the 20 raw bytes of DIGEST */
    private static final String HMAC = "9f2fe5f6faec60dd1658dabb0341fd8bedbaf583";

    /**
     * Renders bytes as lowercase hex padded to 40 digits, the width of a 20-byte SHA-1 result.
     * Signum 1 makes BigInteger read the array as unsigned, and the padding restores leading zero
     * bytes that the number would drop.
     */
    private static String hex(byte[] bytes) {
        return String.format("%040x", new BigInteger(1, bytes));
    }

    @Test
    public void mapMessageRoundTripAddsSendingUser() throws Exception {
        BoostMessage msg = new BoostMessage();
        msg.setStringProperty(MessageConstants.URL, "/index.html");
        msg.setStringProperty(MessageConstants.DOMAIN, "example.org");
        ActiveMQMapMessage mm = new ActiveMQMapMessage();
        msg.writeMapMessage(mm);
        // The user is set on the map message only after writeMapMessage, so it cannot come from
        // msg and must be added to the expected map by hand.
        mm.setStringProperty(MessageConstants.JMSUSER, "sender");

        // Map equality ignores entry order, so the copy only needs the same entries, not the same
        // insertion sequence.
        Map<String, String> expected = new LinkedHashMap<String, String>(msg.getProperties());
        expected.put(MessageConstants.JMSUSER, "sender");
        assertEquals(expected, new BoostMessage(mm).getProperties());
    }

    @Test
    public void digestIgnoresOrderAndHmacEntry() throws Exception {
        BoostMessage first = new BoostMessage();
        first.setStringProperty("url", "a");
        first.setStringProperty("ip", "b");
        BoostMessage second = new BoostMessage();
        second.setStringProperty("ip", "b");
        // The HMAC entry is set between the other two, so equal digests show both that order is
        // ignored and that this entry is excluded.
        second.setStringProperty(MessageConstants.HMAC, "anything");
        second.setStringProperty("url", "a");

        assertArrayEquals(first.digest(), second.digest());
        assertEquals(DIGEST, hex(first.digest()));
        SecretKeySpec key = new SecretKeySpec("secret".getBytes("UTF-8"), MessageConstants.KEYSPEC);
        // The key is built with the algorithm named by MessageConstants.KEYSPEC, and the HMAC is
        // taken over the same digest checked just above.
        assertEquals(HMAC, hex(second.hmac(key)));
    }
}
