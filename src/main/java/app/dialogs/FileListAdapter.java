/*
 * Binds a list of FavoriteItem objects to list rows, one row per item showing an icon, the item
 * name and its server's name. setItems installs the list, and the BaseAdapter callbacks index it
 * by position.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.browse.FavoriteItem;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.IconMapper;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount returns 0 before setItems is called.
     */
    private List<FavoriteItem> items = new ArrayList<FavoriteItem>();

    private Context context;

    public FileListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list itself, not a copy, and notifies no observers; FavoritesDialog sets
     * items before attaching the adapter.
     */
    public void setItems(List<FavoriteItem> items) {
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
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a row only when no recycled view is given; recycled rows are fully rebound
        // below.
        if (null == view) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(StringIds.favoriteItemLayout, viewGroup, false);
        }

        FavoriteItem favoriteItem = items.get(i);
        Metadata item = favoriteItem.getMetadata();
        ServerInfo svr = favoriteItem.getServerInfo();

        ImageView iv = view.findViewById(ViewIds2.favoriteIcon);
        // The icon is chosen from both the server and the item metadata through IconMapper.
        iv.setImageResource(IconMapper.getServerIcon(svr, item));

        TextView title = view.findViewById(ViewIds2.favoriteTitle);
        title.setText(item.getName());

        TextView subTitle = view.findViewById(ViewIds2.favoriteSubtitle);
        subTitle.setText(svr.getName());

        return view;
    }
}
