package org.prinotor.yanelboost.msg;

/**
 * These keys appear in the digest as "key=value", so renaming one changes every hmac.
 */
public class MessageConstants {
    /** Sent: name of the requested URL */
    public static final String URL = "url";
    /** Sent: The domain that the user requested. */
    public final static String DOMAIN = "domain";

    /** Sent: client cookie */
    public static final String COOKIE = "cookie";
    /** Sent: ID of the user session. */
    public static final String SESSION = "sessionid";
    public static final String REFERER = "referer";
    /** Sent: client user agent */
    public final static String USER_AGENT = "userAgent";

    /** Sent: key/value pairs of client-side tags */
    public static final String TAGS = "tags";

    /** Sent: Client IP address */
    public static final String IP = "ip";
    public static final String HTTP_STATUS = "httpStatus";
    /** Sent: type of page/Yanel realm */
    public static final String PAGETYPE = "pagetype";

    /**
     * The requested action which was requested to execute. */
    public static final String REQUESTACTION = "requestaction";

    /** Sent: if the user is logged in: name of user */
    public static final String USERNAME = "username";

    /** Timestamp with string representation of date */
    public static final String OCCURENCE = "occurrence";

    /** Key prefix for custom profile fields set by the client */
    public static final String PREFIX_CUSTOM = "customProfileField_";
    /** Separator used within internal tags */
    public static final String INTERNAL_TAG_SEPARATOR = ",";

    /**
     * This is the charset of the joined property string that is hashed. Sender and receiver must
     * agree on it, or no hmac verifies.
     */
    public static final String STRING_ENCODING = "UTF-8";

    /**
     * This entry is left out of the digest.
     */
    public static final String HMAC = "hmac";
    /**
     * This is the Mac algorithm name, and both ends must use the same one.
     */
    public static final String KEYSPEC = "HmacSHA1";

    /**
     * Name of the JMS property holding the user that sent the message.
     */
    public final static String JMSUSER = "JMSXUserID";
}
