/*
 * Robolectric tests of playback, reading the current GiraffePlayer through the PlayerManager
 * singleton and the URL the player last opened. They cover the top panel's pause, seek,
 * aspect-ratio, track and settings buttons and the bottom panel's live and VOD info with its seek
 * bar. They also cover the offer to resume a film after coming back or restarting, and how the
 * debug option and the decoder setting shape the player options.
 */
package com.pelvolix.realtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.pelvolix.realtv.util.TinyDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.Option;
import tcking.github.com.giraffeplayer2.PlayerManager;

public class PlaybackTest extends RealTvTestBase {

    static GiraffePlayer current() {
        return PlayerManager.getInstance().getCurrentPlayer();
    }

    /** Plays the first film from the channel list and closes the list. */
    void playMovie() {
        swipe(200, 0);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        channelList().performItemClick(null, 0, 0);
        idle(3000);
        swipe(200, 0);
        assertEquals("http://tv.test/vod/m0", opened);
    }

    void click(int id) {
        player.findViewById(id).performClick();
    }

    void restartPlayer() {
        // Runs the old activity through its full teardown and builds a new one, so state comes
        // back only from what was stored, as on a relaunch.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        player = controller.get();
    }

    static List<AlertDialog> resumeOffers() {
        // Gathers every AlertDialog still showing; the resume offer is counted through it.
        List<AlertDialog> offers = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                offers.add((AlertDialog) dialog);
            }
        }
        return offers;
    }

    @Test
    public void topPanelControlsPlaybackOfAVod() throws Exception {
        startPlayer();
        playMovie();
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, player.findViewById(R.id.csTopPanel).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.ivFastForward).getVisibility());
        click(R.id.ivPlay);
        assertFalse(current().isPlaying());
        assertEquals("Paused", ShadowToast.getTextOfLatestToast());
        click(R.id.ivPlay);
        assertTrue(current().isPlaying());
        long start = current().getCurrentPosition();
        // The seek is applied 3000 ms after the clicks. At 2900 ms the position is still short of
        // the target, and at 3000 ms it is exactly start + 5000 for these four clicks.
        for (int i = 0; i < 4; i++) {
            click(R.id.ivFastForward);
        }
        idle(2900);
        assertTrue(current().getCurrentPosition() < start + 5000);
        idle(100);
        assertEquals(start + 5000, current().getCurrentPosition());
        // One rewind from there lands on start + 4000.
        click(R.id.ivRewind);
        idle(3000);
        assertEquals(start + 4000, current().getCurrentPosition());
        // Eight rewinds would pass the start, and the position stops at 0.
        for (int i = 0; i < 8; i++) {
            click(R.id.ivRewind);
        }
        idle(3000);
        assertEquals(0, current().getCurrentPosition());
        // Three clicks show ZOOM after the first and FILL after the third, and store 3 under
        // AspectRatio_key.
        click(R.id.ivAspectRatio);
        assertEquals("Aspect Ratio :ZOOM", ShadowToast.getTextOfLatestToast());
        click(R.id.ivAspectRatio);
        click(R.id.ivAspectRatio);
        assertEquals("Aspect Ratio :FILL", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new TinyDB(player).getInt("AspectRatio_key", 0));
        click(R.id.ivTrackSelector);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(R.id.ivSettings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bottomPanelShowsLiveOrVodInfo() throws Exception {
        startPlayer();
        // A live channel shows LIVE, hides rewind and the seek bar, and gives only the elapsed
        // time.
        idle(1500);
        assertEquals("LIVE", text(R.id.tvIsChannelLive));
        assertEquals(View.GONE, player.findViewById(R.id.ivRewind).getVisibility());
        assertTrue(text(R.id.tvTotalVideoTime).matches("00:00:0\\d"));
        assertTrue(text(R.id.tvTimeNow).matches("\\d\\d:\\d\\d:\\d\\d"));
        SeekBar seekBar = player.findViewById(R.id.app_video_seekBar1);
        assertEquals(View.GONE, seekBar.getVisibility());
        playMovie();
        swipe(0, 0);
        idle(1500);
        assertEquals("VOD", text(R.id.tvIsChannelLive));
        // A film shows elapsed and total time, and its seek bar spans the 600000 ms of a
        // ten-minute film.
        assertTrue(text(R.id.tvTotalVideoTime).matches("00:00:0\\d - 00:10:00"));
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(600_000, seekBar.getMax());
        // Simulates a user drag through the bar's own listener; the seek lands on 120000 ms within
        // 100 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 120_000, true);
        drag.onStopTrackingTouch(seekBar);
        idle(10);
        assertEquals(120_000, current().getCurrentPosition(), 100);
    }

    @Test
    public void comingBackOffersToContinueOnceAndOkSeeksThere() throws Exception {
        startPlayer();
        playMovie();
        idle(5000);
        controller.pause();
        TinyDB tinyDB = new TinyDB(player);
        // Pausing stored the position after about five seconds of play.
        long saved = tinyDB.getLong("last_played_channel_position_key", 0);
        assertTrue(saved >= 5000);
        controller.resume();
        idle(2500);
        assertTrue(current().isPlaying());
        // Exactly one offer appears. OK seeks to the stored position and resets it to 0.
        assertEquals(1, resumeOffers().size());
        resumeOffers().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(current().getCurrentPosition() >= saved);
        assertEquals(0, tinyDB.getLong("last_played_channel_position_key", -1));
        idle(3000);
        // restartPlayer pauses first, so a position is stored again, and the new player reopens
        // the film and offers to resume once more.
        restartPlayer();
        idle(2500);
        assertEquals("http://tv.test/vod/m0", opened);
        assertEquals("Film, The First", text(R.id.tvChannelName));
        assertEquals(1, resumeOffers().size());
        // Cancel also resets the stored position, and play starts from near the beginning.
        resumeOffers().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(0, tinyDB.getLong("last_played_channel_position_key", -1));
        assertTrue(current().getCurrentPosition() < 3000);
    }

    @Test
    public void debugPlayOptionsApplyWithTheDecoderSettingOnTheNextSetUp() throws Exception {
        startPlayer(settings -> ((CheckBox) settings.findViewById(R.id.cbSoftwareDecoder)).setChecked(false));
        // This is the library's default option list. It is cleared before each restart, so only
        // the options added by the next set-up are checked.
        List<Option> options = PlayerManager.getInstance().getDefaultVideoInfo().getOptions();
        player.findViewById(R.id.tvChannelName).performLongClick();
        assertEquals("Debug Options Enabled!", ShadowToast.getTextOfLatestToast());
        options.clear();
        restartPlayer();
        // With the software decoder off and debug options on, the set-up adds mediacodec = 1. With
        // debug options off, it adds no mediacodec option at all.
        assertTrue(options.stream().anyMatch(o -> o.getName().equals("mediacodec") && o.getValue().equals(1L)));
        player.findViewById(R.id.tvChannelName).performLongClick();
        assertEquals("Debug Options Disabled!", ShadowToast.getTextOfLatestToast());
        options.clear();
        restartPlayer();
        assertTrue(options.stream().noneMatch(o -> o.getName().equals("mediacodec")));
    }
}
