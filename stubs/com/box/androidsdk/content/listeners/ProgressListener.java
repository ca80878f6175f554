// Stand-in for the Box SDK (not served): transfer progress callback.
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
