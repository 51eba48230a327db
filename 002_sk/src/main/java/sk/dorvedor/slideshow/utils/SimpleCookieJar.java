/*
 * Keeps OkHttp cookies in memory, keyed by request host. saveFromResponse files each response
 * cookie under url.host() and replaces any stored cookie with the same name, domain, path, secure
 * and host-only flags. loadForRequest returns that host's cookies after dropping the expired ones.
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

	/**
	 * Maps each exact request host to its cookies. A host entry is removed once expiry pruning
	 * leaves it empty, so cookies stored for one host are returned only to requests for that same
	 * host.
	 */
	private final HashMap<String, Set<CookieWrapper>> cookieStore = new HashMap<>();

	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		Set<CookieWrapper> storedCookies = cookieStore.get(url.host());
		if (storedCookies == null) {
			storedCookies = new HashSet<>();
			cookieStore.put(url.host(), storedCookies);
		}
		for (Cookie cookie : cookies) {
			// HashSet.add keeps an existing equal element, so it is removed first and a cookie with
			// the same identity takes its latest value and expiry.
			CookieWrapper wrapper = new CookieWrapper(cookie);
			storedCookies.remove(wrapper);
			storedCookies.add(wrapper);
		}
	}

	public List<Cookie> loadForRequest(HttpUrl url) {
		Set<CookieWrapper> cookies = cookieStore.get(url.host());
		if (cookies == null) {
			return Collections.emptyList();
		}
		// Expired cookies are pruned only when a request for this host loads them. expiresAt is in
		// epoch milliseconds, so it is compared directly with the current time.
		cookies.removeIf(cookie -> cookie.getCookie().expiresAt() < System.currentTimeMillis());
		if (cookies.isEmpty()) {
			cookieStore.remove(url.host());
		}

		List<Cookie> result = new ArrayList<>(cookies.size());
		for (CookieWrapper cookie : cookies) {
			result.add(cookie.getCookie());
		}
		return result;
	}

	/**
	 * Gives cookies a set identity made of name, domain, path, secure and host-only, ignoring
	 * value and expiry, so a newer cookie with the same identity replaces the stored one.
	 */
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
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			CookieWrapper that = (CookieWrapper) o;
			return that.cookie.name().equals(cookie.name())
					&& that.cookie.domain().equals(cookie.domain())
					&& that.cookie.path().equals(cookie.path())
					&& that.cookie.secure() == cookie.secure()
					&& that.cookie.hostOnly() == cookie.hostOnly();
		}

		@Override
		public int hashCode() {
			int hash = 17;
			hash = 31 * hash + cookie.name().hashCode();
			hash = 31 * hash + cookie.domain().hashCode();
			return hash;
		}

	}
}
