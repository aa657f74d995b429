/*
 * Writes a playlist to the cache directory, loads and saves it through SettingsActivity, and
 * starts PlayerActivity with the intent that Save produced. The @Before hook answers each
 * MediaPlayer data source with Robolectric media info and records its URL in opened. The @After
 * hook destroys the activity and clears that static state. Helpers feed the activity touch and key
 * events and advance the main looper, which the tests call between their actions and assertions.
 */
package com.pelvolix.realtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvolix.realtv.util.Bean;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Loads a playlist the way a user does (launcher, URL, Load, Save) and plays its streams through
 * Robolectric's MediaPlayer: "live" URLs have no duration, "vod" URLs last ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RealTvTestBase {
    /**
     * Six entries in three groups: three live News channels, two VOD Movies whose first name holds
     * a comma, and one live Kids channel. The first entry also carries an empty tvg-logo
     * attribute.
     */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"\" group-title=\"News\",News Zero\nhttp://tv.test/live/n0\n"
            + "#EXTINF:-1 group-title=\"News\",News One\nhttp://tv.test/live/n1\n"
            + "#EXTINF:-1 group-title=\"News\",News Two\nhttp://tv.test/live/n2\n"
            + "#EXTINF:-1 group-title=\"Movies\",Film, The First\nhttp://tv.test/vod/m0\n"
            + "#EXTINF:-1 group-title=\"Movies\",Second Film\nhttp://tv.test/vod/m1\n"
            + "#EXTINF:-1 group-title=\"Kids\",Cartoon News\nhttp://tv.test/live/k0\n";
    /** The stream URL the player opened last. */
    String opened;
    /**
     * Set by startPlayer and torn down in resetMedia; null until a test starts the player.
     */
    PlayerActivity player;
    ActivityController<PlayerActivity> controller;

    @Before
    public void hostMedia() {
        // Called by ShadowMediaPlayer for each data source; the URL is read from the source's
        // dataSource field by reflection.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened = ReflectionHelpers.getField(source, "dataSource");
            // Duration -1 marks a live stream and 600000 ms a ten-minute VOD;
            // GiraffePlayer.canSeekBackward turns these into false and true.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(opened.contains("/live/") ? -1 : 600_000, 0);
            info.scheduleEventAtOffset(3_600_000, (mp, smp) -> {});
            return info;
        });
    }

    /** The player library's PlayerManager outlives a test: leave it no playing player. */
    @After
    public void resetMedia() {
        if (controller != null) {
            // Pausing, stopping and destroying the activity runs its lifecycle down before the
            // shadow's static state is cleared.
            controller.pause().stop().destroy();
        }
        ShadowMediaPlayer.resetStaticState();
    }

    static File writePlaylist(String text) throws IOException {
        // Every call writes the same file, so a URL taken from an earlier call reads the newest
        // text.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "playlist.m3u");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /** Launcher, type the playlist's file: URL, Load, Save; returns the activity started next. */
    static Intent loadAndSave(String url, Consumer<SettingsActivity> edit) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etPlaylistUrl)).setText(url);
        settings.findViewById(R.id.btnLoad).performClick();
        edit.accept(settings);
        settings.findViewById(R.id.btnSave).performClick();
        // Null when Save started no activity.
        return shadowOf(settings).getNextStartedActivity();
    }

    PlayerActivity startPlayer() throws IOException {
        return startPlayer(settings -> {});
    }

    /** Loads PLAYLIST, lets the test edit the settings screen, saves and starts the player. */
    PlayerActivity startPlayer(Consumer<SettingsActivity> edit) throws IOException {
        Intent next = loadAndSave(writePlaylist(PLAYLIST).toURI().toString(), edit);
        controller = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        player = controller.get();
        // Runs 100 ms of queued main-looper work, such as the asynchronous prepare, before the
        // test looks at the player.
        idle(100);
        return player;
    }

    /** Protects one category in the settings screen's multiple-choice list. */
    static void protect(SettingsActivity settings, String category) {
        settings.findViewById(R.id.btnProtectedCategories).performClick();
        // The cast needs the settings screen to show an AppCompat dialog. Every row whose label
        // equals category is clicked, and a name that matches no row clicks nothing.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(category)) {
                // The row's position doubles as its id.
                list.performItemClick(null, i, i);
            }
        }
    }

    static void enterPin(Dialog pin, String text) {
        ((EditText) pin.findViewById(R.id.etPin)).setText(text);
        // The PIN dialog's confirm button has the id btnSearch.
        pin.findViewById(R.id.btnSearch).performClick();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items must be Bean; the cast fails for any other adapter.
            names.add(((Bean) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    ListView channelList() {
        return player.findViewById(R.id.lvListOfChannels);
    }

    /** A fling on the video from the middle, dx and dy pixels in 100 ms. */
    void swipe(float dx, float dy) {
        View video = player.findViewById(R.id.video_view1);
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t and carry event times 50 ms apart without moving the
        // clock; swipe(200, 0) goes from 300,300 to 400,300 to 500,300.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void key(int keyCode) {
        // Only ACTION_DOWN is sent; no key-up follows.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
