/*
 * Builds the three tabs of the main pager: a server list, a favorites list and a recents list,
 * each made once in the constructor and kept for the adapter's lifetime. The page count is read
 * from a preference on each call, so the recents tab can be hidden. Page titles come from string
 * resources and follow the same position order as the pages.
 */
package app.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.browse.FavoriteItem;
import app.browse.FavoritesFragment;
import app.common.ResourceIdsPrimary;
import app.prefs.AppPreferences;
import app.serverlist.ServerListFragment;

/**
 * The state-saving base adapter is given the activity's support fragment manager, and the same
 * fragment instance is returned for a position each time it is asked.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    
    private final ServerListFragment homeFragment;
    private final FavoritesFragment favoritesFragment;
    private final FavoritesFragment recentsFragment;

    public MainPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        
        // The base context is kept only for reading the preference and loading title strings.
        context = activity.getBaseContext();
        homeFragment = new ServerListFragment();
        favoritesFragment = new FavoritesFragment(FavoriteItem.Category.Favorites);
        recentsFragment = new FavoritesFragment(FavoriteItem.Category.Recents);
    }

    public ServerListFragment getHomeFragment() {
        return homeFragment;
    }

    @Override
    public int getCount() {
        // When recents are hidden only positions 0 and 1 exist, so the recents case in getItem and
        // getPageTitle is never reached.
        if (AppPreferences.getBooleanPref(context, "HIDE_RECENTS")) {
            return 2;
        }

        return 3;
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        // Any position other than 1 or 2, including 0, falls through to the home fragment.
        switch (i) {
            case 1:
                return favoritesFragment;
            case 2:
                return recentsFragment;
            default:
                return homeFragment;
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 1:
                return context.getString(ResourceIdsPrimary.titleFavorites);
            case 2:
                return context.getString(ResourceIdsPrimary.titleRecents);
            default:
                return context.getString(ResourceIdsPrimary.titleHome);
        }
    }
}
