// Stand-in for the root shell library (RootTools/RootShell-like, not served): a shell command whose output lines go to k().
package p5;

public class a {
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
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", g());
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
