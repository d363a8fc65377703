package com.velderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import items.UserItem;
import items.VideoItem;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;
import stubserver.MailServer;
import utils.SharedPref;

@RunWith(RobolectricTestRunner.class)
public class UpdateLinkTest {

    /**
     * Video link prefix; tests append a video id from the stub data.
     */
    private static final String LINK = "https://www.youtube.com/watch?v=";

    @Before
    public void reset() throws Exception {
        Host.startStandIns();
        MailServer.greenMail().purgeEmailFromAllMailboxes();
        FirebaseDatabase.getInstance().getReference().removeValue();
        // Static, so it is reset before each test.
        StablePlayerActivity.allVideosArrayList = new ArrayList<>();
    }

    @Test
    public void aNewerVersionBlocksTheMainScreenAndLinksWithTheUpdateDialog() throws Exception {
        JsonArray tokens = ApiServer.data().getAsJsonArray("tokens");
        // Index 7 of tokens holds the version the app compares with MainActivity.currentVersion;
        // it is set one higher so the server looks newer, and put back in finally.
        JsonPrimitive version = tokens.get(7).getAsJsonPrimitive();
        tokens.set(7, new JsonPrimitive(String.valueOf(MainActivity.currentVersion + 1)));
        try {
            Activity main = Host.launch(true).get();
            Dialog dialog = updateDialog(main);
            dialog.findViewById(R.id.tvTutorial).performClick();
            assertEquals(UpdateActivity.class.getName(), Host.lastStarted().getComponent().getClassName());
            // tvTutorial opens UpdateActivity, and tvExit finishes the main screen.
            dialog.findViewById(R.id.tvExit).performClick();
            assertTrue(main.isFinishing());

            // A video link also meets the update dialog; exiting there finishes the link screen
            // and starts nothing.
            Activity scheme = Host.openLink(LINK + "vidT1a").get();
            updateDialog(scheme).findViewById(R.id.tvExit).performClick();
            assertTrue(scheme.isFinishing());
            assertTrue(Host.startedActivities().isEmpty());
        } finally {
            tokens.set(7, version);
        }
    }

    @Test
    public void updateScreenDownloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        // SharedPref is initialised so the test can read and write preferences directly.
        SharedPref.init(Host.app());
        // A release newer than the app joins the data's two (1.2.9 and the app's own 1.3.0).
        JsonArray updates = ApiServer.data().getAsJsonArray("updates");
        JsonObject latest = JsonParser.parseString("{\"id\": 3, \"privateVersion\": 134, \"pubVersion\": \"1.3.4\","
                + " \"downloadLink\": \"https://videoapp.example/download/app-1.3.4.apk\"}").getAsJsonObject();
        // Removed in finally once the screen has loaded, so later screens and tests see only the
        // data's own releases.
        updates.add(latest);
        ActivityController<Activity> controller;
        try {
            controller = Host.start(new Intent(Host.app(), UpdateActivity.class));
            Host.settle();
        } finally {
            updates.remove(latest);
        }
        Activity update = controller.get();
        assertTrue(Host.screen(update).contains("גרסה אחרונה: 1.3.4\nלחץ כאן לעדכון"));

        update.findViewById(R.id.tvContact).performClick();
        Intent mail = Host.lastStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Contact opens a mailto intent with a fixed subject prefix.
        assertTrue(mail.getDataString().startsWith("mailto:support@mail.example?subject=צור קשר #"));

