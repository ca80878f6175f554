/*
 * Holds one saved server connection: an id, a StorageProtocol, a display name, a pinned flag and a
 * string map of extra settings. Typed getters read the extras by key and parse them, giving false
 * or 0 when a key is missing or its text doesn't parse, and put removes a key when given a null
 * value. An instance can be cloned into a new connection with a fresh id, or sent through a
 * Parcel, where writeToParcel and the Parcel constructor must keep the same field order. Equality
 * and hashing rest on protocol and id.
 */
package com.alrinex.fileexplorer;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.StorageProtocol;

import app.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class ServerInfo implements Cloneable, Parcelable {
    public static final Creator<ServerInfo> CREATOR;

    // region properties

    private Map<String, String> extras = new HashMap<>();
    private String id;
    private StorageProtocol protocol;
    private String name;
    private boolean pinned;

    // endregion

    public ServerInfo() {
    }

    /**
     * Compares case-insensitively against "1", "TRUE" and "YES", so "yes" or "True" give true,
     * while "0", "no", a missing key or an empty value give false.
     */
    public boolean getBoolean(String name) {
        String value = getString(name);
        if (!Utils.isNullOrEmpty(value)) {
            value = value.toUpperCase();
            return value.equals("1") || value.equals("TRUE") || value.equals("YES");
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    /**
     * A missing, empty or unparseable value yields 0, so "42" gives 42 but "4.2" or "abc" give 0;
     * a caller can't tell a stored 0 from a missing key.
     */
    public int getInt(String name) {
        String value = getString(name);
        if (!Utils.isNullOrEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * The copy gets a new random id and the name plus " Copy", so "NAS" becomes "NAS Copy". Fields
     * are copied shallowly, except the extras map, which the copy gets its own copy of.
     */
    @Override
    public Object clone() {
        ServerInfo clonedConnection = null;
        try {
            clonedConnection = (ServerInfo) super.clone();
            clonedConnection.setId(UUID.randomUUID().toString());
            clonedConnection.setName(this.name + " Copy");
            clonedConnection.setExtras(new HashMap<>(getExtras()));
        } catch (CloneNotSupportedException ignored) {
        }
        return clonedConnection;
    }

    /**
     * Same rules as getInt but with long range, so values above Integer.MAX_VALUE still parse.
     */
    public long getLong(String name) {
        String value = getString(name);
        if (!Utils.isNullOrEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null name returns null without querying the map; every typed getter and alias goes through
     * here.
     */
    public String getString(String name) {
        if (name == null) {
            return null;
        }
        return this.extras.get(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ServerInfo)) {
            return false;
        }
        ServerInfo other = (ServerInfo) obj;
        if (getProtocol() != other.getProtocol()) {
            return false;
        }
        // The same protocol plus a matching non-null id counts as the same connection even across
        // separate instances, such as one rebuilt from a Parcel; otherwise only the same instance
        // is equal.
        if (getId() != null && getId().equals(other.getId())) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Uses the two fields that equals compares, so objects equal by protocol and id share a
        // hash code.
        return Objects.hash(getProtocol(), getId());
    }

    /**
     * Each of these aliases only forwards to getString, put, getExtras or getProtocol and adds no
     * behaviour.
     */
    public String get(String name) { return getString(name); }
    public String get2(String name) { return getString(name); }
    public String getExtra(String name) { return getString(name); }
    public String getProperty(String name) { return getString(name); }
    public String getValue(String name) { return getString(name); }
    public void setValue(String name, String value) { put(name, value); }
    public Map<String, String> getProperties() { return getExtras(); }
    public StorageProtocol getProtocolType() { return getProtocol(); }

    /**
     * Recreates an empty map if setExtras was given null, so callers of this getter always get a
     * map; getString, put and remove use the field directly.
     */
    public Map<String, String> getExtras() {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        return this.extras;
    }

    public StorageProtocol getProtocol() {
        return this.protocol;
    }

    public String getId() {
        return this.id;
    }

    public long getLastUpdate() {
        // The last update time lives in the extras map as text, so clone copies it and the Parcel
        // carries it with the other extras; a missing value reads as 0.
        return getLong("SI_LAST_UPDATE");
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public void remove(String name) {
        if (name == null) {
            return;
        }
        if (this.extras.containsKey(name)) {
            this.extras.remove(name);
        }
    }

    /**
     * Lowercases the reported type with a fixed English locale and tests substrings in order, so
     * the first match wins: "Apple Darwin" maps to Mac because darwin is checked before apple,
     * while text containing only "apple" maps to TimeCapsule. Null or unmatched text gives
     * Unknown.
     */
    public OsType getOsType() {
        String type = getExtras().get("SMB_SERVER_OS_TYPE");
        if (type != null) {
            type = type.toLowerCase(Locale.ENGLISH);
            if (type.contains("windows")) {
                return OsType.Windows;
            }
            if (type.contains("darwin")) {
                return OsType.Mac;
            }
            if (type.contains("linux")) {
                return OsType.Linux;
            }
            if (type.contains("unix")) {
                return OsType.Unix;
            }
            if (type.contains("redfish")) {
                return OsType.Redfish;
            }
            if (type.contains("apple")) {
                return OsType.TimeCapsule;
            }
            return OsType.Unknown;
        }
        return OsType.Unknown;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * A null name is ignored and a null value deletes the key, so the map never holds null values.
     */
    public void put(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            if (this.extras.containsKey(name)) {
                this.extras.remove(name);
            }
        } else {
            this.extras.put(name, value);
        }
    }

    public void setExtras(Map<String, String> value) {
        this.extras = value;
    }

    public void setProtocol(StorageProtocol protocol) {
        this.protocol = protocol;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastUpdate(long value) {
        put("SI_LAST_UPDATE", String.valueOf(value));
    }

    static {
        // Rebuilds instances through the Parcel constructor.
        CREATOR = new Creator<ServerInfo>() {
            @Override
            public ServerInfo createFromParcel(Parcel source) {
                return new ServerInfo(source);
            }

            @Override
            public ServerInfo[] newArray(int size) {
                return new ServerInfo[size];
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, protocol name, name, pinned byte and extras must match the read
        // order in the Parcel constructor; the protocol goes out as its enum constant name.
        dest.writeString(this.id);
        dest.writeString(this.protocol.name());
        dest.writeString(this.name);
        dest.writeByte((byte) (this.pinned ? 1 : 0));
        dest.writeMap(this.extras);
    }

    public ServerInfo(Parcel in) {
        this.id = in.readString();
        // valueOf needs the exact constant name written by writeToParcel.
        this.protocol = StorageProtocol.valueOf(in.readString());
        this.name = in.readString();
        this.pinned = in.readByte() != (byte) 0;
        // Fills the map created by the field initializer, which runs before this constructor body.
        in.readMap(this.extras, Map.class.getClassLoader());
    }

    public enum OsType {
        Unknown,
        Windows,
        Linux,
        Mac,
        Unix,
        Redfish,
        TimeCapsule,
    }
}
