/*
 * Shows a dialog that advertises this device over DNS-SD through NsdManager and receives files
 * through a background ReceiveTask. When the view is created, it shows the device name and save
 * location, starts a wave animation, registers the service and starts the task on the thread pool.
 * Once the task reports that receiving has begun, the service is unregistered and the animation is
 * swapped for a transfer list. File callbacks then add rows and update the progress rows that are
 * visible. The registered flag and the adapter carry state between these steps, and onDestroyView
 * unregisters the service and stops the task.
 */
package app.nearby;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import app.common.ColorIds;
import app.common.LayoutIds;
import app.common.ResourceIdsPrimary;
import app.common.ViewIds2;
import app.prefs.AppPreferences;
import app.prefs.ThemeUtils;
import app.util.Utils;

import com.alrinex.fileexplorer.ui.widget.WaveView;

import java.util.List;

public class NearbyReceiveDialog extends DialogFragment {
    /**
     * Stays null until showFileList runs, so addReceivedItem and updateItemProgress depend on
     * onReceiveStarted having been called first.
     */
    private TransferListAdapter adapter;
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;
    /**
     * Set as soon as registerService is called, not in onServiceRegistered. It blocks a second
     * registration and decides whether stopNsdService unregisters.
     */
    private boolean registered;
    private ReceiveTask downloadTask;

    private void showDownloadPath() {
        // With no stored preference, the public Downloads directory path is shown instead.
        String path = AppPreferences.getStringPref(getContext(), "NEARBY_RECEIVE_LOCATION");
        if (path == null) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        ListView listView = getView().findViewById(ViewIds2.transferList);
        View footer = LayoutInflater.from(getActivity()).inflate(LayoutIds.nearbyReceiveFooter, listView, false);
        ((TextView) footer.findViewById(ViewIds2.receiveLocationText)).setText(String.format(
                getString(ResourceIdsPrimary.receiveLocationFormat), path));
        // The footer sits at the end of the list, so it stays below every added transfer row.
        listView.addFooterView(footer);
    }

    private void initNsdManager() {
        nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);

