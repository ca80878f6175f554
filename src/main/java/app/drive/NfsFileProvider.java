/*
 * Exposes an NFS export as a storage provider. The constructor fills one shared Config from the
 * server's extras, and each operation builds a fresh Kit from that Config and turns native
 * FileMeta entries or failures into Metadata and Result2 values. Listing, rename, move, create and
 * delete map straight onto Kit calls. Transfers pass progress through handlers that return false
 * to stop once the shared cancel flag is set. openStream2 wraps a remote file handle as an
 * InputStream with its own read offset; the thumbnail loaders read through it, or through a local
 * HTTP server for video, and cache their results as local files.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import com.drew.imaging.ImageMetadataReader;
import app.prefs.AppHelper;
import app.prefs.IconMapper;
import app.prefs.ServerControl;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import com.drew.metadata.exif.ExifThumbnailDirectory;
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
import com.alrinex.ndklibs.ProgressHandler;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class NfsFileProvider extends StorageProvider {

	/**
	 * Connection settings built once by initConfig; every Kit in this class is created from this
	 * object, so any change here affects all later remote calls.
	 */
	private Config config = null;

	public NfsFileProvider(Context context, ServerInfo server) {
		super();

		this.context = context;
		this.serverInfo = server;
		
		// initConfig reads getServerInfo and getContext, so both fields must be assigned before
		// this call.
		initConfig();
	}

	/**
	 * Picks the message in this order: the exception's message, then a non-empty hint, then the
	 * default error text. For example, buildError(null, "") falls through to the default text. The
	 * code passed to ProviderException is always 0.
	 */
	private ProviderException buildError(Exception e, String hintText) {
		String text = e == null ? null : e.getMessage();
        if (text == null) {
            if (hintText != null && !hintText.equals("")) {
                text = hintText;
            } else {
                text = IconMapper.getText(getContext(), ResourceIdsPrimary.defaultError);
            }
        }

        return new ProviderException(text, 0);
	}

	/**
	 * Depth-first delete: files are removed with deleteFile and subfolders by recursion, and the
	 * folder itself is removed only after its contents. A successful listing with no list value is
	 * treated as a cancel, and the flag is set again so the enclosing loops stop too.
	 */
	private void deleteRecursively(Metadata folder) throws Exception {
		if (isCancelled()) {
			return;
		}
		
		Kit kit = new Kit(config);
		Result2<List<Metadata>> folderResult = listFiles(folder);
		if (folderResult != null && folderResult.success && folderResult.value == null) {
			setCancelled(true);
			return;
		}
		
		if (folderResult != null && folderResult.value != null) {
			for (int i = 0; i < folderResult.value.size(); i++) {
				Metadata node = folderResult.value.get(i);
				
				// Self and parent entries are skipped; recursing into them would revisit the same
				// folder or climb above it.
				if (Utils.isNullOrEmpty(node.getName()) || node.getName().equals(".") || node.getName().equals("..")) {
					continue;
				}
				if (isCancelled()) {
					break;
				}
				if (node.isFolder()) {
					deleteRecursively(node);
				} else {
					kit.deleteFile(node.getPath());
				}

				// The cached local copy is removed for every child. A failure here is only logged,
				// so the remote delete carries on.
				try {
					Metadata thumbnailFile = MetadataHelper.getLocalMetadata(getContext(), node, getServerInfo(), false);
					File thumbnailFileHandle = new File(thumbnailFile.getPath());
					thumbnailFileHandle.delete();
				} catch(Exception e) {
					Utils.logThrowable(e);
				}
			}
		}

		kit.deleteFolder(folder.getPath());
	}

	/**
	 * For names that pass Utils.isJpeg, reads the EXIF thumbnail through the remote stream. If it
	 * decodes, the raw bytes are cached at the thumbnail path. Otherwise files up to 50 MiB
	 * (52,428,800 bytes) fall back to the superclass generator. Larger files return null, which
	 * getThumbnail2 turns into a failure.
	 */
	@SneakyThrows
	private Result2<Bitmap> loadStreamThumbnail(Metadata streamFile) {
		InputStream stream = null;
		
		Result2<Bitmap> result = null;
		Metadata thumbnailFile = MetadataHelper.getThumbnailMetadata(getContext(), streamFile, serverInfo);
		if (Utils.isJpeg(streamFile.getName())) {
			try {
				stream = openStream2(streamFile);
				
				ExifThumbnailDirectory artwork = ImageMetadataReader.readMetadata(stream).getFirstDirectoryOfType(ExifThumbnailDirectory.class);
				if (artwork != null && artwork.hasThumbnailData()) {
					byte[] artworkData = artwork.getThumbnailData();
					Bitmap artworkBitmap = BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length);
					if (artworkBitmap != null) {
						FileUtils.writeByteArrayToFile(new File(thumbnailFile.getPath()), artworkData);
						result = new Result2<Bitmap>(true, artworkBitmap);
					}
				}
			} catch(Exception e) {
				Utils.logThrowable(e);
			} finally {
				// Closed in finally so the remote handle is released even when metadata parsing
				// throws.
				if (stream != null) {
					try {
						stream.close();
					} catch(IOException e) {}
				}
			}
		}

		if (result == null && streamFile.getFileSize() <= 50 * 1024 * 1024) {
			result = super.getThumbnail2(streamFile);
		}

		return result;
	}

	/**
	 * Buffers only the start of the file (up to the 512 KiB cutoff) and lets TagLib parse tags
	 * from those bytes. Embedded artwork is decoded and cached. When there is no artwork, an empty
	 * file is created at the thumbnail path and a failed result is returned.
	 */
	@SneakyThrows
	private Result2<Bitmap> loadAudioArtwork(Metadata localFile) {
		
		Bitmap bitmap = null;
		InputStream input = null;
		Result2<Bitmap> result = null;
		Metadata thumbnailFile = MetadataHelper.getThumbnailMetadata(getContext(), localFile, serverInfo);
		
		int temp_length = 128*1024; // preserve the memory
		
        byte[] tmp_buffer = new byte[temp_length];
        byte[] music_buffer = null;
        int num_read = 0;
        long toal_read = 0;
        ByteArrayOutputStream outs = null;

        // Tags are parsed only once the first 512 KB have been read
        try {
        	input = openStream2(localFile);
        	outs = new ByteArrayOutputStream();
			// Reads in 128 KiB chunks, so four full reads reach 524,288 bytes and stop. A cancel
			// leaves music_buffer null and the result null; an earlier end of stream keeps what
			// was read.
			while (-1 != (num_read = input.read(tmp_buffer))) {
				outs.write(tmp_buffer, 0, num_read);
				toal_read += num_read;
				if (toal_read >= 512*1024) {
					music_buffer = outs.toByteArray();
					break;
				}
				if (cancelled) break;
			}
			// Files shorter than the cutoff land here. For example, a 300 KiB file ends with read
			// returning -1 and keeps all 307,200 bytes. An empty file leaves the buffer null.
			if (music_buffer == null && num_read == -1 && toal_read > 0)
				music_buffer = outs.toByteArray();
        } catch (IOException e) {
        	music_buffer = null;
        } finally {
            try {
            	if (input != null) {
            		input.close();
            	}
            	if (outs != null) {
            		outs.close();
            	}
            } catch (IOException e) {
            }
        }

        // A null buffer (read error, cancel or empty file) leaves the result null; getThumbnail2
        // maps that to a failure.
        if (music_buffer != null) {
        	TagLib taglib = new TagLib();
        	TagObject tobj = taglib.parseTags(music_buffer, localFile.getName());
        	if (tobj.artworkData != null) {
				bitmap = BitmapFactory.decodeByteArray(tobj.artworkData, 0, tobj.artworkData.length);
	            if (bitmap != null) {
					try {
	            		FileUtils.writeByteArrayToFile(new File(thumbnailFile.getPath()), tobj.artworkData);
					} catch (IOException e) {
						Utils.logThrowable(e);
					}
	            	result = new Result2<Bitmap>(true, bitmap);
	            }
        	} else {
                try {
                    File file = new File(thumbnailFile.getPath());
                    file.createNewFile();
                } catch (IOException e) {
                    Utils.logThrowable(e);
                }
                result = new Result2<Bitmap>(false);
			}
        }

		return result;
	}

	/**
	 * Starts the local HTTP server for this file so the native generator can read it by URL. The
	 * generated image is then decoded at the configured thumbnail size and saved back over itself.
	 * The result starts as a failure, so any exception returns failure, and serving stops in
	 * finally on every path.
	 */
	private Result2<Bitmap> loadVideoThumbnail(Metadata videoFile) {
		Metadata thumbnailFile = null;
		Bitmap bitmap = null;
		Result2<Bitmap> result = new Result2<Bitmap>(false, null);
		try {
			thumbnailFile = MetadataHelper.getThumbnailMetadata(getContext(), videoFile, serverInfo);
			ServerControl.startServing(getContext(), serverInfo, videoFile);
			Result2<String> videoURL= getHttpUrl(videoFile);
			if (videoURL != null && videoURL.success) {
				FileHelper.createParentDirs(thumbnailFile.getPath());

				int rnt = ThumbnailGenerator.generate((String)videoURL.value,
						thumbnailFile.getPath());

				// Success is judged by whether the output file exists; the generator's return
				// value is passed on to the loader instead.
				if (new File(thumbnailFile.getPath()).exists()) {
					try {
						int size = AppHelper.getThumbnailSize();
						ThumbnailLoader loader = new ThumbnailLoader(thumbnailFile.getPath(), size, size, rnt);
						bitmap = loader.decode();
						if (bitmap != null) {
							ThumbnailLoader.saveBitmap(bitmap, thumbnailFile.getPath());
							result = new Result2<Bitmap>(true, bitmap);
						}
					} catch (OutOfMemoryError e) {
						;
					}
				}

				if (bitmap == null) {
					File file = new File(thumbnailFile.getPath());
					file.createNewFile();
					result = new Result2<Bitmap>(false);
				}
			}
		} catch (Exception e) {
			Utils.logThrowable(e);
		} finally {
			ServerControl.stopServing();
		}
		return result;
	}

	/**
	 * The return value goes back to the native transfer, where false stops it. On cancel it
	 * returns false before notifying the listener.
	 */
	private boolean reportProgress(ProgressListener2 listener, long currentSize, long totalSize) {
		if (isCancelled()) {
			return false;
		}
		if (listener != null) {
			listener.onProgressUpdate(currentSize, totalSize);
		}
		return true;
	}
	
	/**
	 * Directory names lose one trailing "/". modificationTime is taken as seconds and scaled to
	 * milliseconds, e.g. 1.5 becomes 1500. If a field throws, the error is logged and the partly
	 * filled Metadata is still returned.
	 */
	private Metadata toMetadata(final FileMeta meta, String parentPath) {
		final Metadata m = new Metadata();
		m.setServerId(getServerInfo().getId());
		m.setProtocolType(StorageProtocol.ProtocolTypeNfs);
		
		String name = meta.name;
		m.setRawPath(meta.path);
		
		try {
			
			if (meta.isDirectory) {
				m.setFolder(true);
				if (name.endsWith("/")) {
					m.setName(name.substring(0, name.length() - 1));
				} else {
					m.setName(name);
				}
			} else {
				m.setFolder(false);
				m.setName(name);
				m.setFileSize(meta.fileSize);
			}
			
			m.setModifiedTime((long) (meta.modificationTime * 1000.0));
			
		} catch (Exception e) {
			Utils.logThrowable(e);
		}
		
		return m;
	}
	
	/**
	 * Without a HOST extra, the method returns early and config keeps its defaults, which every
	 * later Kit uses. A missing PATH becomes an empty root path.
	 */
	private void initConfig() {
		config = new Config();

		Map<String, String> export = getServerInfo().getExtras();

		String hostname = export.get("HOST");
        if (hostname == null) return;

        config.protocol = 7;
		config.host = hostname;

		String path = export.get("PATH");
		path = path == null ? "" : path;
		config.rootPath = path;
		
		config.localIP = AppHelper.getLocalIpAddress(getContext());
	}

	/**
	 * Null entries, empty names, the self and parent entries, and the name "IPC$" are dropped from
	 * listings.
	 */
	private boolean isSkippedEntry(FileMeta file) {

		if (file == null) return true;
		
		String name = file.name;

		if (Utils.isNullOrEmpty(name)) return true;
		if (name.equals(".")
				|| name.equals("..")
				|| name.equals("IPC$")) return true;
		
		return false;
	}
	

	/**
	 * The new name is appended directly to the parent's path, with no separator added. For
	 * example, parent "/exp/docs/" and name "notes" give "/exp/docs/notes", or "/exp/docs/notes/"
	 * for a folder.
	 */
	@Override
	public Result2<Void> rename(Metadata target, String newName) {
		try {
			Kit kit = new Kit(config);
			String newPath = target.getParent().getPath();
			newPath += Utils.trimTrailingDots(newName);
			
			// Folder paths keep a trailing "/", matching the form used by listFiles and
			// createFolder.
			if (target.isFolder()) {
				newPath += "/";
			}
			kit.renamePath(target.getPath(), newPath);
		} catch(Exception e) {
			Utils.logThrowable(e);
			return new Result2<Void>(false, e);
		}
		
		return new Result2<Void>(true);
	}	

	/**
	 * Each item is renamed into the destination under its own base name, with
	 * Utils.trimTrailingDots applied. The first failure ends the loop; items already moved stay
	 * moved and the error is returned without logging.
	 */
	@Override
	public Result2<Void> move(List<Metadata> originals, Metadata destiny) {

		String origF;
		String destF;
		String baseName;
		
		try {
			Kit kit = new Kit(config);
			for (Metadata m : originals) {
				origF = m.getPath();
				baseName = m.getName();
				destF = Utils.joinPath(destiny.getPath(), Utils.trimTrailingDots(baseName));
				if (m.isFolder()) {
					destF += "/";
				}
				
				kit.renamePath(origF, destF);
			}
		} catch(Exception e) {
			return new Result2<Void>(false, e);
		}

		return new Result2<Void>(true);
	}

    /**
     * Only files are transferred; a folder source returns failure at once. On a native failure or
     * an exception, the partial local file is deleted. The remote modified time is copied only
     * when positive and not cancelled, and errors there are ignored.
     */
    @Override
	public Result2<Void> download(Metadata source, Metadata oldDest, ProgressListener2 listener) {
		try {
			if (!source.isFolder()) {
				Kit kit = new Kit(config);
				if (!kit.downloadToLocal(source.getPath(), oldDest.getPath(), source.getFileSize(), (currentSize, totalSize) -> reportProgress(listener, currentSize, totalSize))) {
					new File(oldDest.getPath()).delete();
					return new Result2<Void>(false, buildError(null, IconMapper.getText(getContext(), ResourceIdsPrimary.downloadFailed)));
				}

				if (!isCancelled()) {
					try {
						long lastModified = source.getModifiedTime();
						File tempLocalFile = new File(oldDest.getPath());
						if (tempLocalFile.exists()) {
							if (lastModified > 0) {
								tempLocalFile.setLastModified(lastModified);
							}
						}
					} catch(Exception e) {}
				}
				return new Result2<Void>();
			} else {
				return new Result2<Void>(false);
			}
		} catch(Exception e) {
			new File(oldDest.getPath()).delete();
			return new Result2<Void>(false, buildError(e, IconMapper.getText(getContext(), ResourceIdsPrimary.downloadFailed)));
		}
	}

	/**
	 * A server with no name yields a placeholder folder with no protocol or server id. Otherwise
	 * the root is the PATH extra, or an empty path.
	 */
	@Override
	public Result2<Metadata> getRoot() {
		final Metadata meta = new Metadata();

		if (serverInfo.getName() == null) {
			meta.setName("Bad Connection");
			meta.setRawPath("BadConnection");
			meta.setFolder(true);
		} else {
			meta.setName(serverInfo.getName());

			String root_path = getServerInfo().getExtras().get("PATH");
			if (Utils.isNullOrEmpty(root_path)) {
				meta.setRawPath("");
			} else {
				meta.setRawPath(root_path);
			}
			meta.setFolder(true);
			meta.setProtocolType(StorageProtocol.ProtocolTypeNfs);
			if (getServerInfo() != null) {
				meta.setServerId(getServerInfo().getId());
			}
		}

		return new Result2<Metadata>(meta);
	}

	/**
	 * Folder paths get a trailing "/" before listing. A null array from Kit gives an empty
	 * successful list. A cancel in the middle clears the flag and returns a result built with no
	 * arguments, which deleteRecursively checks for.
	 */
	@Override
	public Result2<List<Metadata>> listFiles(Metadata folderInfo) {
		List<Metadata> folderResult = new ArrayList<Metadata>();
		
		try {
			String path = folderInfo.getPath();
			if (folderInfo.isFolder() && !path.endsWith("/")) {
				path += "/";
			}
			
			Kit kit = new Kit(config);
			FileMeta[] fileArray = kit.contentsOfDirectory(path);
			
			if (fileArray == null) {
				return new Result2<List<Metadata>>(folderResult);
			}
			
			for (FileMeta cfile : fileArray) {
				if (isCancelled()) {
					setCancelled(false);
					return new Result2<List<Metadata>>();
				}
				
				if (isSkippedEntry(cfile)) continue;

				final Metadata data = toMetadata(cfile, path);
				data.setParent(folderInfo);

				folderResult.add(data);
			}

			return new Result2<List<Metadata>>(folderResult);
		} catch(Exception e) {
			Utils.logThrowable(e);
			return new Result2<List<Metadata>>(false, buildError(e, IconMapper.getText(getContext(), ResourceIdsPrimary.listFailed)));
		}
	}

    /**
     * Chooses a loader by file name, checking image first, then audio, then video. Other types,
     * and loaders that return null, give a failed result.
     */
    @Override
    public Result2<Bitmap> getThumbnail2(Metadata loadFile) {
        Result2<Bitmap> result = null;
        if (Utils.isImage(loadFile.getName())) {
            result = loadStreamThumbnail(loadFile);
        } else if (Utils.isAudio(loadFile.getName())) {
            result = loadAudioArtwork(loadFile);
        } else if (Utils.isVideo(loadFile.getName())) {
            result = loadVideoThumbnail(loadFile);
        }
        if (result == null) {
            return new Result2<Bitmap>(false);
        }
        return result;
    }

	@Override
	public Result2<Metadata> upload(Metadata sourceFile, Metadata destFolder, ProgressListener2 listener) {
		try {
			Kit kit = new Kit(config);
			String destPath = FilenameUtils.concat(destFolder.getPath(), sourceFile.getName());

			File local_file = new File(sourceFile.getPath());
			final long file_size = local_file.length();
            final boolean byBytes = isLargeFile(file_size);
			setCancelled(false);

			try {
				if (!kit.uploadFile(sourceFile.getPath(), destPath, 0, new ProgressHandler() {
					private double progressMark = 0;
					private long currentBytesMark = 0;

					@Override
					public boolean handler(long currentSize, long totalSize) {
						if (isCancelled()) {
							return false;
						}
						
						if (listener == null || totalSize <= 0) {
							return true;
						}
						
						if (byBytes) {
							if (currentSize - currentBytesMark >= 4L*1024L*1024L || currentSize == file_size) {
								currentBytesMark = currentSize;
								listener.onProgressUpdate(currentSize, totalSize);
							}
						} else {
							// Integer division happens before widening to double, so progress is a
							// whole percent. For example, 15 of 1000 bytes gives 1500/1000 = 1,
							// which is reported because it is at least 1 above the mark of 0.
							double progress = (currentSize * 100L) / totalSize;
							
							if (progress - progressMark >= 1) {
								progressMark = progress;
								listener.onProgressUpdate(currentSize, totalSize);
							}
						}
						return true;
					}
				})) {
					return new Result2<Metadata>(false, buildError(null, IconMapper.getText(getContext(), ResourceIdsPrimary.uploadFailed)));
				}
			} catch(Exception e) {
				// An exception from the native upload also sets the cancel flag before failure is
				// returned.
				setCancelled(true);
				return new Result2<Metadata>(false, buildError(e, IconMapper.getText(getContext(), ResourceIdsPrimary.uploadFailed)));
			}

			if (isCancelled()) {
				return new Result2<Metadata>(false);
			}
			
			try {
				// The local time is in milliseconds and is divided by 1000 for the remote call.
				// Failures are ignored, since the upload itself has already succeeded.
				kit.updateTimestamp(destPath, local_file.lastModified()/1000, local_file.lastModified()/1000);
			} catch(Exception e) {}
			
			
			// The result is based on a clone of the destination folder, then renamed, re-pathed
			// and marked as a file.
			Metadata copy = destFolder.clone();
			copy.setName(sourceFile.getName());
			copy.setRawPath(destPath);
			copy.setParent(destFolder);
			copy.setFolder(false);
			
			return new Result2<Metadata>(true, copy);
		} catch (Exception e) {
			return new Result2<Metadata>(false, buildError(e, IconMapper.getText(getContext(), ResourceIdsPrimary.uploadFailed)));
		}
	}

	
	@Override
	public Result2<String> getShareUrl(Metadata file) {
		try {
			String localIP = AppHelper.getLocalIpAddress(getContext());
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("http://");

			urlBuffer.append(localIP);
			urlBuffer.append(":").append(AppHelper.getPrimaryPort(getContext()));
			urlBuffer.append("/");
			urlBuffer.append(Uri.encode(file.getName()));
			return new Result2<String>(true, urlBuffer.toString());
		} catch (Exception e) {
			Utils.logThrowable(e);
			return new Result2<String>(false, e);
		}
	}
	
	@Override
	public Result2<Void> createFile(Metadata targetFolder, String baseName) {
		String path = null;
		try {
			Kit kit = new Kit(config);
			path = targetFolder.getPath();
			
			String destPath = Utils.joinPath(path, Utils.trimTrailingDots(baseName));
			// An empty file is made by uploading from an empty source path, with a handler that
			// never cancels.
			if (!kit.uploadFile("", destPath, 0, new ProgressHandler() {
				@Override
				public boolean handler(long currentSize, long totalSize) {
					return true;
				}
			})) {
				return new Result2<Void>(false, null, buildError(null, IconMapper.getText(getContext(), ResourceIdsPrimary.createFileFailed)));
			}
		} catch(Exception e) {
			return new Result2<Void>(false, null, buildError(e, IconMapper.getText(getContext(), ResourceIdsPrimary.createFileFailed)));
		}

		return new Result2<Void>();
	}

	/**
	 * Entries with a null or empty path are skipped. A cancel ends the loop but still returns
	 * success. A thrown native delete aborts the remaining items through the outer catch. Each
	 * item's cached local file is removed after its remote delete.
	 */
	@Override
	public Result2<Void> deleteFiles(List<Metadata> files) {
		try {
			Metadata thumbnailFile = null;
			Kit kit = new Kit(config);
			for (Metadata m : files) {
				if (isCancelled()) {
					break;
				}
				if (m.getPath() == null
						|| m.getPath().equals("")) {
					continue;
				}
				
				if (m.isFolder()) {
					deleteRecursively(m);
					
					try {
						thumbnailFile = MetadataHelper.getLocalMetadata(getContext(), m, getServerInfo(), false);
						File fileHandle = new File(thumbnailFile.getPath());
						fileHandle.delete();
					} catch(Exception e) {
						Utils.logThrowable(e);
					}
				} else {
					kit.deleteFile(m.getPath());

					try {
						thumbnailFile = MetadataHelper.getLocalMetadata(getContext(), m, getServerInfo(), false);
						File fileHandle = new File(thumbnailFile.getPath());
						fileHandle.delete();
					} catch(Exception e) {
						Utils.logThrowable(e);
					}
				}
			}
			
		} catch(Exception e) {
			Utils.logThrowable(e);
			return new Result2<Void>(false, e);
		}
		
		return new Result2<Void>(true);
	}

	/**
	 * The returned stream keeps its own byte offset, and each read asks Kit for data starting
	 * there, so reads continue in order.
	 */
	@Override
	public InputStream openStream2(Metadata streamFile) throws IOException {
		class NfsInputStream extends InputStream {

		    private FileHandle handle = null;
		    private Kit kit = null;
		    private long pointer = 0;
		    
			/**
			 * If openFile gives null, reads return -1 and close does nothing.
			 */
			public NfsInputStream(String filePath) {
				kit = new Kit(config);
				handle = kit.openFile(filePath);
				if (handle == null) {
					Utils.logDebug("Failed to open removete file: " + filePath);
				}
			}
			
			@Override
			public int available() throws IOException {
				return (int)(handle.file_size - pointer);
			}

			@Override
			public void close() throws IOException {
				if (handle == null) {
					return;
				}
				kit.closeFile(handle);
			}

			@Override
			public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
				if (handle == null) {
					return -1;
				}
			 	buffer.getClass();
			 	// The usual InputStream argument checks: offset and count must be non-negative and
			 	// fit inside the buffer.
			 	if (byteOffset < 0 || byteCount < 0 || byteCount > buffer.length - byteOffset) {
		            throw new IndexOutOfBoundsException();		
            	} else if (byteCount == 0) {
                	return 0;
            	} else {
            		try {
            			// Copies the received data into the caller's buffer until the requested count is reached
            			class NfsDownloadHandler implements DownloadDataHandler {
            				
            				private int handledBytes = 0;
                            private byte[] buffer;
                            private int offset;
                            private int limit;
                            
						public NfsDownloadHandler(byte[] buffer, int offset, int limit) {
							this.buffer = buffer;
                            this.offset = offset;
                            this.limit = limit;
						}
						
						@Override
						public boolean handler(ByteBuffer data, long currentSize, long totalSize) {
							if (data == null)
								return false;

							if (isCancelled()) {
								return false;
							}
							
							int dataSize = data.remaining();

							int tempSize = dataSize;
							// The last chunk is cut to fit. For example, with a limit of 100, 80
							// already handled and a 50-byte chunk, only 20 bytes are copied.
							if (handledBytes + dataSize > limit) {
								tempSize = limit - handledBytes;
							}
							data.get(buffer, offset, tempSize);

							handledBytes += tempSize;
							offset += tempSize;
							
							if (handledBytes >= limit) return false;
							if (offset >= buffer.length) return false;
							return true;
						}
					}
					
            		
            		NfsDownloadHandler handler = new NfsDownloadHandler(buffer, byteOffset, byteCount);
					kit.readData(handle, pointer, byteCount, handler);
					// The offset advances only by the bytes actually copied, so the next read
					// starts right after them.
					if (handler.handledBytes > 0) {
						pointer += handler.handledBytes;
					}

					// A read that copied nothing is reported as end of stream.
					return handler.handledBytes > 0 ? handler.handledBytes : -1;
            	} catch(Exception e) {
		            	Utils.logDebug(e.getMessage());
		            	throw new IOException(e);
                    }
            }
		}

			/**
			 * Moves the offset without any remote I/O; the full requested count is always reported
			 * as skipped.
			 */
			@Override
			public long skip(long byteCount) throws IOException {
				pointer += byteCount;
				return byteCount;
			}

			@Override
			public int read() throws IOException {
				// Delegates to the buffered read. The mask maps a signed byte to 0..255 so it
				// cannot be confused with -1.
				byte[] buffer = new byte[1];
				int count = read(buffer, 0, 1);
				if (count == 1) {
					return buffer[0] & 0xFF;
				}
				
				return -1;
			}

			@Override
			public int read(byte[] buffer) throws IOException {
				return read(buffer, 0, buffer.length);
			}
		}

		return new NfsInputStream(streamFile.getPath());
	}

	/**
	 * Folder paths end with "/", as in listFiles. On failure the prepared Metadata is still
	 * returned along with the error.
	 */
	@Override
	public Result2<Metadata> createFolder(Metadata targetFolder, String baseName) {
		Metadata created = targetFolder.clone();
		try {
			String destPath = Utils.joinPath(targetFolder.getPath(), Utils.trimTrailingDots(baseName)) + "/";
			created.setParent(targetFolder);
			created.setRawPath(destPath);
			created.setName(Utils.trimTrailingDots(baseName));
			
			Kit kit = new Kit(config);
			kit.createFolder(destPath);
		} catch(Exception e) {
			return new Result2<Metadata>(false, created, buildError(e, IconMapper.getText(getContext(), ResourceIdsPrimary.createFolderFailed)));
		}
		
		return new Result2<Metadata>(true, created);
	}
}
