/*
 * Shows a contact screen that lists frequently asked questions and lets the user send a support
 * message, optionally with a picked screenshot. onCreate reads cached values from SharedPref,
 * wires the views and starts FaqTask, which downloads the FAQ only when the stored version marker
 * differs from the latest one and then rebuilds the list from the stored JSON on the UI thread.
 * The send button calls sendAutoMail, which needs a reply address from the signed-in user or from
 * an account picked earlier. onActivityResult stores that picked address and the chosen image's
 * file path, which later becomes the mail attachment, and picking an image needs the storage read
 * permission, requested under code 9.
 */
package com.velderel;

import adapters.FaqAdapter;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import items.FaqItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import services.UserService;

import utils.BackgroundMail;
import utils.SharedPref;

public class ContactActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the account picker result from the image picker result.
     */
    private final int REQUEST_CHOOSE_MAIL = 1;
    private final int REQUEST_ADD_IMAGE = 2;

    private EditText etMailMessage;
    private ImageView ivImageMail, ivAddImage;

    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<FaqItem> faqArraylist = new ArrayList<>();
    private FaqAdapter faqAdapter;
    private RecyclerView rvFaq;
    /**
     * newFaq is the latest FAQ version marker and currentFaq the one already cached; FaqTask
     * compares them to decide whether to download, and gsonFaq holds the cached list as JSON.
     */
    private String serialNumber, newFaq, currentFaq, gsonFaq;

    private TextView tvUploadImage, tvAddScreenshot;
    private LinearLayout containerAddScreenshot, LLaddScreenshot;
    private Button btnSendMail;

    /**
     * Set once the screenshot container has been revealed, so later taps do not replay the slide
     * animation.
     */
    private boolean isAddClicked;
    /**
     * attachmentFile stays null until an image is picked, and is passed to the mail builder as the
     * only attachment entry either way.
     */
    private String body, attachmentFile, mMail, mName;
    private Uri imageUri;
    private int columnIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; only devices flagged as 7-inch tablets may rotate.
        if(!SharedPref.getBoolean("is7Tablet", false)){ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
        // The theme must be chosen before setContentView so the inflated views pick up its
        // colours.
        if (SharedPref.getBoolean("isNightMode", false)) setTheme(R.style.AppThemeNIGHT);
        else setTheme(R.style.AppThemeDAY);

        setContentView(R.layout.activity_contact);

        serialNumber = SharedPref.getString("serialNumber", null);
        newFaq = SharedPref.getString("newFaq", null);
        currentFaq = SharedPref.getString("currentFaq", null);
        gsonFaq = SharedPref.getString("faqArraylist", null);

        rvFaq = findViewById(R.id.rvFaq);
        mLayoutManager = new LinearLayoutManager(this);
        rvFaq.setLayoutManager(mLayoutManager);
        // Nested scrolling is off so the FAQ list scrolls with its parent instead of on its own.
        rvFaq.setNestedScrollingEnabled(false);

        containerAddScreenshot = findViewById(R.id.containerAddScreenshot);
        LLaddScreenshot = findViewById(R.id.LLaddScreenshot);
        ivImageMail = findViewById(R.id.ivImageMail);
        ivAddImage = findViewById(R.id.ivAddImage);
        btnSendMail = findViewById(R.id.btnSendMail);
        etMailMessage = findViewById(R.id.etMailMessage);
        tvUploadImage = findViewById(R.id.tvUploadImage);
        tvAddScreenshot = findViewById(R.id.tvAddScreenshot);

        // Starts the FAQ load; the list is shown only when onPostExecute gets a non-null result.
        new FaqTask().execute();

        findViewById(R.id.firstImageContainer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Runtime permission checks apply only from API 23; below that the permission is
                // granted at install and the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ActivityCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    new AlertDialog.Builder(ContactActivity.this)
                            .setTitle("שגיאה")
                            .setMessage("יש לאשר את ההרשאה בכדי לצרף צילום מסך")
                            .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Request code 9 must match the value checked in
                                    // onRequestPermissionsResult, which opens the picker on grant.
                                    ActivityCompat.requestPermissions(ContactActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9);

                                }
                            }).create().show();

                } else {
                    // ACTION_PICK with an image MIME type opens the gallery; the result comes back
                    // under REQUEST_ADD_IMAGE.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_ADD_IMAGE);
                }

            }
        });

        LLaddScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the first tap reveals and animates the container; the flag is never reset,
                // so it stays visible.
                if (!isAddClicked) {
                    containerAddScreenshot.setVisibility(View.VISIBLE);
                    containerAddScreenshot.setAnimation(AnimationUtils.loadAnimation(ContactActivity.this, R.anim.slide_left));
                    isAddClicked = true;
                }
            }
        });

        btnSendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                body = etMailMessage.getText().toString();
                // An empty message is refused with a toast and nothing is sent.
                if (body.length() > 0) sendAutoMail();
                else Toast.makeText(ContactActivity.this, "ההודעה ריקה", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the message in the background when a reply address is known; otherwise asks for one
     * and sends nothing this time, so the user must press send again after picking an account.
     */
    private void sendAutoMail() {

        // Without a signed-in user or a stored guest address, ask for a reply address first
        if (UserService.userItem == null && SharedPref.getString("guestMail", null) == null) {

            Toast.makeText(ContactActivity.this, "יש לבחור מייל לחזרה", Toast.LENGTH_SHORT).show();

            // The picker is limited to accounts of type com.google and always shows the chooser,
            // even with a single account.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    true, null, null, null, null);

            try {
                startActivityForResult(intent, REQUEST_CHOOSE_MAIL);

            } catch (Exception e) {

                // If the picker cannot be started, the message is handed to an external mail app
                // instead.
                Toast.makeText(ContactActivity.this, "שגיאה! יש לשלוח דרך האימייל", Toast.LENGTH_LONG).show();

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@contact.example", null));
                // The subject gets a random number from 0 to 9999998 so separate messages are not
                // grouped as one thread.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "צור קשר #" + (int) (Math.random() * 9999999));
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(emailIntent);
            }
        }
        else {
            // A signed-in user's address wins over a stored guest address.
            mMail = UserService.userItem != null ? UserService.userItem.getEmail() : SharedPref.getString("guestMail", null);
            String[] mailSplit = mMail.split("@");
            // With serialNumber "unknown" and mail "user@host", mName becomes "user A10", then
            // "user A10 nr" for a guest or "user A10 r" for a signed-in user.
            mName = serialNumber.equals("unknown") ? mailSplit[0] + " A10" : serialNumber;
            mName += UserService.userItem == null ? " nr" : " r";

            // The reply address is appended to the body so the recipient can answer; process
            // visibility shows progress while sending.
            BackgroundMail.newBuilder(this)
                    .withUsername("reports@mailer.example")
                    .withPassword("YOUR_MAIL_PASSWORD")
                    .withMailto("support@contact.example")
                    .withSubject("הודעה מאת " + mName)
                    .withAttachments(new String[]{attachmentFile})
                    .withBody(body + "\n\n" + mMail)
                    .withProcessVisibility(true)
                    .withOnFailCallback(new BackgroundMail.OnFailCallback() {
                        @Override
                        public void onFail() {
                            Toast.makeText(ContactActivity.this, "שגיאה! ההודעה לא נשלחה, יש לשלוח דרך ג'ימל", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            // The subject is put both in the mailto query and as an extra, and the
                            // body is URI-encoded, so mail apps reading either source get them.
                            intent.setData(Uri.parse("mailto:support@contact.example?subject=" + "הודעה מאת " + mName + "&body=" + Uri.encode(body)));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "הודעה מאת " + mName);
                            intent.putExtra(Intent.EXTRA_TEXT, body);

                            startActivity(intent);
                        }
                    })
                    .withOnSuccessCallback(new BackgroundMail.OnSuccessCallback() {
                        @Override
                        public void onSuccess() {

                            Toast.makeText(ContactActivity.this, "ההודעה נשלחה", Toast.LENGTH_LONG).show();
                            // Closes the screen only after a confirmed send; on failure the user
                            // stays here with the text intact.
                            finish();
                        }
                    })
                    .send();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        switch (requestCode) {
            case REQUEST_ADD_IMAGE:

                // A cancelled picker leaves the previous attachment and preview untouched.
                if (resultCode == RESULT_OK) {
                    try {

                        findViewById(R.id.ivImageUploaded).setVisibility(View.VISIBLE);
                        tvAddScreenshot.setText("נוסף");
                        tvUploadImage.setVisibility(View.GONE);

                        imageUri = returnIntent.getData();

                        // MediaStore's DATA column gives a file path for the picked content URI,
                        // which the mail sender uses as the attachment.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        cursor.moveToFirst();

                        columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        attachmentFile = cursor.getString(columnIndex);
                        cursor.close();

                        // The image is decoded a second time from the URI only for the on-screen
                        // preview.
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();

                        ivImageMail.setBackgroundColor(Color.parseColor("#ffffff"));
                        ivAddImage.setVisibility(View.GONE);
                        ivImageMail.setImageBitmap(selectedImage);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "שגיאה", Toast.LENGTH_LONG).show();
                    }
                } else Toast.makeText(this, "לא נבחרה תמונה", Toast.LENGTH_LONG).show();

                break;

            case REQUEST_CHOOSE_MAIL:
                if (resultCode == RESULT_OK) {
                    // The picked account name is the address; storing it as guestMail lets the
                    // next send skip the picker.
                    String emailAddress = returnIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    SharedPref.putString("guestMail", emailAddress);
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is empty when the request is interrupted, so the length check comes before
        // reading index 0.
        if (requestCode == 9 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_ADD_IMAGE);

        } else {

            // On denial the explanation dialog shows again and its button repeats the same
            // request.
            new AlertDialog.Builder(ContactActivity.this)
                    .setTitle("שגיאה")
                    .setMessage("יש לאשר את ההרשאה בכדי לצרף צילום מסך")
                    .setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(ContactActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9);

                        }
                    }).create().show();

        }
    }

    /**
     * Runs the network and parsing work off the UI thread; onPostExecute reads the shared
     * SharedPref copy rather than the list it is given.
     */
    public class FaqTask extends AsyncTask<Void, Void, ArrayList<FaqItem>> {

        @Override
        protected ArrayList<FaqItem> doInBackground(Void... params) {

            String url = "https://api.example/new_api/YOUR_API_TOKEN/faq/get?sortBy=id";

            HttpsURLConnection conn = null;
            StringBuilder sb = new StringBuilder();

            try {

                // Download the FAQ only when the cached version is not the latest one
                if(currentFaq == null || !currentFaq.equals(newFaq)) {

                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    // Any status other than 200 returns null, so no list is shown and the cache is
                    // left as it was.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        sb.setLength(0);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = reader.readLine();
                        while (line != null) {
                            sb.append(line);
                            line = reader.readLine();
                        }

                        JSONArray jsonValue = new JSONArray(sb.toString());

                        // Each array element must have string fields question and answer, or a
                        // JSONException ends the load with null.
                        for (int i = 0; i < jsonValue.length(); i++) {
                            String question = jsonValue.getJSONObject(i).getString("question");
                            String answer = jsonValue.getJSONObject(i).getString("answer");
                            faqArraylist.add(new FaqItem(question, answer));
                        }

                        // The version marker is saved together with the JSON list, so the next
                        // launch skips the download while newFaq is unchanged.
                        currentFaq = newFaq;
                        SharedPref.putString("currentFaq", currentFaq);
                        SharedPref.putString("faqArraylist", new Gson().toJson(faqArraylist));
                    }
                    else return null;
                }

                // When the cache is current, this returns the still-empty list, which is non-null
                // and makes onPostExecute load the stored JSON.
                return faqArraylist;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } finally {
                // The connection is released on every path, including early returns and
                // exceptions.
                if (conn != null)
                    conn.disconnect();
            }
        }

        protected void onPostExecute(ArrayList<FaqItem> faqItems) {
            super.onPostExecute(faqItems);

            if (faqItems != null) {
                gsonFaq = SharedPref.getString("faqArraylist", null);
                Type type = new TypeToken<ArrayList<FaqItem>>() {
                }.getType();
                 // Replaces the list with the deserialised copy, so the adapter always shows what
                 // was last saved to SharedPref.
                 faqArraylist = new Gson().fromJson(gsonFaq, type);
                faqAdapter = new FaqAdapter(ContactActivity.this, faqArraylist);
                rvFaq.setAdapter(faqAdapter);
            }

        }
    }

}
