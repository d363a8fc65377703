// Stand-in for the mail server the app sends through (host smtp.mailer.example, SMTP over SSL on port 465),
// written for this project's build: a GreenMail SMTPS server on 127.0.0.1:465 with the key in stubs/keystore.p12,
// accepting the logins the app's BackgroundMail callers use and keeping the mail it receives.
package stubserver;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class MailServer {

    private static GreenMail greenMail;

    private MailServer() {
    }

    /** Starts the server (if it does not run yet) and returns it; its getReceivedMessages() holds the mail. */
    public static synchronized GreenMail start() {
        if (greenMail != null) return greenMail;
        System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_FILE_PROPERTY,
                ApiServer.KEYSTORE.toAbsolutePath().toString());
        System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_PASSWORD_PROPERTY, ApiServer.KEYSTORE_PASSWORD);
        System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEY_PASSWORD_PROPERTY, ApiServer.KEYSTORE_PASSWORD);
        greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        greenMail.start();
        // The logins of ContactActivity, RecommendedFragment and ReportVideo.
        greenMail.setUser("reports@mailer.example", "reports@mailer.example", "YOUR_MAIL_PASSWORD");
        greenMail.setUser("reporter@mail.example", "reporter@mail.example", "YOUR_MAIL_PASSWORD");
        greenMail.setUser("YOUR_USERNAME@mailer.example", "YOUR_USERNAME", "YOUR_PASSWORD");
        return greenMail;
    }

    /** The running server, or null. */
    public static synchronized GreenMail greenMail() {
        return greenMail;
    }

    public static synchronized void stop() {
        if (greenMail == null) return;
        greenMail.stop();
        greenMail = null;
    }
}
