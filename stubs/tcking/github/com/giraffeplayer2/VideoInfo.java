// Stand-in for the giraffeplayer2 video player library that hands playing on to android.media.MediaPlayer.
package tcking.github.com.giraffeplayer2;

import android.app.AlertDialog;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Display settings and player options for one VideoView, or the defaults when it has no view.
 */
public class VideoInfo {
    // Labels by MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_* value, 0 to 5.
    private static final String[] TYPES = {"Unknown", "Video", "Audio", "Timed text", "Subtitle", "Metadata"};
    private final VideoView view;
    private final List<Option> options = new ArrayList<>();
    private String title;

    VideoInfo(VideoView view) {
        this.view = view;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Aspect ratio, retry interval and portrait mode: the stand-in applies none of them.
    public void setAspectRatio(int aspectRatio) {
    }

    public void setRetryInterval(int retryInterval) {
    }

    public void setBgColor(int bgColor) {
        if (view != null) {
            view.setBackgroundColor(bgColor);
        }
    }

    public void setPortraitWhenFullScreen(boolean portraitWhenFullScreen) {
    }

    // An option replaces an earlier one of the same name, so the latest value is the one kept.
    public void addOptions(List<Option> newOptions) {
        for (Option option : newOptions) {
            options.removeIf(o -> o.getName().equals(option.getName()));
            options.add(option);
        }
    }

    // The live list, so callers may also clear it.
    public List<Option> getOptions() {
        return options;
    }

    // Lists the playing stream's tracks; choosing one selects it on the player.
    public void showTrackSelector(VideoView videoView) {
        MediaPlayer.TrackInfo[] tracks = videoView.getPlayer().trackInfo();
        String[] labels = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            labels[i] = i + ": " + (type >= 0 && type < TYPES.length ? TYPES[type] : "Unknown") + " (" + tracks[i].getLanguage() + ")";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(videoView.getContext());
        builder.setTitle(title == null ? "Tracks" : title);
        if (labels.length == 0) {
            builder.setMessage("No tracks");
        } else {
            builder.setItems(labels, (dialog, which) -> videoView.getPlayer().selectTrack(which));
        }
        builder.show();
    }
}
