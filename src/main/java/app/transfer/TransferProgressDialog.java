/*
 * Modal progress dialog for the transfer queue, built on first show() and reused until dismiss().
 * TransferManager pushes updates through update(), which rewrites the title, endpoints, file name,
 * percent bar, estimated time left, speed and byte counts from the item's TransferProgress. Speed
 * sampling state is stored back into that progress object, so it persists across calls. Cancel and
 * the first Back press cancel every queued item; the positive button only hides the dialog while
 * transfers go on.
 */
package app.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.backup.BackupTask;
import app.common.LayoutIds;
import app.common.ResourceIdsPrimary;
import app.common.ViewIds2;
import app.prefs.IconMapper;
import app.sync.SyncTransferJob;
import app.util.Utils;

import com.alrinex.fileexplorer.ServerInfo;

import app.client.TransferProgress;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransferProgressDialog  {

    private final android.content.Context context;

    /**
     * Null before the first show() and again after dismiss(); update() treats null as "not
     * visible" and does nothing.
     */
    private android.app.AlertDialog dialog;
    /**
     * The inflated content is kept so that update() can find its child views on each call.
     */
    private View view;

    public TransferProgressDialog(Context context) {
        this.context = context;
    }

    private void onCancelClicked() {
        TransferManager.getInstance().cancelAll();
        dismiss();
    }

    /**
     * This only hides the dialog and leaves the queue running.
     */
    private void onConfirmClicked() {
        dismiss();
    }

    public void dismiss() {
        try {
            // The dialog unregisters from the manager first, so no further update() calls arrive
            // even if closing the window throws. A failure is logged, not rethrown.
            TransferManager.getInstance().setProgressDialog(null);
            if(dialog != null) {
                dialog.cancel();
                dialog.dismiss();
            }
            dialog = null;
        }
        catch(Exception e) {
            Utils.logThrowable(e);
        }
    }

    public void show() {

        if(dialog == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // The content is inflated without a parent because AlertDialog attaches it through
            // setView.
            view = inflater.inflate(LayoutIds.transferProgressDialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(ResourceIdsPrimary.transferTitle)
                    .setView(view)
                    .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onCancelClicked();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode,
                                             KeyEvent event) {
                            // Only the first Back event cancels, so a held key does not cancel
                            // repeatedly. Returning false lets the dialog still act on the key.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getRepeatCount() == 0) {
                                    onCancelClicked();
                                }
                            }
                            return false; //to continue the event further
                        }
                    });
            builder.setPositiveButton(ResourceIdsPrimary.dismissLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onConfirmClicked();
                }
            });

            dialog = builder.create();
            // Touches outside the dialog are ignored, so it closes only through its buttons, Back
            // or dismiss().
            dialog.setCanceledOnTouchOutside(false);
        }

        dialog.show();

        // The first active item is shown at once rather than after the next throttled update; with
        // no active items, the fields keep their previous contents.
        List<TransferItem> items = TransferManager.getInstance().getActiveItems();
        if(items.size() > 0) {
            update(items.get(0));
        }

        //Keep screen on
        Window w = dialog.getWindow();
        if(w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void update(TransferItem item) {

        if(dialog == null)
            return;

        TransferProgress progress = item.getProgress();

        //Title
        if(item.getState() == TransferItem.State.Waiting) {
            dialog.setTitle(ResourceIdsPrimary.waitingTitle);
        }
        else {

            String title;
            if(item instanceof SyncTransferJob) {
                title = context.getString(ResourceIdsPrimary.syncTitle);
            }
            else if(item instanceof BackupTask) {
                title = context.getString(ResourceIdsPrimary.backupTitle);
            }
            else if(item instanceof TransferTask2) {
                title = context.getString(ResourceIdsPrimary.taskTitle);
            }
            else {
                title = context.getString(ResourceIdsPrimary.transferTitle);
            }
            // The title becomes the type label, the count and a singular or plural word, for
            // example label, 1 and the singular word when one file is counted.
            if (progress.fileCount > 0) {
                String s = (progress.fileCount == 1) ?
                        context.getString(ResourceIdsPrimary.fileSingular) :
                        context.getString(ResourceIdsPrimary.filePlural);
                title = String.format(Locale.getDefault(), "%s %d %s", title, progress.fileCount, s);
            }

            dialog.setTitle(title);
        }

        //Source
        ServerInfo server = item.getSourceServer();
        if(server != null) {
            ImageView icon = view.findViewById(ViewIds2.sourceIcon);
            icon.setImageResource(IconMapper.getServerLabelRes(context, server));

            TextView label = view.findViewById(ViewIds2.sourceName);
            label.setText(server.getName());
        }

        //Destination
        server = item.getDestinationServer();
        if(server != null) {
            ImageView icon = view.findViewById(ViewIds2.destinationIcon);
            icon.setImageResource(IconMapper.getServerLabelRes(context, server));

            TextView label = view.findViewById(ViewIds2.destinationName);
            label.setText(server.getName());
        }

        //File name
        TextView filename = view.findViewById(ViewIds2.currentFileName);
        if(progress.currentFile != null) {
            filename.setText(progress.currentFile.getName());
        }

        //Progress bar
        ProgressBar progressbar = view.findViewById(ViewIds2.progressBar);
        // The percentage is computed in double to avoid long overflow, for example 250 of 1000
        // bytes gives 25. With a zero total the bar shows 0 rather than dividing by zero.
        if(progress.totalBytes == 0)
            progressbar.setProgress(0);
        else
            progressbar.setProgress((int)((double)progress.transferredBytes * 100 / progress.totalBytes));

        //eta
        TextView eta_label = view.findViewById(ViewIds2.etaText);
        // There is no estimate until a start time is recorded and at least one byte has moved.
        if(progress.startTime > 0 && progress.transferredBytes > 0) {
            long now = new Date().getTime();
            long elapsed = (now - progress.startTime) / 1000;
            // Remaining time is the elapsed seconds per byte times the bytes left. For example, 10
            // s for 200 of 1000 bytes gives 10 / 200 * 800 = 40 s.
            long eta = (long) (((double)elapsed / progress.transferredBytes) * (progress.totalBytes - progress.transferredBytes));

            // For example, 130 s splits into 2 minutes and 10 seconds.
            long minutes = eta / 60;
            long seconds = eta % 60;

            String etaStr = context.getResources().getString(ResourceIdsPrimary.etaPrefix);
            String min = context.getResources().getString(ResourceIdsPrimary.minutesSuffix);
            String sec = context.getResources().getString(ResourceIdsPrimary.secondsSuffix);
            if(minutes > 0)
                etaStr += " " + minutes + min + " " + seconds + sec;
            else
                etaStr += " " + seconds + " " + sec;

            //Current speed
            if(elapsed > 0) {

                String fileName = progress.currentFile != null ? progress.currentFile.getName() : null;
                boolean sameFile = fileName != null && fileName.equals(progress.lastSampleFile);
                // When the file changes, or when there is no earlier sample, this call only
                // records a fresh baseline: speed resets to 0 and no speed text is added this
                // time.
                if(!sameFile || progress.lastSampleTime <= 0 || progress.lastSampleBytes <= 0) {
                    progress.lastSampleTime = now;
                    progress.lastSampleBytes = progress.transferredBytes;
                    progress.currentSpeed = 0;
                    progress.lastSampleFile = fileName;
                }
                else {

                    // These are the bytes and milliseconds since the stored sample.
                    long delim = progress.transferredBytes - progress.lastSampleBytes;
                    long lintval = now - progress.lastSampleTime;

                    // Resample the speed at most once per second
                    if(now - progress.lastSampleTime >= 1000 || progress.currentSpeed <= 0) {

                        // Bytes per second, for example 500000 bytes over 2000 ms gives 250000. A
                        // zero or negative delta gives 0.
                        if(lintval > 0 && delim > 0)
                            progress.currentSpeed = 1000 * delim / lintval;
                        else
                            progress.currentSpeed = 0;

                        // The baseline moves only when the speed is resampled, so calls within the
                        // same second show the last stored speed.
                        progress.lastSampleTime = now;
                        progress.lastSampleBytes = progress.transferredBytes;
                        progress.lastSampleFile = fileName;
                    }

                    String s = Utils.formatFileSize(progress.currentSpeed);

                    String speed = s + "/s";
                    etaStr += " (" + speed + " )";
                }
            }

            eta_label.setText(etaStr);
        }
        else {
            // This is shown before the first byte moves or when no start time is recorded.
            eta_label.setText(ResourceIdsPrimary.etaUnknown);
        }

        //File
        TextView file_label = view.findViewById(ViewIds2.fileCountText);

        // itemIndex is shown as it is. The byte counts are appended whenever the total is
        // non-negative, including zero.
        if(progress.fileCount > 0) {
            // itemIndex is already the 1-based number of the current file.
            String fileStr = context.getResources().getString(ResourceIdsPrimary.fileLabelPrefix) + " " + progress.itemIndex;
            if(progress.totalBytes >= 0) {
                fileStr += " (" + Utils.formatFileSize(progress.transferredBytes) + "/" + Utils.formatFileSize(progress.totalBytes) + ")";
            }
            file_label.setText(fileStr);
        }
    }
}
