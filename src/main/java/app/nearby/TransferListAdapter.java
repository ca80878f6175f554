/*
 * Backs the transfer ListView with an in-memory list of FileTransfer objects appended by the
 * dialog. Each row shows an icon and the bare file name, and its progress bar and state text
 * depend on the transfer state.
 */
package app.nearby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.LayoutIds;
import app.common.ResourceIdsPrimary;
import app.common.ViewIds2;
import app.prefs.IconMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class TransferListAdapter extends BaseAdapter {
    private Context context;
    /**
     * getItems returns this live list, which the dialog uses for index lookups.
     */
    private List<FileTransfer> items = new ArrayList<>();

    public TransferListAdapter(Context c) {
        context = c;
    }

    public void addItem(FileTransfer item) {
        items.add(item);
    }

    public List<FileTransfer> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused when possible, so every field the row shows must be set again below.
            convertView = LayoutInflater.from(context).inflate(LayoutIds.nearbyTransferItem, parent, false);
        }

        FileTransfer fileTransfer = items.get(position);
        ((ImageView) convertView.findViewById(ViewIds2.transferIcon)).setImageResource(IconMapper.getFileTypeIcon(fileTransfer.getFileName()));
        ((TextView) convertView.findViewById(ViewIds2.transferName)).setText(FilenameUtils.getName(fileTransfer.getFileName()));
        ProgressBar bar = convertView.findViewById(ViewIds2.transferProgress);
        TextView state = convertView.findViewById(ViewIds2.transferState);
        // Transferring has no branch here, so a reused row keeps its previous bar visibility and
        // text until updateItemProgress sets them.
        if (fileTransfer.getState() == FileTransfer.TransferState.Waiting) {
            bar.setVisibility(View.VISIBLE);
            state.setText(ResourceIdsPrimary.transferWaiting);
        } else if (fileTransfer.getState() == FileTransfer.TransferState.Complete) {
            bar.setVisibility(View.GONE);
            state.setText(ResourceIdsPrimary.transferComplete);
        } else if (fileTransfer.getState() == FileTransfer.TransferState.Failure) {
            bar.setVisibility(View.GONE);
            state.setText(ResourceIdsPrimary.transferFailed);
        }
        return convertView;
    }
}
