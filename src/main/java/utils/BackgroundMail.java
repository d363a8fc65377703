/*
 * Builds a mail with a fluent Builder and sends it with JavaMail from an AsyncTask. onPreExecute
 * may show a non-cancelable progress dialog. doInBackground opens an authenticated SMTP session
 * and sends either a single UTF-8 text body or a multipart with the text first and each attachment
 * after it. onPostExecute closes the dialog and calls exactly one of the two callbacks. Each
 * send() starts a new task that reads the same Builder.
 */
package utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a plain-text mail in the background over SMTP with SSL, logged in with the given username,
 * which is also the sender. The callbacks run on the main thread.
 */
public class BackgroundMail {

    private static final String MAIL_HOST = "smtp.mailer.example";
    private static final String MAIL_PORT = "465";

    public interface OnSuccessCallback {
        void onSuccess();
    }

    public interface OnFailCallback {
        void onFail();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private Context context;
        private String username, password, mailto, subject, body;
        /**
         * Starts empty. Only withAttachments adds to it and nothing removes from it, so repeated
         * calls add up.
         */
        private ArrayList<String> attachments = new ArrayList<>();
        private boolean processVisibility;
        private OnSuccessCallback onSuccessCallback;
        private OnFailCallback onFailCallback;

        /**
         * Private, so a Builder can only come from newBuilder.
         */
        private Builder(Context context) {
            this.context = context;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withMailto(String mailto) {
            this.mailto = mailto;
            return this;
        }

        public Builder withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder withBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * A null or empty path means nothing was added (ContactActivity passes null without a
         * screenshot), so it is skipped.
         */
        public Builder withAttachments(String... paths) {
            for (String path : paths) {
                if (path != null && path.length() > 0) attachments.add(path);
            }
            return this;
        }

        public Builder withProcessVisibility(boolean processVisibility) {
            this.processVisibility = processVisibility;
            return this;
        }

        public Builder withOnSuccessCallback(OnSuccessCallback onSuccessCallback) {
            this.onSuccessCallback = onSuccessCallback;
            return this;
        }

        public Builder withOnFailCallback(OnFailCallback onFailCallback) {
            this.onFailCallback = onFailCallback;
            return this;
        }

        public void send() {
            // Returns at once, and the outcome comes only through the callbacks. AsyncTask
            // requires execute to be called from the main thread. The task keeps this Builder
            // itself and reads its fields when it runs.
            new SendMailTask(this).execute();
        }
    }

    /**
     * Static nested class, so it holds no outer instance; all its state comes from the Builder.
     */
    private static class SendMailTask extends AsyncTask<Void, Void, Boolean> {

        private Builder mail;
        private ProgressDialog progressDialog;

        SendMailTask(Builder mail) {
            this.mail = mail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mail.processVisibility) {
                progressDialog = new ProgressDialog(mail.context);
                progressDialog.setMessage("שולח...");
                // Non-cancelable, so back presses do not hide it; only onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Properties props = new Properties();
            props.put("mail.smtp.host", MAIL_HOST);
            props.put("mail.smtp.port", MAIL_PORT);
            props.put("mail.smtp.auth", "true");
            // ssl.enable makes the connection SSL from the first byte, which matches port 465.
            props.put("mail.smtp.ssl.enable", "true");

            Session session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // The session asks for credentials when it connects and gets the Builder's
                    // username and password.
                    return new PasswordAuthentication(mail.username, mail.password);
                }
            });

            try {
                MimeMessage message = new MimeMessage(session);
                // The login username also serves as the From address. InternetAddress.parse
                // accepts a comma-separated list, so mailto may name several recipients.
                message.setFrom(new InternetAddress(mail.username));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.mailto));
                message.setSubject(mail.subject, "UTF-8");

                // With no attachments the message is one text part. Otherwise the text is the
                // first body part and the files follow in the order they were added.
                if (mail.attachments.isEmpty()) {
                    message.setText(mail.body, "UTF-8");
                } else {
                    Multipart multipart = new MimeMultipart();
                    MimeBodyPart textPart = new MimeBodyPart();
                    textPart.setText(mail.body, "UTF-8");
                    multipart.addBodyPart(textPart);

                    for (String path : mail.attachments) {
                        MimeBodyPart filePart = new MimeBodyPart();
                        // attachFile reads the file at the path. A missing or unreadable file
                        // throws IOException, which is caught below and reported as failure
                        // without sending.
                        filePart.attachFile(path);
                        multipart.addBodyPart(filePart);
                    }
                    message.setContent(multipart);
                }

                // Transport.send connects, sends and closes. Network and login errors surface as
                // MessagingException.
                Transport.send(message);
                return true;

            } catch (MessagingException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            // The null check covers processVisibility false, when no dialog exists. isShowing
            // covers a dialog that is no longer shown.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            // Exactly one callback runs per send, and a callback left unset is skipped.
            if (sent) {
                if (mail.onSuccessCallback != null) mail.onSuccessCallback.onSuccess();
            } else {
                if (mail.onFailCallback != null) mail.onFailCallback.onFail();
            }
        }
    }
}
