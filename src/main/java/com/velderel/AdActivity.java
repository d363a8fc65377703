/*
 * Collects a banner title, image link and target link, refuses to send while any of them is blank,
 * and mails the three as one plain-text message through BackgroundMail. The orientation lock and
 * the day or night theme are read from SharedPref before setContentView, because a theme set after
 * inflation would not style the layout. While sending, a progress dialog shows. On success a toast
 * confirms and the activity closes; on failure a toast reports it and the screen stays open.
 */
package com.velderel;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import utils.BackgroundMail;
import utils.SharedPref;

/**
 * Ad request, opened once the advertiser accepted the ad policy in WebviewActivity. The three
 * fields of a banner (title, image link, target link) are mailed to the contact address the way
 * ContactActivity sends.
 */
public class AdActivity extends AppCompatActivity {

    private EditText etAdTitle, etAdImg, etAdLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only devices where is7Tablet is false or unset are locked to portrait; tablets keep free
        // rotation.
        if (!SharedPref.getBoolean("is7Tablet", false)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (SharedPref.getBoolean("isNightMode", false)) setTheme(R.style.AppThemeNIGHT);
        else setTheme(R.style.AppThemeDAY);

        setContentView(R.layout.activity_ad);

        etAdTitle = findViewById(R.id.etAdTitle);
        etAdImg = findViewById(R.id.etAdImg);
        etAdLink = findViewById(R.id.etAdLink);

        findViewById(R.id.btnSendAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String adTitle = etAdTitle.getText().toString().trim();
                String adImg = etAdImg.getText().toString().trim();
                String adLink = etAdLink.getText().toString().trim();

                // The check uses trimmed text, so a field holding only spaces counts as empty and
                // nothing is sent.
                if (adTitle.length() == 0 || adImg.length() == 0 || adLink.length() == 0) {
                    Toast.makeText(AdActivity.this, "יש למלא את כל השדות", Toast.LENGTH_SHORT).show();
                } else {
                    sendAdRequest(adTitle, adImg, adLink);
                }
            }
        });
    }

    /**
     * The body is three labelled lines in title, image, link order. BackgroundMail runs these
     * callbacks on the main thread, so they can show toasts and call finish() directly.
     */
    private void sendAdRequest(String adTitle, String adImg, String adLink) {
        BackgroundMail.newBuilder(this)
                .withUsername("reports@mailer.example")
                .withPassword("YOUR_MAIL_PASSWORD")
                .withMailto("support@contact.example")
                .withSubject("בקשת פרסום")
                .withBody("כותרת: " + adTitle + "\nקישור לתמונה: " + adImg + "\nקישור לפרסומת: " + adLink)
                .withProcessVisibility(true)
                .withOnFailCallback(new BackgroundMail.OnFailCallback() {
                    @Override
                    public void onFail() {
                        Toast.makeText(AdActivity.this, "שגיאה! הבקשה לא נשלחה, נסה שוב מאוחר יותר", Toast.LENGTH_LONG).show();
                    }
                })
                .withOnSuccessCallback(new BackgroundMail.OnSuccessCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(AdActivity.this, "בקשת הפרסום נשלחה", Toast.LENGTH_LONG).show();
                        // The activity closes only on success, so a failed send leaves the typed
                        // fields in place for another try.
                        finish();
                    }
                })
                .send();
    }
}
