/*
 * Authenticates web interface requests, either by HTTP Basic credentials checked against stored
 * users or by a session cookie issued by generateCookie. Short sessions are random identifiers
 * known only to the in-memory sessions map. Remembered sessions are AES-encrypted, HMAC-signed
 * cookie values that decryptSession turns back into a session when the map has no entry. A map
 * entry expires after maxAge milliseconds without use, or when the clock runs backwards. logout
 * leaves a user-less marker for remembered cookies so that the still-decryptable cookie stops
 * granting access.
 */
package sk.dorvedor.slideshow.http;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HashBase64;

public class Authenticator {

    /**
     * This is a special Basic user name whose password is derived by getSystemUserPassword instead
     * of being looked up in the database.
     */
    public static final String SYSTEM_USER = "__SYSTEM_USER__";
    public static final String COOKIE_NAME = "__SESSION_ID__";
    public static final String TUNNEL_COOKIE_NAME = "__TUNNEL_SESSION_ID__";

    private static final int SHORT_COOKIE_AGE = 60 * 60 * 24 * 2;
    private static final int LONG_COOKIE_AGE = 60 * 60 * 24 * 60;

    /**
     * These are milliseconds compared with currentTimeMillis, and 3,600,000 is one hour; the long
     * value starts with 1000L because 2,592,000,000 (thirty days) exceeds the int maximum of
     * 2,147,483,647.
     */
    private static final long SHORT_SESSION_AGE = 1000 * 60 * 60;
    private static final long LONG_SESSION_AGE = 1000L * 60 * 60 * 24 * 30;

    private static final int IV_LENGTH = 16;

    private static final Logger LOG = LoggerFactory.getLogger(Authenticator.class);

    /**
     * The raw bytes of the internal password are the AES key, so their length must be 16, 24 or 32
     * for Cipher.init to accept them; the HMAC key is their SHA-256 digest instead.
     */
    private final byte[] secretKey;
    private final Map<String, Session> sessions;
    private final Random random;

    public Authenticator() {
        secretKey = SystemSettings.getInternalPassword().getBytes(StandardCharsets.UTF_8);
        sessions = new ConcurrentHashMap<>();
        random = new SecureRandom();
    }

    /**
     * A cookie, when present, decides alone: an invalid cookie returns null without falling back
     * to the Basic header.
     */
    public AccessUser authenticate(String basicAuthentication, String cookiesAuthentication) {
        if (cookiesAuthentication != null) {
            return loginCookies(cookiesAuthentication);
        } else if (basicAuthentication != null) {
            return loginBasic(basicAuthentication);
        } else {
            return null;
        }
    }

    public HttpCookie generateCookie(String username, String password, boolean remember, boolean tunnel) {
        try {
            // Clear old sessions
            if (sessions.size() > 15) {
                clearOldSessions();
            }

            AccessUser user = AccessUserDao.getInstance().getByUsername(username);
            // MENU_ONLY users are refused here and in loginBasic, even with a correct password.
            if (user == null
                    || user.getRole() == UserRole.MENU_ONLY
                    || !ShaPasswordEncryptor.INSTANCE.matches(password, user.getPassword())) {
                return null;
            }

            long now = System.currentTimeMillis();
            // A remembered id encrypts five dot-separated fields: a random base-36 prefix, the
            // literal x, the user id, the login time and LONG_SESSION_AGE, which decryptSession
            // checks. A short id is a 264-bit random number plus 2,000,000,000 in base 36, usable
            // only while this map holds it.
            String sessionId = remember ?
                    // Remembered sessions carry their data encrypted, so they can be restored from the cookie
                    encryptSession(new BigInteger(32, random).toString(36) + ".x"
                            + "." + user.getId() + "." + now + "." + LONG_SESSION_AGE) :
                    new BigInteger(88 * 3, random).add(BigInteger.valueOf(2_000_000_000L)).toString(36);
            sessions.put(sessionId, new Session(user, now, remember ? LONG_SESSION_AGE : SHORT_SESSION_AGE));
            LOG.trace("User '{}' logged in to web interface", username);
            return new HttpCookie(tunnel ? TUNNEL_COOKIE_NAME : COOKIE_NAME, sessionId,
                    remember ? LONG_COOKIE_AGE : SHORT_COOKIE_AGE);
        } catch (SQLException ex) {
            LOG.warn("Can't get user '{}' from database", username, ex);
            return null;
        }
    }

