/*
 * Runs the main screen: six content fragments stay attached in one container and are switched by
 * show/hide from a five-item bottom bar, while the side drawer's menu is swapped to match each
 * section. Startup runs two flows side by side. A background task fetches a JSON document and
 * compares a version number in it with currentVersion. A permission-gated check reads the device
 * serial, moves a Firebase user record keyed by stored mail and device name to one keyed by
 * serial, then hands the activity to UserService. updateDetails, the UserStateListener callback,
 * fills the drawer header, starts MainService and lifts the loading page; results from sign-up and
 * other screens rerun the user check.
 */
package com.velderel;

import DataBase.DBChannels;

import adapters.VideoAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import fragments.GeneralFragment;
import fragments.LiveStreamFragment;
import fragments.MyTubeFragment;
import fragments.RecommendedFragment;
import fragments.SongsFragment;
import fragments.ToraFragment;

import items.ChannelItem;
import items.UserItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import listeners.RefreshFavorite;
import listeners.UserStateListener;

import org.json.JSONException;
import org.json.JSONObject;

import services.ChannelService;
import services.LiveStreamService;
import services.MainService;
import services.RecommendedService;
import services.UserService;

import utils.Animations;
import utils.GetDeviceInfo;
import utils.SharedPref;

public class MainActivity extends AppCompatActivity implements RefreshFavorite, NavigationView.OnNavigationItemSelectedListener, UserStateListener {

    /**
     * Request codes for startActivityForResult; onActivityResult branches on each one, and all
     * four values differ so no two branches can collide.
     */
    public static final int MAIN_REGISTERED = 1011, MAIN_UPDATE = 100, USER_GET_VIP = 1013, USER_GET_LOGIN = 1014;
    /**
     * Static so ktVersion can read it without an instance; it is filled once in onCreate and stays
     * null if the package lookup fails.
     */
    private static PackageInfo pInfo;
    private RelativeLayout parent_view;
    private RecommendedFragment recommendedFragment;
    private SongsFragment songsFragment;
    private MyTubeFragment myTubeFragment;
    private ToraFragment toraFragment;
    private GeneralFragment generalFragment;
    private LiveStreamFragment liveStreamFragment;
    private NavigationView sideNavigation;
    private BottomNavigationView bottomNavigationView;
    private FragmentManager fragmentManager;
    private DrawerLayout drawer;
    private EditText etSearch;
    /**
     * Build number of this app; CheckVersion shows the blocking update dialog only when the server
     * number is strictly larger.
     */
    public static int currentVersion = 130;
    private int newVersion;
    private String newVersionString;
    private UserItem userItem;
    private DBChannels dbChannels;
    /**
     * Shared Firebase Realtime Database handle; usersRef below points at its "Users" node.
     */
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    private DatabaseReference usersRef;
    /**
     * Created on the thread that constructs the activity (the main thread), so runnables posted
     * from updateDetails run on the UI thread.
     */
    private Handler handler = new Handler();
    private LinearLayout loadingContainer;
    /**
     * Filled by checkIfNeedUpdate before either database lookup, and read inside both Firebase
     * callbacks.
     */
    private String serialNumber;
    /**
     * Only REQUEST_PHONE_PERMISSION is ever passed to requestPermissions here.
     */
    private int REQUEST_PHONE_PERMISSION = 1, REQUEST_FLOAT_PERMISSION = 2;
    private ImageView ivKtIcon, ivMyTube, ivHamburger;
    private TextView tvUserName;
    private MainReceiver receiver;
    /**
     * isSearchClicked stops repeated touches from opening SearchActivity twice; onStart clears it.
     * The other three mirror SharedPref values copied in updateDetails and gate the drawer's
     * restricted category.
     */
    private boolean isSearchClicked, isRegistered, isVip, isFemale;
    /**
     * Static reference to the latest created instance, returned by getMainActivityContext for code
     * without its own Context.
     */
    public static MainActivity mainActivityContext;
    private String fbMail;
    /**
     * Kept so the fromMailToSn callback can unregister itself once it has run.
     */
    private ValueEventListener vel;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SharedPref must be initialised before any of its getters or putters, including those
        // used later in this method.
        SharedPref.init(this);
        SharedPref.putBoolean("isNewPlayer", true);
        // Tablet flags come from resource qualifiers, so the same keys hold different values on
        // different screen sizes.
        SharedPref.putBoolean("is7Tablet", getResources().getBoolean(R.bool.is7Tablet));
        SharedPref.putBoolean("is10Tablet", getResources().getBoolean(R.bool.is10Tablet));

