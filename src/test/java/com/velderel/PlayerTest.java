/*
 * Robolectric tests that drive StablePlayerActivity through each way it is opened (home feed,
 * history, liked videos, channel, search, playlist) and through its options sheet, plus tests for
 * VideoService and the older PlayerActivity. The PageLog shadow records every URL the player's
 * WebView loads, and page() picks the last one that is not a javascript: call, so tests can check
 * which embed URL is playing. StablePlayerActivity.allVideosArrayList,
 * StablePlayerActivity.isFullScreen and VideoAdapter.currentPosition are static and outlive a
 * single activity, so reset() clears them before each test. Every player a test starts is added to
 * players, and closePlayers() destroys any still open afterwards. Helpers that read ApiServer data
 * first call Host.startStandIns() and SharedPref.init.
 */
package com.velderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import DataBase.DBChannels;
import DataBase.DBVideos;
import adapters.VideoAdapter;
import fragments.ToraFragment;
import items.ChannelItem;
import items.VideoItem;
import services.VideoService;
import utils.SharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;
import stubserver.MailServer;

/** The jobs of StablePlayerActivity, the player every caller opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayerTest.PageLog.class)
public class PlayerTest {

    /**
     * Robolectric's WebView, keeping every URL it is given: the player's 50 ms poll sends javascript: calls
     * all the time, so the last loaded URL is rarely the page.
     */
    @Implements(WebView.class)
    public static class PageLog extends ShadowWebView {
        /**
         * Every URL given to loadUrl, in call order, with the javascript: calls mixed in; urls(),
         * pages() and page() read this list through Shadow.extract.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The URL is recorded before delegating, so the superclass still does its own handling
            // and the log also holds loads that the superclass rejects.
            urls.add(url);
            super.loadUrl(url, headers);
        }
    }

    /**
     * The exact script the player sends to rewind the video. The loop test counts it with
     * Collections.frequency, which compares with equals, so this must match the sent string
     * character for character.
     */
    private static final String REWIND = "javascript:document.getElementsByClassName(\"video-stream\")[0].currentTime = 0;";

    /**
     * The controller most recently started by search(), tapToPlayer() or a test itself;
     * keepLastTimeResumesWhereTheUserLeft closes it directly.
     */
    private ActivityController<Activity> player;
    /**
     * Controllers started and not yet destroyed; close() removes each one as it destroys it.
     */
    private final List<ActivityController<Activity>> players = new ArrayList<>();

    @Before
    public void reset() {
        // Clears the whole database from its root, so favourites and history written to Firebase
        // by one test do not reach the next.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // The player keeps its list in a static field that ids() reads, so a value left from an
        // earlier test would pass or fail assertions here.
        StablePlayerActivity.allVideosArrayList = new ArrayList<>();
        StablePlayerActivity.isFullScreen = false;
        VideoAdapter.currentPosition = 0;
    }

    @After
    public void closePlayers() {
        // Iterates over a copy because close() removes from players, which would otherwise change
        // the list during the loop.
        for (ActivityController<Activity> c : new ArrayList<>(players)) close(c);
    }

    @Test
    public void opensFromTheHomeFeedAndFromHistory() throws Exception {
        // an older history entry saved without a duration
        new DBVideos(Host.app(), 1).addHistory(new VideoItem("שיעור מוסר - ענווה", "vidT3b", "chTora3", "2024-08-12T20:00:00Z", null, "", 0, 0));
        // The saved history entry must exist before MainActivity starts.
        Activity main = Host.launch(true).get();
        RecyclerView home = main.findViewById(R.id.rvRecommended);
        // Row 0 is skipped. The loop has no upper bound, so it relies on a row whose title starts
        // with that word being present.
        int row = 1;
        while (!Host.text(Host.row(home, row), R.id.tvTitle).startsWith("פרשת")) row++;
        StablePlayerActivity p = tapToPlayer(home, row); // a video of chTora1, which has 4
        VideoItem chosen = (VideoItem) p.getIntent().getSerializableExtra("videoItem");
        assertEquals("single", p.getIntent().getStringExtra("clickType"));
        // The start is 0 because this video has no saved playback time.
        assertEquals(embed(chosen.getVideoId(), 0), page(p));
        assertEquals(chosen.getTitle(), Host.text(p, R.id.tvVideoTitle));
        List<String> ids = ids();
        assertEquals(chosen.getVideoId(), ids.get(0));
        assertEquals(4, ids.size()); // with the channel's other approved videos, from VideoService
        // The list holds only videos of the chosen video's channel.
        for (VideoItem v : StablePlayerActivity.allVideosArrayList) assertEquals(chosen.getChannelId(), v.getChannelId());
        // Opening a video writes it to history, and the history check below relies on that.
        assertTrue(new DBVideos(p, 1).isHistoryExist(chosen));
        // Back finishes the player and back() destroys it, so only the next player is open when
        // history is tested.
        back(p);

        // A video opened from history still gets its channel's list, the same four videos.
        fromMyTube(main, R.id.history, "history", chosen);
        assertEquals(4, ids().size());
    }

    @Test
    public void channelEntryBlocksVipVideoAndPagesAtTheEnd() throws Exception {
        Host.startStandIns();
        JsonArray videos = ApiServer.data().getAsJsonArray("videos");
        List<JsonElement> added = new ArrayList<>();
        // Sixteen copies, ids vidT2x10 to vidT2x25, each with its own publishedAt, so the channel
        // has more videos than one page holds.
        for (int i = 10; i < 26; i++) {
            // deepCopy keeps addProperty from changing the original entry.
            JsonObject v = videos.get(5).getAsJsonObject().deepCopy(); // vidT2a of chTora2
            v.addProperty("videoId", "vidT2x" + i);
            v.addProperty("publishedAt", "2024-08-" + i + "T08:00:00Z");
            videos.add(v);
            added.add(v);
        }
        try {
            Activity main = Host.launch(true).get();
            StablePlayerActivity p = openChannel(main, "הלכה יומית");
            assertEquals(14, ids().size()); // page 1: 15 rows, the deleted video skipped
            // The VIP video is the chosen entry, yet the page stays blank and the time bar is
            // hidden.
            assertEquals("vidT2b", ids().get(0)); // VIP
            assertEquals("about:blank", page(p));
            assertEquals(View.GONE, p.findViewById(R.id.sbVideoTime).getVisibility());
            // A blocked VIP video still goes to history.
            assertTrue(new DBVideos(p, 1).isHistoryExist(video("vidT2b")));

            RecyclerView rv = p.findViewById(R.id.rvVideos);
            Host.row(rv, 1).performClick(); // a normal video has its time bar again
            assertEquals(View.VISIBLE, p.findViewById(R.id.sbVideoTime).getVisibility());
            // Scrolling far past the end reaches the last row, which starts the next page load and
            // shows the loading layout.
            rv.scrollBy(0, 100000);
            assertTrue(p.findViewById(R.id.layoutScrolling).isShown());
            Host.settle();
            // The second page adds four to the fourteen, and the adapter shows the same count as
            // the static list.
            assertEquals(18, ids().size());
            assertEquals(18, rv.getAdapter().getItemCount());
            assertFalse(p.findViewById(R.id.layoutScrolling).isShown());
            // A further scroll at the end gives the no-more-videos toast and loads nothing.
            rv.scrollBy(0, 100000);
            Host.settle();
            assertEquals("אין סרטונים נוספים", ShadowToast.getTextOfLatestToast());
            assertEquals(18, rv.getAdapter().getItemCount());
        } finally {
            // Removes the copies so the shared data is as it was for later tests; remove() drops
            // the first element equal to each copy.
            for (JsonElement v : added) videos.remove(v);
        }
    }

    @Test
    public void searchEntryPutsTheChosenResultFirst() throws Exception {
        Activity main = Host.launch(true).get();
        // Tapping the search field opens SearchActivity, which startLast then takes up.
        Host.tap(main.findViewById(R.id.etSearch), 5, 5);
        Activity search = Host.startLast(SearchActivity.class).get();
        EditText query = search.findViewById(R.id.etSearch);
        query.setText("פרשת");
        // Sending the IME search action runs the query without any key events.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
        // The third result is tapped, so the chosen video is not the first result, and the player
        // must still put it first.
        StablePlayerActivity p = tapToPlayer(search.findViewById(R.id.rvVideos), 2);
        VideoItem chosen = (VideoItem) p.getIntent().getSerializableExtra("videoItem");
        assertEquals(embed(chosen.getVideoId(), 0), page(p));
        assertEquals(chosen.getVideoId(), ids().get(0));
        assertEquals(4, ids().size());
        assertEquals(4, ((RecyclerView) p.findViewById(R.id.rvVideos)).getAdapter().getItemCount());
    }

    @Test
    public void likeAddsToLikedVideosWhichOpenInThePlayer() throws Exception {
        Activity main = Host.launch(true).get();
        StablePlayerActivity p = tapToPlayer(main.findViewById(R.id.rvRecommended), 1);
        VideoItem chosen = (VideoItem) p.getIntent().getSerializableExtra("videoItem");
        // Like on a video not yet liked adds it.
        option(p, R.id.popLike);
        assertEquals("הסרטון נוסף לסרטונים שאהבתי", ShadowToast.getTextOfLatestToast());
        assertTrue(new DBVideos(p, 1).isFavoriteExist(chosen));
        back(p);

        // The liked list's first row reopens the same video; a second like then removes it.
        StablePlayerActivity again = fromMyTube(main, R.id.favorite, "favorite", chosen);
        option(again, R.id.popLike);
        assertEquals("הסרטון הוסר מסרטונים שאהבתי", ShadowToast.getTextOfLatestToast());
        assertFalse(new DBVideos(Host.app(), 1).isFavoriteExist(chosen));
    }

    @Test
    public void addsToANewOrAnExistingPlaylistOnce() throws Exception {
        // vidT1a plays, with vidT1b next in the list.
        StablePlayerActivity p = search("vidT1a", "vidT1a", "vidT1b");
        option(p, R.id.popPlaylist);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // צור פלייליסט חדש
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(name.getWindow().getDecorView(), EditText.class)).setText("שבת");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("הפלייליסט שבת נוצר", ShadowToast.getTextOfLatestToast());

        // Row 1 is vidT1b, which becomes the playing video.
        Host.row(p.findViewById(R.id.rvVideos), 1).performClick();
        // Adds vidT1b to the new playlist twice; the second attempt must give the duplicate toast
        // and leave a single entry.
        for (int i = 0; i < 2; i++) {
            option(p, R.id.popPlaylist);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // שבת
        }
        assertEquals("הסרטון כבר קיים בפלייליסט שנבחר", ShadowToast.getTextOfLatestToast());
        // The stored order is vidT1b before vidT1a, so the later addition comes first.
        assertEquals(List.of("vidT1b", "vidT1a"), idsOf(SharedPref.getArrayListHashMap("playlists", null).get("שבת")));
    }

    @Test
    public void playlistEntryReordersByDragAndRemoves() throws Exception {
        Host.startStandIns();
        // SharedPref must be initialised before the playlist is saved and before the player reads
        // it.
        SharedPref.init(Host.app());
        HashMap<String, ArrayList<VideoItem>> playlists = new HashMap<>();
        playlists.put("שבת", new ArrayList<>(List.of(video("vidT1a"), video("vidT1b"), video("vidT1c"))));
        SharedPref.putArrayListHashMap("playlists", playlists);
        // A playlist entry carries only the key; the player reads the videos from SharedPref.
        player = Host.start(new Intent(Host.app(), StablePlayerActivity.class)
                .putExtra("clickType", "playlist").putExtra("playlistKey", "שבת"));
        players.add(player);
        Host.settle();
        StablePlayerActivity p = (StablePlayerActivity) player.get();
        assertEquals(embed("vidT1a", 0), page(p));
        // A dialog about reordering is shown on opening a playlist.
        assertTrue(Host.screen(p).contains("סידור"));
        // The neutral button turns off notifyChangePosition, so the dialog is not shown again.
        Host.press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(SharedPref.getBoolean("notifyChangePosition", true));

        RecyclerView rv = p.findViewById(R.id.rvVideos);
        // The drag is checked both in the static list and in the stored playlist, and the row view
        // must show the new first title.
        gesture(rv, 0, true, 0, rv.getChildAt(0).getHeight() * 1.25f); // drag the first row below the second
        assertEquals(List.of("vidT1b", "vidT1a", "vidT1c"), ids());
        assertEquals(List.of("vidT1b", "vidT1a", "vidT1c"), idsOf(SharedPref.getArrayListHashMap("playlists", null).get("שבת")));
        assertEquals(video("vidT1b").getTitle(), ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTitle)).getText().toString());

        option(p, R.id.popPlaylist); // the playing vidT1a
        // Removing the playing video from the playlist updates the list, the stored playlist and
        // the adapter together.
        assertEquals("הסרטון הוסר מהפלייליסט", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("vidT1b", "vidT1c"), ids());
        assertEquals(List.of("vidT1b", "vidT1c"), idsOf(SharedPref.getArrayListHashMap("playlists", null).get("שבת")));
        assertEquals(2, rv.getAdapter().getItemCount());

        // A swipe of 80% of the row's width, with no hold, removes the row the same way as the
        // options sheet.
        gesture(rv, 0, false, rv.getWidth() * 0.8f, 0); // swipe the first row away
        assertEquals(List.of("vidT1c"), ids());
        assertEquals(List.of("vidT1c"), idsOf(SharedPref.getArrayListHashMap("playlists", null).get("שבת")));
        assertEquals(1, rv.getAdapter().getItemCount());

        // Tapping the single remaining row makes it the playing video.
        Host.row(rv, 0).performClick();
        option(p, R.id.popPlaylist); // the last video gone, the playlist goes too
        assertFalse(SharedPref.getArrayListHashMap("playlists", null).containsKey("שבת"));
    }

    @Test
    public void playsTheNextVideoAtTheEndTheTappedOneAndLoopsAndShuffles() throws Exception {
        // Twelve videos, so positions run from 0 to 11 and shuffle has 11 others to choose from
        // after position 0.
        String[] list = {"vidT1a", "vidT1b", "vidT1c", "vidT1d", "vidT3b", "vidS1a", "vidS1b", "vidS2a", "vidS3a", "vidG1a", "vidG1b", "vidF2a"};
        StablePlayerActivity p = search("vidT1a", list);
        RecyclerView rv = p.findViewById(R.id.rvVideos);
        StablePlayerActivity.MyJavaScriptInterface js = js(p);
        js.getCurrentTime(2530); // vidT1a's 42:10 reached
        Host.settle();
        assertEquals(embed("vidT1b", 0), page(p));
        assertEquals(video("vidT1b").getTitle(), Host.text(p, R.id.tvVideoTitle));

        // Tapping a row plays that video and moves VideoAdapter.currentPosition to its row.
        Host.row(rv, 2).performClick();
        assertEquals(embed("vidT1c", 0), page(p));
        assertEquals(2, VideoAdapter.currentPosition);

        option(p, R.id.popLoop);
        // Page loads so far; with loop on, reaching the end must rewind by script and load no new
        // page.
        int pages = pages(p).size();
        for (int i = 0; i < 2; i++) { // each end the page reports rewinds the video
            int rewinds = Collections.frequency(urls(p), REWIND);
            // Time passes before the end is reported.
            pass(3);
            js.getCurrentTime(2730);
            pass(1);
            // One rewind for each reported end.
            assertEquals(rewinds + 1, Collections.frequency(urls(p), REWIND));
            playing(p); // the page plays it again from the start
            // A low time is reported after the replay, so the next end in the loop is a fresh one.
            js.getCurrentTime(1);
        }
        assertEquals(pages, pages(p).size());

        // Turning shuffle on leaves loop off, as the sheet's two labels show.
        option(p, R.id.popShuffle);
        p.findViewById(R.id.contOption).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("ערבב - פעיל", ((TextView) sheet.findViewById(R.id.tvShuffle)).getText().toString());
        assertEquals("חזור - כבוי", ((TextView) sheet.findViewById(R.id.tvLoop)).getText().toString());
        sheet.dismiss();
        int next = 1; // what plays after the first video in order; shuffled, any of 1..11 (1 in 11 times)
        // The chance that shuffle picks position 1 four times in a row is (1/11)^4, about 1 in
        // 14641, so a run of four tries rarely ends with next still 1.
        for (int i = 0; i < 4 && next == 1; i++) {
            Host.row(rv, 0).performClick();
            pass(3);
            js.getCurrentTime(2530);
            Host.settle();
            next = VideoAdapter.currentPosition;
            // Whatever position is picked, the page loaded is that list entry's embed URL.
            assertEquals(embed(list[next], 0), page(p));
        }
        assertNotEquals(1, next);

        // The last row is played and shuffle is turned off again, so the end has no next video.
        Host.row(rv, 11).performClick();
        option(p, R.id.popShuffle);
        pass(3);
        js.getCurrentTime(675); // the last video's end
        Host.settle();
        assertTrue(p.findViewById(R.id.flNoMoreVideos).isShown());
    }

    @Test
    public void sharesTheVideoLink() throws Exception {
        StablePlayerActivity p = search("vidT1b", "vidT1a", "vidT1b");
        option(p, R.id.popShare);
        // The share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        Intent chooser = Host.lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the ending of the text is checked: a space and then the video's watch link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://www.youtube.com/watch?v=vidT1b"));
    }

    @Test
    public void reportSendsAMail() throws Exception {
        StablePlayerActivity p = search("vidT1b", "vidT1a", "vidT1b");
        // The mail server keeps messages across tests, so the count before is taken and the new
        // message is read at that index.
        int before = MailServer.start().getReceivedMessages().length;
        option(p, R.id.popReport);
        Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.rbNotWorking)).setChecked(true);
        ((EditText) report.findViewById(R.id.etReportReason)).setText("הסרטון לא נטען");
        report.findViewById(R.id.btnSendReport).performClick();
        Host.settle();
        assertEquals(before + 1, MailServer.start().getReceivedMessages().length);
        // The subject follows the chosen radio button.
        assertEquals("**סרטון לא עולה**", MailServer.start().getReceivedMessages()[before].getSubject());
    }

    @Test
    public void speedSheetSetsThePlaybackRate() throws Exception {
        StablePlayerActivity p = search("vidT1a", "vidT1a");
        option(p, R.id.popRate);
        Dialog rate = ShadowDialog.getLatestDialog();
        // Normal speed is marked before any change.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.checkedRegular).getVisibility());
        rate.findViewById(R.id.pop150).performClick();
        // Picking 1.5 sends the playbackRate script through loadUrl and closes the sheet.
        assertTrue(urls(p).contains("javascript:document.querySelector('.video-stream').playbackRate = 1.50"));
        assertFalse(rate.isShowing());
        option(p, R.id.popRate);
        rate = ShadowDialog.getLatestDialog();
        // On reopening, the mark follows the chosen rate and the normal mark is hidden but keeps
        // its space.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.checked150).getVisibility());
        assertEquals(View.INVISIBLE, rate.findViewById(R.id.checkedRegular).getVisibility());
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        StablePlayerActivity p = search("vidT1a", "vidT1a", "vidT1b");
        p.findViewById(R.id.contFullscreen).performClick();
        // Full screen asks for landscape and hides the list container; a second tap asks for
        // portrait and shows it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        assertEquals(View.GONE, p.findViewById(R.id.contRvPortVideo).getVisibility());
        p.findViewById(R.id.contFullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        assertEquals(View.VISIBLE, p.findViewById(R.id.contRvPortVideo).getVisibility());
        p.findViewById(R.id.contFullscreen).performClick();
        // Back in full screen leaves full screen without finishing; only a second back finishes
        // the activity.
        p.onBackPressed();
        assertEquals(View.VISIBLE, p.findViewById(R.id.contRvPortVideo).getVisibility());
        assertFalse(p.isFinishing());
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void kidsModeIgnoresTouchesUntilBack() throws Exception {
        StablePlayerActivity p = search("vidT1a", "vidT1a", "vidT1b");
        option(p, R.id.popKids);
        // Kids mode enters full screen and hides the list.
        assertTrue(StablePlayerActivity.isFullScreen);
        assertEquals(View.GONE, p.findViewById(R.id.contRvPortVideo).getVisibility());
        tapPlayer(p);
        // In kids mode a tap on the player does not show the header.
        assertFalse(p.findViewById(R.id.contHeader).isShown());
        // Back only ends kids mode: the player stays full screen and a tap shows the header again.
        p.onBackPressed();
        assertEquals("מצב ילדים בוטל", ShadowToast.getTextOfLatestToast());
        assertTrue(StablePlayerActivity.isFullScreen);
        tapPlayer(p);
        assertTrue(p.findViewById(R.id.contHeader).isShown());
    }

    @Test
    public void timerStartsWithTheChosenMinutesAndCancelStopsIt() throws Exception {
        StablePlayerActivity p = search("vidT1a", "vidT1a");
        option(p, R.id.popTimer);
        Dialog timer = ShadowDialog.getLatestDialog();
        // The timer sheet starts at 30 minutes.
        assertEquals("30 דקות", ((TextView) timer.findViewById(R.id.tvTimer)).getText().toString());
        View bar = timer.findViewById(R.id.sbTimer);
        // A tap at the bar's far right edge sets the sheet to 15 minutes.
        Host.tap(bar, bar.getWidth(), bar.getHeight() / 2f);
        assertEquals("15 דקות", ((TextView) timer.findViewById(R.id.tvTimer)).getText().toString());
        timer.findViewById(R.id.btnApply).performClick();
        // Apply starts a service with the minutes in shutdownTime; peekNextStartedService reads it
        // before it runs.
        assertEquals(15, shadowOf(Host.app()).peekNextStartedService().getIntExtra("shutdownTime", 0));
        Host.runStartedServices();
        // Running the started service queues one countdown tick on the main looper.
        assertEquals(1, countdowns());
        // a new timer replaces the running one
        option(p, R.id.popTimer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnApply).performClick();
        Host.runStartedServices();
        // Applying again still leaves one tick queued.
        assertEquals(1, countdowns());

        option(p, R.id.popTimer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals("הספירה לאחור בוטלה", ShadowToast.getTextOfLatestToast());
        Host.runStartedServices();
        // Sixty-one seconds pass after cancelling, and no tick remains queued.
        pass(61);
        assertEquals(0, countdowns());
    }

    @Test
    public void videoServiceAnswersEachQueuedRequestAfreshAndReportsFailures() throws Exception {
        Host.startStandIns();
        SharedPref.init(Host.app());
        // The service is built directly so that requests can be handled one by one with no
        // activity.
        IntentService service = Robolectric.buildIntentService(VideoService.class).create().get();
        Intent channel = new Intent().putExtra("channelItem", new ChannelItem("הלכה יומית", "chTora2", "", "0", "tora", 0));
        // A working request returns a non-empty list in the ACTION_VIDEO extra.
        int count = ((List<?>) Host.handle(service, channel, VideoService.ACTION_VIDEO).getSerializableExtra(VideoService.ACTION_VIDEO)).size();
        assertTrue(count > 0);
        ApiServer.fail("videos/getChannel", 500);
        try {
            assertTrue(Host.handle(service, channel, VideoService.ACTION_VIDEO).getBooleanExtra(VideoService.ACTION_VIDEO_ERROR, false));
        } finally {
            // Resets the failure even if the assertion throws, so later requests and tests get
            // answers.
            ApiServer.fail(null, 0);
        }
        // After a failure the next request is made afresh: no error flag and the same count as
        // before.
        Intent again = Host.handle(service, channel, VideoService.ACTION_VIDEO);
        assertFalse(again.getBooleanExtra(VideoService.ACTION_VIDEO_ERROR, true));
        assertEquals(count, ((List<?>) again.getSerializableExtra(VideoService.ACTION_VIDEO)).size());
        // no server answers, as offline
        ApiServer.stop();
        // With the server stopped, the error flag is set as well.
        try {
            assertTrue(Host.handle(service, channel, VideoService.ACTION_VIDEO).getBooleanExtra(VideoService.ACTION_VIDEO_ERROR, false));
        } finally {
            // Restarts in finally so later tests have an API server.
            ApiServer.start();
        }
    }

    @Test
    public void channelAvatarAndTheThirtiethViewPromptToggleTheFavourite() throws Exception {
        Activity main = Host.launch(true).get();
        // The counter stored under the channel id is 29, so this opening is the thirtieth.
        SharedPref.putInt("chTora1", 29);
        StablePlayerActivity p = openChannel(main, "שיעורי פרשת השבוע");
        // The prompt appears only after some time has passed.
        pass(2);
        assertTrue(Host.screen(p).contains("האם להוסיף את שיעורי פרשת השבוע למועדפים?"));
        // Yes adds the channel to favourites and shows the star.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        ChannelItem channel = (ChannelItem) p.getIntent().getSerializableExtra("channelItem");
        DBChannels favourites = new DBChannels(p);
        assertTrue(favourites.isExist(channel));
        assertEquals(View.VISIBLE, p.findViewById(R.id.ivStarred).getVisibility());

        // Each tap on the channel image toggles the favourite, with its own toast.
        p.findViewById(R.id.ivChannelImage).performClick();
        assertEquals("הערוץ הוסר מהמועדפים", ShadowToast.getTextOfLatestToast());
        assertFalse(favourites.isExist(channel));
        p.findViewById(R.id.ivChannelImage).performClick();
        assertEquals("הערוץ נוסף למועדפים", ShadowToast.getTextOfLatestToast());
        assertTrue(favourites.isExist(channel));
    }

    @Test
    public void keepLastTimeResumesWhereTheUserLeft() throws Exception {
        StablePlayerActivity p = search("vidT1a", "vidT1a");
        // Set after the player opened; the check is made when the player closes.
        SharedPref.putBoolean("keepLastTime", true);
        js(p).getCurrentTime(95);
        back(p);
        // On back, the last reported time is saved under the video id.
        assertEquals(95, SharedPref.getLong("vidT1a", -1));
        p = search("vidT1a", "vidT1a");
        // Resumes from 93 seconds: two seconds before the saved 95.
        assertEquals(embed("vidT1a", 93), page(p));

        js(p).getCurrentTime(20); // under 30 s nothing is kept
        // close() destroys the player without pressing back, and even then the 20 seconds are not
        // kept.
        close(player);
        assertEquals(embed("vidT1a", 0), page(search("vidT1a", "vidT1a")));
    }

    @Test
    public void bannersRotateAndATapOpensTheirLink() throws Exception {
        StablePlayerActivity p = search("vidT1a", "vidT1a");
        // The first banner needs time and a settle to appear.
        pass(2);
        Host.settle();
        Map<String, String> links = new HashMap<>();
        // Maps each banner title from the API data to its link, to check what a tap opens.
        for (JsonElement b : ApiServer.data().getAsJsonArray("banners"))
            links.put(b.getAsJsonObject().get("adTitle").getAsString(), b.getAsJsonObject().get("adLink").getAsString());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String title = Host.text(p, R.id.tvAdTitle);
            assertTrue(title, links.containsKey(title));
            shown.add(title);
            // Called before the tap, as in tapToPlayer, so the tap's started activity can be read
            // with lastStarted.
            Host.startedActivities();
            p.findViewById(R.id.layoutAd).performClick();
            Intent web = Host.lastStarted();
            // A tap on the banner opens WebviewActivity with the banner's link in adLink.
            assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(links.get(title), web.getStringExtra("adLink"));
            // Thirty seconds pass so the next banner shows.
            pass(30);
            Host.settle();
        }
        // The two banners shown in turn differ.
        assertNotEquals(shown.get(0), shown.get(1));
    }

    @Test
    public void theOlderPlayerActivityStillOpens() throws Exception {
        Intent intent = searchIntent(PlayerActivity.class, "vidT1b", "vidT1a", "vidT1b");
        // Set before start, so the layout choice sees it.
        SharedPref.putBoolean("is7Tablet", true); // a 7-inch tablet, which is not a 10-inch one
        player = Host.start(intent);
        players.add(player);
        Host.settle();
        assertEquals(video("vidT1b").getTitle(), Host.text(player.get(), R.id.tvVideoTitle));
        RecyclerView rv = player.get().findViewById(R.id.rvVideos);
        // The 7-inch tablet layout shows the list as a grid with two columns.
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
    }

    // ---- helpers

    /** Destroys a player, as the host does with a finished screen. */
    private void close(ActivityController<Activity> c) {
        // remove() is false for a controller already closed, so each one runs pause, stop and
        // destroy only once.
        if (players.remove(c)) c.pause().stop().destroy();
    }

    /** Presses back; a player that finishes is then destroyed. */
    private void back(Activity p) {
        // Only the controller holding p is closed, and only if back finished it; iterating a copy
        // lets close() change players.
        p.onBackPressed();
        for (ActivityController<Activity> c : new ArrayList<>(players))
            if (c.get() == p && p.isFinishing()) close(c);
    }

    /**
     * The exact embed URL the player is expected to load; start is the position in seconds, e.g.
     * embed("vidT1a", 93) has start=93.
     */
    private static String embed(String id, int start) {
        return "https://www.youtube.com/embed/" + id + "?autoplay=1&controls=0&fs=0&rel=0&start=" + start
                + "&theme=light&color=white&loop=1&showinfo=0";
    }

    private static WebView webView(Activity p) {
        return p.findViewById(R.id.webview);
    }

    private static List<String> urls(Activity p) {
        // Shadow.extract gives a PageLog because @Config registers it as the WebView shadow.
        return ((PageLog) Shadow.extract(webView(p))).urls;
    }

    private static List<String> pages(Activity p) {
        List<String> pages = new ArrayList<>();
        // Drops the javascript: calls, leaving the pages loaded in order.
        for (String url : urls(p)) if (!url.startsWith("javascript:")) pages.add(url);
        return pages;
    }

    private static String page(Activity p) {
        List<String> pages = pages(p);
        // The latest page; with no page loaded get(-1) throws IndexOutOfBoundsException.
        return pages.get(pages.size() - 1);
    }

    private static List<String> idsOf(List<VideoItem> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoItem v : videos) ids.add(v.getVideoId());
        return ids;
    }

    private static List<String> ids() {
        // Reads the static list of the running player, in its current order.
        return idsOf(StablePlayerActivity.allVideosArrayList);
    }

    private static StablePlayerActivity.MyJavaScriptInterface js(Activity p) {
        // The player registers this interface under the name HtmlViewer; tests call its
        // getCurrentTime as the page would.
        return (StablePlayerActivity.MyJavaScriptInterface) shadowOf(webView(p)).getJavascriptInterface("HtmlViewer");
    }

    private static void pass(int seconds) {
        // Advances the main looper's clock by this many seconds and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A video as the API server has it, built the way the app's lists build theirs. */
    private static VideoItem video(String id) {
        // Builds the item from the API entry's fields, with an empty string in the sixth place.
        for (JsonElement e : ApiServer.data().getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("videoId").getAsString().equals(id))
                return new VideoItem(v.get("title").getAsString(), id, v.get("channelId").getAsString(),
                        v.get("publishedAt").getAsString(), v.get("mDuration").getAsString(), "",
                        v.get("vip").getAsInt(), v.get("wl").getAsInt());
        }
        // An unknown id fails the test with the id as the message.
        throw new AssertionError(id);
    }

    /** The intent SearchActivity builds when a result is tapped. */
    private static Intent searchIntent(Class<?> screen, String chosen, String... results) {
        // Both are needed before video() reads the data and before the player reads SharedPref.
        Host.startStandIns();
        SharedPref.init(Host.app());
        ArrayList<VideoItem> list = new ArrayList<>();
        for (String id : results) list.add(video(id));
        // Every result must be in the data; the chosen id need not be one of the results.
        return new Intent(Host.app(), screen).putExtra("clickType", "search")
                .putExtra("searchResults", list).putExtra("videoItem", video(chosen));
    }

    private StablePlayerActivity search(String chosen, String... results) throws Exception {
        // Registered in players so the player is destroyed after the test.
        player = Host.start(searchIntent(StablePlayerActivity.class, chosen, results));
        players.add(player);
        Host.settle();
        return (StablePlayerActivity) player.get();
    }

    private StablePlayerActivity tapToPlayer(RecyclerView list, int position) throws Exception {
        // Called before the tap so startLast takes up the activity this tap starts.
        Host.startedActivities();
        Host.row(list, position).performClick();
        player = Host.startLast(StablePlayerActivity.class);
        players.add(player);
        return (StablePlayerActivity) player.get();
    }

    /** MyTube, its liked or history list, then that list's first video, which must be the chosen one playing first. */
    private StablePlayerActivity fromMyTube(Activity main, int list, String clickType, VideoItem chosen) throws Exception {
        // Opens the MyTube screen, then the given list, then its first row.
        main.findViewById(R.id.ivMyTube).performClick();
        main.findViewById(list).performClick();
        // Row 0 must be the video added last, which the chosen one must be.
        StablePlayerActivity p = tapToPlayer(Host.startLast(LikedHistoryActivity.class).get().findViewById(R.id.rvVideos), 0);
        assertEquals(clickType, p.getIntent().getStringExtra("clickType"));
        assertEquals(embed(chosen.getVideoId(), 0), page(p));
        assertEquals(chosen.getVideoId(), ids().get(0));
        return p;
    }

    private StablePlayerActivity openChannel(Activity main, String title) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.tab_tora);
        // The tab switch must settle before the fragment's channel list can be read.
        Host.settle();
        RecyclerView channels = Host.fragment(main, ToraFragment.class).getView().findViewById(R.id.rvChannels);
        // The row is found by its title, and its adapter position is passed back to tapToPlayer.
        return tapToPlayer(channels, channels.getChildAdapterPosition(Host.row(channels, title)));
    }

    /** The page reports that the video plays (its playback stats request). */
    private static void playing(Activity p) {
        // A load of the playback stats URL is how the player learns the video plays; 300 ms then
        // pass for it to react.
        shadowOf(webView(p)).getWebViewClient().onLoadResource(webView(p), "https://www.youtube.com/api/stats/playback?ns=yt");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The video plays, then the user taps the player. */
    private static void tapPlayer(StablePlayerActivity p) {
        playing(p);
        // The tap is at 5, 5 from the WebView's top left corner.
        Host.tap(webView(p), 5, 5);
    }

    /** Shows the controllers, taps options and then the given row of the options sheet. */
    private static void option(StablePlayerActivity p, int row) {
        // The controllers appear only after a tap on a playing video, and the options button works
        // only then.
        tapPlayer(p);
        p.findViewById(R.id.contOption).performClick();
        // The row is clicked in the sheet just shown, then the result settles.
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        Host.settle();
    }

    private static View find(View v, Class<?> type) {
        // Depth-first search in child order; returns the first view of the type, or null if there
        // is none.
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Touches the row at the position, holds it (a long press) or not, moves the finger by dx, dy and lifts it. */
    private static void gesture(RecyclerView rv, int position, boolean hold, float dx, float dy) {
        // The row must be laid out; findViewByPosition returns null otherwise and the next line
        // throws.
        View row = rv.getLayoutManager().findViewByPosition(position);
        // The finger starts at the row's centre, with y measured from the RecyclerView's top.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second held down makes a long press, which starts a drag; without it the move is a
        // swipe.
        if (hold) pass(1);
        // Eight moves, each 40 ms apart, each i/8 of the way; with dy of 100 px the fourth move is
        // at y + 50.
        for (int i = 1; i <= 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 8, y + dy * i / 8, 0));
        }
        // The finger lifts at the full offset, and the gesture then settles.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Host.settle();
    }

    /** Whether a tick of TimerService's countdown waits in the main looper's queue. */
    private static int countdowns() {
        // Walks the main queue's private list of messages through mMessages and next, counting the
        // callbacks whose class name begins with services.TimerService, nested classes included.
        int count = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
             m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("services.TimerService"))
                count++;
        return count;
    }
}
