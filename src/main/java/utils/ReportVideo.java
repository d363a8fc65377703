/*
 * Shows a dialog for reporting a video and mails the report in the background. reportDialog checks
 * the chosen reason and the typed text. For an rbNotGood report it also blacklists the video id,
 * removes the video from the in-memory lists or the database, and selects the item now at that
 * position. sendReport mails the report, opens a mail app if sending fails, and after a success
 * may offer to open SettingsActivity. mMail, mListener and dbVideos are set again on every
 * reportDialog call.
 */
package utils;

import DataBase.DBVideos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velderel.R;
import com.velderel.SearchActivity;
import com.velderel.SettingsActivity;
import com.velderel.StablePlayerActivity;

import items.UserItem;
import items.VideoItem;

import listeners.RecyclerOnClickListener;
import listeners.RefreshRemoveVideo;

public class ReportVideo {
    private static String mMail;
    private static RecyclerOnClickListener mListener;
    private static DBVideos dbVideos;
    /**
     * Created when the class loads, so it posts to the Looper of the thread that first used the
     * class.
     */
    private static Handler handler = new Handler();
    /**
     * Both flags are read once, when the class is initialised; later changes to these preferences
     * are not seen here.
     */
    private static boolean isRegistered = SharedPref.getBoolean("isRegistered", false);
    private static boolean isGlattUser = SharedPref.getBoolean("isGlattUser", false);

