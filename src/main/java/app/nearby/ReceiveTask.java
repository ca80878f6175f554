/*
 * Runs a one-connection file server on port 4713 in the background, storing each incoming file
 * under a save directory and reporting progress to a listener on the UI thread. doInBackground
 * accepts a single peer, then loops reading text commands. STORE is answered with RESPONSE_STORE
 * OK or ERROR and is followed by exactly the announced number of raw bytes, then by
 * STORE_COMPLETED; DISCONNECT ends the session. Files are written under a temporary ".copying"
 * name and renamed once complete. Each progress event is paired with an item queued in
 * pendingItems, because currentItem may be replaced before the UI thread handles the event.
 */
package app.nearby;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import app.drive.MediaStoreScanner;
import app.prefs.AppPreferences;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.FilenameUtils;

public class ReceiveTask extends AsyncTask<Void, String, Boolean> {
    private Socket socket;
    private ServerSocket serverSocket;
    private File saveDirectory;
    private FileTransfer currentItem;
    /**
     * Items waiting for onProgressUpdate. Each publishItem adds one and each file event removes
     * one, so items and events stay matched in FIFO order; START_RECEIVE neither adds nor removes.
     */
    private final Queue<FileTransfer> pendingItems = new ConcurrentLinkedQueue<>();
    private Context context;
    private ReceiveListener listener;

    public interface ReceiveListener {
        void onReceiveStarted();
        void onFileReceiving(FileTransfer fileTransfer);
        void onFileProgress(FileTransfer fileTransfer);
    }

    /**
     * Uses the directory stored in the NEARBY_RECEIVE_LOCATION preference, or the public Downloads
     * folder when that is unset, and creates it if it is missing.
     */
    public ReceiveTask(Context context) {
        String saveDir = AppPreferences.getStringPref(context, "NEARBY_RECEIVE_LOCATION");

        if (saveDir != null) {
            saveDirectory = new File(saveDir);
        } else {
            saveDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
        }

        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs();
        }

