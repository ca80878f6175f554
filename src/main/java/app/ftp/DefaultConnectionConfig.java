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
		return Integer.MAX_VALUE;
	}
	@Override
	public int getLoginFailureDelay() {
		return 0;
	}
}
