// Stand-in for the root shell library (RootTools/RootShell-like, not served; su is a device capability): access-denied error.
package o5;

public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
