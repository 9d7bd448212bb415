package com.jalrorel.game.wgames4in1;

import java.io.IOException;

/**
 * An HTTP connection (MIDP HttpConnection): request method and headers are set before the
 * response code is read; getLength gives the content length.
 */
public interface HttpRequest extends Timestamped {
    void setRequestMethod(String method) throws IOException;

    void setRequestProperty(String key, String value) throws IOException;

    int getResponseCode() throws IOException;
}
