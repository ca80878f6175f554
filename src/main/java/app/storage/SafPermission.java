/*
 * Holds one row of the saf_permission table: permissionId, pathKey and hostKey map to the
 * permission_id, path_key and host_key columns that SafPermissionStore reads and writes.
 */
package app.storage;

public class SafPermission {
    private String permissionId;
    private String pathKey;
    private String hostKey;

    public String getHostKey() {
        return hostKey;
    }

    public String getPathKey() {
        return pathKey;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }

    public void setPathKey(String pathKey) {
        this.pathKey = pathKey;
    }

    public void setHostKey(String hostKey) {
        this.hostKey = hostKey;
    }
}