    public void clearOldSessions() {
        long now = System.currentTimeMillis();
        Iterator<Session> i = sessions.values().iterator();
        while (i.hasNext()) {
            Session session = i.next();
            // This drops entries past their age, and any entry dated in the future because the
            // clock was set back.
            if (now < session.timestamp || now > session.timestamp + session.maxAge) {
                i.remove();
            }
        }
    }

    public void logout(String cookiesAuthentication) {
        if (cookiesAuthentication != null) {
            Session removed = sessions.remove(cookiesAuthentication);
            // A remembered cookie could be restored by decryption, so a marker without a user is
            // kept for as long as such a cookie can stay valid.
            if (removed != null ? removed.maxAge == LONG_SESSION_AGE
                    : decryptSession(cookiesAuthentication) != null) {
                // loginCookies finds this marker before trying decryption and returns its null
                // user; each such lookup refreshes the marker's timestamp.
                sessions.put(cookiesAuthentication, new Session(null, System.currentTimeMillis(), LONG_SESSION_AGE));
            }
        }
    }

    private AccessUser loginCookies(String cookiesAuthentication) {
        // The map is consulted before decryption, so a logout marker wins over a still-valid
        // encrypted cookie.
        Session session = sessions.get(cookiesAuthentication);
        if (session == null) {
            // A decrypted session is not stored, so its age counts from the login time written in
            // the cookie, and the refresh below does not carry over.
            session = decryptSession(cookiesAuthentication);
        }
        if (session == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now < session.timestamp || now > session.timestamp + session.maxAge) {
            sessions.remove(cookiesAuthentication);
            return null;
        }
        session.timestamp = now;
        return session.accessUser;
    }

    private AccessUser loginBasic(String basicAuthentication) {
        // Splitting with limit 2 keeps colons inside the password, so "user:a:b" gives "user" and
        // "a:b".
        String[] parts = parseString(basicAuthentication);
        if (parts.length != 2) {
            return null;
        }
        try {
            if (parts[0].equals(SYSTEM_USER)) {
                // With no server code there is no system password, so the system user cannot log
                // in.
                String password = getSystemUserPassword();
                if (password != null && password.equals(parts[1])) {
                    // The system user is built on the spot with the ADMIN role and is never read
                    // from the database.
                    return new AccessUser("System user", "system-user", null, UserRole.ADMIN);
                }
                return null;
            }

            AccessUser user = AccessUserDao.getInstance().getByUsername(parts[0]);
            if (user == null
                    || user.getRole() == UserRole.MENU_ONLY
                    || !ShaPasswordEncryptor.INSTANCE.matches(parts[1], user.getPassword())) {
                return null;
            }
            return user;
        } catch (SQLException ex) {
            LOG.warn("Can't get user '{}' from database", parts[0], ex);
            return null;
        }
    }

    private String[] parseString(String authentication) {
        if (!authentication.startsWith("Basic ")) {
            return new String[0];
        }
        authentication = authentication.substring("Basic ".length());
        // Decode and split
        return new String(Base64.decodeBase64(authentication.getBytes()), StandardCharsets.UTF_8).split(":", 2);
    }