        PackageInstaller installer = update.getPackageManager().getPackageInstaller();
        String link = SharedPref.getString("downloadLink", null);
        // The stored link is swapped for a missing file, so the download fails with an error toast
        // and no install session; the real link is put back afterwards.
        SharedPref.putString("downloadLink", "https://videoapp.example/missing.apk"); // the download fails
        update.findViewById(R.id.btnUpdate).performClick();
        Host.settle();
        assertEquals("Error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(installer.getAllSessions().isEmpty());
        SharedPref.putString("downloadLink", link);

        update.findViewById(R.id.btnUpdate).performClick();
        Host.settle();
        // While installing, the button shows the updating text.
        assertEquals("מעדכן..", Host.text(update, R.id.btnUpdate));
        // The downloaded file is saved as KosherTube.apk in the external cache; the stub server's
        // file names the path it was fetched from.
        try (ZipFile apk = new ZipFile(new File(update.getExternalCacheDir(), "KosherTube.apk"))) {
            assertTrue(new String(apk.getInputStream(apk.getEntry("stand-in.txt")).readAllBytes()).contains("/download/app-1.3.4.apk"));
        }
        // The install session is opened for the app's own package.
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(update.getPackageName(), session.getAppPackageName());
        // The session's status receiver is read from its shadow, so the test can answer as the
        // installer would.
        IntentSender statusReceiver = ReflectionHelpers.getField(
                Shadow.extract(installer.openSession(session.getSessionId())), "statusReceiver");

        // The installer's answers, which the system hands to the single-top screen.
        installerAnswers(controller, statusReceiver, PackageInstaller.STATUS_FAILURE_STORAGE);
        // 6 is the value of PackageInstaller.STATUS_FAILURE_STORAGE, and the toast shows the code
        // and the status message; the button is enabled again for a retry.
        assertEquals("Install failed! 6, INSTALL_FAILED_INSUFFICIENT_STORAGE", ShadowToast.getTextOfLatestToast());
        assertTrue(update.findViewById(R.id.btnUpdate).isEnabled());
        installerAnswers(controller, statusReceiver, PackageInstaller.STATUS_SUCCESS);
        assertEquals("עודכן בהצלחה!", ShadowToast.getTextOfLatestToast());
        // On success the button shows the up-to-date text and is disabled.
        assertEquals("אתה מעודכן", Host.text(update, R.id.btnUpdate));
        assertFalse(update.findViewById(R.id.btnUpdate).isEnabled());

        // The data's own newest release is the app's version.
        update = Host.start(new Intent(Host.app(), UpdateActivity.class)).get();
        Host.settle();
        assertTrue(Host.screen(update).contains("גרסה אחרונה: 1.3.0"));
        assertTrue(Host.screen(update).contains("אתה מעודכן"));
        assertFalse(update.findViewById(R.id.btnUpdate).isEnabled());
        Host.screenshot(update, "update");
    }

