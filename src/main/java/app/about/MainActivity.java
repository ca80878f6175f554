package app.about;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.music.MusicService;
import com.alrinex.fileexplorer.httpd.HttpServerManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import account.AccountFragment;
import account.AccountUtils;
import app.backup2.BackupScheduler;
import app.browse.FavoriteItem;
import app.browse.FavoritesFragment;
import app.common.AppConstants;
import app.common.StorageProtocol;
import app.common.ViewIds2;
import app.drive.DropboxProvider;
import app.drive.OneDriveProvider;
import app.explorer.ui.ShareIntentHandler;
import app.explorer.ui.StorageListFragment;
import app.home.HomeFragment;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.CacheSizeUtils;
import app.promo.PurchaseHelper;
import app.serverlist.ServerListFragment;
import app.storage.ConnectionSync;
import app.storage.ServerRepository;

import java.util.UUID;

/**
 * Phone and tablet main screen: the tools grid, storage tiles, connections and favorites, one at a
 * time above a bottom navigation. Folders opened from a screen are stacked over it.
 */
public class MainActivity extends AppCompatActivity implements MainCallback {

    private BottomNavigationView navigation;

    static {
        AppHelper.loadNativeLibs();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());

        navigation.setOnNavigationItemSelectedListener(item -> showScreen(item.getItemId()) != null);
        // Selecting the current screen again returns it to its top.
        navigation.setOnNavigationItemReselectedListener(item -> showScreen(item.getItemId()));
        updateFavoritesItem(AppPreferences.getFavoriteType(this), false);

        if (savedInstanceState == null) {
            showScreen(R.id.nav_home);
        }