    private Session decryptSession(String sessionId) {
        try {
            byte[] data = Base64.decodeBase64(sessionId.getBytes());
            Mac mac = getMac();
            int macLength = mac.getMacLength();
            // The data must hold the 16-byte IV, at least one ciphertext byte and the 32-byte
            // HmacSHA256 tag, so 48 bytes or fewer is rejected.
            if (data.length <= IV_LENGTH + macLength) {
                return null;
            }
            byte[] signed = Arrays.copyOfRange(data, 0, data.length - macLength);
            byte[] tag = Arrays.copyOfRange(data, data.length - macLength, data.length);
            // The tag covers the IV plus the ciphertext and is compared in constant time, so
            // altered cookies never reach the cipher.
            if (!MessageDigest.isEqual(mac.doFinal(signed), tag)) {
                return null;
            }
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(signed, 0, IV_LENGTH));

            // Decrypt and split
            String[] parts = new String(cipher.doFinal(signed, IV_LENGTH, signed.length - IV_LENGTH),
                    StandardCharsets.UTF_8).split("\\.");
            // The prefix is base 36 and the numbers are decimal, so no field holds a dot and
            // exactly five parts are expected.
            if (parts.length != 5 || !parts[1].equals("x")) {
                return null;
            }
            // A deleted user invalidates the cookie, and parse errors also end in null via the
            // catch.
            AccessUser accessUser = AccessUserDao.getInstance().get(Long.parseLong(parts[2]));
            if (accessUser == null) {
                return null;
            }
            return new Session(accessUser, Long.parseLong(parts[3]), Long.parseLong(parts[4]));
        } catch (Exception ex) {
            return null;
        }
    }

    private String encryptSession(String sessionId) {
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            byte[] iv = cipher.getIV();
            byte[] cipherText = cipher.doFinal(sessionId.getBytes(StandardCharsets.UTF_8));
            byte[] signed = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, signed, 0, iv.length);
            System.arraycopy(cipherText, 0, signed, iv.length, cipherText.length);
            byte[] tag = getMac().doFinal(signed);
            byte[] result = new byte[signed.length + tag.length];
            System.arraycopy(signed, 0, result, 0, signed.length);
            System.arraycopy(tag, 0, result, signed.length, tag.length);
            // The layout is IV, then ciphertext, then tag, Base64-encoded; decryptSession reads
            // the parts back in the same order.
            return new String(Base64.encodeBase64(result));
        } catch (Exception ex) {
            throw new RuntimeException("Can't encrypt password", ex);
        }
    }

    private Cipher getCipher(int cipherMode) throws NoSuchAlgorithmException,
            InvalidKeyException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException {

        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return getCipher(cipherMode, iv);
    }

    private Cipher getCipher(int cipherMode, byte[] iv) throws NoSuchAlgorithmException,
            InvalidKeyException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKey secret = new SecretKeySpec(secretKey, "AES");
        cipher.init(cipherMode, secret, new IvParameterSpec(iv));
        return cipher;
    }

    private Mac getMac() throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(DigestUtils.sha256(secretKey), "HmacSHA256"));
        return mac;
    }

    /**
     * Web interface authenticated session.
     */
    private static class Session {

        private final AccessUser accessUser;
        private final long maxAge;
        /**
         * loginCookies moves this forward on each use, and a session expires once the current time
         * passes timestamp plus maxAge.
         */
        private long timestamp;

        private Session(AccessUser accessUser, long timestamp, long maxAge) {
            this.accessUser = accessUser;
            this.timestamp = timestamp;
            this.maxAge = maxAge;
        }
    }

    /**
     * The value is the SHA-384 of the communication server code followed by the internal password,
     * encoded with HashBase64. loginBasic compares the Basic password with it as a plain string.
     */
    public static String getSystemUserPassword() {
        String serverCode = UserSettings.COMMUNICATION_SERVER_CODE.getString();
        if (serverCode == null || serverCode.isEmpty()) {
            return null;
        }

        String data = serverCode + SystemSettings.getInternalPassword();
        return HashBase64.encodeBase64(DigestUtils.sha384(data));
    }
}