    public static void reportDialog(Context context, VideoItem videoItem, int position, RefreshRemoveVideo refreshListener, UserItem user) {
        mMail = user != null ? user.getEmail() : "";
        // The context must implement RecyclerOnClickListener, or this cast throws
        // ClassCastException.
        mListener = (RecyclerOnClickListener) context;
        dbVideos = new DBVideos(context, 1);

        final View reportView = View.inflate(context, R.layout.dialog_report, null);

        final AlertDialog mDialog = new AlertDialog.Builder(context).setView(reportView).create();

        final RadioGroup radioGroup = reportView.findViewById(R.id.radioGroup);
        Button btnSendReport = reportView.findViewById(R.id.btnSendReport);
        final EditText etReportReason = reportView.findViewById(R.id.etReportReason);

        btnSendReport.setOnClickListener(view -> {
            // The checks run in order: a reason must be chosen, then the text must be non-empty
            // and longer than three characters, so "abc" is rejected and "abcd" accepted. Each
            // failure shows a toast and leaves the dialog open.
            if (radioGroup.getCheckedRadioButtonId() == -1) {
                Toast.makeText(context, "יש לבחור סיבה", Toast.LENGTH_SHORT).show();
            } else if (etReportReason.length() == 0) {
                Toast.makeText(context, "יש למלא את סיבת הדיווח", Toast.LENGTH_SHORT).show();
            } else if (etReportReason.length() <= 3) {
                Toast.makeText(context, "יש לפרט את הסיבה", Toast.LENGTH_SHORT).show();
            } else {
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rbNotWorking:
                        sendReport(context, videoItem, "**סרטון לא עולה**", etReportReason.getText().toString(), mMail);
                        break;
                    case R.id.rbNotGood:
                        // Appends the id and a comma to one comma-separated preference string, so
                        // "id1," becomes "id1,id2,".
                        SharedPref.putString("myVideoBlackList", (SharedPref.getString("myVideoBlackList", "") + videoItem.getVideoId() + ","));
                        removeVideo(videoItem, position);
                        refreshListener.refreshRemoveVideo(position);
                        // After the removal, the item that shifted into this position, if there is
                        // one, is passed to the listener's videoClicked.
                        if (StablePlayerActivity.allVideosArrayList != null && StablePlayerActivity.allVideosArrayList.size() > position) {
                            mListener.videoClicked(StablePlayerActivity.allVideosArrayList.get(position), position);
                        }
                        sendReport(context, videoItem, "***סרטון לא הולם***", etReportReason.getText().toString(), mMail);
                        Toast.makeText(context, "הסרטון הוסר", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.rbOther:
                        sendReport(context, videoItem, "*אחר*", etReportReason.getText().toString(), mMail);
                        break;
                }
                // The dialog closes only after the input has passed the checks.
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    private static void removeVideo(VideoItem videoItem, int position) {
        // Removes the same index from each static list that is non-null and non-empty. The
        // database favorite and history entries are deleted only when both lists are null or
        // empty.
        if (StablePlayerActivity.allVideosArrayList != null && StablePlayerActivity.allVideosArrayList.size() > 0 &&
                SearchActivity.searchResults != null && SearchActivity.searchResults.size() > 0) {
            StablePlayerActivity.allVideosArrayList.remove(position);
            SearchActivity.searchResults.remove(position);
        } else if (StablePlayerActivity.allVideosArrayList != null && StablePlayerActivity.allVideosArrayList.size() > 0) {
            StablePlayerActivity.allVideosArrayList.remove(position);
        } else if (SearchActivity.searchResults != null && SearchActivity.searchResults.size() > 0) {
            SearchActivity.searchResults.remove(position);
        } else {
            if (dbVideos.isFavoriteExist(videoItem)) {
                dbVideos.removeFavorite(videoItem);
            }

            if (dbVideos.isHistoryExist(videoItem)) {
                dbVideos.removeHistory(videoItem);
            }
        }
    }

    public static void sendReport(final Context context, final VideoItem videoItem, final String subject, final String message, String mMail) {
        // The body holds the video's watch URL, the message and the email on separate lines; the
        // mMail used here is this parameter, not the static field.
        BackgroundMail.newBuilder(context)
                .withUsername("YOUR_USERNAME")
                .withPassword("YOUR_PASSWORD")
                .withMailto("reports@mailbox.example")
                .withSubject(subject)
                .withBody("https://www.youtube.com/watch?v=" + videoItem.getVideoId() + "\n" + message + "\n" + mMail)
                .withProcessVisibility(true)
                .withOnFailCallback(new BackgroundMail.OnFailCallback() {
                    @Override
                    public void onFail() {
                        // On failure the same text goes to a mail app through a mailto URI, with
                        // subject and body URI-encoded and also passed as extras.
                        String msg = "https://www.youtube.com/watch?v=" + videoItem.getVideoId() + "\n" + message + "\n" + mMail;

                        Intent gmailIntent = new Intent(Intent.ACTION_SENDTO);
                        Toast.makeText(context, "שגיאה! ההודעה לא נשלחה, יש לשלוח דרך ג'ימל", Toast.LENGTH_LONG).show();
                        gmailIntent.setData(Uri.parse("mailto:reports@mailbox.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(msg)));
                        gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        gmailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        context.startActivity(gmailIntent);
                    }
                })
                .withOnSuccessCallback(() -> {
                    // The prompt waits 1000 ms and appears only for registered users who are not
                    // glatt users, and only for the rbNotGood subject, which must exactly match
                    // the string reportDialog passes. Each decline increments dontMakeMeGlatt, and
                    // the check allows values up to 2, so after declines at 0, 1 and 2 the counter
                    // reaches 3 and the prompt stops.
                    handler.postDelayed(() -> {
                        if (subject.equals("***סרטון לא הולם***") && isRegistered && !isGlattUser &&
                                SharedPref.getInt("dontMakeMeGlatt", 0) <= 2) {
                            new AlertDialog.Builder(context)
                                    .setCancelable(false)
                                    .setTitle("סינון גלאט")
                                    .setMessage("האם תרצה לבחור בסינון גלאט?")
                                    .setPositiveButton("בטח!", (dialogInterface, i) -> {
                                        // Accepting opens SettingsActivity with the extra
                                        // makeMeGlatt set to true and leaves the counter
                                        // unchanged.
                                        Intent intent = new Intent(context, SettingsActivity.class);
                                        intent.putExtra("makeMeGlatt", true);
                                        context.startActivity(intent);
                                    }).setNegativeButton("לא, זה בסדר", (dialogInterface, i) ->
                                    SharedPref.putInt("dontMakeMeGlatt", (SharedPref.getInt("dontMakeMeGlatt", 0) + 1))).create().show();
                        }
                    }, 1000);

                    // The success toast shows at once, before the delayed prompt.
                    Toast.makeText(context, "ההודעה נשלחה", Toast.LENGTH_LONG).show();
                })
                .send();
    }
}
