/*
 * Describes one file or folder on local storage or one of several cloud storage protocols, with
 * its path, identifiers, size, URLs and flags. Instances are filled through setters or
 * createLocal, and travel between Android components through writeToParcel and the Parcel
 * constructor, which must handle fields in the same order. Several getters compute a value from
 * the raw path and store it back into a field, so reading can change state. Equality and hashing
 * use the server id and raw path, ignoring one trailing slash when both sides are folders, and
 * ordering falls back to the name.
 */
package com.alrinex.fileexplorer;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import app.drive.SearchHit;
import app.common.StorageProtocol;
import app.prefs.AppHelper;
import app.sync.SyncJob;
import app.util.Utils;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Parcelable lets instances cross Android component boundaries, Cloneable backs clone, and the raw
 * Comparable means compareTo accepts any Object.
 */
public class Metadata implements Parcelable, Cloneable, Comparable {

    // Path
    private String rawPath;
    // File Name
    private String name;
    // FileSize
    private long fileSize;
    // Revision
    private String revision;
    // Server Id
    private String serverId;
    // Alt Id
    private String altId;
    // Raw bytes
    private List<Byte> rawBytes;
    // Parent Metadata
    private Metadata parent;
    // Account
    private SearchHit account;
    // Parent ID
    private String parentId;
    // Extra Sync Information
    private SyncJob extraInfo;
    // Modified Time
    private long modifiedTime;
    // Is this metadata a folder, or file
    private boolean folder;
    // Protocol Type
    private StorageProtocol protocolType;
    // MimeType
    private String mimeType;
    // Document File
    private transient DocumentFile documentFile;
    // Thumbnail Url
    private String thumbnailUrl;
    // Is the metadata item shared
    private boolean shared;
    // File Download URL
    private String downloadUrl;
    // File Share URL
    private String shareUrl;
    // Preview URL
    private String previewUrl;
    // Link URL
    private String linkUrl;
    // Is File Hidden
    private boolean hidden;
    // Formatted Name
    private String displayName;

    public Metadata() { }

    /**
     * Metadata Builder for Local Files
     */
    public static Metadata createLocal(String path, Boolean isFolder) {
        // The name is the last path segment, so "/sdcard/Docs/a.txt" gives "a.txt". The fixed
        // server id makes equals compare two local items by path alone. isFolder must not be null,
        // because setFolder takes a primitive and unboxing null throws.
        Metadata meta = new Metadata();
        meta.setName(FilenameUtils.getName(path));
        meta.setRawPath(path);
        meta.setFolder(isFolder);
        meta.setProtocolType(StorageProtocol.ProtocolTypeLocal);
        meta.setServerId("Local~InternalStorage");
        return meta;
    }

    /* Accessors / Mutators */
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public boolean isHidden() {
        // The stored flag and a leading dot both count, so ".nomedia" is hidden even when
        // setHidden(false) was called.
        return hidden || (name != null && name.startsWith("."));
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }

