/*
 * Thin wrapper whose native parseTags builds a TagObject from a byte-array path and an extension.
 */
package com.alrinex.ndklibs;

public class TagLib {
    
    public TagLib() {
    }

    public  native TagObject parseTags(byte[] path, String extension);

}
