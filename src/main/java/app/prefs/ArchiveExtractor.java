package app.prefs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import app.util.Utils;
import app.util.FileHelper;

/**
 * Unpacks zip, jar, tar, arj, 7z, gz, bz2, tbz2 and rar archives into a new folder, and packs
 * files into a zip. After a call, callers read outputDir, and also status on failure. Nothing here
 * resets status.
 */
public class ArchiveExtractor {

	/**
	 * This no-op default lets every extractor call onEntry without a null check.
	 */
	private ExtractListener listener = new ExtractListener() {
		@Override
		public void onEntry(String entry) {
		}
		
	};
	
	private boolean cancelled = false;
	
	/**
	 * Encoding name for entry names when reading tar, jar, arj and zip, and when writing zips.
	 * Null keeps each library's default.
	 */
	public String charset;
	
	public String password;
	
	public String outputDir;
	
	/**
	 * Only the 7z and zip paths set this, and only on failure. A success leaves the value from an
	 * earlier call in place.
	 */
	public ExtractStatus status;
	
	public enum ExtractStatus {
		CommonFailed,
		NeedPassword
	}
	
	public interface ExtractListener {
		public void onEntry(String entry); 
	}
	
	/**
	 * Writes every 7z entry under a folder from createOutputDir. On any exception it deletes that
	 * whole folder and sets status to NeedPassword or CommonFailed.
	 */
	private boolean extract7z(String filePath, String destPath) throws Exception {
		File file = new File(filePath);
		SevenZFile sevenZFile = null;
		OutputStream out = null;
		
		String extractDir = createOutputDir(filePath, destPath);
		
		try {
			// An empty password opens the archive without one. An encrypted archive then fails
			// with PasswordRequiredException, which is reported as NeedPassword.
			if (Utils.isNullOrEmpty(password))
				sevenZFile = new SevenZFile(file);
			else 
				sevenZFile = new SevenZFile(file, password.toCharArray());
			
			if (cancelled) 
				return false;
			
			SevenZArchiveEntry entry;
			while ((entry = sevenZFile.getNextEntry()) != null && !cancelled) {
				String entryName = entry.getName();
				listener.onEntry(entryName);
				
				Utils.logDebug("Extracting file: " + entryName);
				
				// entryPath rejects names that resolve outside extractDir before any file or
				// folder is created.
				String fileDest = entryPath(extractDir, entryName);
				
				boolean isDir = false;
				// A slash means the entry lives in a subfolder, so its parent folders are made
				// before the file is opened. For example, "a/b/c.txt" creates extractDir/a/b.
				if (entryName.contains("/")) 
					isDir = true;
				
				if (entry.isDirectory() || isDir) {
					// do we have folder
					int index = entryName.lastIndexOf("/");
					if (index >= 0) {
						entryName = entryName.substring(0, index);
					}
	
					String dir = entryPath(extractDir, entryName);
					File dirFile = new File(dir);
					Utils.logDebug("Create Dir: " + dir);
					dirFile.mkdirs();
				}
				
				// Directory entries end once their folder exists. Only file entries get an output
				// stream.
				if (entry.isDirectory())
					continue;
				
				
				byte[] buffer = new byte[256 * 1024];
				
				out = new BufferedOutputStream(new FileOutputStream(fileDest), 256 * 1024);
				
				int offset = 0;
				
				while (true) {
					// read returns only the current entry's bytes and -1 at its end, so this loop
					// copies exactly one entry.
					int len = sevenZFile.read(buffer, offset, 256 * 1024);
					if (len == -1) {
						break;
					}
					
					out.write(buffer, offset, len);
				}
				
				out.close();
				
			}
			
		} catch (Exception ex){
			if (ex instanceof PasswordRequiredException) {
				status = ExtractStatus.NeedPassword;
			} else {
				status = ExtractStatus.CommonFailed;
			}
			
			// Partial output is removed, so a failed extraction leaves no folder behind.
			FileHelper.delete(new File(extractDir));
			
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			sevenZFile.close();
		}
		
		return true;
	}
	
