/*
 * Runs a connection test against one stored server and shows the results in a dialog. onCreateView
 * works out the host and port from serverInfo, falling back to a default port for each protocol.
 * onViewCreated fills in the static fields and then starts a chain of background jobs. The chain
 * resolves the host, pings the address, and then tries a TCP connect. Each step runs only after
 * the one before it succeeds. Every step reports through showStatus, so results reach the views
 * without the background jobs touching them directly.
 */
package app.dialog2;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.util.AppInfo;

import app.common.ViewIds;
import app.common.LayoutIds;
import app.common.StringIds;

import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.nbt.NbtScanner;

import app.util.Utils;
import app.prefs.BackgroundTasks;
import account.AccountUtils;
import app.common.StorageProtocol;
import net.NetworkInterfaces;
import net.Pinger;
import ping.PingEntry;
import ping.PingResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;

public class ServerTestDialog extends DialogFragment {

    /**
     * Must be set before the view is created, because onCreateView reads it without a null check.
     */
    public com.alrinex.fileexplorer.ServerInfo serverInfo;

    /**
     * Filled by onCreateView and then read by the background jobs; host is only assigned when a
     * non-empty host was found, so it can stay null.
     */
    private String host;
    private int port;
    /**
     * Written by resolveHost before ping and port check are queued; both of those read it.
     */
    private String resolvedAddress;

    private void startPortCheck() {
        // Queued only from a successful ping, so a host that answers TCP but drops ping never gets
        // its port status updated.
        BackgroundTasks.runJob(this::checkPort);
    }

