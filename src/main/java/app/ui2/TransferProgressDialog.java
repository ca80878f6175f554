/*
 * Shows a modal progress dialog for a file transfer and fills it from a TransferItem's state and
 * its TransferProgress. show() builds the AlertDialog once and reuses it until dismiss() or
 * hideDialog() sets it back to null, after which the next show() inflates a fresh view. update()
 * is meant to be called repeatedly; it refreshes at most once per 100 ms and does nothing while no
 * dialog exists. The Cancel button and the Back key cancel the item given to setListener and hide
 * the dialog, while Hide closes it without cancelling.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.IconMapper;
import app.client.TransferProgress;
import app.transfer.TransferItem;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.Date;

public class TransferProgressDialog {
    /**
     * Null whenever the dialog is not built; show() creates it and dismiss() and hideDialog()
     * clear it.
     */
    private AlertDialog dialog;

    /**
     * Kept so update() can find child views; it still points at the last inflated layout after the
     * dialog is cleared.
     */
    private View dialogView;
    private Context context;

    /**
     * Wall-clock millis of the last accepted update; 0 means none yet and skips the throttle.
     */
    private long lastUpdateTime = 0;

    /**
     * Used only by cancelTransfer(); update() reads the item passed as its own argument instead.
     */
    private TransferItem listener;

    public TransferProgressDialog(Context context) {
        this.context = context;
    }

    public void dismiss() {
        Utils.logDebug("FileTransferProgressDialog dismiss");
        try {
            if (dialog != null) {
                dialog.cancel();
                dialog.dismiss();
            }
            // Cleared even when no dialog existed, so the next show() always builds a new one.
            dialog = null;
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    public void setListener(TransferItem listener) {
        this.listener = listener;
    }

    public void show() {
        try {
                if (dialog == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);

                    // Inflated with a null parent because the AlertDialog supplies the container.
                    dialogView = inflater.inflate(StringIds.transferProgressDialog, null);

                    this.dialog = new AlertDialog.Builder(context)
                            .setTitle(ResourceIdsPrimary.transferDialogTitle)
                            .setView(dialogView)
                            .setPositiveButton(ResourceIdsPrimary.hideButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    hideDialog();
                                }
                            })
                            .setNegativeButton(ResourceIdsPrimary.cancelButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelTransfer();
                                }
                            })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
                                  boolean result = false;
                                  // Only the first event of a held Back key cancels; result stays
                                  // false, so the dialog's own Back handling still runs
                                  // afterwards.
                                  if (keyCode == KeyEvent.KEYCODE_BACK && e.getRepeatCount() == 0) {
                                      cancelTransfer();
                                  }

                                    return result;
                                }
                            })
                            .create();

                    // Taps outside do not close it; it closes through its buttons, Back, or
                    // dismiss().
                    dialog.setCanceledOnTouchOutside(false);
                }

                this.dialog.show();
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    private void cancelTransfer() {
        if (listener != null) {
            listener.cancel();
        }
        // The dialog is hidden even when no listener was set.
        hideDialog();
    }

    private void hideDialog() {
        try {
            if (dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    public void update(TransferItem listener) {
        long currentTimeMillis = new Date().getTime();
        // Calls within 100 ms of the last accepted one are dropped, e.g. after an update at 1000
        // ms a call at 1050 ms returns early and one at 1100 ms runs.
        if (lastUpdateTime > 0 && (currentTimeMillis - lastUpdateTime) < 100) {
            return;
        }

        TransferProgress progress = listener.getProgress();
        // The timestamp is recorded before the null-dialog check, so a call while no dialog exists
        // still counts against the throttle.
        lastUpdateTime = currentTimeMillis;

        if (dialog == null) {
            return;
        }

        if (listener.getState() == TransferItem.State.Waiting) {
            dialog.setTitle("Waiting...");
        } else {
            dialog.setTitle("Loading...");
        }

        // Source server
        ServerInfo sourceServer = listener.getSourceServer();
        if (sourceServer != null) {
            ImageView sourceImage = dialogView.findViewById(ViewIds2.sourceIcon);
            sourceImage.setImageResource(IconMapper.getServerLabelRes(context, sourceServer));

            TextView sourceText = dialogView.findViewById(ViewIds2.sourceName);
            sourceText.setText(sourceServer.getName());
        }

        // Destination server
        ServerInfo destinationServer = listener.getDestinationServer();
        if (destinationServer != null) {
            ImageView destinationImage = dialogView.findViewById(ViewIds2.destinationIcon);
            destinationImage.setImageResource(IconMapper.getServerLabelRes(context, destinationServer));

            TextView destinationText = dialogView.findViewById(ViewIds2.destinationName);
            destinationText.setText(destinationServer.getName());
        }

        // Metadata name
        TextView textViewName = dialogView.findViewById(ViewIds2.fileName);
        Metadata metadata = progress.currentFile;
        if (metadata != null) {
            textViewName.setText(metadata.getName());
        }

        // Progress bar
        ProgressBar progressBar = dialogView.findViewById(ViewIds2.progressBar);
        // A zero total would divide by zero, so the bar shows 0; otherwise it gets
        // transferred*100/total, e.g. 250 of 1000 bytes gives 25.
        if (progress.totalBytes == 0) {
            progressBar.setProgress(0);
        } else {
            progressBar.setProgress((int)(progress.transferredBytes * 100.0 / progress.totalBytes));
        }

        // Estimated time left
        TextView textViewTimeLeft = dialogView.findViewById(ViewIds2.timeLeft);
        // Needs a start time and some bytes moved; until then the estimating text is shown.
        if (progress.startTime > 0 && progress.transferredBytes > 0) {
            Date currTime = new Date();
            long elapsedSeconds = (currTime.getTime() - progress.startTime) / 1000;
            // Remaining seconds are elapsed seconds per byte times bytes left, e.g. 20 s for 400
            // of 1000 bytes gives 20/400*600 = 30 s; elapsed time is truncated to whole seconds
            // first.
            long estimatedTimeSeconds = (long) ((double) elapsedSeconds / progress.transferredBytes
                    * (progress.totalBytes - progress.transferredBytes));

            // E.g. 130 estimated seconds split into 2 minutes and 10 seconds; below 60 only the
            // seconds are shown.
            long estimatedMins = estimatedTimeSeconds / 60;
            long estimatedSecs = estimatedTimeSeconds % 60;

            String remainingText = context.getResources().getString(ResourceIdsPrimary.timeRemaining);
            String minutesText = context.getResources().getString(ResourceIdsPrimary.minutesUnit);
            String secondsText = context.getResources().getString(ResourceIdsPrimary.secondsUnit);

            if (estimatedMins > 0) {
                remainingText = remainingText + " " + estimatedMins + minutesText + " " + estimatedSecs + secondsText;
            } else {
                remainingText = remainingText + " " + estimatedSecs + " " + secondsText;
            }

            // Skipped while elapsedSeconds truncates to 0, which would divide by zero; the rate is
            // whole bytes per second, e.g. 600 bytes over 3 s gives 200.
            if (elapsedSeconds > 0) {
                long bytesPerSecond = progress.transferredBytes / elapsedSeconds;
                String formatted = Utils.formatFileSize(bytesPerSecond);
                remainingText = remainingText + " (" + formatted + "/s" + " )";
            }


            textViewTimeLeft.setText(remainingText);
        } else {
            textViewTimeLeft.setText(ResourceIdsPrimary.estimatingTime);
        }

        // Current file number
        TextView fileProgress = dialogView.findViewById(ViewIds2.fileProgress);
        // The file line is set only when a file count is known; otherwise the view keeps its
        // previous text.
        if (progress.fileCount > 0) {
            String fileProgressText = context.getResources().getString(ResourceIdsPrimary.fileLabel) + " " + progress.itemIndex;

            // Showing size information
            if (progress.totalBytes >= 0) {
                String formattedCurrSize = Utils.formatFileSize(progress.transferredBytes);
                String formattedTotalSize = Utils.formatFileSize(progress.totalBytes);
                fileProgressText = fileProgressText + " (" + formattedCurrSize + "/" + formattedTotalSize + ")";
            }

            fileProgress.setText(fileProgressText);
        }
    }
}
