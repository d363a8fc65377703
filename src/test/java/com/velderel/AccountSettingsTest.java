/*
 * Drives the app's sign-up, sign-in, user-state, settings and backup flows through Robolectric
 * activities, the Firebase database and SharedPref. Each test launches MainActivity with a chosen
 * device serial, clicks tabs, drawer items and preference rows, and then checks the screen, the
 * database record and the stored preferences. Robolectric does not hand a child activity's result
 * back to its caller, so each flow captures the for-result intent, starts the child from it and
 * passes its result back with receiveResult. The database root is emptied before every test, so
 * each test seeds any record it needs.
 */
package com.velderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import DataBase.DBChannels;
import DataBase.DBVideos;
import fragments.RecommendedFragment;
import fragments.ToraFragment;
import items.ChannelItem;
import items.UserItem;
import items.VideoItem;
import services.UserService;
import stubserver.ApiServer;
import utils.GetDeviceInfo;
import utils.SharedPref;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Before
    public void reset() {
        // Clearing the root first means a record written by one test (Users/<serial>, a mail-keyed
        // record, a backup) cannot change another test's lookups.
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    @Test
    public void registerFromGeneralTabWritesRecordAndOpensWomenArea() throws Exception {
        // With Host.SERIAL the record is keyed Users/<serial>; the tests that launch with
        // "unknown" instead find it under the mail key and the device name.
        Activity main = launch(Host.SERIAL);
        ShadowActivity.IntentForResult request = registerFromGeneralTab(main);

        // Creating the activity from the captured intent runs sign-up for real; main only learns
        // its result through receiveResult further down.
        Activity signUp = Host.start(request.intent).get();
        fillSignUp(signUp, "רחל", R.id.rbFemale, "rachel@mail.example");
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        UserItem user = Host.read("Users/" + Host.SERIAL).getValue(UserItem.class);
        assertEquals("רחל", user.getName());
        assertEquals("female", user.getGender());
        assertFalse(user.isVip());
        // registerAt must be the time of sign-up; the minute's margin covers the test's own run
        // time.
        assertTrue(System.currentTimeMillis() - user.getRegisterAt() < 60000);

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.settle();
        assertEquals("רחל", Host.text(main, R.id.tvUserName));
        assertTrue(SharedPref.getBoolean("isVip", false)); // the seven-day trial of a new registration

        // A registered woman gets CategoryActivity with category "rabaniut" straight from the
        // drawer, not the women-only notice that the next test reaches.
        main.findViewById(R.id.tab_tora).performClick();
        drawer(main, R.id.nav_rabaniut);
        Intent category = Host.lastStarted();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("rabaniut", category.getStringExtra("category"));
    }

    @Test
    public void womenAreaBackOutAndSettingsRowRegisterByMailThenMoveToSerial() throws Exception {
        Activity main = launch("unknown");
        main.findViewById(R.id.tab_tora).performClick();
        drawer(main, R.id.nav_rabaniut);
        // With no registered user the same drawer item shows the women-only notice.
        assertTrue(Host.screen(main).contains("אזור זה מאושר לנשים בלבד"));
        Host.press(DialogInterface.BUTTON_NEUTRAL);
        Host.settle();
        ShadowActivity.IntentForResult request = signUpRequest(main);
        ActivityController<Activity> signUp = Host.start(request.intent);
        // Backing out of sign-up finishes it with RESULT_CANCELED, and that result sends main back
        // to the recommended tab rather than leaving the Tora tab selected.
        signUp.get().onBackPressed();
        assertTrue(signUp.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signUp.get()).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertEquals(R.id.tab_recommended, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(Host.fragment(main, RecommendedFragment.class).isVisible());

        Activity settings = openSettings(main);
        // The spRegister row shows a dialog whose register link starts SignUpActivity from
        // settings itself.
        clickPref(settings, "spRegister");
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRegister).performClick();
        request = signUpRequest(settings);
        Activity signUp2 = Host.start(request.intent).get();
        fillSignUp(signUp2, "לאה", R.id.rbFemale, "leah@mail.example");
        String mailPath = "Users/leah-mail-example/" + GetDeviceInfo.getDeviceName();
        assertEquals("לאה", Host.read(mailPath).getValue(UserItem.class).getName());
        assertEquals("leah-mail-example", SharedPref.getString("fbMail", null));

        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        // On RESULT_OK settings finishes and a new MainActivity is started, which startLast picks
        // up.
        assertTrue(settings.isFinishing());
        Activity main2 = Host.startLast(MainActivity.class).get();
        assertEquals("לאה", Host.text(main2, R.id.tvUserName));
        assertTrue(SharedPref.getBoolean("isFemale", false));

        // the device now reports its serial: the mail-keyed record moves there
        ShadowBuild.setSerial(Host.SERIAL);
        // A fresh MainActivity, now seeing the serial, has to copy the mail-keyed record to
        // Users/<serial> and delete the old path.
        Activity main3 = Host.start(new Intent(Host.app(), MainActivity.class)).get();
        Host.settle();
        assertEquals("לאה", Host.read("Users/" + Host.SERIAL).getValue(UserItem.class).getName());
        assertFalse(Host.read(mailPath).exists());
        assertEquals("לאה", Host.text(main3, R.id.tvUserName));
    }

    @Test
    public void signUpRefusesExistingRecordAndSignInFindsIt() throws Exception {
        String devicePath = "Users/david-mail-example/" + GetDeviceInfo.getDeviceName();
        // The third argument is how many days ago the user registered, here 30, past the seven-day
        // trial.
        UserItem seeded = Host.user("דוד", "male", 30);
        FirebaseDatabase.getInstance().getReference().child(devicePath).setValue(seeded);
        Activity main = launch("unknown");
        // The default is true, so reading false shows that the app itself stored false.
        assertFalse(SharedPref.getBoolean("isRegistered", true));
        ShadowActivity.IntentForResult signUpRequest = registerFromGeneralTab(main);
        Activity signUp = Host.start(signUpRequest.intent).get();
        fillSignUp(signUp, "אחר", R.id.rbMale, "david@mail.example");
        // A duplicate account keeps sign-up open with a toast, and the unchanged registerAt proves
        // the seeded record was not overwritten.
        assertFalse(signUp.isFinishing());
        assertEquals("משתמש זה כבר רשום, יש להתחבר", ShadowToast.getTextOfLatestToast());
        assertEquals("דוד", Host.read(devicePath).getValue(UserItem.class).getName());
        assertEquals(seeded.getRegisterAt(), Host.read(devicePath).getValue(UserItem.class).getRegisterAt());

        signUp.findViewById(R.id.tvSignIn).performClick();
        ShadowActivity.IntentForResult signInRequest = shadowOf(signUp).getNextStartedActivityForResult();
        Activity signIn = Host.start(signInRequest.intent).get();
        assertFalse(signIn.isFinishing());
        signIn.findViewById(R.id.tvMail).performClick();
        // An account with no record gets a dialog offering to register or to try another account.
        answerPicker(signIn, "stranger@mail.example");
        String dialog = Host.screen(signIn);
        assertTrue(dialog, dialog.contains("לא ניתן להתחבר") && dialog.contains("לחץ כאן להרשמה") && dialog.contains("נסה חשבון אחר"));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        // The positive button starts SignUpActivity with request code 1011.
        assertEquals(1011, signUpRequest(signIn).requestCode);

        signIn.findViewById(R.id.tvMail).performClick();
        answerPicker(signIn, "stranger@mail.example");
        // The negative button opens the account picker again, so the following answerPicker
        // answers that second picker.
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        Host.settle();
        answerPicker(signIn, "david@mail.example");
        // A known account finishes sign-in with RESULT_OK and stores its mail key.
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("david-mail-example", SharedPref.getString("fbMail", null));

        // Results travel back down the chain: sign-up finishes when sign-in succeeds, and its own
        // result code goes on to main.
        shadowOf(signUp).receiveResult(signInRequest.intent, Activity.RESULT_OK, null);
        assertTrue(signUp.isFinishing());
        shadowOf(main).receiveResult(signUpRequest.intent, shadowOf(signUp).getResultCode(), null);
        Host.settle();
        assertEquals("דוד", Host.text(main, R.id.tvUserName));
        assertFalse(SharedPref.getBoolean("isVip", true)); // registered 30 days ago, no VIP
    }

    @Test
    public void userStateFollowsTheRecord() throws Exception {
        Activity main = launch(Host.SERIAL);
        // The header icon shows which state userState chose: the crown for VIP, the launcher icon
        // otherwise.
        ImageView icon = ((NavigationView) main.findViewById(R.id.sideNavigation)).getHeaderView(0).findViewById(R.id.ivKtIcon);

        UserItem vip = Host.user("מרים", "female", 300);
        vip.setGl(true);
        vip.setVip(true);
        // A VIP time 30 days back still counts; at 200 days userState writes vip false to the
        // record, sets vipExpired and restores the launcher icon.
        vip.setVipAt(System.currentTimeMillis() - 30 * Host.DAY);
        userState(main, vip);
        assertTrue(SharedPref.getBoolean("isRegistered", false));
        assertTrue(SharedPref.getBoolean("isFemale", false));
        assertTrue(SharedPref.getBoolean("isGlattUser", false));
        assertTrue(SharedPref.getBoolean("isVip", false));
        assertEquals(R.drawable.crown, shadowOf(icon.getDrawable()).getCreatedFromResId());

        vip.setVipAt(System.currentTimeMillis() - 200 * Host.DAY);
        userState(main, vip);
        assertFalse(SharedPref.getBoolean("isVip", true));
        assertTrue(SharedPref.getBoolean("vipExpired", false));
        assertFalse(Host.read("Users/" + Host.SERIAL + "/vip").getValue(Boolean.class));
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A man registered 8 days ago, past the trial, with no gl or vip set, clears the VIP,
        // female and glatt flags.
        userState(main, Host.user("יוסף", "male", 8));
        assertFalse(SharedPref.getBoolean("isVip", true));
        assertFalse(SharedPref.getBoolean("isFemale", true));
        assertFalse(SharedPref.getBoolean("isGlattUser", true));

        // With the record removed the user counts as unregistered and the header falls back to its
        // default title.
        userState(main, null);
        assertFalse(SharedPref.getBoolean("isRegistered", true));
        assertEquals("Kosher Tube", Host.text(main, R.id.tvUserName));
    }

    @Test
    public void settingsReachTheScreensThatReadThem() throws Exception {
        // The glatt switch writes to Users/<serial>/gl, so a record has to exist first.
        Host.seedUser(Host.user("אהרן", "male", 30));
        Activity main = launch(Host.SERIAL);
        // Element 8 of ApiServer's tokens is changed mid-test and set back to "130" in finally, so
        // later tests see the original even if an assertion fails.
        JsonArray tokens = ApiServer.data().getAsJsonArray("tokens");
        try {
            Activity settings = openSettings(main);
            assertEquals("גרסה עדכנית", pref(settings, "ktVersion").getSummary().toString());

            // Turning glatt on writes gl and raises updateSearchArray, which makes the next
            // MainActivity rebuild the search list without glatt-listed channels.
            clickPref(settings, "isGlattUser");
            assertTrue(Host.read("Users/" + Host.SERIAL + "/gl").getValue(Boolean.class));
            assertTrue(SharedPref.getBoolean("updateSearchArray", false));
            // Each toggle is checked later: night mode by the theme of main and the player,
            // captions by the embed URL, keepLastTime by the saved position.
            clickPref(settings, "isNightMode");
            clickPref(settings, "isCcDisplay");
            clickPref(settings, "keepLastTime");
            clickPref(settings, "sortBy");
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            Host.settle();
            assertEquals("name", ((ListPreference) pref(settings, "sortBy")).getValue());

            // With this value changed, the next settings screen reports an old version instead of
            // the current one.
            tokens.set(8, new JsonPrimitive("131"));
            settings.onBackPressed();
            assertTrue(settings.isFinishing());
            Activity main2 = Host.startLast(MainActivity.class).get();
            assertEquals(R.style.AppThemeNIGHT, main2.getThemeResId());
            List<ChannelItem> search = SharedPref.getChannelArrayList("allChannelsArray", null);
            assertFalse(search.isEmpty());
            assertFalse(search.contains(new ChannelItem(null, "chGenr2", null, null, null, 0))); // glatt-listed

            main2.findViewById(R.id.tab_tora).performClick();
            Host.settle();
            RecyclerView rows = Host.fragment(main2, ToraFragment.class).getView().findViewById(R.id.rvChannels);
            assertEquals(Arrays.asList("הלכה יומית", "מוסר והשקפה", "שיעורי פרשת השבוע"), Host.titles(rows));

            rows.getChildAt(2).performClick();
            ActivityController<Activity> player = Host.start(Host.lastStarted());
            Host.runStartedServices(); // the embed URL, before the player's polling scripts follow it
            assertEquals(R.style.AppThemeNIGHT, player.get().getThemeResId());
            String url = shadowOf((WebView) player.get().findViewById(R.id.webview)).getLastLoadedUrl();
            assertTrue(url, url.contains("&cc_load_policy=1&cc_lang_pref=he"));
            // The id lies between "embed/" and the first '?', so ".../embed/abc?x" gives "abc",
            // the key the player saves its position under.
            String videoId = url.substring(url.indexOf("embed/") + 6, url.indexOf('?'));
            player.pause().stop().destroy();
            assertEquals(0L, SharedPref.getLong(videoId, -1)); // the position is kept (0 under 30 s)

            main2.findViewById(R.id.tab_recommended).performClick();
            Activity settings2 = openSettings(main2);
            // Clicking the old-version row starts UpdateActivity.
            assertEquals("הנך משתמש בגרסה ישנה, לחץ כאן לעדכון", pref(settings2, "ktVersion").getSummary().toString());
            clickPref(settings2, "ktVersion");
            assertEquals(UpdateActivity.class.getName(), Host.lastStarted().getComponent().getClassName());
        } finally {
            tokens.set(8, new JsonPrimitive("130"));
        }
    }

    @Test
    public void backupAndRestoreMergeWithoutDuplicates() throws Exception {
        // SharedPref must be initialised before anything is stored, and no activity has run yet to
        // do it.
        SharedPref.init(Host.app());
        // A preset fbMail makes the app use the mail-keyed record without signing in; the backup
        // is written under the same key.
        SharedPref.putString("fbMail", "sara-mail-example");
        String devicePath = "Users/sara-mail-example/" + GetDeviceInfo.getDeviceName();
        FirebaseDatabase.getInstance().getReference().child(devicePath).setValue(Host.user("שרה", "female", 30));
        Activity main = launch("unknown");
        VideoItem v1 = video("vidT1a"), v2 = video("vidT1b"), v3 = video("vidS1a");
        playlist(v1, v2);
        DBVideos favorites = new DBVideos(main, 1);
        favorites.addFavorite(v3);
        DBChannels channels = new DBChannels(main);
        channels.add(new ChannelItem("שיעורי פרשת השבוע", "chTora1", null, null, null, 0));
        channels.add(new ChannelItem("אלבומים", "chSong2", null, null, null, 0));

        Activity settings = openSettings(main);
        // With no backup yet the summary says so and restore is disabled, so clicking it shows no
        // toast.
        assertEquals("אין גיבוי", pref(settings, "backup").getSummary().toString());
        assertFalse(pref(settings, "restore").isEnabled());
        clickPref(settings, "restore");
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // A backup stores the playlists, the favorites, the saved channels and a backupCreated
        // time under backup/<mail key>.
        clickPref(settings, "backup");
        assertEquals("גובה בהצלחה!", ShadowToast.getTextOfLatestToast());
        assertTrue(pref(settings, "backup").getSummary().toString().startsWith("גיבוי אחרון נעשה בתאריך "));
        assertTrue(pref(settings, "restore").isEnabled());
        DataSnapshot backup = Host.read("backup/sara-mail-example");
        assertEquals(2, count(backup.child("playlists/שבת")));
        assertEquals("vidS1a", backup.child("dbVideosFavorites/0/videoId").getValue(String.class));
        assertEquals(2, count(backup.child("dbChannels")));
        assertNotNull(backup.child("backupCreated").getValue(Long.class));

        // With no serial the glatt switch writes to the mail-keyed record.
        clickPref(settings, "isGlattUser"); // the glatt switch on the mail-keyed record
        assertTrue(Host.read(devicePath + "/gl").getValue(Boolean.class));

        // The local data is changed after the backup: the playlist is cut to v1, favorites are
        // emptied and chSong2 is removed.
        playlist(v1);
        favorites.deleteAllFavorites();
        channels.remove(new ChannelItem(null, "chSong2", null, null, null, 0));
        // Restoring twice must merge rather than append: the playlist is back to v1, v2 in order,
        // with one favorite and two channels.
        clickPref(settings, "restore");
        clickPref(settings, "restore");
        assertEquals("שוחזר בהצלחה!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(v1, v2), SharedPref.getArrayListHashMap("playlists", null).get("שבת"));
        assertEquals(Arrays.asList(v3), favorites.getAllFavorites());
        assertEquals(2, channels.getAll().size());
    }

    private static VideoItem video(String id) {
        return new VideoItem("שיעור " + id, id, "chTora1", "2024-10-20T18:00:00Z", "0:42:10", "ערוץ", 0, 0);
    }

    private static void playlist(VideoItem... videos) {
        // The whole "playlists" map is replaced by one playlist named "שבת".
        HashMap<String, ArrayList<VideoItem>> playlists = new HashMap<>();
        playlists.put("שבת", new ArrayList<>(Arrays.asList(videos)));
        SharedPref.putArrayListHashMap("playlists", playlists);
    }

    /** Seeds the device's record (or removes it) and lets UserService read it, as MainActivity does. */
    private static void userState(Activity main, UserItem user) {
        Host.seedUser(user);
        UserService.userState(main);
        Host.settle();
    }

    private static Activity launch(String serial) throws Exception {
        // Emptying the queue of for-result starts made during launch means that the next started
        // activity a test reads is one it triggered itself.
        Activity main = Host.launch(true, serial).get();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        Host.startedActivities();
        return main;
    }

    private static void drawer(Activity main, int itemId) {
        Host.drawer(main, itemId);
        Host.settle();
    }

    private static Activity openSettings(Activity main) throws Exception {
        drawer(main, R.id.nav_settings);
        // Opening settings finishes main, so a later check needs the new MainActivity that
        // settings starts.
        assertTrue(main.isFinishing());
        return Host.startLast(SettingsActivity.class).get();
    }

    private static Preference pref(Activity settings, String key) {
        // Settings shows its preferences in a PreferenceFragment placed in android.R.id.content.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    private static void clickPref(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity with the Preference, and performItemClick goes through the
        // list's normal click path, so a disabled row does nothing and a key with no row clicks
        // nothing.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == fragment.findPreference(key))
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        Host.settle();
    }

    /** Taps the General tab and "register" in the dialog it shows. */
    private static ShadowActivity.IntentForResult registerFromGeneralTab(Activity main) {
        main.findViewById(R.id.tab_general).performClick();
        Host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRegister).performClick();
        return signUpRequest(main);
    }

    private static ShadowActivity.IntentForResult signUpRequest(Activity from) {
        // The next for-result start must be SignUpActivity; it is returned so the caller can start
        // it and later pass its result back.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    private static void fillSignUp(Activity signUp, String name, int gender, String account) {
        ((TextView) signUp.findViewById(R.id.etName)).setText(name);
        // A gender radio button and an account from the picker are set before the sign-up button
        // is pressed.
        signUp.findViewById(gender).performClick();
        signUp.findViewById(R.id.tvAccount).performClick();
        answerPicker(signUp, account);
        signUp.findViewById(R.id.btnSignUp).performClick();
        Host.settle();
    }

    /** Answers the account picker the activity opened, as the picker does, with that account. */
    private static void answerPicker(Activity activity, String account) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // "authAccount" and "accountType" are the keys AccountManager's chooser uses for the
        // chosen account's name and type.
        Intent answer = new Intent().putExtra("authAccount", account).putExtra("accountType", "com.google");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        Host.settle();
    }

    private static int count(DataSnapshot snapshot) {
        int n = 0;
        for (DataSnapshot ignored : snapshot.getChildren()) n++;
        return n;
    }
}
