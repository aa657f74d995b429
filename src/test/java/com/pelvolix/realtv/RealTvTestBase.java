package com.pelvolix.realtv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

/**
 * Loads a playlist the way a user does (launcher, URL, Load, Save) and plays its streams through
 * Robolectric's MediaPlayer: "live" URLs have no duration, "vod" URLs last ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RealTvTestBase {
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"\" group-title=\"News\",News Zero\nhttp://tv.test/live/n0\n"
            + "#EXTINF:-1 group-title=\"News\",News One\nhttp://tv.test/live/n1\n"
            + "#EXTINF:-1 group-title=\"News\",News Two\nhttp://tv.test/live/n2\n"
            + "#EXTINF:-1 group-title=\"Movies\",Film, The First\nhttp://tv.test/vod/m0\n"
            + "#EXTINF:-1 group-title=\"Movies\",Second Film\nhttp://tv.test/vod/m1\n"
            + "#EXTINF:-1 group-title=\"Kids\",Cartoon News\nhttp://tv.test/live/k0\n";
    /** The stream URL the player opened last. */
    String opened;
    PlayerActivity player;

    @Before
    public void hostMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (String kind : new String[]{"live/n0", "live/n1", "live/n2", "vod/m0", "vod/m1", "live/k0"}) {
                if (DataSource.toDataSource("http://tv.test/" + kind).equals(source)) {
                    opened = "http://tv.test/" + kind;
                    boolean live = kind.startsWith("live");
                    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? -1 : 600_000, 0);
                    info.scheduleEventAtOffset(3_600_000, (mp, smp) -> {});
                    return info;
                }
            }
            throw new IllegalArgumentException("no such stream");
        });
    }

    @After
    public void resetMedia() {
        ShadowMediaPlayer.resetStaticState();
    }

    static File writePlaylist(String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "playlist.m3u");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /** Launcher, type the playlist's file: URL, Load, Save; returns the activity started next. */
    static Intent loadAndSave(String url) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etPlaylistUrl)).setText(url);
        settings.findViewById(R.id.btnLoad).performClick();
        settings.findViewById(R.id.btnSave).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    PlayerActivity startPlayer() throws IOException {
        Intent next = loadAndSave(writePlaylist(PLAYLIST).toURI().toString());
        player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        idle(100);
        return player;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void key(int keyCode) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
