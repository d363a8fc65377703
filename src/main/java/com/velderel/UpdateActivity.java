/*
 * Checks a remote endpoint for the latest published build, shows its version, and lets the user
 * download and install a new APK in place when the running version differs. onCreate fetches a
 * list of update records through a shared Retrofit client and reads only the first record. The
 * record's download link is stored in SharedPref, and the background download task reads it back
 * from there. After the APK is written to the external cache, onPostExecute either commits it
 * through a PackageInstaller session or hands it to the system viewer on older releases. Install
 * status returns as a new intent to this activity and is handled in onNewIntent.
 */
package com.velderel;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import items.UpdateItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import services.RetrofitInterface;

import utils.SharedPref;

public class UpdateActivity extends AppCompatActivity {

    /**
     * Base URL for every Retrofit call made through getRetrofitClient; Retrofit requires it to end
     * with a slash.
     */
    private static final String BASE_URL = "https://api.example/new_api/API_TOKEN/";

    /**
     * Static, so the client built on first use is shared by every instance of this activity for
     * the life of the process.
     */
    private static Retrofit retrofit;

    private Button btnUpdate;
    private TextView tvContact, tvPubVersion;
    private ProgressBar progressBar, pbInstalling;

    /**
     * Action set on the PendingIntent that the installer fires back to this activity; onNewIntent
     * matches on it to tell install results from other intents.
     */
    private final String PACKAGE_INSTALLED_ACTION =
            "PACKAGE_INSTALLED_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be chosen before setContentView so the inflated views use it.
        if (SharedPref.getBoolean("isNightMode", false)) {
            setTheme(R.style.AppThemeNIGHT);
        } else {
            setTheme(R.style.AppThemeDAY);
        }
        setContentView(R.layout.activity_update);

        btnUpdate = findViewById(R.id.btnUpdate);
        tvPubVersion = findViewById(R.id.tvPubVersion);
        tvContact = findViewById(R.id.tvContact);
        pbInstalling = findViewById(R.id.pbInstalling);
        progressBar = findViewById(R.id.progressBar);