	/**
	 * Decompresses a single gz, bz2 or tbz2 stream into destPath, named after the archive without
	 * its last extension. For example, "x.tar.gz" gives "x.tar" and "x.tbz2" gives "x.tar".
	 */
	private boolean extractCompressed(String filePath, String destPath) throws Exception {
		
		BufferedInputStream in;
		FileInputStream file_in = new FileInputStream(filePath);
		in = new BufferedInputStream(file_in);
		
		String ext = FilenameUtils.getExtension(filePath);
		listener.onEntry(FilenameUtils.getName(filePath)); 
		
		// The -1 also drops the dot. For example, "/d/a.tar.gz" with ext "gz" gives "/d/a.tar".
		String tarFilePath = filePath.substring(0, filePath.length() - ext.length() - 1);
		
		// a .tbz2 file decompresses to a .tar file
		if (ext.equalsIgnoreCase("tbz2"))
			tarFilePath += ".tar";
		
		String destFile = FilenameUtils.concat(destPath, FilenameUtils.getName(tarFilePath));
		
		FileOutputStream outFile = new FileOutputStream(destFile);
		InputStream zipIn = null;
		try {
		if (ext.equalsIgnoreCase("gz")) {
			zipIn = new GzipCompressorInputStream(in);
		} else if (ext.equalsIgnoreCase("bz2")) {
			zipIn = new BZip2CompressorInputStream(in);
		} else if (ext.equalsIgnoreCase("tbz2")) {
			zipIn = new BZip2CompressorInputStream(in);
		}
		
		if (cancelled)
			return false;
		
		final byte[] buffer = new byte[256 * 1024];
		int n = 0;
		while (-1 != (n = zipIn.read(buffer)) && !cancelled) {
			outFile.write(buffer, 0, n);
		}
		
		} finally {
			outFile.close();
			if (zipIn != null)
				zipIn.close();
			else
				in.close();
		}
		
		// uncompress tar file if this is tar file
		if (FilenameUtils.getExtension(destFile).equalsIgnoreCase("tar")) {
			// The intermediate .tar is deleted only after a successful unpack. If the unpack fails
			// or throws, the .tar is kept and false is returned.
			try {
				if (extractTar(destFile, destPath)) {
					// success
					FileUtils.deleteQuietly(new File(destFile));
					return true;
				}
			} catch (Exception ex) {
			}
			return false;
		}
			
		return true;
		
	}
	
	/**
	 * Handles tar, jar and arj. The format is first detected from the stream. If detection throws,
	 * the extension names the format, except gz, which returns false.
	 */
	private boolean extractTar(String fileName, String outputDir)  throws Exception {

		ArchiveInputStream in = null; 
		BufferedInputStream inFile;
		
		inFile = new BufferedInputStream(new FileInputStream(fileName));
		
		ArchiveStreamFactory asf = new ArchiveStreamFactory();
		
		 if (charset != null) {
			 asf.setEntryEncoding(charset);
		 }
		
		try {
			in = asf.createArchiveInputStream(inFile);
		} catch (Exception ex) {
			String ext = FilenameUtils.getExtension(fileName);
			if (ext.equalsIgnoreCase("gz")) {
				// gzip, not support
				in = null;
				inFile.close();
				inFile = null;
			} else {
				try {
					in = asf.createArchiveInputStream(ext, inFile);
				} catch (Exception ex2) {
					inFile.close();
					throw ex2;
				}
			}
		}
		
		if (in == null) {
			Utils.logDebug("Cannot get archive input stream");
			return false;
		}
		
		final byte[] buf = new byte[256 * 1024];
		
		// The folder is created only after a stream was obtained, so an unrecognised archive
		// leaves nothing behind.
		String extractDir = createOutputDir(fileName, outputDir);
		
		ArchiveEntry entry = null;
		
		try {
			while ((entry = in.getNextEntry()) != null && !cancelled) {
				String entryName = entry.getName();
				
				listener.onEntry(entryName); 
				
				Utils.logDebug("Extracting file: " + entryName);
				
				String fileDest = entryPath(extractDir, entryName);
				
				if (entryName.contains("/") || entry.isDirectory()) {
					// do we have folder
					int index = entryName.lastIndexOf("/");
					if (index >= 0) {
						entryName = entryName.substring(0, index);
					}

					String dir = entryPath(extractDir, entryName);
					File dirFile = new File(dir);
					Utils.logDebug("Create Dir: " + dir);
					dirFile.mkdirs();
				}
				
				if (entry.isDirectory()) {
					continue;
				}
				
				OutputStream fout = new BufferedOutputStream(new FileOutputStream(fileDest), 256 * 1024);
				
				try {
					int offset = 0;
					
					while (true) {
						// read is bounded by the current entry and returns -1 at its end.
						int len = in.read(buf, offset, 256 * 1024);
						if (len == -1) {
							break;
						}
						
						fout.write(buf, offset, len);
					}
					
				} catch (Exception ex) {
					Utils.logThrowable(ex);
					try {
						fout.close();
					} catch (Exception ex2) {
					}
					// A failed copy ends the whole extraction. Unlike the 7z and zip paths, files
					// already written stay on disk.
					return false;
				}
				
				fout.close();
				
			}
		} finally {
			in.close();
		}
		
		return true;
		
	}
	
