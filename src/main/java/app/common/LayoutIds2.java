package app.common;

import com.alrinex.fileexplorer.R;

public final class LayoutIds2 {
    public static final int favoritesFragment = R.layout.favorites_fragment;
    public static final int favoritesFragmentTv = R.layout.favorites_fragment_tv;
    public static final int listFooter = R.layout.list_footer;
}