        // The request runs asynchronously and Retrofit delivers its callbacks on the main thread.
        // The version text, button and contact link are made visible only after a successful
        // response; on failure only a toast is shown.
        RetrofitInterface retrofitInterface = getRetrofitClient().create(RetrofitInterface.class);
        retrofitInterface.getUpdate().enqueue(new Callback<ArrayList<UpdateItem>>() {
            @Override
            public void onResponse(Call<ArrayList<UpdateItem>> call, Response<ArrayList<UpdateItem>> response) {
                // A non-2xx response stops here, before any click listener is attached or the link
                // is saved.
                if (!response.isSuccessful()) {
                    Toast.makeText(UpdateActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                    return;
                }
                tvContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Math.random() is in [0,1), so random falls in 0..99998; for example 0.5
                        // * 99999 gives 49999. This number is placed in the email subject.
                        int min = 0;
                        int max = 99999;
                        int random = (int) (Math.random() * (max - min) + min);
                        String subject = "צור קשר #" + random + " - בעיה בעדכון";
                        // The subject goes into both the mailto query and EXTRA_SUBJECT;
                        // ACTION_SENDTO with a mailto URI is resolved by email apps.
                        String uriText = "mailto:" + "support@mail.example" + "?subject=" + subject;
                        Uri uri = Uri.parse(uriText);
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(uri);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        startActivity(sendIntent);
                    }
                });
                // Only the first element of the body is used. pubVersion is the text shown to the
                // user, while privateVersion is the value compared with the running version.
                tvPubVersion.setText("גרסה אחרונה: " + response.body().get(0).getPubVersion());
                // When the versions are equal, the button is disabled with a fixed label and gets
                // no click listener. Any other value, higher or lower, offers the download.
                if (MainActivity.currentVersion == response.body().get(0).getPrivateVersion()) {
                    btnUpdate.setText("אתה מעודכן");
                    btnUpdate.setEnabled(false);
                } else {
                    btnUpdate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pbInstalling.setVisibility(View.VISIBLE);
                            // An AsyncTask instance can execute only once, so each click creates a
                            // new task.
                            new DownloadFileFromURL().execute();
                        }
                    });
                }
                // The link is saved even when the app is already up to date. DownloadFileFromURL
                // takes no parameters and reads the URL from SharedPref instead.
                SharedPref.putString("downloadLink", response.body().get(0).getDownloadLink());
                tvPubVersion.setVisibility(View.VISIBLE);
                btnUpdate.setVisibility(View.VISIBLE);
                tvContact.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<ArrayList<UpdateItem>> call, Throwable t) {
                // String.valueOf turns a null message into the text "null" before it is logged.
                Log.i("debug", String.valueOf(t.getMessage()));
                Toast.makeText(UpdateActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the shared client lazily, with 60-second connect, read and write timeouts and Gson
     * conversion; later calls return the same instance. The only caller here is onCreate, which
     * runs on the main thread.
     */
    public Retrofit getRetrofitClient() {
        if (retrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Downloads the APK from the saved link on a background thread. It returns the file's URI, or
     * null when the download throws or the package check rejects the file, and onPostExecute
     * treats null as failure. Progress is published as percentage strings.
     */
    private class DownloadFileFromURL extends AsyncTask<Void, String, Uri> {

        /**
         * Downloading file in background thread
         */
        @Override
        protected Uri doInBackground(Void... params) {
            int count;
            // Fixed cache path; addApkToInstallSession rebuilds the same path, so the two must
            // stay in agreement.
            File file = new File(getExternalCacheDir(), "KosherTube.apk");
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(UpdateActivity.this, "com.velderel.fileprovider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }

            // A leftover APK from an earlier run is removed before the new one is written.
            if (file.exists()) {
                file.delete();
            }

            String url = SharedPref.getString("downloadLink", "");

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;

            try {
                URL downloadUrl = new URL(url);
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.connect();

                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(file);

                long total = 0;
                // total is a long, so total * 100 cannot overflow for large files. For example,
                // 2048 bytes read of a fileLength of 8192 publishes "25".
                int fileLength = connection.getContentLength();
                byte data[] = new byte[4096];
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Cancellation is checked after each chunk of up to 4096 bytes. A cancelled
                    // task returns null and leaves a partial file in the cache.
                    if (isCancelled()) {
                        inputStream.close();
                        Toast.makeText(UpdateActivity.this, "הורדה בוטלה", Toast.LENGTH_SHORT).show();
                        return null;
                    } else {
                        publishProgress("" + (int) ((total * 100) / fileLength));
                        outputStream.write(data, 0, count);
                    }
                }

            } catch (Exception e) {
                // Any network or I/O exception ends in a null result, which onPostExecute shows as
                // an error.
                e.printStackTrace();
                return null;
            } finally {
                // The finally block closes both streams and disconnects on every path, including
                // the early returns; errors from close are ignored.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                    //ignore
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reads the downloaded archive's manifest. If it parses and names a package other than
            // this app, the file is deleted and null is returned. If it cannot be parsed,
            // archiveInfo is null and the URI is still returned.
            PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            if (archiveInfo != null && !getPackageName().equals(archiveInfo.packageName)) {
                file.delete();
                return null;
            }
            return fileUri;
        }

        /**
         * Shows the updating state on the button
         */
        protected void onProgressUpdate(String... progress) {
            // Only the button label changes; the percentage value passed in is not shown.
            super.onProgressUpdate(progress);
            btnUpdate.setText("מעדכן..");
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(Uri fileUri) {
            // A null URI means the download failed or was rejected, so the button label and
            // spinner are reset to the pre-click state.
            if (fileUri == null) {
                btnUpdate.setText("לחץ כאן לעדכון");
                pbInstalling.setVisibility(View.GONE);
                Toast.makeText(UpdateActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                return;
            }

            // From API 21 the APK is installed through a session. The steps are: create and open a
            // session limited to this app's package, copy the APK in, then commit. Commit takes an
            // IntentSender whose status intent targets this activity, and closing the session
            // afterwards releases the local handle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                PackageInstaller.Session session = null;
                try {
                    PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(getPackageName());
                    int sessionId = packageInstaller.createSession(params);
                    session = packageInstaller.openSession(sessionId);
                    addApkToInstallSession(session);
                    // Create an install status receiver.
                    Context context = UpdateActivity.this;
                    Intent intent = new Intent(context, UpdateActivity.class);
                    intent.setAction(PACKAGE_INSTALLED_ACTION);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            intent, 0);
                    IntentSender statusReceiver = pendingIntent.getIntentSender();
                    // Commit the session (this actually installs it.)
                    session.commit(statusReceiver);
                    session.close();
                } catch (IOException e) {
                    // On failure the session is abandoned so its staged data is discarded;
                    // IOExceptions are wrapped, and runtime exceptions are rethrown unchanged.
                    if (session != null) session.abandon();
                    throw new RuntimeException("Couldn't install package", e);
                } catch (RuntimeException e) {
                    if (session != null) {
                        session.abandon();
                    }
                    throw e;
                }
            } else {

                // Below API 21 the APK URI is handed to whichever activity handles the
                // package-archive MIME type, which performs the install.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                startActivity(intent);

            }
        }

        /**
         * Copies the cached APK into the session under the name "package". Offset 0 and length -1
         * declare an unknown size. try-with-resources closes both streams before commit is called.
         */
        private void addApkToInstallSession(PackageInstaller.Session session) throws IOException {
            File file = new File(getExternalCacheDir(), "KosherTube.apk");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try (OutputStream packageInSession = session.openWrite("package", 0, -1);
                     InputStream is = new FileInputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    // The loop stops when read returns -1 at end of file.
                    while ((n = is.read(buffer)) >= 0) {
                        packageInSession.write(buffer, 0, n);
                    }
                }
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Installer results arrive here via the PendingIntent created in onPostExecute.
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                // The installer needs user confirmation. The confirmation activity is carried in
                // EXTRA_INTENT, and a later status intent reports the final outcome.
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    startActivity(confirmIntent);
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    btnUpdate.setText("אתה מעודכן");
                    btnUpdate.setEnabled(false);
                    Toast.makeText(this, "עודכן בהצלחה!", Toast.LENGTH_SHORT).show();
                    pbInstalling.setVisibility(View.GONE);
                    break;
                // Every failure status re-enables the button and shows the numeric status together
                // with the installer's message.
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    btnUpdate.setText("לחץ כאן לעדכון");
                    btnUpdate.setEnabled(true);
                    Toast.makeText(this, "Install failed! " + status + ", " + message,
                            Toast.LENGTH_SHORT).show();
                    pbInstalling.setVisibility(View.GONE);
                    break;
                // Any status not listed above is only reported in a toast; the button and spinner
                // are left as they are.
                default:
                    Toast.makeText(this, "Unrecognized status received from installer: " + status,
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

}