	/**
	 * Extracts with zip4j. If the archive is encrypted and no password was given, or the password
	 * is wrong, status is NeedPassword. Other zip errors give CommonFailed. Both cases delete the
	 * output folder.
	 */
	private boolean extractZip(String filePath, String destPath) throws Exception {

		String extractDir = createOutputDir(filePath, destPath);
		
		try {
			ZipFile zipFile = new ZipFile(filePath);
			
			Charset charset = Charset.defaultCharset();
			
			try {
				// An unknown or unsupported charset name is ignored, and the platform default
				// stays.
				if (!Utils.isNullOrEmpty(this.charset))
					charset = Charset.forName(this.charset);
			} catch (Exception ex) {
			}
			
			zipFile.setCharset(charset);
			
			// Only null counts as "no password". An empty string is passed on as a password,
			// unlike in the 7z path.
			if (zipFile.isEncrypted() && password == null) {
				status = ExtractStatus.NeedPassword;
				FileHelper.delete(new File(extractDir));
				return false;
			}
			
			if (zipFile.isEncrypted() && password != null) {
				// This reopens the archive with the password. The new instance needs the charset
				// set again.
				zipFile = new ZipFile(filePath, password.toCharArray());
				zipFile.setCharset(charset);
			}
			
			// Blocks until extraction ends, so the return value reflects the result.
			zipFile.setRunInThread(false);
			
			zipFile.extractAll(extractDir);
			
		} catch (ZipException ex) {
			
			if (ex.getType() == ZipException.Type.WRONG_PASSWORD)
				status = ExtractStatus.NeedPassword;
			else 
				status = ExtractStatus.CommonFailed;
			
			FileHelper.delete(new File(extractDir));
			
			return false;
		}
	
		return true;
	}
	
	/**
	 * Returns the first free folder name: output plus the archive base name, then the same with "
	 * 1", " 2" and so on. It creates that folder and stores it in outputDir. output is prefixed as
	 * is, so it must end with a separator. For example, with "/sd/a" taken, "/x/a.zip" gets "/sd/a
	 * 1". If every name through " 9998" exists, " 9999" is returned unchecked and not created.
	 */
	private String createOutputDir(String archivePath, String output)  {
		
		final int maxIndex = 10000;
		
		// use archive dir
		String name = FilenameUtils.getBaseName(archivePath);
		String dir = output + name;
		String result = dir;
		
		File file = new File(dir);
		
		for (int i = 1; i < maxIndex; i++) {
			if (!file.exists()) {
		        file.mkdirs();
		        break;
			}
			
			result = dir + " " + i;
			file = new File(result);
		}
		
		this.outputDir = result;
		
		return result;
		
	}

	/**
	 * Gives the name stored in the zip. If root occurs in the absolute path, its length is cut
	 * from the front; otherwise only the file name is used. Directories get a trailing slash. For
	 * example, "/sd/docs/a.txt" with root "/sd/" gives "docs/a.txt".
	 */
	private String relativePath(File file, String root) {
		String p = file.getAbsolutePath();
		if (p.contains(root))
			p = p.substring(root.length());
		else 
			p = file.getName();
		
		if (file.isDirectory())
			p += "/";
		
		return p;
	}
	
	/**
	 * Joins the entry name to baseDir and throws if the canonical result leaves baseDir, as "../x"
	 * or an absolute name would. A null from concat also throws.
	 */
	private static String entryPath(String baseDir, String entryName) throws IOException {
		String path = FilenameUtils.concat(baseDir, entryName);
		if (path == null)
			throw new IOException("Invalid entry name: " + entryName);
		
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// Requiring the trailing separator keeps a sibling such as "/out/ab" from passing as
		// inside "/out/a".
		if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Entry is outside of the target directory: " + entryName);
		
		return path;
	}
	
	/**
	 * An encrypted archive returns false without setting status. Encrypted entries are skipped.
	 * Everything else is written under the new folder.
	 */
	private boolean extractRar(String filePath, String output)  throws Exception {
		
		String outputDir = createOutputDir(filePath, output);
		
		Utils.logDebug("Extract RAR archive: " + filePath);
		
		Archive arch = null;
		
		try {
			arch = new Archive(new File(filePath));
		} catch (Exception ex) {
			Utils.logThrowable(ex);
			return false;
		}
		
		if (arch.isEncrypted()) {
			Utils.logDebug("archive is encrypted cannot extreact");
			arch.close();
			return false;
		}
		
		List<com.github.junrar.rarfile.FileHeader> entries = arch.getFileHeaders();
		
		try {
			for (com.github.junrar.rarfile.FileHeader entry: entries) {
				
				if (cancelled) {
					break;
				}
				
				if (entry.isEncrypted()) {
					// skip this entry, file is encrypted
					Utils.logDebug("file is encrypted cannot extract, skipped: " + entry.getFileName());
					continue;
				}
				
				String entryName = entry.getFileName();
				// Rar names may use backslashes. Turning them into slashes lets the folder step
				// and entryPath treat them like the other formats.
				entryName = entryName.replaceAll("\\\\", "/");
				
				listener.onEntry(entryName);
				
				Utils.logDebug("Extracting file: " + entryName);
				
				String fileDest = entryPath(outputDir, entryName);
				
				if (entryName.contains("/") || entry.isDirectory()) {
					// do we have folder
					int index = entryName.lastIndexOf("/");
					if (index >= 0) {
						entryName = entryName.substring(0, index);
					}

					String dir = entryPath(outputDir, entryName);
					File dirFile = new File(dir);
					Utils.logDebug("Create Dir: " + dir);
					dirFile.mkdirs();
				}
				
				if (entry.isDirectory()) {
					continue;
				}
				
				OutputStream fout = new BufferedOutputStream(new FileOutputStream(fileDest));
				
				try {
					arch.extractFile(entry, fout);
					
				} catch (RarException ex) {
					Utils.logDebug("error extracting file: " + entry.getFileName() + ex);
					
					// finally still closes fout before this return.
					return false;
				} finally {
					fout.close();
				}
			}
		} finally {
			arch.close();
		}
		
		Utils.logDebug("Successfully extract archive.");
		
		return true;
	}
	
