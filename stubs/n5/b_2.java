// Stand-in for the root shell library (RootTools/RootShell-like, not served): permission triples of an ls line.
package n5;

public class b_2 {
    private final String owner;
    private final String group;
    private final String other;

    public b_2(String owner, String group, String other) {
        this.owner = owner;
        this.group = group;
        this.other = other;
    }

    /** Group permissions, e.g. "r-x". */
    public String a() {
        return group;
    }

    /** Others' permissions. */
    public String c() {
        return other;
    }

    /** Owner permissions. */
    public String g() {
        return owner;
    }
}
