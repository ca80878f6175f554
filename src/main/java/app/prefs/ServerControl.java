/*
 * Starts serving through HttpServerManager's debug instance, passing the current server and
 * folder, and stops it through stopServer on the debug instance, which takes no arguments.
 */
package app.prefs;

import android.content.Context;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.httpd.HttpServerManager;

public class ServerControl {
    public static void startServing(Context context, ServerInfo currentServer, Metadata currentFolder) {
        HttpServerManager.getDebugInstance().start(context, currentServer, currentFolder);
    }

    public static void stopServing() {
        HttpServerManager.getDebugInstance().stopServer();
    }
}
