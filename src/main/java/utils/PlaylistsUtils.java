/*
 * Manages playlists kept as one map from playlist name to a list of videos, stored through
 * SharedPref under the "playlists" key. addToPlaylist loads the map and shows a chooser: its first
 * row opens createNewPlaylist, and its other rows add the video to an existing playlist.
 * removeFromPlaylist reloads the map and takes a video out. Every change writes the whole map back
 * to the same key.
 */
package utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderel.DialogItem;
import com.velderel.R;

import items.VideoItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistsUtils {
    public static void addToPlaylist(Context context, VideoItem videoItem) {
        HashMap<String, ArrayList<VideoItem>> playlistsHashMap = SharedPref.getArrayListHashMap("playlists", null); //hashmap of all the playlists

        // The keys are copied once into a list, so dialog row i+1 and the click handler both
        // resolve to the same playlistsList.get(i), whatever order the map iterates in.
        ArrayList<String> playlistsList = new ArrayList<>();
        playlistsList.addAll(playlistsHashMap.keySet());

        DialogItem[] items = new DialogItem[playlistsList.size() + 1];

        // Both icons are scaled to 50x50 raw pixels, whatever the screen density.
        Bitmap iconBmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_playlist_create)).getBitmap();
        Drawable iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBmap, 50, 50, true));

        Bitmap iconAdd = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_playlist_add)).getBitmap();
        Drawable iconAddPlaylistDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconAdd, 50, 50, true));

        items[0] = new DialogItem("צור פלייליסט חדש", iconDrawable);
        for (int i = 0; i < playlistsHashMap.size(); i++) {
            items[i+1] = new DialogItem(playlistsList.get(i), iconAddPlaylistDrawable);
        }

        ArrayAdapter<DialogItem> adapter = new ArrayAdapter<DialogItem>(context,
                android.R.layout.select_dialog_item, android.R.id.text1, items) {
            //use the ArrayAdapter class to customize TextView

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = view.findViewById(android.R.id.text1);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                // Puts the icon at the right-hand end of the text; items[position] lines up with
                // the row because the same array backs the adapter.
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, items[position].icon, null);

                // Converts 10 dp to pixels with rounding: at density 2.0 this is (int)(20 + 0.5) =
                // 20, and at 1.5 it is (int)15.5 = 15.
                int dp10 = (int) (10 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp10);

                return view;
            }
        };

        new AlertDialog.Builder(context).setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Passes the loaded map on, so the new playlist is added to it and
                            // saved together with the existing ones.
                            createNewPlaylist(context, videoItem, playlistsHashMap);
                        } else {
                            String clickedItem = playlistsList.get(which - 1);
                            // Duplicates are found with VideoItem equality. A new video goes to
                            // the front of the list, and the whole map is saved before the
                            // confirmation toast.
                            if (!playlistsHashMap.get(clickedItem).contains(videoItem)) {
                                playlistsHashMap.get(clickedItem).add(0, videoItem);
                                SharedPref.putArrayListHashMap("playlists", playlistsHashMap);
                                Toast.makeText(context, "הסרטון נוסף לפלייליסט " +
                                        clickedItem, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "הסרטון כבר קיים בפלייליסט שנבחר",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Closes the chooser in every branch, including after the create dialog
                        // opens, which is a separate dialog.
                        dialog.dismiss();
                    }
                }).show();
    }

    private static void createNewPlaylist(final Context context, final VideoItem videoItem, final HashMap<String, ArrayList<VideoItem>> playlists) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("יצירת פלייליסט חדש");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextParam.setMargins(60, 10, 60, 10);

        final EditText playlistNameET = new EditText(context);
        playlistNameET.setLayoutParams(editTextParam);
        // The input is limited to one line; the margins are 60 and 10 raw pixels.
        playlistNameET.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        playlistNameET.setLines(1);
        playlistNameET.setMaxLines(1);
        playlistNameET.setHint("שם");
        layout.addView(playlistNameET, editTextParam);

        alert.setView(layout);

        alert.setPositiveButton("אישור", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = playlistNameET.getText().toString();

                // Names are compared exactly as typed, so names that differ only in case or
                // spacing are distinct, and an empty name is accepted if no empty key exists yet.
                // A taken name only shows a toast and nothing is saved.
                if (!playlists.containsKey(playlistName)) {
                    ArrayList<VideoItem> newPlaylistVideoList = new ArrayList<>();
                    newPlaylistVideoList.add(videoItem);
                    playlists.put(playlistName, newPlaylistVideoList);
                    Toast.makeText(context, "הפלייליסט " + playlistName + " נוצר", Toast.LENGTH_SHORT).show();
                    SharedPref.putArrayListHashMap("playlists", playlists);
                } else {
                    Toast.makeText(context, "השם שנבחר תפוס", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Needs no action, because the button closes the dialog by itself.
        alert.setNegativeButton("ביטול", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //close the dialog
            }
        });
        alert.show();
    }

    public static void removeFromPlaylist(Context context, String playlistName, ArrayList<VideoItem> playlist, VideoItem video) {
        // Reads the map again from SharedPref instead of working on the caller's list, which is
        // updated separately further down.
        HashMap<String, ArrayList<VideoItem>> playlists = SharedPref.getArrayListHashMap("playlists", null);

        // This first removal matches by VideoItem equality, and the loop below can then remove one
        // more entry with the same video id. Example: a list holding two different objects with
        // the same id loses both, and since it is then empty, its key is dropped.
        playlists.get(playlistName).remove(video);

        // Removes at most one item with the same video id.
        for (VideoItem item : playlists.get(playlistName)) {
            if (item.getVideoId().equals(video.getVideoId())) {
                playlists.get(playlistName).remove(item);
                // Breaking right after the removal is required, because continuing a for-each over
                // a list it has just changed would throw ConcurrentModificationException.
                break;
            }
        }
        // If either removal left the playlist empty, the playlist key is dropped.
        if (playlists.get(playlistName).size() == 0)
            playlists.remove(playlistName);

        // Keeps the caller's displayed list in step with the stored map.
        playlist.remove(video);
        Toast.makeText(context, "הסרטון הוסר מהפלייליסט", Toast.LENGTH_SHORT).show();

        SharedPref.putArrayListHashMap("playlists", playlists);
    }
}
