/*
 * Lets the user load an M3U playlist from a URL and then saves the settings the player reads. Load
 * runs readM3U on a worker thread, which fills loadedChannels category by category. The UI thread
 * then writes each category's channel lines to its own file and stores the category list, the
 * preferred order and the URL in TinyDB. The protected-category dialog edits only the in-memory
 * list, and save() writes it along with the decoder, PIN and top-message fields before starting
 * PlayerActivity. Save works only once a category list is stored, and that same stored list makes
 * a launch skip this screen.
 */
package com.pelvolix.realtv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvolix.realtv.util.Constants;
import com.pelvolix.realtv.util.TinyDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends AppCompatActivity {
    TinyDB tinyDB;
    EditText etPlaylistUrl;
    CheckBox cbSoftwareDecoder;
    EditText etCategoryPin;
    EditText etTopMessage;
    /**
     * Read once in onCreate. The dialog changes only this copy and save() is what persists it, so
     * leaving without Save discards the choices.
     */
    ArrayList<String> protectedCategories;
    /**
     * Filled by the loader thread: category name to its channel lines, in order of first
     * appearance.
     */
    Map<String, List<String>> loadedChannels = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinyDB = new TinyDB(this);
        // As the launcher, this screen hands on to the player once a playlist is stored. Opened
        // from the player, it is not the task's root and shows.
        if (isTaskRoot() && !tinyDB.getListString("list_of_categories_key").isEmpty()) {
            // Finishing here keeps this screen off the back stack, so Back from the player does
            // not land on it.
            startActivity(new Intent(this, PlayerActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_settings);
        etPlaylistUrl = findViewById(R.id.etPlaylistUrl);
        etPlaylistUrl.setText(tinyDB.getString("playlist_url_key"));
        cbSoftwareDecoder = findViewById(R.id.cbSoftwareDecoder);
        // Defaults to checked when the key has never been saved.
        cbSoftwareDecoder.setChecked(tinyDB.getBoolean("software_decoder_key", true));
        etCategoryPin = findViewById(R.id.etCategoryPin);
        etCategoryPin.setText(tinyDB.getString("CategoryPin_key"));
        etTopMessage = findViewById(R.id.etTopMessage);
        etTopMessage.setText(tinyDB.getString("TopMessage_key"));
        protectedCategories = tinyDB.getListString("ListOfProtectedCategories_key");
        Button btnLoad = findViewById(R.id.btnLoad);
        btnLoad.setOnClickListener(v -> loadPlaylist(etPlaylistUrl.getText().toString().trim()));
        Button btnProtectedCategories = findViewById(R.id.btnProtectedCategories);
        btnProtectedCategories.setOnClickListener(v -> chooseProtectedCategories());
        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(v -> save());
    }

    /**
     * The playlist is read on a worker thread that is joined at once. Nothing is stored unless it
     * held at least one entry.
     */
    private void loadPlaylist(String url) {
        // Cleared first because an empty map after the join is the only failure signal; without
        // this, the previous load's channels would be saved again.
        loadedChannels.clear();
        Thread thread = new Thread(() -> {
            if (!url.matches("(?i)(https?|file):.*")) {
                return;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                readM3U(br);
            } catch (IOException e) {
                e.printStackTrace();
                // A failure partway through drops whatever was already parsed, so a partial
                // playlist is never stored.
                loadedChannels.clear();
            }
        });
        thread.start();
        try {
            // Joining makes sure the map is complete, and visible to this thread, before it is
            // read below.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Covers a rejected scheme, a read error and a playlist with no usable entry.
        if (loadedChannels.isEmpty()) {
            msg(getResources().getString(R.string.something_went_wrong_please_try_again));
            return;
        }
        try {
            int count = 0;
            for (Map.Entry<String, List<String>> category : loadedChannels.entrySet()) {
                // Writes one file per category, named after it and replaced on each load. The
                // count sums the lines of all files; for example, 3 News and 2 Kids channels give
                // 5.
                try (Writer writer = new FileWriter(new File(getFilesDir(), category.getKey() + "_list.dat"))) {
                    for (String line : category.getValue()) {
                        writer.write(line + "\n");
                        count++;
                    }
                }
            }
            // Index 0 is always Favorites, then the categories in order of first appearance.
            ArrayList<String> categories = new ArrayList<>();
            // The preferred order starts as the identity: Favorites plus News and Kids gives [0,
            // 1, 2].
            ArrayList<Integer> preferred = new ArrayList<>();
            categories.add(getResources().getString(R.string.favorites));
            categories.addAll(loadedChannels.keySet());
            for (int i = 0; i < categories.size(); i++) {
                preferred.add(i);
            }
            // Reached only after every file is written, so an IOException leaves the stored
            // category list as it was. onCreate and save() test this key for emptiness.
            tinyDB.putListString("list_of_categories_key", categories);
            tinyDB.putListInt("list_of_preferred_categories_key", preferred);
            tinyDB.putString("playlist_url_key", url);
            msg(getResources().getString(R.string.playlist_loaded, count));
        } catch (IOException e) {
            e.printStackTrace();
            msg(getResources().getString(R.string.something_went_wrong_please_try_again));
        }
    }

    /**
     * Each #EXTINF entry gives name (after the attributes' comma), tvg-logo, group-title, the
     * stream URL on the next line that is not a # line, and the channel's index in its category.
     */
    private void readM3U(BufferedReader br) throws IOException {
        Pattern logoPattern = Pattern.compile("tvg-logo=\"([^\"]*)\"");
        Pattern groupPattern = Pattern.compile("group-title=\"([^\"]*)\"");
        // Holds the name, logo and category of the #EXTINF awaiting its URL. Null means none is
        // pending, so URL lines before any #EXTINF are skipped, and a second #EXTINF replaces an
        // unused first one.
        String[] entry = null;
        String line;
        while ((line = br.readLine()) != null) {
            // Trimmed so indented tags are still recognised and URLs are stored without
            // surrounding spaces.
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                Matcher logo = logoPattern.matcher(line);
                Matcher group = groupPattern.matcher(line);
                // A missing or blank group-title puts the channel under the uncategorized string.
                String category = group.find() && !group.group(1).trim().isEmpty() ? group.group(1).trim()
                        : getResources().getString(R.string.uncategorized);
                entry = new String[]{nameOf(line), logo.find() ? logo.group(1) : "", category};
            } else if (entry != null && !line.isEmpty() && !line.startsWith("#")) {
                // The LinkedHashMap keeps categories in the order their first channel appeared.
                // computeIfAbsent creates a list only when a channel arrives, so no stored
                // category is ever empty.
                List<String> channels = loadedChannels.computeIfAbsent(entry[2], k -> new ArrayList<>());
                channels.add(TextUtils.join(Constants.sSplitter,
                        new String[]{entry[0], entry[1], entry[2], line, String.valueOf(channels.size())}));
                // Reset so further non-# lines are ignored until the next #EXTINF.
                entry = null;
            }
        }
    }

    /**
     * The name follows the first comma outside the quoted attribute values.
     */
    private String nameOf(String extinf) {
        boolean quoted = false;
        // Quotes toggle a flag so that commas inside attribute values are skipped. For example,
        // '#EXTINF:-1 group-title="A,B",Film, The First' yields 'Film, The First'. With no
        // unquoted comma the result is empty.
        for (int i = 0; i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return extinf.substring(i + 1).trim();
            }
        }
        return "";
    }

    private void chooseProtectedCategories() {
        ArrayList<String> categories = tinyDB.getListString("list_of_categories_key");
        if (!categories.isEmpty()) {
            // The list is a fresh copy, so dropping index 0, Favorites, leaves the stored list
            // untouched and keeps Favorites from ever being protected.
            categories.remove(0);
        }
        String[] items = categories.toArray(new String[0]);
        boolean[] checked = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            checked[i] = protectedCategories.contains(items[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.protected_categories)
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> {
                    // Removing before adding keeps each name listed once; a newly checked name is
                    // appended at the end.
                    protectedCategories.remove(items[which]);
                    if (isChecked) {
                        protectedCategories.add(items[which]);
                    }
                })
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Stores the settings and returns to a freshly started player, which reads them on start.
     */
    private void save() {
        // Refused until a playlist load has stored categories.
        if (tinyDB.getListString("list_of_categories_key").isEmpty()) {
            msg(getResources().getString(R.string.something_went_wrong_please_try_again));
            return;
        }
        tinyDB.putBoolean("software_decoder_key", cbSoftwareDecoder.isChecked());
        tinyDB.putString("CategoryPin_key", etCategoryPin.getText().toString());
        tinyDB.putListString("ListOfProtectedCategories_key", protectedCategories);
        tinyDB.putString("TopMessage_key", etTopMessage.getText().toString());
        // With CLEAR_TOP, an earlier player in the task and everything above it are closed, so
        // only the new player remains on top.
        startActivity(new Intent(this, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void msg(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
