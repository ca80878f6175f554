/*
 * Static helpers with no shared state. Most classify a path by the text after its last dot, using
 * hasExtension and fixed extension lists; getMimeType combines Android's MimeTypeMap with those
 * classifiers. Others rework path strings, format byte counts and write to Android Log under one
 * fixed tag. The rest show a one-button alert dialog posted to the main thread and list the
 * device's non-loopback IPv4 addresses.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class Utils
{
	public static boolean isNotEmpty(String str)
	{
		// Returns true only for a non-null string of length at least one, the inverse of
		// isNullOrEmpty.
		return (str == null) || (str.isEmpty()) ? false : true;
	}
	
	public static boolean isNumbers(String path)
	{
		String[] exts = { "numbers", "numbers.zip" };
		return hasExtension(path, exts);
	}

	public static boolean isOffice(String path)
	{
		return (isWord(path)) || (isSpreadsheet(path)) || (isPresentation(path)) || (isRtf(path));
	}

	public static boolean isPdf(String path)
	{
		String[] exts = { "pdf" };
		return hasExtension(path, exts);
	}

	public static boolean isPresentation(String path)
	{
		String[] exts = { "ppt", "pptx", "pps", "ppsx" };
		return hasExtension(path, exts);
	}

	public static boolean isPages(String path)
	{
		String[] exts = { "pages", "pages.zip" };
		return hasExtension(path, exts);
	}

	public static boolean isPng(String path)
	{
		String[] exts = { "png" };
		return hasExtension(path, exts);
	}

	public static boolean isRtf(String path)
	{
		String[] exts = { "rtf" };
		return hasExtension(path, exts);
	}

	public static boolean isSubtitle(String path)
	{
		String[] exts = { "srt", "ass", "ssa" };
		return hasExtension(path, exts);
	}

	public static boolean isText(String path)
	{
		String[] exts = { "txt", "log", "ini", "conf", "xml", "c", "cc", "cpp", "cxx", "m", "mm", "h", "hpp",
				"php", "py", "js", "java", "rb", "pl", "sh", "cfg", "conf", "css", "lrc", "lua", "md",
				"list", "wiki", "sql", "srt", "ass" };

		// The isSubtitle fallback adds ssa, the one subtitle extension missing from the list
		// above.
		return (hasExtension(path, exts)) ? true : isSubtitle(path);
	}

	public static boolean isValidFileName(String path)
	{
		boolean isValid = false;

		// Null, empty and over-255-character names are rejected before the pattern runs.
		if (isNullOrEmpty(path))
		{
			isValid = false;
		}
		else if (path.length() > 255)
		{
			isValid = false;
		}
		else
		{
			// \w 的字符包括大小写字母、数字、以及表示下划线的"_" \s 的字符包括空格
			// (\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])* 出现0次或多次任意字符，除了空白字符、\\、/、:、*、?、\、<、>、|
			// [^\\s\\\\/:\\*\\?\\\"<>\\|] 必须是惟一值，是非空字符，排除\\、/、:、*、?、\、<、>、| 这些符号，也包括空格
			isValid = path.matches("(\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|]$");
		}

		return isValid;
	}

	public static boolean isWebp(String path)
	{
		String[] exts = { "webp" };
		return hasExtension(path, exts);
	}

	public static boolean isWord(String path)
	{
		String[] exts = { "doc", "docx" };
		return hasExtension(path, exts);
	}

	private static void showDialogRes(Context context, int title, int message)
	{
		// Any exception while building or showing the dialog is caught and discarded, so a failure
		// leaves no dialog and no log entry; the button's listener does nothing, leaving the
		// default dismiss on click.
		try
		{
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setNegativeButton(ResourceIds.resourceId, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).create().show();
		}
		catch (Exception localException)
		{
		}
	}

	/**
	 * Same as showDialogRes but takes the title and message as strings rather than resource ids.
	 */
	private static void showDialog(Context context, String title, String message)
	{
		try
		{
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setNegativeButton(ResourceIds.resourceId, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).create().show();
		}
		catch (Exception localException)
		{
		}
	}

	public static void logFatal(Error ex)
	{
		android.util.Log.e("[Acmesoft]", ex.getMessage(), ex);
	}

	public static void logDebug(String s)
	{
	}

	public static void logError(String message, Throwable ex)
	{
		android.util.Log.e("[Acmesoft]", message, ex);
	}

	public static void logThrowable(Throwable ex)
	{
		android.util.Log.e("[Acmesoft]", ex.getMessage(), ex);
	}

	public static void logInfo(String s)
	{
	}

	public static void logErrorMessage(String message)
	{
		android.util.Log.e("[Acmesoft]", message);
	}

	public static String getExtension(String filePath)
	{
		String ext = "";

		try
		{
			File file = new File(filePath);
			String name = file.getName();
			int dot = name.lastIndexOf(".");
			// dot > 0 skips names that start with a dot, and the length check skips a trailing
			// dot: "dir/report.pdf" gives "pdf", while ".profile" and "notes." give an empty
			// string.
			if ((dot > 0) && (dot + 1 < name.length()))
			{
				ext = name.substring(dot + 1);
			}
		}
		catch (Exception ex)
		{
			Utils.logThrowable(ex);
		}

		return ext;
	}

	public static String reverse(String str)
	{
		StringBuilder builder = new StringBuilder(str);
		builder.reverse();

		return builder.toString();
	}

	public static void showDialogResAsync(final Context context, final int title, final int message)
	{
		// Posting to a Handler on the context's main looper lets callers on any thread request the
		// dialog, which is then built on the main thread.
		Handler handler = new Handler(context.getMainLooper());

		handler.post(new Runnable()
		{
			public void run()
			{
				Utils.showDialogRes(context, title, message);
			}
		});
	}

	public static void showDialogAsync(final Context context, final String title, final String message)
	{
		Handler handler = new Handler(context.getMainLooper());

		handler.post(new Runnable()
		{
			public void run()
			{
				Utils.showDialog(context, title, message);
			}
		});
	}

	/**
	 * 合并路径
	 * 
	 * @param p2 子路径，与 p1 之间只保留一个 /
	 */
	public static String joinPath(String p1, String p2)
	{
		if (null == p1)
		{
			p1 = "";
		}
		if (null == p2)
		{
			p2 = "";
		}

		// Exactly one slash is kept at the join: "a/" and "/b" give "a/b", "a" and "b" give "a/b",
		// and null parts count as empty, so two nulls give "/".
		boolean p1SepP = p1.endsWith("/"), p2SepP = p2.startsWith("/");

		if (p1SepP && p2SepP)
		{//都有
			return p1 + p2.substring(1);
		}
		else if (p1SepP && !p2SepP)
		{//1
			return p1 + p2;
		}
		else if (!p1SepP && p2SepP)
		{//2
			return p1 + p2;
		}
		else
		{//都无
			return p1 + "/" + p2;
		}
	}

	public static String trimTrailingDots(String str)
	{
		int i;
		// The loop stops at the last non-dot character, so "file..." gives "file"; an empty string
		// is returned unchanged.
		for (i = str.length() - 1; i >= 0 && str.charAt(i) == '.'; i--)
			;
		if ((0 <= i) && (i < str.length()))
			str = str.substring(0, i + 1);

		return str;
	}

	/**
	 * 父目录
	 */
	public static String getParentPath(String oldpath)
	{
		// One trailing slash is dropped, except for the root "/", so "/a/b/" and "/a/b" both give
		// "/a".
		if (oldpath.endsWith("/") && oldpath.length() > 1)
		{
			oldpath = oldpath.substring(0, oldpath.length() - 1);
		}
		return FilenameUtils.getFullPathNoEndSeparator(oldpath);
	}

	/**
	 * 去掉文件扩展名
	 */
	public static String removeExtension(String oldpath)
	{
		{
			try
			{
				File file = new File(oldpath);
				String fn = file.getName();
				int dot = fn.lastIndexOf(".");
				// Only the part after the last dot of the final name is removed, so "/x/y.tar.gz"
				// gives "/x/y.tar". Names starting with a dot, names without a dot, and failures
				// all return the input unchanged.
				if ((dot > 0))
				{
					String newfn = fn.substring(0, dot);
					String np = file.getParent();
					if (isNotEmpty(np))
					{
						// The parent is rejoined with the platform separator; a bare name has no
						// parent and comes back without one.
						return np + File.separator + newfn;
					}
					else
					{
						return newfn;
					}
				}
			}
			catch (Exception ex)
			{
				logThrowable(ex);
			}

			return oldpath;
		}
	}

	public static String formatFileSize(long kilo)
	{
		if (kilo < 0)
		{
			return "";
		}

		// The argument is treated as a byte count. Up to 1024 it is printed as bytes, so 1024
		// gives "1024 B". 1536 gives "1.50 KB", 5000000 gives "4.77 MB", and the GB branch applies
		// above 1073741824. Negative input gives an empty string, and the decimal separator
		// follows the default locale.
		double tmpKilo = ((double) kilo) / 1024.0;
		String retString = null;

		if (kilo <= 1024)
		{

			if (tmpKilo == 0)
			{
				retString = "0 B";
			}
			else if (tmpKilo == 1024.0)
			{
				retString = "1 KB";
			}
			else
			{
				retString = String.format("%d B", kilo);
			}
		}
		else if (tmpKilo > (1024 * 1024))
		{
			double mb = tmpKilo / (1024 * 1024);
			retString = String.format("%.2f GB", mb);
		}
		else if (tmpKilo > 1024)
		{
			double mb = tmpKilo / 1024;
			retString = String.format("%.2f MB", mb);
		}
		else
		{
			retString = String.format("%.2f KB", tmpKilo);
		}

		return retString;
	}

	public static boolean hasExtension(String path, String[] extensions)
	{
		if (path == null)

		{
			return false;
		}

		// The text after the last dot is compared, ignoring case, so "Photo.JPG" matches
		// "jpg"; an entry containing a dot is matched against the end of the path instead.
		// A null path returns false before the lookup.
		String ext = org.apache.commons.io.FilenameUtils.getExtension(path);
		for (String i : extensions)
		{
			// For "slides.key.zip" and the entry "key.zip", the extension is only "zip", so the
			// tail check compares the last eight characters, ".key.zip", ignoring case; a path
			// shorter than that gives a negative offset, which regionMatches rejects.
			if (ext.equalsIgnoreCase(i) || (i.contains(".")
					&& path.regionMatches(true, path.length() - i.length() - 1, "." + i, 0, i.length() + 1)))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 获取文件名
	 */
	public static String getFileName(String oldpath)
	{
		// A trailing slash is dropped first, so a directory path such as "/a/b/" yields its last
		// name "b".
		if (oldpath.endsWith("/") && oldpath.length() > 1)
		{
			oldpath = oldpath.substring(0, oldpath.length() - 1);
		}
		return org.apache.commons.io.FilenameUtils.getName(oldpath);
	}

	public static String getLocalIpAddress()
	{
		List<String> ips = getLocalIpAddresses();
		// The first non-loopback IPv4 address in interface enumeration order wins; when none is
		// found, the IPv4 loopback literal is returned.
		if (ips.size() > 0 && ips.get(0) != null)
		{
			return ips.get(0);
		}
		else
		{
			return "127.0.0.1";
		}
	}

	public static List<String> getLocalIpAddresses()
	{
		List<String> localIpList = new ArrayList<String>(10);
		try
		{
			for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum
					.hasMoreElements();)
			{
				NetworkInterface ni = niEnum.nextElement();

				for (Enumeration<InetAddress> inetAddressesEnum = ni.getInetAddresses(); inetAddressesEnum
						.hasMoreElements();)
				{
					InetAddress ia = inetAddressesEnum.nextElement();
					// IPv6 and loopback addresses are skipped; a SocketException ends the scan,
					// and whatever was collected so far is returned.
					if ((ia instanceof Inet4Address) && !ia.isLoopbackAddress())
					{
						localIpList.add(ia.getHostAddress());
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log.e("getLocalIPAddressList", ex.getMessage(), ex);
		}
		return localIpList;
	}

	/**
	 * Get the MIME type matching supplied file name
	 * 
	 * @param fileName name of the file whose type must be found
	 * @return Matching MIME type or a generic type if no match was found
	 */
	public static String getMimeType(String fileName)
	{
		String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName);

		// generic type for (yet) unknown file type
		String type = null;

		// Check if we can found a matching type for the file extension
		if (extension != null)
		{
			MimeTypeMap map = MimeTypeMap.getSingleton();

			// The extension is lower-cased before the platform lookup, so "PDF" and "pdf" resolve
			// alike; an unknown extension falls back to the classifiers below in order: video,
			// audio, text, epub, apk.
			type = map.getMimeTypeFromExtension(extension.toLowerCase());

			if (type == null)
			{
			  if(isVideo(fileName)) {
			    type = "video/*";
			  } else if(isAudio(fileName)) {
			    type = "audio/*";
			  } else if(Utils.isText(fileName)) {
					type = "text/*";
			  } else if(Utils.isEpub(fileName)) {
          type = "application/epub+zip";
			  } else if(Utils.isApk(fileName)) {
          type = "application/vnd.android.package-archive";
			  }
			}
		}
		if (TextUtils.isEmpty(type))
		{
			// Couldn't find a matching type for the file extension
			// => Use generic type
			type = "application/*";
		}
		return type;
	}

	public static boolean isApk(String path)
	{
		String[] exts = { "apk" };
		return hasExtension(path, exts);
	}

	public static boolean isAudio(String path)
	{

		String[] exts = { "aif", "aiff", "au", "mp3", "m4a", "wav", "flac", "ogg", "mid" };
		return hasExtension(path, exts);
	}

	public static boolean isArchive(String path)
	{
		String[] exts = { "zip", "rar", "jar", "tar", "gz", "bz2", "7z", "tbz2" };
		return hasExtension(path, exts);
	}

	public static boolean isNullOrEmpty(String str)
	{
		return (str == null) || (str.isEmpty());
	}

	public static boolean isEpub(String path)
	{
		String[] exts = { "epub" };
		return hasExtension(path, exts);
	}

	public static boolean isSpreadsheet(String path)
	{
		String[] exts = { "xls", "xlsx", "csv" };
		return hasExtension(path, exts);
	}

	public static boolean isGif(String path)
	{
		String[] exts = { "gif" };
		return hasExtension(path, exts);
	}

	public static boolean isHtml(String path)
	{
		String[] exts = { "html", "htm" };
		return hasExtension(path, exts);
	}

	public static boolean isIWork(String path)
	{
		return (isPages(path)) || (isKeynote(path)) || (isNumbers(path));
	}

	public static boolean isImage(String path)
	{
		String[] exts = { "png", "bmp", "gif", "jpg", "jpeg", "ico", "cr2", "nef", "nrw", "arw", "dng", "raf", "webp",
				"heic" };
		return hasExtension(path, exts);
	}

	/** Dropbox makes thumbnails only for these image types. */
	public static boolean isThumbnailUnsupported(String path)
	{
		String[] exts = { "jpg", "jpeg", "png", "tiff", "tif", "gif", "webp", "ppm", "bmp" };
		// The match is negated, so only paths outside this list report true; a null path also
		// reports true.
		return !hasExtension(path, exts);
	}

	public static boolean isJpeg(String path)
	{
		String[] exts = { "jpg", "jpeg" };
		return hasExtension(path, exts);
	}

	public static boolean isKeynote(String path)
	{
		// The dotted entries are matched against the end of the path, so "deck.key.zip" matches
		// here.
		String[] exts = { "key", "keynote", "key.zip", "keynote.zip" };
		return hasExtension(path, exts);
	}

	public static boolean isLrc(String path)
	{
		String[] exts = { "lrc" };
		return hasExtension(path, exts);
	}

	public static boolean isVideo(String path)
	{
		String[] exts = { "avi", "mkv", "mpg", "mpeg", "mp4", "mov", "m4v", "wmv", "vob", "rm", "rmvb", "divx",
				"xvid", "flv", "3gp", "ts", "mts", "m2ts", "mod", "mp2", "nfb", "ogv", "swf", "asf", "dv", "webm",
				"wtv" };
		return hasExtension(path, exts);
	}
}
