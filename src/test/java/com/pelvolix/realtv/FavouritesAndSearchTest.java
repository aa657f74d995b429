/*
 * Robolectric tests of the player's favourites, search and protected categories, driven through
 * the key, swipe and click helpers of RealTvTestBase. Favourites are toggled by long press or the
 * green key and checked through the Favorites category. Search runs through the dialog opened from
 * the top panel, and its results land in lvLista. Protected categories are tried with a wrong PIN,
 * the right PIN and a closed prompt. Most checks read toasts, row names or the URL the player last
 * opened.
 */
package com.pelvolix.realtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FavouritesAndSearchTest extends RealTvTestBase {

    void longPress(ListView list, int position) {
        // Calls the long-click listener directly, with the position passed as both position and id
        // and no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** Opens the search dialog from the top panel; a PIN prompt may stand over it. */
    Dialog openSearch() {
        key(KeyEvent.KEYCODE_ESCAPE);
        key(KeyEvent.KEYCODE_MENU);
        player.findViewById(R.id.ivSearch).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest and returns the first one holding the
        // keyword field. If none does, the index drops below zero and get throws, failing the
        // test.
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i).findViewById(R.id.et_keyword) != null) {
                return shown.get(i);
            }
        }
    }

    static void search(Dialog dialog, int category, String keyword) {
        ((Spinner) dialog.findViewById(R.id.spinner_categories)).setSelection(category);
        ((EditText) dialog.findViewById(R.id.et_keyword)).setText(keyword);
        dialog.findViewById(R.id.btnSearch).performClick();
    }

    /** Starts the player, makes News Zero and News Two favourites and opens Favorites. */
    void openTwoFavourites() throws Exception {
        startPlayer();
        swipe(200, 0);
        longPress(channelList(), 0);
        longPress(channelList(), 2);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
    }

    ListView results() {
        return player.findViewById(R.id.lvLista);
    }

    @Test
    public void protectedCategoryAsksForPinUntilTheAppIsLeft() throws Exception {
        startPlayer(settings -> {
            ((EditText) settings.findViewById(R.id.etCategoryPin)).setText("1234");
            protect(settings, "Movies");
        });
        swipe(200, 0);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Closing the prompt instead of entering a PIN ends on Kids rather than Movies.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        assertEquals("Kids", text(R.id.tvSelectedCategoryName));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        Dialog pin = ShadowDialog.getLatestDialog();
        // A wrong PIN keeps the prompt open and shows a toast; the right one closes it and opens
        // Movies.
        enterPin(pin, "0000");
        assertEquals("Wrong Pin, Please try again!", ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isShowing());
        enterPin(pin, "1234");
        assertFalse(pin.isShowing());
        assertEquals("Movies", text(R.id.tvSelectedCategoryName));
        assertEquals(List.of("Film, The First", "Second Film"), names(channelList()));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Leaving Movies and coming back raises no new prompt: the latest dialog is still the one
        // already answered.
        assertEquals(pin, ShadowDialog.getLatestDialog());
        assertEquals("Movies", text(R.id.tvSelectedCategoryName));
        // After a pause and resume, the same key raises a new prompt, so the unlock lasts only
        // while the app stays open.
        controller.pause().resume();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(ShadowDialog.getLatestDialog() != pin && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void longPressAndGreenKeyToggleFavourites() throws Exception {
        startPlayer();
        key(KeyEvent.KEYCODE_PROG_GREEN);
        swipe(200, 0);
        longPress(channelList(), 2);
        assertEquals("Channel added to favorites!", ShadowToast.getTextOfLatestToast());
        channelList().setSelection(0);
        key(KeyEvent.KEYCODE_PROG_GREEN);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Favorites", text(R.id.tvSelectedCategoryName));
        assertEquals(List.of("News Two", "News Zero"), names(channelList()));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        channelList().setSelection(2);
        // Green on position 2 of the category list removes News Two, leaving News Zero alone in
        // Favorites.
        key(KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals("Channel removed from favorites!", ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(List.of("News Zero"), names(channelList()));
    }

    @Test
    public void removingAFavouriteWhileFavoritesIsOpenUpdatesTheList() throws Exception {
        openTwoFavourites();
        // Long-pressing row 0 of the open Favorites removes News Zero and refreshes the list at
        // once, so the new row 0 plays News Two's stream.
        longPress(channelList(), 0);
        assertEquals(List.of("News Two"), names(channelList()));
        channelList().performItemClick(null, 0, 0);
        // Gives the player time to open the stream before opened is read.
        idle(3000);
        assertEquals("http://tv.test/live/n2", opened);
    }

    @Test
    public void searchFindsChannelsAndPlaysTheTappedResult() throws Exception {
        startPlayer();
        Dialog dialog = openSearch();
        // An empty keyword and a keyword with no match both keep the dialog open and only show a
        // toast.
        search(dialog, 0, "");
        assertEquals("Please type your keyword", ShadowToast.getTextOfLatestToast());
        search(dialog, 0, "zzz");
        assertEquals("No Channels found!", ShadowToast.getTextOfLatestToast());
        search(dialog, 3, "film");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("Film, The First", "Second Film"), names(results()));
        // Matching ignores case and covers every category, including Kids' Cartoon News, which is
        // listed after the News channels.
        search(openSearch(), 0, "NEWS");
        assertEquals(View.VISIBLE, player.findViewById(R.id.csSearchList).getVisibility());
        assertEquals(List.of("News Zero", "News One", "News Two", "Cartoon News"), names(results()));
        longPress(results(), 1);
        assertEquals("Channel added to favorites!", ShadowToast.getTextOfLatestToast());
        // Tapping a result plays it, switches the selected category to the result's own and hides
        // the results.
        results().performItemClick(null, 3, 3);
        idle(3000);
        assertEquals("http://tv.test/live/k0", opened);
        assertEquals("Cartoon News", text(R.id.tvChannelName));
        assertEquals("Kids", text(R.id.tvSelectedCategory));
        assertEquals(View.GONE, player.findViewById(R.id.csSearchList).getVisibility());
        swipe(0, -200);
        idle(3000);
        assertEquals("http://tv.test/live/k0", opened);
        // Last search restores the four previous results.
        openSearch().findViewById(R.id.btnLastSearch).performClick();
        assertEquals(4, names(results()).size());
    }

    @Test
    public void protectedCategoriesAreSearchedOnlyAfterThePin() throws Exception {
        startPlayer(settings -> {
            ((EditText) settings.findViewById(R.id.etCategoryPin)).setText("1234");
            protect(settings, "Kids");
        });
        Dialog dialog = openSearch();
        // Closing the PIN prompt keeps Kids out of the results; entering the PIN brings in Cartoon
        // News.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        search(dialog, 0, "news");
        assertEquals(List.of("News Zero", "News One", "News Two"), names(results()));
        dialog = openSearch();
        enterPin(ShadowDialog.getLatestDialog(), "1234");
        search(dialog, 0, "news");
        assertEquals(4, names(results()).size());
    }

    @Test
    public void tappingAFilteredResultPlaysThatResult() throws Exception {
        startPlayer();
        search(openSearch(), 0, "news");
        SearchView filter = player.findViewById(R.id.etSearch);
        // setQuery runs the adapter's name filter. Tapping filtered row 0 must play News Two, the
        // row's own channel, not News Zero, which is row 0 of the unfiltered results.
        filter.setQuery("two", false);
        waitForRows(1);
        assertEquals(List.of("News Two"), names(results()));
        results().performItemClick(null, 0, 0);
        idle(3000);
        assertEquals("http://tv.test/live/n2", opened);
        assertEquals("News Two", text(R.id.tvChannelName));
        filter.setQuery("", false);
        waitForRows(4);
    }

    @Test
    public void searchLongPressRemovesAFavouriteFromTheOpenFavorites() throws Exception {
        openTwoFavourites();
        search(openSearch(), 0, "zero");
        // Removing a favourite from the search results also refreshes the open Favorites list
        // behind them.
        longPress(results(), 0);
        assertEquals("Channel removed from favorites!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("News Two"), names(channelList()));
    }

    /** The filter works on its own thread and publishes on the main looper. */
    void waitForRows(int rows) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, then asserts, so a filter that never
        // publishes fails here.
        for (int i = 0; i < 200 && results().getCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, results().getCount());
    }
}
