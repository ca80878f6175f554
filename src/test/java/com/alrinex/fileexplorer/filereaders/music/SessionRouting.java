package com.alrinex.fileexplorer.filereaders.music;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Test shadows that do the system media-session service's routing, which Robolectric leaves out: a
 * controller's transport command reaches the callback of the session that owns its token, and the
 * session's metadata reaches the controllers on that token.
 */
public final class SessionRouting {

    private static final List<MediaSession> sessions = new ArrayList<>();
    private static final List<MediaController> controllers = new ArrayList<>();

    private SessionRouting() {
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle info);
    }

    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        @RealObject
        private MediaSession real;
        private MediaMetadata metadata;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.add(real);
        }

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle info) {
            Reflector.reflector(SessionReflector.class, real).__constructor__(context, tag, info);
            sessions.add(real);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (controller.getSessionToken().equals(real.getSessionToken())) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(real);
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            MediaSession session = sessionOf(real);
            return session == null ? super.getMetadata() : ((RoutedSession) Shadow.extract(session)).metadata;
        }
    }

    private static MediaSession sessionOf(MediaController controller) {
        for (MediaSession session : new ArrayList<>(sessions)) {
            if (session.getSessionToken().equals(controller.getSessionToken())) {
                return session;
            }
        }
        return null;
    }

    @Implements(MediaController.TransportControls.class)
    public static class RoutedControls {
        @RealObject
        private MediaController.TransportControls real;

        private void dispatch(String method, ClassParameter<?>... args) {
            MediaSession session = sessionOf(ReflectionHelpers.getField(real, "this$0"));
            if (session != null) {
                ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
                all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo("test", 0, 0));
                System.arraycopy(args, 0, all, 1, args.length);
                ReflectionHelpers.callInstanceMethod(session, method, all);
            }
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void seekTo(long pos) {
            dispatch("dispatchSeekTo", ClassParameter.from(long.class, pos));
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch("dispatchCustomAction", ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }
}
