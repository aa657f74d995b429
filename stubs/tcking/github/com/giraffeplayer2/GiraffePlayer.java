// Stand-in for the giraffeplayer2 video player library that hands playing on to android.media.MediaPlayer.
package tcking.github.com.giraffeplayer2;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Plays one path through a MediaPlayer. stop() and release() drop the MediaPlayer, so the next
 * start() opens the path afresh. MediaPlayer errors are logged and never thrown.
 */
public class GiraffePlayer {
    private static final String TAG = "GiraffePlayer";
    private String path;
    private SurfaceHolder display;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenPrepared;

    /**
     * Opens the path when there is no MediaPlayer, plays a prepared one, and otherwise lets the
     * pending preparation start it.
     */
    public void start() {
        PlayerManager.getInstance().setCurrentPlayer(this);
        playWhenPrepared = true;
        if (mediaPlayer == null) {
            open();
        } else {
            call("start", () -> mediaPlayer.start());
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (isPlaying()) {
            call("pause", () -> mediaPlayer.pause());
        }
    }

    public void stop() {
        call("stop", () -> mediaPlayer.stop());
        release();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        prepared = false;
    }

    public void seekTo(int msec) {
        call("seekTo", () -> mediaPlayer.seekTo(msec));
    }

    // The duration in milliseconds, or 0 when nothing is prepared or the stream is live.
    public long getDuration() {
        return Math.max(0, get(() -> mediaPlayer.getDuration(), 0));
    }

    public long getCurrentPosition() {
        return get(() -> mediaPlayer.getCurrentPosition(), 0);
    }

    public boolean isPlaying() {
        return get(() -> mediaPlayer.isPlaying(), false);
    }

    // True for a VOD stream (a duration above 0); false for a live one (-1 or 0).
    public boolean canSeekBackward() {
        return get(() -> mediaPlayer.getDuration(), 0) > 0;
    }

    // The display mode; the stand-in applies nothing.
    public void aspectRatio(int aspectRatio) {
    }

    // Item 0 is the video frame height as a String ("0" when nothing is prepared).
    public List<Object> MediaMeta() {
        List<Object> meta = new ArrayList<>();
        meta.add(String.valueOf(get(() -> mediaPlayer.getVideoHeight(), 0)));
        return meta;
    }

    void setPath(String path) {
        release();
        this.path = path;
    }

    void setDisplay(SurfaceHolder display) {
        this.display = display;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(display);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setDisplay failed", e);
        }
    }

    MediaPlayer.TrackInfo[] trackInfo() {
        MediaPlayer.TrackInfo[] tracks = get(() -> mediaPlayer.getTrackInfo(), null);
        return tracks == null ? new MediaPlayer.TrackInfo[0] : tracks;
    }

    void selectTrack(int index) {
        call("selectTrack", () -> mediaPlayer.selectTrack(index));
    }

    // Runs a call on a prepared MediaPlayer, logging what it throws (such as IllegalStateException).
    private void call(String what, Runnable action) {
        try {
            if (prepared) {
                action.run();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, what + " failed", e);
        }
    }

    // Reads from a prepared MediaPlayer; the fallback when nothing is prepared or the read throws.
    private <T> T get(Supplier<T> getter, T fallback) {
        try {
            return prepared ? getter.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private void open() {
        if (path == null) {
            return;
        }
        Log.d(TAG, "opening " + path + " with " + PlayerManager.getInstance().getDefaultVideoInfo().getOptions());
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            if (p == mediaPlayer) {
                prepared = true;
                if (playWhenPrepared) {
                    call("start", p::start);
                }
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            Log.e(TAG, "playback error " + what + "/" + extra + " for " + path);
            if (p == mediaPlayer) {
                release();
            }
            return true;
        });
        try {
            mp.setDataSource(path);
            if (display != null) {
                mp.setDisplay(display);
            }
            mp.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "cannot open " + path, e);
            release();
        }
    }
}
