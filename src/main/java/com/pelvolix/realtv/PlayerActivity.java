/*
 * Full-screen TV player screen that plays one channel stream at a time from per-category playlist
 * files and lays remote-friendly panels over it for zapping, browsing categories, searching and
 * seeking. Startup restores the last channel, category and position from TinyDB. It loads the
 * category's lines into parallel name and info lists on a joined worker thread, then points the
 * VideoView at the chosen line's stream URL. Key presses, swipes and clicks all lead into a few
 * navigation methods that update iCurrentChannelID, the bottom info panel and PlayIT. Main-looper
 * Handlers kept in fields drive delayed work and are cancelled before being replaced, and
 * lifecycle callbacks save state on pause.
 */
package com.pelvolix.realtv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.pelvolix.realtv.util.Bean;
import com.pelvolix.realtv.util.BeanAdapter;
import com.pelvolix.realtv.util.BeanAdapterList;
import com.pelvolix.realtv.util.Constants;
import com.pelvolix.realtv.util.OnSwipeTouchListener;
import com.pelvolix.realtv.util.SliderAdapter;
import com.pelvolix.realtv.util.SliderItem;
import com.pelvolix.realtv.util.TinyDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tcking.github.com.giraffeplayer2.Option;
import tcking.github.com.giraffeplayer2.PlayerManager;
import tcking.github.com.giraffeplayer2.VideoView;

