/*
 * Owns at most one media streaming server per manager and replaces it for each new media item.
 * There are two lazily created managers: the normal one binds the primary port, and the debug one
 * binds the secondary port and passes debug so the server logs each stream. start stops the
 * current server, starts a new one and then hands it the item.
 */
package com.alrinex.fileexplorer.httpd;

import android.content.Context;
import android.util.Log;

import app.cachemgr.FileCacheLoader;
import app.prefs.AppHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.IOException;

public class HttpServerManager {
    private MediaStreamServer server;
    private boolean debug = false;
    private static HttpServerManager instance;
    /**
     * volatile, so the double-checked creation below publishes the object with its debug flag
     * already set to other threads.
     */
    private static volatile HttpServerManager debugInstance;

    private HttpServerManager() {

    }

    public static HttpServerManager getInstance() {
        if (instance == null) {
            synchronized (HttpServerManager.class) {
                if (instance == null) {
                    instance = new HttpServerManager();
                }
            }
        }

        return instance;
    }

    public static HttpServerManager getDebugInstance() {
        if (debugInstance == null) {
            synchronized (HttpServerManager.class) {
                if (debugInstance == null) {
                    // The flag is set before the object is published to the field.
                    HttpServerManager created = new HttpServerManager();
                    created.debug = true;
                    debugInstance = created;
                }
            }
        }

        return debugInstance;
    }

    public void start(Context context, ServerInfo serverInfo, Metadata metadata) {
        try {
            stopServer();

            startServer(context);

            server.setMedia(serverInfo, metadata);
        } catch(Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    public void startServer(Context context) {
        // Does nothing while a live server exists.
        if (server != null && server.isAlive()) {
            return;
        }

        if (debug) {
            server = new MediaStreamServer(context, AppHelper.getSecondaryPort(context), debug);
        } else {
            server = new MediaStreamServer(context, AppHelper.getPrimaryPort(context), debug);
        }
        try {
            server.start();
        } catch (IOException ioe) {
            // A failed start is only logged, and server stays set to the unstarted object.
            Log.e(getClass().getSimpleName(), ioe.getMessage(), ioe);
        }
    }

    public void stopServer() {
        if (server != null && server.isAlive()) {
            // Drops the old item's raw bytes and cancels pending cache loads before stopping.
            server.clearMetadata();
            FileCacheLoader.cancelPending();
            server.stop();
        }

        // Cleared even when the server was not alive, so the next startServer builds a new one.
        server = null;
    }
}
