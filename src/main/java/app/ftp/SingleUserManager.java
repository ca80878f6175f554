/*
 * Checks FTP logins against one configured username and password, and hands out a single shared
 * User. authenticate checks the credentials, then builds the user once through createUser and
 * caches it. getUserByName returns that same cached user. The home is the configured directory or,
 * when that is null, a storage path. Each user gets one authority that grants all requests.
 */
package app.ftp;

import android.os.Environment;

import app.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class SingleUserManager extends AbstractUserManager {
	private String homeDirectory;
	private String username;
	private String password;
	private User cachedUser = null;

	public SingleUserManager(String username, String password, String homeDirectory) {
		this.homeDirectory = homeDirectory;
		this.username = username;
		this.password = password;
	}

	private User createUser(String username, String password) throws AuthenticationFailedException {
		BaseUser baseUser = new BaseUser();
            baseUser.setName(username);
			baseUser.setEnabled(true);
			baseUser.setPassword(password);
			// A null directory selects the storage default. If neither storage path can be read,
			// or setting the given directory throws, login fails with
			// AuthenticationFailedException.
			if (homeDirectory == null) {
				String path = getDefaultHomeDirectory();
				if (path == null) {
					throw new AuthenticationFailedException("Failed to init HOME directory.");
				}
				baseUser.setHomeDirectory(path);
			} else {
				try {
					baseUser.setHomeDirectory(homeDirectory);
				} catch (Exception e) {
					throw new AuthenticationFailedException("Failed to init HOME directory: " + homeDirectory);
				}
			}

			List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new OpenAuthority());
            baseUser.setAuthorities(authorities);
            return baseUser;
	}

	/**
	 * Tries the external storage root, then the public downloads folder, and returns null instead
	 * of throwing when both lookups fail.
	 */
	public static String getDefaultHomeDirectory() {
		String path;
		try {
			path = Environment.getExternalStorageDirectory().getPath();
		} catch (Exception e) {
			try {
				path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
			} catch (Exception ex) {
				return null;
			}
		}
		return path;
	}

	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException {
		if (authentication instanceof UsernamePasswordAuthentication) {
			UsernamePasswordAuthentication upa = (UsernamePasswordAuthentication) authentication;
			String login = upa.getUsername();
			String pass = upa.getPassword();

			// Each check runs only when Utils.isNotEmpty accepts the configured value, so
			// otherwise any login or password passes. Names match ignoring case, but passwords
			// must match exactly.
			if (Utils.isNotEmpty(username)) {
				if (!username.equalsIgnoreCase(login)) {
					throw new AuthenticationFailedException();
				}
			}
			if (Utils.isNotEmpty(password)) {
				if (!password.equals(pass)) {
					throw new AuthenticationFailedException();
				}
			}
		} else if (authentication instanceof AnonymousAuthentication) {
			// Anonymous sessions are refused when Utils.isNotEmpty accepts the configured
			// username. Other authentication types skip both branches.
			if (Utils.isNotEmpty(username)) {
				throw new AuthenticationFailedException();
			}
		}

		// The user is built on the first authentication that gets this far and is shared by every
		// later session. Without a configured name it is named anonymous with a null password.
		if (cachedUser == null) {
			if (Utils.isNotEmpty(username)) {
				cachedUser = createUser(username, password);
			} else {
				cachedUser = createUser("anonymous", null);
			}
		}
		return cachedUser;
	}

	/**
	 * Users here cannot be managed: delete and save do nothing, every name is reported as
	 * existing, and the name list is empty.
	 */
	public void delete(String username) throws FtpException {
	}
	public boolean doesExist(String username) throws FtpException {
		return true;
	} 
	public String[] getAllUserNames() throws FtpException {
		return new String[0];
	}
	public User getUserByName(String username) throws FtpException {
		// The configured user is returned regardless of the requested name.
		if (cachedUser == null) {
			if (Utils.isNotEmpty(this.username)) {
				cachedUser = createUser(this.username, password);
			} else {
				cachedUser = createUser("anonymous", null);
			}
		}
		return cachedUser;
	}
	public void save(User user) throws FtpException {
	}
}
