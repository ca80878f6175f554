/*
 * Hosts the TV home screen: a leanback tab bar bound to a pager of fragments from
 * MainPagerAdapter, plus top buttons that open popup menus and dialogs for the account,
 * connections, history, settings and sorting. Startup work in onCreate and onResume runs only when
 * the layoutB resource is true or the stored PRIVACY_POLICY_VERSION_KEY value equals 1; otherwise
 * onCreate shows the privacy dialog instead. Back presses, tab reselects, focus restoring and the
 * sort menu work on the visible fragment, which getCurrentFragment finds from the selected tab and
 * the top of that tab's child back stack. A picked Google account is saved as a new server entry,
 * and the screen then switches to the second tab.
 */
package com.alrinex.fileexplorer.ui.tv;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.tab.LeanbackTabLayout;
import androidx.leanback.tab.LeanbackViewPager;

import app.ui.MainPagerAdapter;

import app.common.AppConstants;
import app.common.AppConstants.LayoutType;
import app.common.AppConstants.SortField;
import app.common.AppConstants.SortOrder;
import app.common.LayoutIds;
import app.common.MenuRes;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;

import com.google.android.material.tabs.TabLayout;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;
import com.alrinex.fileexplorer.filereaders.music.MusicService;
import com.alrinex.fileexplorer.httpd.HttpServerManager;

import app.dialog.ActiveConnections;
import app.dialog.FileActions;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.CacheSizeUtils;

import app.cachemgr.DiskDataCache;

import app.drive.GoogleDriveProvider;
import app.drive.DropboxProvider;
import app.drive.OneDriveProvider;

import java.util.UUID;

import account.AccountFragment;
import account.AccountUtils;

import app.storage.ConnectionSync;
import app.storage.ServerRepository;

import app.about.MainCallback;
import app.about.PrivacyFragment;

import app.explorer.ui.FolderListFragment;

import app.serverlist.ServerListFragment;

import app.dialog3.ConnectionTypeDialog;
import app.dialog3.SettingsMenuDialog;

import app.browse.FavoritesDatabase;
import app.browse.FavoritesFragment;

import app.backup2.BackupScheduler;

import app.promo.PurchaseHelper;

import app.playlist.Playlist;

import app.util.Utils;

