/*
 * Dialog that lists all backup infos followed by all auto-sync jobs, keeps the list current and
 * opens the matching settings dialog for a tapped row. onViewCreated loads the items, binds them
 * to a TaskListAdapter, wires the click and toolbar handlers and then starts a Timer. Each timer
 * tick hops to the UI thread and reloads the list from the stores. The items field is shared by
 * the refresh task and the click handler, so a tapped position indexes the same list the adapter
 * shows. onDestroy stops the timer and sets a flag that keeps already queued refreshes from
 * touching the adapter.
 */
package app.backup2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.backup.BackupInfo;
import app.backup.BackupRepository;
import app.backup.TaskDialogFragment;
import app.common.ResourceIdsSecondary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.AppHelper;
import app.sync.SyncDao;
import app.sync.SyncJob;
import app.sync.TransferDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SyncListFragment extends DialogFragment {
    private TaskListAdapter adapter;
    private List<Object> items = new ArrayList<>();
    private Timer refreshTimer;
    private boolean destroyed;

    /**
     * Backups go first, then sync jobs: with two backups and one sync job, positions 0 and 1 are
     * backups and position 2 is the job. Empty stores give an empty list.
     */
    private List<Object> loadItems() {
        List<Object> items = new ArrayList<>();
        Context context = requireContext();
        BackupRepository backupRepository = new BackupRepository(context);
        List<BackupInfo> backupInfos = backupRepository.getAllBackupInfos();
        if (backupInfos.size() > 0) {
            items.addAll(backupInfos);
        }

        SyncDao syncDao = new SyncDao(context);
        List<SyncJob> syncJobs = syncDao.getAutoSyncs();
        if (syncJobs.size() > 0) {
            items.addAll(syncJobs);
        }
        return items;
    }

    private void startRefresh() {
        refreshTimer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Timer runs its task on a background thread, so the reload and adapter update are
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A runnable posted just before cancel() can still run after destruction;
                        // the flag makes it do nothing.
                        if (!destroyed) {
                            // The field is reassigned, not only the adapter, so the click handler
                            // indexes the freshly loaded list.
                            items = loadItems();
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };

        // Reload the list after 10 seconds, then every 20 seconds
        refreshTimer.schedule(task, 10000, 20000);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        return inflater.inflate(StringIds.taskListFragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.destroyed = true;
        // cancel() stops future ticks; it does not withdraw a runnable already posted, which is
        // why destroyed is set too.
        this.refreshTimer.cancel();
    }

    private void showBackupSettings(BackupInfo backupInfo) {
        TaskDialogFragment f = new TaskDialogFragment(backupInfo.localMetadata);
        f.setTask(backupInfo);
        // On displays that are not large the dialog gets the normal style with a custom theme;
        // large displays keep the default dialog style.
        if (!AppHelper.isLargeDisplay(getContext())) {
            f.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogStyle);
        }
        f.show(getParentFragmentManager(), "BackupSettingsFragment");
    }

    private void showSyncSettings(SyncJob syncJob) {
        // The second argument is passed as null here.
        TransferDialogFragment f = new TransferDialogFragment(syncJob, null);
        if (!AppHelper.isLargeDisplay(getContext())) {
            f.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogStyle);
        }
        f.show(getParentFragmentManager(), "SyncSettingFragment");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        items = loadItems();
        adapter = new TaskListAdapter(requireContext());
        adapter.setItems(items);

        ListView listView = view.findViewById(ViewIds2.viewList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the fragment's items rather than the adapter's, which stay in step because
                // both hold the same list reference.
                Object item = items.get(position);
                if (item instanceof BackupInfo) {
                    BackupInfo backupInfo = (BackupInfo) item;
                    showBackupSettings(backupInfo);
                } else if (item instanceof SyncJob) {
                    SyncJob syncJob = (SyncJob) item;
                    showSyncSettings(syncJob);
                }
            }
        });

        Toolbar toolbar = view.findViewById(ViewIds2.viewToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar navigation button closes this dialog.
                SyncListFragment.this.dismiss();
            }
        });

        // Started last because the timer task uses the adapter created above.
        startRefresh();
    }
}
