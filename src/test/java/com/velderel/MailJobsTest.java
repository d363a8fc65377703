/*
 * Drives the app under Robolectric through Host, against the stub API server, the stub mail server
 * and the Firebase database. It checks three things: how the contact screen sends a message with a
 * screenshot, when the contact screen fetches its FAQ again, and how a video report is sent from a
 * list row and from the player. Each test reads the mail server's received messages and the latest
 * toast to see what the app did. The setup method clears the state the tests share: the mailbox,
 * the database, and the static video lists on StablePlayerActivity and SearchActivity.
 */
package com.velderel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import adapters.VideoAdapter;
import items.UserItem;
import items.VideoItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import stubserver.MailServer;
import utils.SharedPref;

@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {

    @Before
    public void reset() throws Exception {
        Host.startStandIns();
        MailServer.greenMail().purgeEmailFromAllMailboxes();
        FirebaseDatabase.getInstance().getReference().removeValue();
        // These static lists keep their entries from one test to the next, so each test starts
        // them empty. Without this, one test's videos would show up in the next test's player.
        StablePlayerActivity.allVideosArrayList = new ArrayList<>();
        SearchActivity.searchResults = new ArrayList<>();
    }

    @Test
    public void contactAsksForAnAddressThenMailsTheMessageWithItsScreenshot() throws Exception {
        Activity contact = openContact(Host.launch(true).get());
        // Three rows is the size of the stub data's faq array. The next test adds a fourth entry
        // and expects four rows.
        assertEquals(3, faqRows(contact));

        // An empty message gives only a toast and starts nothing.
        send(contact, "");
        assertEquals("ההודעה ריקה", ShadowToast.getTextOfLatestToast());

        // With a message but no reply address, the app starts the account chooser, and the test
        // answers it.
        send(contact, "הסרטון נתקע באמצע");
        assertEquals("יש לבחור מייל לחזרה", ShadowToast.getTextOfLatestToast());
        IntentForResult picker = shadowOf(contact).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        shadowOf(contact).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "guest@mail.example"));
        Host.settle();
        // Picking the account sends nothing by itself. The mail goes out only on the next send.
        assertEquals(0, MailServer.greenMail().getReceivedMessages().length);

        // The screenshot: the storage permission is asked, then the picker answers with the media-store
        // Uri of an image file (Robolectric's FakeMediaProvider is the media store; its row holds the path).
        contact.findViewById(R.id.LLaddScreenshot).performClick();
        // Tapping the image slot opens a dialog. Pressing its positive button asks for the storage
        // permission, and allowing it starts the ACTION_PICK intent checked below.
        contact.findViewById(R.id.firstImageContainer).performClick();
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.answerPermission(contact, true);
        IntentForResult pick = shadowOf(contact).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ContentResolver gallery = contact.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "screenshot.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The inserted row's DATA column gives the path the app will read. The image bytes are
        // written at that path so the app finds a real file there.
        Uri image = gallery.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        byte[] png = Files.readAllBytes(ApiServer.STUBS.resolve("data/placeholder.png"));
        File shot;
        try (Cursor row = gallery.query(image, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            shot = new File(row.getString(0));
        }
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), png);
        // A picked address that no provider answers, then the media store's.
        shadowOf(contact).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.example/1")));
        assertEquals("שגיאה", ShadowToast.getTextOfLatestToast());
        shadowOf(contact).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("נוסף", ((TextView) contact.findViewById(R.id.tvAddScreenshot)).getText().toString());
        assertNotNull(((ImageView) contact.findViewById(R.id.ivImageMail)).getDrawable());
        // Saves the screen to target/screens/contact.png for a look by eye.
        Host.screenshot(contact, "contact");

        // Now the message has both an address and a screenshot, so exactly one mail arrives. Its
        // first part is the text, then a blank line, then the chosen account. Its second part is
        // the picked file, with the same name and bytes.
        send(contact, "הסרטון נתקע באמצע");
        MimeMessage[] mail = MailServer.greenMail().getReceivedMessages();
        assertEquals(1, mail.length);
        assertEquals("support@contact.example", mail[0].getAllRecipients()[0].toString());
        // This subject ends in " nr". When a user record is seeded, as in the server-down test,
        // the subject ends in " r" instead.
        assertEquals("הודעה מאת " + Host.SERIAL + " nr", mail[0].getSubject());
        MimeMultipart parts = (MimeMultipart) mail[0].getContent();
        assertEquals("הסרטון נתקע באמצע\n\nguest@mail.example", text(parts.getBodyPart(0).getContent()));
        assertEquals(shot.getName(), parts.getBodyPart(1).getFileName());
        assertArrayEquals(png, parts.getBodyPart(1).getInputStream().readAllBytes());
        assertEquals("ההודעה נשלחה", ShadowToast.getTextOfLatestToast());
        // A successful send finishes the screen. When sending fails, the screen stays open (see
        // the server-down test).
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactFetchesTheFaqAgainOnlyWhenItsTokenChanges() throws Exception {
        // ApiServer.data() returns the live arrays the stub server answers from, so changing them
        // changes later responses. The finally block restores them because every test shares this
        // data.
        JsonArray faq = ApiServer.data().getAsJsonArray("faq");
        JsonArray tokens = ApiServer.data().getAsJsonArray("tokens");
        // Only the token at index 9 is changed here. Its old value is kept so it can be put back.
        JsonElement token = tokens.get(9);
        JsonObject added = new JsonObject();
        added.addProperty("id", 4);
        added.addProperty("question", "שאלה חדשה");
        added.addProperty("answer", "תשובה חדשה");
        try {
            Activity main = Host.launch(true).get();
            assertEquals(3, faqRows(openContact(main)));
            faq.add(added);
            // The FAQ grew, but the token did not change, so the screen still shows three rows.
            // The app keeps the copy it already fetched.
            assertEquals(3, faqRows(openContact(main)));

            tokens.set(9, new JsonPrimitive(token.getAsString() + "1"));
            // Appending "1" gives the token a new value. After a fresh launch, the app fetches the
            // FAQ again and shows all four rows.
            assertEquals(4, faqRows(openContact(Host.launch(true).get())));
        } finally {
            faq.remove(added);
            tokens.set(9, token);
        }
    }

    @Test
    public void contactWithTheMailServerDownOffersTheMailApp() throws Exception {
        UserItem user = Host.user("ישראל", "male", 30);
        user.setEmail("user@mail.example");
        // The seeded user has an email address, so no account chooser is started before the send.
        Host.seedUser(user);
        Activity contact = openContact(Host.launch(true).get());
        MailServer.stop();
        try {
            send(contact, "שאלה");
        } finally {
            // The server is restarted even if the send throws, so later tests still have a mail
            // server.
            MailServer.start();
        }
        assertEquals("שגיאה! ההודעה לא נשלחה, יש לשלוח דרך ג'ימל", ShadowToast.getTextOfLatestToast());
        Intent mailApp = Host.lastStarted();
        assertEquals(Intent.ACTION_SENDTO, mailApp.getAction());
        // When sending fails, the app falls back to a SENDTO mailto intent carrying the subject
        // and the encoded message.
        assertEquals("mailto:support@contact.example?subject=הודעה מאת " + Host.SERIAL + " r&body=" + Uri.encode("שאלה"), mailApp.getDataString());
        assertFalse(contact.isFinishing());
    }

    @Test
    public void reportFromTheListAndThePlayerMailsEachReason() throws Exception {
        Activity player = openPlayer();
        RecyclerView list = player.findViewById(R.id.rvVideos);
        int rows = list.getAdapter().getItemCount();
        // This is the video in row 1, the row reported from the list below.
        VideoItem second = StablePlayerActivity.allVideosArrayList.get(1);

        // From a list row's menu: the checks, then "not working".
        AlertDialog dialog = reportRow(list, 1);
        // The same dialog is reused for each attempt. In order: no reason chosen, then an empty
        // text, then a two-letter text, each rejected, and finally a longer text that sends.
        assertEquals("יש לבחור סיבה", sendReport(dialog, 0, ""));
        assertEquals("יש למלא את סיבת הדיווח", sendReport(dialog, R.id.rbNotWorking, ""));
        assertEquals("יש לפרט את הסיבה", sendReport(dialog, R.id.rbNotWorking, "לא"));
        assertEquals("ההודעה נשלחה", sendReport(dialog, R.id.rbNotWorking, "מסך שחור"));
        assertMail("**סרטון לא עולה**", second, "מסך שחור");

        // From the player's sheet: "inappropriate" blacklists the playing video and removes its row.
        VideoItem playing = StablePlayerActivity.allVideosArrayList.get(0);
        // The player's option sheet reports the video that is playing. The "not good" reason adds
        // its id and a comma to the saved blacklist and removes its row.
        player.findViewById(R.id.contOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popReport).performClick();
        sendReport((AlertDialog) ShadowDialog.getLatestDialog(), R.id.rbNotGood, "תוכן לא הולם");
        assertEquals(playing.getVideoId() + ",", SharedPref.getString("myVideoBlackList", ""));
        assertEquals(rows - 1, list.getAdapter().getItemCount());
        assertFalse(StablePlayerActivity.allVideosArrayList.contains(playing));
        assertTrue(ShadowToast.showedToast("הסרטון הוסר"));
        assertMail("***סרטון לא הולם***", playing, "תוכן לא הולם");

        // The last row, "inappropriate": its row goes, and no next video plays as none follows.
        int last = list.getAdapter().getItemCount() - 1;
        VideoItem lastVideo = StablePlayerActivity.allVideosArrayList.get(last);
        // Clears the earlier removal toast, so showedToast below can only match this report's
        // toast.
        ShadowToast.reset();
        sendReport(reportRow(list, last), R.id.rbNotGood, "תוכן לא הולם");
        // Removing the last row leaves as many rows as its old index. currentPosition ends at 0.
        assertEquals(last, list.getAdapter().getItemCount());
        assertFalse(StablePlayerActivity.allVideosArrayList.contains(lastVideo));
        assertEquals(0, VideoAdapter.currentPosition);
        assertTrue(ShadowToast.showedToast("הסרטון הוסר"));
        assertMail("***סרטון לא הולם***", lastVideo, "תוכן לא הולם");

        // "Other", with the mail server down: the toast and the mail app.
        player.findViewById(R.id.contOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popReport).performClick();
        // Stopped only for the send. It is restarted in finally even if an assertion fails.
        MailServer.stop();
        try {
            assertEquals("שגיאה! ההודעה לא נשלחה, יש לשלוח דרך ג'ימל",
                    sendReport((AlertDialog) ShadowDialog.getLatestDialog(), R.id.rbOther, "סיבה אחרת"));
        } finally {
            MailServer.start();
        }
        Intent mailApp = Host.lastStarted();
        assertEquals(Intent.ACTION_SENDTO, mailApp.getAction());
        // The fallback mail goes to the report mailbox, with the encoded reason as its subject.
        assertTrue(mailApp.getDataString().startsWith("mailto:reports@mailbox.example?subject=" + Uri.encode("*אחר*")));
    }

    private static Activity openContact(Activity main) throws Exception {
        // The drawer item only records a start. startLast then starts that screen and settles, and
        // it throws AssertionError if the app never asked for ContactActivity.
        Host.drawer(main, R.id.nav_send);
        return Host.startLast(ContactActivity.class).get();
    }

    private static Activity openPlayer() throws Exception {
        // The app is launched first. openLink then starts the activity whose filter takes the VIEW
        // intent, and that activity is expected to ask for StablePlayerActivity.
        Host.launch(true);
        Host.openLink("https://www.youtube.com/watch?v=vidT1a");
        return Host.startLast(StablePlayerActivity.class).get();
    }

    private static int faqRows(Activity contact) {
        return ((RecyclerView) contact.findViewById(R.id.rvFaq)).getAdapter().getItemCount();
    }

    private static void send(Activity contact, String text) {
        ((EditText) contact.findViewById(R.id.etMailMessage)).setText(text);
        contact.findViewById(R.id.btnSendMail).performClick();
        // Settling lets the send's background work and its toast finish before the caller checks
        // the mailbox.
        Host.settle();
    }

    /** Opens the report dialog from the row's menu. */
    private static AlertDialog reportRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivOption).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item at index 3 is checked by its title before it is clicked, so a menu with its
        // items in a different order fails here and not later. The click goes straight to the
        // popup's listener through its shadow.
        MenuItem report = menu.getMenu().getItem(3);
        assertEquals("דווח / הסר", report.getTitle());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(report);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a reason (0: none), types the text and taps send; returns the toast it gave. */
    private static String sendReport(AlertDialog dialog, int reason, String text) {
        // A reason of 0 leaves the dialog's radio buttons as they are.
        if (reason != 0) dialog.findViewById(reason).performClick();
        ((EditText) dialog.findViewById(R.id.etReportReason)).setText(text);
        dialog.findViewById(R.id.btnSendReport).performClick();
        Host.settle();
        // If the send showed no toast, this returns whichever toast came before.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertMail(String subject, VideoItem video, String text) throws Exception {
        MimeMessage[] mail = MailServer.greenMail().getReceivedMessages();
        // Only the newest mail is checked, so a mail from earlier in the test does not affect the
        // result.
        MimeMessage last = mail[mail.length - 1];
        assertEquals("reports@mailbox.example", last.getAllRecipients()[0].toString());
        assertEquals(subject, last.getSubject());
        // The body ends with a line for the user's address, empty without a user.
        assertEquals("https://www.youtube.com/watch?v=" + video.getVideoId() + "\n" + text, text(last.getContent()));
    }

    /** A received mail text with the app's line ends (SMTP carries CRLF), without trailing empty lines. */
    private static String text(Object content) {
        // Turns CRLF into LF, then trims the trailing empty lines and the whitespace at both ends.
        return content.toString().replace("\r\n", "\n").trim();
    }
}
