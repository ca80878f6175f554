// Stand-in for the root shell library (RootTools/RootShell-like, not served; su is a device capability): tool checks, copy, permissions, remount through /bin/sh.
package m5;

import java.io.File;

public class a {
    /** Debug output switch. */
    public static boolean b;
    private static final a INSTANCE = new a();

    /** The helper methods. */
    public static a f() {
        return INSTANCE;
    }

    /**
     * Remounting system partitions is a device capability that is not available here: reports
     * whether the path is already writable.
     */
    public static boolean p(String path, String mountType) {
        return "RW".equalsIgnoreCase(mountType) && new File(path).canWrite();
    }

    private static int run(String command, StringBuilder out) {
        try {
            p5.b_2 cmd = new p5.b_2(0, false, command) {
                @Override
                public void k(int id, String line) {
                    if (out != null) {
                        out.append(line).append('\n');
                    }
                }
            };
            p5.c_2 shell = p5.c_2.H();
            shell.u(cmd);
            synchronized (cmd) {
                while (!cmd.j()) {
                    cmd.wait(500);
                }
            }
            shell.close();
            return cmd.getExitCode();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** Whether the tool can be found on the path. */
    public boolean a(String tool) {
        return run("command -v " + quote(tool), null) == 0;
    }

    /** Whether the multi-call box (toolbox, busybox) offers the applet. */
    public boolean j(String applet, String box) {
        StringBuilder out = new StringBuilder();
        if (run(quote(box) + " --list", out) != 0) {
            return false;
        }
        for (String line : out.toString().split("\n")) {
            if (line.trim().equals(applet)) {
                return true;
            }
        }
        return false;
    }

    /** Copies a file (paths already shell-escaped); returns whether cp succeeded. */
    public boolean c(String source, String destination, boolean remountAsRw, boolean preserveAttributes) {
        return run((preserveAttributes ? "cp -fp " : "cp -f ") + source + " " + destination, null) == 0;
    }

    /** Permission triples from the mode column of an ls -l line, or null. */
    public n5.b_2 i(String line) {
        String mode = line.trim().split("\\s+")[0];
        if (mode.length() < 10) {
            return null;
        }
        return new n5.b_2(mode.substring(1, 4), mode.substring(4, 7), mode.substring(7, 10));
    }
}
