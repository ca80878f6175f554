package app.common;

import com.alrinex.fileexplorer.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * App-wide constants: the background pool, the list layout and sort choices.
 */
public final class AppConstants {

    /** Box client registration; the maker's own values are not part of the source, so none is set. */
    public static final String apiKey = "";
    public static final String apiSecret = "";
    public static final String baseUrl = "";

    /** Pool the file-client tasks run on. */
    public static final Executor threadPool = Executors.newCachedThreadPool();

    /** Bool resource: true skips the privacy policy gate at start. */
    public static final int layoutB = R.bool.layoutB;

    public enum LayoutType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    public enum SortField {
        SortByName,
        SortByType,
        SortBySize,
        SortByDate
    }

    public enum SortOrder {
        SortOrderAscending,
        SortOrderDescending
    }

    private AppConstants() {
    }
}
