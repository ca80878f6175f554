/*
 * Carries out the storage provider's file operations against an SFTP server through the Kit native
 * client. The constructor reads credentials, key settings, host, root path and port from the
 * server extras into fields, and createKit builds a new Kit from them for each operation.
 * listFiles turns Kit directory entries into Metadata children, and the rename, move, delete,
 * upload, download and create calls map Metadata paths onto Kit calls. openStream2 gives an
 * InputStream that reads remote bytes by offset, which the image and audio thumbnail helpers use.
 * The base class's cancel flag is checked in loops and in the progress callbacks that Kit calls.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.common.StringIds;

import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;

import com.drew.imaging.ImageMetadataReader;

import com.drew.metadata.exif.ExifThumbnailDirectory;

import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.prefs.IconMapper;
import app.prefs.ServerControl;
import app.prefs.StoragePaths;

import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.ndklibs.Config;
import com.alrinex.ndklibs.DownloadDataHandler;
import com.alrinex.ndklibs.FileHandle;
import com.alrinex.ndklibs.FileMeta;
import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/*
 * SFTP Client
 */
public class RemoteFileProvider extends StorageProvider {
	/**
	 * Used when the extras give no port or one that does not parse as an integer.
	 */
	private static final int DEFAULT_SFTP_PORT = 22;

	/**
	 * The same object as the inherited serverInfo, assigned only when it is non-null; createKit
	 * returns null while it is unset.
	 */
	private ServerInfo serverInfo2;
	/**
	 * Credentials are filled from the temporary login extras first and then from the saved ones;
	 * once the constructor passes the null check, neither is null.
	 */
	private String username;    /* User name for authentication */
	private String password;    /* Password authentication */
	private String keyPath;    /* key path if logon type is key */
	private int port = DEFAULT_SFTP_PORT;
	private String host;
	/**
	 * Set when key logon is chosen but the key path is empty or the file does not exist;
	 * createKit, download, upload and listFiles all check it.
	 */
	private boolean keyMissing; /* key is missing */
	/**
	 * After a full constructor run this is "" or ends with "/", so child paths can be built by
	 * plain concatenation; an early return leaves it null.
	 */
	private String rootPath;
	/**
	 * Replaced by every createKit call; the operations work on the local reference that createKit
	 * returns.
	 */
	private Kit kit;
	/**
	 * Shared by both progress reporters; download and upload reset it to 0, so the first callback
	 * of a transfer always passes the 500 ms throttle.
	 */
	private long lastProgressTime = 0;

	/**
	 * Constructor
	 */
	public RemoteFileProvider(Context context, ServerInfo serverInfo) {
		super();
		this.serverInfo = serverInfo;
		this.context = context;

		// With a null ServerInfo every parsed field keeps its default, and createKit later returns
		// null.
		if (serverInfo == null) {
			Utils.logErrorMessage("Server Info is null!");
			return;
		}

		serverInfo2 = serverInfo;

		// Temporary login values take precedence; for example, with only SMB_USER_NAME_KEY set,
		// that value becomes the username and the password becomes "".
		username = serverInfo2.getExtras().get("SMB_TEMP_LOGIN_NAME_KEY");
		password = serverInfo2.getExtras().get("SMB_TEMP_LOGIN_PASSWD_KEY");
		if (username == null) username = serverInfo2.getExtras().get("SMB_USER_NAME_KEY");
		if (password == null) password = serverInfo2.getExtras().get("SMB_PASSWORD_KEY");
		if (username == null) username = "";
		if (password == null) password = "";

		String logonType = serverInfo2.getExtras().get("SFTP_LOGON_TYPE");
		// Only this logon type uses a key file; any other value, or none, sets keyPath to "".
		if (logonType != null && logonType.equals("SFTP_LOGON_TYPE_KEY")) {
			keyPath = serverInfo2.getExtras().get("SFTP_KEY_PATH");
			// Returning here skips host, root path and port parsing, so keyMissing is the only
			// state that later calls rely on.
			if (Utils.isNullOrEmpty(keyPath)) {
				keyMissing = true;
				return;
			} else {
				File f = new File(keyPath);
				if (!f.exists()) {
					keyMissing = true;
					return;
				}
			}

			// SFTP: convert key if needed
			if (keyPath != null && !keyPath.isEmpty()) {
				// A null or empty result from prepareKeyFile keeps the user's original key path.
				String newKeyPath = prepareKeyFile();
				if (newKeyPath != null && !newKeyPath.isEmpty())
					keyPath = newKeyPath;
			}
		} else {
			keyPath = "";
		}

		// An explicit PATH extra takes priority over a path embedded in HOST.
		String rPath = serverInfo2.getExtras().get("PATH");
		if (!Utils.isNullOrEmpty(rPath)) {
			rootPath = rPath;
		}

		host = serverInfo2.getExtras().get("HOST");
		if (host == null)
			host = "";

		// Strip any scheme prefix
		if (host.contains("://")) {
			int pos = host.indexOf("://");
			if (host.length() > 3) {
				host = host.substring(pos + 3);
			}
		}

		// With "srv/data", host becomes "srv" and, when PATH gave nothing, rootPath becomes
		// "/data"; a leading slash (index 0) is not treated as a split point.
		int i = host.indexOf('/');
		if (i > 0) {
			String addr = host.substring(0, i);
			String p = host.substring(i);

			if (rootPath == null || rootPath.isEmpty())
				rootPath = p;

			host = addr;
		}

		if (host == null || host.isEmpty()) {
			Utils.logDebug("Failed to parse host : " + serverInfo2.getExtras().get("HOST"));
			return;
		}

		// Adds the trailing separator, e.g. "/data" becomes "/data/".
		if (rootPath == null || rootPath.isEmpty()) {
			rootPath = "";
		} else {
			if (!rootPath.endsWith("/")) {
				rootPath += "/";
			}
		}

		// An unparsable value falls back to 22; when the key is missing, port keeps its initial
		// 22.
		String portStr = serverInfo2.getExtras().get("SMB_SERVER_PORT");
		if (portStr != null) {
			try {
				port = Integer.parseInt(portStr);
			} catch (Exception e) {
				port = DEFAULT_SFTP_PORT;
			}
		}
	}

