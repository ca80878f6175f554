/*
 * Discovers computers on the local network and resolves host names to IP addresses. A static list
 * shared by every instance caches name/IP pairs. Results from Kit's NetBIOS cache, a
 * master-browser discovery task and a plain IP-range scan are merged into that list by
 * mergeFoundedInfo, which then hands a snapshot of the whole list to the caller's
 * FoundNewServersHandler. Host-name lookups check the cache first, with and without a ".local"
 * suffix, before falling back to InetAddress resolution. An instance holds only its most recently
 * started IP-scan task, so that cancelScan can stop it.
 */
package com.alrinex.fileexplorer.nbt;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.prefs.AppPreferences;
import app.prefs.IpAddressUtils;
import app.util.Utils;

import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.Server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NbtScanner {
	/**
	 * Guarded by synchronizing on the list itself, and emptied at the start of each full
	 * scanNetwork call.
	 */
	private static List<NbtInfo> cachedComputerInfo = new ArrayList<NbtInfo>();
	private IpScannerAsyncTask ipScanTask;
	
	/**
	 * Starts Kit's background discovery only when the network-discovery preference is on; the task
	 * runs off the calling thread and its result is not read here.
	 */
	public static void backgroundScan(Context context) {
		if (AppPreferences.isNetworkDiscoveryEnabled(context)) {
			Utils.logDebug("Begin of background scan");
			(new BackgroundScannerAsyncTask()).execute();
		} else {
			Utils.logDebug("Network discovery disabled");
		}
	}
	static class BackgroundScannerAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... args) {
			Kit.discoverAndCacheByNetbios();
			return null;
		}
	}
	
	public static void clearNbtNameCache() {
		// Clears under the same lock that the merge and lookup code hold, so they never iterate a
		// list that is being cleared.
		synchronized (cachedComputerInfo) {
			cachedComputerInfo.clear();
		}
	}
	
	/**
	 * Merges the servers reported by Kit into the cache.
	 */
	private static void foundServersFromKit(Server[] servers, FoundNewServersHandler foundNewServersHandler) {
		// A null array is ignored; an empty array also skips the merge, so the handler is not
		// called.
		if (servers == null) {
			return; 
		}

		if (servers.length > 0) {
			NbtInfo[] list = new NbtInfo[servers.length];
			for (int i=0; i<servers.length; i++) {
				if (servers[i] == null) {
					continue;
				}
				NbtInfo nbtInfo = new NbtInfo();
				// Each non-null Server becomes an NbtInfo with the same index in list, carrying
				// name and ip; port stays 0.
				list[i] = nbtInfo;
				nbtInfo.computerName = servers[i].name;
				nbtInfo.ip = servers[i].ip;
			}
			mergeFoundedInfo(list, foundNewServersHandler);
		}
	}
	
	/**
	 * Returns the shared list itself rather than a copy, so entries added or updated by later
	 * merges are visible through it.
	 */
	public static List<NbtInfo> getCachedComputerInfo() {
		if (cachedComputerInfo == null) {
			return new ArrayList<NbtInfo>();
		}
		return cachedComputerInfo;
	}

	/**
	 * Returns the cached IP for a name, matched case-insensitively by lookupNbtInfoFromCache, or
	 * null when no entry matches.
	 */
	public static String ipAddressWithNetbiosName(String name) {		
		if (NbtScanner.cachedComputerInfo == null) {
			NbtScanner.cachedComputerInfo = new ArrayList<NbtInfo>();
		}
		
		synchronized(NbtScanner.cachedComputerInfo) {
			NbtInfo _info = lookupNbtInfoFromCache(name);							
			if (_info != null) {	
				return _info.ip;
			}			
		}
		// look up not found.
		return null;
	}
	
	/**
	 * Resolves a host name to at most one IP, returned in a list; an empty list means no
	 * resolution. The order is: a literal IP, the cache under the given name, the cache under the
	 * alternate name, DNS for the given name, then DNS for the alternate name.
	 */
	public static List<String> ipListWithHostName(String hostname) {
		List<String> ipList = new ArrayList<String>();

		if (hostname == null || hostname.equals("")) {
			return new ArrayList<String>();
		}
		
		// Return directly if its already IP.
		if (IpAddressUtils.isValidIp(hostname)) {
			ipList.add(hostname);
			return ipList;
		}

		String anotherHostname = null;
		// The alternate name toggles the ".local" suffix, whose length is 6: "nas.local" becomes
		// "nas" and "nas" becomes "nas.local".
		if (hostname.toLowerCase().endsWith(".local")) {
			anotherHostname = hostname.substring(0, hostname.length() - 6);
		} else {
			anotherHostname = hostname + ".local";
		}

		// Step1: Check netbios cache name. Yes: return cached IP.
		String nbtCacheIp = ipAddressWithNetbiosName(hostname.toLowerCase());
		if (nbtCacheIp != null && !nbtCacheIp.equals("")) {
			ipList.add(nbtCacheIp);
			return ipList;
		}
		nbtCacheIp = ipAddressWithNetbiosName(anotherHostname.toLowerCase());
		if (nbtCacheIp != null && !nbtCacheIp.equals("")) {
			ipList.add(nbtCacheIp);
			return ipList;
		}

		// Step2: try to get ip via java. failed or null, try next.
		Object oAddr = null;
		Object oIp = null;
		try {
			oAddr = InetAddress.getByName(hostname);
			InetAddress addr = (InetAddress) oAddr;
			oIp = addr.getHostAddress();
		} catch (Exception e) {
			oAddr = null;
		}
		// getByName either returns an address or throws, so oAddr is null here only when the first
		// lookup failed, and only then is the alternate name tried.
		if (oAddr == null) {
			oAddr = null;
			oIp = null;
			try {
				oAddr = InetAddress.getByName(anotherHostname);
				InetAddress addr = (InetAddress) oAddr;
				oIp = addr.getHostAddress();
			} catch (Exception e) {
			}
		}

		// Both values are set only when one of the lookups succeeded; otherwise the empty list is
		// returned.
		if (oAddr != null && oIp != null) {
			ipList.add((String) oIp);
			return ipList;
		}

		return ipList;

	}
	
	private List<String> ipRangesForLocal() {
		List<String> localIps = Utils.getLocalIpAddresses();
		List<String> ipRanges = new ArrayList<>(localIps.size());
		for (String ip : localIps) {
			String[] ipComps = ip.split("\\.");
			if (ipComps.length == 4) {
				ipComps[3] = "0/24";
				ipRanges.add(TextUtils.join(".", ipComps));
			}
		}
		return ipRanges;
	}
	
	/**
	 * Linear, case-insensitive search; a name ending in ".local" also matches an entry stored
	 * without the suffix, so "NAS.local" matches "nas". Both callers hold the list's lock while
	 * this iterates.
	 */
	private static NbtInfo lookupNbtInfoFromCache(String name) {
		String lowerNameWithoutLocal = null;
		if (name.toLowerCase().endsWith(".local")) {
			lowerNameWithoutLocal = name.substring(0, name.length() - 6);
		}
		for (NbtInfo info : cachedComputerInfo) {
			String infoName = info.computerName;
			if (infoName.equalsIgnoreCase(name) || (lowerNameWithoutLocal != null && lowerNameWithoutLocal.equalsIgnoreCase(infoName))) {
				return info;
			}
		}
		return null;
	}
	
	/**
	 * An existing entry with the same name gets its IP replaced when the new IP is non-null and
	 * differs ignoring case; any other found server is appended. Afterwards the handler is called
	 * once, still inside the lock, with a snapshot of the whole cache rather than only the new
	 * entries.
	 */
	private static void mergeFoundedInfo(NbtInfo[] servers, FoundNewServersHandler foundNewServersHandler) {
		if (cachedComputerInfo == null) {
			cachedComputerInfo = new ArrayList<NbtInfo>();
		}
		
		if (servers == null || servers.length <= 0) {
			return;
		}

		synchronized(cachedComputerInfo) {
			for (NbtInfo nbtInfo : servers) {
				NbtInfo _info = lookupNbtInfoFromCache(nbtInfo.computerName);								
				if (_info != null) {		
					if (nbtInfo.ip!=null && !nbtInfo.ip.equalsIgnoreCase(_info.ip)) {
						Utils.logDebug("Update table for " + _info.computerName + "(" + _info.ip + "->" + nbtInfo.ip + ")");
						_info.ip = nbtInfo.ip;
					} else {
						Utils.logDebug("Ignored exist " + _info.computerName + "(" + _info.ip + "->" + nbtInfo.ip + ")");
					}
				} else {
					Utils.logDebug("Add new server into table:"+ nbtInfo.computerName+ ":"+ nbtInfo.ip);
					cachedComputerInfo.add(nbtInfo);
				}
			}
			foundNewServersHandler.updateKnownServers(cachedComputerInfo.toArray(new NbtInfo[0]));			
		}
    }

	/**
	 * Reverse lookup: first scans Kit's NetBIOS cache for an entry with this IP, then asks Kit
	 * directly; any exception yields null.
	 */
	public static String queryHostNameByIp(String ip) {
		if (Utils.isNullOrEmpty(ip)) {
			return null;
		}
		
		String computerName = null;
		try {
			Server[] servers = Kit.getNetbiosCache();
			for(int i=0; i<servers.length; i++){
				if(servers[i].ip.equalsIgnoreCase(ip)) {
					return servers[i].name;
				}
			}
			computerName = Kit.lookupHostnameByNetbios(ip);
		} catch (Exception e) {
		}
		
		return computerName;
	}
	
	
	/**
	 * Cancels only the IP-scan task last started by this instance; the background and
	 * master-browser tasks keep running.
	 */
	public void cancelScan() {
		if (this.ipScanTask != null) {
			this.ipScanTask.cancel(true);
		}
	}
	
	/**
	 * Clears the shared cache first, so entries left from earlier runs are dropped; nothing starts
	 * when the device has no local IPv4 address.
	 */
	public void scanNetwork(Context context, FoundNewServersHandler foundNewServersHandler) {
		NbtScanner.clearNbtNameCache();
		List<String> ipRanges = ipRangesForLocal();
		if (ipRanges.size() > 0) {
			this.scanNetwork(context, ipRanges, foundNewServersHandler);
		}
	}
	
	/**
	 * Keeps only hosts that accept a TCP connection on port 20445. The results go straight to the
	 * handler without touching the cache, and the cache is not cleared first.
	 */
	public void scanNetworkRedfish(FoundNewServersHandler foundNewServersHandler) {
		List<String> ipRanges = ipRangesForLocal();
		if (ipRanges.size() > 0) {
			IpScannerAsyncTask ipScanTask = new IpScannerAsyncTask(ipRanges, foundNewServersHandler, true, 20445);
			ipScanTask.execute();
			this.ipScanTask = ipScanTask;
		}		
	}
	
	/**
	 * The first step merges synchronously on the calling thread; the other two merge from
	 * onPostExecute when their tasks end, so the handler can be called several times as the list
	 * grows.
	 */
	private void scanNetwork(Context context, List<String> rangeList, FoundNewServersHandler foundNewServersHandler) {
		try {
			NbtScanner.backgroundScan(context);

			// Step1: ask Kit for cached servers.
			Server[] servers = Kit.getNetbiosCache();
			Utils.logDebug("[Cache from Netbios] Found " + servers.length + " Servers");
			foundServersFromKit(servers, foundNewServersHandler);
			
			// Step2: discover via the master browser.
			(new DiscoverByMasterAsyncTask()).execute(foundNewServersHandler);
			
			// Step3: ip scanner.
			IpScannerAsyncTask ipScanTask = new IpScannerAsyncTask(rangeList, foundNewServersHandler, false, 0);
			ipScanTask.execute();
			this.ipScanTask = ipScanTask;
		} catch (Exception ex) {
			Utils.logThrowable(ex);
		}
	}
	
	/**
	 * Receives the handler as its single execute argument and keeps it for onPostExecute.
	 */
	static class DiscoverByMasterAsyncTask extends AsyncTask<Object, Void, Server[]>
	{
		private FoundNewServersHandler foundNewServersHandler = null;

		@Override
		protected Server[] doInBackground(Object... objs) {
			foundNewServersHandler = (FoundNewServersHandler)objs[0];
			if (isCancelled()) {
				return null;
			}
			
			Server[] servers = null;
			try {
				servers = Kit.discoverByMasterBrowser();
			} catch (Exception e) {
				Utils.logThrowable(e);
			}
				
			return servers;
		}
		
		@Override
		protected void onPostExecute(Server[] servers) {
			try {				
				super.onPostExecute(servers);
				// A null result from a failed discovery is treated as empty, which then calls no
				// handler.
				if (servers == null) {
					servers = new Server[0];
				}
				Utils.logDebug("[DiscoverByMaster] Found " + servers.length + " Servers");
				foundServersFromKit(servers, this.foundNewServersHandler);
			}
			catch (Exception ex) {
				Utils.logThrowable(ex);
			}
		}
	}

	
	/**
	 * Scans each range with Kit.scanNativeImpl off the calling thread. In port-testing mode a host
	 * is kept only if testConnection succeeds; otherwise every returned host is kept.
	 */
	static class IpScannerAsyncTask extends AsyncTask<Object, Void, NbtInfo[]>
	{
		private List<String> rangeList;
		private FoundNewServersHandler foundNewServersHandler;
		private boolean testRedfishConnection;
		private int port;
		
		private IpScannerAsyncTask(List<String> rangeList, FoundNewServersHandler foundNewServersHandler, boolean testRedfishConnection, int port) {
			this.rangeList = rangeList;
			this.foundNewServersHandler= foundNewServersHandler;
			this.testRedfishConnection = testRedfishConnection;
			this.port = port;
		}

		/**
		 * Returns true only if a TCP connection opens within 1000 ms; the socket is closed in
		 * every case and any failure counts as unreachable.
		 */
		private boolean testConnection(String host, int port) {
			Socket s = null;
			boolean connected = false;
			try {
				s = new Socket();
				s.setTcpNoDelay(true);
				s.setSoTimeout(1000);
				s.connect(new InetSocketAddress(host, port), 1000);
				connected = true;
			} catch (Exception ex) {
				// Port not reachable on this host.
			} finally {
				try {
					if (s != null) {
						s.close();
					}
				} catch (Exception ex) {
					
				}
			}
			return connected;
		}
		
		@Override
		protected NbtInfo[] doInBackground(Object... arg0) {
			List<NbtInfo> serverList = new ArrayList<>();
			if (isCancelled()) {
				return new NbtInfo[0];
			}
			
			try {
				for (String range : this.rangeList) {
					Utils.logDebug("[Scan IP Range]: " + range);
					Object[] servers = Kit.scanNativeImpl(range);					
					// Cancellation is checked before each host, so cancelScan stops the loop
					// between hosts; every element is cast to NbtInfo.
					for(int i = 0; i < servers.length && !isCancelled(); i++) {
						NbtInfo info = (NbtInfo)servers[i];
						if (this.testRedfishConnection) {
							if (testConnection(info.ip, port)) {
								serverList.add(info);
							}
						} else {
							serverList.add(info);
						}
					}
				}
			} catch (Exception ex) {
				// An exception in one range stops all remaining ranges, but hosts collected so far
				// are still returned.
				Utils.logThrowable(ex);
			}

			if (serverList.size() <= 0) {
				return new NbtInfo[0];
			}
			
			return serverList.toArray(new NbtInfo[0]);
		}
	
		@Override
		protected void onPostExecute(NbtInfo[] servers) {
			try {
				super.onPostExecute(servers);
				if (servers == null) {
					servers = new NbtInfo[0];
				}
				Utils.logDebug("[By Ip] Found " + servers.length + " Servers");
				// Port-tested results skip the cache and reach the handler as they are; ordinary
				// scan results are merged into the cache.
				if (this.testRedfishConnection) {
					this.foundNewServersHandler.updateKnownServers(servers);
				} else {
					mergeFoundedInfo(servers, this.foundNewServersHandler);
				}
			}
			catch (Exception ex) {
				Utils.logThrowable(ex);
			}
		}
	}
}
