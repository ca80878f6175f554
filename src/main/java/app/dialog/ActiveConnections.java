/*
 * Picks and stores the playlist used as the active connection, building a fresh PlaylistDao from
 * the given Context on every call, so lookup and save share no cached state.
 */
package app.dialog;

import android.content.Context;

import app.playlist.Playlist;
import app.playlist.PlaylistDao;

import java.util.List;

public class ActiveConnections {

    public static boolean ready;
    public static Playlist currentConnection;

    /**
     * Returns the first playlist flagged as now playing, falls back to the first stored playlist,
     * and returns null when none are stored.
     */
    public static Playlist findActiveConnection(Context context) {
        PlaylistDao playlistDao = new PlaylistDao(context);
        List<Playlist> connectionSites = playlistDao.getAllPlaylists();
        Playlist nowPlaying = null;
        for (Playlist site : connectionSites) {
            if (site.isNowPlaying()) {
                nowPlaying = site;
                break;
            }
        }
        if (!connectionSites.isEmpty() && nowPlaying == null) {
            nowPlaying = connectionSites.get(0);
        }
        return nowPlaying;
    }

    public static void saveActiveConnection(Context context, Playlist playlist) {
        playlist.setNowPlaying(true);
        PlaylistDao playlistDao = new PlaylistDao(context);
        // Looks the playlist up by id to choose between updating the stored row and inserting a
        // new one.
        Playlist fetch = playlistDao.getPlaylist(playlist.getId());
        if (fetch != null) {
            playlistDao.update(playlist);
        } else {
            playlistDao.insert(playlist);
        }
    }
}
