package com.pelvolix.realtv;

import static com.pelvolix.realtv.RealTvTestBase.idle;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The README's start command (not part of the test suite): the launcher loads stubs/playlist.m3u
 * and saves, and the player's bottom panel is printed. Robolectric stands in for the device; the
 * host's part is the media info of the sample's streams (.mp4 a two-hour VOD, the rest live).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            boolean vod = ReflectionHelpers.<String>getField(source, "dataSource").endsWith(".mp4");
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(vod ? 7_200_000 : -1, 0);
            info.scheduleEventAtOffset(7_200_000, (mp, smp) -> {});
            return info;
        });
        String url = new File("stubs/playlist.m3u").getAbsoluteFile().toURI().toString();
        Activity player = Robolectric.buildActivity(PlayerActivity.class, RealTvTestBase.loadAndSave(url, settings -> {})).setup().get();
        idle(1000);
        for (int id : new int[]{R.id.tvChannelName, R.id.tvChannelNumber, R.id.tvSelectedCategory, R.id.tvIsChannelLive}) {
            System.out.println(((TextView) player.findViewById(id)).getText());
        }
    }
}
