package app.about;

import com.alrinex.fileexplorer.ServerInfo;

/**
 * What dialogs, providers and sync ask of the top-level activity (MainActivity or TvMainActivity).
 */
public interface MainCallback {

    /** Work that may only run once the privacy policy is accepted. */
    void startupChecks();

    String getCurrentTitle();

    void resetServerList();

    void refreshServerList();

    void showServerInfo(ServerInfo info);
}
