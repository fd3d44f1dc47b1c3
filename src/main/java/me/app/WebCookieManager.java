/*
 * Lets java.net HTTP requests share the WebView cookie jar. Cookies from responses are written
 * into android.webkit.CookieManager, and outgoing requests read them back from it, keyed by the
 * URI's full string. put and get never touch the store held by the superclass. getCookieStore
 * returns a fresh, narrow view over the same jar that only reads the cookies for one URI or clears
 * them all, and every other call on it throws UnsupportedOperationException.
 */
package me.app;

import android.annotation.SuppressLint;
import android.os.Build;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebCookieManager extends CookieManager {
    private android.webkit.CookieManager webCookieManager;
    public static final String SET_COOKIE = "Set-Cookie";

    public WebCookieManager() {
        super(null, CookiePolicy.ACCEPT_ALL);
        webCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> stringListMap) {
        // Header names are matched without regard to case. A null key, which some connections use
        // for the status line, is skipped.
        for (String key : stringListMap.keySet()) {
            if (key != null && (key.equalsIgnoreCase("Set-Cookie2") || key.equalsIgnoreCase(SET_COOKIE))) {
                for (String s : stringListMap.get(key)) {
                    webCookieManager.setCookie(uri.toString(), s);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> stringListMap) {
        // The request headers passed in are ignored. With no stored cookie the map is empty, so no
        // Cookie header is added.
        Map<String, List<String>> map = new HashMap<>();
        String cookie = webCookieManager.getCookie(uri.toString());
        if (cookie != null) {
            map.put("Cookie", Collections.singletonList(cookie));
        }
        return map;
    }

    @Override
    public CookieStore getCookieStore() {
        return new CookieStore() {
            @Override
            public void add(URI uri, HttpCookie httpCookie) {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<HttpCookie> get(URI uri) {
                List<HttpCookie> cookies = new ArrayList<>();
                String cookieHeader = webCookieManager.getCookie(uri.toString());
                if (cookieHeader == null) {
                    return cookies;
                }
                // Example: "a=1; b=x=y; c" gives a cookie a with value 1 and a cookie b with value
                // x=y, while c has no = and is skipped.
                for (String s : cookieHeader.split(";")) {
                    String[] spl = s.trim().split("=", 2);
                    if (spl.length < 2) {
                        continue;
                    }
                    HttpCookie cookie = new HttpCookie(spl[0], spl[1]);
                    cookies.add(cookie);
                }
                return cookies;
            }

            @Override
            public List<HttpCookie> getCookies() {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<URI> getURIs() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(URI uri, HttpCookie httpCookie) {
                throw new UnsupportedOperationException();
            }

            @SuppressLint("NewApi")
            @Override
            public boolean removeAll() {
                // Lollipop and later use the asynchronous call with no callback, and older
                // versions use the synchronous one. true is returned either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webCookieManager.removeAllCookies(null);
                } else {
                    webCookieManager.removeAllCookie();
                }
                return true;
            }
        };
    }
}
