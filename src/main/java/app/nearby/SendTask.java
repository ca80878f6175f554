/*
 * Sends a selection of files and folders to a peer's receive server on port 4713 in the
 * background, using the same text protocol. doInBackground connects and expands folders into their
 * files. For each file it sends a STORE command carrying the length, last-modified time and path
 * relative to the first selection's parent. After RESPONSE_STORE OK it streams the bytes, then
 * sends STORE_COMPLETED, and it ends the session with DISCONNECT. Progress reaches the listener on
 * the UI thread through publishProgress, with a queue pairing each file event to its FileTransfer.
 * close can be called from the UI thread to abort, which makes pending socket calls fail.
 */
package app.nearby;

import android.os.AsyncTask;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.FileUtils;

public class SendTask extends AsyncTask<Void, String, Boolean> {
    private Socket socket;
    private List<Metadata> files;
    private InetAddress address;
    private FileTransfer currentItem;
    private final Queue<FileTransfer> pendingItems = new ConcurrentLinkedQueue<>();
    private SendListener listener;

    public interface SendListener {
        void onSendStarted();
        void onFileSending(FileTransfer fileTransfer);
        void onFileProgress(FileTransfer fileTransfer);
    }


    public SendTask(InetAddress address,
                     List<Metadata> files) {
        this.address = address;
        this.files = files;
    }

    /**
     * Gives up after 5000 ms. On failure doInBackground returns false without raising any event.
     */
    private boolean connect() {
        try {
            Utils.logDebug("Connecting " + address.getHostAddress());
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(
                    address, 4713);
            socket.connect(socketAddress, 5000);
            Utils.logDebug("Connected " + address.getHostAddress());
            return true;
        } catch (IOException e) {
            Utils.logThrowable(e);
            return false;
        }
    }

    /**
     * Paths that no longer exist are skipped. Folders are expanded recursively into all their
     * regular files, since a null extension filter matches every file.
     */
    private Collection<File> collectFiles() {
        Collection<File> fileCollection = new ArrayList<>();

        for (Metadata m : files) {
            File file = new File(m.getPath());
            if (file.exists()) {
                if (file.isDirectory()) {
                    Collection<File> dirFiles =
                            FileUtils.listFiles(file, null, true);
                    for (File f : dirFiles) {
                        if (f.isFile()) {
                            fileCollection.add(f);
                        }
                    }
                } else if (file.isFile()) {
                    fileCollection.add(file);
                }
            }

        }

        return fileCollection;
    }

    /**
     * A plain string prefix test; a file outside the base yields null and is skipped by the
     * caller.
     */
    private String relativePath(String absolutePath, String fileAbsolutePath) {
        /*
        absolutePath     = /a/b/c/
        fileAbsolutePath = /a/b/c/d/e/f.ext
        result           = d/e/f.ext
         */

        if (fileAbsolutePath.startsWith(absolutePath)) {
            return fileAbsolutePath.substring(absolutePath.length());
        } else {
            return null;
        }
    }

    /**
     * Each exchange is one write followed by one read of up to 64 KB. The result is null when the
     * peer has closed the stream or on an IOException. In the IOException case the socket is
     * closed, so the send loop stops at its next check.
     */
    private String sendCommand(String command) {
        Utils.logDebug("Send command: " + command);
        String response = null;
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] commandBytes = command.getBytes();
            out.write(commandBytes);

