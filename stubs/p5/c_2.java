// Stand-in for the root shell library (RootTools/RootShell-like, not served; su is a device capability): a shell running commands in order through /bin/sh.
package p5;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class c_2 {
    /** Executing and reading flags, read by callers while they wait. */
    public volatile boolean j;
    public volatile boolean k;
    private volatile boolean closed;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Opens a shell; fails with o5.a when no shell can be had. */
    public static c_2 H() throws o5.a {
        if (!new File("/bin/sh").canExecute()) {
            throw new o5.a("No shell access");
        }
        return new c_2();
    }

    /** Queues the command; its output lines are delivered to its k(). */
    public a u(final a command) throws o5.a {
        if (closed) {
            throw new o5.a("Shell closed");
        }
        worker.execute(() -> {
            j = true;
            k = true;
            try {
                command.run();
            } finally {
                j = false;
                k = false;
            }
        });
        return command;
    }

    /** Whether the shell is closed. */
    public boolean F() {
        return closed;
    }

    public void close() {
        closed = true;
        worker.shutdown();
    }
}
