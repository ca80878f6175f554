/*
 * Adapts Google Drive to the app's StorageProvider contract: each operation maps Metadata objects
 * to Drive API v3 calls and maps the results back, with a Drive file id kept as a Metadata raw
 * path. Every remote call goes through getDriveService, which builds a DriveSession (credential
 * plus Drive client) on first use for this server. Browsing starts at getRoot, whose sentinel path
 * makes listFiles return four virtual folders; other paths go to listSharedDrives or queryFiles. A
 * shared drive's id is carried in each Metadata's download URL so that later queries stay scoped
 * to that drive. Failures come back as a Result2 with success false, and auth errors that the user
 * can resolve also start the recovery activity.
 */
package app.drive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.cachemgr.FileCacheLoader;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.prefs.AppHelper;
import app.util.Utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.DriveList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleDriveProvider extends StorageProvider {

	/**
	 * Sessions keyed by server id; createSession reads it before building a new session.
	 */
	private static Map<String, DriveSession> sessionCache = new HashMap<String, DriveSession>();
	/** The Drive API root: system property "gdrive.root.url"; null keeps the library's own. */
	static String rootUrl = System.getProperty("gdrive.root.url");
	/**
	 * Set lazily by getDriveService; null until the first remote call.
	 */
	private DriveSession session;

	/**
	 * Stores into the inherited fields; no network or account work happens here.
	 */
	public GoogleDriveProvider(Context context, ServerInfo info){ 
		serverInfo = info;
		this.context = context;
	}

	// Lazily creates the Drive session for this server.
	private Drive getDriveService() {
		if(session == null){
			session = createSession(context, serverInfo);
		}
		return session.drive;
	}

	/**
	 * Returns false only when Play Services is unavailable and the error can be resolved by the
	 * user, after queuing the error dialog on the UI thread so it can be called from a worker
	 * thread. An unresolvable error still returns true.
	 */
	private static boolean checkPlayServices(final Activity activity) {
		final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		final int status = availability.isGooglePlayServicesAvailable(activity);

		if (status != ConnectionResult.SUCCESS) {
			if (availability.isUserResolvableError(status)) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						final Dialog code = availability.getErrorDialog(activity, status, 1001);
						code.show();
					}
				});
				return false;
			}
		}
		return true;
	}

	/**
	 * Launches the system account chooser for the full Drive scope; the chosen account comes back
	 * to the activity's onActivityResult. If building or starting the intent throws, the Play
	 * Services check runs instead and may show its dialog.
	 */
	public static void startAccountPicker(Activity activity) {
		try {
			GoogleAccountCredential credential =  GoogleAccountCredential.usingOAuth2(
					activity, Collections.singleton(DriveScopes.DRIVE));	

			Intent intent =  credential.newChooseAccountIntent();
			activity.startActivityForResult(intent, 1003);
		}catch(Exception ex){
			checkPlayServices(activity);		
		}
	}

	/**
	 * Builds the four virtual top-level entries (My Drive, Starred, Shared with me, Shared
	 * drives), all folders with the same current timestamp. It makes no network call and always
	 * succeeds.
	 */
	private Result2<List<Metadata>> listRootFolders(Metadata parent){
		List<Metadata> items = new ArrayList<Metadata>();

		Metadata root = null;
		long now = new Date().getTime();

		root = new Metadata();
		root.setProtocolType(StorageProtocol.ProtocolTypeGoogleDrive);
		root.setServerId(serverInfo.getId());
		// "root" is the Drive alias for the user's own top folder; the other raw paths are
		// sentinels matched in listFiles.
		root.setRawPath("root");

		root.setName(context.getString(ResourceIdsPrimary.googleDriveRootTitle));
		root.setModifiedTime(now);

		root.setFolder(true);
		root.setParent(parent);
		items.add(root);

		root = new Metadata();
		root.setProtocolType(StorageProtocol.ProtocolTypeGoogleDrive);
		root.setServerId(serverInfo.getId());
		root.setRawPath("StarredFiles1133");
		root.setName(context.getString(ResourceIdsPrimary.googleDriveStarredTitle));
		root.setModifiedTime(now);
		root.setFolder(true);
		root.setParent(parent);
		items.add(root);

		root = new Metadata();
		root.setProtocolType(StorageProtocol.ProtocolTypeGoogleDrive);
		root.setServerId(serverInfo.getId());
		root.setRawPath("SharedWithMe1122");
		root.setName(context.getString(ResourceIdsPrimary.googleDriveSharedWithMeTitle));
		root.setModifiedTime(now);
		root.setFolder(true);
		root.setParent(parent);
		items.add(root);


		root = new Metadata();
		root.setProtocolType(StorageProtocol.ProtocolTypeGoogleDrive);
		root.setServerId(serverInfo.getId());
		root.setRawPath("SharedDrives1144");
		root.setName(context.getString(ResourceIdsPrimary.googleDriveSharedDrivesTitle));
		root.setModifiedTime(now);
		root.setFolder(true);
		root.setParent(parent);
		items.add(root);

		return new Result2<>(true, items);
	}

	/**
	 * Makes one list call with page size 100 and turns each shared drive into a folder entry. The
	 * drive id goes into both the raw path and the download URL; queryFiles checks the download
	 * URL to scope child queries to that drive. When a drive has no created time, the current time
	 * is used.
	 */
	private Result2<List<Metadata>> listSharedDrives(Metadata parent){
		List<Metadata> items = new ArrayList<Metadata>();
		long now = new Date().getTime();

		try  {
			final Drive.Drives.List fileRequest = getDriveService().drives().list();
			fileRequest.setPageSize(100);
			DriveList sharedDrives = fileRequest.execute();

			for(final com.google.api.services.drive.model.Drive drive: sharedDrives.getDrives()){

				Metadata metadata = new Metadata();
				metadata.setProtocolType(StorageProtocol.ProtocolTypeGoogleDrive);
				metadata.setServerId(serverInfo.getId());
				metadata.setRawPath(drive.getId());
				metadata.setName(drive.getName());
				metadata.setDownloadUrl(drive.getId());

				if(drive.getCreatedTime() != null){
					metadata.setModifiedTime(drive.getCreatedTime().getValue()); 
				}else{
					metadata.setModifiedTime(now);
				}

				metadata.setFolder(true);
				metadata.setParent(parent);

				items.add(metadata);
			}
		}catch(IOException e){
			Utils.logThrowable(e);
			return new Result2<>(false, e);
		}

		return new Result2<>(true, items);
	}

	/**
	 * Returns null for a missing server or one that is not a Drive server. The account name comes
	 * from the GDRIVE_USER_ID_KEY extra and falls back to the server name when that extra is null
	 * or empty. A non-null rootUrl replaces the client's default API endpoint.
	 */
	private static DriveSession createSession(Context context, ServerInfo serverInfo){

		if(serverInfo == null || serverInfo.getProtocol() != StorageProtocol.ProtocolTypeGoogleDrive)
			return null;

		DriveSession session = sessionCache.get(serverInfo.getId());
		if(session == null){
			session = new DriveSession();

			String userId = serverInfo.getExtras().get("GDRIVE_USER_ID_KEY");
			session.accountName = Utils.isNullOrEmpty(userId) ? serverInfo.getName() : userId;

			session.credential =  GoogleAccountCredential.usingOAuth2(
					context, Collections.singleton(DriveScopes.DRIVE));

			session.credential.setSelectedAccountName(session.accountName);

			HttpTransport httpTransport = new NetHttpTransport();
			JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

			Drive.Builder builder = new Drive.Builder(httpTransport, jsonFactory,
					session.credential).setApplicationName(
							"Owlfiles");
			session.drive = (rootUrl == null ? builder : builder.setRootUrl(rootUrl)).build();
		}

		return session;
	}

	/**
	 * Recovery needs an Activity to start from; with any other Context the request is dropped and
	 * the caller only sees the failed result.
	 */
	private void requestUserRecovery(Intent intent){
		if(context instanceof  Activity){
			((Activity)context).startActivityForResult(intent, 1002);
		}	
	}

	// Escapes a value for use inside a quoted Drive query string.
	private static String escapeQueryValue(String value){
		if(value == null){
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}


	/**
	 * Runs a Drive files.list query and follows nextPageToken until it is null or empty,
	 * collecting every page into one list. The fields mask limits each file to the properties read
	 * below.
	 */
	private Result2<List<Metadata>> queryFiles(String query, Metadata parent) {

		List<Metadata> items = new ArrayList<Metadata>();

		try {

			final Drive.Files.List fileRequest = getDriveService().files().list();
			fileRequest.setQ(query);
			fileRequest.setFields("nextPageToken,kind,files(originalFilename, fileExtension,size,mimeType,id,kind,name,modifiedTime,thumbnailLink,trashed, webContentLink)");

			// A non-null download URL on the parent is a shared-drive id, and Drive only returns
			// that drive's items when the query sets corpora "drive" and the all-drives flags.
			if(parent.getDownloadUrl() != null){
				fileRequest.setDriveId(parent.getDownloadUrl());
				fileRequest.setCorpora("drive");
				fileRequest.setSupportsAllDrives(true);
				fileRequest.setIncludeItemsFromAllDrives(true);
			}

			do{

				FileList fList = fileRequest.execute();
				// The token is stored before the page is processed; the loop condition reads it to
				// decide whether another request is needed.
				fileRequest.setPageToken(fList.getNextPageToken());

				for(final File file: fList.getFiles())
				{	
					Metadata item = new Metadata();

					item.setProtocolType(StorageProtocol.ProtocolTypeGoogleDrive);
					item.setName(file.getName());

					DateTime rfcDateTime = file.getModifiedTime();
					if(rfcDateTime != null){
						long ts = rfcDateTime.getValue(); 
						item.setModifiedTime(ts);
					}

					// Drive marks folders only by this MIME type, and a null MIME type counts as a
					// file.
					if(file.getMimeType() != null && file.getMimeType().equals("application/vnd.google-apps.folder")){				
						item.setFolder(true);
					}else{
						item.setFolder(false);
					}

					Long size = file.getSize();
					// Files without a size field get 0.
					item.setFileSize(size == null ? 0 : size.longValue()) ;		

					item.setRawPath(file.getId());
					item.setServerId(serverInfo.getId());

					// Parents are set by listFiles after the query returns.
					item.setParent(null);  //do not set parent for this.

					// The web content link and thumbnail link are kept in the revision and
					// parent-id fields; getThumbnail2 reads the thumbnail URL back from
					// getParentId.
					item.setRevision(file.getWebContentLink());
					item.setParentId(file.getThumbnailLink());

					// Children inherit the shared-drive id so that listings further down stay
					// scoped to the same drive.
					if(parent.getDownloadUrl() != null){
						item.setDownloadUrl(parent.getDownloadUrl());
					}

					items.add(item);
				}
			}while(fileRequest.getPageToken() != null && fileRequest.getPageToken().length() > 0);
		}
		catch (UserRecoverableAuthIOException e) {
			requestUserRecovery(e.getIntent());
			return new Result2<>(false, e);
		}catch(Exception e){
			return new Result2<>(false, e);
		}catch(Throwable t){
			// Errors that are not Exceptions are wrapped, keeping only their message, so the
			// result always carries an Exception.
			return new Result2<>(false, new Exception(t.getMessage()));
		}

		return new Result2<>(true, items);
	}


	@Override
	public Result2<Void> rename(Metadata entry, String newName) {

		// rename this entry.
		try{
			File file = new File();
			file.setName(newName);

			final Drive.Files.Update fileRequest = 
					getDriveService().files().update(entry.getPath(), file);

			fileRequest.setSupportsAllDrives(true);
			fileRequest.execute();
		}
		catch (UserRecoverableAuthIOException e) {
			requestUserRecovery(e.getIntent());
			return new Result2<>(false, e);
		}catch(Exception e){
			return new Result2<>(false, e);
		}

		return new Result2<>(true);
	}

	@Override
	public Result2<Void> move(List<Metadata> items, Metadata newParent) {

		try{
			for(Metadata item : items){
				if(isCancelled()){
					break;
				}

				if(item.getPath() != null && !item.getPath().equals("")){
					File file = new File();

					final Drive.Files.Update fileRequest = getDriveService().files().update(item.getPath(),file);

					String previousParents = item.getParent().getPath();

					fileRequest.setAddParents(newParent.getPath());
					fileRequest.setRemoveParents(previousParents);
					fileRequest.setSupportsAllDrives(true);
					fileRequest.execute();
				}
			}
		}
		catch (UserRecoverableAuthIOException e) {
			requestUserRecovery(e.getIntent());
			return new Result2<>(false, e);
		}catch(Exception e){
			return new Result2<>(false, e);
		}

		return new Result2<>(true);
	}

	@Override
	public Result2<Void> search2(Metadata rootFolder, String keyword,
			Set<String> supportedFormats, final FileClient.ListCallback listener) {

		String query = String.format("name contains '%s'", escapeQueryValue(keyword));

		Result2<List<Metadata>> result = queryFiles(query, rootFolder);
		if(result != null && result.value != null && result.success){
			listener.onResult((List<Metadata>) result.value);
		}

		return new Result2<>();
	}


	@Override
	public Result2<Void> download(Metadata file, Metadata destfile,
			ProgressListener2 listener) {

		InputStream fileData;
		try {
			long expectedDataSize = file.getFileSize();
			long lastModified = file.getModifiedTime();

			final Drive.Files.Get fileRequest = getDriveService().files().get(file.getPath());
			fileData = fileRequest.executeMediaAsInputStream();

			return super.copyStream(fileData, expectedDataSize, lastModified, destfile, listener);

		} catch (Exception e) {
			return new Result2<>(false, e);
		}			
	}


	@Override
	public Result2<Metadata> getRoot() {
		Metadata root = new Metadata();
		root.setProtocolType(StorageProtocol.ProtocolTypeGoogleDrive);
		// This path is the sentinel listFiles matches to show the virtual top-level folders.
		root.setRawPath("Google Drive");
		root.setName("Google Drive");
		root.setFolder(true);
		root.setServerId(serverInfo.getId());

		return new Result2<>(true, root);
	}

	@Override
	public Result2<List<Metadata>> listFiles(Metadata folder) {

		if(folder.getPath().equals("Google Drive")){
			return listRootFolders(folder);
		}

		if(folder.getPath().equals("SharedDrives1144")){
			return listSharedDrives(folder);
		}

		Result2<List<Metadata>> result = null;

		if(folder.getPath().equals("StarredFiles1133")){
			String query = "starred=true and trashed=false";
			result = queryFiles(query, folder);
		}
		else if(folder.getPath().equals("SharedWithMe1122")){
			String query = "sharedWithMe=true and trashed=false";
			result = queryFiles(query, folder);
		}
		else{
			String query = String.format("'%s' in parents and trashed=false", folder.getPath());
			result = queryFiles(query, folder);
		}

		// queryFiles leaves parents unset, so they are filled in here for successful listings.
		if(result.value != null && result.success){
			List<Metadata> list = (List<Metadata>)result.value;
			for(Metadata df : list){
				df.setParent(folder);
			}
		}	

		return result;

	}


	/**
	 * Inner class: exposes a Drive file as an InputStream that reads through FileCacheLoader at a
	 * tracked offset, using the outer provider's context and recursion flag.
	 */
	class DriveStream extends InputStream {
		private ServerInfo serverInfo;
		private Metadata fileInfo;
		private FileCacheLoader loader;
		/**
		 * Next byte position in the remote file; read and skip are the only methods that advance
		 * it.
		 */
		private long offset = 0;

		public DriveStream(ServerInfo serverInfo, Metadata fileInfo){
			this.serverInfo = serverInfo;
			this.fileInfo = fileInfo;

			loader = FileCacheLoader.getInstance(getContext(), 
					serverInfo, 
					fileInfo);

		}

		@Override
		public int available() throws IOException {

			// Caps the reported count at 64 KiB: for a 100000-byte file at offset 0 it reports
			// 65536, and at offset 90000 it reports 10000.
			long numAvailable = fileInfo.getFileSize() - offset;
			if(numAvailable > 65536L){
				numAvailable = 65536;
			}

			return (int) numAvailable;
		}

		@Override
		public void close() throws IOException {
			//NOP
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (buffer == null) {
				throw new NullPointerException();
			} else if (offset < 0 || length < 0 || length > buffer.length - offset) {
				throw new IndexOutOfBoundsException();
			} else if (length == 0) {
				return 0;
			}

			try {
				// End of file is decided by the size stored in the Metadata, not by the loader.
				if(this.offset >= fileInfo.getFileSize()){
					return -1;
				}				

				byte[] data = loader.read(length, this.offset, isRecursive());

				if(data == null){
					// A null block from the loader is reported as 0 bytes read, and the offset
					// stays where it was.
					return 0;
				}

				int readLength = data.length;

				for(int i = 0; i < data.length; i++) {
					if((i > length))
						break;

					buffer[offset + i] = data[i];
				}

				if(readLength > 0){
					this.offset += readLength;
				}

				return readLength;

			} catch (Exception e) {
				Utils.logThrowable(e);
				throw new IOException(e);
			}
		}

		@Override
		public long skip(long byteCount) throws IOException {		

			// close does nothing, so the stream stays usable. The offset is moved without a bounds
			// check: on a 100-byte file at offset 90, skipping 20 gives 110, and the next read
			// returns -1.
			close();

			this.offset += byteCount;
			return byteCount;
		}

		@Override
		public int read() throws IOException {
			// Masking with 0xFF turns the signed byte into the 0 to 255 range the InputStream
			// contract requires.
			byte[] buffer = new byte[1];
			int read = this.read(buffer, 0, 1);
			return read < 0 ? -1 : buffer[0] & 0xFF;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Fills from index 0 for the whole buffer length.
			return this.read(buffer, 0, buffer.length);
		};
	}


	@Override
	public boolean resumeDownload(Metadata remote, long offset,
			FileClient.DataListener listener) {

		// Streams the file from the given offset to the listener in chunks;
		// a null chunk marks the end of the stream or a cancellation.

		final Drive.Files.Get fileRequest;
		// Kept outside the try so the finally block can close it on every path.
		InputStream fileData = null;

		try {
			fileRequest = getDriveService().files().get(remote.getPath());
			HttpHeaders headers = fileRequest.getRequestHeaders();
			// An open-ended Range header asks for everything from offset onward: offset 5000 gives
			// bytes=5000-.
			String range = "bytes=" + offset + "-";
			fileRequest.setRequestHeaders(headers.setRange(range) );

			fileData = fileRequest.executeMediaAsInputStream();

			byte[] buffer = new byte[61440];
			byte[] chunk;
			// After each chunk, the listener's return value decides whether to continue; when it
			// returns false, the loop ends without sending the null end marker.
			for(boolean more = true; more; more = listener.onData(chunk)){
				int read = fileData.read(buffer);
				// A short read gets a trimmed copy, but a full 61440-byte read passes the shared
				// buffer itself, which the next read overwrites. A listener that keeps a chunk
				// must copy it.
				chunk = read > 0 && read != 61440 ? Arrays.copyOf(buffer, read) : buffer;
				if(read <= 0 || isCancelled()){
					listener.onData(null);
					break;
				}
			}
		}		
		catch (Exception e) {
			Utils.logThrowable(e);
			return false;
		}
		finally{
			if(fileData != null){
				try{
					fileData.close();
				}catch(Exception ex){}
			}
		}		
		return true;
	}


	@Override
	public Result2<Bitmap> getThumbnail2(Metadata file) {

		if(Utils.isAudio(file.getName())){
			return new Result2<>(false);
		}

		try {

			Metadata thumbnail = MetadataHelper.getThumbnailMetadata(getContext(), file, serverInfo);
			java.io.File thumbFile = new java.io.File(thumbnail.getPath());

			if(thumbFile.exists()){
				Bitmap bitmap = AppHelper.decodeBitmap(thumbnail.getPath());
				return new Result2<>(bitmap != null, bitmap);
			}

			String thumbnailUrl = file.getParentId();

			if(thumbnailUrl != null){

				final HttpResponse response = 
						getDriveService().getRequestFactory().buildGetRequest(new GenericUrl(thumbnailUrl)).execute();		

				InputStream imageIs = response.getContent();

				if(imageIs != null){					
					FileOutputStream fos = new FileOutputStream( new java.io.File(thumbnail.getPath()));

					try{
						byte[] buffer = new byte[10240];
						int size = 0;

						do{
							size = imageIs.read(buffer);
							if(size > 0){
								fos.write(buffer, 0, size);
							}
						}while(size > 0);			

						fos.close();		
					}catch(IOException e){
						try{
							fos.close();
						}catch(IOException ex){}
						// The partial file is deleted so that a truncated image is not later taken
						// for a cached thumbnail.
						thumbFile.delete();
						throw e;
					}finally{
						imageIs.close();				
					}
				}
			}

			// Checked again because the file may not have been written when there is no thumbnail
			// link or no response body.
			if(new java.io.File(thumbnail.getPath()).exists()){

				Bitmap bitmap = AppHelper.decodeBitmap(thumbnail.getPath());
				if(bitmap != null){
					return new Result2<>(true, bitmap);
				}
			}

		}catch(Exception ex){			
			Utils.logThrowable(ex);
		}
		return new Result2<>(false);		
	}


	@Override
	public Result2<Metadata> upload(final Metadata file, Metadata parent, final ProgressListener2 listener) {

		// Upload the file, replacing an existing file of the same name in the folder.
		Result2<List<Metadata>> result = null;
		final java.io.File uploadFile;
		InputStream imageIs = null;
		boolean fileExists = false;
		File driveFile = null;

		// for google drive: assume the current path is a folder.
		Metadata root = parent;
		String existingFileId = "";

		try {

			uploadFile = new java.io.File(file.getPath());
			final long size = uploadFile.length();

			String query = String.format("'%s' in parents and trashed=false", root.getPath());
			result = queryFiles(query, root);
			// Without the listing an existing file can't be found, and a new one would duplicate it.
			if(!result.success){
				return new Result2<>(false, result.error);
			}

			if(result.value != null && result.success){
				// see if this file exists.
				List<Metadata> list = (List<Metadata>)result.value;
				for(Metadata df : list){
					// The first name match is used; any later files with the same name are left as
					// they are.
					if(df.getPath() != null && df.getName() != null && df.getName().equals(uploadFile.getName())){
						fileExists = true;
						existingFileId = df.getPath();
						break;
					}
				}
			}

			imageIs = new BufferedInputStream(new FileInputStream(uploadFile));
			InputStreamContent mediaContent =  new InputStreamContent("application/octet-stream", imageIs);
			mediaContent.setLength(size);

			driveFile = new File();
			driveFile.setName(uploadFile.getName());		
			driveFile.setMimeType("application/octet-stream");
			driveFile.setModifiedTime(new DateTime(file.getModifiedTime()));

			// Parents are set only when creating; the update keeps the existing file where it
			// already is.
			if(!fileExists && (root.getPath() != null && root.getPath().length() > 0)){
				driveFile.setParents(Arrays.asList(root.getPath()));
			}			

			Drive.Files.Create fileCreate = null;
			Drive.Files.Update fileUpdate = null;
			MediaHttpUploader uploader = null;

			if(!fileExists || Utils.isNullOrEmpty(existingFileId)){

				fileCreate = getDriveService().files().create(driveFile, mediaContent);
				fileCreate.setSupportsAllDrives(true);
				uploader = fileCreate.getMediaHttpUploader();

			}else{

				fileUpdate = getDriveService().files().update(existingFileId, driveFile, mediaContent);
				fileUpdate.setSupportsAllDrives(true);
				uploader = fileUpdate.getMediaHttpUploader();
			}

			// Turning off direct upload selects the resumable protocol, which sends the file in
			// 256 KiB chunks and calls the progress listener after each one.
			uploader.setDirectUploadEnabled(false);
			uploader.setChunkSize(262144);

			uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
				public void progressChanged(MediaHttpUploader uploader) throws IOException {

					if(isCancelled()){
						// closing the source stream aborts the upload
						try{
							mediaContent.getInputStream().close();
						}catch(Exception ex){}
					}else{
						if(listener != null){
							listener.onProgressUpdate(uploader.getNumBytesUploaded(), size);
						}
					}
				}
			});

			// Cleared so that a null result below means neither request returned a file.
			driveFile = null;

			if(fileUpdate != null){
				driveFile = fileUpdate.execute();
			}else if(fileCreate != null){
				driveFile = fileCreate.execute();
			}

		}
		catch (UserRecoverableAuthIOException e) {
			requestUserRecovery(e.getIntent());
			return new Result2<>(false, e);
		}catch(Exception ex){
			return new Result2<>(false, ex);
		}
		finally{
			if(imageIs != null){
				try{
					imageIs.close();
				}catch(Exception ex){}
			}
		}

		if(driveFile == null){
			return new Result2<>(false);
		}

		// The result is cloned from the parent and then given the uploaded file's name and id, so
		// it has the same server and protocol fields as the folder.
		Metadata uploaded = parent.clone();
		uploaded.setName(driveFile.getName());
		uploaded.setRawPath(driveFile.getId());
		uploaded.setFolder(false);
		uploaded.setParent(parent);

		return new Result2<>(true, uploaded);

	}


	@Override
	public Result2<String> getShareUrl(Metadata item) {

		// http://<local ip>:<port>/<encoded file name>
		try{
			String host = AppHelper.getLocalIpAddress(context);
			StringBuffer buf = new StringBuffer();

			buf
			.append("http://").append(host)
			.append(":").append(AppHelper.getPrimaryPort(context))
			.append("/").append(Uri.encode(item.getName()));

			return new Result2<>(true, buf.toString()); 

		}catch(Exception ex){
			Utils.logThrowable(ex);
			return new Result2<>(false, ex);
		}
	}


	@Override
	public Result2<Void> createFile(Metadata parentFolder, String name) {

		try{
			File file = new File();
			file.setName(name);
			file.setMimeType("text/plain");

			if(parentFolder != null && parentFolder.getPath() != null && parentFolder.getPath().length() > 0){
				file.setParents(Arrays.asList(parentFolder.getPath()));
			}		

			final Drive.Files.Create fileRequest = 
					getDriveService().files().create(file);

			fileRequest.setSupportsAllDrives(true);
			fileRequest.execute();
		}
		catch (UserRecoverableAuthIOException e) {
			requestUserRecovery(e.getIntent());
			return new Result2<>(false, e);
		}catch(Exception e){
			return new Result2<>(false, e);
		}

		return new Result2<>(true);

	}


	@Override
	public Result2<Void> deleteFiles(List<Metadata> items) {


		try{

			for(Metadata entry : items){
				if(isCancelled()){
					break;
				}
				if(entry.getPath() != null && !entry.getPath().equals("")){

					final Drive.Files.Delete fileRequest = 
							getDriveService().files().delete(entry.getPath());

					fileRequest.setSupportsAllDrives(true);
					fileRequest.execute();
				}
			}
		}
		catch (UserRecoverableAuthIOException e) {
			requestUserRecovery(e.getIntent());
			return new Result2<>(false, e);
		}catch(Exception e){
			return new Result2<>(false, e);
		}

		return new Result2<>(true);

	}


	@Override
	public InputStream openStream2(Metadata remoteFile) throws IOException {

		// Clears the cancelled flag so that an earlier cancel does not affect the new stream.
		setCancelled(false);
		return new DriveStream(serverInfo, remoteFile);
	}

	@Override
	public Result2<Metadata> createFolder(Metadata root, String newFile) {

		Metadata newRoot = root.clone();
		boolean err = true;

		try{
			File file = new File();
			file.setName(newFile);
			file.setMimeType("application/vnd.google-apps.folder");

			if(root.getPath() != null && root.getPath().length() > 0){
				file.setParents(Arrays.asList(root.getPath()));
			}		

			final Drive.Files.Create fileRequest = 
					getDriveService().files().create(file);

			fileRequest.setSupportsAllDrives(true);
			File newDriveFolder = fileRequest.execute();

			if(newDriveFolder != null){
				newRoot.setName(newFile);
				newRoot.setRawPath(newDriveFolder.getId());
				newRoot.setParent(root);
				err = false;
			}			

		}
		catch (UserRecoverableAuthIOException e) {
			requestUserRecovery(e.getIntent());
		}catch(Exception e){
			err = true;
		}

		if(!err){
			return new Result2<Metadata>(newRoot);
		}

		return new Result2<Metadata>(false, newRoot);
	}

	/**
	 * One Drive client per server, together with the credential it was built from and the account
	 * that credential uses.
	 */
	public static class DriveSession {
		public Drive drive;
		public GoogleAccountCredential credential;
		public String accountName;
	}

}
