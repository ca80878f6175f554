package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.prefs.BackgroundTasks;

import net.NetworkInterfaces;
import net.Pinger;
import ping.PingEntry;
import ping.PingResult;

import java.net.InetAddress;

/**
 * Network diagnostics: lists this device's addresses and pings a host typed by the user, one line
 * per probe and a summary at the end.
 */
public class NetDiagFragment extends DialogFragment {
    private TextView output;
    private EditText hostInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        hostInput = new EditText(inflater.getContext());
        hostInput.setSingleLine(true);
        hostInput.setHint("Host");
        Button pingButton = new Button(inflater.getContext());
        pingButton.setText("Ping");
        pingButton.setOnClickListener(v -> startPing());
        output = new TextView(inflater.getContext());
        output.setTextIsSelectable(true);
        layout.addView(hostInput);
        layout.addView(pingButton);
        layout.addView(output);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StringBuilder sb = new StringBuilder();
        try {
            for (InetAddress address : NetworkInterfaces.getLocalAddresses()) {
                sb.append(address.getHostAddress()).append('\n');
            }
        } catch (Exception e) {
            sb.append(e.getMessage()).append('\n');
        }
        output.setText(sb);
    }

    private void append(String line) {
        BackgroundTasks.runAction(() -> {
            if (output != null && isAdded()) {
                output.append(line + "\n");
            }
        });
    }

    private void startPing() {
        String host = hostInput.getText().toString().trim();
        if (host.isEmpty()) {
            return;
        }
        BackgroundTasks.runJob(() -> {
            try {
                InetAddress address = InetAddress.getByName(host);
                append("PING " + address.getHostAddress());
                Pinger.create(address).setTimeout(1000).setInterval(500).setCount(4).run(new Pinger.Listener() {
                    @Override
                    public void onPacket(PingEntry e, PingResult r) {
                        append("#" + (e.getSequence() + 1) + (e.isReachable() ? ": " + (int) e.getTime() + "ms" : ": timeout"));
                    }

                    @Override
                    public void onError(Exception e) {
                        append(String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onComplete(PingResult r) {
                        append(r.getReceived() + "/" + r.getSent() + (r.isSuccess() ? ", " + (int) r.getTime() + "ms" : ""));
                    }
                });
            } catch (Exception e) {
                append(String.valueOf(e.getMessage()));
            }
        });
    }
}
