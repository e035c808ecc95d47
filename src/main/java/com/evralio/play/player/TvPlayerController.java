/*
 * Wraps a single ExoPlayer attached to a PlayerView, plays a stream from a URL, and turns player
 * state changes into buffering, ready and error calls on an optional callback. The player is
 * created lazily by ensurePlayer, which the constructor, onStart and play all call. After release,
 * the next of those calls builds a fresh player and reattaches it to the view. onStop only pauses,
 * stop clears the media but keeps the player, and release frees the player and drops the
 * reference.
 */
package com.evralio.play.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class TvPlayerController {
    /**
     * Application context, so the controller does not keep the creating activity alive.
     */
    private final Context context;
    private final PlayerView playerView;

    private ExoPlayer player;
    /**
     * Optional and replaceable at any time; every notification checks it for null first.
     */
    private Callback callback;

    public interface Callback {
        void onIsBuffering(boolean b);
        /**
         * These defaults let a caller implement only the buffering signal.
         */
        default void onIsReady(boolean b) {}
        default void onError(String message) {}
    }

    public TvPlayerController(Context context, PlayerView playerView) {
        this.context = context.getApplicationContext();
        this.playerView = playerView;
        ensurePlayer();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void onStart() {
        ensurePlayer();
    }

    public void onStop() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Ensuring the player first means play still works after release.
     */
    public void play(String url) {
        ensurePlayer();

        // A null or empty URL is reported as an error without touching the player, so whatever is
        // already playing keeps playing.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) callback.onError("URL vazia");
            return;
        }

        try {
            // Buffering is signalled before preparing, so the UI shows loading at once instead of
            // waiting for the first state change.
            if (callback != null) {
                callback.onIsBuffering(true);
                callback.onIsReady(false);
            }

            // Setting a new media item replaces whatever was playing before.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();

        } catch (Throwable e) {
            if (callback != null) {
                callback.onIsBuffering(false);
                callback.onIsReady(false);
                callback.onError(e.getMessage());
            }
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
            // Clearing the items after stopping leaves the player idle and empty, but a later play
            // call can still reuse it.
            player.clearMediaItems();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            // Nulling the field lets ensurePlayer build a new player next time; until then
            // getPlayer returns null.
            player = null;
        }
    }

    private void ensurePlayer() {
        // Keeps at most one player per controller.
        if (player != null) return;

        player = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Every state change sends a buffering flag, so leaving STATE_BUFFERING turns the
                // indicator off. STATE_ENDED sends buffering false and leaves readiness unchanged.
                boolean buffering = state == Player.STATE_BUFFERING;
                if (callback != null) {
                    callback.onIsBuffering(buffering);
                }

                if (state == Player.STATE_READY) {
                    if (callback != null) {
                        callback.onIsReady(true);
                    }
                } else if (state == Player.STATE_IDLE) {
                    if (callback != null) {
                        callback.onIsReady(false);
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only the start of playback is reported; a pause sends nothing from here.
                if (isPlaying && callback != null) {
                    callback.onIsBuffering(false);
                    callback.onIsReady(true);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (callback != null) {
                    callback.onIsBuffering(false);
                    callback.onIsReady(false);
                    // Falls back to a fixed message when no exception object is supplied.
                    callback.onError(error != null ? error.getMessage() : "Erro desconhecido");
                }
            }
        });
    }
}
