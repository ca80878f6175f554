/*
 * Supplies the rows of a server-type list: each position maps to an icon and a label, which are
 * bound into a reused or newly inflated item view. The row count and the mapping both depend on
 * AppHelper.isTvOrTablet. There are 13 rows on TV or tablet and 17 elsewhere, and several types
 * sit at different positions in the two lists. getItem and getItemId return the position itself,
 * so a chosen type can only be identified by its index read against the same device check.
 */
package app.dialog3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.ViewIds;
import app.common.ViewIds2;
import app.common.StringIds;
import app.common.ResourceIdsPrimary;

import app.prefs.AppHelper;

public class ServerTypeAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, to resolve two labels from string resources, and for the device check
     * on every getCount and getView call.
     */
    private final Context context;

    public ServerTypeAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the switch in getView. 13 covers cases 0 to 12 of the TV/tablet branch, and
        // 17 covers cases 0 to 16 of the other branch. A larger count would leave rows unbound,
        // showing whatever a recycled view last held.
        if( AppHelper.isTvOrTablet(context) ){
            return 13;
        }
        return 17;
    }

    @Override
    public Object getItem(int position) {
        // Boxes the position as an Integer, since no separate data list backs the adapter.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up both child views by id on every bind, with no holder caching the lookups.
     */
    private void bindItem(View convertView, int image, String text){
        ImageView icon = convertView.findViewById(ViewIds2.serverTypeIcon);
        icon.setImageResource(image);

        TextView label = convertView.findViewById(ViewIds2.serverTypeLabel);
        label.setText(text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is rebound as it is. Only when none is offered is a new one inflated.
        if(v == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null parent, the item root's layout params are not resolved against the list.
            v = inflater.inflate(StringIds.serverTypeItem, null);
        }

        // Positions 0 to 10 are the same in both lists, and from 11 on they differ. For example,
        // 11 is Box here but Dropbox in the other branch, and S3 is 12 here but 15 there. Dropbox,
        // OneDrive and the two resource-labelled types appear only in the longer list.
        if( AppHelper.isTvOrTablet(context) ){
            switch(position){
                case 0:
                    bindItem(v, ViewIds.windowsIcon, "Windows");
                    break;
                case 1:
                    bindItem(v, ViewIds.macosIcon, "macOS");
                    break;
                case 2:
                    bindItem(v, ViewIds.linuxIcon, "Linux");
                    break;
                case 3:
                    bindItem(v, ViewIds.nasIcon, "NAS");
                    break;
                case 4:
                    bindItem(v, ViewIds.redfishIcon, "Redfish");
                    break;
                case 5:
                    bindItem(v, ViewIds.ftpIcon, "FTP");
                    break;
                case 6:
                    bindItem(v, ViewIds.sftpIcon, "SFTP");
                    break;
                case 7:
                    bindItem(v, ViewIds.webdavIcon, "WebDAV");
                    break;
                case 8:
                    bindItem(v, ViewIds.owncloudIcon, "ownCloud");
                    break;
                case 9:
                    bindItem(v, ViewIds.nfsIcon, "NFS");
                    break;
                case 10:
                    bindItem(v, ViewIds.googleDriveIcon, "Google Drive");
                    break;
                case 11:
                    bindItem(v, ViewIds.boxIcon, "Box");
                    break;
                case 12:
                    bindItem(v, ViewIds.s3Icon, "S3");
                    break;
            }
        }else{
            switch(position){
                case 0:
                    bindItem(v, ViewIds.windowsIcon, "Windows");
                    break;
                case 1:
                    bindItem(v, ViewIds.macosIcon, "macOS");
                    break;
                case 2:
                    bindItem(v, ViewIds.linuxIcon, "Linux");
                    break;
                case 3:
                    bindItem(v, ViewIds.nasIcon, "NAS");
                    break;
                case 4:
                    bindItem(v, ViewIds.redfishIcon, "Redfish");
                    break;
                case 5:
                    bindItem(v, ViewIds.ftpIcon, "FTP");
                    break;
                case 6:
                    bindItem(v, ViewIds.sftpIcon, "SFTP");
                    break;
                case 7:
                    bindItem(v, ViewIds.webdavIcon, "WebDAV");
                    break;
                case 8:
                    bindItem(v, ViewIds.owncloudIcon, "ownCloud");
                    break;
                case 9:
                    bindItem(v, ViewIds.nfsIcon, "NFS");
                    break;
                case 10:
                    bindItem(v, ViewIds.googleDriveIcon, "Google Drive");
                    break;
                case 11:
                    // Dropbox and OneDrive at 11 and 12 push Box down to 13 in this list.
                    bindItem(v, ViewIds.dropboxIcon, "Dropbox");
                    break;
                case 12:
                    bindItem(v, ViewIds.onedriveIcon, "OneDrive");
                    break;
                case 13:
                    bindItem(v, ViewIds.boxIcon, "Box");
                    break;
                case 14:
                    // This entry and the one at 16 take their labels from string resources rather
                    // than literals, so their text follows the app's resource configuration.
                    bindItem(v, ViewIds.serverTypeIconAfterBox, context.getString(ResourceIdsPrimary.serverTypeLabelAfterBox));
                    break;
                case 15:
                    bindItem(v, ViewIds.s3Icon, "S3");
                    break;
                case 16:
                    bindItem(v, ViewIds.serverTypeIconAfterS3, context.getString(ResourceIdsPrimary.serverTypeLabelAfterS3));
                    break;
            }
        }

        return v;
    }
}
