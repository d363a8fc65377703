/*
 * Tests the MyTube area: the playlists SharedPref keeps under "playlists" and the liked and
 * history lists DBVideos keeps, each reached from the main screen's MyTube button. setUp
 * initialises SharedPref and opens DBVideos before any launch, so tests can seed data first and
 * read it back after acting on the screen. The open helper drains Host's started-activity record
 * and then builds the screen the last tap started; option picks a popup item through its listener;
 * playlist finds a row by its title.
 */
package com.velderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import DataBase.DBVideos;
import items.VideoItem;
import utils.SharedPref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTubeTest {

    private static final VideoItem LESSON = new VideoItem("פרשת נח - שיעור", "vidT1b", "chTora1", "2024-10-27T18:00:00Z", "0:39:05", "", 0, 0);
    private static final VideoItem HALACHA = new VideoItem("הלכות שבת - בישול", "vidT2a", "chTora2", "2024-09-01T08:00:00Z", "0:12:30", "", 0, 0);
    /**
     * This duration uses the PT form, while the other two use h:mm:ss, so both formats pass
     * through the lists.
     */
    private static final VideoItem SONG = new VideoItem("שיר חדש - אור", "vidS1a", "chSong1", "2024-12-01T12:00:00Z", "PT4M13S", "", 0, 0);

    private DBVideos videos;

    @Before
    public void setUp() {
        Host.startStandIns();
        SharedPref.init(Host.app());
        // Opening the database here lets tests seed favourites and history before the screen reads
        // them.
        videos = new DBVideos(Host.app(), 1);
    }

    @Test
    public void playlistsOpenInThePlayerAndDeleteOnLongPress() throws Exception {
        HashMap<String, ArrayList<VideoItem>> playlists = new HashMap<>();
        playlists.put("שיעורים", new ArrayList<>(Arrays.asList(LESSON, HALACHA)));
        playlists.put("שירים", new ArrayList<>(Arrays.asList(SONG)));
        playlists.put("ריק", new ArrayList<>()); // emptied in the player: dropped, not listed
        SharedPref.putArrayListHashMap("playlists", playlists);
        Activity activity = Host.launch(true).get();
        Host.startedActivities();

        activity.findViewById(R.id.ivMyTube).performClick();
        Host.settle();
        RecyclerView list = activity.findViewById(R.id.rvPlaylists);
        // Three playlists are stored but only two are listed, because the empty one is skipped.
        assertEquals(2, list.getChildCount());
        // The empty playlist is also deleted from storage, not only hidden.
        assertEquals(2, SharedPref.getArrayListHashMap("playlists", null).size());
        // Two videos get a counted label, one video a singular wording.
        assertEquals("2 סרטונים", Host.text(playlist(list, "שיעורים"), android.R.id.text2));
        assertEquals("סרטון אחד", Host.text(playlist(list, "שירים"), android.R.id.text2));

        playlist(list, "שיעורים").performClick();
        Intent player = Host.lastStarted();
        assertEquals(StablePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("playlist", player.getStringExtra("clickType"));
        assertEquals("שיעורים", player.getStringExtra("playlistKey"));

        // a long press asks before deleting, and opens nothing
        Host.longPress(playlist(list, "שירים"));
        assertTrue(Host.screen(activity).contains("האם אתה בטוח שברצונך למחוק את שירים?"));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        // Confirming the delete must not also open the playlist in the player.
        assertTrue(Host.startedActivities().isEmpty());
        assertEquals("הפלייליסט נמחק", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());
        assertEquals(1, SharedPref.getArrayListHashMap("playlists", null).size());

        // Deleting the last playlist leaves storage empty, which the next MyTube visit reports.
        Host.longPress(playlist(list, "שיעורים"));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // with none left, coming back to MyTube says so
        activity.findViewById(R.id.ivMyTube).performClick();
        Host.settle();
        assertTrue(activity.findViewById(R.id.tvNoPlaylist).isShown());
        assertTrue(SharedPref.getArrayListHashMap("playlists", null).isEmpty());
    }

    @Test
    public void likedVideosOpenInThePlayerAndAreRemovedOneOrAll() throws Exception {
        videos.addFavorite(LESSON);
        // Added after LESSON, so newest-first order puts SONG in row 0 and LESSON in row 1.
        videos.addFavorite(SONG);
        Activity liked = open(Host.launch(true).get(), R.id.favorite);
        RecyclerView list = liked.findViewById(R.id.rvVideos);
        assertEquals(2, list.getChildCount());
        assertEquals("סרטונים שאהבתי", Host.text(liked, R.id.tvHeader));

        // Row 1 is LESSON, which the player receives as vidT1b.
        list.getChildAt(1).performClick();
        Intent player = Host.lastStarted();
        assertEquals("favorite", player.getStringExtra("clickType"));
        assertEquals("vidT1b", ((VideoItem) player.getSerializableExtra("videoItem")).getVideoId());

        // Removing row 0, SONG, leaves only LESSON in the database.
        option(list.getChildAt(0), "הסר מסרטונים שאהבתי");
        assertEquals(1, list.getChildCount());
        assertEquals(Arrays.asList(LESSON), videos.getAllFavorites());

        // removing all asks first: "בטל" keeps them, "אישור" empties the list
        liked.findViewById(R.id.tvRemoveAll).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, videos.getAllFavorites().size());
        liked.findViewById(R.id.tvRemoveAll).performClick();
        // Lets the confirmation dialog appear before its text is read.
        Host.idle();
        assertTrue(Host.screen(liked).contains("האם אתה בטוח שברצונך למחוק את כל הסרטונים שאהבתי"));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(videos.getAllFavorites().isEmpty());
        // Once emptied, the list is hidden and the empty-state text takes its place.
        assertFalse(list.isShown());
        assertEquals("לא נבחרו סרטונים", Host.text(liked, R.id.tvEmpty));
    }

    @Test
    public void historyRemovesOneVideoAndAnEmptyListSaysSo() throws Exception {
        Activity main = Host.launch(true).get();
        // no liked videos: the screen says so and offers no "remove all"
        Activity liked = open(main, R.id.favorite);
        assertTrue(liked.findViewById(R.id.tvEmpty).isShown());
        assertFalse(liked.findViewById(R.id.tvRemoveAll).isShown());

        // HALACHA first, then SONG: row 1 is the older HALACHA, which the next step removes.
        videos.addHistory(HALACHA);
        videos.addHistory(SONG);
        RecyclerView list = open(main, R.id.history).findViewById(R.id.rvVideos);
        assertEquals(2, list.getChildCount());
        option(list.getChildAt(1), "הסר מהיסטוריה");
        assertEquals(Arrays.asList(SONG), videos.getAllHistory());
        assertEquals("שיר חדש - אור", Host.text(list.getChildAt(0), R.id.tvTitle));
        assertEquals(1, list.getChildCount());
    }

    /** Opens MyTube on the main screen and taps the given button; returns the screen it opens. */
    private static Activity open(Activity main, int button) throws Exception {
        main.findViewById(R.id.ivMyTube).performClick();
        Host.settle();
        // Empties Host's record of started activities so startLast below finds the screen the
        // button tap starts.
        Host.startedActivities();
        main.findViewById(button).performClick();
        return Host.startLast(LikedHistoryActivity.class).get();
    }

    /** Opens the row's ⋮ menu and chooses the item with that title through the menu's listener. */
    private static void option(View row, String title) {
        // Clicking the ⋮ icon builds the PopupMenu; its item is then chosen through the listener
        // Robolectric recorded, since the popup has no clickable views here.
        row.findViewById(R.id.ivOption).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        Host.idle();
    }

    private static View playlist(RecyclerView list, String name) {
        // Only rows laid out as children can match; a name that is missing throws AssertionError
        // rather than returning null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.text(list.getChildAt(i), android.R.id.text1).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no playlist " + name);
    }
}
