/*
 * Accepts every authorization request and hands it back unchanged, so each requested operation is
 * granted as asked.
 */
package app.ftp;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;

public class OpenAuthority implements Authority {
	@Override
	public boolean canAuthorize(AuthorizationRequest authorizationRequest) {
		return true;
	}
	@Override
	public AuthorizationRequest authorize(AuthorizationRequest authorizationRequest) {
		return authorizationRequest;
	}
}