        // Phones and large tablets are locked to portrait; only the 7-inch tablet layout may
        // rotate.
        if (!SharedPref.getBoolean("is7Tablet", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        boolean isNight = SharedPref.getBoolean("isNightMode", false);

        // The theme has to be chosen before setContentView, because views take their styling when
        // they are inflated.
        if (isNight)
            setTheme(R.style.AppThemeNIGHT);
        else
            setTheme(R.style.AppThemeDAY);

        setContentView(R.layout.activity_main);

        // Must be set before checkIfNeedUpdate, which reads usersRef straight away when the
        // permission is already granted.
        usersRef = database.getReference().child("Users");
        mainActivityContext = this;

        // The version fetch runs on a background thread while checkIfNeedUpdate starts the
        // permission and user-record flow; neither waits for the other.
        new CheckVersion().execute();
        checkIfNeedUpdate();

        receiver = new MainReceiver();
        // Any local broadcast with action "main" reaches MainReceiver, which restarts the data
        // services; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("main"));

        etSearch = findViewById(R.id.etSearch);
        loadingContainer = findViewById(R.id.loadingContainer);
        ivHamburger = findViewById(R.id.ivHamburger);
        ivMyTube = findViewById(R.id.ivMyTube);
        drawer = findViewById(R.id.drawer_layout);
        parent_view = findViewById(R.id.parent_view);

        sideNavigation = findViewById(R.id.sideNavigation);
        sideNavigation.setNavigationItemSelectedListener(this);

        // The header views live inside the navigation view's header, not the activity layout, so
        // they are looked up through getHeaderView(0).
        ivKtIcon = sideNavigation.getHeaderView(0).findViewById(R.id.ivKtIcon);
        tvUserName = sideNavigation.getHeaderView(0).findViewById(R.id.tvUserName);

        // Also wires the bottom bar, so the fragment fields and bottomNavigationView exist before
        // the click listeners below can run.
        initFragments();

        // OneSignal is set up to show pushes as notifications even while the app is in the
        // foreground, to drop the subscription when notifications are disabled, and to route opens
        // to NotificationOpenedHandler.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new NotificationOpenedHandler())
                .init();

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ivHamburger.setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));

        // MyTube has no bottom tab, so this shows its fragment directly and makes all five tabs
        // uncheckable so none appears selected; the bottom listener makes them checkable again on
        // the next tab press.
        ivMyTube.setOnClickListener(v -> {
            sideNavigation.getMenu().clear();
            sideNavigation.inflateMenu(R.menu.drawer_main);
            // Playlists are reloaded before the fragment is shown so it opens with current data.
            myTubeFragment.updatePlayListsLV();
            fragmentManager.beginTransaction()
                    .show(myTubeFragment)
                    .hide(liveStreamFragment)
                    .hide(toraFragment)
                    .hide(songsFragment)
                    .hide(generalFragment)
                    .hide(recommendedFragment)
                    .commit();
            for (int i = 0; i < 5; i++)
                bottomNavigationView.getMenu().getItem(i).setCheckable(false);
        });