/**
 * Acts as its own click listener for the panel buttons and as the query listener for the search
 * list's SearchView, so onClick and the onQueryText methods are entered from those views.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener {
    /**
     * Progress and max are in milliseconds: max is set from the player's duration and progress
     * from its current position.
     */
    SeekBar seekBarDuration;
    ImageView ivChannelLogo;
    ImageView ivVideoQuality;
    ImageView ivSearch;
    TextView tvSelectedCategory;
    TextView textViewTopMessage;
    TextView textViewSelectedPageItem;
    TextView tvIsChannelLiveIcon;
    ConstraintLayout csLeftPanel;
    ConstraintLayout csTopPanel;
    ConstraintLayout csBottomPanel;
    ConstraintLayout csRemotePanel;
    ConstraintLayout csSearchList;
    VideoView videoView;
    /**
     * Swipes and taps are read from this layout rather than from the VideoView itself.
     */
    LinearLayout videoTouchArea;
    ProgressBar progressBar;
    ListView lv;
    SearchView sv;
    private View decorView;
    /**
     * Each Handler field holds one pending timer (bottom-panel hide, remote digit entry, delayed
     * tune, top message, clock tick, video time tick, seek batch), so the next call can cancel it
     * before posting a new one.
     */
    Handler handlerChannel;
    Handler handlerChannelRemote;
    Handler handlerPlayIT;
    Handler handlerTopMessage;
    Handler handlerUpdateTimeNow;
    Handler handlerUpdateVideoTime;
    Handler handlerForwardRewind;
    BeanAdapter beanAdapter;
    ListView lvChannelsList;
    BeanAdapterList playlistAdapter;
    String sSelectedCategoryName;
    boolean isLeftPanelVisible = false;
    boolean isTopPanelVisible = false;
    boolean isSearchPanelVisible = false;
    private ImageView btnRewind;
    private ImageView btnFwd;
    private ImageView btnPlay;
    TextView tvRemoteTvChannelNumber;
    TextView tvChannelNumber;
    TextView tvSelectedCategoryName;
    TextView tvTotalVideoTime;
    TextView tvTimeNow;
    TextView tvPreviousCategory;
    TextView tvNextCategory;
    /**
     * Digits typed on the remote so far; cleared when the 3 s entry timer fires or when the number
     * runs past the end of the list.
     */
    String curChannel = "";
    /**
     * Counts seek presses in the current batch; the press that finds it at 3 resets it to 0 and
     * doubles seekStep, so every fourth press doubles the step.
     */
    int clicks = 0;
    private ViewPager2 viewPager2;
    /**
     * Milliseconds added or removed per seek press; starts at 1000 and returns to it when a batch
     * ends or the direction changes.
     */
    long seekStep = 1000;
    /**
     * Saved playback position in ms restored from TinyDB; a value above 0 makes checkStartPosition
     * offer a resume once playback starts.
     */
    long startPosition;
    /**
     * Target position of the current seek batch in ms; -1 means no batch is running, so the next
     * press starts from the player's current position.
     */
    long nextStepTotal = -1;
    Group viewPagerGroup;
    TextView tvRetries;
    private ImageView selectTracksButton;
    /**
     * Direction of the running seek batch; a press in the other direction resets the step and the
     * press count before adding to the target.
     */
    boolean forwarding = false;
    boolean rewinding = false;
    /**
     * True for 2 s after a back press; a second press in that window also opens the exit dialog.
     */
    boolean backPressed = false;
    /**
     * Lets the video time ticker move focus to the play button once per opening of the top panel.
     */
    boolean buttonStillNoFocus = true;
    /**
     * Last toast shown by msg, kept so it can be cancelled when the next message arrives.
     */
    Toast msgToast;
    TextView tvChannelName;

    /**
     * Parallel lists for the loaded category: each info entry is a line split by
     * Constants.sSplitter where field 0 is the name, 1 the logo URL, 2 the category, 3 the stream
     * URL and 4 the channel index, and the names list holds field 0 of the entry at the same
     * index.
     */
    ArrayList<String> SelectedPlaylistChannelNames = new ArrayList<>();
    ArrayList<String> SelectedPlaylistChannelInfo = new ArrayList<>();
    /**
     * All category names; iListOfPreferredCategories holds indexes into it and
     * sListOfPreferredCategories the names they pick, in that order. Category ids elsewhere in
     * this class index sListOfPreferredCategories.
     */
    ArrayList<String> listOfCategories = new ArrayList<>();
    ArrayList<Integer> iListOfPreferredCategories = new ArrayList<>();
    ArrayList<String> sListOfPreferredCategories = new ArrayList<>();
    /**
     * Favourite entries stored as full info lines with field 2 rewritten to the favourites label
     * and field 4 set to "0".
     */
    ArrayList<String> ListOfFavorites = new ArrayList<>();
    /**
     * Results of the last search, kept after the result panel closes so the dialog's last-search
     * button can show them again without reading files.
     */
    ArrayList<String> SearchListChannelInfo = new ArrayList<>();
    ArrayList<String> SearchListChannelNames = new ArrayList<>();

    /**
     * Category being browsed in the left panel; iCurrentChannelCategoryID is the category of the
     * channel that is playing. They differ while browsing, and closing the panel, pressing back or
     * pausing brings the browsed one back to the playing one.
     */
    int iSelectedCategoryID;
    int iCurrentChannelCategoryID;
    /**
     * Position of the playing channel inside SelectedPlaylistChannelInfo, persisted as
     * last_played_channel_id_key.
     */
    int iCurrentChannelID;
    /**
     * Set once updateLiveIcon has classified the playing stream as live or VOD; PlayIT and
     * initializePlayer clear it so each new stream is classified again.
     */
    boolean bChecked = false;
    /**
     * Set by updateLiveIcon: true for live or not-yet-playing streams and false for VOD. While
     * false, the seek bar and the seek buttons show and the time text includes the duration.
     */
    boolean isChannelLive;
    /**
     * Set at the start of initializePlayer so the guards in onStart and onResume do not run it
     * again.
     */
    boolean init = false;
    /**
     * True after a correct category PIN; onPause clears it, so the PIN is asked again after the
     * activity comes back.
     */
    boolean pinUnlocked = false;
    ProgressDialog progressDialogLoading;
    /**
     * While the user drags the seek bar, the 1 s ticker stops moving its thumb.
     */
    protected boolean isDragging = false;
    Button btnPlayNowPager;
    TinyDB tinyDB;
    boolean bAsked4Pin = false;

    /**
     * Window features and fullscreen flags are set before super.onCreate and setContentView, since
     * requestWindowFeature must come before content is added. Views are bound in Initializations
     * before initializePlayer, which reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        decorView = getWindow().getDecorView();
        // Whenever the system bars reappear, immersive mode is applied again.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                decorView.setSystemUiVisibility(fullScreen());
            }
        });
        Initializations();
        initializePlayer();
    }
    /**
     * Binds every view and wires the listeners; it must run before initializePlayer, which uses
     * tinyDB and the bound views.
     */
    private void Initializations() {
        tinyDB = new TinyDB(this);
        viewPagerGroup = findViewById(R.id.viewPagerGroup);
        viewPager2 = findViewById(R.id.view_pager_slider);
        btnPlayNowPager = findViewById(R.id.btnPlayNowPager);
        textViewSelectedPageItem = findViewById(R.id.tv_slider_item_title);
        btnPlayNowPager.setOnClickListener(this);
        lv = findViewById(R.id.lvLista);
        sv = findViewById(R.id.etSearch);
        csSearchList = findViewById(R.id.csSearchList);
        ivVideoQuality = findViewById(R.id.ivVideoQuality);
        progressBar = findViewById(R.id.progressBarBuffering);
        tvChannelName = findViewById(R.id.tvChannelName);
        tvChannelName.setLongClickable(true);
        tvChannelName.setMovementMethod(new ScrollingMovementMethod());
        // A long press on the channel name flips DebugPlayOptions_key, which initializePlayer
        // reads to choose the player option preset, so the change applies at the next
        // initializePlayer call. Returning false lets other handling of the long press go on.
        tvChannelName.setOnLongClickListener(v -> {
            if (!tinyDB.getBoolean("DebugPlayOptions_key", false)) {
                tinyDB.putBoolean("DebugPlayOptions_key", true);
                msg("Debug Options Enabled!", 0);
            } else {
                tinyDB.putBoolean("DebugPlayOptions_key", false);
                msg("Debug Options Disabled!", 0);
            }
            return false;
        });
        tvRetries = findViewById(R.id.tvRetries);
        tvChannelNumber = findViewById(R.id.tvChannelNumber);
        tvSelectedCategory = findViewById(R.id.tvSelectedCategory);
        tvIsChannelLiveIcon = findViewById(R.id.tvIsChannelLive);
        tvSelectedCategoryName = findViewById(R.id.tvSelectedCategoryName);
        tvSelectedCategoryName.setOnClickListener(this);
        tvTotalVideoTime = findViewById(R.id.tvTotalVideoTime);
        tvTimeNow = findViewById(R.id.tvTimeNow);
        ivChannelLogo = findViewById(R.id.ivChannelLogo);
        csTopPanel = findViewById(R.id.csTopPanel);
        csBottomPanel = findViewById(R.id.csBottomPanel);
        csLeftPanel = findViewById(R.id.csLeftPanel);
        csRemotePanel = findViewById(R.id.csRemotePanel);
        tvRemoteTvChannelNumber = findViewById(R.id.tvRemoteChannel);

        ImageView ivAspectRatio = findViewById(R.id.ivAspectRatio);
        ivAspectRatio.setOnClickListener(this);
        btnFwd = findViewById(R.id.ivFastForward);
        btnFwd.setOnClickListener(this);
        btnPlay = findViewById(R.id.ivPlay);
        btnPlay.setOnClickListener(this);
        btnRewind = findViewById(R.id.ivRewind);
        btnRewind.setOnClickListener(this);
        ImageView btnSettings = findViewById(R.id.ivSettings);
        btnSettings.setOnClickListener(this);
        selectTracksButton = findViewById(R.id.ivTrackSelector);
        selectTracksButton.setOnClickListener(this);
        tvPreviousCategory = findViewById(R.id.tvPrevCategory);
        tvPreviousCategory.setOnClickListener(this);
        tvNextCategory = findViewById(R.id.tvNextCategory);
        tvNextCategory.setOnClickListener(this);
        ivSearch = findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(this);
        lvChannelsList = findViewById(R.id.lvListOfChannels);
        // Rows can hold focus so a remote's D-pad can move through the channel list.
        lvChannelsList.setItemsCanFocus(true);
        lvChannelsList.setLongClickable(true);
        // A long press toggles the row's channel in favourites; returning true consumes it so no
        // item click follows.
        lvChannelsList.setOnItemLongClickListener((parent, view, i, l) -> {
            addRemoveFromFavourites(i);
            return true;
        });
        // A click tunes the row's channel and shows its info; i is used as an index into
        // SelectedPlaylistChannelInfo, which FillPlayList keeps in step with the rows.
        lvChannelsList.setOnItemClickListener((parent, view, i, l) -> {
            GoToChannel(i);
            updateBottomPanel(i);
            showBottomPanel();
        });
        videoView = findViewById(R.id.video_view);
        videoTouchArea = findViewById(R.id.video_view1);
        // Up and down swipes zap only while both panels are closed (see areControlsHidden); a side
        // swipe opens or closes one panel only if the other one is closed.
        videoTouchArea.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
                playNext();
            }
            public void onSwipeRight() {
                if(!isTopPanelVisible) {
                    toggleLeftPanel();
                }
            }
            public void onSwipeLeft() {
                if(!isLeftPanelVisible) {
                    toggleTopPanel();
                }
            }
            public void onSwipeBottom() {
                playPrevious();
            }
            public void onTap() {
                showBottomPanel();
            }
        });
        seekBarDuration = findViewById(R.id.app_video_seekBar1);
        // A drag by the user seeks as it goes, and release seeks once more to the last value;
        // isDragging brackets the drag for the time ticker.
        seekBarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 0;

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                progressChangedValue = progress;
                if (fromUser) {
                    videoView.getPlayer().seekTo(progressChangedValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                isDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                videoView.getPlayer().seekTo(progressChangedValue);
                isDragging = false;
            }
        });
    }
    /**
     * Restores the saved channel id and position, loads the saved category through fillArrayLists,
     * then configures the VideoView with field 3 of the chosen line and starts it. The progress
     * dialog stays up through this synchronous load.
     */
    private void initializePlayer() {
        init = true;
        showProgressDialog();
        iCurrentChannelID = tinyDB.getInt("last_played_channel_id_key", 0);
        startPosition = tinyDB.getLong("last_played_channel_position_key", 0L);
        // Blocks until the category file is read; with categoryChange false, closing a PIN prompt
        // here also tunes channel 0 of the next category.
        fillArrayLists(false, true);
        String live;
        // A saved id beyond the loaded list, for example id 40 in a 30-channel category, throws
        // and playback falls back to channel 0.
        try {
            live = SelectedPlaylistChannelInfo.get(iCurrentChannelID).split(Constants.sSplitter)[3];
        } catch (Exception e) {
            e.printStackTrace();
            iCurrentChannelID = 0;
            live = SelectedPlaylistChannelInfo.get(0).split(Constants.sSplitter)[3];
        }
        // The playing channel's category id comes from finding its field 2 among the preferred
        // category names; indexOf gives -1 when it is not there.
        iCurrentChannelCategoryID = sListOfPreferredCategories.indexOf(SelectedPlaylistChannelInfo.get(iCurrentChannelID).split(Constants.sSplitter)[2]);

        // Clearing bChecked makes the bottom panel classify the new stream as live or VOD.
        bChecked = false;
        updateBottomPanel(iCurrentChannelID);
        showBottomPanel();

        // wantedPlayer is 0 when software_decoder_key is true, which is also the default, and 1
        // otherwise; it is only passed to the debug preset.
        long wantedPlayer = tinyDB.getBoolean("software_decoder_key", true) ? 0L : 1L;
        if (tinyDB.getBoolean("DebugPlayOptions_key", false)) {
            PlayerManager.getInstance().getDefaultVideoInfo().addOptions(Option.preset4Realtime1(wantedPlayer));
        } else {
            PlayerManager.getInstance().getDefaultVideoInfo().addOptions(Option.preset4Realtime());
        }

        videoView.setVideoPath(live);
        videoView.getVideoInfo().setTitle("Sample Studio");
        // AspectRatio_key defaults to 3 and is applied to both the video info and the current
        // player; toggleAspectRatio cycles it.
        videoView.getVideoInfo().setAspectRatio(tinyDB.getInt("AspectRatio_key", 3));
        videoView.getPlayer().aspectRatio(tinyDB.getInt("AspectRatio_key", 3));
        videoView.getVideoInfo().setRetryInterval(3);
        videoView.getVideoInfo().setBgColor(getResources().getColor(R.color.black));
        videoView.getVideoInfo().setPortraitWhenFullScreen(true);
        // A non-empty TopMessage_key is shown as a scrolling banner for 90 s.
        if (!tinyDB.getString("TopMessage_key").isEmpty()) {
            showTopMessage(tinyDB.getString("TopMessage_key"));
        }
        videoView.getPlayer().start();
        progressDialogLoading.dismiss();
    }
    /**
     * Shows the result panel built from SearchListChannelInfo and installs handlers that tune a
     * result or toggle it as a favourite. The handlers close over beans, so they stay tied to the
     * results present when the panel opened.
     */
    private void initializeSearchViewList() {
        csSearchList.setVisibility(View.VISIBLE);
        isSearchPanelVisible = true;
        List<Bean> beans = new ArrayList<>();
        for (int i = 0; i < SearchListChannelInfo.size(); i++) {
            beans.add(new Bean(SearchListChannelInfo.get(i).split(Constants.sSplitter)[0],
                    SearchListChannelInfo.get(i).split(Constants.sSplitter)[1]));
        }
        beanAdapter = new BeanAdapter(getApplicationContext(), beans);
        lv.setAdapter(beanAdapter);
        sv.setOnQueryTextListener(this);
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            // Filtering changes row positions, so the clicked item is mapped back to its index in
            // the full beans list, which lines up with SearchListChannelInfo.
            i = beans.indexOf(adapterView.getItemAtPosition(i));
            String live;
            live = SearchListChannelInfo.get(i).split(Constants.sSplitter)[3];
            iCurrentChannelCategoryID = sListOfPreferredCategories.indexOf(SearchListChannelInfo.get(i).split(Constants.sSplitter)[2]);
            // fillArrayLists reads the category from last_used_category_id_key, so the result's
            // category must be saved first; zapping afterwards then moves within that category.
            tinyDB.putInt("last_used_category_id_key", iCurrentChannelCategoryID);
            fillArrayLists(true, true);
            // Set after fillArrayLists because checkIfProtected inside it resets iCurrentChannelID
            // from the saved last-played id; field 4 gives the result's position in its own
            // category.
            iCurrentChannelID = Integer.parseInt(SearchListChannelInfo.get(i).split(Constants.sSplitter)[4]);
            sSelectedCategoryName = SearchListChannelInfo.get(i).split(Constants.sSplitter)[2];
            PlayIT(live);

            try {
                tvChannelName.setText(SearchListChannelInfo.get(i).split(Constants.sSplitter)[0]);
                tvChannelNumber.setText(String.format("%s: %s", getResources().getString(R.string.channel), iCurrentChannelID));
                tvSelectedCategory.setText(sSelectedCategoryName);
                Glide.with(this).load(SearchListChannelInfo.get(i).split(Constants.sSplitter)[1]).error(R.drawable.tv)
                        .placeholder(R.drawable.tv).into(ivChannelLogo);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ERROR", e.getMessage());
            }

            showBottomPanel();
            csSearchList.setVisibility(View.GONE);
            isSearchPanelVisible = false;
        });
        // Same favourite toggle as addRemoveFromFavourites but for a search result; here the
        // visible category label decides whether the loaded lists mirror the change.
        lv.setOnItemLongClickListener((adapterView, view, i, l) -> {
            i = beans.indexOf(adapterView.getItemAtPosition(i));
            String[] data = SearchListChannelInfo.get(i).split(Constants.sSplitter);
            // Rewriting field 2 to the favourites label and field 4 to "0" makes the stored text
            // the same whichever category the channel came from, so contains and indexOf find one
            // entry.
            data[2] = getResources().getString(R.string.favorites);
            data[4] = "0";
            String text = TextUtils.join(Constants.sSplitter, data);
            try {
                ListOfFavorites.clear();
            } catch (Exception ignored) {}
            ListOfFavorites = tinyDB.getListString("favourites_list");
            if (ListOfFavorites.contains(text)) {
                // idx is taken before removal; when favourites are loaded, the playlist was built
                // from this same stored list in the same order, so that index names the same row.
                int idx = ListOfFavorites.indexOf(text);
                ListOfFavorites.remove(text);
                try {
                    if (tvSelectedCategoryName.getText().toString().equals(getResources().getString(R.string.favorites))) {
                        SelectedPlaylistChannelNames.remove(idx);
                        SelectedPlaylistChannelInfo.remove(idx);
                    }
                } catch (Exception ignored) {}
                msg("Channel removed from favorites!", 1);
            } else {
                ListOfFavorites.add(text);
                if (tvSelectedCategoryName.getText().toString().equals(getResources().getString(R.string.favorites))) {
                    SelectedPlaylistChannelNames.add(data[0]);
                    SelectedPlaylistChannelInfo.add(text);
                }
                msg("Channel added to favorites!", 1);
            }
            tinyDB.putListString("favourites_list", ListOfFavorites);
            try {
                if (tvSelectedCategoryName.getText().toString().equals(getResources().getString(R.string.favorites))) {
                    FillPlayList(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        });

        beanAdapter.SearchByID(false);
        // Focus moves to the results so the remote can scroll them.
        lv.requestFocus();
    }
    /**
     * Builds a logo carousel from field 1 of the loaded lines; pages line up with
     * SelectedPlaylistChannelInfo, so a page index is a channel position. It first calls
     * toggleLeftPanel, which flips the left panel's visibility.
     */
    private void initPager() {
        toggleLeftPanel();
        List<SliderItem> sliderItems = new ArrayList<>();
        for (String chInfo : SelectedPlaylistChannelInfo) {
            sliderItems.add(new SliderItem(chInfo.split(Constants.sSplitter)[1]));
        }
        viewPager2.setAdapter(new SliderAdapter(sliderItems));
        viewPager2.setClipToPadding(false);
        viewPager2.setClipChildren(false);
        viewPager2.setOffscreenPageLimit(3);
        // ViewPager2's first child is its internal RecyclerView; turning off its overscroll
        // removes the edge glow.
        viewPager2.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        compositePageTransformer.addTransformer(new MarginPageTransformer(0));
        // Pages shrink horizontally with distance: r is 1 at the centre and 0 one page away, so
        // the scale goes from 0.9 down to 0.75, and position 0.5 gives 0.825.
        compositePageTransformer.addTransformer((page, position) -> {
            float r = 1 - Math.abs(position);
            page.setScaleX(0.75f + r * 0.15f);
        });
        viewPager2.setPageTransformer(compositePageTransformer);
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The page index is a channel position, so the title comes from the names list at
                // the same index.
                textViewSelectedPageItem.setText(SelectedPlaylistChannelNames.get(position));
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }
    public boolean onQueryTextSubmit(String query) {
        // Both submitting and each typed change filter the results; returning false leaves the
        // SearchView's default handling in place.
        beanAdapter.getFilter().filter(query);
        return false;
    }
    public boolean onQueryTextChange(String newText) {
        beanAdapter.getFilter().filter(newText);
        return false;
    }

    /**
     * Reloads categories, favourites and the playlist of the saved category on a worker thread and
     * joins it, so the calling thread waits and the lists are complete when checkIfProtected runs.
     * categoryChange and nextCategory are passed on as the toggle and direction used if a PIN
     * prompt is closed.
     */
    private void fillArrayLists(boolean categoryChange, boolean nextCategory) {
        try {
            Thread thread = new Thread(() -> {
                try {
                    iListOfPreferredCategories.clear();
                    listOfCategories.clear();
                    sListOfPreferredCategories.clear();
                    SelectedPlaylistChannelInfo.clear();
                    SelectedPlaylistChannelNames.clear();
                    ListOfFavorites.clear();
                } catch (Exception ignored) {
                }
                // These lists are replaced with fresh ones from TinyDB, while
                // sListOfPreferredCategories is refilled in place from the index list.
                iListOfPreferredCategories = tinyDB.getListInt("list_of_preferred_categories_key");
                listOfCategories = tinyDB.getListString("list_of_categories_key");
                ListOfFavorites = tinyDB.getListString("favourites_list");
                for (int i : iListOfPreferredCategories) {
                    sListOfPreferredCategories.add(listOfCategories.get(i));
                }
                // Falls back in steps when the saved id is out of range: with 5 categories a saved
                // 5 becomes 4, and a saved 7 fails at 6 and then becomes 0. When nothing is saved
                // the id is 1.
                iSelectedCategoryID = tinyDB.getInt("last_used_category_id_key", 1);
                try {
                    sSelectedCategoryName = sListOfPreferredCategories.get(iSelectedCategoryID);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        iSelectedCategoryID--;
                        sSelectedCategoryName = sListOfPreferredCategories.get(iSelectedCategoryID);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        try {
                            iSelectedCategoryID = 0;
                            sSelectedCategoryName = sListOfPreferredCategories.get(iSelectedCategoryID);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                // An empty favourites category is not shown: id 1 is loaded and saved instead.
                // Otherwise the stored favourites list itself becomes the playlist and no file is
                // read.
                if (sSelectedCategoryName.equals(getResources().getString(R.string.favorites))) {
                    if (tinyDB.getListString("favourites_list").isEmpty()) {
                        iSelectedCategoryID = 1;
                        tinyDB.putInt("last_used_category_id_key", iSelectedCategoryID);
                        sSelectedCategoryName = sListOfPreferredCategories.get(iSelectedCategoryID);
                        try {
                            SelectedPlaylistChannelInfo.clear();
                            SelectedPlaylistChannelNames.clear();
                        } catch (Exception ignored) {}
                        readTextFile(sSelectedCategoryName);
                    } else {
                        try {
                            SelectedPlaylistChannelInfo.clear();
                            SelectedPlaylistChannelNames.clear();
                        } catch (Exception ignored) {}
                        SelectedPlaylistChannelInfo = tinyDB.getListString("favourites_list");
                        for (String info : SelectedPlaylistChannelInfo) {
                            String[] data = info.split(Constants.sSplitter);
                            SelectedPlaylistChannelNames.add(data[0]);
                        }
                    }
                } else {
                    try {
                        SelectedPlaylistChannelInfo.clear();
                        SelectedPlaylistChannelNames.clear();
                    } catch (Exception ignored) {}
                    // Every other category is read from its own file in the app's files directory.
                    readTextFile(sSelectedCategoryName);
                }
            });
            thread.start();
            thread.join();
            // Runs on the calling thread after the join, since it may open a dialog and it fills
            // the ListView.
            checkIfProtected(categoryChange, nextCategory);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Gate before showing a loaded category: a protected one needs the CategoryPin_key PIN unless
     * one was entered since the last pause. A correct PIN fills the channel list; closing the
     * dialog moves to the neighbouring category in the direction given by next, which comes back
     * here and may prompt again, and when toggle is false channel 0 of that category is tuned as
     * well.
     */
    public void checkIfProtected(boolean toggle, boolean next) {
        if (tinyDB.getListString("ListOfProtectedCategories_key").contains(sSelectedCategoryName) && !pinUnlocked) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_pin);
            TextView title = dialog.findViewById(R.id.txt_dia);
            title.setText(getResources().getString(R.string.this_category_is_protected));
            EditText editTextPin = dialog.findViewById(R.id.etPin);
            Button btnDialogSearch = dialog.findViewById(R.id.btnSearch);
            Button btnDialogClose = dialog.findViewById(R.id.btnClose);
            btnDialogSearch.setOnClickListener(v -> {
                if (editTextPin.getText().toString().equals(tinyDB.getString("CategoryPin_key"))) {
                    FillPlayList(toggle);
                    // After each load iCurrentChannelID goes back to the saved last-played
                    // channel.
                    iCurrentChannelID = tinyDB.getInt("last_played_channel_id_key", 0);
                    tvSelectedCategoryName.setText(sSelectedCategoryName);
                    pinUnlocked = true;
                    dialog.dismiss();
                } else {
                    msg("Wrong Pin, Please try again!", 0);
                }
            });
            btnDialogClose.setOnClickListener(v -> {
                dialog.dismiss();
                if (next) {
                    goToNextCategory();
                }else {
                    goToPreviousCategory();
                }
                if (!toggle) {
                    GoToChannel(0);
                    updateBottomPanel(0);
                    showBottomPanel();
                }
            });
            dialog.show();
        } else {
            FillPlayList(toggle);
            iCurrentChannelID = tinyDB.getInt("last_played_channel_id_key", 0);
            tvSelectedCategoryName.setText(sSelectedCategoryName);
        }
    }
    /**
     * PIN prompt shown with the search dialog; a correct PIN sets pinUnlocked so protected
     * categories are included in searches, and closing leaves them excluded.
     */
    public void checkIfProtected() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_pin);
        bAsked4Pin = true;
        TextView title = dialog.findViewById(R.id.txt_dia);
        title.setText(getResources().getString(R.string.do_you_want_to_search_protected_categories));
        EditText editTextPin = dialog.findViewById(R.id.etPin);
        Button btnDialogSearch = dialog.findViewById(R.id.btnSearch);
        Button btnDialogClose = dialog.findViewById(R.id.btnClose);
        btnDialogSearch.setOnClickListener(v -> {
            if (editTextPin.getText().toString().equals(tinyDB.getString("CategoryPin_key"))) {
                pinUnlocked = true;
                dialog.dismiss();
            } else {
                msg("Wrong Pin, Please try again!", 0);
            }
        });
        btnDialogClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Reads <category>_list.dat from the files directory line by line into the info list, and
     * field 0 of each line into the names list, on a worker thread that is joined. It clears only
     * the info list; fillArrayLists clears the names list before calling it. A read error shows a
     * toast and keeps whatever lines were read.
     */
    private void readTextFile(String category) {
        try {
            Thread thread = new Thread(() -> {
                try {
                    SelectedPlaylistChannelInfo.clear();
                } catch (Exception ignored) {
                }
                File path = getFilesDir();
                // The category name goes straight into the file name, so category News reads
                // files/News_list.dat.
                File readFrom = new File(path + "/" + category + "_list.dat");
                try (InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(readFrom));
                     BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                    // each line holds one channel's fields joined by Constants.sSplitter
                    String line = br.readLine();
                    while (line != null) {
                        SelectedPlaylistChannelInfo.add(line);
                        String[] data = line.split(Constants.sSplitter);
                        SelectedPlaylistChannelNames.add(data[0]);
                        line = br.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    progressDialogLoading.dismiss();
                    try {
                        runOnUiThread(() -> msg(getResources().getString(R.string.something_went_wrong_please_try_again), 0));
                    } catch (Exception ignored) {}
                }
            });
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the lines of one category file whose name field contains the query, ignoring case,
     * to the search lists; query "news" matches a name "World News HD". With all false the lists
     * are cleared first; with all true the caller clears them once and calls this for each
     * category so the results add up.
     */
    private void readTextFileForSearch(String category, String query, boolean all) {
        try {
            Thread thread = new Thread(() -> {
                if (!all) {
                    try {
                        SearchListChannelInfo.clear();
                        SearchListChannelNames.clear();
                    } catch (Exception ignored) {}
                }
                File path = getFilesDir();
                File readFrom = new File(path + "/" + category + "_list.dat");
                try (InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(readFrom));
                     BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line = br.readLine();
                    while (line != null) {
                        String name = line.split(Constants.sSplitter)[0];
                        if (name.toLowerCase().contains(query.toLowerCase())) {
                            SearchListChannelInfo.add(line);
                            String[] data = line.split(Constants.sSplitter);
                            SearchListChannelNames.add(data[0]);
                        }
                        line = br.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    progressDialogLoading.dismiss();
                    try {
                        msg(getResources().getString(R.string.something_went_wrong_please_try_again), 0);
                    } catch (Exception ignored) {}
                }
            });
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the left panel list from the info lines, using field 0 as title and field 1 as
     * logo; when immediate is false the old adapter is detached first. A new adapter is made on
     * each call, so row positions match SelectedPlaylistChannelInfo indexes.
     */
    private void FillPlayList(boolean immediate) {
        if (playlistAdapter != null && !immediate) {
            lvChannelsList.setAdapter(null);
        }
        List<Bean> beans = new ArrayList<>();
        for (int i = 0; i < SelectedPlaylistChannelInfo.size(); i++) {
            beans.add(new Bean(SelectedPlaylistChannelInfo.get(i).split(Constants.sSplitter)[0],
                    SelectedPlaylistChannelInfo.get(i).split(Constants.sSplitter)[1]));
        }
        playlistAdapter = new BeanAdapterList(getApplicationContext(), beans);
        lvChannelsList.setAdapter(playlistAdapter);
        playlistAdapter.notifyDataSetChanged();
    }
    /**
     * Fills the bottom panel from the loaded line at position; a position outside the list is
     * logged and the panel keeps its old text. The channel number shown is the position itself, so
     * the first channel shows as 0.
     */
    private void updateBottomPanel(int position) {
        try {
            tvChannelName.setText(SelectedPlaylistChannelInfo.get(position).split(Constants.sSplitter)[0]);
            tvChannelNumber.setText(String.format("%s: %s", getResources().getString(R.string.channel), position));
            tvSelectedCategory.setText(sSelectedCategoryName);
            Glide.with(this).load(SelectedPlaylistChannelInfo.get(position).split(Constants.sSplitter)[1]).error(R.drawable.tv)
                    .placeholder(R.drawable.tv).into(ivChannelLogo);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ERROR", e.getMessage());
        }
    }
    /**
     * Shows the info panel for 5 s unless the top or left panel is open, and each call restarts
     * the 5 s timer. The seek bar appears only for non-live streams, and the clock ticker started
     * here is stopped when the panel hides.
     */
    private void showBottomPanel() {
        if (handlerChannel != null) {
            handlerChannel.removeCallbacksAndMessages(null);
            handlerChannel = null;
        }
        if (!isTopPanelVisible && !isLeftPanelVisible) {
            updateLiveIcon();
            csBottomPanel.setVisibility(View.VISIBLE);
            tvTimeNow.setVisibility(View.VISIBLE);
            if (!isChannelLive) {
                seekBarDuration.setVisibility(View.VISIBLE);
            }
            setTimeNow();
            handlerChannel = new Handler(Looper.getMainLooper());
            handlerChannel.postDelayed(() -> {
                csBottomPanel.setVisibility(View.GONE);
                tvTimeNow.setVisibility(View.GONE);
                seekBarDuration.setVisibility(View.GONE);
                if (handlerUpdateTimeNow != null) {
                    handlerUpdateTimeNow.removeCallbacksAndMessages(null);
                    handlerUpdateTimeNow = null;
                }
            }, 5000);
        }
    }

    /**
     * Classifies the stream only while bChecked is false: playing and unable to seek backward
     * means live, playing and seekable means VOD, and not playing hides the badge. Live and VOD
     * start the video time ticker and set the quality icon once; the third case leaves bChecked
     * false, so the 500 ms clock ticker tries again.
     */
    private void updateLiveIcon() {
        if (!bChecked) {
            try {
                if (PlayerManager.getInstance().getCurrentPlayer().isPlaying() && !PlayerManager.getInstance().getCurrentPlayer().canSeekBackward()) {
                    tvIsChannelLiveIcon.setText(getResources().getString(R.string.live));
                    tvIsChannelLiveIcon.setBackgroundColor(getResources().getColor(R.color.green));
                    tvIsChannelLiveIcon.setVisibility(View.VISIBLE);
                    btnRewind.setVisibility(View.GONE);
                    btnFwd.setVisibility(View.GONE);
                    isChannelLive = true;
                    bChecked = true;
                    updateVideoTime();
                    getResolution();
                    return;
                } else if (PlayerManager.getInstance().getCurrentPlayer().isPlaying() && PlayerManager.getInstance().getCurrentPlayer().canSeekBackward()) {
                    tvIsChannelLiveIcon.setText(getResources().getString(R.string.vod));
                    tvIsChannelLiveIcon.setBackgroundColor(getResources().getColor(R.color.silver));
                    tvIsChannelLiveIcon.setVisibility(View.VISIBLE);
                    btnRewind.setVisibility(View.VISIBLE);
                    btnFwd.setVisibility(View.VISIBLE);
                    isChannelLive = false;
                    bChecked = true;
                    updateVideoTime();
                    getResolution();
                } else {
                    tvIsChannelLiveIcon.setVisibility(View.GONE);
                    btnRewind.setVisibility(View.GONE);
                    btnFwd.setVisibility(View.GONE);
                    isChannelLive = true;
                    bChecked = false;
                    tvTotalVideoTime.setText("");
                    ivVideoQuality.setImageResource(0);
                    return;
                }
            } catch (Exception ignored) {
                tvIsChannelLiveIcon.setVisibility(View.GONE);
                btnRewind.setVisibility(View.GONE);
                btnFwd.setVisibility(View.GONE);
                isChannelLive = true;
                bChecked = false;
                tvTotalVideoTime.setText("");
                ivVideoQuality.setImageResource(0);
                return;
            }
            // only seekable streams get a seek bar range
            try {
                seekBarDuration.setMax((int) videoView.getPlayer().getDuration());
            } catch (Exception ignored) {}
        }
    }
    /**
     * Reads the first media meta entry as the video height and picks a quality icon: below 5 none,
     * below 720 SD, below 1080 HD, below 2160 full HD, else ultra HD. So 720 shows the HD icon and
     * 1080 the full HD one; a parse or player error clears the icon.
     */
    private void getResolution() {
        try {
            int videoHeight = Integer.parseInt((String) videoView.getPlayer().MediaMeta().get(0));
            if (videoHeight < 5) {
                ivVideoQuality.setImageResource(0);
            } else if (videoHeight < 720) {
                ivVideoQuality.setImageResource(R.drawable.sd);
            } else if (videoHeight < 1080) {
                ivVideoQuality.setImageResource(R.drawable.hd);
            } else if (videoHeight < 2160) {
                ivVideoQuality.setImageResource(R.drawable.fhd);
            } else {
                ivVideoQuality.setImageResource(R.drawable.ultrahd);
            }
        } catch (Exception e) {
            ivVideoQuality.setImageResource(0);
        }
    }
    /**
     * The previous loop is cancelled first, so only one 1 s ticker updates the time, and it ends
     * with the activity. Live streams show elapsed time only, and VOD shows "position - duration".
     */
    private void updateVideoTime() {
        if (handlerUpdateVideoTime != null) {
            handlerUpdateVideoTime.removeCallbacksAndMessages(null);
            handlerUpdateVideoTime = null;
        }
        handlerUpdateVideoTime = new Handler(getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isChannelLive) {
                        tvTotalVideoTime.setText(milliSecondsToTime(videoView.getPlayer().getCurrentPosition()));
                    } else {
                        tvTotalVideoTime.setText(String.format("%s - %s",
                                milliSecondsToTime(videoView.getPlayer().getCurrentPosition()),
                                milliSecondsToTime(videoView.getPlayer().getDuration())));
                        // Skipping the progress update while dragging stops the ticker from moving
                        // the thumb under the user's finger.
                        if (!isDragging) {
                            seekBarDuration.setProgress((int) videoView.getPlayer().getCurrentPosition());
                        }
                    }

                    // Focus moves to the play button on the first tick after the top panel opens,
                    // once; closing the top panel resets the flag.
                    if (isTopPanelVisible && buttonStillNoFocus) {
                        btnPlay.requestFocus();
                        buttonStillNoFocus = false;
                    }
                } catch (Exception e) {
                    tvTotalVideoTime.setText("");
                }
                if (!isDestroyed()) {
                    handlerUpdateVideoTime.postDelayed(this, 1000);
                }
            }
        };
        handlerUpdateVideoTime.postDelayed(runnable, 1000);
    }
    /**
     * Starts a 500 ms ticker that shows the wall clock as HH:mm:ss, refreshes the video time text
     * and calls updateLiveIcon, so a stream that was not yet playing is classified soon after it
     * starts. A previous ticker is cancelled first, and hiding the bottom panel or closing the top
     * panel cancels it.
     */
    private void setTimeNow() {
        if (handlerUpdateTimeNow != null) {
            handlerUpdateTimeNow.removeCallbacksAndMessages(null);
            handlerUpdateTimeNow = null;
        }
        handlerUpdateTimeNow = new Handler(getMainLooper());
        tvTimeNow.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    tvTimeNow.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
                    if (isChannelLive) {
                        tvTotalVideoTime.setText(milliSecondsToTime(videoView.getPlayer().getCurrentPosition()));
                    } else {
                        tvTotalVideoTime.setText(String.format("%s - %s",
                                milliSecondsToTime(videoView.getPlayer().getCurrentPosition()),
                                milliSecondsToTime(videoView.getPlayer().getDuration())));
                    }
                    updateLiveIcon();
                } catch (Exception ignored) {
                }
                handlerUpdateTimeNow.postDelayed(this, 500);
            }
        };
        handlerUpdateTimeNow.postDelayed(runnable, 500);
    }

    /**
     * Flips the channel list panel. Closing reloads the playing channel's category if another one
     * was browsed or the browsed one is named as search, so zapping resumes there, and it hides
     * the bottom panel. Opening switches back to the playing category, focuses the list and
     * selects the playing channel by matching its displayed name.
     */
    private void toggleLeftPanel() {
        if (csLeftPanel.getVisibility() == View.VISIBLE) {
            csLeftPanel.setVisibility(View.GONE);
            isLeftPanelVisible = false;
            if (iSelectedCategoryID != iCurrentChannelCategoryID || sSelectedCategoryName.equals(getResources().getString(R.string.search))) {
                iSelectedCategoryID = iCurrentChannelCategoryID;
                tinyDB.putInt("last_used_category_id_key", iSelectedCategoryID);
                fillArrayLists(true, true);
            }
            try {
                if (handlerChannel != null) {
                    handlerChannel.removeCallbacksAndMessages(null);
                    handlerChannel = null;
                }
                csBottomPanel.setVisibility(View.GONE);
                tvTimeNow.setVisibility(View.GONE);
                seekBarDuration.setVisibility(View.GONE);
            } catch (Exception ignored) {}
        } else if (csLeftPanel.getVisibility() == View.GONE) {
            if (iSelectedCategoryID != iCurrentChannelCategoryID) {
                iSelectedCategoryID = iCurrentChannelCategoryID;
                tinyDB.putInt("last_used_category_id_key", iSelectedCategoryID);
                fillArrayLists(true, true);
            } else {
                FillPlayList(true);
            }
            csLeftPanel.setVisibility(View.VISIBLE);
            lvChannelsList.requestFocus();
            lvChannelsList.setSelection(SelectedPlaylistChannelNames.indexOf(tvChannelName.getText().toString()));
            isLeftPanelVisible = true;
        }
    }
    /**
     * Opening the top control panel also shows the bottom panel without its 5 s hide timer and
     * classifies the stream; closing hides both and cancels the clock ticker.
     */
    private void toggleTopPanel() {
        if (csTopPanel.getVisibility() == View.VISIBLE) {
            csTopPanel.setVisibility(View.GONE);
            csBottomPanel.setVisibility(View.GONE);
            seekBarDuration.setVisibility(View.GONE);
            tvTimeNow.setVisibility(View.GONE);
            if (handlerUpdateTimeNow != null) {
                handlerUpdateTimeNow.removeCallbacksAndMessages(null);
                handlerUpdateTimeNow = null;
            }
            isTopPanelVisible = false;
            buttonStillNoFocus = true;
        } else if (csTopPanel.getVisibility() == View.GONE) {
            csTopPanel.setVisibility(View.VISIBLE);
            if (handlerChannel != null) {
                handlerChannel.removeCallbacksAndMessages(null);
                handlerChannel = null;
            }
            csBottomPanel.setVisibility(View.VISIBLE);
            if (!isChannelLive) {
                seekBarDuration.setVisibility(View.VISIBLE);
            }
            updateLiveIcon();
            tvTimeNow.setVisibility(View.VISIBLE);
            // setTimeNow writes the clock text once and its ticker is cancelled right after, so
            // the top panel keeps no running clock.
            setTimeNow();
            tvTimeNow.setVisibility(View.GONE);
            if (handlerUpdateTimeNow != null) {
                handlerUpdateTimeNow.removeCallbacksAndMessages(null);
                handlerUpdateTimeNow = null;
            }
            isTopPanelVisible = true;
            btnPlay.requestFocus();
        }
    }

    /**
     * Zapping is allowed only with both panels closed; the return value tells dispatchKeyEvent
     * whether to consume the key.
     */
    private boolean playPrevious() {
        if (areControlsHidden()) {
            int position = --iCurrentChannelID;
            PlayChannelID(position);
            return true;
        }
        return false;
    }
    private boolean playNext() {
        if (areControlsHidden()) {
            int position = ++iCurrentChannelID;
            PlayChannelID(position);
            return true;
        }
        return false;
    }
    /**
     * Wraps out-of-range positions: with 10 channels, -1 becomes 9 and 10 becomes 0. It then
     * records the playing channel's position and category, refreshes the bottom panel and
     * schedules the stream through PlayIT.
     */
    private void PlayChannelID(int position) {
        if (position < 0) {
            position = SelectedPlaylistChannelInfo.size() - 1;
        } else if (position > SelectedPlaylistChannelInfo.size() - 1) {
            position = 0;
        }
        String live;
        live = SelectedPlaylistChannelInfo.get(position).split(Constants.sSplitter)[3];
        iCurrentChannelCategoryID = sListOfPreferredCategories.indexOf(SelectedPlaylistChannelInfo.get(position).split(Constants.sSplitter)[2]);
        iCurrentChannelID = position;
        updateBottomPanel(position);
        showBottomPanel();
        PlayIT(live);
    }
    /**
     * Shows a marquee message for 1500 * 60 = 90 000 ms, that is 90 s; setSelected(true) is what
     * lets a marquee TextView scroll.
     */
    private void showTopMessage(String sMessage) {
        textViewTopMessage = findViewById(R.id.tvTopMessage);
        textViewTopMessage.setText(sMessage);
        textViewTopMessage.setVisibility(View.VISIBLE);
        textViewTopMessage.setSelected(true);
        if (handlerTopMessage != null) {
            handlerTopMessage.removeCallbacksAndMessages(null);
            handlerTopMessage = null;
        }
        handlerTopMessage = new Handler(Looper.getMainLooper());
        handlerTopMessage.postDelayed(() -> textViewTopMessage.setVisibility(View.GONE), 1500 * 60);
    }
    /**
     * Toggles the channel at the given list position in the stored favourites. When favourites are
     * the loaded category, a removal also drops the same index from the loaded lists before the
     * list is rebuilt, while an addition appears there only after the next reload.
     */
    private void addRemoveFromFavourites(int iChannelNumber) {
        String[] data = SelectedPlaylistChannelInfo.get(iChannelNumber).split(Constants.sSplitter);
        data[2] = getResources().getString(R.string.favorites);
        data[4] = "0";
        String text = TextUtils.join(Constants.sSplitter, data);
        try {
            ListOfFavorites.clear();
        } catch (Exception ignored) {}
        ListOfFavorites = tinyDB.getListString("favourites_list");
        if (ListOfFavorites.contains(text)) {
            int idx = ListOfFavorites.indexOf(text);
            ListOfFavorites.remove(text);
            if (sSelectedCategoryName.equals(getResources().getString(R.string.favorites))) {
                SelectedPlaylistChannelNames.remove(idx);
                SelectedPlaylistChannelInfo.remove(idx);
            }
            msg("Channel removed from favorites!", 1);
        } else {
            ListOfFavorites.add(text);
            msg("Channel added to favorites!", 1);
        }
        tinyDB.putListString("favourites_list", ListOfFavorites);
        try {
            if (sSelectedCategoryName.equals(getResources().getString(R.string.favorites))) {
                FillPlayList(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Polls every 1000 ms until the player is playing, then offers a resume only if a saved
     * position exists. Once playback starts the polling stops, and an exception or the activity's
     * destruction ends it as well.
     */
    private void checkStartPosition() {
        boolean haveStartPosition = startPosition > 0;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoView.getPlayer().isPlaying()) {
                        if (haveStartPosition) {
                            showDialog();
                        }
                    } else if (!isDestroyed()) {
                        handler.postDelayed(this, 1000);
                    }
                } catch (Exception ignored) {}
            }
        }, 1000);
    }
    /**
     * Both buttons clear the saved position, so each saved position is offered only once; OK seeks
     * to it first.
     */
    public void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.question));
        alertDialog.setMessage(getResources().getString(R.string.do_you_want_to_continue_where_you_left));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
            videoView.getPlayer().seekTo((int) startPosition);
            startPosition = 0;
            tinyDB.putLong("last_played_channel_position_key", startPosition);
            dialog.dismiss();
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
            startPosition = 0;
            tinyDB.putLong("last_played_channel_position_key", startPosition);
            dialog.dismiss();
        });
        alertDialog.show();
    }
    /**
     * A loading dialog still showing is dismissed first, so the field holds at most one.
     */
    private void showProgressDialog() {
        if (progressDialogLoading != null) {
            progressDialogLoading.dismiss();
            progressDialogLoading = null;
        }
        progressDialogLoading = new ProgressDialog(this);
        progressDialogLoading.setTitle(getResources().getString(R.string.loading));
        progressDialogLoading.setMessage(getResources().getString(R.string.please_wait));
        progressDialogLoading.setCancelable(false);
        progressDialogLoading.show();
    }
    private boolean areControlsHidden() {
        return !isLeftPanelVisible && !isTopPanelVisible;
    }

    /**
     * Tunes a position in the loaded list without touching the bottom panel, which callers update
     * and show themselves; an out-of-range position throws here, before PlayIT.
     */
    private void GoToChannel(int iChannelNumber) {
        String live;
        live = SelectedPlaylistChannelInfo.get(iChannelNumber).split(Constants.sSplitter)[3];
        iCurrentChannelCategoryID = sListOfPreferredCategories.indexOf(SelectedPlaylistChannelInfo.get(iChannelNumber).split(Constants.sSplitter)[2]);
        iCurrentChannelID = iChannelNumber;
        PlayIT(live);
    }
    /**
     * Stops the current stream at once and starts url 2500 ms later; a newer call cancels a
     * pending start, so fast zapping plays only the last choice. The channel id is saved when the
     * start runs, and an exception there shows the valid range, 0 to 29 for 30 channels.
     */
    private void PlayIT(String url) {
        if (handlerPlayIT != null) {
            handlerPlayIT.removeCallbacksAndMessages(null);
            handlerPlayIT = null;
        }
        videoView.getPlayer().stop();
        handlerPlayIT = new Handler(Looper.getMainLooper());
        handlerPlayIT.postDelayed(() -> {
            try {
                videoView.setVideoPath(url);
                videoView.getPlayer().start();
                bChecked = false;
                tinyDB.putInt("last_played_channel_id_key", iCurrentChannelID);
            } catch (Exception e) {
                msg("Please select number between 0 and " + (SelectedPlaylistChannelNames.size() - 1), 0);
            }
        }, 2500);
    }
    private void msg(String text, int length) {
        // a length of 1 gives a short toast, anything else a long one
        int len = (length == 1) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        // Cancelling the previous toast makes the new message replace it instead of queuing behind
        // it.
        if (msgToast != null) {
            msgToast.cancel();
        }
        msgToast = Toast.makeText(this, text, len);
        msgToast.show();
    }

    /**
     * Dispatches by view id for the resource-bound buttons and by reference for the track
     * selector, the carousel button and the category label.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvPrevCategory) {
            goToPreviousCategory();
        } else if (view.getId() == R.id.tvNextCategory) {
            goToNextCategory();
        } else if (view.getId() == R.id.ivPlay) {
            togglePlayPause();
        } else if (view.getId() == R.id.ivRewind) {
            rewind();
        } else if (view.getId() == R.id.ivFastForward) {
            forward();
        } else if (view.getId() == R.id.ivAspectRatio) {
            toggleAspectRatio();
        } else if (view.getId() == R.id.ivSearch) {
            toggleTopPanel();
            showSearchDialog();
        } else if (view.getId() == R.id.ivSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (view == selectTracksButton) {
            videoView.getVideoInfo().showTrackSelector(videoView);
        } else if (view == btnPlayNowPager) {
            // The carousel page index is also the channel position, since its pages were built
            // from the loaded list.
            int position = viewPager2.getCurrentItem();
            viewPagerGroup.setVisibility(View.GONE);
            GoToChannel(position);
            updateBottomPanel(position);
            showBottomPanel();
        }  else if (view == tvSelectedCategoryName) {
            // Tapping the category name builds the carousel for the loaded category and opens it
            // on the playing channel.
            initPager();
            viewPagerGroup.setVisibility(View.VISIBLE);
            viewPager2.setCurrentItem(iCurrentChannelID);
        }
    }

    /**
     * Search dialog with a category spinner whose first entry "ALL" searches every preferred
     * category. Protected categories are skipped unless pinUnlocked; when any exist and are still
     * locked, a PIN dialog opens on top right after this one. Matches go to the search lists and,
     * if there are any, open the result panel.
     */
    private void showSearchDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_search);
        bAsked4Pin = false;

        ArrayList<String> sListWithAll = new ArrayList<>();
        sListWithAll.add("ALL");
        sListWithAll.addAll(sListOfPreferredCategories);
        Spinner spinner = dialog.findViewById(R.id.spinner_categories);
        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.listview_item, sListWithAll));
        EditText editTextSearchKeyword = dialog.findViewById(R.id.et_keyword);
        Button btnDialogSearch = dialog.findViewById(R.id.btnSearch);
        Button btnDialogLastSearch = dialog.findViewById(R.id.btnLastSearch);
        Button btnDialogClose = dialog.findViewById(R.id.btnClose);
        btnDialogSearch.setOnClickListener(v -> {
            if (!editTextSearchKeyword.getText().toString().equals("")) {
                showProgressDialog();
                // For ALL the lists are cleared once here and each readable category appends with
                // all set to true.
                if (spinner.getSelectedItem().toString().equals("ALL")) {
                    try {
                        SearchListChannelInfo.clear();
                        SearchListChannelNames.clear();
                    } catch (Exception ignored) {}
                    for (int i = 0; i < sListOfPreferredCategories.size(); i++) {
                        String s = sListOfPreferredCategories.get(i);
                        if (!tinyDB.getListString("ListOfProtectedCategories_key").contains(s) || pinUnlocked) {
                            readTextFileForSearch(s, editTextSearchKeyword.getText().toString(), true);
                        }
                    }
                } else {
                    String s = spinner.getSelectedItem().toString();
                    if (!tinyDB.getListString("ListOfProtectedCategories_key").contains(s) || pinUnlocked) {
                        readTextFileForSearch(s, editTextSearchKeyword.getText().toString(), false);
                    }
                }
                if (SearchListChannelInfo.size() > 0) {
                    initializeSearchViewList();
                    try {
                        progressDialogLoading.dismiss();
                    } catch (Exception ignored) {
                    }
                    dialog.dismiss();
                } else {
                    try {
                        progressDialogLoading.dismiss();
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(this, "No Channels found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                msg("Please type your keyword", 0);
            }
            try {
                progressDialogLoading.dismiss();
            } catch (Exception ignored) {
            }
        });
        // Reopens the results kept from the previous search without reading files again.
        btnDialogLastSearch.setOnClickListener(v -> {
            if (SearchListChannelInfo.size() > 0) {
                initializeSearchViewList();
                dialog.dismiss();
            } else {
                msg("No Channels found!", 0);
            }
        });
        btnDialogClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        if (!tinyDB.getListString("ListOfProtectedCategories_key").isEmpty() && !pinUnlocked) {
            checkIfProtected();
        }
    }
    /**
     * Advances the browsed category and wraps at the end to 0, or to 1 when there are no
     * favourites, so index 0 is skipped then. The choice is saved before fillArrayLists, which
     * reads it back, and the list scrolls to its top.
     */
    private void goToNextCategory() {
        if (iSelectedCategoryID < sListOfPreferredCategories.size() - 1) {
            iSelectedCategoryID++;
        } else if (ListOfFavorites.isEmpty()) {
            iSelectedCategoryID = 1;
        } else {
            iSelectedCategoryID = 0;
        }
        tinyDB.putInt("last_used_category_id_key", iSelectedCategoryID);
        fillArrayLists(true, true);
        lvChannelsList.setSelection(0);
    }
    /**
     * Steps back and wraps to the last category from 0, or from 1 when favourites are empty,
     * matching the skip in goToNextCategory: with 6 categories and no favourites, 1 goes to 5.
     * nextCategory false lets a closed PIN prompt keep moving backwards.
     */
    private void goToPreviousCategory() {
        if (iSelectedCategoryID == 0) {
            iSelectedCategoryID = sListOfPreferredCategories.size() - 1;
        } else if (ListOfFavorites.isEmpty() && iSelectedCategoryID == 1) {
            iSelectedCategoryID = sListOfPreferredCategories.size() - 1;
        } else {
            iSelectedCategoryID--;
        }
        tinyDB.putInt("last_used_category_id_key", iSelectedCategoryID);
        fillArrayLists(true, false);
        lvChannelsList.setSelection(0);
    }
    private void togglePlayPause() {
        if (videoView.getPlayer().isPlaying()) {
            videoView.getPlayer().pause();
            msg(getResources().getString(R.string.paused), 0);
            btnPlay.setImageResource(R.drawable.button_pause);
        } else {
            videoView.getPlayer().start();
            msg(getResources().getString(R.string.playing), 0);
            btnPlay.setImageResource(R.drawable.button_play);
        }
    }
    /**
     * Batches presses for a playing VOD stream: each press adds seekStep to a target and restarts
     * a 3 s timer, and the player seeks only when presses stop. From 60 000 ms presses give 61
     * 000, 62 000, 63 000, then 65 000 once the step doubles to 2000. A target past the end is
     * clamped to 10 s before the duration.
     */
    private void forward() {
        if (videoView.getPlayer().isPlaying()) {
            if (!isChannelLive) {
                forwarding = true;
                try {
                    if (handlerForwardRewind != null) {
                        handlerForwardRewind.removeCallbacksAndMessages(null);
                        handlerForwardRewind = null;
                    }
                    if (rewinding) {
                        clicks = 0;
                        seekStep = 1000;
                        rewinding = false;
                    }
                    if (nextStepTotal == -1)
                        nextStepTotal = videoView.getPlayer().getCurrentPosition();
                    if (clicks == 3) {
                        clicks = 0;
                        seekStep = seekStep * 2;
                    } else {
                        clicks++;
                    }
                    nextStepTotal = nextStepTotal + seekStep;
                    if (nextStepTotal > videoView.getPlayer().getDuration())
                        nextStepTotal = videoView.getPlayer().getDuration() - 10000;
                    msg(getResources().getString(R.string.forwarded) + ": " + milliSecondsToTime(nextStepTotal), 0);
                    handlerForwardRewind = new Handler(Looper.getMainLooper());
                    // The target is copied so the delayed seek uses the value from this press.
                    long target = nextStepTotal;
                    handlerForwardRewind.postDelayed(() -> {
                        clicks = 0;
                        seekStep = 1000;
                        nextStepTotal = -1;
                        forwarding = false;
                        videoView.getPlayer().seekTo((int) target);
                    }, 3000);
                } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Mirror of forward that subtracts the step and clamps at 0; the delayed task seeks to
     * nextStepTotal as it stands when the task runs, then resets the batch.
     */
    private void rewind() {
        if (videoView.getPlayer().isPlaying()) {
            if (!isChannelLive) {
                rewinding = true;
                try {
                    if (handlerForwardRewind != null) {
                        handlerForwardRewind.removeCallbacksAndMessages(null);
                        handlerForwardRewind = null;
                    }
                    if (forwarding) {
                        clicks = 0;
                        seekStep = 1000;
                        forwarding = false;
                    }
                    if (nextStepTotal == -1)
                        nextStepTotal = videoView.getPlayer().getCurrentPosition();
                    if (clicks == 3) {
                        clicks = 0;
                        seekStep = seekStep * 2;
                    } else {
                        clicks++;
                    }
                    nextStepTotal = nextStepTotal - seekStep;
                    if (nextStepTotal < 0)
                        nextStepTotal = 0;
                    msg(getResources().getString(R.string.rewinded) + ": " + milliSecondsToTime(nextStepTotal), 0);
                    handlerForwardRewind = new Handler(Looper.getMainLooper());
                    handlerForwardRewind.postDelayed(() -> {
                        videoView.getPlayer().seekTo((int) nextStepTotal);
                        clicks = 0;
                        seekStep = 1000;
                        nextStepTotal = -1;
                        rewinding = false;
                    }, 3000);
                } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Cycles the stored aspect ratio 3 to 1 to 2 to 3, labelled ZOOM, FIT and FILL as set here;
     * any other stored value is kept and reported as Default. The result is saved and applied to
     * the current player.
     */
    private void toggleAspectRatio() {
        int aspectRatio = tinyDB.getInt("AspectRatio_key", 3);
        String aspect;
        switch (aspectRatio) {
            case 1 -> {
                aspectRatio = 2;
                aspect = "FIT";
            }
            case 2 -> {
                aspectRatio = 3;
                aspect = "FILL";
            }
            case 3 -> {
                aspectRatio = 1;
                aspect = "ZOOM";
            }
            default -> aspect = "Default";
        }
        tinyDB.putInt("AspectRatio_key", aspectRatio);
        PlayerManager.getInstance().getCurrentPlayer().aspectRatio(aspectRatio);
        msg("Aspect Ratio" + " :" + aspect, 0);
    }

    /**
     * Handles key-down events only and, apart from a consumed zap, passes every event on to super,
     * so focused views also receive it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                    rewind();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                    forward();
                break;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                    // Up and down zap only while both panels are closed; otherwise the key goes on
                    // to super so the focused list can move its selection.
                    if (!isSearchPanelVisible) {
                        if (playNext()) {
                            return true;
                        }
                    }
                break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                        if (!isSearchPanelVisible) {
                            if (playPrevious()) {
                                return true;
                            }
                        }
                break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    togglePlayPause();
                break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    videoView.getPlayer().stop();
                break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!isTopPanelVisible && isLeftPanelVisible && !isSearchPanelVisible) {
                        goToNextCategory();
                        lvChannelsList.requestFocus();
                    } else if (!isLeftPanelVisible && !isTopPanelVisible && !isSearchPanelVisible) {
                        toggleTopPanel();
                    }
                break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!isTopPanelVisible && isLeftPanelVisible && !isSearchPanelVisible) {
                        goToPreviousCategory();
                        lvChannelsList.requestFocus();
                    } else if (!isTopPanelVisible && !isSearchPanelVisible) {
                        toggleLeftPanel();
                    }
                return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (!isSearchPanelVisible) {
                        showBottomPanel();
                    }
                break;
                case KeyEvent.KEYCODE_MENU:
                    if (!isLeftPanelVisible && !isTopPanelVisible && !isSearchPanelVisible) {
                        toggleTopPanel();
                    }
                break;
                // The green remote key toggles the favourite for the highlighted row of the
                // channel list.
                case KeyEvent.KEYCODE_PROG_GREEN:
                    if (lvChannelsList.getSelectedItemPosition() != ListView.INVALID_POSITION) {
                        addRemoveFromFavourites(lvChannelsList.getSelectedItemPosition());
                    }
                break;
                // Escape hides every overlay and stops the panel timers at once, without the
                // category reload that closing the left panel normally does.
                case KeyEvent.KEYCODE_ESCAPE:
                    csLeftPanel.setVisibility(View.GONE);
                    isLeftPanelVisible = false;
                    csTopPanel.setVisibility(View.GONE);
                    buttonStillNoFocus = true;
                    csBottomPanel.setVisibility(View.GONE);
                    tvTimeNow.setVisibility(View.GONE);
                    csSearchList.setVisibility(View.GONE);
                    seekBarDuration.setVisibility(View.GONE);
                    isSearchPanelVisible = false;
                    if (handlerUpdateTimeNow != null) {
                        handlerUpdateTimeNow.removeCallbacksAndMessages(null);
                        handlerUpdateTimeNow = null;
                    }
                    isTopPanelVisible = false;
                    if (handlerChannel != null) {
                        handlerChannel.removeCallbacksAndMessages(null);
                        handlerChannel = null;
                    }
                    csBottomPanel.setVisibility(View.GONE);
                    seekBarDuration.setVisibility(View.GONE);
                    tvTimeNow.setVisibility(View.GONE);
                    if (handlerUpdateTimeNow != null) {
                        handlerUpdateTimeNow.removeCallbacksAndMessages(null);
                        handlerUpdateTimeNow = null;
                    }
                    break;
                // Digit keys add to the remote channel number unless the search list is open.
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_NUMPAD_0:
                    if (!isSearchPanelVisible) {
                        GoToChannel("0");
                    }
                break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    if (!isSearchPanelVisible) {
                        GoToChannel("1");
                    }
                break;
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    if (!isSearchPanelVisible) {
                        GoToChannel("2");
                    }
                break;
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_NUMPAD_3:
                    if (!isSearchPanelVisible) {
                        GoToChannel("3");
                    }
                break;
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    if (!isSearchPanelVisible) {
                        GoToChannel("4");
                    }
                break;
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_NUMPAD_5:
                    if (!isSearchPanelVisible) {
                        GoToChannel("5");
                    }
                break;
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    if (!isSearchPanelVisible) {
                        GoToChannel("6");
                    }
                break;
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_NUMPAD_7:
                    if (!isSearchPanelVisible) {
                        GoToChannel("7");
                    }
                break;
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    if (!isSearchPanelVisible) {
                        GoToChannel("8");
                    }
                break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    if (!isSearchPanelVisible) {
                        GoToChannel("9");
                    }
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Builds a channel number from digit presses: each digit is appended and the 3 s timer
     * restarts, and when it fires that position is tuned. A number past the last position cancels
     * the entry: with 120 channels, 1 then 2 shows 12, and a following 5 makes 125 and clears it.
     */
    private void GoToChannel(String number) {
        csRemotePanel.setVisibility(View.VISIBLE);
        curChannel = curChannel + number;
        int position = Integer.parseInt(curChannel);
        if (position > SelectedPlaylistChannelNames.size() - 1) {
            csRemotePanel.setVisibility(View.GONE);
            curChannel = "";
            tvRemoteTvChannelNumber.setText(curChannel);
            if (handlerChannelRemote != null) {
                handlerChannelRemote.removeCallbacksAndMessages(null);
                handlerChannelRemote = null;
            }
            return;
        }
        tvRemoteTvChannelNumber.setText(curChannel);
        if (handlerChannelRemote != null) {
            handlerChannelRemote.removeCallbacksAndMessages(null);
            handlerChannelRemote = null;
        }
        handlerChannelRemote = new Handler(Looper.getMainLooper());
        handlerChannelRemote.postDelayed(() -> {
            csRemotePanel.setVisibility(View.GONE);
            curChannel = "";
            tvRemoteTvChannelNumber.setText(curChannel);
            // position is a local captured by the lambda; this calls the int overload, not the
            // digit one.
            GoToChannel(position);
            updateBottomPanel(position);
            showBottomPanel();
        },3000);
    }
    /**
     * Formats ms as HH:MM:SS by subtracting whole hours from the minutes and whole minutes from
     * the seconds: 3 725 000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so 01:02:05.
     * Hours are not capped and can run past two digits.
     */
    private String milliSecondsToTime(long milliSeconds) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliSeconds),
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))
        );
    }

    /**
     * Saves the channel, brings the saved category back to the playing channel's, stores the
     * position, relocks PINs and releases the player, in that order; setStartPosition reads the
     * player, so it must run before release.
     */
    @Override
    protected void onPause() {
        tinyDB.putInt("last_played_channel_id_key", iCurrentChannelID);
        if (iSelectedCategoryID != iCurrentChannelCategoryID) {
            iSelectedCategoryID = iCurrentChannelCategoryID;
            tinyDB.putInt("last_used_category_id_key", iSelectedCategoryID);
        }
        setStartPosition();
        pinUnlocked = false;
        try {
            videoView.getPlayer().pause();
            videoView.getPlayer().stop();
            videoView.getPlayer().release();
        } catch (Exception ignored) {}
        super.onPause();
    }

    /**
     * The first press hides every overlay and restores the playing channel's category; a second
     * press within 2 s also opens the exit dialog, where only OK finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (backPressed) {
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.are_you_sure));
            alertDialog.setMessage(getResources().getString(R.string.do_you_want_to_leave_this_application));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                super.onBackPressed();
                finish();
            });
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }
        backPressed = true;
        try {

            csSearchList.setVisibility(View.GONE);
            isSearchPanelVisible = false;
            csLeftPanel.setVisibility(View.GONE);
            isLeftPanelVisible = false;
            if (iSelectedCategoryID != iCurrentChannelCategoryID) {
                iSelectedCategoryID = iCurrentChannelCategoryID;
                tinyDB.putInt("last_used_category_id_key", iSelectedCategoryID);
                fillArrayLists(true, true);
            }
            csTopPanel.setVisibility(View.GONE);
            buttonStillNoFocus = true;
            csBottomPanel.setVisibility(View.GONE);
            tvTimeNow.setVisibility(View.GONE);
            seekBarDuration.setVisibility(View.GONE);
            if (handlerUpdateTimeNow != null) {
                handlerUpdateTimeNow.removeCallbacksAndMessages(null);
                handlerUpdateTimeNow = null;
            }
            isTopPanelVisible = false;
            if (handlerChannel != null) {
                handlerChannel.removeCallbacksAndMessages(null);
                handlerChannel = null;
            }
            csBottomPanel.setVisibility(View.GONE);
            seekBarDuration.setVisibility(View.GONE);
            tvTimeNow.setVisibility(View.GONE);
            if (handlerUpdateTimeNow != null) {
                handlerUpdateTimeNow.removeCallbacksAndMessages(null);
                handlerUpdateTimeNow = null;
            }
            viewPagerGroup.setVisibility(View.GONE);
        } catch (Exception ignored) {}
        // The 2 s window is counted from each press.
        Handler h = new Handler(getMainLooper());
        h.postDelayed(() -> backPressed = false, 2000);
    }
    /**
     * Reapplies immersive mode whenever the window regains focus, for example after a dialog
     * closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(fullScreen());
        }
    }
    /**
     * Saves the current position only when the player reports a duration above 1 ms; otherwise 0
     * is saved and no resume is offered.
     */
    public void setStartPosition() {
        if (videoView.getPlayer().getDuration() > 1) {
            startPosition = videoView.getPlayer().getCurrentPosition();
        } else {
            startPosition = 0;
        }
        tinyDB.putLong("last_played_channel_position_key", startPosition);
    }
    /**
     * Playback restarts and the resume offer is checked each time the activity starts or comes
     * back; this is the only place that makes the offer.
     */
    @Override
    protected void onResume() {
        try {
            videoView.getPlayer().start();
            checkStartPosition();
        } catch (Exception ignored) {}
        if (!init) {
            initializePlayer();
        }
        super.onResume();
    }
    @Override
    protected void onStart() {
        if (!init) {
            initializePlayer();
        }
        super.onStart();
    }

    /**
     * Flag set for sticky immersive mode: content is laid out behind hidden status and navigation
     * bars, and bars swiped into view hide again by themselves.
     */
    private int fullScreen() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
}
