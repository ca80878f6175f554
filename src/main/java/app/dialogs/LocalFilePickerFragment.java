/*
 * Shows a local-storage folder listing in a dialog, lets the user tick files (and folders when
 * selectFolders is set), and hands the ticked entries to a SelectionListener. onViewCreated builds
 * the list adapter and buttons, then calls loadEntries. loadEntries checks storage permission,
 * lists currentPath through the internal-storage file client, filters and sorts the result into
 * entries, and refreshes the adapter. Opening a folder pushes a fresh instance of this fragment
 * for that path onto a back stack, copying the flags and listener. Each instance keeps its own
 * entries and selected list.
 */
package app.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.common.AppConstants;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.IconMapper;
import app.client.MetadataHelper;
import app.client.Result2;
import app.storage.ServerRepository;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFilePickerFragment extends DialogFragment {
    public static String TAG = "LocalFilePickerFragment";

    /**
     * Used to push subfolder pickers and to pop back. It is the parent's manager when this picker
     * is nested in another DialogFragment, otherwise this fragment's child manager; it is only
     * assigned in onViewCreated.
     */
    private FragmentManager fragmentManager;
    /**
     * Created in onViewCreated; refreshList dereferences it, so loadEntries must not run before
     * the view exists.
     */
    private BaseAdapter adapter;
    /**
     * Empty means the storage root; loadEntries replaces an empty value with the external storage
     * directory path.
     */
    private String currentPath = "";
    private SelectionListener selectionListener = null;
    /**
     * The listing the adapter shows. loadEntries replaces it as a whole and leaves it unchanged if
     * listing throws.
     */
    private List<Metadata> entries = new ArrayList<>();
    public boolean allowMultiSelect = false;
    /**
     * When true, folder rows show a check icon and can be ticked, yet a row click still opens the
     * folder.
     */
    public boolean selectFolders = false;

    public String title = null;

    /**
     * Ticked entries in tick order; this same list instance is what the listener receives on
     * select.
     */
    private final List<Metadata> selected = new ArrayList<>();

    /**
     * The launcher must be registered before the fragment starts, hence a field initializer. It
     * serves the write-storage request used before Android R or on TV. A grant re-runs
     * loadEntries; a denial leaves the list empty.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> {
                if (result) {
                    loadEntries();
                }
            });

    /**
     * On confirm, opens the settings page granting all-files access to this package. If starting
     * that intent throws, it falls back to the general all-files access settings screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void showManageStoragePermissionDialog() {
        Context context = requireContext();
        new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.allFilesAccessTitle)
                .setMessage(ResourceIdsPrimary.allFilesAccessMessage)
                .setPositiveButton(ResourceIdsPrimary.allFilesAccessConfirm, (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, (dialog, which) -> {
                })
                .create()
                .show();
    }

    /**
     * Permission requests are posted 500 ms later on the main looper and the method returns at
     * once, so a first call without permission leaves entries empty. Only the runtime-permission
     * route calls back into this method once granted.
     */
    private void loadEntries() {
        if (Utils.isNullOrEmpty(currentPath) && Environment.getExternalStorageDirectory() != null) {
            currentPath = Environment.getExternalStorageDirectory().getPath();
        }

        Context context = requireContext();
        // Android R and newer, except TV, need all-files access through the settings dialog; older
        // releases and TVs use the WRITE_EXTERNAL_STORAGE runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !AppHelper.isTv(context)) {
            // Request the All Files Access Permission
            if (!Environment.isExternalStorageManager()) {
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.postDelayed(() -> showManageStoragePermissionDialog(), 500);
                return;
            }
        } else {
            int permissionCheckWriteExt = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheckWriteExt != PackageManager.PERMISSION_GRANTED) {
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.postDelayed(() -> {
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }, 500);
                return;
            }
        }

        ServerRepository serverRepository = new ServerRepository(context);
        // Listing goes through the internal-storage server entry whatever currentPath points at.
        ServerInfo serverInfo = serverRepository.getServerInfo("Local~InternalStorage");

        Metadata metadata = Metadata.createLocal(currentPath, true);
        try {
            Result2 result = MetadataHelper.getFileClient(requireContext(), serverInfo).listFiles(metadata);
            // A failed result or a null value clears the list and shows a toast; the unchecked
            // cast assumes a successful listing holds Metadata items.
            if (result.success && result.value != null) {
                List<Metadata> list = (List<Metadata>) result.value;
                // Hidden entries are copied out into a new list unless the show-hidden preference
                // is on.
                if (!AppPreferences.isShowHiddenFiles(getContext())) {
                    List<Metadata> visibleEntries = new ArrayList<>();
                    for (Metadata item : list) {
                        if (!item.isHidden()) {
                            visibleEntries.add(item);
                        }
                    }
                    list = visibleEntries;
                }
                // Sorted by name ascending before being published, so adapter positions follow
                // that order.
                AppHelper.parallelSort(list, AppConstants.SortField.SortByName,
                        AppConstants.SortOrder.SortOrderAscending);
                entries = list;
            } else {
                entries = new ArrayList<>();
                Toast.makeText(getActivity(), ResourceIdsPrimary.listFolderFailed, Toast.LENGTH_LONG).show();
            }
            refreshList();
            // On TV and tablet the list takes focus so key navigation starts inside it.
            if (AppHelper.isTvOrTablet(getContext())) {
                focusList();
            }
        } catch (Exception e) {
            // Any exception, including from the file client, is only logged, and entries keeps its
            // previous contents.
            Utils.logThrowable(e);
        }
    }

    /**
     * Pushes a new picker for the folder's path instead of reloading this one. Title and ticks are
     * not copied, so the child starts with an empty selection and the default select-button text.
     * The back-stack entry lets the up button return to this listing.
     */
    private void openFolder(Metadata metadata) {
        LocalFilePickerFragment localFilePickerFragment = new LocalFilePickerFragment();
        localFilePickerFragment.allowMultiSelect = this.allowMultiSelect;
        localFilePickerFragment.selectFolders = this.selectFolders;
        localFilePickerFragment.selectionListener = this.selectionListener;
        localFilePickerFragment.setPath(metadata.getPath());

        fragmentManager.beginTransaction()
                .add(ViewIds2.localPickerContainer, localFilePickerFragment)
                .addToBackStack(null)
                .commit();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before the view exists. FOCUS_AFTER_DESCENDANTS lets rows take focus first,
     * falling back to the list itself.
     */
    private void focusList() {
        if (getView() == null) {
            return;
        }
        ListView listView = getView().findViewById(ViewIds2.localPickerList);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        listView.requestFocus();
    }

    /**
     * Example with multi-select: ticking A then B gives [A, B], and tapping A again gives [B].
     * With single select, tapping B after A gives [B]. Membership uses List.contains and remove,
     * so it relies on Metadata's equals.
     */
    private void toggleSelection(Metadata metadata) {
        if (metadata.isFolder() && !selectFolders) return;

        if (allowMultiSelect) {
            if (selected.contains(metadata)) {
                selected.remove(metadata);
            } else {
                selected.add(metadata);
            }
        } else {
            selected.clear();
            selected.add(metadata);
        }
        refreshList();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, so the title bar
        // is dropped here; the layout draws its own title.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(StringIds.localFilePickerLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = view.findViewById(ViewIds2.localPickerTitle);
        // The title is chosen before loadEntries fills an empty currentPath, so a picker opened
        // without a path shows the default title. Otherwise it shows the last path segment, e.g.
        // /storage/emulated/0/Download shows Download.
        if (Utils.isNullOrEmpty(currentPath)) {
            titleView.setText(ResourceIdsPrimary.localPickerDefaultTitle);
        } else {
            titleView.setText(new File(currentPath).getName());
        }

        if (getParentFragment() instanceof DialogFragment) {
            fragmentManager = getParentFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        ListView listView = view.findViewById(ViewIds2.localPickerList);
        adapter = new BaseAdapter() {
            public int getCount() {
                return entries.size();
            }

            public Object getItem(int position) {
                return entries.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            // Reuses convertView when given. Icon, check visibility and click handler are all
            // reset on every bind, since a recycled row may have shown another entry. Errors are
            // logged and the row is returned as it stands.
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                try {
                    if (itemView == null) {
                        itemView = LayoutInflater.from(getActivity()).inflate(StringIds.localFilePickerItemLayout, parent,
                                false);
                    }
                    TextView textView = itemView.findViewById(ViewIds2.localPickerItemName);
                    Metadata metadata = entries.get(position);
                    textView.setText(metadata.getName());

                    ImageView imageView = itemView.findViewById(ViewIds2.localPickerItemIcon);
                    if (metadata.isFolder()) {
                        imageView.setImageResource(ViewIds.folderIcon);
                    } else {
                        imageView.setImageResource(IconMapper.getFileTypeIcon(metadata.getName()));
                    }

                    ImageView checkBox = itemView.findViewById(ViewIds2.localPickerItemCheck);
                    if (metadata.isFolder() && !selectFolders) {
                        checkBox.setVisibility(View.GONE);
                    } else {
                        checkBox.setVisibility(View.VISIBLE);
                        // Re-set on each bind so a recycled row's icon toggles the entry now shown
                        // in it.
                        checkBox.setOnClickListener(v -> toggleSelection(metadata));
                        if (selected.contains(metadata)) {
                            checkBox.setImageResource(ViewIds.checkedIcon);
                        } else {
                            checkBox.setImageResource(ViewIds.uncheckedIcon);
                        }
                    }
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
                return itemView;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index entries directly, so entries must be the list the adapter last
                // reported.
                Metadata metadata = entries.get(position);
                // Folder rows open on click; their checkbox toggles selection when shown.
                if (metadata.isFolder()) {
                    openFolder(metadata);
                } else {
                    toggleSelection(metadata);
                }
            }
        });

        ImageButton up = view.findViewById(ViewIds2.localPickerBackButton);
        // Hidden on TV and tablet but still wired.
        if (AppHelper.isTvOrTablet(getContext())) {
            up.setVisibility(View.GONE);
        }
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nested in a dialog, up pops to the previous folder picker; at top level it
                // closes the picker.
                if (getParentFragment() instanceof DialogFragment) {
                    fragmentManager.popBackStack();
                } else {
                    dismissPicker();
                }
            }
        });

        Button cancel = view.findViewById(ViewIds2.localPickerCancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPicker();
            }
        });
        Button select = view.findViewById(ViewIds2.localPickerSelectButton);
        if (!Utils.isNullOrEmpty(title)) {
            select.setText(title);
        }
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the live selected list, possibly empty, before the picker is
                // dismissed.
                if (selectionListener != null) {
                    selectionListener.onSelected(selected);
                }
                dismissPicker();
            }
        });
        loadEntries();
    }

    /**
     * When nested, dismissing the hosting DialogFragment closes every stacked folder picker at
     * once.
     */
    public void dismissPicker() {
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
        } else {
            dismiss();
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Only affects the listing if set before onViewCreated runs.
     */
    public void setPath(String currentPath) {
        this.currentPath = currentPath;
    }


    /**
     * Receives the ticked entries when the select button is pressed.
     */
    public interface SelectionListener {
        void onSelected(List<Metadata> selected);
    }
}
