// Stand-in for the root shell library (RootTools/RootShell-like, not served): the plain command class.
package p5;

public class b_2 extends a {
    public b_2(int id, boolean handlerEnabled, String... commands) {
        super(id, handlerEnabled, commands);
    }
}
