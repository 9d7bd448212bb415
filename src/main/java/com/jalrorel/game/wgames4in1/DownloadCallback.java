package com.jalrorel.game.wgames4in1;

/**
 * A download job of DownloadWorker: the cache name (null keeps the job out of the cache), the URL
 * and the callback that gets the bytes (null on failure) with a status text ("Ok..." on success).
 */
public interface DownloadCallback {

    String getName();

    String getPath();

    void save(byte[] data, String status);
}
