/*
 * Registers a user from a name, a gender radio choice and a Google account picked through
 * AccountPicker, then writes a new UserItem into the Firebase database under Users. register reads
 * the target node once and writes only when it is absent. writeUser fills the default fields and
 * ends the screen with RESULT_OK. The path through SignInActivity can also end this screen with
 * RESULT_OK, so a caller sees the same result either way.
 */
package com.velderel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import items.UserItem;

import utils.GetDeviceInfo;
import utils.SharedPref;

/**
 * Registration: name, gender and a Google account. The record is written where UserService reads
 * it, Users/<serial>, or Users/<fbMail>/<device name> when the serial is "unknown". Backing out
 * leaves the default RESULT_CANCELED.
 */
public class SignUpActivity extends AppCompatActivity {

    /**
     * These request codes let onActivityResult tell the account picker's answer from
     * SignInActivity's.
     */
    private final int REQUEST_CHOOSE_MAIL = 1;
    private final int REQUEST_SIGN_IN = 2;

    private EditText etName;
    private RadioGroup rgGender;
    private TextView tvAccount;
    private Button btnSignUp;
    /**
     * accountName stays null until the picker returns OK, which blocks the last check on the
     * sign-up button. fbMail is set only on the path where the serial is "unknown".
     */
    private String serialNumber, accountName, fbMail;
    private DatabaseReference usersRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!SharedPref.getBoolean("is7Tablet", false)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (SharedPref.getBoolean("isNightMode", false)) setTheme(R.style.AppThemeNIGHT);
        else setTheme(R.style.AppThemeDAY);

        setContentView(R.layout.activity_sign_up);

        // Read once here. register calls equals on it, so a serial number must already be stored
        // in SharedPref before sign-up is pressed.
        serialNumber = SharedPref.getString("serialNumber", null);
        usersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        etName = findViewById(R.id.etName);
        rgGender = findViewById(R.id.rgGender);
        tvAccount = findViewById(R.id.tvAccount);
        btnSignUp = findViewById(R.id.btnSignUp);

        tvAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers only accounts of type "com.google". The true argument makes the chooser
                // appear even when there is just one such account.
                Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                startActivityForResult(i, REQUEST_CHOOSE_MAIL);
            }
        });

        findViewById(R.id.tvSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SignUpActivity.this, SignInActivity.class), REQUEST_SIGN_IN);
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = etName.getText().toString().trim();
                // Checks run in order: name, then gender, then account. The first one missing gets
                // a toast. Any checked gender id other than rbFemale is stored as "male".
                if (name.length() == 0) {
                    Toast.makeText(SignUpActivity.this, "יש להזין שם", Toast.LENGTH_SHORT).show();
                } else if (rgGender.getCheckedRadioButtonId() == View.NO_ID) {
                    Toast.makeText(SignUpActivity.this, "יש לבחור מין", Toast.LENGTH_SHORT).show();
                } else if (accountName == null) {
                    Toast.makeText(SignUpActivity.this, "יש לבחור חשבון גוגל", Toast.LENGTH_SHORT).show();
                } else {
                    register(name, rgGender.getCheckedRadioButtonId() == R.id.rbFemale ? "female" : "male");
                }
            }
        });
    }

    private void register(final String name, final String gender) {
        final DatabaseReference userRef;
        if (serialNumber.equals("unknown")) {
            fbMail = accountName.replaceAll("[@.]", "-");
            userRef = usersRef.child(fbMail).child(GetDeviceInfo.getDeviceName());
        } else {
            userRef = usersRef.child(serialNumber);
        }

        // The button stays disabled during the asynchronous read and write, so a second tap cannot
        // start another registration. Every branch that does not finish the screen enables it
        // again.
        btnSignUp.setEnabled(false);
        // An existing record is kept as it is (its registration date and VIP state stay); that user
        // signs in instead.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    btnSignUp.setEnabled(true);
                    Toast.makeText(SignUpActivity.this, "משתמש זה כבר רשום, יש להתחבר", Toast.LENGTH_SHORT).show();
                } else
                    writeUser(userRef, name, gender);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only re-enables the button, with no message.
                btnSignUp.setEnabled(true);
            }
        });
    }

    /**
     * The new record starts with gl and vip false and vipAt 0. registerAt is the current time in
     * milliseconds, kosher comes from GetDeviceInfo, and version from MainActivity.currentVersion.
     */
    private void writeUser(DatabaseReference userRef, String name, String gender) {
        UserItem userItem = new UserItem();
        userItem.setName(name);
        userItem.setEmail(accountName);
        userItem.setGender(gender);
        userItem.setGl(false);
        userItem.setVip(false);
        userItem.setVipAt(0);
        userItem.setRegisterAt(System.currentTimeMillis());
        userItem.setKosher(GetDeviceInfo.getKosher(this));
        userItem.setVersion(MainActivity.currentVersion);

        userRef.setValue(userItem).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // fbMail is saved only after the write succeeds, and only on the "unknown"
                    // serial path, so a stored key always points to a record that exists.
                    if (serialNumber.equals("unknown")) SharedPref.putString("fbMail", fbMail);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    btnSignUp.setEnabled(true);
                    Toast.makeText(SignUpActivity.this, "שגיאה בהרשמה, נסה שוב", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_MAIL:
                if (resultCode == RESULT_OK) {
                    // "authAccount" is the extra under which the account chooser returns the
                    // chosen account name. A cancelled pick leaves any earlier choice in place.
                    accountName = data.getStringExtra("authAccount");
                    tvAccount.setText(accountName);
                }
                break;
            case REQUEST_SIGN_IN:
                // An existing user signed in, so registration is done.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }
}
