/*
 * Holds one playlist in memory: its stored row id, title, user-created and now-playing flags, the
 * index of the playing item, and its items in play order. PlaylistDao fills and persists these
 * fields.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of items to be played.
 * Lists not created by the user are temporary and can be purged.
 */
public class Playlist {
    /**
     * Stays -1 until PlaylistDao.insert assigns the new row id. A failed insert also leaves it at
     * -1.
     */
    private long id = -1;
    private String title;
    private boolean createdByUser;
    private boolean nowPlaying;
    private int playingItemIndex;
    /**
     * getItems returns this list itself, so callers that add, swap or remove through it change the
     * playlist directly.
     */
    private final List<PlaylistItem> items = new ArrayList<>();

    public void addItem(PlaylistItem item) {
        items.add(item);
    }

    public int getPlayingItemIndex() {
        return playingItemIndex;
    }

    public List<PlaylistItem> getItems() {
        return items;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCreatedByUser() {
        return createdByUser;
    }

    public boolean isNowPlaying() {
        return nowPlaying;
    }

    public void setCreatedByUser(boolean createdByUser) {
        this.createdByUser = createdByUser;
    }

    public void setPlayingItemIndex(int playingItemIndex) {
        this.playingItemIndex = playingItemIndex;
    }

    public void setNowPlaying(boolean nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