    /**
     * Android finds this static field by name to rebuild instances, and each one is read through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel in) {
            return new Metadata(in);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };

    public boolean isShared() {
        return shared;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public SearchHit getAccount() {
        return account;
    }

    public void setAccount(SearchHit account) {
        this.account = account;
    }

    public String getName() {

        // A blank or null name is derived from the raw path and cached in the field, so later
        // calls skip this work. "/" keeps "/" as its name. Otherwise one trailing slash is dropped
        // first, so "/a/b/" gives "b" rather than an empty segment. With a null raw path the name
        // is returned unchanged.
        if (name == null || name.trim().equals("")) {
            if (rawPath != null) {
                if (rawPath.equals("/")) {
                    name = "/";
                } else {
                    String path = rawPath;
                    if (path != null && path.endsWith("/"))
                        path = path.substring(0, path.length()-1);
                    name = FilenameUtils.getName(path);
                }
            }
        }
        return name;
    }

    public String getDisplayName() {
        // The result of AppHelper.padNumbers on the name is cached in displayName. If that result
        // is empty, the plain name is returned and nothing is cached, so the next call tries
        // again.
        if (Utils.isNullOrEmpty(displayName)) {
            displayName = AppHelper.padNumbers(getName());
            if (Utils.isNullOrEmpty(displayName))
                return getName();
            return displayName;
        } else {
            return displayName;
        }
    }

    public void setName(String name) {
        // Clearing the cached display name makes getDisplayName rebuild it from the new name.
        this.name = name;
        displayName = null;
        // Passing null makes getName derive the name from the raw path as it is at this moment, so
        // the result depends on whether setRawPath ran first.
        if (this.name == null) {
            this.name = getName();
        }
    }

    public Metadata getParent() {
        return parent;
    }

    public void setParent(Metadata parent) {
        this.parent = parent;
    }

    public void setRawPath(String path) {
        // Null is stored as "". The defaults that getPath uses for a null path therefore apply
        // only when this setter was never called, or when a Parcel held null.
        this.rawPath = path;
        if (this.rawPath == null) {
            this.rawPath = "";
        }
    }

    public StorageProtocol getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(StorageProtocol protocolType) {
        this.protocolType = protocolType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getAltId() {
        return altId;
    }

    public void setAltId(String altId) {
        this.altId = altId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String id) {
        this.serverId = id;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean isFolder) {
        this.folder = isFolder;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPath() {
        // Each of these protocols has a default root that is written into the field when the path
        // is null, for example "0" for Box and "me/skydrive" for OneDrive. The path is then
        // returned without adding a trailing slash.
        if (protocolType == StorageProtocol.ProtocolTypeGoogleDrive) {
            if (rawPath == null) {
                rawPath = "root";
            }
            return rawPath;
        } else if (protocolType == StorageProtocol.ProtocolTypeAliyun) {
            if (rawPath == null) {
                rawPath = "root";
            }
            return rawPath;
        } else if (protocolType == StorageProtocol.ProtocolTypeOneDrive) {

            if (rawPath == null) {
                rawPath = "me/skydrive";
            }
            return rawPath;
        } else if (protocolType == StorageProtocol.ProtocolTypeBox) {
            // Default Root
            if (rawPath == null)
                rawPath = "0";
            return rawPath;
        }

        // For the remaining protocols a null path gives "" and the field stays null.
        if (rawPath == null) return "";
        // Dropbox and Baidu paths are returned as stored, so their folders never get a trailing
        // slash added.
        if (protocolType == StorageProtocol.ProtocolTypeDropbox || protocolType == StorageProtocol.ProtocolTypeBaidu) {
            if (Utils.isNullOrEmpty(rawPath))
                return "";
            else if (rawPath != null)
                return rawPath;
        }


        // For other folders a trailing slash is added and stored, so "/docs" becomes "/docs/". The
        // root "" is left alone.
        if (isFolder() && !rawPath.equals("") && !rawPath.endsWith("/"))
            rawPath += "/";
        return rawPath;
    }

    /**
     * @param shared the shared to set
     */
    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setRawBytes(List<Byte> rawBytes) {
        this.rawBytes = rawBytes;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public SyncJob getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(SyncJob extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        // A folder named docs at "/docs/" with size 0 and server id S starts as
        // "[Folder]docs(/docs/) fileSizeInBytes:0 serverID:S". It reads the fields directly, so it
        // never triggers the name or path derivation.
        String out = isFolder() ? "[Folder]" : "[File]";
        out += name == null ? "" : name;
        out += "(" + (rawPath == null ? "" : rawPath) + ")";
        out += " fileSizeInBytes:" + String.valueOf(getFileSize());
        out += " serverID:" + (serverId == null ? "" : serverId);
        out += "(" + getProtocolType() + ")";
        return out;
    }

    /* Overrides */
    @Override
    public int describeContents() {
        // Zero means the parcelled form holds no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (value == null) {
            return false;
        }

        if (!(value instanceof Metadata)) {
            return false;
        }

        Metadata otherMeta = (Metadata) value;
        // Server ids must match, and two nulls count as a match.
        if (getServerId() != null && !this.getServerId().equals(otherMeta.getServerId())) {
            return false;
        } else if (getServerId() == null && otherMeta.getServerId() != null) {
            return false;
        }
        // A null raw path on either side makes instances unequal unless they are the same object.
        // hashCode relies on this.
        if (this.rawPath == null || otherMeta.rawPath == null){
            return false;
        }

        // When both are folders, "/a" and "/a/" are treated as the same path. In every other case
        // the paths must match exactly.
        if (folder && otherMeta.folder) {
            String p1 = this.rawPath.endsWith("/") ? this.rawPath : this.rawPath + "/";
            String p2 = otherMeta.rawPath.endsWith("/") ? otherMeta.rawPath : otherMeta.rawPath + "/";
            if (!p1.equals(p2)) {
                return false;
            }
        } else if (!this.rawPath.equals(otherMeta.rawPath)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The server id hash and the path hash are added together. Equal instances share a server
        // id and have paths that differ by at most one trailing slash, so they always get the same
        // sum.
        int hash = 0;
        if (getServerId() != null) {
            hash += this.getServerId().hashCode();
        }

        // One trailing slash is ignored, matching how equals compares folder paths.
        // protocolType is not used, because equals does not compare it.
        if (rawPath != null) {
            String path = rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
            hash += path.hashCode();
        }

        // With a null raw path only the same instance is equal, so the identity hash is used
        // instead.
        return rawPath == null ? super.hashCode() : hash;
    }

    @Override
    public Metadata clone() {
        // Object.clone makes a shallow copy of every field. The explicit assignments below also
        // give the fallback instance the identity and naming fields. The parent is shared with the
        // original, not copied.
        Metadata metaClone = null;

        try {
            metaClone = (Metadata) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        if (metaClone == null) {
            metaClone = new Metadata();
        }

        metaClone.setParent(this.getParent());
        metaClone.rawPath = this.rawPath;
        metaClone.name = this.name;
        metaClone.parentId = this.parentId;
        metaClone.revision = this.revision;
        metaClone.setFolder(this.isFolder());
        metaClone.setProtocolType(this.getProtocolType());
        metaClone.setServerId(this.getServerId());
        metaClone.setAltId(this.getAltId());
        return metaClone;
    }

    /* Parcelable Implementation */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The parent is written through writeParcelable, so the whole chain of ancestors is
        // written too. Booleans are stored as one byte each. protocolType, account, extraInfo,
        // rawBytes and documentFile are not written, so they come back at their defaults.
        dest.writeParcelable(this.parent, flags);
        dest.writeString(this.serverId);
        dest.writeLong(this.modifiedTime);
        dest.writeByte((byte) (this.folder ? 1 : 0));
        dest.writeLong(this.fileSize);
        dest.writeString(this.rawPath);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeString(this.revision);
        dest.writeString(this.parentId);
        dest.writeString(this.mimeType);
        dest.writeString(this.thumbnailUrl);
        dest.writeByte((byte) (this.shared ? 1 : 0));
        dest.writeString(this.previewUrl);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.shareUrl);
        dest.writeString(this.linkUrl);
        dest.writeByte((byte) (this.hidden ? 1 : 0));
        dest.writeString(this.altId);
    }