	static public void clearKeyFiles(Context context) {
		// Deletes the cached .opk, .ppk and .pass files that prepareKeyFile writes, for every
		// server at once. A missing cache directory makes listFiles return null, and the loop's
		// exception is caught and logged.
		try {
			String targetPath = StoragePaths.getCachePath(context, false);
			File temp = new File(targetPath);
			File[] files = temp.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return (filename.endsWith(".opk") || filename.endsWith(".ppk") || filename.endsWith(".pass"));
				}
			});

			for (File file : files) {
				FileHelper.delete(file);
			}
		} catch (Exception e) {
			Utils.logThrowable(e);
		}
	}

	/**
	 * Delete the directory
	 */
	private void deleteRecursive(Metadata currentDir) throws Exception {
		// Depth-first: lists the folder through listFiles, recurses into subfolders, deletes files
		// through Kit and removes their local cached copies, then deletes the folder itself. A
		// failed file delete throws, which ends the whole deleteFiles call with failure.
		if (isCancelled())
			return;

		//delete all files
		Kit kit = createKit();
		Result2<List<Metadata>> result = listFiles(currentDir);
		// A listing interrupted by a cancel clears the flag, so it is set again and the delete stops.
		if (result != null && result.success && result.value == null) {
			setCancelled(true);
			return;
		}
		if (result != null && result.value != null) {
			List<Metadata> mds = result.value;

			for (int i = 0; i < mds.size(); i++) {
				Metadata md = mds.get(i);
				// Entries with no name, and "." or "..", are skipped so the recursion never climbs
				// back to the current or parent folder.
				if (!Utils.isNullOrEmpty(md.getName()) && !md.getName().equals(".") && !md.getName().equals("..")) {
					if (isCancelled())
						break;

					if (md.isFolder()) {
						deleteRecursive(md);
					} else {
						if (!kit.deleteFile(md.getPath())) {
							throw new Exception("Failed to delete");
						}
					}

					// Removing the local copy is best effort; a failure is logged and the loop
					// carries on.
					try {
						Metadata localMD = MetadataHelper.getLocalMetadata(getContext(), md, getServerInfo(), false);
						File file = new File(localMD.getPath());
						file.delete();
					} catch (Exception e) {
						Utils.logThrowable(e);
					}
				}
			}
		}

		// Runs after the children loop, including when the listing had no value or a cancel broke
		// the loop.
		kit.deleteFolder(currentDir.getPath());
	}

	private Result2<Bitmap> loadStreamThumbnail(Metadata metadata) {
		// For JPEG names it tries the EXIF embedded thumbnail read over the remote stream, and on
		// success caches the raw EXIF bytes. Otherwise files of at most 52428800 bytes (50 × 1024
		// × 1024) fall back to the base class thumbnail; larger files return null, which
		// getThumbnail2 turns into failure.
		Result2<Bitmap> thumbnailResult = null;
		InputStream is = null;
		Bitmap bitmap = null;
		File thumbnailFile;

		Metadata localMD = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);
		thumbnailFile = new File(localMD.getPath());
		if (Utils.isJpeg(metadata.getName())) {
			try {
				is = this.openStream2(metadata);

				// The metadata reader pulls bytes through RemoteInputStream, so each read it makes
				// goes to the server.
				ExifThumbnailDirectory albumArt = ImageMetadataReader.readMetadata(is).getFirstDirectoryOfType(ExifThumbnailDirectory.class);
				if (albumArt != null && albumArt.hasThumbnailData()) {
					byte[] buf = albumArt.getThumbnailData();
					bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
					if (bitmap != null) {
						// The original JPEG bytes are cached, not a re-encoded bitmap.
						FileUtils.writeByteArrayToFile(thumbnailFile, buf);
						thumbnailResult = new Result2<Bitmap>(true, bitmap);
					}
				}
			} catch (Exception e) {
				Utils.logThrowable(e);
			} finally {
				// Closing releases the remote file handle that the stream opened.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}
			}
		}

		if (thumbnailResult == null) {
			if (metadata.getFileSize() <= 52428800L) {
				thumbnailResult = super.getThumbnail2(metadata);
			}
		}

		return thumbnailResult;
	}

	/**
	 * Builds a fresh Kit from the constructor's fields on each call, and returns null when no
	 * ServerInfo was given or the key file is missing.
	 */
	private Kit createKit() {
		if (serverInfo2 == null || keyMissing)
			return null;

		Config cfg = new Config();

		cfg.port = port;
		cfg.protocol = 4;
		cfg.rootPath = rootPath;
		cfg.username = username;
		cfg.password = password;

		// Only when both are empty is "guest" used; a password with no username is passed through
		// unchanged.
		if (Utils.isNullOrEmpty(cfg.username) && Utils.isNullOrEmpty(cfg.password)) {
			cfg.username = "guest";
		}
		cfg.host = host;
		cfg.keyPath = keyPath;

		kit = new Kit(cfg);
		return kit;
	}

	private Result2<Bitmap> loadAudioArtwork(Metadata metadata) {
		// Reads the head of the audio file into memory and hands it to TagLib to find embedded
		// artwork.
		Result2<Bitmap> thumbnailResult = null;
		byte[] buffer = new byte[128 * 1024];
		InputStream is = null;
		byte[] tagBytes = null;
		ByteArrayOutputStream bos = null;
		long total = 0L;
		File thumbnailFile;

		Metadata localMD = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);
		thumbnailFile = new File(localMD.getPath());

		// read the first 512 KB, enough for the tag header
		try {
			is = openStream2(metadata);
			bos = new ByteArrayOutputStream();

			int read = 0;
			while (-1 != (read = is.read(buffer))) {
				bos.write(buffer, 0, read);
				total += read;

				// Stops once at least 512 KB are buffered; the last read can overshoot, e.g. 500
				// KB + 128 KB keeps 628 KB.
				if (total >= 512 * 1024) {
					tagBytes = bos.toByteArray();
					break;
				}

				if (cancelled)
					break;
			}
			// A file shorter than the cap keeps everything it read; an empty read or a cancel
			// leaves tagBytes null, and the method then returns null.
			if (tagBytes == null && total > 0 && !cancelled)
				tagBytes = bos.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				if (is != null)
					is.close();
				if (bos != null)
					bos.close();
			} catch (IOException ioex) {}
		}

		if (tagBytes != null) {
			TagLib tagLib = new TagLib();
			TagObject tagObject = tagLib.parseTags(tagBytes, metadata.getName());

			// Artwork that decodes is cached as its raw bytes; a failed cache write is only logged
			// and the result is still success.
			if (tagObject.artworkData != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(tagObject.artworkData, 0, tagObject.artworkData.length);
				if (bitmap != null) {
					try {
						FileUtils.writeByteArrayToFile(thumbnailFile, tagObject.artworkData);
					} catch (IOException e) {
						Utils.logThrowable(e);
					}

					thumbnailResult = new Result2<Bitmap>(true, bitmap);
				}

			} else {
				// With no artwork, an empty thumbnail file is created and failure is returned;
				// artwork that fails to decode leaves the result null instead.
				try {
					thumbnailFile.createNewFile();
				} catch (IOException e) {
					Utils.logThrowable(e);
				}

				thumbnailResult = new Result2<Bitmap>(false);
			}
		}
		return thumbnailResult;
	}

	private Result2<Bitmap> generateVideoThumbnail(Metadata metadata) {
		// Serves the remote file over the local HTTP server so the native ThumbnailGenerator can
		// read it by URL and write a frame to the thumbnail path. That frame is then decoded
		// scaled and saved again; the finally block stops serving on every path, including the
		// early return.
		File thumbnailFile;
		Bitmap bitmap = null;
		int duration = 0;
		Result2<Bitmap> thumbnailResult = new Result2<Bitmap>(false, null);

		try {
			Metadata localMD = MetadataHelper.getThumbnailMetadata(getContext(), metadata, serverInfo);
			thumbnailFile = new File(localMD.getPath());

			ServerControl.startServing(getContext(), serverInfo, metadata);
			Result2<String> httpResult = getHttpUrl(metadata);
			if (httpResult == null || !httpResult.success)
				return thumbnailResult;

			String sourceUrl = httpResult.value;

			FileHelper.createParentDirs(localMD.getPath());

			// The returned duration is passed to ThumbnailLoader together with the target size.
			duration = ThumbnailGenerator.generate(sourceUrl, localMD.getPath());

			if (new File(localMD.getPath()).exists()) {
				try {
					int thumbnailSize = AppHelper.getThumbnailSize();
					ThumbnailLoader tl = new ThumbnailLoader(localMD.getPath(), thumbnailSize, thumbnailSize, duration);
					bitmap = tl.decode();

					if (bitmap != null) {
						ThumbnailLoader.saveBitmap(bitmap, localMD.getPath());
						thumbnailResult = new Result2<Bitmap>(true, bitmap);
					}
				} catch (OutOfMemoryError e) {}
			}

			// An empty thumbnail file is written and failure returned when no frame could be
			// decoded.
			if (bitmap == null) {
				new File(localMD.getPath()).createNewFile();
				thumbnailResult = new Result2<Bitmap>(false);
			}
		} catch (Exception e1) {
			Utils.logThrowable(e1);
		} finally {
			ServerControl.stopServing();
		}
		return thumbnailResult;
	}

	private static boolean ignoreProgress(long progress, long max) {
		// Always answers true, so a transfer using it is never told to stop; createFile passes it
		// to Kit.
		return true;
	}

	private boolean reportDownloadProgress(ProgressListener2 listener, final long progress, final long max) {
		// Kit calls this during a download; returning false on cancel is how the transfer is asked
		// to stop. UI updates go through BackgroundTasks at most once per 500 ms, e.g. calls 300
		// ms and 600 ms after a dispatch: the first is dropped and the second is sent.
		if (isCancelled())
			return false;

		if (listener == null)
			return true;

		long currentTime = (new Date()).getTime();
		// throttle progress updates to one every 500 ms
		long duration = currentTime - lastProgressTime;
		if (duration > 500) {
			lastProgressTime = currentTime;

			BackgroundTasks.runAction(new BackgroundTasks.Action() {

				@Override
				public void run() {
					listener.onProgressUpdate(progress, max);
				}

			});
		}

		return true;
	}

	private boolean reportUploadProgress(ProgressListener2 listener, final long progress, final long max) {

		// Same cancel and 500 ms throttle rule as the download reporter, sharing lastProgressTime
		// with it.
		if (isCancelled())
			return false;

		if (listener == null)
			return true;

		long currentTime = (new Date()).getTime();
		// throttle progress updates to one every 500 ms
		long duration = currentTime - lastProgressTime;
		if (duration > 500) {
			lastProgressTime = currentTime;

			BackgroundTasks.runAction(new BackgroundTasks.Action() {

				@Override
				public void run() {
					listener.onProgressUpdate(progress, max);
				}

			});
		}

		return true;
	}

	/**
	 * Copy the private key file from the user selected path into the cache,
	 * convert it to a PPK file when possible, and return the key file path
	 * to hand to Kit, which handles OPK and PPK key files; null on failure.
	 */
	private String prepareKeyFile() {
		try {
			// Cache files are named after the server id: <cache>/<id>.opk for the copy, .ppk for
			// the converted key and .pass for the passphrase.
			String targetPath = StoragePaths.getCachePath(getContext(), false);
			String opk = targetPath + "/" + serverInfo.getId() + ".opk";
			String ppk = targetPath + "/" + serverInfo.getId() + ".ppk";
			File fromFile = new File(keyPath);
			if (!fromFile.exists())
				return null;

			File opkFile = new File(opk);
			File ppkFile = new File(ppk);

			long remoteKeyModifiedTime = fromFile.lastModified();
			long localKeyModifiedTime = opkFile.lastModified();

			// The cached copy counts as current when its modified time and length match the
			// source; then an existing .ppk, or a copy whose first line starts with the checked
			// prefix, is reused without conversion.
			if (opkFile.exists() && remoteKeyModifiedTime == localKeyModifiedTime && fromFile.length() == opkFile.length()) {
				if (ppkFile.exists()) {
					return ppk;
				}
				// check OPK content, if Putty key, use it directly
				BufferedReader reader = new BufferedReader(new FileReader(opk));
				String content = reader.readLine();
				reader.close();
				if (content.startsWith("PuTTY")) {
					return opk;
				}
			}

			// A stale .ppk is removed before recopying, so a failed conversion cannot leave an old
			// key behind.
			FileHelper.delete(ppkFile);

			// Commons IO copyFile keeps the source's modification date, which the reuse check
			// above compares on later calls.
			org.apache.commons.io.FileUtils.copyFile(fromFile, opkFile);

			//For OpenSSH type keyfile, convert to putty format
			String passFilePath = targetPath + "/" + serverInfo.getId() + ".pass";
			File passFile = new File(passFilePath);

			FileHelper.delete(passFile);

			if (password == null)
				password = "";

			// convertToPPK takes the passphrase from a file, so the password is written out here
			// and the file is deleted after the conversion.
			BufferedWriter writer = new BufferedWriter(new FileWriter(passFilePath));
			writer.write(password);
			writer.close();

			boolean bPPK = Kit.convertToPPK(opk, ppk, passFilePath);

			// On success the .ppk path is returned; otherwise the plain .opk copy is returned.
			if (bPPK && ppkFile.exists())
				opk = ppk;
			else
				FileHelper.delete(ppkFile);

			FileHelper.delete(passFile);

			return opk;
		} catch (Exception e) {
			Utils.logThrowable(e);
		}

		return null;
	}

	private boolean isSpecialEntry(FileMeta md) {
		// Treats null entries, empty names, "." and ".." as entries to hide from listings.
		if (md == null || Utils.isNullOrEmpty(md.name) || md.name.equals(".") || md.name.equals(".."))
			return true;

		return false;
	}

	@Override
	public Result2<Void> rename(Metadata metadata, String newFileName) {
		// Builds the new path in the same parent, e.g. parent "/data/" and "b.txt" give
		// "/data/b.txt"; a folder target gets a trailing "/". It depends on parent paths ending
		// with "/".
		try {
			Kit kit = createKit();

			String target = metadata.getParent().getPath() + newFileName;
			//for folder, need to append separator at the tail
			if (metadata.isFolder()) {
				target += "/";
			}

			if (!kit.renamePath(metadata.getPath(), target)) {
				return new Result2<Void>(false);
			}

			return new Result2<Void>(true);

		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<Void>(false, e);
		}
	}

	@Override
	public Result2<Void> move(List<Metadata> metadata, Metadata newParent) {
		// Renames each item into newParent; the first failed rename returns false, and items
		// already moved stay moved.
		try {
			Kit kit = createKit();

			for (Metadata md : metadata) {
				String oldpath = md.getPath();
				String name = md.getName();
				String target = newParent.getPath() + name;
				if (md.isFolder())
					target += "/";

				if (!kit.renamePath(oldpath, target)) {
					return new Result2<Void>(false);
				}
			}

			return new Result2<Void>(true);

		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<Void>(false, e);
		}
	}

	@Override
	public Result2<Void> download(Metadata metadata, Metadata download, ProgressListener2 listener) {
		// Deletes any existing local file, creates the parent folders, then streams through Kit
		// with throttled progress. Errors return code 10014 for a missing key and 1002 for an
		// exception.
		try {
			if (keyMissing)
				return new Result2<Void>(false, new ProviderException(getContext().getString(StringIds.keyFileNotFound), 10014));

			Kit kit = createKit();

			lastProgressTime = 0;

			try {
				File f = new File(download.getPath());
				f.delete();
			} catch (Exception e) {}

			try {
				String downloadPath = download.getParent().getPath();
				if (downloadPath != null) {
					File path = new File(downloadPath);
					path.mkdirs();
				}
			} catch (Exception e) {}

			// A cancelled or failed transfer returns false, and its partial local file is removed.
			if (!kit.downloadToLocal(metadata.getPath(), download.getPath(), metadata.getFileSize(), (pos, total) -> {
				return reportDownloadProgress(listener, pos, total);
			})) {
				new File(download.getPath()).delete();
				return new Result2<Void>(false);
			}

			if (!isCancelled()) {
				try {
					File f = new File(download.getPath());
					if (f.exists()) {
						// A remote time of 0 or less leaves the local file with its download
						// timestamp.
						long time = metadata.getModifiedTime();
						if (time > 0) {
							f.setLastModified(time);
						}
					}
				} catch (Exception e) {

				}
			}

			return new Result2<Void>();
		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<Void>(false, new ProviderException(e.getLocalizedMessage(), 1002));
		}
	}

	@Override
	public Result2<Metadata> getRoot() {
		// A server with no name gets a placeholder "Bad Connection" folder; otherwise the root is
		// rootPath, and an empty rootPath makes listFiles look up the home path.
		Metadata md = new Metadata();

		if (serverInfo.getName() == null) {
			md.setName("Bad Connection");
			md.setRawPath("BadConnection");
			md.setFolder(true);
			return new Result2<Metadata>(md);
		}

		md.setName(serverInfo.getName());
		md.setRawPath(rootPath);
		md.setFolder(true);
		md.setProtocolType(serverInfo.getProtocol());

		if (getServerInfo() != null) {
			md.setServerId(getServerInfo().getId());
		}

		return new Result2<Metadata>(md);
	}

	@Override
	public Result2<List<Metadata>> listFiles(Metadata metadata) {
		// An empty path is resolved to the server's home path, which is also stored back into the
		// metadata. Each child's raw path is the folder path plus the entry name. A cancel during
		// the loop clears the flag and returns a result with no list, which deleteRecursive checks
		// for.
		try {
			if (keyMissing)
				return new Result2<List<Metadata>>(false, new ProviderException(getContext().getString(StringIds.keyFileNotFound), 10014));

			List<Metadata> list = new ArrayList<Metadata>();
			Kit kit = createKit();

			String path = metadata.getPath();
			if (Utils.isNullOrEmpty(path)) {
				String homePath = kit.getHomePath();

				if (Utils.isNotEmpty(homePath)) {
					metadata.setRawPath(homePath);
					path = homePath;
				}
			}

			// The trailing slash is what lets path + n form a child path.
			if (metadata.isFolder() && !path.endsWith("/"))
				path += "/";

			FileMeta[] mds = kit.contentsOfDirectory(path);

			for (FileMeta md : mds) {
				if (isCancelled()) {
					setCancelled(false);

					Result2<List<Metadata>> result = new Result2<List<Metadata>>();
					return result;
				}

				if (!isSpecialEntry(md)) {
					Metadata childData = new Metadata();
					childData.setServerId(getServerInfo().getId());
					childData.setProtocolType(serverInfo.getProtocol());

					String n = md.name;

					childData.setRawPath(path + n);

					try {

						// A trailing "/" is stripped only from the display name; e.g. "docs/"
						// under "/data/" gives the name "docs" and the raw path "/data/docs/".
						if (md.isDirectory) {
							childData.setFolder(true);
							if (n.endsWith("/")) {
								childData.setName(n.substring(0, n.length() - 1));
							} else {
								childData.setName(n);
							}
						} else {
							childData.setFolder(false);
							childData.setName(n);
							childData.setFileSize(md.fileSize);
						}

						childData.setParent(metadata);

						// A symbolic link gets its own path as thumbnail URL and size 0; its
						// folder flag still comes from isDirectory.
						if (md.symLink != null) {
							// symbolic link
							childData.setThumbnailUrl(childData.getPath());
							childData.setFileSize(0);
						}

						//convert second to milliseconds
						childData.setModifiedTime((long) (md.modificationTime * 1000));

						childData.setHidden(md.isHidden);

						list.add(childData);
					} catch (Exception e1) {
						Utils.logThrowable(e1);
					}
				}
			}

			return new Result2<List<Metadata>>(list);
		} catch (Exception e) {
			String errorString = e.getMessage();
			// Messages containing "Access Denied" or "Login Denied" map to code 3, and all other
			// failures to 1002.
			if (Utils.isNotEmpty(errorString) && (errorString.contains("Access Denied") || errorString.contains("Login Denied"))) {
				return new Result2<List<Metadata>>(false, new ProviderException(e.getLocalizedMessage(), 3));
			}
			return new Result2<List<Metadata>>(false, new ProviderException(e.getLocalizedMessage(), 1002));
		}
	}

	@Override
	public Result2<Bitmap> getThumbnail2(Metadata metadata) {
		// Picks a thumbnail helper by file name type; names of other types, and helpers that
		// return null, end as a failure result.
		Result2<Bitmap> thumbnailResult = null;

		if (Utils.isImage(metadata.getName())) {
			thumbnailResult = loadStreamThumbnail(metadata);
		} else if (Utils.isAudio(metadata.getName())) {
			thumbnailResult = loadAudioArtwork(metadata);
		} else if (Utils.isVideo(metadata.getName())) {
			thumbnailResult = generateVideoThumbnail(metadata);
		}

		if (thumbnailResult == null) {
			return new Result2<Bitmap>(false);
		}

		return thumbnailResult;
	}

	@Override
	public Result2<Metadata> upload(Metadata uploadFile, Metadata parent, ProgressListener2 listener) {
		// Uploads to parent path plus file name; the returned Metadata is built locally from a
		// clone of the parent, not read back from the server.
		try {
			if (keyMissing)
				return new Result2<Metadata>(false, new ProviderException(getContext().getString(StringIds.keyFileNotFound), 10014));

			Kit kit = createKit();

			lastProgressTime = 0;

			String uploadPath = parent.getPath() + uploadFile.getName();
			kit.uploadFromLocal(uploadPath, uploadFile.getPath(), (pos, total) -> {
				return reportUploadProgress(listener, pos, total);
			});

			Metadata md = parent.clone();
			md.setName(uploadFile.getName());
			md.setRawPath(uploadPath);
			md.setParent(parent);
			md.setFolder(false);

			return new Result2<Metadata>(true, md);

		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<Metadata>(false, new ProviderException(e.getLocalizedMessage(), 1002));
		}
	}

	@Override
	public Result2<String> getShareUrl(Metadata metadata) {
		// Points at this device's HTTP server on the primary port, with only the encoded name,
		// e.g. "a b.mp3" becomes ".../a%20b.mp3".
		try {
			String localAddress = AppHelper.getLocalIpAddress(getContext());

			StringBuffer url = new StringBuffer();
			url.append("http://").append(localAddress).append(":").append(AppHelper.getPrimaryPort(getContext())).append("/").append(Uri.encode(metadata.getName()));

			return new Result2<String>(true, url.toString());
		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<String>(false, e);
		}
	}

	@Override
	public Result2<Void> createFile(Metadata metadata, String name) {
		// Creates a file by uploading an empty temporary file, with the name used as its suffix,
		// and deletes the temporary file afterwards; progress is ignored.
		try {
			Kit kit = createKit();

			File tmpFile = File.createTempFile("Blank", name);

			kit.uploadFromLocal(metadata.getPath() + name, tmpFile.getPath(), (pos, total) -> {
				return ignoreProgress(pos, total);
			});

			try {
				tmpFile.delete();
			} catch (Exception e) {

			}

			return new Result2<Void>();
		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<Void>(false, new ProviderException(e.getLocalizedMessage(), 1002));
		}
	}

	@Override
	public Result2<Void> deleteFiles(List<Metadata> metadata) {
		// Folders go through deleteRecursive and files through deleteFile, each followed by
		// removal of the local cached copy. Empty paths are skipped, a cancel stops before the
		// next item, and an exception from deleteRecursive ends the call with failure.
		try {
			Kit kit = createKit();

			for (Metadata m : metadata) {
				if (isCancelled())
					break;

				if (m.getPath() == null || m.getPath().equals(""))
					continue;

				if (m.isFolder()) {
					deleteRecursive(m);
					// remove the local cached copy
					try {
						Metadata localMD = MetadataHelper.getLocalMetadata(getContext(), m, getServerInfo(), false);
						File file = new File(localMD.getPath());
						file.delete();
					} catch (Exception e) {
						Utils.logThrowable(e);
					}
				} else {
					kit.deleteFile(m.getPath());
					try {
						Metadata localMD = MetadataHelper.getLocalMetadata(getContext(), m, getServerInfo(), false);
						File file = new File(localMD.getPath());
						file.delete();
					} catch (Exception e) {
						Utils.logThrowable(e);
					}
				}
			}

			return new Result2<Void>(true);
		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<Void>(false, e);
		}
	}

	@Override
	public InputStream openStream2(Metadata metadata) throws IOException {
		// Each stream owns its own Kit and remote file handle and tracks the read position in
		// offset; close releases the handle.
		class RemoteInputStream extends InputStream {
			private FileHandle handle = null;
			private long offset = 0;
			private Kit kit = null;

			RemoteInputStream(String filePath) {
				// Opening a file that cannot be opened leaves handle null, which makes every read
				// return end of stream.
				kit = createKit();
				//open file
				handle = kit.openFile(filePath);
				if (handle == null) {
					Utils.logDebug("Failed to open removete file: " + filePath);
				}

				//update filesize when unknown
				if (metadata.getFileSize() <= 0) {
					if (handle != null && handle.file_size > 0)
						metadata.setFileSize(handle.file_size);
				}
			}

			@Override
			public int available() throws IOException {
				return (int) (handle.file_size - offset);
			}

			@Override
			public void close() throws IOException {
				if (handle == null)
					return;

				kit.closeFile(handle);
			}

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				int result = read(b, 0, 1);
				if (result == 1)
					return b[0] & 0xFF;
				else
					return -1;
			}

			@Override
			public int read(byte[] b) throws IOException {
				return read(b, 0, b.length);
			}

			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				// Requests up to len bytes at offset through readData and advances offset by what
				// the handler copied; zero copied bytes are reported as end of stream.
				if (handle == null)
					return -1;

				if (b == null) {
					throw new NullPointerException();
				} else if (off < 0 || len < 0 || len > b.length - off) {
					throw new IndexOutOfBoundsException();
				} else if (len == 0) {
					return 0;
				}

				try {
					class ReadHandler implements DownloadDataHandler {
						private byte[] b;
						private int off;
						private int len;
						private int readCount = 0;

						ReadHandler(byte[] b, int off, int len) {
							this.b = b;
							this.off = off;
							this.len = len;
						}

						@Override
						public boolean handler(ByteBuffer buffer, long position, long bytes) {
							// Copies each delivered chunk into b and returns false to stop
							// delivery once len bytes are copied; e.g. with len 1000 and two
							// 600-byte chunks, 600 and then 400 bytes are copied.
							if (buffer == null)
								return false;

							if (isCancelled())
								return false;

							int currentLength = buffer.remaining();
							if (readCount + currentLength > len) {
								currentLength = len - readCount;
							}

							buffer.get(b, off, currentLength);
							readCount += currentLength;
							off += currentLength;

							if (readCount >= len)
								return false;

							if (off >= b.length)
								return false;

							return true;
						}
					}

					ReadHandler handler = new ReadHandler(b, off, len);
					kit.readData(handle, offset, len, handler);

					if (handler.readCount > 0)
						offset += handler.readCount;
					else
						return -1;

					return handler.readCount;
				} catch (Exception e) {
					Utils.logDebug(e.getMessage());
					throw new IOException(e);
				}
			}

			@Override
			public long skip(long byteCount) throws IOException {
				// Only moves the read position; no data is fetched until the next read.
				offset += byteCount;
				return byteCount;
			}
		}

		return new RemoteInputStream(metadata.getPath());
	}

	@Override
	public Result2<Metadata> createFolder(Metadata parent, String name) {
		// The new folder path is parent + name + "/"; a false result from Kit or any exception
		// returns the prepared metadata with code 1020 and the localized create-folder message.
		Metadata metadata = parent.clone();

		try {
			String nPath = parent.getPath() + name + "/";
			metadata.setParent(parent);
			metadata.setRawPath(nPath);
			metadata.setName(name);

			Kit p = createKit();
			boolean bMkDir = p.createFolder(nPath);

			if (!bMkDir) {
				throw new Exception(IconMapper.getText(getContext(), StringIds.createFolderFailed));
			}
		} catch (Exception e) {
			String errorMsg = IconMapper.getText(getContext(), StringIds.createFolderFailed);

			return new Result2<Metadata>(false, metadata, new ProviderException(errorMsg, 1020));
		}

		return new Result2<Metadata>(true, metadata);
	}
}
