package org.prinotor.yanelboost.msg;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Reusable message format for use with {@link MapMessage}. Contains methods to convert between Message objects
 * and to compute hmacs for messages.
 */
public class BoostMessage {

    /**
     * Insertion order is kept, a repeated key replaces the earlier value, and null values are
     * stored.
     */
    private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

    public BoostMessage() {
    }

    public BoostMessage(MapMessage mm) throws JMSException {
        readMapMessage(mm);
    }

    private void readMapMessage(MapMessage mm) throws JMSException {
        Enumeration<String> names = mm.getMapNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            setStringProperty(name, mm.getString(name));
        }
        // The user comes from a JMS message property, not the map body. It is stored as an
        // ordinary entry, so it enters the digest and is written back as a map entry.
        setStringProperty(MessageConstants.JMSUSER, mm.getStringProperty(MessageConstants.JMSUSER));
    }

    public void writeMapMessage(MapMessage mm) throws JMSException {
        // Here the order of the properties does NOT matter;
        // the order in the message is not important since all properties
        // will be read regardless of their order.
        // (This is in contrast to the properties when computing the hash below where the order is important.)
        for(Map.Entry<String, String> entry: properties.entrySet()) {
           mm.setString(entry.getKey(), entry.getValue());
        }
    }

    public void setStringProperty(String key, String val) {
        properties.put(key, val);
    }

    public String getStringProperty(String key) {
        return properties.get(key);
    }

    public Map<String, String> getProperties() {
        // This is a copy, so changing it does not alter this message.
        return new LinkedHashMap<String, String>(properties);
    }

    public byte[] digest() {

        // We need to compute the hmac in a predictable way,
        // independent from e.g. in which order the properties where set in this object,
        // and independent from any JMS implementation-specifics for serialising map messages.

        // List is sorted and goes to compute the hmac
        List<String> propStrings = new ArrayList<String>(properties.size());

        for (Map.Entry<String, String> entry :properties.entrySet()) {
            // Leave out hmac itself, would create a loop...
            if (MessageConstants.HMAC.equals(entry.getKey())) {
                // Skipping the hmac entry lets a receiver recompute the digest of a message that
                // already carries its hmac.
                continue;
            }
            Object value = entry.getValue();
            // A null value and the literal string "(NULL)" give the same digest.
            String stringValue = "(NULL)";
            if (value != null) {
                stringValue = value.toString();
            }
            propStrings.add(entry.getKey() + "=" + stringValue);

        }
        // Sorting gives the same input whatever the insertion order. For example, url=a and ip=b
        // always hash as "ip=b|url=a|".
        Collections.sort(propStrings);

        StringBuffer dataBuffer = new StringBuffer();
        for (String entry: propStrings) {
            dataBuffer.append(entry);
            dataBuffer.append("|");
        }
        String toHash = dataBuffer.toString();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is rethrown unchecked.
            throw new RuntimeException(e);
        }
        try {
            digest.update(toHash.getBytes(MessageConstants.STRING_ENCODING));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return digest.digest();
    }

    /**
     * Computes the HMAC of this message's digest with the given key.
     */
    public byte[] hmac(SecretKey key) throws InvalidKeyException {
        // The MAC is taken over the 20-byte SHA-1 digest, not the joined string.
        byte[] messageDigest = digest();
        Mac hmac;
        try {
            hmac = Mac.getInstance(MessageConstants.KEYSPEC);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        hmac.init(key);
        hmac.update(messageDigest);
        return hmac.doFinal();
    }
}
