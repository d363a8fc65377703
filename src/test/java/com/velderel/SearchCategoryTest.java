package com.velderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import DataBase.DBChannels;
import adapters.SearchAdapter;
import fragments.SongsFragment;
import fragments.ToraFragment;
import items.ChannelItem;
import items.UserItem;
import items.VideoItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import stubserver.ApiServer;
import utils.SharedPref;

/** Search (SearchActivity), category (CategoryActivity) and the channel tabs' fast scroller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchCategoryTest.AsyncFilter.class)
public class SearchCategoryTest {

    /**
     * Deep copy of the server data taken before each test; restore writes its top-level members
     * back over the live data.
     */
    private JsonObject saved;

    @Before
    public void setUp() {
        Host.startStandIns();
        // A deep copy is needed because tests append to nested arrays in place
        // (getAsJsonArray("videos").add), which a shallow copy would share.
        saved = ApiServer.data().deepCopy();
        // Clears everything under the database root, so no records written by an earlier test are
        // seen.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // These are static fields, and static state outlives a single activity, so each test
        // resets them before opening search.
        SearchActivity.searchResults = new ArrayList<>();
        SearchAdapter.isChannelRemoved = false;
    }

    @After
    public void restore() {
        // Turns off any endpoint failure a test forced with fail(path, 500), in case the test
        // ended before turning it off itself.
        ApiServer.fail(null, 0);
        // add replaces each saved top-level member whole, so entries a test appended to "videos"
        // or "channels" are dropped.
        saved.entrySet().forEach(e -> ApiServer.data().add(e.getKey(), e.getValue()));
    }

    @Test
    public void searchFiltersChannelsFindsVideosAndOpensThePlayer() throws Exception {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity main = Host.start(launcher).get();
        Host.tap(main.findViewById(R.id.etSearch), 5, 5); // before the channel list is cached
        // Tapping search before the first data load only shows the loading toast and starts no
        // search screen.
        assertTrue(ShadowToast.showedToast("טוען נתונים..."));
        assertNull(Host.lastStarted(SearchActivity.class));
        // Only after the permission answer and a settle does the next tap, inside openSearch, open
        // the search screen.
        Host.answerPermission(main, true);
        Host.settle();
        SearchActivity search = openSearch(main);

        // The typed words appear in the channel title in the other order, so the match is not one
        // substring of the whole typed text.
        type(search, "השבוע שיעורי");
        assertEquals(List.of("שיעורי פרשת השבוע"), titles(search, R.id.rvSearch));
        // A channel row starts the player with clickType "channel" and that ChannelItem.
        Host.row(search.findViewById(R.id.rvSearch), "שיעורי פרשת השבוע").performClick();
        Intent player = Host.lastStarted(StablePlayerActivity.class);
        assertEquals("channel", player.getStringExtra("clickType"));
        assertEquals("chTora1", ((ChannelItem) player.getSerializableExtra("channelItem")).getChannelId());

        // Women-only (wl) videos stay on the server, VIP ones are dropped for a user who is not VIP.
        ime(search, "שיעור");
        // This is the default order; the date-order test expects exactly this list reversed once
        // oldest-first is chosen.
        List<String> found = List.of("פרשת וירא - שיעור", "פרשת לך לך - שיעור", "פרשת נח - שיעור",
                "פרשת בראשית - שיעור", "שיעור מוסר - ענווה");
        assertEquals(found, titles(search, R.id.rvVideos));
        // After a keyboard search the channel list is hidden and only the video results show.
        assertFalse(search.findViewById(R.id.rvSearch).isShown());
        Host.row(search.findViewById(R.id.rvVideos), "פרשת נח - שיעור").performClick();
        player = Host.lastStarted(StablePlayerActivity.class);
        assertEquals("search", player.getStringExtra("clickType"));
        assertEquals("vidT1b", ((VideoItem) player.getSerializableExtra("videoItem")).getVideoId());
        // The player gets all five found videos in searchResults, not only the tapped one.
        assertEquals(5, ((List<?>) player.getSerializableExtra("searchResults")).size());

        // ivClear empties the field and goes back from video results to the channel list; 11 is
        // the number of channel rows the stub data gives for an empty query.
        search.findViewById(R.id.ivClear).performClick();
        Host.settle();
        assertEquals("", ((EditText) search.findViewById(R.id.etSearch)).getText().toString());
        assertFalse(search.findViewById(R.id.rvVideos).isShown());
        assertTrue(search.findViewById(R.id.rvSearch).isShown());
        assertEquals(11, ((RecyclerView) search.findViewById(R.id.rvSearch)).getAdapter().getItemCount());
    }

    @Test
    public void searchNeedsThreeLettersAndOffersMoreResultsWhenNoChannelMatches() throws Exception {
        SearchActivity search = openSearch(Host.launch(true).get());
        // An empty keyboard search shows a toast and runs no search.
        ime(search, "");
        assertTrue(ShadowToast.showedToast("החיפוש ריק"));
        // Two letters give the no-results toast and no video list, as the test name says search
        // needs three letters.
        ime(search, "של");
        assertTrue(ShadowToast.showedToast("אין תוצאות"));
        assertFalse(search.findViewById(R.id.rvVideos).isShown());

        // No channel matches this word, so the channel list hides and only btnMoreResults leads on
        // to a video search.
        type(search, "בישול");
        assertFalse(search.findViewById(R.id.rvSearch).isShown());
        search.findViewById(R.id.btnMoreResults).performClick();
        Host.settle();
        assertEquals(List.of("הלכות שבת - בישול"), titles(search, R.id.rvVideos));

        // A query that finds nothing shows tvNoResults instead of the video list.
        ime(search, "אין כזה");
        assertTrue(search.findViewById(R.id.tvNoResults).isShown());
        assertFalse(search.findViewById(R.id.rvVideos).isShown());
    }

    @Test
    public void searchOptionsChooseCategoryAndDateOrder() throws Exception {
        SearchActivity search = openSearch(Host.launch(true).get());
        List<String> tora = List.of("הלכה יומית", "מוסר והשקפה", "שיעורי פרשת השבוע");
        // Live filtering works on a single letter; the search needs three letters only for the
        // keyboard action.
        type(search, "ה");
        assertTrue(titles(search, R.id.rvSearch).contains("בית ומשפחה"));

        search.findViewById(R.id.ivSearchOptions).performClick();
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerCategory)).setSelection(1); // רבנים
        ((Spinner) dialog.findViewById(R.id.spinnerVideoDate)).setSelection(1); // מהישן לחדש
        // The spinners' selection callbacks run only when the looper runs, so settle comes before
        // Save reads them.
        Host.settle();
        dialog.findViewById(R.id.btnSave).performClick();
        assertFalse(dialog.isShowing());
        // The dialog stores its choices as preferences: the category key and the sort query
        // fragment the video search appends.
        assertEquals("tora", SharedPref.getString("searchCategory", null));
        assertEquals("publishedAt&sortDir=asc", SharedPref.getString("searchVideoDate", null));

        type(search, "ה");
        // Sorted because only the set of channels is checked; the "בית ומשפחה" channel seen before
        // is now filtered out by the category.
        assertEquals(tora, sorted(titles(search, R.id.rvSearch)));
        // With oldest-first chosen the same five videos come back in the reverse of their default
        // order.
        ime(search, "שיעור");
        assertEquals(List.of("שיעור מוסר - ענווה", "פרשת בראשית - שיעור", "פרשת נח - שיעור",
                "פרשת לך לך - שיעור", "פרשת וירא - שיעור"), titles(search, R.id.rvVideos));
    }

    @Test
    public void moreResultsPageInAtTheEndOfTheList() throws Exception {
        // Adds 55 videos (i from 10 to 64) to one channel, each published one day after the last,
        // so a higher i is newer.
        for (int i = 10; i < 65; i++) {
            JsonObject v = new JsonObject();
            v.addProperty("videoId", "vidSeries" + i);
            v.addProperty("channelId", "chTora2");
            v.addProperty("title", "סדרה חלק " + i);
            v.addProperty("publishedAt", java.time.Instant.ofEpochSecond(1672567200L + i * 86400L).toString());
            v.addProperty("mDuration", "0:10:00");
            v.addProperty("vip", 0);
            v.addProperty("wl", 0);
            ApiServer.data().getAsJsonArray("videos").add(v);
        }
        Host.tap(Host.launch(true).get().findViewById(R.id.etSearch), 5, 5);
        ActivityController<Activity> screen = Host.startLast(SearchActivity.class);
        SearchActivity search = (SearchActivity) screen.get();
        ime(search, "סדרה");
        // Counts the Volley cache threads before any further page is asked for; the last line
        // checks paging adds none.
        long queues = volleyQueues();
        RecyclerView videos = search.findViewById(R.id.rvVideos);
        // The first page holds 50 videos, newest first, so part 64 leads; the other 5 are left for
        // a second page.
        assertEquals(50, videos.getAdapter().getItemCount());
        assertEquals("סדרה חלק 64", titles(search, R.id.rvVideos).get(0));

        // A page that fails is shown as an error and asked for again at the next scroll.
        ApiServer.fail("videos/getTitle", 500);
        videos.scrollBy(0, 100000);
        Host.settle();
        assertTrue(ShadowToast.showedToast("לא ניתן להציג את הדף נא לנסות מאוחר יותר"));
        // After the error the scrolling indicator is hidden again.
        assertFalse(search.findViewById(R.id.layoutScrolling).isShown());
        ApiServer.fail(null, 0);
        // Scrolling back and then to the end again is what asks for the failed page a second time.
        videos.scrollBy(0, -200);
        videos.scrollBy(0, 100000);
        Host.settle();
        // 50 from the first page plus the 5 left give 55.
        assertEquals(55, videos.getAdapter().getItemCount());

        // Every page goes to the player, and stays after a return to the screen.
        Host.row(videos, 52).performClick();
        assertEquals(55, ((List<?>) Host.lastStarted(StablePlayerActivity.class).getSerializableExtra("searchResults")).size());
        // A pause and resume keeps the loaded pages rather than reloading the first one.
        screen.pause().resume();
        assertEquals(55, videos.getAdapter().getItemCount());
        // At the end of all 55 a further scroll shows the no-more-results toast and adds nothing.
        videos.scrollBy(0, 100000);
        Host.settle();
        assertTrue(ShadowToast.showedToast("אין תוצאות נוספות"));
        assertEquals(55, videos.getAdapter().getItemCount());
        List<String> last = titles(search, R.id.rvVideos);
        // The oldest video, part 10, is last, since the list runs newest first.
        assertEquals("סדרה חלק 10", last.get(last.size() - 1));
        assertEquals(queues, volleyQueues()); // one request queue for all the pages
    }

    @Test
    public void searchRowHeartAndLongPressActAsOnTheTabs() throws Exception {
        // A registered male user, needed for the glatt offer later in this test.
        Host.seedUser(Host.user("משה", "male", 30));
        // Started through the intent so the controller is kept and the screen can be destroyed at
        // the end.
        ActivityController<Activity> searchScreen = Host.start(openSearchIntent(Host.launch(true).get()));
        SearchActivity search = (SearchActivity) searchScreen.get();
        type(search, "הלכה");
        View row = Host.row(search.findViewById(R.id.rvSearch), "הלכה יומית");

        // The heart toggles the channel in the local DBChannels table: the first tap adds it, the
        // second removes it.
        row.findViewById(R.id.addToFavoriteLL).performClick();
        assertTrue(ShadowToast.showedToast("הערוץ נוסף למועדפים"));
        assertEquals("chTora2", new DBChannels(search).getAll().get(0).getChannelId());
        row.findViewById(R.id.addToFavoriteLL).performClick();
        assertTrue(ShadowToast.showedToast("הערוץ הוסר מהמועדפים"));
        assertTrue(new DBChannels(search).getAll().isEmpty());

        // A long press opens the remove-channel dialog instead of the player.
        Host.longPress(row);
        Host.settle();
        assertNull(Host.lastStarted(StablePlayerActivity.class));
        assertTrue(Host.screen(search).contains("הסרת ערוץ"));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        assertTrue(ShadowToast.showedToast("הערוץ הוסר"));
        // Confirming appends the id with a trailing comma to myChannelBlackList and drops the
        // channel from the cached allChannelsArray.
        assertTrue(SharedPref.getString("myChannelBlackList", "").contains("chTora2,"));
        for (ChannelItem c : SharedPref.getChannelArrayList("allChannelsArray", null))
            assertFalse(c.getChannelId().equals("chTora2"));

        // The second time, a registered user who is not glatt is offered the glatt filter.
        type(search, "מוסר");
        Host.longPress(Host.row(search.findViewById(R.id.rvSearch), "מוסר והשקפה"));
        Host.settle();
        assertTrue(Host.screen(search).contains("סינון גלאט"));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        // Accepting the glatt offer opens SettingsActivity with makeMeGlatt set.
        assertTrue(Host.lastStarted(SettingsActivity.class).getBooleanExtra("makeMeGlatt", false));

        // ivHamburger finishes the search screen.
        search.findViewById(R.id.ivHamburger).performClick();
        assertTrue(search.isFinishing());
        searchScreen.pause().stop().destroy();
        // The first service start still queued after the screen is destroyed is ChannelService.
        assertEquals(services.ChannelService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void categoryFromTheDrawerListsItsChannelsAndClosesOnServerError() throws Exception {
        Activity main = Host.launch(true).get();
        // Picks nav_tora and then nav_parasha in the drawer; the category screen lists only that
        // category's channel.
        Activity category = openCategory(main, R.id.nav_tora, R.id.nav_parasha);
        assertEquals(List.of("שיעורי פרשת השבוע"), titles(category, R.id.rvChannels));
        Host.row(category.findViewById(R.id.rvChannels), "שיעורי פרשת השבוע").performClick();
        Intent player = Host.lastStarted(StablePlayerActivity.class);
        assertEquals("channel", player.getStringExtra("clickType"));
        assertEquals("chTora1", ((ChannelItem) player.getSerializableExtra("channelItem")).getChannelId());

        // When category/get fails the category screen shows the error toast and finishes itself.
        ApiServer.fail("category/get", 500);
        category = openCategory(main, R.id.nav_parasha);
        assertTrue(ShadowToast.showedToast("לא ניתן להציג את הדף נא לנסות מאוחר יותר"));
        assertTrue(category.isFinishing());
    }

    @Test
    public void categoryRulesHideChannelsByUser() throws Exception {
        // Three extra recipe channels: one in the server's womenList, one in glattList, and one in
        // neither that is blacklisted below.
        addChannel("chFoodW", "מטבח לנשים", "womenList");
        addChannel("chFoodG", "מטבח מהיר", "glattList");
        addChannel("chFoodB", "מטבח שהוסר", null);
        UserItem user = Host.user("משה", "male", 30);
        user.setGl(true);
        Host.seedUser(user);
        ActivityController<Activity> mainScreen = Host.launch(true);
        // Set after launch, so the blacklist is read when the category opens, not at start.
        SharedPref.putString("myChannelBlackList", "chFoodB,");

        // A glatt man who is not VIP: no women-only, blacklisted or glatt-listed channel, no VIP recipes, no course or kids.
        assertEquals(List.of("מתכונים לשבת"), titles(openCategory(mainScreen.get(), R.id.nav_general, R.id.nav_food), R.id.rvChannels));
        assertEquals(List.of(), titles(openCategory(mainScreen.get(), R.id.nav_course), R.id.rvChannels));
        assertEquals(List.of(), titles(openCategory(mainScreen.get(), R.id.nav_kids), R.id.rvChannels));

        // A woman who is VIP (and not glatt) sees all but the blacklisted one.
        user.setGender("female");
        user.setGl(false);
        user.setVip(true);
        // VIP since one day ago, so the VIP status is current.
        user.setVipAt(System.currentTimeMillis() - Host.DAY);
        Host.seedUser(user);
        // The first main screen is destroyed before the new user's session is launched.
        mainScreen.pause().stop().destroy();
        Activity main = Host.launch(true).get();
        // Sorted because only which channels show is checked, not their order.
        assertEquals(List.of("המטבח המפנק", "מטבח לנשים", "מטבח מהיר", "מתכונים לשבת"),
                sorted(titles(openCategory(main, R.id.nav_general, R.id.nav_food), R.id.rvChannels)));
        assertEquals(List.of("קורס צילום"), titles(openCategory(main, R.id.nav_course), R.id.rvChannels));
        assertEquals(List.of("סיפורים לילדים"), titles(openCategory(main, R.id.nav_kids), R.id.rvChannels));
    }

    @Test
    public void toraAndSongsTabsScrollByTheFastScroller() throws Exception {
        // 24 extra channels alternate between the tora and songs lists, 12 each, so each tab's
        // list is long enough to scroll.
        for (int i = 0; i < 24; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("channelId", "chMore" + i);
            c.addProperty("title", "ערוץ נוסף " + i);
            c.addProperty("list", i % 2 == 0 ? "tora" : "songs");
            c.addProperty("mCategory", "more");
            c.addProperty("isVip", 0);
            ApiServer.data().getAsJsonArray("channels").add(c);
        }
        Activity main = Host.launch(true).get();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        for (int tab : new int[]{R.id.tab_tora, R.id.tab_music}) {
            navigation.setSelectedItemId(tab);
            Host.settle();
            Class<? extends Fragment> tabFragment = tab == R.id.tab_tora ? ToraFragment.class : SongsFragment.class;
            Fragment shown = Host.fragment(main, tabFragment);
            assertTrue(shown.isVisible());
            View tabView = shown.getView();
            RecyclerView list = tabView.findViewById(R.id.rvChannels);
            ViewGroup scroller = tabView.findViewById(R.id.fastscroll);
            // Each list starts at the top and can still scroll down.
            assertFalse(list.canScrollVertically(-1));
            assertTrue(list.canScrollVertically(1));

            // Child 1 of the fast scroller is taken as its handle; the drag runs from near its top
            // to its full height at the handle's centre x.
            View handle = scroller.getChildAt(1);
            Host.drag(scroller, (handle.getLeft() + handle.getRight()) / 2f, 10, scroller.getHeight());
            Host.settle();
            // After the drag the list is at its end: it can scroll up but no longer down.
            assertFalse(list.canScrollVertically(1));
            assertTrue(list.canScrollVertically(-1));
        }
    }

    /** Android filters on a worker thread and publishes later; Robolectric's own Filter shadow does both at once. */
    @Implements(Filter.class)
    public static class AsyncFilter {
        /**
         * The Filter instance this shadow stands for, filled in by Robolectric.
         */
        @RealObject
        private Filter realObject;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // The @Direct reflector calls Filter's own framework method; a plain call on
            // realObject would come back into this shadow method.
            reflector(FilterReflector.class, realObject).filter(constraint, listener);
        }
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }

    /**
     * Returns the recorded intent without starting it, so the caller can start it and keep the
     * controller.
     */
    private static Intent openSearchIntent(Activity main) {
        Host.tap(main.findViewById(R.id.etSearch), 5, 5);
        return Host.lastStarted(SearchActivity.class);
    }

    /**
     * Starts the search screen that the tap on the main screen's search field asked for.
     */
    private static SearchActivity openSearch(Activity main) throws Exception {
        Host.tap(main.findViewById(R.id.etSearch), 5, 5);
        return (SearchActivity) Host.startLast(SearchActivity.class).get();
    }

    /** Selects the drawer items in turn through the drawer's own listener and opens the category it starts. */
    private static Activity openCategory(Activity main, int... items) throws Exception {
        Host.drawer(main, items);
        return Host.startLast(CategoryActivity.class).get();
    }

    /**
     * Each channel goes to the "category" list with mCategory "recipes"; a non-null list also
     * names a server array the id is appended to, so null leaves it in no such list.
     */
    private static void addChannel(String id, String title, String list) {
        JsonObject c = new JsonObject();
        c.addProperty("channelId", id);
        c.addProperty("title", title);
        c.addProperty("list", "category");
        c.addProperty("mCategory", "recipes");
        c.addProperty("isVip", 0);
        ApiServer.data().getAsJsonArray("channels").add(c);
        if (list != null) ApiServer.data().getAsJsonArray(list).add(id);
    }

    /**
     * Sets the text without the editor action, so only live channel filtering runs.
     */
    private static void type(Activity search, String text) {
        ((EditText) search.findViewById(R.id.etSearch)).setText(text);
        Host.settle();
    }

    /** Types the text and presses the keyboard's search action. */
    private static void ime(Activity search, String text) {
        EditText field = search.findViewById(R.id.etSearch);
        field.setText(text);
        // Sends IME_ACTION_SEARCH to the field's editor action listener as the keyboard's search
        // key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.settle();
    }

    /** The titles (tvTitle) of the rows a shown list shows, top first. */
    private static List<String> titles(Activity activity, int list) {
        RecyclerView rv = activity.findViewById(list);
        // A hidden list gives an empty list, so tests can compare against List.of().
        return rv.isShown() ? Host.titles(rv) : List.of();
    }

    /** How many Volley request queues run (each has one cache thread). */
    private static long volleyQueues() {
        // Counts the live threads that are Volley CacheDispatcher instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.CacheDispatcher).count();
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts by the strings' natural order; the copy leaves the caller's list
        // as it was.
        copy.sort(null);
        return copy;
    }
}
