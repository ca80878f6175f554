package app.ftp;

import org.apache.ftpserver.ConnectionConfig;

public class DefaultConnectionConfig implements ConnectionConfig {
	@Override
	public int getMaxLogins() {
		return Integer.MAX_VALUE;
	}
	@Override
	public int getMaxAnonymousLogins() {
		return Integer.MAX_VALUE;
	}
	@Override
	public boolean isAnonymousLoginEnabled() {
		return true;
	}
	@Override
	public int getMaxThreads() {
		return 1;
	}
	@Override
	public int getMaxLoginFailures() {
		// After the third wrong password in a row the connection is closed.
		return 3;
	}
	@Override
	public int getLoginFailureDelay() {
		// Milliseconds waited before each failed login is answered.
		return 500;
	}
}
