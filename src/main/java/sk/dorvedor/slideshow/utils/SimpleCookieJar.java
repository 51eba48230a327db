/*
 * Implements the OkHttp CookieJar by storing cookies in memory, keyed by the exact request host.
 * Each cookie is wrapped in CookieWrapper, whose equality uses name, domain, path, secure and
 * hostOnly. This lets a newer cookie with the same identity replace an older one. loadForRequest
 * drops expired cookies before returning copies of the rest into a new list.
 */
package sk.dorvedor.slideshow.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

class SimpleCookieJar implements CookieJar {

    private final HashMap<String, Set<CookieWrapper>> cookieStore = new HashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // The lookup key is url.host() alone, so cookies saved for one host are never returned for
        // another, including its subdomains.
        Set<CookieWrapper> storedCookies = cookieStore.get(url.host());
        if (storedCookies == null) {
            storedCookies = new HashSet<>();
            cookieStore.put(url.host(), storedCookies);
        }

        for (Cookie cookie : cookies) {
            CookieWrapper wrapper = new CookieWrapper(cookie);
            // replace an older cookie with the same identity
            storedCookies.remove(wrapper);
            // HashSet.add keeps an existing equal element, so the old wrapper must be removed
            // first for the new cookie's value and expiry to take effect.
            storedCookies.add(wrapper);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        Set<CookieWrapper> cookies = cookieStore.get(url.host());
        if (cookies == null) {
            return Collections.emptyList();
        }

        // remove expired cookies
        cookies.removeIf(cookie -> cookie.getCookie().expiresAt() < System.currentTimeMillis());
        if (cookies.isEmpty()) {
            // Removing the empty set stops hosts whose cookies have all expired from staying in
            // the map.
            cookieStore.remove(url.host());
        }

        List<Cookie> result = new ArrayList<>(cookies.size());
        for (CookieWrapper cookie : cookies) {
            result.add(cookie.getCookie());
        }

        return result;
    }

    private class CookieWrapper {

        private final Cookie cookie;

        public CookieWrapper(Cookie cookie) {
            this.cookie = cookie;
        }

        public Cookie getCookie() {
            return cookie;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CookieWrapper that = (CookieWrapper) o;
            return that.cookie.name().equals(this.cookie.name())
                    && that.cookie.domain().equals(this.cookie.domain())
                    && that.cookie.path().equals(this.cookie.path())
                    && that.cookie.secure() == this.cookie.secure()
                    && that.cookie.hostOnly() == this.cookie.hostOnly();
        }

        @Override
        public int hashCode() {
            // Uses only name and domain, which equal wrappers always share, so hashing stays
            // consistent with equals.
            int hash = 17;
            hash = 31 * hash + cookie.name().hashCode();
            hash = 31 * hash + cookie.domain().hashCode();
            return hash;
        }
    }
}