        this.context = context;
    }

    private boolean fileExists(String fileName) {
        File f = new File(saveDirectory + "/" + fileName);
        return f.exists();
    }

    /**
     * Tries numbered names from 1 to 10000 in the same subfolder and takes the first one not on
     * disk. For example, "pics/cat.jpg" with "pics/cat_1.jpg" already present gives
     * "pics/cat_2.jpg". If every number is taken, the original name is returned unchanged.
     */
    private String uniqueFileName(String fileName) {
        String baseName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);
        String path = FilenameUtils.getFullPath(fileName);

        String name = null;
        for (int i = 1; i <= 10000; i++) {
            StringBuilder builder = new StringBuilder();
            if (path != null && (!path.isEmpty())) {
                builder.append(path);
            }
            builder.append(baseName);
            builder.append("_");
            builder.append(i);
            builder.append(".");
            builder.append(extension);
            File f = new File(saveDirectory + "/" + builder.toString());
            if (!f.exists()) {
                name = builder.toString();

                // Found an unused numbered name.
                break;
            }
        }

        if (name == null) {
            name = fileName;
        }
        return name;
    }

    /**
     * Splits on spaces. Tokens from the fourth on are joined again with single spaces, so file
     * names containing spaces survive. The second field becomes the total size, and the third, the
     * sender's last-modified time, is kept in doneBytes. Returns null for fewer than four fields,
     * or for a name that normalizes to null or resolves outside the save directory, such as
     * "../x".
     */
    private FileTransfer parseStoreCommand(String command) {
        FileTransfer fileTransfer = null;
        /*
        STORE 1342312 1342312 path/to/file.ext
                     ----  -----------------------
         length       ||   ||  file name
         last modified time
         */
        String[] string = command.split(" ");
        if (string.length >= 4) {
            fileTransfer = new FileTransfer();
            fileTransfer.setActive(false);
            fileTransfer.setTotalBytes(Long.valueOf(string[1]));
            fileTransfer.setDoneBytes(Long.valueOf(string[2]));
            StringBuilder builder = new StringBuilder();
            for (int i = 3; i < string.length; i++) {
                builder.append(string[i]);
                builder.append(" ");
            }
            String fileName = builder.toString().trim();
            // Reject names that would climb out of the save directory.
            if (FilenameUtils.normalize(fileName) == null
                    || !isInsideSaveDirectory(fileName)) {
                return null;
            }
            fileTransfer.setFileName(fileName);
        }
        return fileTransfer;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator to
     * the base keeps a sibling such as "/sdcard/Download2/a" from passing as inside
     * "/sdcard/Download".
     */
    private boolean isInsideSaveDirectory(String fileName) {
        try {
            String base = saveDirectory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            String target = new File(saveDirectory + "/" + fileName).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            Utils.logThrowable(e);
            return false;
        }
    }

    /**
     * A single read of up to 64 KB is taken as one whole command, so the peer has to send each
     * command in its own write and wait for the reply. Returns null when the read throws.
     */
    private String readCommand() {
        String command  = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] buffer = new byte[1024 * 64];
            int len = in.read(buffer);
            command = new String(buffer, 0, len);
            Utils.logDebug("Recevie command: " + command);
        } catch (IOException e) {
            Utils.logThrowable(e);
        }
        return command;
    }

    /**
     * The name is made unique before writing, so an existing file with the same name is kept and
     * the new file gets a numbered name.
     */
    private void receiveFile(FileTransfer fileTransfer) {
        currentItem.setState(FileTransfer.TransferState.Transferring);
        Utils.logDebug("Receiving file: " + fileTransfer.getFileName());
        String fileName = fileTransfer.getFileName();

        if (fileExists(fileTransfer.getFileName())) {
            fileName = uniqueFileName(fileTransfer.getFileName());
        }

        String tempFileName = fileName + ".copying";

        File file = new File(saveDirectory + "/" + tempFileName);
        if (file.isFile() && file.exists()) { // Remove temp file.
            file.delete();
        }

        // Create folder if not exists.
        File parentFolder = file.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }

        Utils.logDebug("Receiving file: " + fileTransfer.getFileName());
        try {
            boolean created = file.createNewFile();
            if (created) {
                InputStream in = socket.getInputStream();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024 * 32];
                    int len = 0;
                    long totalWrote = 0;
                    float previousPercent = 0;
                    long totalBytes = fileTransfer.getTotalBytes();
                    // Each read is capped at the bytes still owed, so the loop never consumes the
                    // following STORE_COMPLETED command. Progress is published each time
                    // completion has grown by 2%. For a 10,000,000-byte file that is every 200,000
                    // bytes, roughly every seventh 32 KB read. The speed field is set to the bytes
                    // written so far.
                    while (totalWrote < totalBytes) {
                        len = in.read(buffer, 0, (int) Math.min(buffer.length, totalBytes - totalWrote));
                        if (isCancelled()) {
                            break;
                        }
                        out.write(buffer, 0, len);
                        totalWrote += len;
                        float percent = ((float)totalWrote) / fileTransfer.getTotalBytes();
                        if (percent - previousPercent >= 0.02) {
                            currentItem.setSpeed(totalWrote);
                            publishItem("RECEIVE_FILE_PROGRESS");
                            previousPercent = percent;
                        }
                    }
                }
            }

            // A cancelled transfer deletes the partial temporary file. Otherwise the file is
            // renamed to its final name, given the sender's modification time and passed to the
            // media scanner.
            if (isCancelled()) {
                file.delete();
            } else {
                File newFile = new File(saveDirectory + "/" + fileName);
                file.renameTo(newFile); // Rename to actual filename.
                // A zero time from the sender leaves the file's own modification time.
                if (fileTransfer.getDoneBytes() > 0) {
                    newFile.setLastModified(fileTransfer.getDoneBytes());
                }

                if (newFile.exists()) {
                    MediaStoreScanner mediaStoreScanner = new MediaStoreScanner(context);
                    Metadata metadata = Metadata.createLocal(
                            newFile.getPath(),
                            false);
                    mediaStoreScanner.scanMediaFile(metadata);
                }
            }

            if (!isCancelled()) {
                currentItem.setState(FileTransfer.TransferState.Complete);
                publishItem("RECEIVE_FILE_PROGRESS");
            }
        } catch (Exception e) {
            // When cancelled, no failure is reported, but the temporary file is still removed.
            if (!isCancelled()) {
                currentItem.setState(FileTransfer.TransferState.Failure);
                publishItem("RECEIVE_FILE_PROGRESS");
            }
            if (file.isFile() && file.exists()) { // Remove temp file.
                file.delete();
            }

            Utils.logThrowable(e);
        }
    }

    private void sendResponse(String response) {
        Utils.logDebug("Send responese: " + response);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] buffer = response.getBytes();
            out.write(buffer);
        } catch (IOException e) {
            Utils.logThrowable(e);
        }
    }

    private void acceptConnection() {
        Utils.logDebug("starting receive server");
        try {
            // Binds port 4713 and blocks until one peer connects. On failure socket stays null and
            // doInBackground returns false.
            serverSocket = new ServerSocket(4713);
            socket = serverSocket.accept();
        } catch (IOException e) {
            Utils.logThrowable(e);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        acceptConnection();
        try {
            if (socket == null) {
                return false;
            }

            publishProgress("START_RECEIVE");

            // Commands other than STORE and DISCONNECT are ignored and the loop reads again.
            while (!socket.isClosed()) {
                if (isCancelled()) {
                    return false;
                }

                String command = readCommand();
                if (command == null) { // Broken stream
                    stopServer();
                    break;
                } else if (command.startsWith("STORE")) {
                    FileTransfer fileTransfer = parseStoreCommand(command);
                    if (fileTransfer != null) {
                        sendResponse("RESPONSE_STORE OK");
                        fileTransfer.setState(FileTransfer.TransferState.Waiting);
                        currentItem = fileTransfer;
                        publishItem("RECEIVE_FILE");
                        receiveFile(fileTransfer);
                        // After the file bytes the peer sends STORE_COMPLETED; only that exact
                        // text gets the acknowledgement.
                        String completedResponse = readCommand();
                        if (!TextUtils.isEmpty(completedResponse)
                                && completedResponse.equals("STORE_COMPLETED")) {
                            sendResponse("RESPONSE_STORE_COMPLETED");
                        }
                    } else {
                        sendResponse("RESPONSE_STORE ERROR");
                    }
                }  else if (command.equals("DISCONNECT")) {
                    sendResponse("RESPONSE_DISCONNECT");
                    stopServer();
                    break;
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }

        // Reached when the loop ends by DISCONNECT, by a broken stream or after an exception, so
        // true does not mean every file arrived.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

    @Override
    protected void onCancelled(Boolean result) {
    }

    /**
     * Queues the same FileTransfer object, not a copy, so the UI may see fields that changed after
     * the event was raised.
     */
    private void publishItem(String event) {
        pendingItems.add(currentItem);
        publishProgress(event);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        String event = progress[0];
        if ("START_RECEIVE".equals(event)) {
            listener.onReceiveStarted();
        } else if ("RECEIVE_FILE".equals(event)) {
            listener.onFileReceiving(pendingItems.poll());
        } else if ("RECEIVE_FILE_PROGRESS".equals(event)) {
            listener.onFileProgress(pendingItems.poll());
        }
    }

    public void setListener(ReceiveListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the peer socket and then the listening socket, setting each to null; errors on close
     * are ignored. A closed socket ends the command loop in doInBackground.
     */
    public void stopServer() {
        Utils.logDebug("stopping receive server");
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }

            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
        }
    }
}