        // The registration callbacks take no action; outcome and errors are not tracked here.
        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                serviceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo arg0, int arg1) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo arg0) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo,
                                               int errorCode) {
            }

        };
    }

    private void updateItemProgress(FileTransfer fileTransfer) {
        List<FileTransfer> items = adapter.getItems();
        // FileTransfer does not override equals, so both lookups match by identity, meaning the
        // same object the task passed in.
        if (items.contains(fileTransfer)) {
            int itemIndex = items.indexOf(fileTransfer);
            ListView listView = getView().findViewById(ViewIds2.transferList);
            // getChildAt indexes only the rows on screen. For example, item 5 with no headers and
            // first visible position 3 maps to child 2. An off-screen row gives null and is
            // skipped.
            View child = listView.getChildAt(itemIndex + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
            if (child != null) {
                ProgressBar bar = (ProgressBar) child.findViewById(ViewIds2.transferProgress);
                if (bar != null) {
                    // Both end states hide the bar and set only the state text.
                    if (fileTransfer.getState() == FileTransfer.TransferState.Complete) {
                        bar.setVisibility(View.GONE);
                        TextView state = child.findViewById(ViewIds2.transferState);
                        if (state != null) {
                            state.setText(ResourceIdsPrimary.transferComplete);
                        }
                    } else if (fileTransfer.getState() == FileTransfer.TransferState.Failure) {
                        bar.setVisibility(View.GONE);
                        TextView state = child.findViewById(ViewIds2.transferState);
                        if (state != null) {
                            state.setText(ResourceIdsPrimary.transferFailed);
                        }
                    } else {
                        if (bar.getVisibility() == View.GONE) {
                            bar.setVisibility(View.VISIBLE);
                        }
                        // The bar value is getSpeed() divided by getTotalBytes(), times 100, cut
                        // to an int. For example, 250 over 1000 gives 25. A total of 0 makes the
                        // float quotient infinite or NaN, which the cast turns into
                        // Integer.MAX_VALUE or 0.
                        bar.setProgress((int) ((float) fileTransfer.getSpeed() / fileTransfer.getTotalBytes() * 100));
                        TextView state = child.findViewById(ViewIds2.transferState);
                        if (state != null) {
                            state.setText(ResourceIdsPrimary.transferReceiving);
                        }
                    }
                }
            }
        }
    }

    private void addReceivedItem(FileTransfer file) {
        adapter.addItem(file);
        // notifyDataSetChanged makes the ListView build the new row through the adapter's getView.
        adapter.notifyDataSetChanged();
    }

    private void startReceiving() {
        if (registered) {
            Utils.logDebug("NSD service is registered! It shouldn't be registered again.");
            return;
        }
        setStatusText(ResourceIdsPrimary.receiveStatus);
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(ThemeUtils.getDeviceName());
        serviceInfo.setServiceType("_nsdnearby._tcp.");
        serviceInfo.setPort(4713);
        // registered is set right after this call, so a second startReceiving returns early even
        // if registration later fails.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        registered = true;
        downloadTask = new ReceiveTask(getContext());
        downloadTask.setListener(new ReceiveTask.ReceiveListener() {
            @Override
            public void onFileReceiving(FileTransfer file) {
                addReceivedItem(file);
            }

            @Override
            public void onReceiveStarted() {
                // Unregistering comes first, and only then is the list created, which gives file
                // callbacks an adapter to use.
                stopNsdService();
                showFileList();
            }

            @Override
            public void onFileProgress(FileTransfer file) {
                updateItemProgress(file);
            }
        });
        // Runs on the shared thread pool instead of AsyncTask's default serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void setStatusText(int id) {
        ((TextView) getView().findViewById(ViewIds2.receiveStatusText)).setText(id);
    }

    private void showFileList() {
        WaveView waveView = getView().findViewById(ViewIds2.waveView);
        waveView.stop();
        waveView.setVisibility(View.GONE);
        ListView listView = getView().findViewById(ViewIds2.transferList);
        listView.setVisibility(View.VISIBLE);
        // A fresh adapter replaces any earlier one, so items from a previous list are dropped.
        adapter = new TransferListAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    private void stopNsdService() {
        if (nsdManager != null && registered) {
            nsdManager.unregisterService(registrationListener);
            registered = false;
            // Clearing nsdManager makes later stopNsdService calls, such as the one in
            // onDestroyView, do nothing.
            nsdManager = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // The title feature has to be requested before the dialog's content is set, which is
            // why it happens here rather than in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), ColorIds.systemBarColor));
            getDialog().getWindow().setStatusBarColor(getResources().getColor(ColorIds.systemBarColor));
            // Lets the dialog content extend under the status and navigation bars, whose color was
            // set just above.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        return inflater.inflate(LayoutIds.nearbyReceiveDialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters first, then tells the task to stop its server and cancels it with
        // interruption allowed.
        stopNsdService();
        if (downloadTask != null) {
            downloadTask.stopServer();
            downloadTask.cancel(true);
        }
        WaveView waveView = getView().findViewById(ViewIds2.waveView);
        if (waveView.getVisibility() != View.GONE) {
            waveView.stop();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) getView().findViewById(ViewIds2.titleText)).setText(ResourceIdsPrimary.receiveTitle);
        ImageButton backButton = getView().findViewById(ViewIds2.closeButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        WaveView waveView = getView().findViewById(ViewIds2.waveView);
        waveView.setDuration(5000L);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(Color.WHITE);
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        waveView.start();

        TextView textView = view.findViewById(ViewIds2.deviceNameText);
        textView.setText(ThemeUtils.getDeviceName());
        // Order matters: showDownloadPath needs the created view, and initNsdManager must set
        // nsdManager and the listener before startReceiving uses them.
        showDownloadPath();
        initNsdManager();
        startReceiving();
    }
}
