// Stand-in for the giraffeplayer2 video player library that hands playing on to android.media.MediaPlayer.
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * A view that shows its player's video on a SurfaceView. Until the surface exists (it never does
 * under Robolectric) the player plays without a display.
 */
public class VideoView extends FrameLayout {
    private final VideoInfo videoInfo = new VideoInfo(this);
    private final GiraffePlayer player = new GiraffePlayer();

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.setDisplay(null);
            }
        });
    }

    // Points the player at a stream, ending what played before. Playing starts with getPlayer().start().
    public VideoView setVideoPath(String path) {
        player.setPath(path);
        return this;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public GiraffePlayer getPlayer() {
        return player;
    }
}
