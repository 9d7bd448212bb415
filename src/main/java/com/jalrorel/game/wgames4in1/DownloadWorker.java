/*
 * Runs download jobs one at a time on a single background thread, which the first enqueue starts.
 * Jobs wait in a shared FIFO queue guarded by the queue's own monitor, and run takes them from the
 * head. processDownload first tries the file cache under the job's name. Otherwise it fetches the
 * job's path over a connection and caches a successful result. Either way it hands the bytes and a
 * status string back to the job's save. After shutdown, enqueue drops new jobs and run leaves its
 * loop at the next check.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class DownloadWorker extends Thread {

    private static boolean started = false;
    private static boolean stopped = false;
    private static Vector queue = new Vector();


    /**
     * Only sets the flag that enqueue and run test. It does not touch the queue.
     */
    public static void shutdown() {
        stopped = true;
    }

    public static void enqueue(DownloadCallback job) {
        if (!isStopped()) {
            if (!started) {
                (new DownloadWorker()).start();
                started = true;
            }
            // Adding and notifying under the queue lock wakes the worker if it is waiting in run.
            synchronized (queue) {
                queue.addElement(job);
                queue.notify();
            }
        }
    }

    private static boolean isStopped() {
        return stopped;
    }

    @Override
    public final void run() {
        while (!isStopped()) {
            // 获取一个下载任务
            DownloadCallback download = null;
            // With an empty queue the worker waits, then loops back to check both the stop flag
            // and the queue, so a wake-up with no job does nothing.
            synchronized (queue) {
                if (queue.size() > 0) {
                    download = (DownloadCallback) queue.elementAt(0);
                    queue.removeElementAt(0);
                } else {
                    try {
                        queue.wait();
                    } catch (Exception ignore) {}
                }
            }
            // 执行下载任务
            if (download != null) {
                AppServices.Logger.log("dl " + download.getName() + " from " + download.getPath());
                processDownload(download);
            }
        }
    }

    /**
     * 从 cache 或者远程下载数据
     *
     * @param download 下载对象
     */
    private static void processDownload(DownloadCallback download) {
        byte[] data = null;
        final String status;

        // 优先从缓存中读取数据
        if (download.getName() != null) {
            data = AppServices.FileCache.loadBytes(download.getName());
        }

        // A job with a null name skips the cache on both read and write, so it is always fetched.
        if (data == null) {   // not in cache
            // 从远程下载
            DataInputStream input = null;
            Timestamped stream = null;
            ByteArrayOutputStream output = null;

            try {
                // Open the connection for this download.
                stream = (Timestamped)ConnectionFactory.open(download.getPath());
                // Open a stream
                input = stream.openInputStream();
                long length = stream.getLength();

                // A known length sizes the buffer exactly and readFully fills it. An unknown
                // length (-1) copies bytes one at a time into a growing buffer.
                if (length != -1) { // length is known, read directly to array

                    // Read the data in.
                    data = new byte[((int) length) ];
                    input.readFully(data);

                } else {            // length is unknown, read to temporary stream

                    output = new ByteArrayOutputStream();

                    int ch = 0;
                    while ((ch = input.read()) != -1) {
                        output.write((byte) ch);
                    }

                    data = output.toByteArray();
                    output.close();
                }
            } catch (Exception ex) {
                final String message = "Excpt " + ex.getClass().getName() + ": " + ex.getMessage();
                AppServices.Logger.log(message);
                // A download cut short is a failure: its partial buffer is neither cached nor
                // reported.
                data = null;
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (stream != null) {
                        stream.reset();
                    }
                } catch (Exception e) {
                    // Ignore
                }
                // If data has been download successfully, save it to cache
                // for future use
                if (data != null && download.getName() != null) {
                    AppServices.FileCache.saveBytes(download.getName(), data);
                }
            }

            // Every job reaches save once, with null data when the fetch failed. Only successful
            // results get a status that starts with "Ok".
            status = (data != null) ? "Ok(downloaded)" : "Failed (ok but 0 bytes)";

        } else {
            status = "Ok(from cache)";
        }

        download.save(data, status);
    }
}
