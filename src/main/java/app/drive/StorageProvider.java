/*
 * Base for file clients that supplies shared behaviour: asynchronous wrappers around synchronous
 * operations, a depth-first search, thumbnail creation, a freshness check, and a stream-to-file
 * copy with progress and cancellation. listContents, delete3, createFolder6 and renameAsync each
 * start a WrapperTask subclass on AppConstants.threadPool. That task calls this object's
 * synchronous method on a worker thread and reports the outcome through the Handler2 set with
 * setHandler. The cancelled flag is shared by search and copy: cancel sets it, and copyStream
 * clears it whenever it aborts. search2 stores the listener and visited set in fields before
 * searchRecursive reads them.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.common.AppConstants;
import app.common.StringIds;
import app.prefs.AppHelper;
import app.prefs.IconMapper;
import app.util.FileHelper;
import app.util.ThumbnailLoader;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.client.FileClient;
import app.client.Handler2;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.client.TransferProgress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public abstract class StorageProvider implements FileClient {
	private Metadata root;
	/**
	 * Non-static inner class, so subclasses are built with provider.super(...) to supply the
	 * enclosing instance. Results, progress and cancellation are routed to the client's handler on
	 * the UI thread.
	 */
	abstract class WrapperTask<ResultType> extends AsyncTask<Metadata, TransferProgress, Result2<ResultType>> {
		/**
		 * Weak, so a pending task does not keep the client alive; once it is collected, callbacks
		 * only log.
		 */
		protected WeakReference<FileClient> reference = null;

		public WrapperTask(FileClient abstractConnector) {
			super();
			reference = new WeakReference<>(abstractConnector);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			FileClient ac = reference.get();

		}
		@Override
		protected void onCancelled(Result2<ResultType> t) {
			super.onCancelled(t);
			if(reference != null && reference.get() != null && reference.get().getHandler() != null) {
				// A cancelled task reports Cancelled with no payload, whatever it had produced.
				reference.get().getHandler().onResult(reference.get(), Handler2.OperationStatus.Cancelled, null);
			} else {
				Log.d("WrapperImplBase", "Not found correct handler");
			}
		}

		@Override
		protected void onPostExecute(Result2<ResultType> result) {
			super.onPostExecute(result);
			if(reference != null && reference.get() != null && reference.get().getHandler() != null) {
				// The payload is the value on success and the error on failure; a null result
				// gives Failed with a null payload.
				Object obj = null;
				if(result != null) {
					if(result.success) {
						obj = result.value;
					} else {
						obj = result.error;
					}
				}
				Handler2.OperationStatus s = Handler2.OperationStatus.Failed;
				if(result != null && result.success) {
					s = Handler2.OperationStatus.Successed;
				}
				reference.get().getHandler().onResult(reference.get(), s, obj);
			} else {
				Log.d("WrapperImplBase", "Not found correct handler");
			}
		}

		@Override
		protected void onProgressUpdate(TransferProgress... values) {
			super.onProgressUpdate(values);
			if(reference != null && reference.get() != null && reference.get().getHandler() != null) {
				// Only the first progress value of each publish call reaches the handler.
				reference.get().getHandler().onProgress(reference.get(), values[0]);
			} else {
				Log.d("WrapperImplBase", "Not found correct handler");
			}
		}
	}
	
	protected Context context = null;
	protected ServerInfo serverInfo = null;
	protected Handler2 handler = null;
	/**
	 * Polled by searchRecursive and by each pass of copyStream's read loop.
	 */
	protected boolean cancelled = false;
	
	private boolean recursive = false;
	private ListCallback listener = null;
	/**
	 * Replaced by the caller's set in search2, so paths marked during a search are visible to that
	 * caller afterwards.
	 */
	private Set<String> visitedPaths = new HashSet<String>();
	
	public boolean isRecursive() {
		return recursive;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * Depth-first. Each folder's transformed children go out in one onResult batch, and subfolders
	 * are searched only after that batch.
	 */
	private void searchRecursive(Metadata entry) {
		if(isCancelled() || listener.isCancelled()) {
			Log.d("FolderListFragment", "Search Cancelled");
			return;
		}
		if(entry != null && entry.isFolder()) {
			// Marked before listing, so a folder reached again through another path is skipped by
			// shouldSearch.
			visitedPaths.add(entry.getPath());
			List<Metadata> data = new ArrayList<Metadata>();
			List<Metadata> subItems = listFiles(entry).value;
			// A null or empty listing ends this branch without sending a batch.
			if(subItems != null && subItems.size() > 0) {
				List<Metadata> subFolders = new ArrayList<Metadata>();
				for( Metadata smf : subItems) {
					Metadata entryMetadata = transformMetadata(smf);
					// A null from the listener's match leaves the item out of the batch, but a
					// matching-rule rejection does not stop descent into that folder.
					if(entryMetadata != null)
						data.add(entryMetadata);
					if(smf.isFolder() && shouldSearch(smf)) {
						subFolders.add(smf);
					}
				}
				
				if(data.size() > 0) {
					listener.onResult(data);
				}
				
				// Checked again so that cancelling during onResult stops the search before it goes
				// deeper.
				if (isCancelled() || listener.isCancelled()){
					Log.d("FolderListFragment", "Search Cancelled");
					return;
				}
				
				for( Metadata smf : subFolders) {
					// A failing subfolder is skipped so that its siblings are still searched.
					try {
						searchRecursive(smf);
					} catch(Exception e) {
						
					}
				}
			}
		}
	}
	
	// Skips system folders, already visited paths and, on Darwin servers, folders whose name has an extension.
	private boolean shouldSearch(Metadata entry) {
		
		// Matching is exact and case-sensitive on the last name only; both "system" and "System"
		// are listed for that reason.
		String[] systemPaths = {"Applications", "dev","proc","etc","system","cache","mnt","sys","devices","System","private","Volumes","var","Library","usr", "Macintosh HD"};
		String currentDirectory = entry.getName();
		for (int i = 0;i < systemPaths.length;i++) {
			if (systemPaths[i].equals(currentDirectory))
				return false;
		}
		
		if (visitedPaths.contains(entry.getPath())) {
			return false;
		}
		
		String OSType = serverInfo.getExtras().get("SMB_SERVER_OS_TYPE");
		if (OSType != null) {
			if (OSType.toLowerCase().contains("darwin")) {
				// For example, "/share/Photos.app" gives "app" and is skipped, while "/share/Docs"
				// gives "" and is searched.
				String ext = FilenameUtils.getExtension(entry.getPath());
				if (ext != null && ext.equals("") == false)
					return false;
			}
		}
		
		return true;
	}

	private Metadata transformMetadata(Metadata smf) {
		if(listener != null) {
			return listener.match(smf);
		}
		return smf;
	}

	protected boolean isLargeFile(long size) {
		// Threshold is 524,288,000 bytes, which still fits in int arithmetic.
		return size > 500 * 1024 * 1024;
	}
	
	
	public Result2<String> getHttpUrl(Metadata entry) {
		try {
			String ipAddr = AppHelper.getLocalIpAddress(getContext());
	
			StringBuffer buf = new StringBuffer();
			buf.append("http://");
			buf.append(ipAddr);
			buf.append(":");
			buf.append(AppHelper.getSecondaryPort(getContext()));
			buf.append("/");
			buf.append(Uri.encode(entry.getName()));
	
			return new Result2<String>(true, buf.toString());
		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<String>(false, e);
		}
	}
	@Override
	public void setHandler(Handler2 handler) {
		this.handler = handler;
	}

	@Override
	public void delete3(List<Metadata> entries) {
	    // Each asynchronous entry point passes this object both as the enclosing provider and as
	    // the client the task calls back into.
	    new DeleteTask(this, this, entries).executeOnExecutor(AppConstants.threadPool);
	}
	
	@Override
	public Result2<Void> search2(Metadata root, String rootPath, Set<String> visitedPaths, ListCallback listener) {
		this.root = root;
		this.listener = listener;
		// Resetting this set is the caller's job; reusing one set across searches skips folders
		// already seen.
		this.visitedPaths = visitedPaths;
		searchRecursive(root);
		return new Result2<Void>();
	}

	@Override
	public void createFolder6(Metadata parentFolder, String subPath) {
	    new CreateFolderTask(this, this, parentFolder, subPath).executeOnExecutor(AppConstants.threadPool);
	}

	@Override
    public Handler2 getHandler() {
		return handler;
	}

	@Override
    public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean resumeDownload(Metadata entry, long localFileSize, DataListener listener) {
		return false;
	}
	
	@Override
	public Result2<Bitmap> getThumbnail2(Metadata entry) {
		try {
			int size = AppHelper.getThumbnailSize();
	
			Metadata remMd = MetadataHelper.getThumbnailMetadata(getContext(), entry, serverInfo);
			Metadata localMd = MetadataHelper.getLocalMetadata(getContext(), entry, serverInfo, true);
			
			// The full file is fetched to the local cache path before decoding, so thumbnails cost
			// a complete download.
			download(entry, localMd, null);
			
	
			File localFile = new File(localMd.getPath());
			if(localFile.exists()) {
				ThumbnailLoader loader = new ThumbnailLoader(localMd.getPath(), size,
						size, 0);
				Bitmap bitmap = loader.decode();
				if (bitmap != null)
					ThumbnailLoader.saveBitmap(bitmap, remMd.getPath());
	
				// Success means a bitmap was decoded; the saved thumbnail at the remote-thumbnail
				// path is a side effect.
				return new Result2<Bitmap>(bitmap != null, bitmap);
			}
		} catch (Exception e) {
			Utils.logThrowable(e);
		}
		return new Result2<Bitmap>(false);
	}

	@Override
	public boolean needsUpdate(Metadata remoteFile, Metadata localFile) {
		boolean update = false;
		File file = new File(localFile.getPath());
		if (file.exists()) {
			long md = file.lastModified();
			{
				// Both times are in milliseconds; for example, local 1,000,000 and remote
				// 1,015,000 differ by 15,000 > 10,000, so an update is needed.
				long seconds = Math.abs(md - remoteFile.getModifiedTime());
				if(seconds > 10 * 1000) { // 10 seconds diff
					update = true;
					// The stale local copy is deleted here so the next download starts from an
					// empty file.
					file.delete();
				} else if(file.length() != remoteFile.getFileSize()) {
					update = true;
					file.delete();
				}
			}
		} else {
			update = true;
		}
		return update;
	}

	@Override
    public void cancel() {
		setCancelled(true);
	}
	
	@Override
	public InputStream openStream2(Metadata entry) throws IOException {
		throw new IOException("Not Implemented");
	}

	@Override
	public void listContents(Metadata entry) {
	    // Unlike the other tasks, the folder travels as the execute argument rather than through
	    // the constructor.
	    new ContentsTask(this, this).executeOnExecutor(AppConstants.threadPool, entry);
	}

	@Override
	public void setRecursive2(boolean recursive) {
		this.recursive = recursive;
	}
	
	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	@Override
	public void renameAsync(Metadata md, String newPath) {
		new RenameTask(this, this, md, newPath).executeOnExecutor(AppConstants.threadPool);
	}

	/**
	 * expectedLength is the expected length. Progress is reported only when it is > 0.
	 */
	protected Result2<Void> copyStream(InputStream inputStream, long expectedLength, long lastModified, Metadata destination, ProgressListener2 listener) {
		
		if (inputStream != null) {
			// A length of zero or less is treated as an empty file: nothing is read, and only an
			// empty destination is created.
			if (expectedLength <= 0) {
				try {
					File file = new File(destination.getPath());
					// createNewFile leaves an existing file in place, so an old non-empty file is
					// not truncated here.
					file.createNewFile();
				} catch (Exception e1) {
					try {
						inputStream.close();
					} catch (Exception e2) {
					}
					return new Result2<Void>(false, e1);
				}
				
				
				//Try to close stream
				try {
					inputStream.close();
				} catch (Exception e1) {
				}
				
				return new Result2<Void>();
			}
			
			OutputStream outputStream = null;
			try {
				int read = 0;
				boolean isLargeFile = isLargeFile(expectedLength);
				File file = new File(destination.getPath());
				outputStream = FileHelper.openOutputStream(file);
				long totalRead = 0;
				
				byte[] buffer = new byte[60000];
				long lastApprovedValue = 0;
				double lastApprovedPercentage = 0;
				while(true) {
					// Checked before every read, so cancel() stops the copy within one buffer of
					// 60,000 bytes.
					if(isCancelled()) {
						try {
							outputStream.close();
							File fileToDelete = new File(file.getPath());
							fileToDelete.delete();
						} catch (Exception e) {
						}
						
						//Try to close stream
						try {
							inputStream.close();
						} catch (Exception e) {
						}
						// Clears the flag so the next transfer on this provider is not aborted.
						// The partial file has already been deleted, and the copy fails.
						setCancelled(false);
						return new Result2<Void>(false);
					}
					
					try {
						read = inputStream.read(buffer);
					} catch (Exception e) {
						try {
							outputStream.close();
							File fileToDelete = new File(file.getPath());
							fileToDelete.delete();
						} catch (Exception fileException) {
						}
						
						//Try to close stream
						try {
							inputStream.close();
						} catch (Exception streamException) {
						}
						
						setCancelled(false);
						// Read errors become a ProviderException with a localized message; the
						// partial file is deleted first.
						return new Result2<Void>(false, new ProviderException(
								IconMapper.getText(getContext(),
										StringIds.error_read_connection), 2251));
					}
					
					if (read > 0) {
						// Checked again after a blocking read, so a cancel issued during the read
						// discards that chunk.
						if (!isCancelled()) {
							
							outputStream.write(buffer, 0, read);
							
							totalRead += read;

							// Large files report progress every 4 MB, others every whole percent
							if (listener != null && expectedLength > 0) {
								if(isLargeFile) {
									// For example, with 4 MiB = 4,194,304 bytes and 60,000-byte
									// reads, the first report comes after 70 reads (4,200,000
									// bytes), and a final report comes at exactly expectedLength.
									if(!(( totalRead - lastApprovedValue >= 4 * 1024 * 1024 ) || (totalRead == expectedLength) )){
										continue;
									}
									listener.onProgressUpdate(totalRead, expectedLength);
									lastApprovedValue = totalRead;
								} else {
									// Integer division yields whole percents; for 1,000,000 bytes,
									// 60,000 read gives 6, then 120,000 gives 12, so each report
									// may skip several percents.
									double newValue = Double.valueOf((100 * totalRead) / expectedLength).doubleValue();
									if (newValue - lastApprovedPercentage >= 1){
										listener.onProgressUpdate(totalRead, expectedLength);
										lastApprovedPercentage = newValue;
									}
								}
							}
						} else {
							
							//Try to close stream
							try {
								outputStream.close();
								File fileToDelete = new File(file.getPath());
								fileToDelete.delete();
							} catch (Exception e) {
							}
							try {
								inputStream.close();
							} catch (Exception e) {
							}
							
							setCancelled(false);
							return new Result2<Void>(false);
						}
					} else if(read <= 0) {
						// read returns -1 at end of stream, which ends the copy normally.
						break;
					}
				}
				
				//Try to close stream
				try {
					outputStream.close();
				} catch (Exception e) {
				}
				
				try {
					inputStream.close();				 
				} catch (Exception e) {
				}
				
				try {
					if (file.exists()) {
						// Copies the source timestamp so that needsUpdate's 10-second comparison
						// sees the file as current.
						file.setLastModified(lastModified);
						
					}
						
				} catch (Exception e) {
					Log.d("", e.toString(), e);
				}
			} catch (Exception e) {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e1) {
				}
				// The partial file is removed only when the output stream was opened; a failure to
				// open leaves the destination untouched.
				if (outputStream != null) {
					new File(destination.getPath()).delete();
				}
				try {
					inputStream.close();
				} catch (Exception e1) {
				}
				return new Result2<Void>(false, e);
			}
		}
		// Reached after a completed copy and also when inputStream is null, in which case nothing
		// is written.
		return new Result2<Void>(true);
	}

	public Context getContext() {
		return context;
	}
}
