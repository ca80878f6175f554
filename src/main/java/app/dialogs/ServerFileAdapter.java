/*
 * Binds the file entries of one server to list rows showing an icon and a name. The server passed
 * to the constructor is fixed and decides how folder icons are chosen. setItems swaps the Metadata
 * list shown, which the BaseAdapter callbacks index by position.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.StringIds;
import app.common.StorageProtocol;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.prefs.IconMapper;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class ServerFileAdapter extends BaseAdapter {

    private final Context context;
    private final ServerInfo server;

    /**
     * Empty until setItems is called, so the list shows no rows.
     */
    private List<Metadata> items = new ArrayList<Metadata>();

    public ServerFileAdapter(Context context, ServerInfo server) {
        this.context = context;
        this.server = server;
    }

    /**
     * Stores the list reference itself and notifies no observers.
     */
    public void setItems(List<Metadata> items) {
        this.items = items;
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
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates only when no recycled row is given; every row is rebound below.
        if (null == view) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(StringIds.fileItemLayout, viewGroup, false);
        }

        Metadata item = this.items.get(i);

        ImageView iv = view.findViewById(ViewIds2.fileIcon);
        // Folders on a local-protocol server get a server-specific icon from IconMapper; folders
        // on any other protocol share the generic folder icon.
        if (item.isFolder()) {
            if (StorageProtocol.ProtocolTypeLocal.equals(this.server.getProtocol())) {
                iv.setImageResource(IconMapper.getServerIcon(this.server, item));
            } else {
                iv.setImageResource(ViewIds.folderIcon);
            }
        } else {
            // Files get an icon chosen from the name alone, whatever the server.
            int resId = IconMapper.getFileTypeIcon(item.getName());
            iv.setImageResource(resId);
        }

        TextView tv = view.findViewById(ViewIds2.fileName);
        tv.setText(item.getName());

        return view;
    }
}
