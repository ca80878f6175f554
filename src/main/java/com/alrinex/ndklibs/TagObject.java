/*
 * Plain result holder for parsed tags: artwork bytes, title, album and artist.
 */
package com.alrinex.ndklibs;

public class TagObject {
    
    public byte[] artworkData;
    public String title;
    public String album;
    public String artist;
}
