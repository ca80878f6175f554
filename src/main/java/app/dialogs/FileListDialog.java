/*
 * Lets the user browse a server's folders and pick the folder being listed, reporting server and
 * folder to a PickListener. The caller sets serverInfo, metadata, an optional title and the
 * listener, then shows the dialog; onViewCreated wires the buttons and calls loadFiles. loadFiles
 * checks storage permission or a Samba login and then asks a FileClient for the listing.
 * handleLoadResult filters and sorts the entries into the adapter, or reacts to errors with a
 * login prompt, a storage access fallback or a message. Tapping a folder stacks a new
 * FileListDialog for it through the chosen fragment manager.
 */
package app.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.browse.FavoriteItem;
import app.browse.FavoritesDatabase;
import app.common.AppConstants;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds2;
import app.common.ResourceIdsPrimary;
import androidx.preference.PreferenceFragmentCompat;
import app.drive.ProviderException;
import app.client.FileClient;
import app.client.Handler2;
import app.client.MetadataHelper;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.storage.ServerRepository;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileListDialog extends DialogFragment {
    
    /**
     * Receives the server and the folder shown in this dialog when Select is pressed.
     */
    public interface PickListener {
        void onFilePicked(ServerInfo serv, Metadata metadata);
    }

    /**
     * The folder this dialog lists and the one reported on Select. The storage access fallback in
     * handleLoadResult can replace it with that server's root.
     */
    private Metadata metadata;

    /**
     * Replaced together with metadata on that fallback. The credentials dialog also writes
     * temporary and saved login extras into it.
     */
    private ServerInfo serverInfo;

    /**
     * Set in onViewCreated, so openSubfolder and the back button depend on the view having been
     * created.
     */
    private FragmentManager fragmentManager;

    private ServerFileAdapter adapter;

    /**
     * Entries from the last successful listing after filtering; click positions index into it, so
     * it must match the rows the adapter shows.
     */
    private List<Metadata> items = new ArrayList<Metadata>();

    /**
     * Handed on to every subfolder dialog, so a pick at any depth reaches the same receiver.
     */
    private PickListener listener;

    /**
     * Null shows the default picker title; it is copied to subfolder dialogs too.
     */
    private String title;

    /**
     * Registered while the fragment is constructed, since launchers must be registered before the
     * fragment is created. A grant reloads the current folder; a denial leaves the list empty.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean result) {
                            if (result) {
                                loadFiles(metadata);
                            }
                        }
                    });

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void showManageStorageDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(ResourceIdsPrimary.manageStorageTitle)
                .setMessage(ResourceIdsPrimary.manageStorageMessage)
                .setPositiveButton(ResourceIdsPrimary.openSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + getContext().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    /**
     * The empty constructor lets the framework recreate the dialog. A recreated instance has null
     * metadata, so loadFiles returns without listing.
     */
    public FileListDialog() {
    }
    
    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // A window feature must be requested before content is added, so it is done on the freshly
        // built dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        
        return dialog;
    }
    
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.fileListLayout, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = requireContext();
        
        // Setup title
        TextView titleText = view.findViewById(ViewIds2.titleText);
        if (title == null) {
            titleText.setText(ResourceIdsPrimary.defaultPickerTitle);
        } else {
            titleText.setText(title);
        }
        
        // Set fragment manager
        if (getParentFragment() instanceof PreferenceFragmentCompat) {
            fragmentManager = getChildFragmentManager();
        } else {
            if (getParentFragment() instanceof DialogFragment) {
                fragmentManager = getFragmentManager();
            } else {
                fragmentManager = getChildFragmentManager();
            }
        }
        
        // Setup list view
        final ListView list = view.findViewById(ViewIds2.listView);
        ServerFileAdapter adapter = new ServerFileAdapter(context, serverInfo);
        list.setAdapter(adapter);
        this.adapter = adapter;
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only folder entries respond; taps on other entries are ignored.
                Metadata metadata = items.get(position);
                
                if (metadata.isFolder()) {
                    openSubfolder(serverInfo, metadata);
                }
            }
        });
        
        // Setup back button
        ImageButton backButton = (ImageButton) view.findViewById(ViewIds2.backButton);
        // The back button is only hidden on TVs and tablets; its click handler is still set.
        if (AppHelper.isTvOrTablet(context)) {
            backButton.setVisibility(View.GONE);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This follows the same manager choice: nested under a dialog fragment it pops
                // this level, returning to the parent folder; otherwise it closes this dialog.
                if (getParentFragment() instanceof PreferenceFragmentCompat) {
                    dismiss();
                } else {
                    if (getParentFragment() instanceof DialogFragment) {
                        fragmentManager.popBackStack();
                    } else {
                        dismiss();
                    }
                }
            }
        });
        
        // Setup new folder button
        ImageButton newFolderButton = view.findViewById(ViewIds2.newFolderButton);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewFolderDialog();
            }
        });
        
        // Setup cancel button
        Button cancelButton = view.findViewById(ViewIds2.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragment() instanceof PreferenceFragmentCompat) {
                    dismiss();
                } else {
                    // Under a dialog fragment the parent is dismissed, which closes the whole
                    // picker with every stacked level.
                    if (getParentFragment() instanceof DialogFragment) {
                        ((DialogFragment) getParentFragment()).dismiss();
                    } else {
                        dismiss();
                    }
                }
            }
        });
        
        // Setup select button
        Button selectButton = view.findViewById(ViewIds2.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener gets the folder being listed, not a tapped entry.
                    listener.onFilePicked(serverInfo, metadata);
                }
                
                // Remember the picked location among the recent picker entries
                FavoritesDatabase db = new FavoritesDatabase(getContext());
                List<FavoriteItem> entries = db.listFavorites(FavoriteItem.Category.RecentsOnPicker);
                boolean insertable = true;
                for (FavoriteItem item : entries) {
                    // A pick whose server and folder both equal an existing recent entry is not
                    // inserted again, and the list is left as it is.
                    if (serverInfo.equals(item.getServerInfo()) && metadata.equals(item.getMetadata())) {
                        insertable = false;
                        break;
                    }
                }
                if (insertable) {
                    // Only the first two entries are kept before inserting, so at most three
                    // remain. For example, with five entries, indexes 2 to 4 are deleted and the
                    // new one makes three. Which two survive depends on the order listFavorites
                    // returns.
                    if (entries.size() > 2) {
                        List<FavoriteItem> toBeRemoved = new ArrayList<>();
                        for (int i = 2; i < entries.size(); i++) {
                            toBeRemoved.add(entries.get(i));
                        }
                        db.deleteFavorites(toBeRemoved);
                    }
                    db.insertEntry(metadata, serverInfo, FavoriteItem.Category.RecentsOnPicker);
                }
                
                if (getParentFragment() instanceof PreferenceFragmentCompat) {
                    dismiss();
                } else {
                    if (getParentFragment() instanceof DialogFragment) {
                        ((DialogFragment) getParentFragment()).dismiss();
                    } else {
                        dismiss();
                    }
                }
            }
        });
        
        // First listing, of the folder given by setMetadata.
        loadFiles(metadata);
    }

    public void showProgress() {
        // Returns quietly without a view, so a result that comes back after the view is gone does
        // not fail here.
        View view = getView();
        if (view == null) {
            return;
        }
        
        final ProgressBar progress = view.findViewById(ViewIds2.progressBar);
        if (progress != null && progress.getVisibility() != View.VISIBLE) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        View view = getView();
        if (view == null) {
            return;
        }
        
        final ProgressBar progress = view.findViewById(ViewIds2.progressBar);
        if (progress != null && progress.getVisibility() != View.GONE) {
            progress.setVisibility(View.GONE);
        }
    }

    private void promptCredentials() {
        // A plain prompt with no error line; OK lists the current folder again.
        showCredentialsDialog(this, serverInfo, null, () -> loadFiles(metadata));
    }

    /**
     * With a null result the message line is hidden, which is the plain prompt. With an error its
     * message is shown above the fields. OK stores the login in serverInfo, then posts retry; the
     * folder browser asks the same way when its listing fails to log in.
     */
    public static void showCredentialsDialog(Fragment host, ServerInfo serverInfo, ProviderException result, Runnable retry) {
        View view = host.getLayoutInflater().inflate(StringIds.credentialsLayout, null);

        // Setup error message text view
        TextView messageText = (TextView) view.findViewById(ViewIds2.messageText);
        if (result != null) {
            messageText.setText(result.getMessage());
        } else {
            messageText.setVisibility(View.GONE);
        }

        // Remember password check box
        final CheckBox rememeberCheckBox = (CheckBox) view.findViewById(ViewIds2.rememberCheckBox);
        // getString only tests whether the flag was ever stored. If not, the checkbox keeps its
        // layout default; otherwise it takes the boolean value.
        Object rememberPwdOb = serverInfo.getString("REMEMBER PASSWORD");
        if (rememberPwdOb != null) {
            rememeberCheckBox.setChecked(serverInfo.getBoolean("REMEMBER PASSWORD"));
        }

        // Setup user name text edit
        final EditText userNameText = (EditText) view.findViewById(ViewIds2.usernameInput);
        userNameText.setHint(ResourceIdsPrimary.userNameHint);
        userNameText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // A temporary login from this session wins over the saved one, so after a failed attempt
        // the prompt shows what was just typed.
        String userName = serverInfo.getExtras().get("SMB_TEMP_LOGIN_NAME_KEY");
        if (userName == null) {
            userName = serverInfo.getExtras().get("SMB_USER_NAME_KEY");
        }
        if (userName != null) {
            userNameText.setText(userName);
        }

        // Setup password text edit
        final EditText passwordText = (EditText) view.findViewById(ViewIds2.passwordInput);
        passwordText.setHint(ResourceIdsPrimary.passwordHint);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        String password = serverInfo.getExtras().get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (password == null) {
            password = serverInfo.getExtras().get("SMB_PASSWORD_KEY");
        }
        if (password != null) {
            passwordText.setText(password);
        }

        final AlertDialog dialog = new AlertDialog.Builder(host.getActivity())
                .setTitle(ResourceIdsPrimary.loginTitle)
                .setView(view)
                .setPositiveButton(ResourceIdsPrimary.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInteface, int which) {
                        final String userName = userNameText.getText().toString();
                        final String password = passwordText.getText().toString();

                        ServerInfo servInfo = serverInfo;

                        boolean saveLogin = rememeberCheckBox.isChecked();
                        // Ticking the box saves the login into serverInfo and persists it through
                        // ServerRepository. The temporary keys are set either way, and loadFiles
                        // treats their presence as a login on hand. So the retry lists at once,
                        // even when both fields were left empty.
                        if (saveLogin) {
                            servInfo.getExtras().put("SMB_USER_NAME_KEY", userName);
                            servInfo.getExtras().put("SMB_PASSWORD_KEY", password);

                            servInfo.put("REMEMBER PASSWORD", "true");

                            ServerRepository repository = new ServerRepository(host.getContext());
                            repository.updateServer(servInfo);
                        }

                        servInfo.getExtras().put("SMB_TEMP_LOGIN_NAME_KEY", userName);
                        servInfo.getExtras().put("SMB_TEMP_LOGIN_PASSWD_KEY", password);

                        final EditText dummy = userNameText;
                        // Posting to the field's view defers retry until after this click handler
                        // returns, on the main thread.
                        dummy.post(retry);

                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialg, int which) {
                    }
                }).create();

        userNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        dialog.show();
    }

    private void handleLoadResult(Handler2.OperationStatus status, Object result, final Metadata metadata) {
        // Every callback hides progress first, so each path ends without the spinner. Any
        // exception is logged and the list stays as it was.
        this.hideProgress();
        try {
            if (status == Handler2.OperationStatus.Successed) {
                // A success whose result is not a List changes nothing.
                if(result != null && result instanceof List) {
                    List<Metadata> items = (List<Metadata>) result;

                    List<Metadata> tmp = new ArrayList<>();
                    // Hidden entries are dropped unless the show-hidden preference is on. The
                    // filtered copy is then sorted by name, ascending.
                    boolean showHidden = AppPreferences.isShowHiddenFiles(getContext());
                    if (showHidden) {
                        tmp.addAll(items);
                    } else {
                        for (Metadata item : items) {
                            if (!item.isHidden()) {
                                tmp.add(item);
                            }
                        }
                    }
                    items = tmp;

                    // The same list goes to this.items and the adapter, keeping click positions in
                    // step with rows.
                    this.items = items;
                    AppHelper.parallelSort(items,
                            AppConstants.SortField.SortByName,
                            AppConstants.SortOrder.SortOrderAscending);

                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();

                    // reset input focus
                    if (getView() != null) {
                        ListView list = (ListView) getView().findViewById(ViewIds2.listView);
                        list.requestFocus();
                    }
                }
            } else {
                if (result == null) {
                    Toast.makeText(getActivity(), ResourceIdsPrimary.unknownError, Toast.LENGTH_LONG).show();
                } else {
                    if (result instanceof ProviderException) {
                        ProviderException res = (ProviderException) result;
                        if (res.getErrorCode() == 3) {
                            // Login required
                            showCredentialsDialog(this, serverInfo, (ProviderException) result, () -> loadFiles(metadata));
                            return;
                        } else if (res.getErrorCode() == 12001) {
                            // Retry through the storage access server registered for this path
                            String pathKey = "SAF_Storage~" + this.metadata.getPath();
                            ServerRepository repository = new ServerRepository(requireContext());
                            ServerInfo server = repository.getServerInfo(pathKey);
                            if (isSafStorage(server)) {
                                this.serverInfo = server;
                                Metadata meta = (Metadata) MetadataHelper.getFileClient(getContext(), server).getRoot().value;
                                this.metadata = meta;
                                loadFiles(this.metadata);
                            }
                            return;
                        }
                    }

                    // Other failures show the exception's message in an error dialog, or the
                    // unknown error text when it is null or empty.
                    String errMsg = ((Exception) result).getMessage();
                    if (Utils.isNullOrEmpty(errMsg)) {
                        errMsg = this.getString(ResourceIdsPrimary.unknownError);
                    }
                    String title = getResources().getString(ResourceIdsPrimary.errorTitle);
                    Utils.showDialogAsync(requireContext(), title, errMsg);
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    private void showNewFolderDialog() {
        // Creates the typed name inside the listed folder through its own FileClient. Success
        // reloads the listing so the new folder appears; each outcome shows a short toast.
        View view = LayoutInflater.from(getActivity()).inflate(StringIds.newFolderLayout, null);

        final EditText folderNameText = (EditText) view.findViewById(ViewIds2.folderNameInput);
        folderNameText.setHint(ResourceIdsPrimary.folderNameHint);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(ResourceIdsPrimary.newFolderTitle)
                .setView(view)
                .setPositiveButton(ResourceIdsPrimary.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String folderName = folderNameText.getText().toString();

                        FileClient client = MetadataHelper.getFileClient(getActivity(), serverInfo, new Handler2() {
                            @Override
                            public void onResult(FileClient client, OperationStatus status_, final Object result) {
                                if (status_ == OperationStatus.Successed) {
                                    String msg = FileListDialog.this.getResources()
                                            .getString(ResourceIdsPrimary.folderCreated);
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                                    loadFiles(metadata);
                                } else if (status_ == OperationStatus.Failed) {
                                    String msg = FileListDialog.this.getResources()
                                            .getString(ResourceIdsPrimary.folderCreateFailed);
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                } else if (status_ == OperationStatus.Cancelled) {
                                    String msg = FileListDialog.this.getResources()
                                            .getString(ResourceIdsPrimary.operationCancelled);
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        client.createFolder6(metadata, folderName);
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        folderNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        dialog.show();
    }

    private boolean isSafStorage(ServerInfo server) {
        // True only when both document URI extras, host and path, are present. Their values are
        // only checked for being non-null.
        Map<String, String> items = server.getExtras();
        String uri = items.get("STORAGE_DOCUMENT_URI_HOST_KEY");
        String uriPath = items.get("STORAGE_DOCUMENT_URI_PATH_KEY");

        return (uri != null && uriPath != null);
    }

    private void loadFiles(final Metadata metadata) {
        // Fills a missing server id and protocol on the folder from serverInfo, then checks access
        // before listing. Local storage needs all-files access on Android 11+ (TVs excepted) or
        // the write permission elsewhere, and Samba needs a login. A failed check starts its
        // prompt and returns; the permission request and login prompt call loadFiles again on
        // success.
        if (metadata == null) {
            return;
        }

        final Context context = requireContext();

        try {
            if (metadata.getServerId() == null) {
                metadata.setServerId(serverInfo.getId());
            }
            if (metadata.getProtocolType() == null) {
                metadata.setProtocolType(serverInfo.getProtocol());
            }

            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeLocal) {
                // Local storage needs file access permission first
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !AppHelper.isTv(context)) {
                    if (!Environment.isExternalStorageManager()) {
                        showManageStorageDialog();
                        return;
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                }
            }

            // Progress is shown before the client is built. handleLoadResult hides it, and the
            // Samba prompt branch hides it itself because no listing starts.
            showProgress();
            FileClient client = MetadataHelper.getFileClient(getActivity(), serverInfo, new Handler2() {
                @Override
                public void onResult(FileClient client, OperationStatus status, final Object result) {
                    handleLoadResult(status, result, metadata);
                }
            });

            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSamba) {
                String tmpUserName = serverInfo.getExtras().get("SMB_TEMP_LOGIN_NAME_KEY");
                String tmpPassword = serverInfo.getExtras().get("SMB_TEMP_LOGIN_PASSWD_KEY");

                String userName = serverInfo.getExtras().get("SMB_USER_NAME_KEY");
                String password = serverInfo.getExtras().get("SMB_PASSWORD_KEY");
                // A prompt appears only when both temporary keys are absent and both saved values
                // are null or empty. For example, a saved user name with an empty password is
                // enough to attempt listing.
                if ((tmpUserName == null && tmpPassword == null) &&
                        (Utils.isNullOrEmpty(userName) &&
                                Utils.isNullOrEmpty(password))) {
                    this.hideProgress();
                    this.promptCredentials();
                    return;
                }
            }

            // The result returns through the Handler2 given above.
            client.listContents(metadata);
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    private void openSubfolder(ServerInfo serverInfo, Metadata metadata) {
        // Stacks a new dialog for the folder in fragmentContainer with the same server, title and
        // listener. This level's list then refuses focus for itself and its rows, so keys act on
        // the new level.
        FileListDialog fileListDialog = new FileListDialog();
        fileListDialog.setServerInfo(serverInfo);
        fileListDialog.setMetadata(metadata);
        fileListDialog.setTitle(title);
        fileListDialog.setListener(listener);
        
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(ViewIds2.fragmentContainer, fileListDialog);
        transaction.addToBackStack(null);
        transaction.commit();
        
        if (getView() != null) {
            ListView list = (ListView) getView().findViewById(ViewIds2.listView);
            list.setFocusable(false);
            list.setFocusableInTouchMode(false);
            list.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public void setServerInfo(ServerInfo serverInfo) {
        // Read from onViewCreated and loadFiles, so it must be set before the dialog is shown.
        this.serverInfo = serverInfo;
    }
    
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
    
    public void setListener(PickListener listener) {
        this.listener = listener;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
}
