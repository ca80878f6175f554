/*
 * Callback that receives the list of known servers after a scan.
 */
package com.alrinex.fileexplorer.nbt;

public interface FoundNewServersHandler {
	public void updateKnownServers(NbtInfo[] servers);
}