    /**
     * Resolves the address text again and tries a plain TCP connect with a 3000 ms timeout. Any
     * failure, from the lookup or from the connect, shows the error string in the port status
     * field.
     */
    private void checkPort() {
        Socket socket = null;
        InetAddress address = null;
        try {
            address = InetAddress.getByName(resolvedAddress);
        } catch (Exception e) {
            showStatus(getString(StringIds.error), ViewIds.portStatusId);
            return;
        }

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), 3000);
            showStatus(getString(StringIds.open), ViewIds.portStatusId);
        } catch (Exception e) {
            showStatus(getString(StringIds.error), ViewIds.portStatusId);
        } finally {
            // The socket is closed whether or not the connect worked; close failures are ignored
            // since the result is already reported.
            if (null != socket)
                try { socket.close(); } catch (IOException e) {}
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Sends 3 pings 100 ms apart with a 600 ms timeout each. Per-packet callbacks are ignored;
     * only the final result is shown.
     */
    private void runPing() {
        try {
            Pinger.create(InetAddress.getByName(resolvedAddress))
            .setTimeout(600)
            .setInterval(100)
            .setCount(3)
            .run(new Pinger.Listener() {
                @Override
                public void onPacket(PingEntry e, PingResult x) {

                }

                @Override
                public void onError(Exception e) {
                    showStatus(getString(StringIds.error), ViewIds.pingStatusId);
                }

                @Override
                public void onComplete(PingResult pingResult) {
                    // The time is cast to int, so any fraction is dropped, and the port check is
                    // chained from here.
                    if (pingResult.isSuccess()) {
                        showStatus(((int)pingResult.getTime()) + "ms", ViewIds.pingStatusId);
                        startPortCheck();
                    } else {
                        showStatus(getString(StringIds.error), ViewIds.pingStatusId);
                    }
                }
            });
        } catch (Exception pe) {
            // Covers the address lookup and Pinger setup failing before any listener callback can
            // fire.
            showStatus(getString(StringIds.error), ViewIds.pingStatusId);
        }
    }

    /**
     * Prefers a NetBIOS answer and uses a normal name lookup only when that returns null or empty.
     */
    private void resolveHost() {
        try {
            String nbtAddress = findNetbiosAddress();
            if (Utils.isNullOrEmpty(nbtAddress)) {
                resolvedAddress = InetAddress.getByName(this.host ).getHostAddress();
            }
            else {
                resolvedAddress = nbtAddress;
            }
        } catch (Exception e) {
            // A failed lookup leaves "Error" shown and starts no ping.
            showStatus(getString(StringIds.error), ViewIds.resolvedAddressId);
            return;
        }
        // The ping starts only when an address was actually obtained.
        showStatus(resolvedAddress, ViewIds.resolvedAddressId);
        if (Utils.isNotEmpty(resolvedAddress))
            startPing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the title
        if ( dialog.getWindow() != null )
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * A background job can finish after the dialog is gone; with no view there is nothing to
     * update, so the text is dropped.
     */
    private void setStatusText(int viewId, String text) {
        View root = getView();
        if (root == null)
            return;
        ((TextView)root.findViewById(viewId)).setText(text);
    }

    private void startPing() {
        BackgroundTasks.runJob(this::runPing);
    }

    private void startResolve() {
        BackgroundTasks.runJob(this::resolveHost);
    }

    // Looks the host up by its NetBIOS name, then with the ".local" suffix added or removed.
    private String findNetbiosAddress() {
        try
        {
            InetAddress hostAddress = null;
            String altHost;
            if (host.toLowerCase().endsWith(".local")) {
                // Cuts the 6 characters of ".local", so "NAS.local" becomes "NAS". The suffix test
                // is on the lowercased copy, but the lengths match, so cutting the original is the
                // same.
                altHost = host.substring(0, host.length() - 6);
            } else {
                altHost = host + ".local";
            }

            String hostIp = NbtScanner.ipAddressWithNetbiosName(host.toLowerCase());
            if ( (hostIp != null) && !hostIp.equals("") ) {
                try {
                    hostAddress = InetAddress.getByName(hostIp);
                } catch (Exception e2) {
                    hostAddress = null;
                }
            }

            if (hostAddress == null) {
                hostIp = NbtScanner.ipAddressWithNetbiosName(altHost.toLowerCase());
                if ( (hostIp != null) && !hostIp.equals("") ) {
                    try {
                        hostAddress = InetAddress.getByName(hostIp);
                    } catch (Exception e) {
                        hostAddress = null;
                    }
                }
            }

            if ( hostAddress != null )
                return hostAddress.getHostAddress();
        }
        catch (Exception e)
        {

        }

        return null ;
    }

    /**
     * Every background step reports through here rather than calling setStatusText itself.
     */
    private void showStatus(final String text, final @IdRes int viewId) {
        BackgroundTasks.runAction(() -> setStatusText(viewId, text));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.dialog_servertest, container, false);

        // HOST wins; SERVER_URL is used only when HOST is null or empty. A null from both becomes
        // "" so the prefix checks below cannot throw.
        String host = serverInfo.get("HOST") ;
        if ( Utils.isNullOrEmpty(host) ) {
            host = serverInfo.get("SERVER_URL") ;
        }
        if ( host == null )
            host = "";
        String sport = serverInfo.get("SMB_SERVER_PORT");
        if ( Utils.isNotEmpty(sport)) {
            try {
                // An unparsable port is ignored and leaves port at 0, which lets the protocol
                // defaults below pick one.
                port = Integer.parseInt(sport);
            } catch (Exception e) { }
        }

        if ( Utils.isNotEmpty(host) ) {
            if ( host.startsWith("http") || host.startsWith("ftp") || host.startsWith("sftp")) {
                try {
                    URI uriObj = URI.create(host);
                    String tmpHost = uriObj.getHost() ;
                    if ( Utils.isNotEmpty(tmpHost) ) {
                        host = tmpHost;
                    }
                    // a URL without an explicit port falls back to the protocol's default port
                    int uriPort = uriObj.getPort();
                    if ( uriPort > 0 ) {
                        port = uriPort;
                    } else if ( port == 0 && "https".equalsIgnoreCase(uriObj.getScheme()) ) {
                        port = 443;
                    }
                }
                catch (Exception e) {}
            }

            this.host = host ;
        }

        if ( port == 0 ) {
            if ( serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSamba ) {
                port = 445 ;
            }
            else
            if ( serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP ) {
                String ftpProtocol = serverInfo.getExtras().get("FTP_PROTOCOL");
                // Implicit TLS uses 990; any other or missing FTP_PROTOCOL value gets the usual
                // 21.
                if (ftpProtocol != null && ftpProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                    port = 990;
                } else {
                    port = 21;
                }
            }
            else
            if ( serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP ) {
                port = 22 ;
            }
            else
            if ( serverInfo.getProtocol() == StorageProtocol.ProtocolTypeWebdav ||
                 serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOwnCloud) {
                if ( host.startsWith("https://") ) {
                    port = 443;
                }
                else
                    port = 80;
            }
        }
        return v ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ImageButton)getView().findViewById(ViewIds.closeButtonId)).setOnClickListener(this::onCloseClicked);

        ((TextView)getView().findViewById(ViewIds.hostTextId)).setText(host);
        ((TextView)getView().findViewById(ViewIds.portTextId)).setText(String.valueOf(port));

        try {
            // Addresses are joined with a trailing space each; a failure here leaves the local IP
            // field as it was in the layout.
            ArrayList<InetAddress> addresses = NetworkInterfaces.getLocalAddresses() ;
            String ipsStr = "";
            for ( InetAddress address : addresses ) {
                String addrStr = address.getHostAddress();
                if ( Utils.isNotEmpty(addrStr) ) {
                    ipsStr += addrStr + " ";
                }
            }
            ((TextView)getView().findViewById(ViewIds.localIpsTextId)).setText(ipsStr);
        } catch (Exception e) { }

        {
            AppInfo appInfo = AppInfo.load(getContext());
            String s1 = "Owlfiles " + appInfo.getVersionName() + "(" + appInfo.getVersionCode() + ")"
                    + " Level" + AccountUtils.getMemberLevel(getContext());
            ((TextView)getView().findViewById(ViewIds.appInfoTextId)).setText(s1);
        }

        try {
            String s1 = "" + Build.MANUFACTURER + "; " + Build.MODEL + "; " + Build.HARDWARE + "; "
                    + "Ver" + Build.VERSION.RELEASE + "; " + "API" + Build.VERSION.SDK_INT;
            ((TextView)getView().findViewById(ViewIds.deviceInfoTextId)).setText(s1);
        } catch (Exception e) { }

        // Started last, so the dialog shows host, port and device details before any network
        // result arrives.
        startResolve() ;

    }
}
