/*
 * Mutable holder for one track's title, artist, album, art and duration, which
 * MediaItems.buildMetadata copies into session metadata.
 */
package app.player;

import android.graphics.Bitmap;

public class TrackInfo {

  private String title;
  private String artist;
  private String album;
  private Bitmap albumArt;
  /**
   * Written as METADATA_KEY_DURATION, which the media library reads in milliseconds; stays 0 when
   * never set.
   */
  private long duration;

  public String getAlbum() {
    return album;
  }

  public String getArtist() {
    return artist;
  }

  public Bitmap getAlbumArt() {
    return albumArt;
  }

  public long getDuration() {
    return duration;
  }

  public String getTitle() {
    return title;
  }

  public void setAlbum(String album) {
    this.album = album;
  }

  public void setArtist(String artist) {
    this.artist = artist;
  }

  public void setAlbumArt(Bitmap albumArt) {
    this.albumArt = albumArt;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
