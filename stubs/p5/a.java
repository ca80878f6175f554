// Stand-in for the root shell library (RootTools/RootShell-like, not served): a shell command whose output lines go to k(); ls -l prints as the device's ls does.
package p5;

public class a {
    /** The device's (Android toolbox) ls -l layout: no total, . or .. lines, no link count, no size for folders and links, yyyy-MM-dd HH:mm. */
    private static final String DEVICE_LS = "ls() { command ls --time-style='+%Y-%m-%d %H:%M' \"$@\" | sed -E '"
            + "s/^(.{10})[.+]? +[0-9]+ +([^ ]+) +([^ ]+) +/\\1 \\2 \\3 /; s/^([^-bc][^ ]* [^ ]+ [^ ]+) [0-9]+ /\\1 /; "
            + "/^d[^ ]* [^ ]+ [^ ]+ [0-9-]{10} [0-9:]{5} \\.\\.?$/d; /^total [0-9]+$/d'; }\n";
    private final int id;
    private final String[] commands;
    private volatile boolean executing;
    private volatile boolean finished;
    private volatile int exitCode = -1;

    public a(int id, boolean handlerEnabled, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    /** The command text, one line per command. */
    public String g() {
        return String.join("\n", commands);
    }

    /** Whether the command is running. */
    public boolean i() {
        return executing;
    }

    /** Whether the command has finished. */
    public boolean j() {
        return finished;
    }

    /** Receives each output line; subclasses override it. */
    public void k(int id, String line) {
    }

    public int getExitCode() {
        return exitCode;
    }

    void run() {
        executing = true;
        try {
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", DEVICE_LS + g());
            pb.redirectErrorStream(true);
            Process process = pb.start();
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    k(id, line);
                }
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            exitCode = -1;
        } finally {
            executing = false;
            synchronized (this) {
                finished = true;
                notifyAll();
            }
        }
    }
}
