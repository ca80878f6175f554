/*
 * A process-wide singleton that starts and stops one embedded Apache FtpServer. startServer
 * returns early if a server is already running. Otherwise it builds a new server with the fixed
 * connection limits, one listener on the given port and a single-user manager, then starts it.
 * stopServer stops and drops the server, and isRunning reads the same shared field.
 */
package app.ftp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;

public class FtpServerController {
	private static FtpServerController instance = new FtpServerController();
	
	public static FtpServerController getInstance() {
		return instance;
	}
	
	private int port = 2121;
	private String homeDirectory = "";
	private FtpServer server = null;
	
	public boolean isRunning() {
		return (server != null && !server.isStopped());
	}
	
	public boolean startServer(int portNo, String homeDirectory, String ftpUser, String ftpPassword) throws FtpException {
		if (server != null) {
			if (!server.isStopped())
				return true;
		}
		this.port = portNo;
		this.homeDirectory = homeDirectory;

		// This is reached only when an earlier server exists but has stopped, so it is discarded
		// before the replacement is built.
		if (server != null) {
			server.stop();
			server = null;
		}

		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.setConnectionConfig(new DefaultConnectionConfig());

		ListenerFactory factory = new ListenerFactory();
		factory.setPort(port);
		serverFactory.addListener("default", factory.createListener());

		serverFactory.setUserManager(new SingleUserManager(ftpUser, ftpPassword, this.homeDirectory));
		server = serverFactory.createServer();
		server.start();
		return true;
	}
	
	public boolean stopServer() {
		try {
			if (server != null) {
				server.stop();
				server = null;
			}
		} catch (Exception e) {
		}
		return true;
	}
}