public class TvMainActivity extends AppCompatActivity
        implements MainCallback, TabLayout.OnTabSelectedListener {

    /**
     * Assigned in onCreate and read by every fragment lookup below, so those methods assume
     * onCreate has already run.
     */
    private MainPagerAdapter pagerAdapter;
    private String accountName;
    /**
     * Used only to pick icons in the sort menu. Both start at name and ascending and are reloaded
     * from preferences each time that menu opens; a stored name that is not a valid constant
     * leaves the previous value in place.
     */
    private SortField sortType = SortField.SortByName;
    private SortOrder sortOrder = SortOrder.SortOrderAscending;

    static {
        // Runs once, when the class is loaded, before any instance reaches onCreate.
        AppHelper.loadNativeLibs();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // force night mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        // Night mode is set before this call so that this first creation already resolves the
        // night theme.
        super.onCreate(savedInstanceState);

        // setup screen views
        setContentView(LayoutIds.layout_main_tv);

        LeanbackTabLayout tabLayout = findViewById(ResourceIdsPrimary.layout_main_tabbar);
        LeanbackViewPager viewPager = findViewById(ResourceIdsPrimary.layout_main_pager);

        // setup the pager view
        viewPager.setOffscreenPageLimit(3);

        // With the offscreen limit of 3 set above, up to three pages on each side of the shown
        // page keep their fragments, so moving between tabs does not rebuild them.
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // setupWithViewPager builds the tabs from the adapter's pages and keeps the selected tab
        // and the pager position in step. The listener added next is then called on every tab
        // change.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);

        // save reference so we can lookup current fragments
        this.pagerAdapter = pagerAdapter;

        // setup the top buttons
        ImageButton accountButton = findViewById(ResourceIdsPrimary.layout_main_accountBtn);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = v.getContext();
                // A signed-in user gets the account dialog; anyone else gets the QR code dialog
                // from PurchaseHelper.
                if (AccountUtils.isLoggedIn(ctx)) {
                    showAccountInfo();
                } else {
                    PurchaseHelper.showQrcodeDialog(ctx, getSupportFragmentManager());
                }
            }
        });

        ImageButton mainMenuButton = findViewById(ResourceIdsPrimary.layout_main_menuBtn);
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainMenu(v);
            }
        });

        ImageButton sortButton = findViewById(ResourceIdsPrimary.layout_main_sortBtn);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });

        ImageButton historyButton = findViewById(ResourceIdsPrimary.layout_main_historyBtn);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecentsMenu(v);
            }
        });

        // needsPrivacyPolicy is the exact negation of the checkStartup test below, so a given
        // create either shows the privacy dialog or does the startup work, never both.
        boolean showPrivacy = needsPrivacyPolicy();
        if (showPrivacy) {
            showPrivacyDialog();
        }

        boolean checkStartup = getResources().getBoolean(AppConstants.layoutB);
        // Equivalent to checkStartup = layoutB || storedValue == 1. For example, layoutB false
        // with a stored value of 0 gives false, and layoutB true gives true whatever is stored.
        if (!checkStartup && AppPreferences.getIntPref(getBaseContext(), "PRIVACY_POLICY_VERSION_KEY") != 1) {
            checkStartup = false;
        } else {
            checkStartup = true;
        }

        // do things to initialize after privacy policy
        if (checkStartup) {

            // check if we need to purge cache
            CacheSizeUtils.purgeCacheIfNeeded(getBaseContext());

            // update the account info
            Context context = getBaseContext();
            // These steps run on every create that passes the check, so a recreated activity, for
            // example after a configuration change, repeats them.
            AccountUtils.validateAccountAsync(context);

            // schedule a background backup run
            new BackupScheduler(context).schedule();
            // Sync is requested here without any condition. The menu path in checkStorageAccess
            // first checks PurchaseHelper.isAccountBound and then calls requestSyncIfAllowed.
            ConnectionSync.requestSync(context);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onStart and onRestoreInstanceState, so the content view set in
        // onCreate already exists by this point.
        AppHelper.loadDisplayMetrics(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same gate as in onCreate. Once it passes, startupChecks repeats on every resume, not
        // only on the first one.
        boolean doStartup = getResources().getBoolean(AppConstants.layoutB);
        if (!doStartup && AppPreferences.getIntPref(getBaseContext(), "PRIVACY_POLICY_VERSION_KEY") != 1) {
            doStartup = false;
        } else {
            doStartup = true;
        }

        // do things to initialize after privacy policy
        if (doStartup) {
            startupChecks();
        }
    }

    /**
     * Part of MainCallback and called from onResume each time the gate passes, so the OneDrive
     * initialization and the Dropbox OAuth completion below are reached repeatedly and in this
     * order.
     */
    @Override
    public void startupChecks() {
        OneDriveProvider.initClientApplication(this);
        DropboxProvider.finishOAuth(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context ctx = getBaseContext();
        // Only request codes 1002 and 1003 are handled; any other code falls through the switch
        // and has no effect.
        switch (requestCode) {
            // Google Drive authorization
            case 1002:
                // When the result is not OK, an error dialog is shown and the account picker is
                // started straight away so the user can try again. A successful result does
                // nothing in this branch.
                if (resultCode != RESULT_OK) {
                    AlertDialog.Builder msgBuilder = new AlertDialog.Builder(TvMainActivity.this);
                    msgBuilder.setNegativeButton(StringIds.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing;
                        }
                    });
                    msgBuilder.setTitle("Error");
                    msgBuilder.setMessage("Failed to authorize Google Drive account");
                    msgBuilder.show();

                    // launch the account picker
                    GoogleDriveProvider.startAccountPicker(this);
                }

                break;

            // Google account picked
            case 1003:
                // A non-OK result or any null along the way (no data, no extras, no account name)
                // leaves everything unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String pickedAccount = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (pickedAccount != null) {
                            // create the server info
                            ServerInfo info = new ServerInfo();
                            // Each pick gets a fresh random id, so picking the same account twice
                            // passes two ServerInfo objects with different ids to addServer.
                            info.setId(UUID.randomUUID().toString());
                            info.setProtocol(StorageProtocol.ProtocolTypeGoogleDrive);
                            info.setName(pickedAccount);
                            info.getExtras().put("GDRIVE_USER_ID_KEY", pickedAccount);

                            ServerRepository dao = new ServerRepository(ctx);
                            dao.addServer(info);

                            // After saving, the second tab (index 1) is selected and the home list
                            // is reloaded. refreshServerList skips the reload if the home fragment
                            // is not added.
                            selectSecondTab();
                            refreshServerList();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        LeanbackTabLayout tabLayout = findViewById(ResourceIdsPrimary.layout_main_tabbar);

        FragmentManager fmgr = getSupportFragmentManager();
        // With more than one activity-level entry, back pops one of them. With one entry or none,
        // back goes to the current tab's child stack instead.
        int mentryCount = fmgr.getBackStackEntryCount();
        if (mentryCount > 1) {
            fmgr.popBackStack();
        } else {
            // pop any fragments off the back stack
            int pos = tabLayout.getSelectedTabPosition();
            // Takes the tab's root fragment from the adapter rather than from getCurrentFragment,
            // because the child back stack is owned by that root.
            Fragment fragment = pagerAdapter.getItem(pos);
            FragmentManager cfmgr = fragment.getChildFragmentManager();

            int fentryCount = cfmgr.getBackStackEntryCount();
            if (fentryCount > 0) {
                cfmgr.popBackStack();
                // popBackStack only enqueues the pop, so calling refreshCurrentFragment inline
                // could still find the old top fragment. Here the refocus is handed to
                // BackgroundTasks.runAction instead.
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        refreshCurrentFragment();
                    }
                });
            } else {
                // Back reaches the default handling only when neither the activity stack nor the
                // tab's child stack has entries to pop.
                super.onBackPressed();
            }
        }
    }

    /**
     * True only when the layoutB resource is false and the stored PRIVACY_POLICY_VERSION_KEY value
     * is anything other than 1.
     */
    private boolean needsPrivacyPolicy() {
        boolean retVal = false;

        boolean checkStartup = getResources().getBoolean(AppConstants.layoutB);
        if (!checkStartup) {
            int pv = AppPreferences.getIntPref(getBaseContext(), "PRIVACY_POLICY_VERSION_KEY");
            retVal = (pv != 1);
        }

        return retVal;
    }

    private void showPrivacyDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PrivacyFragment dlgFragment = new PrivacyFragment();
        dlgFragment.show(fragmentManager, "PrivacyFragment");
    }


    /**
     * This and the next two helpers each build a new dialog fragment, set STYLE_NORMAL with
     * DialogTheme before show, and add it under a fixed tag.
     */
    private void showAccountInfo() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AccountFragment dialogFragment = new AccountFragment();
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, ViewIds2.DialogTheme);
        dialogFragment.show(fragmentManager, "AccountInfoFragment");
    }

    private void showNewConnectionDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConnectionTypeDialog dialogFragment = new ConnectionTypeDialog();
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, ViewIds2.DialogTheme);
        dialogFragment.show(fragmentManager, "NewConnectionFragment");
    }

    private void showSettings() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        SettingsMenuDialog dialogFragment = new SettingsMenuDialog();
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, ViewIds2.DialogTheme);
        dialogFragment.show(fragmentManager, "SettingsFragment");
    }

    private void hideRecents(Context context) {
        // The flag is written first, and the adapter is notified last so that the pager queries
        // its pages again after the change.
        AppPreferences.putBooleanPref(context, "HIDE_RECENTS", true);

        // clear the database
        FavoritesDatabase db = new FavoritesDatabase(context);
        // Hiding also deletes the stored recents, while showRecents only clears the flag, so
        // recents hidden once do not come back when shown again.
        db.clearRecents();

        pagerAdapter.notifyDataSetChanged();
    }

    private void showRecents(Context context) {
        AppPreferences.putBooleanPref(context, "HIDE_RECENTS", false);
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // When this runs, the tab bar already reports the new position, so getCurrentFragment
        // returns the top fragment of the new tab, or null if it is not attached.
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof FavoritesFragment) {
            FavoritesFragment ff = (FavoritesFragment) fragment;
            ff.refresh();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // pop the items off the stack
        FragmentManager fmgr = pagerAdapter.getItem(tab.getPosition()).getChildFragmentManager();
        // popBackStackImmediate with a null name and INCLUSIVE empties the whole child stack
        // synchronously, so the refocus below already finds the tab's root fragment.
        fmgr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        refreshCurrentFragment();
    }

    /**
     * When the screen finishes, music and the HTTP server are stopped before super.onDestroy, so
     * neither outlives it. A recreated screen leaves both running.
     */
    @Override
    protected void onDestroy() {

        if (isFinishing()) {
            // stop the music service
            Intent serviceIntent = new Intent(this, MusicService.class);
            stopService(serviceIntent);

            // stop the httpd service
            HttpServerManager.getInstance().stopServer();
        }

        super.onDestroy();
    }

    @Override
    public String getCurrentTitle() {
        return accountName;
    }

    private void showMainMenu(View anchor) {

        // inflate the dropdown menu
        PopupMenu mainMenu = new PopupMenu(anchor.getContext(), anchor);
        // setForceShowIcon exists only from API 29 (Q). On older devices the menu appears without
        // icons, and the same guard is repeated in the other two menus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainMenu.setForceShowIcon(true);
        }

        Menu menuRoot = mainMenu.getMenu();
        mainMenu.getMenuInflater().inflate(MenuRes.menu_main_v4, menuRoot);
        // The listener returns true for every item, so each click counts as handled even when it
        // matches neither id.
        mainMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == ResourceIdsPrimary.menu_main_newConnection) {
                    showNewConnectionDialog();
                } else if (item.getItemId() == ResourceIdsPrimary.menu_main_syncConnection) {
                    checkStorageAccess();
                }

                return true;
            }
        });

        mainMenu.show();
    }

    private void showRecentsMenu(View anchor) {
        // local final for callbacks
        final Context context = anchor.getContext();

        // inflate the dropdown menu
        PopupMenu mainMenu = new PopupMenu(context, anchor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainMenu.setForceShowIcon(true);
        }


        Menu menuRoot = mainMenu.getMenu();
        mainMenu.getMenuInflater().inflate(MenuRes.menu_recents_v4, menuRoot);

        MenuItem recentsItem = menuRoot.findItem(ResourceIdsPrimary.menu_recents_historyAction);
        // The flag is read once, while the menu is built, and captured by the listener. A click
        // therefore toggles relative to the state at the moment the menu opened.
        boolean hideRecents = AppPreferences.getBooleanPref(context, "HIDE_RECENTS");
        if (hideRecents) {
            // The title names the action a click will take: show when recents are currently
            // hidden, hide otherwise.
            recentsItem.setTitle(StringIds.menu_show_favorites_txt);
        } else {
            recentsItem.setTitle(StringIds.menu_hide_favorites_txt);
        }

        mainMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == ResourceIdsPrimary.menu_recents_settingsAction) {
                    showSettings();
                } else if (item.getItemId() == ResourceIdsPrimary.menu_recents_nowPlayingAction) {
                    openMusicOrPlayer(context);
                } else if (item.getItemId() == ResourceIdsPrimary.menu_recents_historyAction) {
                    if (hideRecents) {
                        showRecents(context);
                    } else {
                        hideRecents(context);
                    }
                }

                return true;
            }
        });

        mainMenu.show();
    }

    private void openMusicOrPlayer(Context context) {
        // When a connection is ready, the player screen opens directly. Otherwise a playlist from
        // findActiveConnection is played through FileActions bound to the home fragment, and the
        // warning dialog appears only when no playlist is found.
        if (ActiveConnections.ready) {
            Intent intent = new Intent();
            intent.setClass(context, MusicPlayerActivity.class);
            startActivity(intent);
        } else {
            Playlist playlist = ActiveConnections.findActiveConnection(context);
            if (playlist != null) {
                ServerListFragment homeFragment = pagerAdapter.getHomeFragment();
                FileActions fileOps = new FileActions(this, homeFragment, null, null, null);
                fileOps.playPlaylist(playlist);
            } else {
                Utils.showDialogResAsync(context, StringIds.warn_no_music_title, StringIds.warn_no_music_msg);
            }
        }
    }


    private void showSortMenu(View anchor) {
        final Context context = anchor.getContext();

        // Stored names go through valueOf. An empty preference leaves the field unchanged; an
        // unknown name throws, is logged and also leaves the field unchanged. For example, on the
        // first open with a stored name that matches no SortField constant, the field stays
        // SortByName.
        String stype = AppPreferences.getStringPref(context, "SORT_TYPE");
        if (Utils.isNotEmpty(stype)) {
            try {
                sortType = SortField.valueOf(stype);
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        // The order gets the same handling, reusing the stype variable.
        stype = AppPreferences.getStringPref(context, "SORT_ORDER");
        if (Utils.isNotEmpty(stype)) {
            try {
                sortOrder = SortOrder.valueOf(stype);
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        // inflate the dropdown menu
        PopupMenu mainMenu = new PopupMenu(context, anchor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainMenu.setForceShowIcon(true);
        }

        Menu menuRoot = mainMenu.getMenu();
        mainMenu.getMenuInflater().inflate(MenuRes.menu_sort_v4, menuRoot);

        // Captured once for the listener, so a click acts on this fragment even if the current tab
        // changes while the menu is open.
        final Fragment currentFragment = getCurrentFragment();
        // A null from getCurrentFragment fails instanceof, so with no live fragment the four sort
        // items are hidden and every click does nothing.
        if (currentFragment instanceof FolderListFragment) {
            // setup sort items
            MenuItem nameItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_byNameAction);
            updateSortIcon(nameItem, SortField.SortByName);

            MenuItem typeItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_byTypeAction);
            updateSortIcon(typeItem, SortField.SortByType);

            MenuItem sizeItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_bySizeAction);
            updateSortIcon(sizeItem, SortField.SortBySize);

            MenuItem dateItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_byDateAction);
            updateSortIcon(dateItem, SortField.SortByDate);
        } else {
            // hide the sort items
            MenuItem nameItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_byNameAction);
            // Only the four sort-by items are hidden. The grid and list layout items stay visible,
            // and the listener routes them to FavoritesFragment when that is the current fragment.
            nameItem.setVisible(false);

            MenuItem typeItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_byTypeAction);
            typeItem.setVisible(false);

            MenuItem sizeItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_bySizeAction);
            sizeItem.setVisible(false);

            MenuItem dateItem = menuRoot.findItem(ResourceIdsPrimary.menu_sort_byDateAction);
            dateItem.setVisible(false);
        }

        mainMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // check what action the user selected
                if (currentFragment instanceof FolderListFragment) {
                    FolderListFragment ff = (FolderListFragment) currentFragment;
                    if (item.getItemId() == ResourceIdsPrimary.menu_sort_gridLayoutAction) {
                        ff.setLayout(LayoutType.GRID_LAYOUT_MANAGER);
                    } else if (item.getItemId() == ResourceIdsPrimary.menu_sort_listLayoutAction) {
                        ff.setLayout(LayoutType.LINEAR_LAYOUT_MANAGER);
                    } else if (item.getItemId() == ResourceIdsPrimary.menu_sort_byNameAction) {
                        ff.sortBy(SortField.SortByName, menuRoot);
                    } else if (item.getItemId() == ResourceIdsPrimary.menu_sort_byTypeAction) {
                        ff.sortBy(SortField.SortByType, menuRoot);
                    } else if (item.getItemId() == ResourceIdsPrimary.menu_sort_bySizeAction) {
                        ff.sortBy(SortField.SortBySize, menuRoot);
                    } else if (item.getItemId() == ResourceIdsPrimary.menu_sort_byDateAction) {
                        ff.sortBy(SortField.SortByDate, menuRoot);
                    }
                } else if (currentFragment instanceof FavoritesFragment) {
                    FavoritesFragment fragment = (FavoritesFragment) currentFragment;
                    if (item.getItemId() == ResourceIdsPrimary.menu_sort_gridLayoutAction) {
                        fragment.setLayoutType(LayoutType.GRID_LAYOUT_MANAGER);
                    } else if (item.getItemId() == ResourceIdsPrimary.menu_sort_listLayoutAction) {
                        fragment.setLayoutType(LayoutType.LINEAR_LAYOUT_MANAGER);
                    }
                }

                return true;
            }
        });

        mainMenu.show();
    }

    /**
     * Example: with sortType SortBySize and sortOrder not ascending, the size item gets ICON_D and
     * the name, type and date items get ICON_O. A null item from findItem is skipped.
     */
    private void updateSortIcon(MenuItem view, SortField field) {
        if (view == null) {
            return;
        }

        if (field.equals(sortType)) {
            if (sortOrder.equals(SortOrder.SortOrderAscending)) {
                view.setIcon(ViewIds.ICON_A);
            } else {
                view.setIcon(ViewIds.ICON_D);
            }
        } else {
            view.setIcon(ViewIds.ICON_O);
        }
    }

    private void checkStorageAccess() {
        Context ctx = getBaseContext();
        // Without a bound account, the purchase dialog is shown and no sync is requested; with
        // one, requestSyncIfAllowed is called with true.
        boolean loggedIn = PurchaseHelper.isAccountBound(ctx);
        if (!loggedIn) {
            PurchaseHelper.showPurchaseDialog(ctx, getSupportFragmentManager());
        } else {
            ConnectionSync.requestSyncIfAllowed(ctx, true);
        }
    }

    /**
     * Restores focus on the current fragment when it is one of the three known types; a null
     * result or any other type is ignored.
     */
    private void refreshCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }

        if (fragment instanceof FolderListFragment) {
            FolderListFragment flf = (FolderListFragment) fragment;
            flf.restoreFocus();
        } else if (fragment instanceof ServerListFragment) {
            ServerListFragment sf = (ServerListFragment) fragment;
            sf.restoreFocus();
        } else if (fragment instanceof FavoritesFragment) {
            FavoritesFragment ff = (FavoritesFragment) fragment;
            ff.requestListFocus();
        }
    }

    /**
     * Returns the selected tab's root fragment from the adapter, or, when that root's child stack
     * has entries, the fragment whose tag equals the name of the newest entry. The result is null
     * when the root is not added or is detached, and also when no fragment carries that name as
     * its tag.
     */
    private Fragment getCurrentFragment() {
        LeanbackTabLayout tabLayout = findViewById(ResourceIdsPrimary.layout_main_tabbar);
        int pos = tabLayout.getSelectedTabPosition();
        Fragment fragment = pagerAdapter.getItem(pos);

        // return nothing if fragment is not alive
        if (!fragment.isAdded() || fragment.isDetached()) {
            return null;
        }

        FragmentManager fmgr = fragment.getChildFragmentManager();
        int fentryCount = fmgr.getBackStackEntryCount();
        if (fentryCount > 0) {
            // Index count - 1 is the newest entry; with two entries, the name of entry 1 is looked
            // up as a tag.
            String fname = fmgr.getBackStackEntryAt(fentryCount - 1).getName();
            fragment = fmgr.findFragmentByTag(fname);
        }
        return fragment;
    }

    private void selectSecondTab() {
        LeanbackTabLayout tabLayout = findViewById(ResourceIdsPrimary.layout_main_tabbar);
        // Index 1 is the second tab. Through setupWithViewPager this also moves the pager, and it
        // fires onTabSelected when that tab was not already selected.
        tabLayout.selectTab(tabLayout.getTabAt(1));
    }

    @Override
    public void resetServerList() {
        ServerListFragment homeFragment = pagerAdapter.getHomeFragment();
        homeFragment.refreshFavorites();
    }

    @Override
    public void refreshServerList() {
        ServerListFragment homeFragment = pagerAdapter.getHomeFragment();
        // The refresh happens only while the home fragment is added; otherwise the call is
        // dropped, not queued.
        if (homeFragment.isAdded()) {
            homeFragment.refreshServers();
        }
    }

    @Override
    public void showServerInfo(ServerInfo info) {
        ServerListFragment homeFragment = pagerAdapter.getHomeFragment();
        if (homeFragment.isAdded()) {
            homeFragment.refreshServers();
            // The list is reloaded first and info is opened after it; neither step runs unless the
            // home fragment is added.
            homeFragment.openServer(info);
        }
    }
}
