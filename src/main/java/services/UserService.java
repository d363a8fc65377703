/*
 * Looks up the current user's record in the Firebase Realtime Database once, copies its gender,
 * glatt and VIP status into SharedPref and passes the result to MainActivity. userState picks the
 * record path and registers a single-value listener. initUser then writes the app version and a
 * device value back to the record before mapping it. All state is static, so the latest call's
 * reference and listener replace earlier ones.
 */
package services;

import android.content.Context;

import com.velderel.MainActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import items.UserItem;

import listeners.UserStateListener;

import utils.GetDeviceInfo;
import utils.SharedPref;

public class UserService {

    public static UserItem userItem;
    private static DatabaseReference usersRef;
    private static ValueEventListener vel;
    private static UserStateListener userStateListener;
    private static FirebaseDatabase database = FirebaseDatabase.getInstance();
    private static String serialNumber;

    /**
     * 183 days in milliseconds (183 × 86,400,000), the length of a VIP period counted from vipAt.
     */
    private static long sixMonth = 15811200000L;
    /**
     * Seven days in milliseconds. A non-VIP user counts as VIP for this long after registerAt.
     */
    private static Double sevenDays = 604800000.0;


    public static void userState(final Context context) {
        serialNumber = SharedPref.getString("serialNumber", null);

        usersRef = database.getReference().child("Users");

        // A stored serial of "unknown" switches the lookup to Users/<fbMail>/<device name>, with
        // ErrorToGetVip as the path segment when no mail is stored.
        if(!serialNumber.equals("unknown")) {

            usersRef.child(serialNumber).addListenerForSingleValueEvent(vel = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    initUser(dataSnapshot,context);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }else {
            usersRef.child(SharedPref.getString("fbMail", "ErrorToGetVip")).child(GetDeviceInfo.getDeviceName()).addListenerForSingleValueEvent(vel = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    initUser(dataSnapshot,context);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }
    }

    private static void initUser(DataSnapshot dataSnapshot, Context context) {
        if (dataSnapshot.exists()) {        // if user is registered

            // These writes go to the server record. The UserItem mapped just after comes from the
            // snapshot, which was taken before the writes.
            dataSnapshot.child("version").getRef().setValue(MainActivity.currentVersion);
            dataSnapshot.child("kosher").getRef().setValue(GetDeviceInfo.getKosher(context));
            userItem = dataSnapshot.getValue(UserItem.class);

            //set isRegistered
            SharedPref.putBoolean("isRegistered", true);
            //set user isFemale
            SharedPref.putBoolean("isFemale", userItem.getGender().equals("female"));

            SharedPref.putBoolean("isGlattUser", userItem.isGl());

            // For example, a vipAt of 200 days ago exceeds 183 days, so vip is written back as
            // false and vipExpired is stored as true. A vipAt of 100 days ago keeps vip true.
            if (userItem.isVip()) {// is vip 6 month
                if((System.currentTimeMillis() - userItem.getVipAt()) > sixMonth){// is vip expired
                    dataSnapshot.child("vip").getRef().setValue(false);
                    SharedPref.putBoolean("isVip", false);
                    SharedPref.putBoolean("vipExpired",true);
                }else {
                    dataSnapshot.child("vip").getRef().setValue(true);
                    SharedPref.putBoolean("isVip", true);
                    SharedPref.putBoolean("vipExpired",false);

                }
            }else {
                // Registration within the last seven days sets isVip locally without touching the
                // server record.
                if((System.currentTimeMillis() - userItem.getRegisterAt()) > sevenDays){
                    SharedPref.putBoolean("isVip", false);
                }else {
                    SharedPref.putBoolean("isVip", true);
                }
            }

        } else {
            // if user not exists

            //set isRegistered
            SharedPref.putBoolean("isRegistered", false);
            //set user vip
            SharedPref.putBoolean("isVip", false);
            //clear glatt user
            SharedPref.putBoolean("isGlattUser", false);
            //reset user isFemale
            SharedPref.putBoolean("isFemale", false);

            // A null userItem is what MainActivity receives when the device has no record.
            userItem = null;
        }

        // Only a MainActivity context is notified; other callers get the result only through the
        // SharedPref flags.
        if(context instanceof MainActivity){
            userStateListener = (UserStateListener)context;
            userStateListener.updateDetails(userItem);
        }

        if (usersRef != null && vel != null) {
            usersRef.removeEventListener(vel);
        }

    }
}