    /**
     * Reads must follow exactly the order used in writeToParcel. Any shift misaligns every later
     * field. The class loader is needed to rebuild the nested parent.
     */
    public Metadata(Parcel in) {
        this.parent = in.readParcelable(Metadata.class.getClassLoader());
        this.serverId = in.readString();
        this.modifiedTime = in.readLong();
        this.folder = in.readByte() != 0;
        this.fileSize = in.readLong();
        this.rawPath = in.readString();
        this.name = in.readString();
        this.displayName = in.readString();
        this.revision = in.readString();
        this.parentId = in.readString();
        this.mimeType = in.readString();
        this.thumbnailUrl = in.readString();
        this.shared = in.readByte() != 0;
        this.previewUrl = in.readString();
        this.downloadUrl = in.readString();
        this.shareUrl = in.readString();
        this.linkUrl = in.readString();
        this.hidden = in.readByte() != 0;
        this.altId = in.readString();
    }

    @Override
    public int compareTo(Object another) {
        // Objects that are equal compare as 0. Other Metadata objects are ordered by name, so
        // "a.txt" sorts before "b.txt", and two different paths with the same name also give 0. A
        // non-Metadata argument always gives 1.
        if (this.equals(another)) {
            return 0;
        } else if (another instanceof Metadata) {
            Metadata other = (Metadata) another;
            return getName().compareTo(other.getName());
        } else {
            return 1;
        }
    }

}
