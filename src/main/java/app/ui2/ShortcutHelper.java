/*
 * Publishes launcher shortcuts that reopen MainActivity on a server, or on a path within it,
 * through a SHOW_FOLDER intent carrying the server id and optional paths. updateDynamicShortcuts
 * keeps a single dynamic shortcut for the given server and rewrites the list only when that
 * server's id is not already among the dynamic shortcuts. pinShortcut builds a pinned shortcut for
 * a server or one of its items, updating it in place when a pinned shortcut with the same id
 * exists and otherwise asking the launcher to pin it.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.about.MainActivity;
import app.prefs.IconMapper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ShortcutHelper {
    private final Context context;

    private final ShortcutManager shortcutManager;

    public ShortcutHelper(@NonNull Context context) {
        this.context = context;

        shortcutManager = context.getSystemService(ShortcutManager.class);
    }

    public void updateDynamicShortcuts(@NonNull ServerInfo server) {
        // Check if shortcuts are out of date
        List<ShortcutInfo> shortcutInfoList = shortcutManager.getDynamicShortcuts();
        // Starts true; finding a dynamic shortcut whose id equals the server id means it is
        // current and nothing is rewritten.
        boolean needUpdate = true;
        for (ShortcutInfo info : shortcutInfoList) {
            if (server.getId().equals(info.getId())) {
                needUpdate = false;
                break;
            }
        }

        // A server with no name gets no shortcut because its label would be empty.
        if (!Utils.isNullOrEmpty(server.getName()) && needUpdate) {
            shortcutManager.removeAllDynamicShortcuts();

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("com.alrinex.fileexplorer.SHOW_FOLDER");
            intent.putExtra("INTENT_EXTRA_SERVER_ID", server.getId());

            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, server.getId())
                    .setShortLabel(server.getName())
                    .setLongLabel(server.getName())
                    .setIcon(Icon.createWithResource(context, IconMapper.getServerLabelRes(context, server)))
                    .setIntent(intent)
                    .build();

            List<ShortcutInfo> dynamicShortcutList = Collections.singletonList(shortcutInfo);
            // The dynamic set is replaced by this single entry, so only the latest server keeps a
            // dynamic shortcut.
            shortcutManager.setDynamicShortcuts(dynamicShortcutList);
        }
    }

    public void pinServer(ServerInfo serverInfo) {
        // A null item selects the server-level branch of pinShortcut, whose id is just the server
        // id.
        pinShortcut(serverInfo, null);
    }

    public void pinShortcut(@NonNull ServerInfo server,
                            @Nullable Metadata item) {
        // On launchers that cannot take pin requests nothing happens at all.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("com.alrinex.fileexplorer.SHOW_FOLDER");
            intent.putExtra("INTENT_EXTRA_SERVER_ID", server.getId());

            String id;
            String name;
            int iconRes;

            if (item != null) {
                intent.putExtra("INTENT_EXTRA_PATH", item.getPath());

                // If item has parent
                if (item.getParent() != null) {
                    Metadata parent = item.getParent();
                    intent.putExtra("INTENT_EXTRA_PARENT_PATH", parent.getPath());
                    // The id joins server id, parent name and item name, e.g. server "s1", parent
                    // "Docs", item "a.txt" gives "s1-Docs-a.txt"; this id decides below whether an
                    // existing pinned shortcut is updated.
                    id = String.format(Locale.getDefault(), "%s-%s-%s", server.getId(), parent.getName(), item.getName());
                } else {
                    id = String.format(Locale.getDefault(), "%s-%s", server.getId(), item.getName());
                }

                name = item.getName();
                iconRes = IconMapper.getServerIcon(server, item);
            } else {
                id = server.getId();
                name = server.getName();
                iconRes = IconMapper.getServerLabelRes(context, server);
            }

            // ShortcutInfo.Builder rejects an empty label, so nothing is pinned when there is no
            // name.
            if (Utils.isNullOrEmpty(name)) {
                return;
            }

            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, id)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIcon(Icon.createWithResource(context, iconRes))
                    .setIntent(intent)
                    .build();

            boolean pinShortcut = true;

            // Update existing shortcut
            List<ShortcutInfo> shortcutInfoList = shortcutManager.getPinnedShortcuts();
            // A pinned shortcut with the same id gets its label, icon and intent refreshed instead
            // of a second pin request.
            for (ShortcutInfo info : shortcutInfoList) {
                if (id.equals(info.getId())) {
                    pinShortcut = false;
                    shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                    break;
                }
            }

            // Pin shortcut
            if (pinShortcut) {
                // With a null callback the caller gets no notice of whether the user accepted the
                // pin.
                shortcutManager.requestPinShortcut(shortcutInfo, null);
            }

        }

    }
}
