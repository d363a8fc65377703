package com.velderel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import items.UserItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;
import stubserver.MailServer;

/**
 * The host's part in a run, as Android would do it: start the stand-ins, launch the launcher
 * activity, answer the permission prompt, run each service the app starts (Robolectric records
 * them and runs none), let time pass until nothing is left to do, and show what the screen shows.
 */
public final class Host {

    /** The device's serial number, as Build.getSerial() reports it on this host. */
    public static final String SERIAL = "R58M4TEST01";
    /** A day in milliseconds. */
    public static final long DAY = 86400000L;

    /**
     * Class-name prefixes that backgroundBusy looks for in other threads' stacks.
     * "android.os.AsyncTask" is a class, not a package, so it also matches AsyncTask's inner
     * classes.
     */
    private static final String[] APP_PACKAGES = {"com.velderel.", "services.", "utils.", "fragments.",
            "adapters.", "DataBase.", "okhttp3.", "retrofit2.", "com.android.volley.", "com.squareup.picasso.",
            "android.os.AsyncTask", "javax.mail.", "com.sun.mail.", "com.google.firebase."};

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins of stubs/ (idempotent) and sets this host's device serial. */
    public static void startStandIns() {
        ApiServer.start();
        MailServer.start();
        ShadowBuild.setSerial(SERIAL);
        // Retrofit and OkHttp pick their platform once, when their classes are first loaded, so
        // calls after the first only set the property and restore it.
        retrofitOnAndroid();
    }

    /** Launches the activity that the manifest's MAIN/LAUNCHER filter names and runs until quiet. */
    public static ActivityController<Activity> launch(boolean allowPermission) throws Exception {
        return launch(allowPermission, SERIAL);
    }

    /** The same on a device that reports that serial number (e.g. "unknown"). */
    public static ActivityController<Activity> launch(boolean allowPermission, String serial) throws Exception {
        startStandIns();
        // This must come after startStandIns, which always resets the serial to SERIAL.
        ShadowBuild.setSerial(serial);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<Activity> controller = start(launcher);
        answerPermission(controller.get(), allowPermission);
        settle();
        return controller;
    }

    /** Starts the activity an intent names (resumed and visible), as the host starts the next screen. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(Intent intent) throws Exception {
        // Clear this first, so the new activity's receivers register on a manager bound to this
        // test's Application.
        freshBroadcasts();
        // The intent must name a component; start neither resolves it nor loads its class any
        // other way.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
    }

    /** Answers the activity's last permission request as a user who allows it, or refuses it. */
    public static void answerPermission(Activity activity, boolean allow) {
        // Run pending work first, so a request the activity posts from its startup is recorded
        // before it is read.
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // If nothing was asked, there is nothing to answer.
        if (request == null) return;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Grant the permissions before the callback, so checks made inside
        // onRequestPermissionsResult already see them granted.
        if (allow) shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Lets time pass, runs the services the app starts and delivers what background threads post,
     * until nothing is left to do.
     */
    public static void settle() {
        // There is a 30 s wall-clock cap. Work counts as finished after 8 passes in a row with no
        // service run and no busy thread. That is at least 800 ms of main-looper time and about
        // 200 ms of real sleep.
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < deadline) {
            boolean busy = runStartedServices() | backgroundBusy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = busy ? 0 : quiet + 1;
            try {
                // Real sleep gives background threads time to finish and post to the main looper
                // before the next check.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs each recorded startService/startForegroundService through its service, as the system would. */
    @SuppressWarnings("unchecked")
    public static boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        // Services started by the services run here are picked up by this same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric records binds here too (it binds the app's own services itself, robolectric.bindRealServices),
            // and starts of other apps' services (Google Play services isn't on this host): neither names a component.
            if (intent.getComponent() == null) continue;
            // Only intents that name one of the app's own components count as work.
            ran = true;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each start gets a new instance. An IntentService handles one intent and is
                // destroyed; any other service gets onStartCommand with flags 0 and startId 1 and
                // stays alive.
                if (IntentService.class.isAssignableFrom(cls))
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
                else
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            // This runs what the service posted before the next recorded start.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    /**
     * Hands the intent to that one service instance, as its worker thread does with each intent queued while it
     * runs (runStartedServices gives each start a new instance), and returns the broadcast with that action it sent.
     */
    public static Intent handle(IntentService service, Intent intent, String action) {
        freshBroadcasts();
        // This is a one-slot array so the receiver can write to it. If several broadcasts with the
        // action arrive, only the last one is kept.
        Intent[] sent = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                sent[0] = broadcast;
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter(action));
        // onHandleIntent is protected, so it is called reflectively on this instance; no new
        // service is built.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager's sendBroadcast delivers through the main looper, so the broadcast
        // reaches the receiver only here.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        return sent[0];
    }

    /**
     * Delivers a push (its data as key, value pairs) as Google Play services does: an ordered c2dm RECEIVE
     * broadcast to the app's receivers, then runs until quiet. The process counts as in the foreground only
     * while one of its screens is resumed (Robolectric reports it in the foreground always).
     */
    public static void push(String... data) {
        // setPackage keeps the broadcast to this app's receivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
        // Data comes in key, value pairs. An odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) push.putExtra(data[i], data[i + 1]);
        ((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().get(0).importance =
                ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).isEmpty()
                        ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The importance is set before the broadcast, so receivers that check it see the faked
        // state.
        app().sendOrderedBroadcast(push, null);
        settle();
    }

    /** Whether some thread other than this one is running the app's or its network libraries' code. */
    private static boolean backgroundBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // Threads that are blocked, waiting or finished do not count, nor does the thread
            // calling settle.
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : e.getValue())
                for (String p : APP_PACKAGES)
                    if (frame.getClassName().startsWith(p)) return true;
        }
        return false;
    }

