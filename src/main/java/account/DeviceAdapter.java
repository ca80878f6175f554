/*
 * Shows the account's signed-in devices in a RecyclerView owned by DevicesDialog and lets the user
 * sign one out. Each device is a map of server fields. The adapter hands each map and the dialog
 * to a DeviceViewHolder, whose bind fills in the icon, OS label, host name and login time. The
 * holder's button runs two server requests off the main thread: it revokes the device's token,
 * then checks the current account. On completion it either closes DevicesDialog and its
 * AccountFragment and revalidates the account, or asks the dialog to reload the list.
 */
package account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;

import app.prefs.BackgroundTasks;
import app.prefs.DateUtils;
import app.prefs.ValueConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.promo.ApiClient;
import app.promo.ApiException2;

/**
 * The device list is kept by reference and never changed here; a reload in DevicesDialog builds a
 * new adapter rather than updating this one.
 */
public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private DevicesDialog dialog;
    private List<Map<String, Object>> devices;

    public DeviceAdapter(DevicesDialog dialog, List<Map<String, Object>> devices) {
        this.dialog = dialog;
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates DeviceViewHolder, so in practice every row passes
        // this check and is bound.
        if (holder instanceof DeviceViewHolder) {
            ((DeviceViewHolder)holder).bind(dialog, devices.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, because RecyclerView attaches row views
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(StringIds.stringLowerF, parent, false);
        return new DeviceViewHolder(view);
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView displayText;
        private TextView osText;
        private TextView date;
        /**
         * device and dialog are set only in bind, and the click handler reads them when clicked,
         * so a recycled holder acts on the row it was last bound to.
         */
        private Map<String, Object> device;

        private DevicesDialog dialog;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(ViewIds2.ICON);
            displayText = itemView.findViewById(ViewIds2.HOST_NAME);
            osText = itemView.findViewById(ViewIds2.OS_NAME);
            date = itemView.findViewById(ViewIds2.TIME);

            Button signoutButton = itemView.findViewById(ViewIds2.BUTTON);
            // The progress bar is shown on the click thread before the task starts and stays up
            // through both requests until onComplete hides it.
            signoutButton.setOnClickListener((v) -> {
                dialog.showProgress();

                BackgroundTasks.runTask(new BackgroundTasks.Callback() {
                    // Written in runInBackground and read in onComplete. It stays false if
                    // revoking fails, if the validation request throws, or if validation returns a
                    // non-error response; each of these cases leads to a list refresh.
                    private boolean validated = false;

                    @Override
                    public void runInBackground() {
                        Map<String, String> args = new HashMap<>();
                        Context context = dialog.getContext();
                        // tokenId may hold any type in the map, so it is converted to a string for
                        // the request argument.
                        args.put("tokenid", ValueConverter.asString(device.get("tokenId")));
                        try {
                            Map<String, Object> response = ApiClient.request(dialog.getContext(), "/ws/revokedev", args);
                            if (AccountUtils.isResponseError(response)) {
                                AccountUtils.showResponseErrorAsync(context, response);
                                // Returning early skips the validation request, so the flag stays
                                // false and onComplete reloads the list.
                                return;
                            }
                        }
                        catch (ApiException2 ex) {
                            AccountUtils.showExceptionAsync(context, ex);
                            return;
                        }

                        // Now try to validate the account
                        args = new HashMap<>();
                        // Sends the stored account id and access token, both read through the
                        // dialog's context, to the validation endpoint.
                        args.put("uid", String.valueOf(AccountUtils.getAccountId(dialog.getContext())));
                        args.put("acctoken", AccountUtils.getAccessToken(dialog.getContext()));
                        try {
                            Map<String, Object> response = ApiClient.request(dialog.getContext(), "/ws/validate", args);
                            // An error response sets the flag, so onComplete closes the dialogs
                            // and revalidates the account instead of refreshing the list.
                            if (AccountUtils.isResponseError(response)) {
                                validated = true;
                            }
                        }
                        catch (ApiException2 ex) {
                            return;
                        }
                    }

                    @Override
                    public void onComplete() {
                        dialog.hideProgress();

                        if (validated) {
                            // Dismiss the dialog
                            dialog.dismiss();
                            // The AccountFragment reference is public and may not have been set,
                            // so it is checked before dismissing.
                            if (dialog.dialog != null) {
                                dialog.dialog.dismiss();
                            }
                            AccountUtils.validateAccountAsync(dialog.getContext());
                        }
                        else {
                            // Refresh the list
                            dialog.loadDevices();
                        }
                    }
                });
            });
        }

        /**
         * Runs on every rebind; the two fields it stores are what the sign-out button later acts
         * on.
         */
        public void bind(DevicesDialog dialog, Map<String, Object> device) {
            this.dialog = dialog;
            this.device = device;

            // these result in an icon image being drawn in the view.

            String loginApp = ValueConverter.asString(device.get("loginApp"));
            // loginApp is matched exactly against five codes. Any other value gets the generic
            // icon and an empty label.
            if (loginApp.equals("OFWIN")) {
                image.setImageResource(ViewIds.viewI1);
                osText.setText("Windows");
            }
            else if (loginApp.equals("OFMAC")) {
                image.setImageResource(ViewIds.viewQ0);
                osText.setText("macOS");
            }
            else if (loginApp.equals("OFIOS")) {
                image.setImageResource(ViewIds.viewB0);
                osText.setText("iOS");
            }
            else if (loginApp.equals("OFANDROID")) {
                // iOS and Android rows share one image resource and differ only in their label.
                image.setImageResource(ViewIds.viewB0);
                osText.setText("Android");
            }
            else if (loginApp.equals("OFTVOS")) {
                image.setImageResource(ViewIds.viewD1);
                osText.setText("tvOS");
            }
            else {
                // other or generic apps
                image.setImageResource(ViewIds.viewS0);
                // The label is cleared explicitly because holders are recycled and would otherwise
                // keep the previous row's OS text.
                osText.setText("");
            }

            String hostName = ValueConverter.asString(device.get("hostName"));
            displayText.setText(hostName);

            long loginTime = ValueConverter.asLong(device.get("loginTime"));
            date.setText(DateUtils.formatDate(loginTime));
        }
    }
}
