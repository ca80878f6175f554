/*
 * Maps files and storage sources to icon and label resource ids from ViewIds. getFileTypeIcon
 * checks a file name against a chain of type tests. getServerIcon picks an icon from the server's
 * protocol and, for Samba, its OS type, falling back to the folder name. getServerLabelRes picks a
 * label, checking external volume ids before it looks at the protocol, and getText resolves a
 * string resource through the given Context.
 */
package app.prefs;

import android.content.Context;

import app.common.StorageProtocol;
import app.common.ViewIds;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

public class IconMapper {

    public static int getFileTypeIcon(String fileName) {
        // The tests run in the written order and the first match wins, so a name that several
        // Utils checks accept gets the earlier icon; a name matching none gets the generic file
        // icon.
        return  (Utils.isPdf(fileName) ? ViewIds.iconFilePdf :
            (Utils.isImage(fileName) ? ViewIds.iconFileImage :
            (Utils.isVideo(fileName) ? ViewIds.iconFileVideo :
            (Utils.isAudio(fileName) ? ViewIds.iconFileAudio :
            (Utils.isText(fileName) ? ViewIds.iconFileText :
            (Utils.isWord(fileName) ? ViewIds.iconFileWord :
            (Utils.isSpreadsheet(fileName) ? ViewIds.iconFileSpreadsheet :
            (Utils.isPresentation(fileName) ? ViewIds.iconFilePresentation :
            (Utils.isKeynote(fileName) ? ViewIds.iconFileKeynote :
            (Utils.isNumbers(fileName) ? ViewIds.iconFileNumbers :
            (Utils.isPages(fileName) ? ViewIds.iconFilePages :
            (Utils.isArchive(fileName) ? ViewIds.iconFileArchive :
            (Utils.isHtml(fileName) ? ViewIds.iconFileHtml :
            (Utils.isEpub(fileName) ? ViewIds.iconFileEpub :
            (Utils.isApk(fileName) ? ViewIds.iconFileApk : ViewIds.iconFileGeneric)))))))))))))));
    }

    public static int getServerIcon(ServerInfo serverInfo, Metadata md) {
        // Samba servers get an icon by OS type: Linux and Unix share one, and any other OS type,
        // Redfish included, gets the plain SMB icon. When no protocol matches, the folder metadata
        // decides: the names Download, Synced, DCIM and Pictures, compared case-sensitively, get
        // their own folder icons and anything else gets the local folder icon. md is read only in
        // that case.
        return (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSamba ?
            (serverInfo.getOsType() == ServerInfo.OsType.Windows ? ViewIds.iconServerWindows :
                (serverInfo.getOsType() == ServerInfo.OsType.Mac ? ViewIds.iconServerMac :
                        (serverInfo.getOsType() == ServerInfo.OsType.Linux || serverInfo.getOsType() == ServerInfo.OsType.Unix ? ViewIds.iconServerLinux : ViewIds.iconServerSmb))) :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeGoogleDrive ? ViewIds.iconServerGoogleDrive :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeDropbox ? ViewIds.iconServerDropbox :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOneDrive ? ViewIds.iconServerOneDrive :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBox ? ViewIds.iconServerBox :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeWebdav ? ViewIds.iconServerWebdav :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOwnCloud ? ViewIds.iconServerOwnCloud :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP ? ViewIds.iconServerFtp :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP ? ViewIds.iconServerSftp :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBaidu ? ViewIds.iconServerBaidu :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeS3 ? ViewIds.iconServerS3 :
            (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeNfs ? ViewIds.iconServerNfs :
                (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeAliyun ? ViewIds.iconServerAliyun :
                    (md.getName().equals("Download") ? ViewIds.iconFolderDownload :
                        (md.getName().equals("Synced") ? ViewIds.iconFolderSynced :
                        (md.getName().equals("DCIM") ? ViewIds.iconFolderDcim :
                        (md.getName().equals("Pictures") ? ViewIds.iconFolderPictures : ViewIds.iconFolderLocal)))))))))))))))));
    }

    public static String getText(Context context, int stringId) {
        return context.getString(stringId);
    }

    public static int getServerLabelRes(Context context, ServerInfo serverInfo) {
        // The default local label stays when a local id is neither FAVORITE nor the camera roll
        // id, and when no protocol below matches.
        int labelRes = ViewIds.labelLocal;
        // External volume ids are checked before the protocol, so such a server is labelled by
        // whether its volume is the removable SD card, whatever protocol it reports.
        if (StorageVolumes.isExternalVolumeId(serverInfo.getId())) {
            if (StorageVolumes.isRemovableVolume(context, serverInfo.getId())) {
                labelRes = ViewIds.labelSdCard;
            } else {
                labelRes = ViewIds.labelExternalStorage;
            }
        } else {
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeLocal) {
                // Ids are compared exactly and case-sensitively.
                if (serverInfo.getId().equals("FAVORITE")) {
                    labelRes = ViewIds.labelFavorite;
                } else if (serverInfo.getId().equals("Local~CameraRoll")) {
                    labelRes = ViewIds.labelCameraRoll;
                }
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeExternalStorage) {
                labelRes = ViewIds.labelExternalStorage;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSamba) {
                // Unlike getServerIcon, Redfish has its own label here; any OS type not listed
                // falls back to the SMB label.
                labelRes = serverInfo.getOsType() == ServerInfo.OsType.Windows ? ViewIds.labelWindows : (serverInfo.getOsType() == ServerInfo.OsType.Mac ? ViewIds.labelMac : (serverInfo.getOsType() == ServerInfo.OsType.Linux || serverInfo.getOsType() == ServerInfo.OsType.Unix ? ViewIds.labelLinux : (serverInfo.getOsType() == ServerInfo.OsType.Redfish ? ViewIds.labelRedfish : ViewIds.labelSmb)));
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeGoogleDrive) {
                labelRes = ViewIds.labelGoogleDrive;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeDropbox) {
                labelRes = ViewIds.labelDropbox;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOneDrive) {
                labelRes = ViewIds.labelOneDrive;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBox) {
                labelRes = ViewIds.labelBox;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeWebdav) {
                labelRes = ViewIds.labelWebdav;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOwnCloud) {
                labelRes = ViewIds.labelOwnCloud;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP) {
                labelRes = ViewIds.labelFtp;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP) {
                labelRes = ViewIds.labelSftp;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBaidu) {
                labelRes = ViewIds.labelBaidu;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeS3) {
                labelRes = ViewIds.labelS3;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeNfs) {
                labelRes = ViewIds.labelNfs;
            } else if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeAliyun) {
                labelRes = ViewIds.labelAliyun;
            }
        }

        return labelRes;
    }
}