        // Tapping the search field opens SearchActivity instead of typing in place. It acts only
        // on ACTION_UP and only once until onStart clears isSearchClicked.
        etSearch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && !isSearchClicked) {
                ArrayList<ChannelItem> arrayList = SharedPref.getChannelArrayList("allChannelsArray", null);
                // The search screen needs the cached channel list; while it is null or empty a
                // loading toast appears and returning true consumes the touch, so the field gets
                // neither focus nor keyboard.
                if (arrayList != null && arrayList.size() > 0) {
                    Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                    startActivity(searchIntent);
                    isSearchClicked = true;
                } else {
                    Toast.makeText(MainActivity.this, "טוען נתונים...", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            // Returning false lets the EditText handle the touch as usual once the search screen
            // has been started.
            return false;
        });
    }


    /**
     * Creates all six fragments once and adds them to the same container, so later switching only
     * flips visibility and each fragment keeps its views and state.
     */
    void initFragments() {

        fragmentManager = getSupportFragmentManager();

        toraFragment = new ToraFragment();
        songsFragment = new SongsFragment();
        generalFragment = new GeneralFragment();
        recommendedFragment = new RecommendedFragment();
        myTubeFragment = new MyTubeFragment();
        liveStreamFragment = new LiveStreamFragment();

        // The recommended fragment is added in its own transaction, committed before the batch
        // that adds the other five.
        fragmentManager.beginTransaction().add(R.id.fragContainer, recommendedFragment).commit();
        fragmentManager.beginTransaction()
                .add(R.id.fragContainer, myTubeFragment)
                .add(R.id.fragContainer, toraFragment)
                .add(R.id.fragContainer, songsFragment)
                .add(R.id.fragContainer, liveStreamFragment)
                .add(R.id.fragContainer, generalFragment)
                .commit();

        // Must follow the fragment creation, since the tab listener refers to every fragment
        // field.
        initBottomNavigation();
    }

    /**
     * Each tab shows one fragment, hides the other five and loads the drawer menu for that
     * section. Every branch returns true, so the pressed item becomes the selected tab.
     */
    private void initBottomNavigation() {
        bottomNavigationView = findViewById(R.id.navigation);
        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            // Undoes the uncheckable state set when MyTube is opened, so the pressed tab can show
            // as selected again.
            for (int i = 0; i < 5; i++)
                bottomNavigationView.getMenu().getItem(i).setCheckable(true);

            switch (item.getItemId()) {
                case R.id.tab_recommended:
                    // The fragment's empty-results view follows the "recommendedError" flag, so a
                    // failed load shows the message when the tab is opened.
                    if (!SharedPref.getBoolean("recommendedError", false))
                        recommendedFragment.getView().findViewById(R.id.noChannelResults).setVisibility(View.GONE);
                    else
                        recommendedFragment.getView().findViewById(R.id.noChannelResults).setVisibility(View.VISIBLE);
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_main);
                    fragmentManager.beginTransaction()
                            .show(recommendedFragment)
                            .hide(liveStreamFragment)
                            .hide(toraFragment)
                            .hide(songsFragment)
                            .hide(generalFragment)
                            .hide(myTubeFragment)
                            .commit();
                    return true;
                case R.id.tab_tora:
                    // Same pattern as the recommended tab, driven by the "toraError" flag.
                    if (!SharedPref.getBoolean("toraError", false))
                        toraFragment.getView().findViewById(R.id.noChannelResults).setVisibility(View.GONE);
                    else
                        toraFragment.getView().findViewById(R.id.noChannelResults).setVisibility(View.VISIBLE);
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_tora);
                    fragmentManager.beginTransaction()
                            .show(toraFragment)
                            .hide(liveStreamFragment)
                            .hide(songsFragment)
                            .hide(generalFragment)
                            .hide(recommendedFragment)
                            .hide(myTubeFragment)
                            .commit();
                    return true;
                case R.id.tab_music:
                    // Same pattern, driven by the "songsError" flag.
                    if (!SharedPref.getBoolean("songsError", false))
                        songsFragment.getView().findViewById(R.id.noChannelResults).setVisibility(View.GONE);
                    else
                        songsFragment.getView().findViewById(R.id.noChannelResults).setVisibility(View.VISIBLE);
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_music);
                    fragmentManager.beginTransaction()
                            .show(songsFragment)
                            .hide(liveStreamFragment)
                            .hide(toraFragment)
                            .hide(generalFragment)
                            .hide(recommendedFragment)
                            .hide(myTubeFragment)
                            .commit();
                    return true;
                case R.id.tab_general:
                    // Opens the registration dialog when the user is not registered; the tab still
                    // switches to the general fragment underneath it.
                    Register();
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_general);
                    // Runs synchronously instead of queueing, and is allowed after state has been
                    // saved.
                    fragmentManager.beginTransaction()
                            .show(generalFragment)
                            .hide(liveStreamFragment)
                            .hide(toraFragment)
                            .hide(songsFragment)
                            .hide(recommendedFragment)
                            .hide(myTubeFragment)
                            .commitNowAllowingStateLoss();
                    return true;
                case R.id.tab_livestream:
                    // The list is hidden and a progress bar shown until LiveStreamService delivers
                    // fresh data to the fragment.
                    liveStreamFragment.getView().findViewById(R.id.rvLiveStream).setVisibility(View.GONE);
                    liveStreamFragment.getView().findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
                    Intent serviceIntent = new Intent(MainActivity.this, LiveStreamService.class);
                    startService(serviceIntent);
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_main);
                    fragmentManager.beginTransaction()
                            .show(liveStreamFragment)
                            .hide(recommendedFragment)
                            .hide(toraFragment)
                            .hide(songsFragment)
                            .hide(generalFragment)
                            .hide(myTubeFragment)
                            .commit();
                    return true;
            }
            return true;
        });
    }

    /**
     * Entry point of the user-record flow, and rerun after permission grants and returning
     * activities. Without READ_PHONE_STATE on API 23+ it only asks for the permission and returns;
     * onRequestPermissionsResult calls it again.
     */
    private void checkIfNeedUpdate() {
        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_PERMISSION);
            return;
        }

        // Build.getSerial is the API from Android O on; older versions use the static Build.SERIAL
        // field.
        serialNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        SharedPref.putString("serialNumber", serialNumber);

        // Looks up Users/<stored fbMail, or "notRegistered" when none>/<device name> once.
        usersRef.child(SharedPref.getString("fbMail", "notRegistered")).child(GetDeviceInfo.getDeviceName()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An older record under mail and device name is moved to the serial key first.
                // When the serial reads "unknown" or no such record exists, control goes straight
                // to UserService with this activity as the UserStateListener.
                if (!serialNumber.equals("unknown") && dataSnapshot.exists())
                    fromMailToSn();
                else
                    UserService.userState(MainActivity.this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }


    /**
     * Moves the record found by checkIfNeedUpdate: reads Users/<mail>/<device>, writes it to
     * Users/<serial>, deletes the old node, and runs the check again. For example, with a record
     * at Users/a@b/Pixel, it is copied to Users/<serial>; the second check finds Users/a@b/Pixel
     * gone and so calls UserService.userState.
     */
    void fromMailToSn() {
        usersRef.child(SharedPref.getString("fbMail", "notRegistered")).child(GetDeviceInfo.getDeviceName()).addListenerForSingleValueEvent(vel = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // The snapshot is mapped onto UserItem, so the copy under the serial key keeps
                // only the fields that UserItem maps.
                userItem = dataSnapshot.getValue(UserItem.class);
                usersRef.child(serialNumber).setValue(userItem);
                usersRef.child(SharedPref.getString("fbMail", "notRegistered")).child(GetDeviceInfo.getDeviceName()).removeValue();
                checkIfNeedUpdate();

                if (usersRef != null && vel != null)
                    usersRef.removeEventListener(vel);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Callback from the user-state flow: it copies registration, VIP and gender flags from
     * SharedPref, fills the drawer header, starts MainService and hides the loading page 800 ms
     * later.
     */
    @Override
    public void updateDetails(UserItem userItem) {
        this.userItem = userItem;

        isRegistered = SharedPref.getBoolean("isRegistered", false);
        isVip = SharedPref.getBoolean("isVip", false);
        isFemale = SharedPref.getBoolean("isFemale", false);

        if (isRegistered) {
            // The crown icon needs both the VIP flag and an unexpired VIP; any other combination
            // shows the launcher icon.
            int kosherTubeIcon = isVip && !SharedPref.getBoolean("vipExpired", false) ? R.drawable.crown : R.mipmap.ic_launcher;
            ivKtIcon.setImageResource(kosherTubeIcon);
            tvUserName.setText(userItem.getName());
        } else {
            ivKtIcon.setImageResource(R.mipmap.ic_launcher);
            tvUserName.setText("Kosher Tube");
        }

        // From Android O on, a service started while the app may be in the background must be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(MainActivity.this, MainService.class));
        else
            startService(new Intent(MainActivity.this, MainService.class));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoadingPage(false);
            }
        }, 800);
    }


    /**
     * true fades the loading overlay in and hides the content; false reveals the content and fades
     * the overlay out only when it is visible.
     */
    private void showLoadingPage(boolean isLoading) {
        if (isLoading) {
            Animations.fadeInImage(loadingContainer);
            parent_view.setVisibility(View.INVISIBLE);
        } else {
            if (loadingContainer.getVisibility() == View.VISIBLE)
                Animations.fadeOutImage(loadingContainer);
            parent_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a non-cancelable dialog that either starts sign-up for MAIN_REGISTERED or returns to
     * the recommended tab; both choices set "askForRegister" to false.
     */
    private void askForRegister() {

        try {
            View layout = getLayoutInflater().inflate(R.layout.dialog_register, null);
            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(layout).setCancelable(false).create();
            layout.findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPref.putBoolean("askForRegister", false);
                    // The result comes back in onActivityResult under MAIN_REGISTERED, which
                    // reruns the user check or returns to the recommended tab.
                    startActivityForResult(new Intent(MainActivity.this, SignUpActivity.class), MAIN_REGISTERED);
                    dialog.dismiss();
                }
            });
            layout.findViewById(R.id.tvNotRegister).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_main);
                    fragmentManager.beginTransaction()
                            .show(recommendedFragment)
                            .hide(liveStreamFragment)
                            .hide(toraFragment)
                            .hide(songsFragment)
                            .hide(generalFragment)
                            .hide(myTubeFragment)
                            .commit();
                    // setSelectedItemId also runs the bottom bar listener's recommended branch,
                    // which updates the error view and repeats the fragment switch.
                    bottomNavigationView.setSelectedItemId(R.id.tab_recommended);
                    SharedPref.putBoolean("askForRegister", false);
                    dialog.dismiss();
                }
            });
            // Any exception while building or showing this dialog is caught below, and the same
            // dialog is built again from the second layout.
            dialog.show();
        } catch (Exception e) {
            // Fall back to the alternate dialog layout
            View layout = getLayoutInflater().inflate(R.layout.dialog_register_two, null);
            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(layout).setCancelable(false).create();
            layout.findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPref.putBoolean("askForRegister", false);
                    startActivityForResult(new Intent(MainActivity.this, SignUpActivity.class), MAIN_REGISTERED);
                    dialog.dismiss();
                }
            });
            layout.findViewById(R.id.tvNotRegister).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_main);
                    fragmentManager.beginTransaction()
                            .show(recommendedFragment)
                            .hide(liveStreamFragment)
                            .hide(toraFragment)
                            .hide(songsFragment)
                            .hide(generalFragment)
                            .hide(myTubeFragment)
                            .commit();
                    bottomNavigationView.setSelectedItemId(R.id.tab_recommended);
                    SharedPref.putBoolean("askForRegister", false);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    /**
     * Fetches a JSON document over HTTPS on a background thread and returns the version number
     * from it, or null when the response is not 200 or reading or parsing fails.
     */
    public class CheckVersion extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {

            HttpsURLConnection connection = null;

            try {
                StringBuilder builder = new StringBuilder();
                connection = (HttpsURLConnection) new URL("https://videoapp.example/new_api/token1234/all/getTableTokens").openConnection();
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    // Reads the whole body line by line into one string before parsing, because
                    // JSONObject needs the complete text.
                    builder.setLength(0);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = reader.readLine();
                    while (line != null) {
                        builder.append(line);
                        line = reader.readLine();
                    }

                    JSONObject jsonObject = new JSONObject(builder.toString());
                    // The version and a second string are read from fixed positions 7 and 11 of
                    // the "update_tokens" array; the second is kept in newVersionString.
                    String versionToken = jsonObject.getJSONArray("update_tokens").getJSONObject(7).getString("new_token");
                    newVersionString = jsonObject.getJSONArray("update_tokens").getJSONObject(11).getString("new_token");
                    newVersion = Integer.parseInt(versionToken);

                    // Also stored in newVersion, so the field and the returned value agree.
                    return newVersion;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Reached after a non-200 response or a caught exception; onPostExecute then shows
            // nothing.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (integer != null && integer > currentVersion) {

                View layout = getLayoutInflater().inflate(R.layout.dialog_update, null);
                // Not cancelable, so the user must either exit the activity or open
                // UpdateActivity; the dialog stays open after UpdateActivity starts.
                final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                        .setView(layout).setCancelable(false).create();
                layout.findViewById(R.id.tvExit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                layout.findViewById(R.id.tvTutorial).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, UpdateActivity.class));
                    }
                });
                dialog.show();
            }
        }
    }


    /**
     * Reads the version name captured in onCreate, so it depends on an instance having been
     * created first.
     */
    public static String ktVersion() {
        return pInfo.versionName;
    }


    public static Context getMainActivityContext() {
        return mainActivityContext;
    }


    /**
     * Retries the user check only when the phone-state request was granted. Any other outcome,
     * including a different request code, shows a non-cancelable dialog whose confirm button
     * retries (and so asks again) and whose other button finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PHONE_PERMISSION
                && grantResults.length > 0
                && grantResults[0] == getPackageManager().PERMISSION_GRANTED)
            checkIfNeedUpdate();
        else
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("שגיאה")
                    .setMessage("יש לאשר את ההרשאה בכדי להמשיך")
                    .setPositiveButton("אישור", (dialog, which) -> {
                        checkIfNeedUpdate();
                    })
                    .setNegativeButton("צא", (dialog, which) -> {
                        finish();
                    })
                    .create().show();
    }

    /**
     * Handles drawer items and always returns false, so no drawer item stays highlighted. Section
     * items swap the drawer menu in place, some open other screens, and category items fall
     * through to start CategoryActivity with a "category" extra.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        item.setChecked(false);
        // Built before the switch so every category case only adds its extra; the title extra
        // carries the item's label for the category screen.
        Intent drawerIntent = new Intent(MainActivity.this, CategoryActivity.class);
        drawerIntent.putExtra(Intent.EXTRA_TITLE, item.getTitle().toString());

        switch (id) {
            // These three cases open a section's submenu inside the still-open drawer and start no
            // activity.
            case R.id.nav_general:
                sideNavigation.getMenu().clear();
                sideNavigation.inflateMenu(R.menu.drawer_general);
                return false;
            case R.id.nav_tora:
                sideNavigation.getMenu().clear();
                sideNavigation.inflateMenu(R.menu.drawer_tora);
                return false;
            case R.id.nav_songs:
                sideNavigation.getMenu().clear();
                sideNavigation.inflateMenu(R.menu.drawer_music);
                return false;
            // Matches the MyTube icon handler, and also closes the drawer.
            case R.id.nav_my_tube:
                sideNavigation.getMenu().clear();
                sideNavigation.inflateMenu(R.menu.drawer_main);
                myTubeFragment.updatePlayListsLV();
                drawer.closeDrawer(GravityCompat.START);
                fragmentManager.beginTransaction()
                        .show(myTubeFragment)
                        .hide(liveStreamFragment)
                        .hide(toraFragment)
                        .hide(songsFragment)
                        .hide(generalFragment)
                        .hide(recommendedFragment)
                        .commit();
                for (int i = 0; i < 5; i++)
                    bottomNavigationView.getMenu().getItem(i).setCheckable(false);
                return false;
            case R.id.nav_livestream:
                liveStreamFragment.getView().findViewById(R.id.rvLiveStream).setVisibility(View.GONE);
                liveStreamFragment.getView().findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
                Intent serviceIntent = new Intent(MainActivity.this, LiveStreamService.class);
                startService(serviceIntent);
                sideNavigation.getMenu().clear();
                sideNavigation.inflateMenu(R.menu.drawer_main);
                drawer.closeDrawer(GravityCompat.START);
                // Index 4 is checked by hand because this switch does not go through the bottom
                // bar listener.
                bottomNavigationView.getMenu().getItem(4).setChecked(true);
                fragmentManager.beginTransaction()
                        .show(liveStreamFragment)
                        .hide(recommendedFragment)
                        .hide(toraFragment)
                        .hide(songsFragment)
                        .hide(generalFragment)
                        .hide(myTubeFragment)
                        .commit();
                return false;
            case R.id.nav_settings:
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                // The activity finishes after opening settings.
                finish();
                return false;
            case R.id.nav_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "כושרטיוב, עכשיו להורדה בגוגל פליי, ובחנויות המכשירים הכשרים https://videoapp.example/download.php");
                sendIntent.setType("text/plain");
                // The share intent replaces the category intent, so the start at the end of the
                // method sends share text instead of opening CategoryActivity.
                drawerIntent = sendIntent;
                break;
            case R.id.nav_send:
                startActivity(new Intent(MainActivity.this, ContactActivity.class));
                drawer.closeDrawer(GravityCompat.START);
                return false;
            case R.id.nav_parasha:
                drawerIntent.putExtra("category", "parasha");
                break;
            case R.id.nav_ofhaot:
                drawerIntent.putExtra("category", "ofhaot");
                break;
            case R.id.nav_musar:
                drawerIntent.putExtra("category", "musar");
                break;
            case R.id.nav_piutim:
                drawerIntent.putExtra("category", "piutim");
                break;
            case R.id.nav_slihot:
                drawerIntent.putExtra("category", "slihot");
                break;
            case R.id.nav_dafYomi:
                drawerIntent.putExtra("category", "dafYomi");
                break;
            case R.id.nav_halaha:
                drawerIntent.putExtra("category", "halaha");
                break;
            case R.id.nav_shketim:
                drawerIntent.putExtra("category", "shketim");
                break;
            case R.id.nav_pnimiut:
                drawerIntent.putExtra("category", "pnimiut");
                break;
            case R.id.nav_yamimNoraim:
                drawerIntent.putExtra("category", "yamimNoraim");
                break;
            case R.id.nav_course:
                drawerIntent.putExtra("category", "course");
                break;

            case R.id.nav_food:
                drawerIntent.putExtra("category", "recipes");
                break;
            case R.id.nav_hagim:
                drawerIntent.putExtra("category", "hagim");
                break;
            case R.id.nav_kids:
                drawerIntent.putExtra("category", "kids");
                break;
            case R.id.nav_neshama:
                drawerIntent.putExtra("category", "neshama");
                break;
            case R.id.nav_ktzarim:
                drawerIntent.putExtra("category", "ktzarim");
                break;
            case R.id.nav_eroim:
                drawerIntent.putExtra("category", "eroim");
                break;

            case R.id.nav_kitzbi:
                drawerIntent.putExtra("category", "kitzbi");
                break;
            case R.id.nav_vicalim:
                drawerIntent.putExtra("category", "vicalim");
                break;
            case R.id.nav_amuna:
                drawerIntent.putExtra("category", "amuna");
                break;
            case R.id.nav_hatanKala:
                drawerIntent.putExtra("category", "hatanKala");
                break;
            case R.id.nav_shlomBait:
                drawerIntent.putExtra("category", "shlomBait");
                break;
            case R.id.nav_yeladim:
                drawerIntent.putExtra("category", "yeladim");
                break;
            case R.id.nav_bait:
                drawerIntent.putExtra("category", "bait");
                break;

            case R.id.nav_single:
                drawerIntent.putExtra("category", "single");
                break;
            case R.id.nav_album:
                drawerIntent.putExtra("category", "album");
                break;
            case R.id.nav_clip:
                drawerIntent.putExtra("category", "clip");
                break;
            case R.id.nav_france:
                drawerIntent.putExtra("category", "france");
                break;
            case R.id.nav_hasidi:
                drawerIntent.putExtra("category", "hasidi");
                break;
            case R.id.nav_habadSongs:
                drawerIntent.putExtra("category", "habadSongs");
                break;
            case R.id.nav_breslevSongs:
                drawerIntent.putExtra("category", "breslevSongs");
                break;
            case R.id.nav_dj:
                drawerIntent.putExtra("category", "dj");
                break;
            case R.id.nav_englishSongs:
                drawerIntent.putExtra("category", "englishSongs");
                break;
            case R.id.nav_habad:
                drawerIntent.putExtra("category", "habad");
                break;
            case R.id.nav_breslev:
                drawerIntent.putExtra("category", "breslev");
                break;
            case R.id.nav_english:
                drawerIntent.putExtra("category", "english");
                break;
            // Opens this category only for registered users flagged female. Unregistered users get
            // a dialog offering sign-up; registered users without the flag get a dialog with only
            // an exit button. Both dialog paths return early.
            case R.id.nav_rabaniut:
                if (isRegistered && isFemale)
                    drawerIntent.putExtra("category", "rabaniut");
                else if (!isRegistered) {
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("אזור נשים")
                            .setMessage("אזור זה מאושר לנשים בלבד, על מנת להמשיך יש להרשם תחילה")
                            .setNegativeButton("צא", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNeutralButton("הרשמה", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(MainActivity.this, SignUpActivity.class), MAIN_REGISTERED);
                                }
                            })
                            .create().show();
                    return false;
                } else {
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("אזור נשים")
                            .setMessage("אזור זה מאושר לנשים בלבד, על מנת להמשיך יש להרשם תחילה")
                            .setNeutralButton("צא", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    return false;
                }
                break;
        }

        // Reached only by share, by category cases and by the allowed restricted category; every
        // other case has already returned.
        startActivity(drawerIntent);

        drawer.closeDrawer(GravityCompat.START);
        return false;

    }

    /**
     * Checks the cached isRegistered, which updateDetails refreshes, so the prompt appears only
     * when the last user-state callback found no registration.
     */
    private void Register() {
        if (!isRegistered)
            askForRegister();
    }


    /**
     * Every accepted result reruns checkIfNeedUpdate, with the loading page shown first, so the
     * drawer header and flags are rebuilt from the new user record.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MAIN_UPDATE:
                // Any result other than OK for MAIN_UPDATE closes the main screen.
                if (resultCode != RESULT_OK)
                    finish();
                else {
                    showLoadingPage(true);
                    checkIfNeedUpdate();
                }
                break;
            case USER_GET_VIP:
            case USER_GET_LOGIN:
                if (resultCode == RESULT_OK) {
                    showLoadingPage(true);
                    checkIfNeedUpdate();
                }
                break;
            case MAIN_REGISTERED:
                // A cancelled sign-up returns to the recommended tab. Any other result reruns the
                // check, and only RESULT_OK also covers the screen with the loading page.
                if (resultCode == RESULT_CANCELED) {
                    sideNavigation.getMenu().clear();
                    sideNavigation.inflateMenu(R.menu.drawer_main);
                    fragmentManager.beginTransaction()
                            .show(recommendedFragment)
                            .hide(liveStreamFragment)
                            .hide(toraFragment)
                            .hide(songsFragment)
                            .hide(generalFragment)
                            .hide(myTubeFragment)
                            .commit();
                    // Runs the tab listener's recommended branch as well, keeping the bar and the
                    // shown fragment in step.
                    bottomNavigationView.setSelectedItemId(R.id.tab_recommended);
                } else {
                    if (resultCode == RESULT_OK)
                        showLoadingPage(true);
                    checkIfNeedUpdate();
                }
                break;
        }
    }

    @Override
    public void refreshFavoriteAdapter() {
        recommendedFragment.refresh();
    }

    @Override
    public void refreshChannelAdapter() {
        // The channel callback refreshes the three category fragments; the recommended fragment is
        // refreshed through refreshFavoriteAdapter instead.
        toraFragment.refresh();
        songsFragment.refresh();
        generalFragment.refresh();
    }

    /**
     * Back with the drawer open either resets it to the main menu or closes it; with the drawer
     * closed it does the default back action.
     */
    @Override
    public void onBackPressed() {

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            // && binds tighter than ||, so this reads (recommended visible and first title
            // differs) or (live stream visible and first title differs). In either case the drawer
            // is reset to drawer_main instead of closed.
            if (recommendedFragment.isVisible() && !sideNavigation.getMenu().getItem(0).toString().equals("קטגוריות תורה")
                    || liveStreamFragment.isVisible() && !sideNavigation.getMenu().getItem(0).toString().equals("קטגוריות תורה")) {
                sideNavigation.getMenu().clear();
                sideNavigation.inflateMenu(R.menu.drawer_main);
            } else {
                drawer.closeDrawer(GravityCompat.START);
            }
        } else
            super.onBackPressed();
    }


    /**
     * The intent's contents are not read: every matching broadcast starts both services again.
     */
    public class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startService(new Intent(MainActivity.this, RecommendedService.class));
            startService(new Intent(MainActivity.this, ChannelService.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the search guard so the field can open SearchActivity again after the user comes
        // back.
        isSearchClicked = false;
    }

    /**
     * Unregisters the local receiver and resets shared state: the static VideoAdapter flag and a
     * SharedPref flag read elsewhere for the live stream list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        VideoAdapter.changePositiontoZero = false;
        SharedPref.putBoolean("toShuffleLiveStream", true);
    }

    public static class BottomNavigationViewHelper {
        /**
         * Walks the item views inside the bar's first child and sets each one's checked state to
         * match its menu item, using restricted Material APIs, so it assumes that child is the
         * BottomNavigationMenuView.
         */
        public static void removeShiftMode(BottomNavigationView view) {
            @SuppressLint("RestrictedApi") BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                @SuppressLint("RestrictedApi") BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setChecked(item.getItemData().isChecked());
            }
        }
    }
}
