/*
 * Drives PlayerActivity through swipes on the video, remote keys and clicks, using the shared
 * PLAYLIST. Each test checks which stream URL the media player opened last and what the panels
 * show. Each test starts from startPlayer(), which plays n0 in News. The tests then move
 * Robolectric's main looper forward with idle() so that work the activity posts on it runs before
 * the assertions.
 */
package com.pelvolix.realtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import tcking.github.com.giraffeplayer2.PlayerManager;

public class PlayerNavigationTest extends RealTvTestBase {

    @Test
    public void startPlaysLastChannelAndShowsBottomPanel() throws Exception {
        startPlayer();
        // opened is set by the media info provider in RealTvTestBase, so it names the stream the
        // latest MediaPlayer was given; n0 is the first News entry, shown as channel 0.
        assertEquals("http://tv.test/live/n0", opened);
        assertTrue(PlayerManager.getInstance().getCurrentPlayer().isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.csBottomPanel).getVisibility());
        assertEquals("News Zero", text(R.id.tvChannelName));
        assertEquals("Channel: 0", text(R.id.tvChannelNumber));
        assertEquals("News", text(R.id.tvSelectedCategory));
    }

    @Test
    public void zapWrapsAtBothEndsOnlyWhileNoPanelIsOpen() throws Exception {
        startPlayer();
        // An upward swipe of 200 px moves to the next channel, n1; the 3 s idle lets the switch
        // reach the media player before the check.
        swipe(0, -200);
        idle(3000);
        assertEquals("http://tv.test/live/n1", opened);
        assertEquals("News One", text(R.id.tvChannelName));
        // From n1, DPAD_DOWN followed by MEDIA_SKIP_BACKWARD ends on n2, and CHANNEL_UP from n2,
        // the last News channel, wraps round to n0.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
        idle(3000);
        assertEquals("http://tv.test/live/n2", opened);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        idle(3000);
        assertEquals("http://tv.test/live/n0", opened);
        // MENU opens the top panel, and while it is open DPAD_UP must not zap, so n0 keeps
        // playing.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_DPAD_UP);
        idle(3000);
        assertEquals("http://tv.test/live/n0", opened);
        assertEquals("News Zero", text(R.id.tvChannelName));
    }

    @Test
    public void digitsPlayTheirChannelAndNumbersPastTheLastAreDropped() throws Exception {
        startPlayer();
        // A single digit opens the remote panel echoing it, and after 5.6 s of looper time channel
        // 2, n2, plays.
        key(KeyEvent.KEYCODE_2);
        assertEquals(View.VISIBLE, player.findViewById(R.id.csRemotePanel).getVisibility());
        assertEquals("2", text(R.id.tvRemoteChannel));
        idle(5600);
        assertEquals("http://tv.test/live/n2", opened);
        assertEquals("News Two", text(R.id.tvChannelName));
        // Typing 1 then numpad 2 asks for channel 12, past the six playlist entries: the remote
        // panel is already gone after the second digit and n2 keeps playing.
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_NUMPAD_2);
        assertEquals(View.GONE, player.findViewById(R.id.csRemotePanel).getVisibility());
        idle(5600);
        assertEquals("http://tv.test/live/n2", opened);
    }

    @Test
    public void channelListBrowsesCategoriesAndPlaysTheTappedChannel() throws Exception {
        startPlayer();
        // Channel 1 is played first so that the list opens with its row, position 1, selected.
        key(KeyEvent.KEYCODE_1);
        idle(5600);
        // A right swipe opens the left panel on the playing channel's category.
        swipe(200, 0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.csLeftPanel).getVisibility());
        assertEquals("News", text(R.id.tvSelectedCategoryName));
        assertEquals(List.of("News Zero", "News One", "News Two"), names(channelList()));
        assertEquals(1, channelList().getSelectedItemPosition());
        // DPAD_LEFT from News shows Kids; DPAD_RIGHT followed by the next-category click then ends
        // on Movies.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Kids", text(R.id.tvSelectedCategoryName));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        player.findViewById(R.id.tvNextCategory).performClick();
        assertEquals("Movies", text(R.id.tvSelectedCategoryName));
        // The comma inside the name "Film, The First" survives the parsing of its EXTINF line.
        assertEquals(List.of("Film, The First", "Second Film"), names(channelList()));
        // Another right swipe shows News again, the category of the playing n1, with its three
        // channels.
        swipe(200, 0);
        assertEquals("News", text(R.id.tvSelectedCategoryName));
        assertEquals(3, channelList().getCount());
        swipe(200, 0);
        player.findViewById(R.id.tvPrevCategory).performClick();
        assertEquals("Kids", text(R.id.tvSelectedCategoryName));
        // Tapping row 0 of Kids plays k0 and updates the bottom panel's channel name.
        channelList().performItemClick(null, 0, 0);
        idle(3000);
        assertEquals("http://tv.test/live/k0", opened);
        assertEquals("Cartoon News", text(R.id.tvChannelName));
    }

    @Test
    public void logoSliderPlaysTheChannelShown() throws Exception {
        startPlayer();
        swipe(200, 0);
        // Clicking the category name swaps the left panel for a logo pager over the three News
        // channels.
        player.findViewById(R.id.tvSelectedCategoryName).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.view_pager_slider).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.csLeftPanel).getVisibility());
        ViewPager2 pager = player.findViewById(R.id.view_pager_slider);
        assertEquals(3, pager.getAdapter().getItemCount());
        // Jumping without smooth scroll makes page 2 current at once, so its title can be read
        // right away.
        pager.setCurrentItem(2, false);
        assertEquals("News Two", text(R.id.tv_slider_item_title));
        player.findViewById(R.id.btnPlayNowPager).performClick();
        idle(3000);
        // After the play click the pager's play button is hidden and n2 plays.
        assertEquals(View.GONE, player.findViewById(R.id.btnPlayNowPager).getVisibility());
        assertEquals("http://tv.test/live/n2", opened);
        assertEquals("News Two", text(R.id.tvChannelName));
    }

    @Test
    public void backClosesPanelsThenAsksToLeave() throws Exception {
        startPlayer();
        // Back first closes the open top panel without asking; after 2.1 s of looper time a second
        // back still shows no dialog, and only the third brings up the leave question.
        key(KeyEvent.KEYCODE_MENU);
        player.onBackPressed();
        assertEquals(View.GONE, player.findViewById(R.id.csTopPanel).getVisibility());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        idle(2100);
        player.onBackPressed();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        player.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.do_you_want_to_leave_this_application),
                shadowOf(dialog).getMessage().toString());
        // Confirming the dialog leaves: after 10 ms of looper time the activity is finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(player.isFinishing());
    }

    @Test
    public void escapeClosesEveryPanel() throws Exception {
        startPlayer();
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, player.findViewById(R.id.csTopPanel).getVisibility());
        // ESC hides every listed panel and the clock at once, not only the top panel that MENU
        // opened.
        key(KeyEvent.KEYCODE_ESCAPE);
        for (int id : new int[]{R.id.csTopPanel, R.id.csBottomPanel, R.id.csLeftPanel, R.id.csSearchList, R.id.tvTimeNow}) {
            assertEquals(View.GONE, player.findViewById(id).getVisibility());
        }
        swipe(200, 0);
        // With only the left panel open, ESC closes it and does not finish the activity.
        key(KeyEvent.KEYCODE_ESCAPE);
        assertEquals(View.GONE, player.findViewById(R.id.csLeftPanel).getVisibility());
        assertFalse(player.isFinishing());
    }
}
