package com.jalrorel.game.wgames4in1;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class ConnectionFactory {
    private static String SMS_PREFIX = "sms://";

    /**
     * Defaults to mode 3, input and output.
     */
    public static Resettable open(String sURL) throws IOException {
        return open(sURL, 3);
    }

    // mode: 1 = input only, 2 = output only, 3 = input and output; only mode 2 sets doOutput, as on
    // Android doOutput turns an HTTP GET into a POST; sms:// URLs yield no connection
    public static Resettable open(String sURL, int mode) throws IOException {
        URL url;
        URLConnection conn;
        Resettable stream;
        // Rejects a null URL or any mode outside 1..3 before anything is opened.
        if (sURL == null || (mode != 1 && mode != 3 && mode != 2)) {
            throw new IllegalArgumentException();
        }
        stream = null;
        if (sURL.startsWith(SMS_PREFIX)) {
            stream = null;
        } else {
            try {
                url = new URL(sURL);
            } catch (MalformedURLException e) {
                // A malformed URL is reported as SlideshowIOException rather than
                // MalformedURLException.
                throw new SlideshowIOException();
            }
            conn = url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(mode == 1 || mode == 3);
            conn.setDoOutput(mode == 2);
            if (!(conn instanceof HttpURLConnection)) {
                stream = conn instanceof URLConnection ? new UrlDataSource(conn) : null;
            } else {
                // HTTP connections get the HttpConnection wrapper; any other scheme gets
                // UrlDataSource.
                return new HttpConnection((HttpURLConnection) conn);
            }
        }
        return stream;
    }
}
