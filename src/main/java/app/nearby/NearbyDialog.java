/*
 * Shows a dialog that looks for nearby peers advertising the "_nsdnearby._tcp." type over NSD,
 * draws each found peer as a tappable label on a radar area, and sends the chosen files to the
 * peer the user taps. Discovery callbacks arrive off the main thread and are posted to the UI
 * thread, so the services list and the radar views are changed only there. Tapping a label
 * resolves that service to a host, and a SendTask then streams the files to it. The task's
 * listener swaps the radar for a transfer list and updates each row's progress. setFiles must be
 * called before a peer is tapped, because the task takes the list at that moment. Discovery starts
 * in onViewCreated and is stopped, together with any running send, in onDestroyView.
 */
package app.nearby;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.common.ColorIds;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ui.widget.RadarView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NearbyDialog extends DialogFragment {

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private List<Metadata> files;

    /**
     * True from the discoverServices call until a start failure is reported. It stops discovery
     * from being started twice and tells onDestroyView whether there is anything to stop.
     */
    private boolean discovering;
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Peers currently known, in the order they were found; only the first twelve fit on the radar.
     */
    private List<NsdServiceInfo> services = new ArrayList<>();
    private NsdManager.ResolveListener resolveListener;
    private SendTask sendTask;
    private TransferListAdapter adapter;

    /**
     * Twelve fixed pixel offsets filled by computeRadarPositions; index i of both arrays gives the
     * left and top margin of the i-th radar label.
     */
    private int[] xPositions = new int[12];
    private int[] yPositions = new int[12];

    /**
     * Runs the send on the thread pool executor so it does not wait behind other AsyncTasks on the
     * default serial executor. The listener callbacks run on the UI thread. The first one switches
     * to the transfer list and creates the adapter that the other two use.
     */
    private void connectToService(NsdServiceInfo serviceInfo) {
        InetAddress address = serviceInfo.getHost();

        sendTask = new SendTask(address, getFiles());
        sendTask.setListener(new SendTask.SendListener() {
            @Override
            public void onSendStarted() {
                showDevices();
            }

            @Override
            public void onFileSending(FileTransfer fileTransfer) {
                applyTransferItem(fileTransfer);
            }

            @Override
            public void onFileProgress(FileTransfer fileTransfer) {
                updateProgress(fileTransfer);
            }
        });
        sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setStatusText(@StringRes int id) {
        TextView statusTextView = getView().findViewById(ViewIds2.statusText);
        statusTextView.setText(id);
    }

    /**
     * Hides the radar layout, stops its sweep and shows the transfer list with a fresh, empty
     * adapter. applyTransferItem and updateProgress depend on this having run first, which the
     * send task ensures by reporting the start before any file.
     */
    private void showDevices() {
        View contentLayout = getView().findViewById(ViewIds2.radarLayout);
        contentLayout.setVisibility(View.GONE);

        RadarView radarView = getView().findViewById(ViewIds2.radarView);
        radarView.stop();

        ListView list = getView().findViewById(ViewIds2.transferList);
        list.setVisibility(View.VISIBLE);
        adapter = new TransferListAdapter(getActivity());
        list.setAdapter(adapter);
    }

    /**
     * Only services of the app's own type are resolved; any other type is ignored without a
     * message. The resolved callback is handed to the UI thread before the send task is built.
     */
    private void resolveService(final NsdServiceInfo serviceInfo) {
        if (serviceInfo.getServiceType().equals("_nsdnearby._tcp.")) {
            {
                resolveListener = new NsdManager.ResolveListener() {

                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        // Called when the resolve fails.  Use the error code to debug.
                        Utils.logDebug("Resolve failed" + errorCode);
                    }

                    @Override
                    public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                        Utils.logDebug("Service resolved " + serviceInfo.getServiceName());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectToService(serviceInfo);
                            }
                        });
                    }
                };
            }

            nsdManager.resolveService(serviceInfo, resolveListener);
        }
    }

    /**
     * The flag is set as soon as the request is made, not when onDiscoveryStarted fires, so a
     * second call made in between is also refused.
     */
    private void startDiscovery() {
        if (discovering) {
            Utils.logDebug("NSD discovery service is started! It shouldn't be started again");
            return;
        }

        setStatusText(ResourceIdsPrimary.discoveringStatus);
        nsdManager.discoverServices(
                "_nsdnearby._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        discovering = true;
    }

    /**
     * Each call appends, even when a service with the same name is already listed, and then
     * rebuilds the whole radar.
     */
    private void addService(NsdServiceInfo serviceInfo) {
        services.add(serviceInfo);
        refreshRadar();
    }

    /**
     * Fills the twelve slots column by column: x = 300, then 100, then 500, each with y = 250, 50,
     * 450 and 650 in that order. The first four peers therefore go down the middle column, and the
     * fifth (index 4) lands at left 100, top 250. The returned x array is not needed by callers,
     * since both arrays are fields.
     */
    private int[] computeRadarPositions() {
        int i = 0;
        xPositions[i] = 300;
        yPositions[i++] = 250;
        xPositions[i] = 300;
        yPositions[i++] = 50;
        xPositions[i] = 300;
        yPositions[i++] = 450;
        xPositions[i] = 300;
        yPositions[i++] = 650;

        xPositions[i] = 100;
        yPositions[i++] = 250;
        xPositions[i] = 100;
        yPositions[i++] = 50;
        xPositions[i] = 100;
        yPositions[i++] = 450;
        xPositions[i] = 100;
        yPositions[i++] = 650;

        xPositions[i] = 500;
        yPositions[i++] = 250;
        xPositions[i] = 500;
        yPositions[i++] = 50;
        xPositions[i] = 500;
        yPositions[i++] = 450;
        xPositions[i] = 500;
        yPositions[i++] = 650;
        return xPositions;
    }

    /**
     * Must run before startDiscovery, which passes the manager and listener set here to
     * discoverServices.
     */
    private void initDiscovery() {

        // Initialize Discovery listener
        nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);
        discoveryListener = new NsdManager.DiscoveryListener() {
            // Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                Utils.logDebug("Service discovery started");
            }

            @Override
            public void onServiceFound(final NsdServiceInfo service) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addService(service);
                    }
                });
            }

            @Override
            public void onServiceLost(final NsdServiceInfo service) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeService(service);
                    }
                });
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Utils.logDebug("Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Utils.logDebug("Start discovery failed: Error code:" + errorCode);
                // Clearing the flag keeps onDestroyView from stopping a discovery that never
                // started and lets startDiscovery be tried again.
                discovering = false;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Utils.logDebug("Stop discovery failed: Error code:" + errorCode);
            }
        };
    }

    /**
     * Rebuilds the radar from scratch. Every child except the RadarView is removed, then one label
     * per service is placed in the next free slot. i counts only labels actually added, so it is
     * the slot index, and the loop stops once all twelve slots are used.
     */
    private void refreshRadar() {
        int i = 0;
        RelativeLayout layout = getView().findViewById(ViewIds2.radarLayout);
        // Walk backwards so removing a child does not skip the next one.
        for (int c = layout.getChildCount() - 1; c >= 0; c--) {
            View childView = layout.getChildAt(c);
            if (!(childView instanceof RadarView)) {
                layout.removeView(childView);
            }
        }

        for (final NsdServiceInfo service : services) {
            if (i >= xPositions.length || i >= yPositions.length) {
                break;
            }
            RadarView radarView = getView().findViewById(ViewIds2.radarView);
            // While the radar view is hidden no labels are added, and the services stay in the
            // list without being drawn.
            if (radarView.getVisibility() == View.VISIBLE) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View layoutView = inflater.inflate(StringIds.nearbyDeviceItem , layout, false);
                TextView nameTextView = layoutView.findViewById(ViewIds2.deviceName);
                nameTextView.setText(service.getServiceName());
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = xPositions[i];
                layoutParams.topMargin = yPositions[i];
                layout.addView(layoutView, layoutParams);
                layoutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click captures this particular service, so a later rebuild of the
                        // radar does not change which peer the label resolves.
                        resolveService(service);
                    }
                });

                i++;
            }
        }
    }

    /**
     * Matches by service name, because the lost-service info is a separate object from the one
     * stored. Only the first entry with that name is removed, and the radar is redrawn even when
     * nothing matched.
     */
    private void removeService(NsdServiceInfo service) {
        NsdServiceInfo foundService = null;
        for (NsdServiceInfo s : services) {
            if (s.getServiceName().equals(service.getServiceName())) {
                foundService = s;
                break;
            }
        }

        if (foundService != null) {
            services.remove(foundService);
        }
        refreshRadar();
    }

    /**
     * Changes only the visible row's views, not the adapter data. The row is found from the item's
     * adapter index minus the first visible position. Rows scrolled out of view have no child view
     * and are skipped, so they show no progress until redrawn.
     */
    private void updateProgress(FileTransfer fileTransfer) {
        List<FileTransfer> items = adapter.getItems();
        if (items.contains(fileTransfer)) {
            int index = items.indexOf(fileTransfer);
            ListView listView = getView().findViewById(ViewIds2.transferList);
            View itemView = listView.getChildAt(index - listView.getFirstVisiblePosition());
            if (itemView != null) {
                ProgressBar progressBar = itemView.findViewById(ViewIds2.transferProgress);
                if (progressBar != null) {
                    // Complete and Failure hide the bar and show a final status text; any other
                    // state keeps the bar visible.
                    if (fileTransfer.getState() == FileTransfer.TransferState.Complete) {
                        progressBar.setVisibility(View.GONE);
                        TextView statusTextView = itemView.findViewById(ViewIds2.transferStatus);
                        if (statusTextView != null) {
                            statusTextView.setText(ResourceIdsPrimary.transferCompleted);
                        }
                    } else if (fileTransfer.getState() == FileTransfer.TransferState.Failure) {
                        progressBar.setVisibility(View.GONE);
                        TextView statusTextView = itemView.findViewById(ViewIds2.transferStatus);
                        if (statusTextView != null) {
                            statusTextView.setText(ResourceIdsPrimary.transferFailed);
                        }
                    } else {
                        if (progressBar.getVisibility() == View.GONE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        // The speed field holds bytes sent so far, so this is a percentage of the
                        // file. For example, 250,000 of 1,000,000 bytes gives 25.
                        progressBar.setProgress(
                                (int) ((((float) fileTransfer.getSpeed()) / fileTransfer.getTotalBytes()) * 100));
                        TextView statusTextView = itemView.findViewById(ViewIds2.transferStatus);
                        if (statusTextView != null) {
                            statusTextView.setText(ResourceIdsPrimary.transferInProgress);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a row for the file about to be sent; the adapter must already exist from showDevices.
     */
    private void applyTransferItem(FileTransfer fileTransfer) {
        adapter.addItem(fileTransfer);
        adapter.notifyDataSetChanged();
    }

    public void setFiles(List<Metadata> files) {
        this.files = files;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Colours both system bars and lays the content out behind them. This is skipped when
        // there is no dialog window, as when the fragment is embedded rather than shown as a
        // dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), ColorIds.systemBar));
            window.setStatusBarColor(getResources().getColor(ColorIds.systemBar));
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        return inflater.inflate(StringIds.nearbyDialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Discovery is stopped only if the start request is still considered active.
        if (nsdManager != null){
            if (discovering) {
                nsdManager.stopServiceDiscovery(discoveryListener);
            }
        }

        // Closing the socket makes a blocked read or write in the task fail. cancel(true)
        // interrupts it and makes isCancelled true, so its loops stop and no further progress is
        // reported.
        if (sendTask != null) {
            sendTask.close();
            sendTask.cancel(true);
        }

        // Stop radar
        RadarView radarView = getView().findViewById(ViewIds2.radarView);
        radarView.stop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Slots are filled before discovery starts because refreshRadar reads them as soon as the
        // first peer is found.
        computeRadarPositions();

        TextView titleTextView = getView().findViewById(ViewIds2.titleText);
        titleTextView.setText(ResourceIdsPrimary.nearbyTitle);

        ImageButton imageButton = getView().findViewById(ViewIds2.closeButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RadarView radarView = getView().findViewById(ViewIds2.radarView);
        radarView.setDirection(1);
        radarView.start();

        // initDiscovery must come first, since startDiscovery uses the manager and listener it
        // sets.
        initDiscovery();
        startDiscovery();
    }

    public List<Metadata> getFiles() {
        return files;
    }
}
