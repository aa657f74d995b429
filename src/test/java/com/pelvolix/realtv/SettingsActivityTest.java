/*
 * Checks the settings screen. Load parses an M3U playlist into one <category>_list.dat file per
 * category plus category lists in TinyDB, and bad sources leave that stored state unchanged. Save
 * stores the options and starts PlayerActivity. Screens are opened as non-root so they stay up. A
 * root launcher with a stored playlist passes straight on to the player.
 */
package com.pelvolix.realtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelvolix.realtv.util.TinyDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SettingsActivityTest extends RealTvTestBase {

    /** The settings screen as the player's settings button opens it. */
    static SettingsActivity open() {
        // isTaskRoot is set false before setup, since a root SettingsActivity with a stored
        // playlist finishes and starts the player, as the last test shows.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class);
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.setup().get();
    }

    static SettingsActivity load(String url) {
        SettingsActivity settings = open();
        ((EditText) settings.findViewById(R.id.etPlaylistUrl)).setText(url);
        settings.findViewById(R.id.btnLoad).performClick();
        return settings;
    }

    static List<String> lines(SettingsActivity settings, String category) throws Exception {
        // Reads the file that Load writes for one category in the app's files directory.
        return Files.readAllLines(new File(settings.getFilesDir(), category + "_list.dat").toPath());
    }

    @Test
    public void loadingWritesEachEntryUnderItsCategory() throws Exception {
        // The first entry has commas inside a quoted tvg-id and inside its name, and an EXTVLCOPT
        // line and a blank line before its URL; Beta has no group-title.
        SettingsActivity settings = load(writePlaylist("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"a,1\" tvg-logo=\"http://l.test/a.png\" group-title=\"A\",Alpha, One\n"
                + "#EXTVLCOPT:http-user-agent=x\n\nhttp://s.test/a\n"
                + "#EXTINF:-1,Beta\nhttp://s.test/b\n"
                + "#EXTINF:-1 group-title=\"A\",Gamma\nhttp://s.test/c\n").toURI().toString());
        assertEquals("Playlist loaded: 3 channels", ShadowToast.getTextOfLatestToast());
        // Fields are joined by <;>: name, logo, category, URL and index within the category, so
        // Gamma is 1 in A and Beta is 0 in Uncategorized; a missing logo stays empty.
        assertEquals(List.of("Alpha, One<;>http://l.test/a.png<;>A<;>http://s.test/a<;>0",
                "Gamma<;><;>A<;>http://s.test/c<;>1"), lines(settings, "A"));
        assertEquals(List.of("Beta<;><;>Uncategorized<;>http://s.test/b<;>0"), lines(settings, "Uncategorized"));
        TinyDB tinyDB = new TinyDB(settings);
        // Favorites comes first, then the categories in order of first appearance; the preferred
        // list holds their indexes 0 to 2.
        assertEquals(List.of("Favorites", "A", "Uncategorized"), tinyDB.getListString("list_of_categories_key"));
        assertEquals(List.of(0, 1, 2), tinyDB.getListInt("list_of_preferred_categories_key"));
    }

    @Test
    public void aBadUrlOrAPlaylistWithNoEntryChangesNothing() throws Exception {
        String good = writePlaylist(PLAYLIST).toURI().toString();
        load(good);
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.m3u").toURI().toString();
        // The array is built before the loop, so the header-only playlist overwrites playlist.m3u
        // after load(good) has already stored its data. Each of the four sources must leave that
        // data as it was.
        for (String url : new String[]{"ftp://s.test/list.m3u", "not a url", missing, writePlaylist("#EXTM3U\n").toURI().toString()}) {
            SettingsActivity settings = load(url);
            assertEquals(settings.getString(R.string.something_went_wrong_please_try_again), ShadowToast.getTextOfLatestToast());
            TinyDB tinyDB = new TinyDB(settings);
            assertEquals(List.of("Favorites", "News", "Movies", "Kids"), tinyDB.getListString("list_of_categories_key"));
            assertEquals(3, lines(settings, "News").size());
        }
        // A fresh screen's URL field still shows the good URL, not any rejected one.
        assertEquals(good, ((EditText) open().findViewById(R.id.etPlaylistUrl)).getText().toString());
    }

    @Test
    public void saveStoresTheSettingsThePlayerReadsAndStartsItAfresh() throws Exception {
        SettingsActivity settings = load(writePlaylist(PLAYLIST).toURI().toString());
        ((CheckBox) settings.findViewById(R.id.cbSoftwareDecoder)).setChecked(false);
        ((EditText) settings.findViewById(R.id.etCategoryPin)).setText("42");
        // News, the category of the first channel n0, is protected with PIN 42, so the player's
        // latest dialog after start is the PIN prompt.
        protect(settings, "News");
        ((EditText) settings.findViewById(R.id.etTopMessage)).setText("Hello viewers");
        settings.findViewById(R.id.btnSave).performClick();
        // Save finishes the screen and starts the player with FLAG_ACTIVITY_CLEAR_TOP; the
        // unchecked decoder box is stored as false under software_decoder_key.
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(new TinyDB(settings).getBoolean("software_decoder_key", true));
        controller = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        player = controller.get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.tvTopMessage).getVisibility());
        assertEquals("Hello viewers", text(R.id.tvTopMessage));
        // Entering the saved PIN closes the prompt.
        Dialog pin = ShadowDialog.getLatestDialog();
        enterPin(pin, "42");
        assertFalse(pin.isShowing());
        // After 90 s of looper time the top message is hidden again.
        idle(90_000);
        assertEquals(View.GONE, player.findViewById(R.id.tvTopMessage).getVisibility());
    }

    @Test
    public void launcherShowsSettingsUntilAPlaylistIsStored() throws Exception {
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Save with no playlist loaded shows the error toast, keeps the screen open and starts
        // nothing.
        first.findViewById(R.id.btnSave).performClick();
        assertEquals(first.getString(R.string.something_went_wrong_please_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
        // Load alone stores the playlist; a new root launcher then finishes itself and starts
        // PlayerActivity.
        load(writePlaylist(PLAYLIST).toURI().toString());
        SettingsActivity launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