    /** The texts the screen shows: each shown TextView, list rows marked, then a showing dialog's texts. */
    public static String screen(Activity activity) {
        StringBuilder b = new StringBuilder();
        texts(activity.getWindow().getDecorView(), b, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            b.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), b, "  ");
        }
        return b.toString();
    }

    private static void texts(View v, StringBuilder b, String indent) {
        // isShown also checks the ancestors. A view with no visible rect (clipped or off-screen)
        // is skipped along with its whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Newlines are flattened so that each text takes exactly one output line.
            if (t != null && t.length() > 0) b.append(indent).append(t.toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                // Only a RecyclerView's shown children get a row marker, and their texts are
                // indented two more spaces.
                if (v instanceof RecyclerView && child.isShown()) b.append(indent).append("- row\n");
                texts(child, b, v instanceof RecyclerView ? indent + "  " : indent);
            }
        }
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The activities the app asked to start since the last call, newest first. */
    public static List<Intent> startedActivities() {
        List<Intent> list = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) list.add(i);
        return list;
    }

    /** Opens a link from another app, as the system does: the activity whose filter takes the VIEW intent. */
    public static ActivityController<Activity> openLink(String url) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity returns null when no filter takes the intent, and the next line then
        // fails.
        ResolveInfo target = app().getPackageManager().resolveActivity(intent, 0);
        ActivityController<Activity> controller = start(intent.setClassName(app(), target.activityInfo.name));
        settle();
        return controller;
    }

    /** The activity the app asked for last, clearing the record (Robolectric hands them over newest first). */
    public static Intent lastStarted() {
        // This throws if nothing was started. All other recorded starts are cleared as well.
        return startedActivities().get(0);
    }

    /**
     * Retrofit chooses its platform by java.vm.name: on the device ("Dalvik") it hands its callbacks to the
     * main thread; under the JVM it would call the app's views from its own thread.
     */
    private static void retrofitOnAndroid() {
        String vm = System.getProperty("java.vm.name");
        try {
            // OkHttp's Platform is loaded while the real VM name is still set.
            Class.forName("okhttp3.internal.platform.Platform"); // OkHttp keeps the JVM's platform
            System.setProperty("java.vm.name", "Dalvik");
            // Only Retrofit's Platform is loaded while the VM name is "Dalvik".
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            // The real VM name is restored even if loading fails.
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Presses the view as a finger does for a long press: down, held past the long-press timeout, up. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting 100 ms past the timeout lets the long-press callback fire while the finger is
        // still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The up event uses the same downTime as the down event, so both belong to one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The button of the showing dialog (framework or AppCompat AlertDialog), e.g. DialogInterface.BUTTON_POSITIVE. */
    public static android.widget.Button dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only these two AlertDialog types are handled.
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
    }

    /** A test is a new app process: a LocalBroadcastManager left by another test's app (with its screens' receivers) goes. */
    private static void freshBroadcasts() {
        // mInstance and mAppContext are LocalBroadcastManager's own fields. The manager is reset
        // only when it belongs to another Application, so within one test it and its receivers
        // stay in place.
        Object left = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (left != null && ReflectionHelpers.getField(left, "mAppContext") != app())
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Lets 100 ms pass on the main thread only (a click's posts, a short animation). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Presses the showing dialog's button (e.g. DialogInterface.BUTTON_POSITIVE) and lets the click's posts run. */
    public static void press(int which) {
        dialogButton(which).performClick();
        idle();
    }

    /** Taps the view at (x, y) as a finger does: down, then up. */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, far below the long-press timeout, so the gesture
        // stays a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags a finger down the view at x, from fromY to toY. */
    public static void drag(View view, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, toY, 0));
        // This runs what the drag posted, such as a refresh or fling.
        idle();
    }

    /** The newest start of that screen the app asked for since the last call, or null (clears the record). */
    public static Intent lastStarted(Class<?> screen) {
        Intent found = null;
        for (Intent i : startedActivities())
            if (found == null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found = i;
        return found;
    }

    /** Starts the newest start of that screen the app asked for, as the host does, and settles. */
    public static ActivityController<Activity> startLast(Class<?> screen) throws Exception {
        Intent intent = lastStarted(screen);
        if (intent == null) throw new AssertionError(screen.getSimpleName() + " was not started");
        ActivityController<Activity> controller = start(intent);
        settle();
        return controller;
    }

    /** Chooses the side drawer's items in turn, through the drawer's own listener. */
    public static void drawer(Activity activity, int... items) {
        // performIdentifierAction with flags 0 goes through the NavigationView's item listener, as
        // a tap on the item does.
        for (int item : items) ((NavigationView) activity.findViewById(R.id.sideNavigation)).getMenu().performIdentifierAction(item, 0);
    }

    /** The activity's fragment of that class, or null. */
    public static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /** The list's row at the position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The idle lets the layout pass after scrolling attach the holder. If the row is still not
        // laid out, findViewHolderForAdapterPosition returns null.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown row whose title (tvTitle) is that text. */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.tvTitle).equals(title)) return list.getChildAt(i);
        throw new AssertionError(title + " not in " + titles(list));
    }

    /** The titles (tvTitle) of the rows the list shows, top first. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.tvTitle));
        return titles;
    }

    /** The text of the activity's TextView with that id. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with that id inside the view (e.g. a list row). */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A user record (not VIP) registered that many days ago. */
    public static UserItem user(String name, String gender, int daysAgo) {
        UserItem user = new UserItem();
        user.setName(name);
        user.setGender(gender);
        // DAY is a long, so the product is a long. For example, 30 days gives 2,592,000,000 ms,
        // which is past the int range.
        user.setRegisterAt(System.currentTimeMillis() - daysAgo * DAY);
        return user;
    }

    /** Stores this device's user record (null removes it). */
    public static void seedUser(UserItem user) {
        // The record is keyed by SERIAL even when launch was given another serial.
        FirebaseDatabase.getInstance().getReference().child("Users").child(SERIAL).setValue(user);
    }

    /** The user store's value at path, as the app's own listeners get it. */
    public static DataSnapshot read(String path) {
        DataSnapshot[] found = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                found[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // The value is delivered on the main looper. If it has not come by then, or the read is
        // cancelled, the result is null.
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }
}