        // Same gate as TvMainActivity: the policy dialog until version 1 is accepted, and the
        // startup work only after that.
        if (!policyAccepted()) {
            if (savedInstanceState == null) {
                new PrivacyFragment().show(getSupportFragmentManager(), "PrivacyFragment");
            }
        } else {
            Context context = getBaseContext();
            CacheSizeUtils.purgeCacheIfNeeded(context);
            AccountUtils.validateAccountAsync(context);
            new BackupScheduler(context).schedule();
            ConnectionSync.requestSync(context);
        }

        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    /**
     * The screen area above the bottom navigation. The screens stack folders into the container
     * their code names (contentContainer, fragmentContainer or fragment_container), so the three
     * are nested and the screen itself sits in the innermost.
     */
    private View createContentView() {
        FrameLayout screens = new FrameLayout(this);
        screens.setId(R.id.fragment_container);
        FrameLayout folders = new FrameLayout(this);
        folders.setId(ViewIds2.fragmentContainer);
        folders.addView(screens);
        FrameLayout content = new FrameLayout(this);
        content.setId(ViewIds2.contentContainer);
        content.addView(folders);

        navigation = new BottomNavigationView(this);
        navigation.setId(R.id.main_navigation);
        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        Menu menu = navigation.getMenu();
        menu.add(Menu.NONE, R.id.nav_home, 0, R.string.titleHome).setIcon(android.R.drawable.ic_menu_manage);
        menu.add(Menu.NONE, R.id.nav_storage, 1, R.string.main_tab_storage).setIcon(android.R.drawable.ic_menu_save);
        menu.add(Menu.NONE, R.id.nav_connections, 2, R.string.connectionsTitle).setIcon(android.R.drawable.ic_menu_share);
        menu.add(Menu.NONE, R.id.nav_favorites, 3, R.string.titleFavorites);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppHelper.loadDisplayMetrics(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (policyAccepted()) {
            startupChecks();
        }
    }

    /** True when layoutB skips the policy or version 1 of it has been accepted. */
    private boolean policyAccepted() {
        return getResources().getBoolean(AppConstants.layoutB)
                || AppPreferences.getIntPref(getBaseContext(), "PRIVACY_POLICY_VERSION_KEY") == 1;
    }

    /** The Google account picked for a new Drive connection (request 1003) is saved as a server. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picked = requestCode == 1003 && resultCode == RESULT_OK && data != null
                ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (picked != null) {
            ServerInfo info = new ServerInfo();
            info.setId(UUID.randomUUID().toString());
            info.setProtocol(StorageProtocol.ProtocolTypeGoogleDrive);
            info.setName(picked);
            info.getExtras().put("GDRIVE_USER_ID_KEY", picked);
            new ServerRepository(this).addServer(info);
            refreshServerList();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            stopService(new Intent(this, MusicService.class));
            HttpServerManager.getInstance().stopServer();
        }
        super.onDestroy();
    }

    /**
     * A SHOW_FOLDER shortcut opens its server (at INTENT_EXTRA_PATH when given) on the connections
     * screen; a USB attach shows the storage tiles afresh; shared or viewed files go through
     * ShareIntentHandler.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.alrinex.fileexplorer.SHOW_FOLDER".equals(action)) {
            ServerInfo server = new ServerRepository(this).getServerInfo(intent.getStringExtra("INTENT_EXTRA_SERVER_ID"));
            if (server == null) {
                return;
            }
            ServerListFragment fragment = (ServerListFragment) selectScreen(R.id.nav_connections);
            String path = intent.getStringExtra("INTENT_EXTRA_PATH");
            if (path == null) {
                fragment.openServer(server);
            } else {
                Metadata folder = folderAt(server, path);
                String parentPath = intent.getStringExtra("INTENT_EXTRA_PARENT_PATH");
                if (parentPath != null) {
                    folder.setParent(folderAt(server, parentPath));
                }
                fragment.openFileBrowser(server, folder);
            }
        } else if ("com.alrinex.owlfiles.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
            selectScreen(R.id.nav_storage);
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_VIEW.equals(action)) {
            new ShareIntentHandler(this).handleIntent(intent);
        }
    }

    private static Metadata folderAt(ServerInfo server, String path) {
        Metadata folder = Metadata.createLocal(path, true);
        folder.setProtocolType(server.getProtocol());
        folder.setServerId(server.getId());
        return folder;
    }

    /** Checks the navigation item, which shows its screen, and returns that screen. */
    private Fragment selectScreen(int itemId) {
        navigation.setSelectedItemId(itemId);
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Closes any folders stacked over the current screen and puts a new top-level screen in its
     * place. The screen is the primary navigation fragment, so Back pops its own child stack first.
     */
    private Fragment showScreen(int itemId) {
        Fragment screen;
        if (itemId == R.id.nav_storage) {
            screen = new StorageListFragment();
        } else if (itemId == R.id.nav_connections) {
            screen = new ServerListFragment();
        } else if (itemId == R.id.nav_favorites) {
            screen = new FavoritesFragment(AppPreferences.getFavoriteType(this));
        } else {
            screen = new HomeFragment();
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.fragment_container, screen)
                .setPrimaryNavigationFragment(screen)
                .commitNow();
        return screen;
    }

    private ServerListFragment getServerList() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return screen instanceof ServerListFragment && screen.isAdded() ? (ServerListFragment) screen : null;
    }

    /** The account details when logged in, otherwise the sign-in. */
    public void showAccountDialog() {
        if (AccountUtils.isLoggedIn(this)) {
            AccountFragment dialogFragment = new AccountFragment();
            dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, ViewIds2.DialogTheme);
            dialogFragment.show(getSupportFragmentManager(), "AccountInfoFragment");
        } else {
            PurchaseHelper.showPurchaseDialog(this, getSupportFragmentManager());
        }
    }

    /** The favorites item is named and drawn after the category its screen shows. */
    public void updateFavoritesItem(FavoriteItem.Category type, boolean checked) {
        MenuItem item = navigation.getMenu().findItem(R.id.nav_favorites);
        boolean favorites = type == FavoriteItem.Category.Favorites;
        item.setTitle(favorites ? R.string.titleFavorites : R.string.titleRecents);
        item.setIcon(favorites ? android.R.drawable.btn_star_big_on : android.R.drawable.ic_menu_recent_history);
        if (checked) {
            item.setChecked(true);
        }
    }

    @Override
    public void startupChecks() {
        OneDriveProvider.initClientApplication(this);
        DropboxProvider.finishOAuth(this);
    }

    @Override
    public String getCurrentTitle() {
        MenuItem item = navigation.getMenu().findItem(navigation.getSelectedItemId());
        return item == null ? null : String.valueOf(item.getTitle());
    }

    @Override
    public void resetServerList() {
        ServerListFragment serverList = getServerList();
        if (serverList != null) {
            serverList.refreshFavorites();
        }
    }

    @Override
    public void refreshServerList() {
        ServerListFragment serverList = getServerList();
        if (serverList != null) {
            serverList.refreshServers();
        }
    }

    @Override
    public void showServerInfo(ServerInfo info) {
        ServerListFragment serverList = (ServerListFragment) selectScreen(R.id.nav_connections);
        serverList.openServer(info);
    }
}
