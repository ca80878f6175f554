package app.prefs;

import android.text.TextUtils;

import com.alrinex.fileexplorer.nbt.FoundNewServersHandler;
import com.alrinex.fileexplorer.nbt.NbtInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.Utils;

/**
 * Probes every host of each local four-part IPv4 network, addresses .1 to .254, for open TCP ports
 * and reports each hit to the handler.
 */
public class NetworkScanner {
	
	private FoundNewServersHandler handler = null;
	
	private ExecutorService executor = null;
	
	private void scanHosts(List<String> networks, final int[] ports) {
	                
		for (int i = 0; i < networks.size(); i++) {
			final String host = networks.get(i);
			// One task per address. It tries each port in order, with a 1 s connect timeout per
			// port.
			executor.execute(new Runnable() {
				private boolean checkPort(String host,int port) {
					
					Socket sock = null;
					boolean connected = false;
					try {
						sock = new Socket();
						sock.setTcpNoDelay(true);
						sock.setSoTimeout(1000);
					    sock.connect(new InetSocketAddress(host, port), 1000);
					    connected = true;
					} catch (Exception ex) {
						connected = false;
					} finally {
						if (sock != null)
							try {
								sock.close();
							} catch (Exception ex) {
							}
					}
					
					return connected;
				}
					    
			    public void run() {
	                                  
			          try {
						if (ports == null)
							  return;
						
						for (int port: ports) {
		                      
			                  // Each open host and port is reported on its own, as a one-element
			                  // array posted through BackgroundTasks.
			                  if (checkPort(host, port)) {
			                	  	Utils.logDebug("Found: " + host + ":" + port);
			                	  
			                	  	final NbtInfo nbtInfo = new NbtInfo();
			                	  	nbtInfo.port = port;
			                	  	nbtInfo.ip = host;
			                	  	// No name lookup is done, so the IP doubles as the display
			                	  	// name.
			                	  	nbtInfo.computerName = nbtInfo.ip;
			                	  
			                      	BackgroundTasks.runAction(new BackgroundTasks.Action() {
		
			        					@Override
			        					public void run() {
			        						handler.updateKnownServers(new NbtInfo[]{nbtInfo});
			        					}
			                    		
			                    	});
			                  }

		                  }
			          } catch (Exception ex) {
			          }
	                  
			    }
	              
				});
                  
		  }
	                  
	     
	}
	
	
	public NetworkScanner() {
		
	}
	
	public void start(final int[] ports, FoundNewServersHandler handler) {

		this.handler = handler;
		
		if (executor != null) {
			// A new start interrupts the tasks of the previous scan before replacing the pool.
			executor.shutdownNow();
		}
		// 254 threads lets all hosts of one network be probed at once.
		executor = Executors.newFixedThreadPool(254);//all sub networks .1 to .254
		
		BackgroundTasks.runJob(new BackgroundTasks.Job() {

			@Override
			public void execute() {
			
				List<String> hosts = Utils.getLocalIpAddresses();
				List<String> networks = new ArrayList<String>();
				
				for (String host: hosts) {
					String[] parts = host.split("\\.");
					if (parts.length != 4)
						continue;
					
					// generate network ip
					for (int i = 1; i < 255; i++) {
						parts[3] = String.valueOf(i);
						networks.add(TextUtils.join(".", parts));
					}
				}
				
				scanHosts(networks, ports);
			}
		
		});
		
		
	}

	
}