	/**
	 * Zips every existing file named in srcFiles, walking directories recursively. Missing sources
	 * are skipped, and empty directories add no entry. Entry names come from relativePath against
	 * root.
	 */
	public boolean createZip(List<String> srcFiles, String root, String destPath)  {
		
		// store to zip
		Collection<File> files = new ArrayList<File>();
		for (String src: srcFiles) {
			File file = new File(src);
			if (!file.exists())
				continue;
			
			if (file.isDirectory())
				files.addAll(FileUtils.listFiles(file, null, true));
			else
				files.add(file);
		}
		
		try {
			ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(destPath));
			try {
			
			if (charset != null)
				out.setEncoding(charset);
			
			for (File file: files) {
				if (!file.exists() || file.isDirectory())
					continue;
				
				out.putArchiveEntry(new ZipArchiveEntry(relativePath(file, root)));
				
				InputStream in = new FileInputStream(file);
				
				try {
					IOUtils.copy(in, out, 256 * 1024);
				} finally {
					in.close();
				}
				out.closeArchiveEntry();
			}
			
			out.close();
			
			} catch (IOException ex2) {
				IOUtils.closeQuietly(out);
				throw ex2;
			}
		} catch (IOException ex) {
			
			Utils.logThrowable(ex);
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Picks the extractor by extension, ignoring case. Any exception is logged and returned as
	 * false without touching status.
	 */
	public boolean extract(String filePath, String destPath) {
		
		try {
			String ext = FilenameUtils.getExtension(filePath);
			if (ext.equalsIgnoreCase("zip")) {
				return extractZip(filePath, destPath);
			} else if (ext.equalsIgnoreCase("jar")) {
				return extractTar(filePath, destPath);
			} else if (ext.equalsIgnoreCase("tar")) {
				return extractTar(filePath, destPath);
			} else if (ext.equalsIgnoreCase("arj")) {
				return extractTar(filePath, destPath);
			} else if (ext.equalsIgnoreCase("7z")) {
				return extract7z(filePath, destPath);
			} else if (ext.equalsIgnoreCase("gz")|| ext.equalsIgnoreCase("tbz2") || ext.equalsIgnoreCase("bz2")) {
				return extractCompressed(filePath, destPath);
			} else if (ext.equalsIgnoreCase("rar")) {
				return extractRar(filePath, destPath);
			} else {
				Utils.logDebug("Not support file type: " + ext);
				return false;
			}
			
		} catch (Exception ex) {
			Utils.logThrowable(ex);
			return false;
		}
		
	}
	
	/**
	 * Only zips are inspected: the raw name bytes of all headers are concatenated and their
	 * charset guessed. Any other extension, or any error, gives "UTF-8".
	 */
	public String detectFileNameEncoding(String filePath) {
		String defaultEnc = "UTF-8";
		try {
			String ext = FilenameUtils.getExtension(filePath);
			if (!ext.equalsIgnoreCase("zip"))
				return defaultEnc;
			
			ZipFile zipFile = new ZipFile(filePath);
			zipFile.setCharset(java.nio.charset.StandardCharsets.ISO_8859_1);
			
			List<FileHeader> fileHeaders = zipFile.getFileHeaders();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int i = 0; i < fileHeaders.size(); i++) {
				byte[] bytes = fileHeaders.get(i).getFileName().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
				bos.write(bytes);
			}
			
			return FileEncodingUtils.detectCharsetFromBytes(bos.toByteArray());
			
		} catch (Exception ex) {
			return defaultEnc;
		}
	}
	
	/**
	 * Private, so every instance comes from the constructor that takes a listener.
	 */
	private ArchiveExtractor() {
		
	}
	
	public ArchiveExtractor(ExtractListener listener) {
		this();
		this.listener = listener;
	}
}
