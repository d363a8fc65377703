/*
 * Shows the settings screen, and lets a registered user copy playlists, favorites and channels to
 * a Firebase "backup" node and merge them back in. SettingsActivity only mounts SettingsFragment.
 * On back, it clears the cached "allChannelsArray" when a filter change has set
 * "updateSearchArray", then reopens MainActivity. The fragment reads its flags from SharedPref in
 * onCreate, wires click listeners according to "isRegistered", and queries the backup node once to
 * fill in the last-backup summary. While resumed, it listens for preference changes: it mirrors
 * "isGlattUser" to the user's Firebase record and announces each toggle with a toast.
 */
package com.velderel;

import DataBase.DBChannels;
import DataBase.DBVideos;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import items.ChannelItem;
import items.VideoItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import utils.GetDeviceInfo;
import utils.SharedPref;

public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the activity's root content view with the fragment, so the activity needs no
        // layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onSharedPreferenceChanged sets this flag when isGlattUser changes. Storing an empty list
        // under allChannelsArray discards the cached channels so that they get built again; the
        // flag itself is not cleared here.
        if (SharedPref.getBoolean("updateSearchArray", false)) {
            SharedPref.putChannelArrayList("allChannelsArray", new ArrayList());
        }
        // MainActivity is started after the superclass has already handled back and finished this
        // activity.
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Builds the preference list, the backup and restore actions, and the change listener. All of
     * it is wired in onCreate from values read once from SharedPref.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Both flags are read once in onCreate; isRegistered also gates the Firebase write in
         * onSharedPreferenceChanged.
         */
        private boolean isRegistered, isGlattUser;
        private Preference glatPref, kidsPref;
        /**
         * Assigned in onCreate from keys in R.xml.settings. The backup callbacks later change
         * their summaries and enabled state.
         */
        public Preference backup, restore, spRegister, ktVersion;
        private FirebaseDatabase database = FirebaseDatabase.getInstance();
        private String serialNumber;
        /**
         * Points at the Users node; onSharedPreferenceChanged writes the gl child beneath it.
         */
        private DatabaseReference usersRef;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before any of the findPreference calls below, which
            // look them up by key.
            addPreferencesFromResource(R.xml.settings);
            serialNumber = SharedPref.getString("serialNumber", null);
            usersRef = database.getReference().child("Users");
            glatPref = getPreferenceManager().findPreference("isGlattUser");
            backup = findPreference("backup");
            restore = findPreference("restore");
            spRegister = findPreference("spRegister");
            ktVersion = findPreference("ktVersion");

            // Another screen can open settings with the makeMeGlatt extra, which shows a toast
            // prompting the user to turn on the isGlattUser filter.
            if (getActivity().getIntent().getBooleanExtra("makeMeGlatt", false)) {
                Toast.makeText(getActivity(), "יש להפעיל את \"סינון גלאט\"", Toast.LENGTH_SHORT).show();
            }

            isRegistered = SharedPref.getBoolean("isRegistered", false);
            isGlattUser = SharedPref.getBoolean("isGlattUser", false);

            // optionalNewVersion is stored as a string but compared as an int against
            // MainActivity.currentVersion. For example, a stored "12" against a current 11 takes
            // the else branch and links to UpdateActivity, while "11" shows the up-to-date
            // summary.
            int optionalNewVersion = Integer.parseInt(SharedPref.getString("optionalNewVersion", null));

            ktVersion.setTitle("גרסה " + MainActivity.ktVersion());
            if (MainActivity.currentVersion >= optionalNewVersion) ktVersion.setSummary("גרסה עדכנית");
            else {
                ktVersion.setSummary("הנך משתמש בגרסה ישנה, לחץ כאן לעדכון");
                ktVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(getActivity(), UpdateActivity.class);
                        startActivity(i);
                        // Returning false reports the click as not consumed, so the preference's
                        // default click handling still runs.
                        return false;
                    }
                });
            }

            // Unregistered users get backup and restore disabled, and the register preference
            // opens the sign-up dialog. Registered users get the reverse.
            if (!isRegistered) {
                backup.setEnabled(false);
                restore.setEnabled(false);
                spRegister.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        askForRegister();
                        return false;
                    }
                });
            } else {
                restore.setSummary("שחזור של הפלייליסטים והמועדפים");
                spRegister.setEnabled(false);

                String serialNumberTemp;
                // Backups are keyed by the device serial or, when the serial is "unknown", by the
                // stored fbMail key. The final copy lets the anonymous listeners below capture it.
                if (serialNumber.equals("unknown")) serialNumberTemp = SharedPref.getString("fbMail", "notRegistered");
                else serialNumberTemp = serialNumber;
                final String userId = serialNumberTemp;

                backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The snapshot holds the playlist map (which may be null), every favorite
                        // from a DBVideos opened with 1, every channel, and a millisecond
                        // timestamp. setValue replaces the whole backup/userId node, so older
                        // backup content is overwritten.
                        HashMap<String, ArrayList<VideoItem>> playlists = SharedPref.getArrayListHashMap("playlists", null);
                        DBVideos favorites = new DBVideos(getActivity(), 1);
                        DBChannels dbChannels = new DBChannels(getActivity());
                        final HashMap<String, Object> backupData = new HashMap<>();
                        // The time is taken before the write, so the summary shows when the
                        // snapshot was built rather than when Firebase confirmed it.
                        final Long time = System.currentTimeMillis();
                        backupData.put("playlists", playlists);
                        backupData.put("dbVideosFavorites", favorites.getAllFavorites());
                        backupData.put("dbChannels", dbChannels.getAll());
                        backupData.put("backupCreated", time);
                        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("backup").child(userId);
                        ref.setValue(backupData)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // On failure the summaries and enabled states are left as
                                        // they were.
                                        if (!task.isSuccessful()) {
                                            Toast.makeText(getActivity(), "הגיבוי נכשל", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Toast.makeText(getActivity(), "גובה בהצלחה!", Toast.LENGTH_SHORT).show();
                                        Calendar calendar = Calendar.getInstance(Locale.getDefault());
                                        calendar.setTimeInMillis(time);
                                        // The pattern HH:mm dd/MM/yy yields 24-hour time followed
                                        // by a two-digit day, month and year in the device's
                                        // default locale.
                                        String d = DateFormat.format("HH:mm dd/MM/yy", calendar).toString();
                                        backup.setSummary("גיבוי אחרון נעשה בתאריך " + d);
                                        restore.setSummary("שחזור של הפלייליסטים והמועדפים");
                                        // Re-enables restore, because the initial check below
                                        // disables it when no backup existed yet.
                                        restore.setEnabled(true);
                                    }
                                });
                        return false;
                    }
                });

                restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Reads the whole backup node once; the restore merges it into local data
                        // and removes nothing local.
                        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("backup").child(userId);
                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A backed-up playlist whose name is new is added whole. For an
                                // existing name, only videos not already in the list by
                                // VideoItem.equals are appended. For example, local "A" with v1
                                // and backup "A" with v1 and v2 gives "A" with v1 and v2.
                                DataSnapshot playlists = dataSnapshot.child("playlists");
                                HashMap<String, ArrayList<VideoItem>> playlistsPref = SharedPref.getArrayListHashMap("playlists", null);
                                HashMap<String, ArrayList<VideoItem>> playlistsPrefTemp;
                                if (playlistsPref == null) playlistsPrefTemp = new HashMap<>();
                                else playlistsPrefTemp = playlistsPref;
                                for (DataSnapshot d : playlists.getChildren()) {
                                    ArrayList<VideoItem> temp = new ArrayList<>();
                                    for (DataSnapshot s : d.getChildren()) {
                                        temp.add(s.getValue(VideoItem.class));
                                    }
                                    if (playlistsPrefTemp.containsKey(d.getKey())) {
                                        ArrayList<VideoItem> playlistVideos = playlistsPrefTemp.get(d.getKey());
                                        // An existing key can map to null, so an empty list is
                                        // created before merging into it.
                                        if (playlistVideos == null) playlistVideos = new ArrayList<>();
                                        for (VideoItem v : temp) {
                                            if (!playlistVideos.contains(v)) {
                                                playlistVideos.add(v);
                                            }
                                        }
                                        playlistsPrefTemp.put(d.getKey(), playlistVideos);
                                    } else {
                                        playlistsPrefTemp.put(d.getKey(), temp);
                                    }
                                }
                                // The merged map is written back once, after all playlists are
                                // processed.
                                SharedPref.putArrayListHashMap("playlists", playlistsPrefTemp);

                                DataSnapshot dbVideosF = dataSnapshot.child("dbVideosFavorites");
                                DBVideos favoritesDB = new DBVideos(getActivity(), 1);
                                ArrayList<VideoItem> favoritesTemp = favoritesDB.getAllFavorites();
                                // favoritesTemp is read once before the loop and not updated
                                // inside it, so each video is compared only against the favorites
                                // that existed before the restore.
                                for (DataSnapshot d : dbVideosF.getChildren()) {
                                    VideoItem vid = d.getValue(VideoItem.class);
                                    if (!favoritesTemp.contains(vid)) favoritesDB.addFavorite(vid);
                                }

                                DataSnapshot dbChannels = dataSnapshot.child("dbChannels");
                                DBChannels channelsDB = new DBChannels(getActivity());
                                ArrayList<ChannelItem> channelsTemp = channelsDB.getAll();
                                // Channels follow the same rule: each backed-up channel is
                                // compared against the list read before the loop, by
                                // ChannelItem.equals.
                                for (DataSnapshot d : dbChannels.getChildren()) {
                                    ChannelItem chan = d.getValue(ChannelItem.class);
                                    if (!channelsTemp.contains(chan)) {
                                        channelsDB.add(chan);
                                    }
                                }
                                // One success toast covers all three merges; there is no
                                // per-section result.
                                Toast.makeText(getActivity(), "שוחזר בהצלחה!", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(getActivity(), "בוטל", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }
                });

                // Runs once when the screen is created. It shows the stored backupCreated time or,
                // when the node or its timestamp is absent, disables restore and reports that
                // there is no backup.
                final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("backup").child(userId);
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Both checks are needed because a node without backupCreated would give a
                        // null Long to setTimeInMillis.
                        if (dataSnapshot.exists() && dataSnapshot.child("backupCreated").exists()) {
                            Long backupCreated = dataSnapshot.child("backupCreated").getValue(Long.class);
                            Calendar time = Calendar.getInstance(Locale.getDefault());
                            time.setTimeInMillis(backupCreated);
                            String d = DateFormat.format("HH:mm dd/MM/yy", time).toString();
                            backup.setSummary("גיבוי אחרון נעשה בתאריך " + d);
                        } else {
                            restore.setEnabled(false);
                            backup.setSummary("אין גיבוי");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            // Unregistered users cannot toggle the filter. setDefaultValue only changes the
            // default used when no value has been persisted; it does not overwrite a stored value.
            if (!isRegistered) {
                findPreference("isGlattUser").setDefaultValue(false);
                glatPref.setEnabled(false);
            }
            if (isGlattUser) {
                glatPref.setDefaultValue(true);
            }
            // setStatusBarColor and setNavigationBarColor exist only from Lollipop on, hence the
            // version check next to the night-mode flag.
            if (SharedPref.getBoolean("isNightMode", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(Color.parseColor("#24272c"));
                getActivity().getWindow().setNavigationBarColor(Color.parseColor("#24272c"));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering in onResume and unregistering in onPause limits the toasts and Firebase
            // writes to while the screen is visible. The two calls must stay paired.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // After a successful sign-up started from askForRegister, settings is closed and
            // MainActivity restarted, so the screen no longer reflects the old registration state.
            if (requestCode == MainActivity.MAIN_REGISTERED && resultCode == RESULT_OK) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }
        /**
         * Builds a non-cancelable dialog from dialog_register_two, so its two buttons are the only
         * way to close it. Both buttons clear askForRegister before dismissing.
         */
        private void askForRegister() {
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_register_two, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(v)
                    .setCancelable(false)
                    .create();
            View register = v.findViewById(R.id.tvRegister);
            View notRegister = v.findViewById(R.id.tvNotRegister);

            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPref.putBoolean("askForRegister", false);
                    // The sign-up result comes back to onActivityResult under MAIN_REGISTERED.
                    startActivityForResult(new Intent(getActivity(), SignUpActivity.class), MainActivity.MAIN_REGISTERED);
                    dialog.dismiss();
                }
            });

            notRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPref.putBoolean("askForRegister", false);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("isGlattUser")) {
                if (isRegistered) {
                    DatabaseReference ref;
                    // Picks the Firebase path by the same serial rule as the backup key. With an
                    // "unknown" serial it goes through fbMail and then the device name, matching
                    // the node that SignInActivity checks.
                    if (serialNumber.equals("unknown")) {
                        ref = usersRef.child(SharedPref.getString("fbMail", "notRegistered"))
                                .child(GetDeviceInfo.getDeviceName());
                    } else {
                        ref = usersRef.child(serialNumber);
                    }

                    // Each branch reads the node once only to obtain its reference, then writes gl
                    // to match the new flag. A missing node is created by the write.
                    if (SharedPref.getBoolean("isGlattUser", false)) {
                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                dataSnapshot.getRef().child("gl").setValue(true);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    } else {
                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                dataSnapshot.getRef().child("gl").setValue(false);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
                // This reads from the sharedPreferences argument, while the Firebase branch above
                // reads through SharedPref.
                if (sharedPreferences.getBoolean("isGlattUser", false)) {
                    Toast.makeText(getActivity(), "סינון גלאט מופעל", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "סינון גלאט כבוי", Toast.LENGTH_SHORT).show();
                }
                // Marks the cached channel list as stale; SettingsActivity.onBackPressed clears it
                // when this flag is set.
                SharedPref.putBoolean("updateSearchArray", true);
            }

            if (key.equals("isNightMode")) {
                if (SharedPref.getBoolean("isNightMode", false)) {
                    Toast.makeText(getActivity(), "מצב לילה יפעל מיד לאחר יציאה ממסך הגדרות", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "מצב לילה כבוי", Toast.LENGTH_SHORT).show();
                }
            }

            if (key.equals("isCcDisplay")) {
                if (SharedPref.getBoolean("isCcDisplay", false)) {
                    Toast.makeText(getActivity(), "מציג כתוביות מופעל", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "מציג כתוביות כבוי", Toast.LENGTH_SHORT).show();
                }
            }

            if (key.equals("keepLastTime")) {
                if (SharedPref.getBoolean("keepLastTime", false)) {
                    Toast.makeText(getActivity(), "שמירת זמן צפיה מופעל", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "שמירת זמן צפיה כבוי", Toast.LENGTH_SHORT).show();
                }
            }

            if (key.equals("sortBy")) {
                // Three values get a specific toast; any other value shows nothing but still sets
                // isSortByChanged below.
                if (SharedPref.getString("sortBy", "random").equals("name")) {
                    Toast.makeText(getActivity(), "סדר לפי א - ב", Toast.LENGTH_SHORT).show();
                } else if (SharedPref.getString("sortBy", "random").equals("publishedAt")) {
                    Toast.makeText(getActivity(), "המעודכן ביותר ראשון", Toast.LENGTH_SHORT).show();
                } else if (SharedPref.getString("sortBy", "random").equals("random")) {
                    Toast.makeText(getActivity(), "סדר רנדומלי", Toast.LENGTH_SHORT).show();
                }
                // Set on every sortBy change, whatever the new value is.
                SharedPref.putBoolean("isSortByChanged", true);
            }

            // Only announces the new value; no other state is touched for this key.
            if (key.equals("isKidsAvailable")) {
                if (SharedPref.getBoolean("isKidsAvailable", false)) {
                    Toast.makeText(getActivity(), "סרטוני ילדים חסומים", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "סרטוני ילדים זמינים", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
