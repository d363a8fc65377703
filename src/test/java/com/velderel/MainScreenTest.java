/*
 * Drives the main screen end to end under Robolectric: each test seeds whatever it needs (a user
 * record in Firebase, preferences, favourite channels, extra server JSON), launches through Host
 * and asserts on views, toasts, dialogs and the intents started. Server answers come from
 * ApiServer.data(), a static JSON tree that tests edit in place and restore in finally blocks, and
 * from ApiServer.fail, which makes one endpoint answer with an HTTP status until it is reset with
 * fail(null, 0). Because that JSON and the fail setting outlive a test, every change must be
 * undone before the test ends. The private helpers at the bottom rerun MainService's version
 * check, launch against a failing endpoint, and dig RecyclerViews and icons out of the tab
 * fragments.
 */
package com.velderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import DataBase.DBChannels;
import fragments.GeneralFragment;
import fragments.LiveStreamFragment;
import fragments.RecommendedFragment;
import fragments.SongsFragment;
import fragments.ToraFragment;
import items.ChannelItem;
import items.LiveStreamItem;
import items.UserItem;
import items.VideoItem;
import services.ChannelService;
import services.MainService;
import services.RecommendedService;
import stubserver.ApiServer;
import stubserver.MailServer;
import utils.GetDeviceInfo;
import utils.SharedPref;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        Host.startStandIns();
        // Clearing the whole database root means a test sees a user record only if it calls
        // Host.seedUser, so the drawer header falls back to the launcher icon by default.
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    @Test
    public void appStartsToItsMainScreen() throws Exception {
        // The true argument answers the startup permission request with a grant;
        // refusedPermissionShowsTheBlockingDialog passes false to take the other path.
        Activity activity = Host.launch(true).get();

        assertFalse(activity.findViewById(R.id.loadingContainer).isShown());
        assertTrue(activity.findViewById(R.id.parent_view).isShown());
        assertEquals(5, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                activity.findViewById(R.id.navigation)).getMenu().size());
        // RecommendedService and ChannelService filled the home feed and the three channel tabs
        assertEquals(1 + 8, rv(activity, RecommendedFragment.class, R.id.rvRecommended).getAdapter().getItemCount());
        // In the feed count 1 + 8 above, the first row is the favourite-channels strip (see the
        // feed test) and the rest are videos; the channel tabs have one row per channel.
        assertEquals(3, rv(activity, ToraFragment.class, R.id.rvChannels).getAdapter().getItemCount());
        assertEquals(3, rv(activity, SongsFragment.class, R.id.rvChannels).getAdapter().getItemCount());
        assertEquals(2, rv(activity, GeneralFragment.class, R.id.rvChannels).getAdapter().getItemCount());
        // no user record: the drawer header keeps the launcher icon
        assertEquals(R.mipmap.ic_launcher, icon(activity));
        // MainService stored the server's version tokens
        assertEquals("9", PreferenceManager.getDefaultSharedPreferences(activity).getString("newSearchChannels", null));
    }

    @Test
    public void drawerHeaderShowsTheUserAndTheCrownOnlyForAnUnexpiredVip() throws Exception {
        UserItem rachel = Host.user("רחל", "female", 300);
        rachel.setVip(true);
        // Marked VIP one day ago, well inside the membership, so the header must show the crown.
        rachel.setVipAt(System.currentTimeMillis() - Host.DAY);
        Host.seedUser(rachel);
        ActivityController<Activity> first = Host.launch(true);
        assertEquals("רחל", Host.text(first.get(), R.id.tvUserName));
        assertEquals(R.drawable.crown, icon(first.get()));
        // The first activity is torn down before the record is rewritten, so the next launch reads
        // the changed record afresh rather than reusing this screen.
        first.pause().stop().destroy();

        // seven months after becoming VIP the membership has run out
        rachel.setVipAt(System.currentTimeMillis() - 210 * Host.DAY);
        // Seeding again overwrites the same user record with the older VIP time; the name still
        // shows but the crown must not.
        Host.seedUser(rachel);
        Activity activity = Host.launch(true).get();
        assertEquals(R.mipmap.ic_launcher, icon(activity));
        assertEquals("רחל", Host.text(activity, R.id.tvUserName));
    }

    @Test
    public void userRecordIsReadByTheAccountKeyWithoutASerialAndMovedToTheSerial() throws Exception {
        // The account key is taken from the fbMail preference, and the record is written under
        // Users/<account>/<device name> rather than under a serial.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("fbMail", "rachel-mail-example").commit();
        String byAccount = "Users/rachel-mail-example/" + GetDeviceInfo.getDeviceName();
        FirebaseDatabase.getInstance().getReference().child(byAccount).setValue(Host.user("רחל", "female", 300));
        // a device that reports no serial number
        assertEquals("רחל", Host.text(Host.launch(true, "unknown").get(), R.id.tvUserName));

        // This launch uses Host's default serial: the app still finds the record by account key,
        // moves it to Users/<serial> and deletes the old path, which the two reads below confirm.
        Activity activity = Host.launch(true).get();
        assertEquals("רחל", Host.text(activity, R.id.tvUserName));
        assertFalse(Host.read(byAccount).exists());
        assertTrue(Host.read("Users/" + Host.SERIAL).exists());
    }

    @Test
    public void refusedPermissionShowsTheBlockingDialog() throws Exception {
        Activity activity = Host.launch(false).get();
        // Lets the queued dialog appear before the screen text is read.
        Host.idle();
        assertTrue(activity.findViewById(R.id.loadingContainer).isShown());
        assertTrue(Host.screen(activity).contains("יש לאשר את ההרשאה בכדי להמשיך"));
        Host.press(DialogInterface.BUTTON_POSITIVE); // "אישור" asks again
        // Refusing a second time brings the dialog back; its negative button then finishes the
        // activity.
        Host.answerPermission(activity, false);
        Host.press(DialogInterface.BUTTON_NEGATIVE); // "צא"
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorsOnTheVersionTokensLeaveTheHomeFeedsNoResultsViewAndAreMailed() throws Exception {
        // the server answers the version tokens with an SQL error
        JsonArray tokens = ApiServer.data().getAsJsonArray("tokens");
        // Index 0 of the token array is the entry the version check reads here; the finally
        // restores it to "12" even if the launch throws, since the JSON is shared with later
        // tests.
        tokens.set(0, JsonParser.parseString("\"SQLSTATE[HY000] [2002] Connection refused\""));
        ActivityController<Activity> first;
        try {
            first = Host.launch(true);
        } finally {
            tokens.set(0, JsonParser.parseString("\"12\""));
        }
        // feedFailed also checks that the feed's no-results view is shown; the subject prefix
        // tells an SQL error text apart from an HTTP failure.
        assertTrue(feedFailed(first.get()).getSubject().startsWith("recommended sql error"));
        first.pause().stop().destroy();

        // or with an HTTP error, whose status the report gives
        jakarta.mail.Message report = feedFailed(launchFailing("all/getTableTokens", 503));
        assertTrue(report.getSubject().startsWith("recommended connection error"));
        // For an HTTP failure the mailed body is just the status code, here 503.
        assertEquals("503", report.getContent().toString().trim());
    }

    @Test
    public void failedSongsListShowsTheSongsTabsNoResultsViewOnly() throws Exception {
        // Only the songs endpoint fails, so the Torah tab must still fill while the songs tab
        // alone shows its no-results view.
        Activity activity = launchFailing("songs/get", 500);
        View toraNoResults = Host.fragment(activity, ToraFragment.class).getView().findViewById(R.id.noChannelResults);
        View songsNoResults = Host.fragment(activity, SongsFragment.class).getView().findViewById(R.id.noChannelResults);
        activity.findViewById(R.id.tab_music).performClick();
        Host.settle();
        assertTrue(songsNoResults.isShown());
        // GONE, not merely hidden by an inactive tab, proves the songs failure did not touch the
        // Torah tab's view.
        assertEquals(View.GONE, toraNoResults.getVisibility());
        activity.findViewById(R.id.tab_tora).performClick();
        Host.settle();
        assertFalse(toraNoResults.isShown());
        assertEquals(3, rv(activity, ToraFragment.class, R.id.rvChannels).getAdapter().getItemCount());
    }

    @Test
    public void channelServiceAnswersEachQueuedRequestAfresh() throws Exception {
        SharedPref.init(Host.app());
        // Stores the same channel token value that MainService stores after a launch (see the
        // first test), so the service runs as it would after startup.
        SharedPref.putString("newSearchChannels", "9");
        IntentService service = Robolectric.buildIntentService(ChannelService.class).create().get();
        ApiServer.fail("songs/get", 500);
        Intent first;
        try {
            // Host.handle runs the intent through the service and returns the Intent it answers
            // with for ACTION_CHANNELS; the finally clears the failure before the second request.
            first = Host.handle(service, new Intent(), ChannelService.ACTION_CHANNELS);
        } finally {
            ApiServer.fail(null, 0);
        }
        assertTrue(first.getBooleanExtra(ChannelService.ACTION_SONGS_ERROR, false));
        int tora = ((List<?>) first.getSerializableExtra(ChannelService.ACTION_TORA_CHANNELS)).size();
        Intent second = Host.handle(service, new Intent(), ChannelService.ACTION_CHANNELS);
        // The default is true, so a missing extra fails this check instead of passing it.
        assertFalse(second.getBooleanExtra(ChannelService.ACTION_SONGS_ERROR, true));
        assertEquals(3, ((List<?>) second.getSerializableExtra(ChannelService.ACTION_SONGS_CHANNELS)).size());
        // The Torah list is the same size both times, so the retry rebuilds every list rather than
        // only the one that failed.
        assertEquals(tora, ((List<?>) second.getSerializableExtra(ChannelService.ACTION_TORA_CHANNELS)).size());
    }

    @Test
    public void homeFeedServiceFetchesMissingChannelsAndReportsAFailedPage() throws Exception {
        SharedPref.init(Host.app());
        IntentService service = Robolectric.buildIntentService(RecommendedService.class).create().get();
        try {
            // the channels fetch fails, so no channel list is stored: asked again, then no videos
            ApiServer.fail("recommendedChannels/get", 500);
            // With no channel list stored, the service asks for the channels again, gets the
            // failure again and answers with no more results instead of an error.
            assertTrue(Host.handle(service, new Intent(), RecommendedService.ACTION_RECOMMENDED)
                    .getBooleanExtra(RecommendedService.ACTION_NO_MORE_RESULTS, false));
            // the videos request fails: the feed hears of it
            ApiServer.fail("videos/getBoth", 503);
            Intent failed = Host.handle(service, new Intent(), RecommendedService.ACTION_RECOMMENDED);
            assertTrue(failed.getBooleanExtra(MainService.ACTION_ERROR, false));
            // The status is passed on in ACTION_CONNECTION_ERROR; the default 0 makes a missing
            // extra fail the check.
            assertEquals(503, failed.getIntExtra(MainService.ACTION_CONNECTION_ERROR, 0));
        } finally {
            ApiServer.fail(null, 0);
        }
    }

    @Test
    public void homeFeedShowsFavouritesFirstLoadsTheNextPageAndOpensAVideo() throws Exception {
        JsonArray videos = ApiServer.data().getAsJsonArray("videos");
        int count = videos.size();
        // Four more videos on a general channel, with distinct ids and publication times, take the
        // feed from eight to twelve; the finally trims the array back to its old size.
        for (int i = 0; i < 4; i++)
            videos.add(JsonParser.parseString("{\"videoId\":\"vidG1x" + i + "\",\"channelId\":\"chGenr1\",\"title\":\"סרטון "
                    + i + "\",\"publishedAt\":\"2023-01-0" + (i + 1) + "T10:00:00Z\",\"mDuration\":\"0:05:00\",\"vip\":0,\"wl\":0}"));
        Activity activity;
        try {
            DBChannels favorites = new DBChannels(Host.app());
            favorites.add(new ChannelItem("שיעורי פרשת השבוע", "chTora1", "", "4", "parasha", 0));
            // Added second, so it is newer: the strip lists newest first, which puts chSong1 at
            // position 0.
            favorites.add(new ChannelItem("סינגלים חדשים", "chSong1", "", "2", "single", 0));
            activity = Host.launch(true).get();
            // Called only to empty Host's record of started activities, so later checks see only
            // intents this test causes.
            Host.startedActivities();
            RecyclerView feed = rv(activity, RecommendedFragment.class, R.id.rvRecommended);
            // Twelve videos but only ten rows: the first page holds ten, and the other two arrive
            // with the next page.
            assertEquals(1 + 10, feed.getAdapter().getItemCount());

            // row 0: the favourite channels, newest first; a tap opens the channel in the player
            RecyclerView strip = feed.getChildAt(0).findViewById(R.id.inner_horizontal_recyclerView);
            assertEquals(2, strip.getAdapter().getItemCount());
            strip.getChildAt(0).findViewById(R.id.ivFavoriteChannel).performClick();
            Intent channel = Host.lastStarted();
            assertEquals("channel", channel.getStringExtra("clickType"));
            assertEquals("chSong1", channel.getStringExtra("channelId"));
            // a long press asks to remove it, and only that
            Host.longPress(strip.getChildAt(1).findViewById(R.id.ivFavoriteChannel));
            // The dialog names the channel at strip position 1, the older favourite, so the long
            // press acted on that item alone.
            assertTrue(Host.screen(activity).contains("האם אתה בטוח שברצונך להסיר את שיעורי פרשת השבוע מהמועדפים?"));
            Host.press(DialogInterface.BUTTON_POSITIVE);
            Host.settle();
            // Confirming the removal must not also count as a tap that opens the channel.
            assertTrue(Host.startedActivities().isEmpty());
            strip = feed.getChildAt(0).findViewById(R.id.inner_horizontal_recyclerView);
            assertEquals(1, strip.getAdapter().getItemCount());

            // scrolling to the end loads the next page, then there are no more
            feed.scrollBy(0, 100000);
            Host.settle();
            // 10 + 2 = 12 videos plus the strip row.
            assertEquals(1 + 12, feed.getAdapter().getItemCount());
            // A second scroll to the end finds no further page: the feed toasts and keeps 1 + 12
            // rows.
            feed.scrollBy(0, 100000);
            Host.settle();
            assertEquals("אין סרטונים נוספים", ShadowToast.getTextOfLatestToast());
            assertEquals(1 + 12, feed.getAdapter().getItemCount());

            // The last row is the oldest video; its title is compared with the VideoItem the
            // player receives.
            View last = feed.getChildAt(feed.getChildCount() - 1);
            String title = ((TextView) last.findViewById(R.id.tvTitle)).getText().toString();
            last.performClick();
            Intent single = Host.lastStarted();
            assertEquals("single", single.getStringExtra("clickType"));
            assertEquals(title, ((VideoItem) single.getSerializableExtra("videoItem")).getTitle());
        } finally {
            while (videos.size() > count) videos.remove(count);
        }
    }

    @Test
    public void homeFeedAsksForTheNextPageAgainAfterAnErrorReport() throws Exception {
        Activity activity = Host.launch(true).get();
        RecyclerView feed = rv(activity, RecommendedFragment.class, R.id.rvRecommended);
        // the next page's request fails, then so does the version check that follows
        ApiServer.fail("videos/getBoth", 500);
        feed.scrollBy(0, 100000);
        Host.settle();
        ApiServer.fail("all/getTableTokens", 503);
        try {
            checkVersions();
        } finally {
            ApiServer.fail(null, 0);
        }
        // The list already sits at its end, so it scrolls back a little and down again for the
        // feed to see a new arrival at the end and ask for the page once more.
        feed.scrollBy(0, -100);
        feed.scrollBy(0, 100000);
        Host.settle();
        // The no-more-videos toast proves that after both failures the feed still asked again,
        // rather than staying stuck.
        assertTrue(ShadowToast.showedToast("אין סרטונים נוספים"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sevenInchTabletTakesAFavouriteAddedBeforeTheFeedLoads() throws Exception {
        // The sw600dp qualifier selects the tablet layout, whose feed has a separate favourites
        // list, rvTabletFavorites; the video failure keeps the feed from loading before the
        // favourite is added.
        Activity activity = launchFailing("videos/getBoth", 500);
        activity.findViewById(R.id.tab_tora).performClick();
        Host.settle();
        rv(activity, ToraFragment.class, R.id.rvChannels).getChildAt(0).findViewById(R.id.addToFavoriteLL).performClick();
        assertEquals("הערוץ נוסף למועדפים", ShadowToast.getTextOfLatestToast());
        // Rerunning the version check reloads the feed, which must pick up the favourite added
        // while it had not loaded.
        checkVersions();
        assertEquals(1, rv(activity, RecommendedFragment.class, R.id.rvTabletFavorites).getAdapter().getItemCount());
    }

    @Test
    public void channelTabsTakeListsAfterTheirViewsAreRecreated() throws Exception {
        Activity activity = Host.launch(true).get();
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment[] tabs = {Host.fragment(activity, ToraFragment.class), Host.fragment(activity, SongsFragment.class),
                Host.fragment(activity, GeneralFragment.class)};
        // the views are gone (as on the back stack) while new lists arrive, then come back
        for (Fragment tab : tabs) fm.beginTransaction().detach(tab).commitNow();
        checkVersions();
        for (Fragment tab : tabs) fm.beginTransaction().attach(tab).commitNow();
        // After the views come back, a second check must fill the new RecyclerViews; the counts
        // below match a fresh launch.
        checkVersions();
        assertEquals(3, rv(activity, ToraFragment.class, R.id.rvChannels).getAdapter().getItemCount());
        assertEquals(3, rv(activity, SongsFragment.class, R.id.rvChannels).getAdapter().getItemCount());
        assertEquals(2, rv(activity, GeneralFragment.class, R.id.rvChannels).getAdapter().getItemCount());
        // The General tab's header row has three categories.
        assertEquals(3, rv(activity, GeneralFragment.class, R.id.rvHeaderGeneral).getAdapter().getItemCount());
    }

    @Test
    public void channelTabsListSortedChannelsWithFavouritesRemovalAndFastScroll() throws Exception {
        JsonArray channels = ApiServer.data().getAsJsonArray("channels");
        int count = channels.size();
        // Four titles that all start with the last letter of the alphabet, so name sorting puts
        // them after the server's Torah channels.
        String[] more = {"תהלים", "תניא", "תפילה", "תשובה"};
        for (int i = 0; i < more.length; i++)
            channels.add(JsonParser.parseString("{\"channelId\":\"chTx" + i + "\",\"title\":\"" + more[i]
                    + "\",\"list\":\"tora\",\"mCategory\":\"tora\",\"isVip\":0}"));
        try {
            // sortBy "name" makes the tabs list channels alphabetically; the user is seeded
            // because the glatt-filtering offer further down is only made to a registered user.
            PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("sortBy", "name").commit();
            Host.seedUser(Host.user("משה", "male", 300));
            Activity activity = Host.launch(true).get();
            Host.startedActivities();

            activity.findViewById(R.id.tab_music).performClick();
            Host.settle();
            assertEquals(List.of("אלבומים", "ניגוני חסידות", "סינגלים חדשים"),
                    Host.titles(rv(activity, SongsFragment.class, R.id.rvChannels)));
            activity.findViewById(R.id.tab_tora).performClick();
            Host.settle();
            RecyclerView tora = rv(activity, ToraFragment.class, R.id.rvChannels);
            // Hebrew letters sort ה, מ, ש, ת, so the first added channel follows the three server
            // channels.
            assertEquals(List.of("הלכה יומית", "מוסר והשקפה", "שיעורי פרשת השבוע", "תהלים"), Host.titles(tora).subList(0, 4));

            // the heart adds and removes favourites, and the home feed's strip follows
            tora.getChildAt(0).findViewById(R.id.addToFavoriteLL).performClick();
            tora.getChildAt(2).findViewById(R.id.addToFavoriteLL).performClick();
            // Positions 0 and 2 are added, then position 0 is tapped again and removed, leaving
            // only the channel at position 2, chTora1.
            tora.getChildAt(0).findViewById(R.id.addToFavoriteLL).performClick();
            assertEquals("הערוץ הוסר מהמועדפים", ShadowToast.getTextOfLatestToast());
            activity.findViewById(R.id.tab_recommended).performClick();
            Host.settle();
            RecyclerView strip = rv(activity, RecommendedFragment.class, R.id.rvRecommended).getChildAt(0)
                    .findViewById(R.id.inner_horizontal_recyclerView);
            assertEquals(1, strip.getAdapter().getItemCount());
            strip.getChildAt(0).findViewById(R.id.ivFavoriteChannel).performClick();
            // The one favourite left is the channel at tab position 2, which confirms which heart
            // toggle stuck.
            assertEquals("chTora1", Host.lastStarted().getStringExtra("channelId"));

            // a long press removes a channel (blacklist) and opens nothing
            activity.findViewById(R.id.tab_tora).performClick();
            Host.settle();
            // Position 1 is the second title in sorted order, whose id chTora3 must then appear in
            // the blacklist preference.
            Host.longPress(tora.getChildAt(1));
            assertTrue(Host.screen(activity).contains("הסרת ערוץ"));
            Host.press(DialogInterface.BUTTON_POSITIVE);
            Host.settle();
            assertEquals(List.of("הלכה יומית", "שיעורי פרשת השבוע"), Host.titles(tora).subList(0, 2));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("myChannelBlackList", "").contains("chTora3"));
            assertTrue(Host.startedActivities().isEmpty());
            // after that first removal a registered user is offered glatt filtering instead
            Host.longPress(tora.getChildAt(0));
            assertTrue(Host.screen(activity).contains("האם תרצה לבחור בסינון גלאט?"));
            Host.press(DialogInterface.BUTTON_POSITIVE);
            List<Intent> started = Host.startedActivities();
            assertEquals(1, started.size());
            Intent settings = started.get(0);
            assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
            assertTrue(settings.getBooleanExtra("makeMeGlatt", false));

            // a tap opens the channel in the player
            tora.getChildAt(1).performClick();
            Intent player = Host.lastStarted();
            assertEquals(StablePlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals("channel", player.getStringExtra("clickType"));
            assertEquals("chTora1", ((ChannelItem) player.getSerializableExtra("channelItem")).getChannelId());

            // the fast scroller: dragging its handle to the bottom shows the last rows
            View scroller = Host.fragment(activity, ToraFragment.class).getView().findViewById(R.id.fastscroll);
            // Host.drag grips the scroller 8 px in from its right edge and drags from the top to
            // its full height; the last adapter row must then be visible.
            Host.drag(scroller, scroller.getWidth() - 8, 0, scroller.getHeight());
            assertEquals(tora.getAdapter().getItemCount() - 1, ((LinearLayoutManager) tora.getLayoutManager()).findLastVisibleItemPosition());

            // the General tab's header categories open CategoryActivity
            activity.findViewById(R.id.tab_general).performClick();
            Host.settle();
            assertTrue(Host.screen(activity).contains("מתכונים"));
            RecyclerView header = Host.fragment(activity, GeneralFragment.class).getView().findViewById(R.id.rvHeaderGeneral);
            // Header position 1 is the recipes category, whose title is passed on as EXTRA_TITLE.
            header.getChildAt(1).performClick();
            Intent category = Host.lastStarted();
            assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
            assertEquals("recipes", category.getStringExtra("category"));
            assertEquals("מתכונים", category.getStringExtra(Intent.EXTRA_TITLE));
        } finally {
            while (channels.size() > count) channels.remove(count);
        }
    }

    @Test
    public void liveTabOpensEachKindOfStreamAndRefreshesOnReturn() throws Exception {
        // The fifth live stream starts off air; the finally sets isActive back to 0 since the JSON
        // is shared.
        JsonObject offAir = ApiServer.data().getAsJsonArray("liveStreams").get(4).getAsJsonObject();
        try {
            Activity activity = Host.launch(true).get();
            Host.startedActivities();
            activity.findViewById(R.id.tab_livestream).performClick();
            Host.settle();
            RecyclerView live = rv(activity, LiveStreamFragment.class, R.id.rvLiveStream);
            assertEquals(5, live.getAdapter().getItemCount());

            Host.row(live, 0).performClick();
            Host.row(live, 1).performClick();
            // Row 2 is skipped; row 4 is off air, so its tap only shows a toast and starts
            // nothing.
            Host.row(live, 3).performClick();
            Host.row(live, 4).performClick();
            assertEquals("השידור אינו זמין כרגע, נא לנסות מאוחר יותר", ShadowToast.getTextOfLatestToast());
            // startedActivities lists the newest first, as the drawer test's order also shows:
            // get(0) is the row-3 stream, get(2) the row-0 one.
            List<Intent> started = Host.startedActivities();
            assertEquals(3, started.size());
            assertEquals(VideoStream.class.getName(), started.get(2).getComponent().getClassName());
            assertTrue(started.get(2).getStringExtra("videoUrl").endsWith("/playlist.m3u8"));
            assertEquals("https://media.example/live/kotel-plaza.m3u8", started.get(1).getStringExtra("videoUrl"));
            assertEquals(YoutubeStream.class.getName(), started.get(0).getComponent().getClassName());
            assertEquals("liveT1live1", ((LiveStreamItem) started.get(0).getSerializableExtra("liveStreamItem")).getVideoId());

            // meanwhile the last stream went on air: leaving a stream fetches the list again
            offAir.addProperty("isActive", 1);
            // Starting and then destroying a stream activity stands for returning from it, which
            // makes the tab fetch the list again and show the new isActive value.
            Host.start(started.get(1)).pause().stop().destroy();
            Host.settle();
            assertEquals(View.VISIBLE, Host.row(live, 4).findViewById(R.id.tvOnTheAir).getVisibility());
            offAir.addProperty("isActive", 0);
            Host.start(started.get(0)).pause().stop().destroy();
            Host.settle();
            assertEquals(View.GONE, Host.row(live, 4).findViewById(R.id.tvOnTheAir).getVisibility());
        } finally {
            offAir.addProperty("isActive", 0);
        }
    }

    @Test
    public void drawerSwapsSubmenusAndOpensItsScreens() throws Exception {
        Activity activity = Host.launch(true).get();
        Host.startedActivities();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView side = activity.findViewById(R.id.sideNavigation);

        activity.findViewById(R.id.ivHamburger).performClick();
        // The drawer slides open over animated frames, so frames must run before isDrawerOpen
        // reports true.
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        Host.drawer(activity, R.id.nav_tora);
        assertEquals("פרשת השבוע", side.getMenu().getItem(0).getTitle().toString());
        // Back inside a submenu restores the top menu and leaves the drawer open.
        activity.onBackPressed();
        assertEquals("קטגוריות תורה", side.getMenu().getItem(0).getTitle().toString());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Choosing a category in the songs submenu starts CategoryActivity and closes the drawer.
        Host.drawer(activity, R.id.nav_songs, R.id.nav_single);
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Intent category = Host.lastStarted();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("single", category.getStringExtra("category"));
        assertEquals("סינגלים", category.getStringExtra(Intent.EXTRA_TITLE));

        activity.findViewById(R.id.ivHamburger).performClick();
        frames(activity);
        // Back with the top menu showing; the share, contact and settings items are then tapped in
        // turn.
        activity.onBackPressed();
        Host.drawer(activity, R.id.nav_share, R.id.nav_send, R.id.nav_settings);
        List<Intent> started = Host.startedActivities();
        assertEquals(Intent.ACTION_SEND, started.get(2).getAction());
        assertEquals("text/plain", started.get(2).getType());
        assertTrue(started.get(2).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://videoapp.example/download.php"));
        assertEquals(ContactActivity.class.getName(), started.get(1).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), started.get(0).getComponent().getClassName());
        // Opening settings also finishes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void womensAreaOpensOnlyForARegisteredWoman() throws Exception {
        Host.seedUser(Host.user("משה", "male", 300));
        ActivityController<Activity> man = Host.launch(true);
        // The signed-in man gets a dialog with a single neutral exit button instead of the area.
        Host.drawer(man.get(), R.id.nav_tora, R.id.nav_rabaniut);
        Host.idle();
        assertTrue(Host.screen(man.get()).contains("אזור נשים"));
        assertEquals("צא", Host.dialogButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        Host.press(DialogInterface.BUTTON_NEUTRAL);
        man.pause().stop().destroy();

        // Without a user record the same dialog offers exit on the negative button and sign-up on
        // the neutral one.
        FirebaseDatabase.getInstance().getReference().removeValue();
        Activity activity = Host.launch(true).get();
        Host.startedActivities();
        Host.drawer(activity, R.id.nav_tora, R.id.nav_rabaniut);
        assertEquals("צא", Host.dialogButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Host.startedActivities().isEmpty());
        Host.drawer(activity, R.id.nav_rabaniut);
        Host.press(DialogInterface.BUTTON_NEUTRAL); // "הרשמה"
        Intent signUp = Host.lastStarted();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());

        // the sign-up screen records a woman and answers OK: the app checks the user again
        Host.seedUser(Host.user("רחל", "female", 300));
        // Returning RESULT_OK from the sign-up screen makes the app read the user again, so the
        // women's-area item now opens the category.
        shadowOf(activity).receiveResult(signUp, Activity.RESULT_OK, null);
        Host.settle();
        Host.drawer(activity, R.id.nav_tora, R.id.nav_rabaniut);
        assertEquals("rabaniut", Host.lastStarted().getStringExtra("category"));
    }

    /** Runs the version check again, as a change of the user's state does; it refreshes the feed and the lists. */
    private static void checkVersions() {
        // Starts MainService directly; settle runs it and delivers its broadcasts to the screen
        // before the caller asserts.
        Host.app().startService(new Intent(Host.app(), MainService.class));
        Host.settle();
    }

    /** Launches while the server answers that endpoint with that HTTP error status. */
    private static Activity launchFailing(String endpoint, int status) throws Exception {
        // The finally resets the failure even if the launch throws, so it cannot leak into later
        // launches.
        ApiServer.fail(endpoint, status);
        try {
            return Host.launch(true).get();
        } finally {
            ApiServer.fail(null, 0);
        }
    }

    /** Checks that the home feed shows its no-results view; returns the bug report the fragment mailed last. */
    private static jakarta.mail.Message feedFailed(Activity activity) {
        assertTrue(Host.fragment(activity, RecommendedFragment.class).getView().findViewById(R.id.noChannelResults).isShown());
        jakarta.mail.Message[] mails = MailServer.greenMail().getReceivedMessages();
        // The last message is the newest one; an empty inbox throws here instead of returning
        // null.
        return mails[mails.length - 1];
    }

    private static RecyclerView rv(Activity activity, Class<? extends Fragment> cls, int id) {
        // Looks the id up inside the fragment's own view, since all three channel tabs reuse
        // R.id.rvChannels.
        return Host.fragment(activity, cls).getView().findViewById(id);
    }

    private static int icon(Activity activity) {
        // Robolectric records the resource a drawable was made from, which tells the crown apart
        // from the launcher icon.
        return shadowOf(((ImageView) activity.findViewById(R.id.ivKtIcon)).getDrawable()).getCreatedFromResId();
    }

    /** The display's part: draws frames while time passes, which moves the drawer's slide. */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // One bitmap the size of the window serves as the canvas for all thirty frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            Host.idle();
            root.draw(canvas);
        }
    }
}