            // Receive Response
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] buffer = new byte[1024 * 64];
            int readLen = in.read(buffer);
            if (readLen > -1) {
                response = new String(buffer, 0, readLen);
            }
        } catch (IOException e) {
            Utils.logThrowable(e);
            close();
        }

        if (response != null) {
            Utils.logDebug("Receive: " + response);
        }
        return response;
    }

    /**
     * The percentage uses the file's length, with the same 2% step as the receiver. On cancel the
     * method returns without a final state, so the UI keeps the last progress shown. Only the file
     * stream is closed, and the socket stays open for the next command.
     */
    private void sendFile(File file) {
        currentItem.setState(FileTransfer.TransferState.Transferring);
        Utils.logDebug("Sending file: " + file.getName());
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[1024 * 32];
            int len;
            float previousPercent = 0;
            final double threashold = 0.02;
            long totalWrote = 0;
            while ( (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                if (isCancelled()) {
                    return;
                }
                totalWrote += len;
                float percent = ((float)totalWrote) / file.length();

                if (percent - previousPercent >= threashold) {
                    currentItem.setSpeed(totalWrote);
                    publishItem("SEND_FILE_PROGRESS_ACTION");
                    previousPercent = percent;
                }
            }

            if (isCancelled()) {
                return;
            } else {
                currentItem.setState(FileTransfer.TransferState.Complete);
                publishItem("SEND_FILE_PROGRESS_ACTION");
            }
        } catch (IOException e) {
            if (!isCancelled()) {
                currentItem.setState(FileTransfer.TransferState.Failure);
                publishItem("SEND_FILE_PROGRESS_ACTION");
            }
            Utils.logThrowable(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void publishItem(String event) {
        pendingItems.add(currentItem);
        publishProgress(event);
    }

    public void close() {
        if (socket != null) {
            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... pramas) {
        boolean connected = connect();

        if (connected) {

            publishProgress("START_SEND_ACTION");

            // Ensure last character is / on directory.
            String absolutePath = null;

            // The base is the parent of the first selected item, with a trailing slash so relative
            // paths have no leading slash. For example, selecting /sdcard/Pics/a.jpg and
            // /sdcard/Pics/trip gives base /sdcard/Pics/, and /sdcard/Pics/trip/x.jpg is sent as
            // "trip/x.jpg". An item in another folder does not match the base and is skipped.
            if (files.size() > 0) {
                Metadata firstMetadata = files.get(0);
                File firstFile = new File(firstMetadata.getPath());
                absolutePath = firstFile.getParent();
                if (!absolutePath.endsWith("/")) {
                    absolutePath += "/";
                }
            }

            if (absolutePath != null) {
                Collection<File> childrenFiles = collectFiles();

                // Send STORE command for each file.
                for (File f : childrenFiles) {
                    if (isCancelled() || socket.isClosed()) {
                        break;
                    }
                    if (f.isFile()) {
                        String relativePath = relativePath(absolutePath, f.getPath());
                        if (relativePath == null) continue;

                        if (f.exists()) {
                            // The receiver rejoins every token after the third, so a relative path
                            // containing spaces arrives intact.
                            String response = sendCommand(
                                    "STORE " + f.length() + " " + f.lastModified() + " " + relativePath);
                            // A refused file, answered with an error or not at all, gets no
                            // transfer row, and the loop moves on to the next file.
                            if (response != null && response.equals("RESPONSE_STORE OK")) {
                                currentItem = new FileTransfer();
                                currentItem.setActive(false);
                                // The row shows only the file's own name, not its relative path.
                                currentItem.setFileName(f.getName());
                                currentItem.setTotalBytes(f.length());
                                currentItem.setState(FileTransfer.TransferState.Waiting);
                                publishItem("SEND_FILE_ACTION");
                                sendFile(f); // Streaming now

                                try {
                                    // Pauses between the last file bytes and the STORE_COMPLETED
                                    // command, because the receiver takes each command from a
                                    // single read.
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                }

                                String completedResponse = sendCommand("STORE_COMPLETED");
                                if (completedResponse != null &&
                                        completedResponse.equals("RESPONSE_STORE_COMPLETED")) {
                                    Utils.logDebug("Send file success!");
                                } else {
                                    Utils.logDebug("Send file failure!");
                                }
                            }
                        }
                    }
                }
            }

            // DISCONNECT is sent only when neither cancelled nor disconnected. A true result means
            // the session ended normally, not that every file was accepted.
            if (!isCancelled() && !socket.isClosed()) {
                // Disconnect
                sendCommand("DISCONNECT");

                close();
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Events still arriving after a cancel are dropped without taking their items off the
        // queue.
        if (isCancelled()) {
            return;
        }
        String event = progress[0];
        if ("START_SEND_ACTION".equals(event)) {
            listener.onSendStarted();
        } else if ("SEND_FILE_ACTION".equals(event)) {
            listener.onFileSending(pendingItems.poll());
        } else if ("SEND_FILE_PROGRESS_ACTION".equals(event)){
            listener.onFileProgress(pendingItems.poll());
        }
    }

    public void setListener(SendListener listener) {
        this.listener = listener;
    }
}
