/*
 * Polls local files for changes and hands each changed file to a callback on a background job.
 * watch adds a WatchedFile under its path and, on the first call, starts a Timer that calls
 * checkForUpdates every 3 seconds. Each pass compares the file's current length and modification
 * time with the last snapshot. A callback that returns false rolls the snapshot back, so the
 * change is seen again on the next pass, and after three such failures that watcher is dropped.
 * stop cancels the timer, runs one last pass and then forgets every path.
 */
package app.storage;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.BackgroundService;

import app.prefs.BackgroundTasks;
import app.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FileWatcher {

    /**
     * Returning false marks the update as failed, which rolls back the snapshot and counts toward
     * the three-failure limit.
     */
    public interface UpdateCallback {
        public boolean update(String path, ServerInfo info, Metadata metadata);
    }

    class WatchedFile {
        private String path;
        private long lastModified;
        private long length;
        private long prevLength;
        private long prevModified;
        private UpdateCallback callback;
        private ServerInfo info;
        private Metadata metadata;
        /**
         * Counts callbacks that returned false; at 3 the watcher removes itself from its path's
         * list.
         */
        private int failCount;

        public WatchedFile(String path, ServerInfo info, Metadata metadata, UpdateCallback callback) {
            this.path = path;
            this.callback = callback;
            this.info = info;
            this.metadata = metadata;
            failCount = 0;
            snapshot();
        }

        /**
         * File.length and File.lastModified return 0 for a missing file, so a deleted file looks
         * changed unless it was already 0.
         */
        private void snapshot() {
            try {
                File f = new File(this.path);
                this.length = f.length();
                this.lastModified = f.lastModified();
            } catch(Exception e) {
                this.lastModified = 0;
            }
        }

        /**
         * Saves the current snapshot as the previous one before taking a new snapshot, so rollback
         * can restore it.
         */
        public boolean hasChanged() {
            prevLength = length;
            prevModified = lastModified;
            snapshot();
            return ((prevLength != length) || (prevModified != lastModified));
        }

        public void rollback() {
            length = prevLength;
            lastModified = prevModified;
        }
    }

    private static FileWatcher instance = null;

    /**
     * One path can have several watchers, each with its own callback and snapshot; both the map
     * and each list are locked when changed.
     */
    private HashMap<String, List<WatchedFile>> watchedFiles = new HashMap<>();

    private Timer timer = null;
    /**
     * checking stays true while runningJobs is above 0, and timer passes are skipped during that
     * time.
     */
    private boolean checking = false;
    private int runningJobs = 0;

    public static FileWatcher getInstance() {
        if (instance == null) {
            instance = new FileWatcher();
        }
        return instance;
    }

    /* Watch file */
    public void watch(String path, ServerInfo info, Metadata metadata, UpdateCallback callback) {
        List<WatchedFile> list = null;
        synchronized (watchedFiles) {
            if(watchedFiles.containsKey(path)) {
                list = watchedFiles.get(path);
            }
            if(list == null) {
                list = new ArrayList<>();
            }
            synchronized (list) {
                list.add(new WatchedFile(path, info, metadata, callback));
            }
            watchedFiles.put(path, list);
        }
        // Only the first watch after a stop starts a timer: the first check comes after 3000 ms,
        // then one every 3000 ms.
        if(timer == null) {
            BackgroundService.streamingActive = true;

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkForUpdates();
                }
            }, 3000, 3000);
        }
    }

    /* Stop watching */
    public void stop() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        BackgroundService.streamingActive = false;

        // synch files one time
        checkAllFiles();
        // The final pass above may still have jobs queued; they hold their own list references, so
        // clearing the map does not cancel them.
        synchronized (watchedFiles) {
            watchedFiles.clear();
        }
    }


    private void checkForUpdates() {
        synchronized (this) {
            // Only the flag is read under the lock; the pass itself runs outside it.
            if(checking) return;
        }
        checkAllFiles();
    }

    private void checkAllFiles() {
        List<Map.Entry<String, List<WatchedFile>>> entries;
        synchronized (watchedFiles) {
            // Iterates over a copy of the entries so that watch can add paths while the pass is
            // running.
            entries = new ArrayList<>(watchedFiles.entrySet());
        }
        for(Map.Entry<String, List<WatchedFile>> entry : entries) {
            String path = entry.getKey();
            List<WatchedFile> files = entry.getValue();
            if(files == null) continue;

            synchronized (files) {
                for(int i = 0; i < files.size(); i++) {
                    WatchedFile f = files.get(i);
                    if(f == null || f.path == null) continue;
                    if(f.hasChanged()) {
                        UpdateCallback callback = f.callback;
                        synchronized (this) {
                            runningJobs++;
                            checking = true;
                        }
                        // The counter is raised before the job is queued, so checking is already
                        // true when the next timer tick arrives.
                        BackgroundTasks.runJob(() -> runCallback(callback, path, f , files));
                    }
                }
            }
        }
    }

    private void runCallback(UpdateCallback callback, String path, WatchedFile f, List<WatchedFile> files) {
        try {
            // If update throws, the new snapshot is kept and failCount is unchanged, so that
            // change is not retried.
            if (!callback.update(path, f.info, f.metadata)) {
                f.rollback();
                f.failCount += 1;
                if (f.failCount >= 3) {
                    Utils.logDebug("Too many update failed, stop file udpate checking");
                    synchronized (files) {
                        files.remove(f);
                    }
                }
            }
        } catch(Exception e) {
            // Errors are ignored; the flag is reset below
        } finally {
            // The finally block lowers the counter on every outcome, so a failing callback cannot
            // leave timer checks blocked.
            synchronized (this) {
                runningJobs--;
                checking = runningJobs > 0;
            }
        }
    }

}
