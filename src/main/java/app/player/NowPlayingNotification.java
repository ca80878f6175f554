/*
 * Builds the media notification for the playing track from a media session token. build2 makes
 * sure the low-importance channel exists, opens a controller on the token, and fills a collapsed
 * and an expanded custom RemoteViews layout from the session's current metadata and playback
 * state. The transport buttons on both layouts fire media-button PendingIntents created once in
 * the constructor, and tapping the body opens the session's activity. The caller posts the
 * returned Notification itself.
 */
package app.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import app.common.DrawableIds;
import app.common.LayoutIds;
import app.common.ViewIds;

public class NowPlayingNotification {

  /**
   * Channel id shared by createChannel, hasChannel and every builder, so all three must use this
   * same value.
   */
  private static final String NOW_PLAYING_CHANNEL = "com.alrinex.fileexplorer.media.NOW_PLAYING";

  private final NotificationManager notificationManager;
  private final Context context;
  private final PendingIntent nextIntent;
  private final PendingIntent playPauseIntent;
  private final PendingIntent previousIntent;
  private final PendingIntent stopIntent;

  public NowPlayingNotification(Context context) {
    this.context = context;
    this.notificationManager = (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE);
    // Each intent delivers one media-button action through MediaButtonReceiver to the session, so
    // the notification drives playback through the session rather than calling the player
    // directly; the same four intents are reused by every notification built.
    this.nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context,
        PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
    this.playPauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
        context, PlaybackStateCompat.ACTION_PLAY_PAUSE);
    this.previousIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context,
        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
    this.stopIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context,
        PlaybackStateCompat.ACTION_STOP);
  }

  /**
   * Fills the large layout with title, album, artist and art, wires all four transport buttons,
   * and picks the play/pause icon from the state. The session must already have metadata and a
   * playback state, as both are read directly; missing keys just give null text or no bitmap.
   */
  private RemoteViews buildExpandedView(MediaControllerCompat controller) {
    MediaMetadataCompat m = controller.getMetadata();
    PlaybackStateCompat s = controller.getPlaybackState();

    RemoteViews view = new RemoteViews(
        context.getPackageName(),
        LayoutIds.music_fragment_now_playing_notif_med);

    // title
    view.setTextViewText(ViewIds.viewNotifTitle,
        m.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

    // album
    view.setTextViewText(ViewIds.viewNotifAlbum,
        m.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

    // artist
    view.setTextViewText(ViewIds.viewNotifArtist,
        m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

    // album art
    view.setImageViewBitmap(ViewIds.viewNotifAlbumArt,
        m.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

    // play/pause
    view.setOnClickPendingIntent(ViewIds.viewNotifPlayPause, playPauseIntent);
    view.setOnClickPendingIntent(ViewIds.viewNotifPrevious, previousIntent);
    view.setOnClickPendingIntent(ViewIds.viewNotifNext, nextIntent);
    view.setOnClickPendingIntent(ViewIds.viewNotifStop, stopIntent);

    // Playing and buffering show the pause icon and paused shows play; any other state, such as
    // stopped or error, keeps whatever icon the layout declares.
    switch (s.getState()) {
    case PlaybackStateCompat.STATE_PLAYING:
      view.setImageViewResource(ViewIds.viewNotifPlayPause, DrawableIds.btn_pause);
      break;
    case PlaybackStateCompat.STATE_BUFFERING:
      view.setImageViewResource(ViewIds.viewNotifPlayPause, DrawableIds.btn_pause);
      break;
    case PlaybackStateCompat.STATE_PAUSED:
      view.setImageViewResource(ViewIds.viewNotifPlayPause, DrawableIds.btn_play);
      break;
    default:
    }

    // Tapping anywhere in the notification body sends the session's activity PendingIntent.
    view.setOnClickPendingIntent(ViewIds.viewNotifContent, controller.getSessionActivity());

    return view;
  }

  /**
   * Same data as the expanded view minus the album line, with play/pause, next and stop wired but
   * no previous button.
   */
  private RemoteViews buildCollapsedView(MediaControllerCompat controller){
    MediaMetadataCompat m = controller.getMetadata();
    PlaybackStateCompat s = controller.getPlaybackState();

    RemoteViews view = new RemoteViews(
        context.getPackageName(),
        LayoutIds.music_fragment_now_playing_notif_small);

    // title
    view.setTextViewText(ViewIds.viewNotifTitle,
        m.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

    // artist
    view.setTextViewText(ViewIds.viewNotifArtist,
        m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

    // album art
    view.setImageViewBitmap(ViewIds.viewNotifAlbumArt,
        m.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

    // play/pause
    switch (s.getState()) {
    case PlaybackStateCompat.STATE_PLAYING:
      view.setImageViewResource(ViewIds.viewNotifPlayPause, DrawableIds.btn_pause);
      break;
    case PlaybackStateCompat.STATE_BUFFERING:
      view.setImageViewResource(ViewIds.viewNotifPlayPause, DrawableIds.btn_pause);
      break;
    case PlaybackStateCompat.STATE_PAUSED:
      view.setImageViewResource(ViewIds.viewNotifPlayPause, DrawableIds.btn_play);
      break;
    default:
    }

    view.setOnClickPendingIntent(ViewIds.viewNotifPlayPause, playPauseIntent);
    view.setOnClickPendingIntent(ViewIds.viewNotifNext, nextIntent);
    view.setOnClickPendingIntent(ViewIds.viewNotifStop, stopIntent);

    view.setOnClickPendingIntent(ViewIds.viewNotifContent, controller.getSessionActivity());

    return view;
  }

  /**
   * Low importance keeps the channel silent, and public lockscreen visibility lets the full
   * controls show on the lock screen.
   */
  private void createChannel() {
    NotificationChannel chan = new NotificationChannel(
        NOW_PLAYING_CHANNEL,
        "Now Playing Channel",
        NotificationManager.IMPORTANCE_LOW
    );
    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationManager.createNotificationChannel(chan);
  }

  /**
   * Checked on every build2 call, so the channel is created the first time and again whenever it
   * is missing.
   */
  private boolean hasChannel() {
    return notificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) != null;
  }

  private boolean needsChannel() {
    return ! hasChannel();
  }

  /**
   * Both views are built from the same controller, so they show one consistent snapshot of
   * metadata and state; setOnlyAlertOnce keeps reposts of this notification from alerting again as
   * the track or state changes.
   */
  public Notification build2(MediaSessionCompat.Token token) throws RemoteException {

    if (needsChannel()) {
      createChannel();
    }

    MediaControllerCompat controller = new MediaControllerCompat(context, token);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
        NOW_PLAYING_CHANNEL);

    RemoteViews smallView = buildCollapsedView(controller);
    RemoteViews bigView = buildExpandedView(controller);

    builder.setCustomContentView(smallView)
        .setCustomBigContentView(bigView)
        .setSmallIcon(DrawableIds.album_icon)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    return builder.build();
  }

}
