/*
 * Sends a Wake-on-LAN request for a MAC address and host typed by the user, and keeps a short list
 * of recent pairs. The list is stored as one preference string under "WOL_RECENTS". Each record is
 * mac + ":I:" + host, and each record ends with ":R:". saveRecent rewrites that string with the
 * newest pair first and then rebuilds the on-screen list through refreshRecents and loadRecents.
 * Tapping a recent row copies its values back into the input fields.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.StringIds;
import app.common.ViewIds;
import app.common.LayoutIds;

import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;

import app.util.Utils;

import net.WakeOnLanSender;

import java.util.LinkedHashSet;
import java.util.Set;

public class WakeOnLanDialog extends DialogFragment {

    /**
     * Hex digits and the ':' or '-' separators of a valid MAC never contain "R" or "I", so these
     * markers cannot occur inside a saved MAC.
     */
    private String recordSeparator = ":R:";
    private String itemSeparator = ":I:";

    private EditText macInput;
    private EditText hostInput;
    private Button wakeButton;
    private LinearLayout recentsLayout;

    /**
     * Accepts 6 parts split on ':' or '-', each at most two characters that parse as hex.
     * "00:1A:2B:3C:4D:5E" passes. "00:1A:2B:3C:4D" fails on count, and "00::2B:3C:4D:5E" fails
     * because the empty part throws NumberFormatException.
     */
    private boolean isValidMac(String mac) {
        byte[] macBytes = new byte[6];
        String[] hex = mac.split("(\\:|\\-)");
        if (hex.length != 6) {
            return false;
        }

        try {
            for (int i = 0; i < 6; i++) {
                if (hex[i].length() > 2) {
                    return false;
                }
                macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Skips saving when either value is empty or the MAC is invalid. A wake with an empty host is
     * still sent but never remembered.
     */
    private void saveRecent(String macStr, String hostStr) {
        if( Utils.isNullOrEmpty(macStr)) {
            return ;
        }

        if(Utils.isNullOrEmpty(hostStr)) {
            return ;
        }

        if ( !isValidMac(macStr) ) {
            return ;
        }

        String curRecord = macStr+itemSeparator+hostStr ;
        String existingRecord = AppPreferences.getStringPref(getContext(), "WOL_RECENTS");
        // LinkedHashSet keeps insertion order and drops duplicates, so the current record stays
        // first and an older copy of it is removed. With stored "A:I:h1:R:B:I:h2:R:" and a new
        // save of B/h2, the result is "B:I:h2:R:A:I:h1:R:".
        Set set = new LinkedHashSet();
        set.add(curRecord) ;

        if ( Utils.isNotEmpty(existingRecord) ) {
            String recentTokens[] = existingRecord.split(recordSeparator);
            for ( String token : recentTokens ) {
                if ( Utils.isNotEmpty(token) ) {
                    set.add(token);
                }
            }
        }

        StringBuilder sb = new StringBuilder() ;
        String[] strings = (String[]) set.toArray(new String[0]);
        for ( int i = 0 ; i < strings.length; i++ ) {
            // Only the first 5 records are written back; older ones are dropped for good.
            if ( i < 5 ) {
                sb.append(strings[i]).append(recordSeparator);
            }
        }

        AppPreferences.putStringPref(getContext(), "WOL_RECENTS", sb.toString());

        refreshRecents();
    }

    /**
     * Empty values leave the matching field unchanged rather than clearing it.
     */
    private void fillFields(String macStr, String hostStr) {
        if ( Utils.isNotEmpty(macStr) ) {
            macInput.setText(macStr);
        }

        if ( Utils.isNotEmpty(hostStr) ) {
            hostInput.setText(hostStr);
        }
    }

    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( null != mgr ) {
            mgr.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onFirstRecentClick(final TextView macText, final TextView hostText, View v) {
        fillFields(macText.getText().toString(),
                hostText.getText().toString());
    }

    private void onSecondRecentClick(final TextView macText, final TextView hostText, View v) {
        fillFields(macText.getText().toString(),
                hostText.getText().toString());
    }

    /**
     * Clears the list and inflates one row per stored record. Empty tokens come from the trailing
     * ":R:" and are skipped. Records that do not split into exactly two parts are left out. Errors
     * are logged and leave whatever rows were added before the failure.
     */
    private void loadRecents() {
        recentsLayout.removeAllViews();

        String existingRecord = AppPreferences.getStringPref(getContext(), "WOL_RECENTS");
        if ( Utils.isNotEmpty(existingRecord) ) {
            try {
                String recentTokens[] = existingRecord.split(recordSeparator);
                if (recentTokens.length > 0) {
                    for (int i = 0; i < recentTokens.length; i++) {
                        String line = recentTokens[i];
                        if (Utils.isNotEmpty(line)) {
                            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout parentLayout = (LinearLayout) layoutInflater.inflate(LayoutIds.layout_recent, null);
                            TextView macText = (TextView) parentLayout.findViewById(ViewIds.firstRecentId);
                            TextView hostText = (TextView) parentLayout.findViewById(ViewIds.secondRecentId);
                            String tokens[] = line.split(itemSeparator);
                            if (tokens.length == 2) {
                                macText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tapping either the MAC or the host text fills both input
                                        // fields from the same row.
                                        onFirstRecentClick(macText, hostText, v);
                                    }
                                });
                                macText.setText(tokens[0]);
                                hostText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onSecondRecentClick(macText, hostText, v);
                                    }
                                });
                                hostText.setText(tokens[1]);
                                recentsLayout.addView(parentLayout);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    private void refreshRecents() {
        BackgroundTasks.runAction(this::loadRecents);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the title
        if ( dialog.getWindow() != null )
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.dialog_wol, container, false);
        return v ;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ImageButton)view.findViewById(ViewIds.wolCloseButtonId)).setOnClickListener(this::onCloseClicked);

        macInput = (EditText) view.findViewById(ViewIds.macInputId);
        hostInput = (EditText) view.findViewById(ViewIds.hostInputId);
        wakeButton = (Button) view.findViewById(ViewIds.wakeButtonId);
        // The views are looked up before refreshRecents, because loadRecents adds rows to
        // recentsLayout.
        recentsLayout = (LinearLayout) view.findViewById(ViewIds.recentsLayoutId);

        refreshRecents();

        wakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String host = hostInput.getText().toString();
                String mac = macInput.getText().toString();
                // An empty or malformed MAC stops here with an error dialog, before anything is
                // saved or sent.
                if ( TextUtils.isEmpty(mac) || !isValidMac(mac) ) {
                    Utils.showDialogResAsync(requireContext(), StringIds.error_title, StringIds.mac_invalid) ;
                    return  ;
                }
                if (host == null) host = "";


                // Saved before sending, so the pair is remembered even when the send throws.
                saveRecent(mac, host);
                try {
                    WakeOnLanSender.send(host, mac);
                    // The toast is queued only if send returned without throwing; failures are
                    // only logged.
                    BackgroundTasks.runAction(new BackgroundTasks.Action() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),StringIds.sending,Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch ( Exception e ) {
                    Utils.logThrowable(e);
                }

            }
        });
    }
}
