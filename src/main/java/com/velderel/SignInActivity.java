/*
 * Signs in a device whose serial is "unknown" by having the user pick a Google account and
 * checking that Users/<mail key>/<device name> exists in Firebase. If it exists, the mail key is
 * stored as fbMail and the activity finishes with RESULT_OK. If not, a dialog offers sign-up or
 * another account. Sign-up returns under MAIN_REGISTERED, and its OK result is passed on to
 * whoever started this activity.
 */
package com.velderel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.AccountPicker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import utils.GetDeviceInfo;
import utils.SharedPref;

public class SignInActivity extends AppCompatActivity {
    private FirebaseDatabase database;
    private String serialNumber, fbMail;
    private DatabaseReference usersRef;
    /**
     * Tells account-picker results apart from sign-up results in onActivityResult.
     */
    private final int REQUEST_CHOOSE_MAIL = 1;
    private TextView tvMail;
    private FrameLayout layoutBlackLogin;
    private ProgressBar pbLoadingLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        database = FirebaseDatabase.getInstance();
        usersRef = database.getReference().child("Users");
        tvMail = findViewById(R.id.tvMail);
        layoutBlackLogin = findViewById(R.id.layoutBlackLogin);
        pbLoadingLogin = findViewById(R.id.pbLoadingLogin);
        serialNumber = SharedPref.getString("serialNumber", null);

        // A known serial already identifies the device, so the activity closes at once. finish()
        // does not stop the rest of onCreate, so the listeners below are still attached.
        if (!serialNumber.equals("unknown")) finish();
        tvMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Limits the picker to Google accounts, and the true argument shows it even when
                // only one account exists.
                Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                startActivityForResult(i, REQUEST_CHOOSE_MAIL);
            }
        });

        findViewById(R.id.tvHelpMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignInActivity.this, ContactActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_MAIL:
                if (resultCode == RESULT_OK) {
                    // The account picker returns the chosen name in the authAccount extra.
                    final String accountName = data.getStringExtra("authAccount");
                    fbMail = accountName.replaceAll("[@.]", "-");
                    usersRef.child(fbMail).child(GetDeviceInfo.getDeviceName()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A node exists only if this account was registered on a device with
                            // the same reported name.
                            if (dataSnapshot.exists()) {
                                tvMail.setClickable(false);
                                layoutBlackLogin.setVisibility(View.VISIBLE);
                                pbLoadingLogin.setVisibility(View.VISIBLE);
                                tvMail.setText(accountName);
                                SharedPref.putString("fbMail", fbMail);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                new AlertDialog.Builder(SignInActivity.this)
                                        .setTitle("שגיאה")
                                        .setMessage("לא ניתן להתחבר")
                                        .setPositiveButton("לחץ כאן להרשמה", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The sign-up result comes back to this activity
                                                // under MAIN_REGISTERED.
                                                startActivityForResult(new Intent(SignInActivity.this, SignUpActivity.class), MainActivity.MAIN_REGISTERED);
                                            }
                                        })
                                        .setNegativeButton("נסה חשבון אחר", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                                                // Reopens the picker with the same request code, so
                                                // the new choice goes through the same lookup.
                                                startActivityForResult(i, REQUEST_CHOOSE_MAIL);
                                            }
                                        }).create().show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(SignInActivity.this, "לא ניתן להתחבר", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            // The activity finishes whether or not sign-up succeeded; only a successful sign-up
            // sets RESULT_OK for the caller.
            case MainActivity.MAIN_REGISTERED:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                }
                finish();
        }
    }
}
