/*
 * Shows a dialog listing favorite folders and opens a FileListDialog for the one the user taps.
 * onCreateView loads favorites from FavoritesDatabase, keeping only folder entries, and binds them
 * through a FileListAdapter. It also picks the fragment manager that later hosts the detail
 * fragment and handles the close button. The title and pick listener are stored by setters. The
 * title is read only when the view is created and the listener is handed to each detail dialog as
 * it opens, so both setters belong before the dialog is shown.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.browse.FavoriteItem;
import app.browse.FavoritesDatabase;
import app.common.StringIds;
import app.common.ViewIds2;
import app.dialog3.SettingsMenuDialog;
import app.prefs.AppHelper;

import com.alrinex.fileexplorer.Metadata;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDialog extends DialogFragment {

    /**
     * Set in onCreateView and used by showDetail and the close button, both of which can only run
     * after the view exists.
     */
    private FragmentManager fragmentManager;
    private String title;

    private FileListDialog.PickListener listener;

    private FileListAdapter adapter;
    /**
     * The same list the adapter holds, so a click position indexes it directly.
     */
    private List<FavoriteItem> favorites;

    public FavoritesDialog() {
    }

    /**
     * Reads the Favorites category and drops entries whose metadata is not a folder, so a favorite
     * file never appears here; an empty database gives an empty list.
     */
    private List<FavoriteItem> loadFavorites()
    {
        List<FavoriteItem> favorites = new ArrayList<FavoriteItem>();

        FavoritesDatabase favoritesDatabase = new FavoritesDatabase(getContext());
        List<FavoriteItem> servers = favoritesDatabase.listFavorites(FavoriteItem.Category.Favorites);
        for (FavoriteItem server : servers) {
            Metadata item = server.getMetadata();
            if (item.isFolder()) {
                favorites.add(server);
            }
        }

        return favorites;
    }

    /**
     * Opens the chosen favorite as a FileListDialog placed in the favorites container and put on
     * the back stack, so Back returns to this list.
     */
    private void showDetail(FavoriteItem favoriteItem) {
        FileListDialog dialog = new FileListDialog();
        dialog.setServerInfo(favoriteItem.getServerInfo());
        dialog.setMetadata(favoriteItem.getMetadata());
        dialog.setTitle(this.title);
        dialog.setListener(this.listener);

        fragmentManager.beginTransaction().add(ViewIds2.favoritesContainer, dialog).addToBackStack(null).commit();
        // Blocks focus on the list and its rows so D-pad or keyboard focus cannot move to the rows
        // behind the detail fragment; skipped when the view is already gone.
        if (null != getView()) {
            ListView v = getView().findViewById(ViewIds2.favoritesList);
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
            v.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public void setListener(FileListDialog.PickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /**
         * Disables the title view that normally appears at the top of the dialog
         */

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Title removal is requested here because requestFeature must run before the window's
        // content is set, which happens after onCreateDialog returns.
        Window window = dialog.getWindow();
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The title comes from setTitle, so it must be set before this runs or the label stays
        // empty.
        View view = inflater.inflate(StringIds.favoritesDialogLayout, container, false);
        Context c = requireContext();

        TextView titleLabel = view.findViewById(ViewIds2.favoritesTitle);
        titleLabel.setText(this.title);

        // If we are within a dialog fragment, use its fragment manager so we can nav into the sub fragment,
        // else use the child fragment manager.
        if (getParentFragment() instanceof DialogFragment) {
            fragmentManager = getFragmentManager();

        } else {
            fragmentManager = getChildFragmentManager();
        }

        // Populate the favorites listing
        ListView lv = view.findViewById(ViewIds2.favoritesList);
        FileListAdapter adapter = new FileListAdapter(getActivity());

        // The adapter and this.favorites share one list, so position i in the click handler maps
        // to the row shown at i.
        this.favorites = loadFavorites();
        adapter.setItems(this.favorites);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FavoriteItem favoriteItem = favorites.get(i);
                showDetail(favoriteItem);
            }
        });
        // Gives the list initial focus for D-pad navigation.
        lv.requestFocus();

        this.adapter = adapter;

        ImageButton button = view.findViewById(ViewIds2.favoritesCloseButton);
        // On TV or tablet the close button is hidden, though its click listener is still attached
        // below.
        if (AppHelper.isTvOrTablet(c)) {
            button.setVisibility(View.GONE);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the general DialogFragment case so a SettingsMenuDialog parent
                // dismisses this dialog instead of popping the shared back stack.
                if (getParentFragment() instanceof SettingsMenuDialog) {
                    dismiss();
                }
                else if (getParentFragment() instanceof DialogFragment) {
                    // Pops the back stack of the manager chosen in onCreateView, undoing its most
                    // recent transaction.
                    fragmentManager.popBackStack();
                }
                else {
                    dismiss();
                }
            }
        });

        return view;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
