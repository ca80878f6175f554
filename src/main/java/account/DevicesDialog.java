/*
 * A dialog fragment that lists the logged-in devices of the account and lets DeviceAdapter rows
 * sign them out. onViewCreated wires up the close button, hides the divider on TV or tablet, gives
 * the RecyclerView a linear layout and calls loadDevices. loadDevices fetches the list off the
 * main thread and installs a fresh DeviceAdapter when it finishes. showProgress and hideProgress
 * toggle one progress bar, found through getView, so they are meant to run only once the view
 * exists; both loadDevices and the adapter's sign-out flow call them.
 */
package account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.StringIds;
import app.common.ViewIds2;

import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.promo.ApiClient;
import app.promo.ApiException2;

public class DevicesDialog extends DialogFragment {
    /**
     * Assigned from outside. When it is non-null, the adapter's sign-out flow dismisses it along
     * with this dialog.
     */
    public AccountFragment dialog;

    /**
     * Takes the clicked view only to match the click listener; the view is not used.
     */
    private void close(View view) {
        dismiss();
    }

    public void hideProgress() {
        ProgressBar progress = getView().findViewById(ViewIds2.PROGRESS);
        progress.setVisibility(View.GONE);
    }

    public void loadDevices() {
        showProgress();

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            // Set to an empty list at the start of the background step, so a response error, an
            // exception or a payload without a list still gives the adapter an empty list to show.
            private List<Map<String,Object>> devices;

            @Override
            public void runInBackground() {
                devices = new ArrayList<>();
                Map<String,String> args = new HashMap<>();
                try {
                    args.put("uid", String.valueOf(AccountUtils.getAccountId(getContext())));

                    Map<String,Object> response = ApiClient.request(getContext(), "/ws/logindevices", args);
                    if (AccountUtils.isResponseError(response)) {
                        AccountUtils.showResponseErrorAsync(getContext(), response);
                    }
                    else {
                        Object val = response.get("devices");
                        // Only a List value under "devices" is used. The cast is unchecked, so its
                        // elements are assumed to be maps.
                        if (val instanceof List) {
                            devices = (List<Map<String,Object>>)val;
                            return;
                        }
                    }
                }
                catch (ApiException2 ex) {
                    AccountUtils.showExceptionAsync(getContext(), ex);
                }
            }

            @Override
            public void onComplete() {
                hideProgress();

                RecyclerView list = getView().findViewById(ViewIds2.DEVICE_LIST);
                // Every load installs a new adapter over the old one, and this is how the refresh
                // after a sign-out redraws the rows.
                list.setAdapter(new DeviceAdapter(DevicesDialog.this, devices));
            }
        });
    }

    public void showProgress() {
        ProgressBar progress = getView().findViewById(ViewIds2.PROGRESS);
        progress.setVisibility(View.VISIBLE);
    }

    // --------------------------------------------------
    // Overrides
    // --------------------------------------------------

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog instance = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the dialog's content is added, so the title is removed
        // here while the dialog is created.
        if (instance.getWindow() != null) {
            // remove the title area
            instance.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.stringLowerE, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The bar starts hidden after inflation and is shown only while loadDevices or a sign-out
        // request is running.
        hideProgress();

        Context applContext = requireContext();

        View divider = root.findViewById(ViewIds2.DIVIDER);
        if (AppHelper.isTvOrTablet(applContext)) {
            divider.setVisibility(View.GONE);
        }

        // declare click handlers
        ImageButton close = root.findViewById(ViewIds2.CLOSE);
        close.setOnClickListener((v) -> close(v));

        // Recycler view list
        RecyclerView list = root.findViewById(ViewIds2.DEVICE_LIST);
        LinearLayoutManager manager = new LinearLayoutManager(applContext);
        list.setLayoutManager(manager);
        // Loading starts last, after the layout manager is set, so the adapter installed on
        // completion has a manager to lay out its rows.
        loadDevices();
    }
}