    @Test
    public void aVideoLinkOpensThePlayerOnlyForAVideoTheUserMayWatch() throws Exception {
        // A glatt male user, so glatt-only and women-only refusals below both apply.
        UserItem user = Host.user("ישראל", "male", 30);
        user.setGl(true);
        Host.seedUser(user);
        Activity main = Host.launch(true).get();
        assertFalse(Host.screen(main).contains("[dialog]"));

        // An approved link starts the player with clickType "single" and that video, and the link
        // screen finishes.
        Activity scheme = Host.openLink(LINK + "vidT1a").get();
        Intent player = Host.lastStarted();
        assertEquals(StablePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("single", player.getStringExtra("clickType"));
        assertEquals("vidT1a", ((VideoItem) player.getSerializableExtra("videoItem")).getVideoId());
        assertTrue(scheme.isFinishing());

        // Each pair is a link and the toast it must show, null meaning no toast; every one
        // finishes the link screen and starts nothing.
        String[][] refused = {
                {"https://www.youtube.com/feed/trending", "הסרטון לא קיים"},
                {LINK + "vidX1a", "סרטון לא מאושר"},            // not approved (or unknown) on the server
                {LINK + "vidT3a", "סרטון לנשים בלבד"},
                {LINK + "vidG2a", "סרטון לא מאושר למשתמשי סינון גלאט"},
                {LINK + "vidT2b", null},                        // VIP: closed without a word
                {LINK + "vidT2c", null}};                       // its title: Deleted video
        for (String[] link : refused) {
            // Clears toasts so a null expectation fails if an earlier toast were still the latest.
            ShadowToast.reset();
            scheme = Host.openLink(link[0]).get();
            // The link is the assertion message, so a failure names the link that broke.
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
            assertTrue(link[0], scheme.isFinishing());
            assertTrue(link[0], Host.startedActivities().isEmpty());
        }
    }

    @Test
    public void pushesArePostedAndATappedOneSignalNotificationReachesItsHandler() throws Exception {
        // An FCM notification message while the app is in the background: CloudMessage, the app's only
        // MESSAGING_EVENT service, posts it.
        Host.push("from", "123456", "google.message_id", "m-1", "gcm.n.e", "1",
                "gcm.n.title", "שידור חי", "gcm.n.body", "השיעור מתחיל");
        // Found by its body text; its title comes from gcm.n.title.
        assertEquals("שידור חי", String.valueOf(posted("השיעור מתחיל").extras.getCharSequence(Notification.EXTRA_TITLE)));

        // OneSignal pushes to the open app: one whose data holds a customkey is tapped, one with a button has it pressed.
        Host.launch(true);
        // A OneSignal payload whose "a" object holds customkey; sending its content intent stands
        // for a tap.
        Host.push("from", "123456", "alert", "סרטון חדש", "custom",
                new JSONObject().put("i", "n-1").put("a", new JSONObject().put("customkey", "value1")).toString());
        posted("סרטון חדש").contentIntent.send();
        Host.settle();
        assertEquals(List.of("customkey set with value: value1"), logged());
        // The "o" array adds a button with id btn-1, and sending that action's intent stands for
        // pressing it.
        Host.push("from", "123456", "alert", "שיעור חדש", "custom", new JSONObject().put("i", "n-2").toString(),
                "o", new JSONArray().put(new JSONObject().put("i", "btn-1").put("n", "צפה")).toString());
        posted("שיעור חדש").actions[0].actionIntent.send();
        Host.settle();
        // The log keeps both lines in order, the tap's first.
        assertEquals(List.of("customkey set with value: value1", "Button pressed with id: btn-1"), logged());
    }

    @Test
    public void aBannerOpensItsPageWhoseAdPolicyLeadsToTheMailedAdRequest() throws Exception {
        Host.launch(true);
        Host.openLink(LINK + "vidT1a");
        Activity player = Host.startLast(StablePlayerActivity.class).get();
        // Runs two seconds of main-looper time before the banner is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        player.findViewById(R.id.layoutAd).performClick();
        Intent page = Host.lastStarted();
        String adLink = page.getStringExtra("adLink");
        assertTrue(adLink, adLink.startsWith("https://videoapp.example/ads/"));

        Activity web = Host.start(page).get();
        WebView webView = web.findViewById(R.id.webView);
        assertEquals(adLink, shadowOf(webView).getLastLoadedUrl());
        // The renderer's part (Robolectric loads no page): the page shows, then a link in it is followed.
        shadowOf(webView).pushEntryToHistory(adLink);
        shadowOf(webView).pushEntryToHistory("https://videoapp.example/ads/policy");
        // With two history entries, back returns the WebView to the ad page and leaves the screen
        // open.
        web.onBackPressed();
        assertEquals(adLink, webView.getUrl());
        assertFalse(web.isFinishing());

        // The JavaScript interface is fetched as Object, so acceptAdPolicy is called by
        // reflection; it finishes the web screen and starts the ad request form.
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        android.getClass().getMethod("acceptAdPolicy").invoke(android);
        assertTrue(web.isFinishing());
        Activity ad = Host.start(Host.lastStarted()).get();
        Host.screenshot(ad, "ad");
        ad.findViewById(R.id.btnSendAd).performClick();
        // Sending with empty fields shows the fill-all-fields toast and sends no mail.
        assertEquals("יש למלא את כל השדות", ShadowToast.getTextOfLatestToast());
        ((EditText) ad.findViewById(R.id.etAdTitle)).setText("חנות ספרים");
        ((EditText) ad.findViewById(R.id.etAdImg)).setText("https://images.example/book.png");
        ((EditText) ad.findViewById(R.id.etAdLink)).setText("https://books.example");
        // The mail server is stopped so sending fails, and restarted in finally so later sends can
        // reach it.
        MailServer.stop();
        try {
            ad.findViewById(R.id.btnSendAd).performClick();
            Host.settle();
        } finally {
            MailServer.start();
        }
        // A failed send shows the error toast and keeps the form open for another try.
        assertEquals("שגיאה! הבקשה לא נשלחה, נסה שוב מאוחר יותר", ShadowToast.getTextOfLatestToast());
        assertFalse(ad.isFinishing());
        ad.findViewById(R.id.btnSendAd).performClick();
        Host.settle();
        MimeMessage[] mail = MailServer.greenMail().getReceivedMessages();
        // Exactly one mail arrives, with the three fields on separate lines of its body.
        assertEquals(1, mail.length);
        assertEquals("בקשת פרסום", mail[0].getSubject());
        assertEquals("כותרת: חנות ספרים\nקישור לתמונה: https://images.example/book.png\nקישור לפרסומת: https://books.example",
                mail[0].getContent());
        assertEquals("בקשת הפרסום נשלחה", ShadowToast.getTextOfLatestToast());
        assertTrue(ad.isFinishing());
    }

    /** The posted notification that shows that text. */
    private static Notification posted(String text) {
        // Scans every posted notification and returns the first whose EXTRA_TEXT equals the text;
        // none throws AssertionError.
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) return notification;
        throw new AssertionError(text + " is not posted");
    }

    /** What NotificationOpenedHandler logged. */
    private static List<String> logged() {
        List<String> logged = new ArrayList<>();
        // Collects the messages logged under the OneSignalExample tag, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneSignalExample")) logged.add(item.msg);
        return logged;
    }

    private static Dialog updateDialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.screen(activity).contains("יצאה גרסה חדשה"));
        // A back press does not close the dialog, so it cannot be dismissed without a choice.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void installerAnswers(ActivityController<Activity> screen, IntentSender statusReceiver, int status) throws Exception {
        // Sends the installer's status and message to the session's receiver; the test then reads
        // that delivery through Host.lastStarted.
        statusReceiver.sendIntent(Host.app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE"), null, null);
        // newIntent hands that intent to the running update screen instead of starting a new one.
        screen.newIntent(Host.lastStarted());
        Host.settle();
    }
}
