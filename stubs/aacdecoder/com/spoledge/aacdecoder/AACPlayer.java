// Stand-in for the AAC decoder library's player (a native decoder and audio output, which no
// registry serves). It opens the stream and reads it in a background thread for real, and tells
// the callback what happens to the connection; it decodes and plays no sound, so it has no audio
// buffer (sizes 0) and no decoding performance (perf 0) to report.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AACPlayer {

    private final PlayerCallback callback;
    private Thread thread;
    private volatile HttpURLConnection connection;
    private volatile boolean stopped;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        stopped = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        });
        thread.start();
    }

    /** Ends a running stream and returns once it has stopped. */
    public void stop() {
        Thread running = thread;
        if (running == null)
            return;
        stopped = true;
        HttpURLConnection c = connection;
        if (c != null)
            c.disconnect();
        try {
            running.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    private void play(String url) {
        try {
            callback.playerStarted();
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                while (!stopped && in.read(buffer) != -1)
                    callback.playerPCMFeedBuffer(true, 0, 0);
            } finally {
                in.close();
            }
            callback.playerStopped(0);
        } catch (IOException e) {
            if (stopped)
                callback.playerStopped(0);
            else
                callback.playerException(e);
        } finally {
            connection = null;
        }
    }
}
