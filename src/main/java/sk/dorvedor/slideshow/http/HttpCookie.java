/*
 * Holds a cookie's name, value and lifetime, and renders them as the value of a Set-Cookie header.
 */
package sk.dorvedor.slideshow.http;

/**
 * Cookie sent to the browser of the web interface, e.g. the session cookie made by
 * {@link Authenticator}.
 */
public class HttpCookie {

    private final String name;
    private final String value;

    /**
     * Maximum age in seconds; 0 makes the browser delete the cookie.
     */
    private final int maxAge;

    public HttpCookie(String name, String value, int maxAge) {
        this.name = name;
        this.value = value;
        this.maxAge = maxAge;
    }

    /**
     * Value of the Set-Cookie header. The cookie is valid for the whole site and hidden from
     * scripts.
     *
     * @param secure add the Secure flag (cookie sent over HTTPS only)
     */
    public String getHTTPHeader(boolean secure) {
        // For example, ("sid", "abc", 3600) gives "sid=abc; Max-Age=3600; Path=/; HttpOnly;
        // SameSite=Lax", plus "; Secure" when asked; the value is inserted as it is, without
        // encoding.
        StringBuilder sb = new StringBuilder(name).append('=').append(value)
                .append("; Max-Age=").append(maxAge)
                .append("; Path=/; HttpOnly; SameSite=Lax");
        if (secure) {
            sb.append("; Secure");
        }
        return sb.toString();
    }
}
