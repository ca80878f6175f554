/*
 * Static native call that makes a thumbnail from sourcePath into destPath and returns an int.
 */
package com.alrinex.ndklibs;

public class ThumbnailGenerator {

    public static native int generate(String sourcePath, String destPath);
}
