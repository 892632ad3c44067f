/*
 * Gives each opened URL a fresh HttpURLConnection that never reaches the network: connect and
 * disconnect do nothing, the status is always 200, and the fixed DATE is the only header with a
 * value.
 */
package mygame.plugin.web.https;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The web as the tests and the example see it (java.protocol.handler.pkgs in the pom): every https
 * request is answered here, on this machine, with 200 and a Date header.
 */
public class Handler extends URLStreamHandler {
    /**
     * Fixed, so any result built from the Date header is the same on every run.
     */
    public static final String DATE = "Mon, 15 Dec 2025 10:00:00 GMT";

    @Override
    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
            @Override
            public int getResponseCode() {
                return 200;
            }

            @Override
            public String getHeaderField(String name) {
                // Header names match case-sensitively here, so a lookup of "date" gets null, as
                // does every other header.
                return "Date".equals(name) ? DATE : null;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
