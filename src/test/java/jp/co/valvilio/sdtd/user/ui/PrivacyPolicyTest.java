/*
 * Tests the privacy-policy change notice on the login screens: fetching it, saving it, falling
 * back to the saved copy and checking its dates. serve() writes a notice file and starts a local
 * PolicyFileServer, and a system property points the fetch at it. open() then builds a login
 * activity, optionally saves a earlier result into it first, and polls the shared Volley queue
 * until the first PrivacyPolicyRequest has finished. The label views are read only after that.
 * Tests that never call serve() leave the property unset, so their fetch fails and only the saved
 * result decides what is shown.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.valvilio.policyserver.PolicyFileServer;
import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.TestHost;
import jp.co.valvilio.sdtd.user.authenticator.AuthenticatorUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    /**
     * The fetch reads its URL from this system property; tearDown clears it so one test's server
     * never serves another.
     */
    private static final String URL_PROPERTY = "jp.co.valvilio.sdtd.user.privacyPolicyUrl";
    /**
     * The end date is far in the future, so the notice is current; the offset is written as four
     * digits with no colon.
     */
    private static final String VALID = "\"startDate\": \"2020-01-01T09:00:00+0900\", \"endDate\": \"2099-12-31T09:00:00+0900\"";
    /**
     * Both dates have already passed, so this notice must never be shown.
     */
    private static final String PASSED = "\"startDate\": \"2020-01-01T09:00:00+0900\", \"endDate\": \"2021-01-01T09:00:00+0900\"";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stays null in tests that never call serve(); tearDown checks for that before stopping it.
     */
    private PolicyFileServer server;

    @Before
    public void setUp() {
        TestHost.start();
    }

    @After
    public void tearDown() {
        System.clearProperty(URL_PROPERTY);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a notice JSON with English and Japanese line pairs plus the given date fields. It is
     * used both as the served body and, through parseResponse, as a saved earlier result.
     */
    private static String notice(String dates) {
        return "{\"languages\": {"
                + "\"en\": {\"privacyUpdateLine1\": \"Policy updated\", \"privacyUpdateLine2\": \"Read it\"},"
                + "\"ja\": {\"privacyUpdateLine1\": \"規約を改定しました\", \"privacyUpdateLine2\": \"ご確認ください\"}}, "
                + dates + "}";
    }

    /** Writes the notice where the file server stand-in serves it, and points the fetch there. */
    private void serve(String dates) throws Exception {
        File file = new File(folder.getRoot(), "file/privacy-policy.json");
        // The directory must be new; asserting mkdirs catches a folder left over by an earlier
        // call in the same test.
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), notice(dates).getBytes(StandardCharsets.UTF_8));
        server = new PolicyFileServer(folder.getRoot());
        // The path matches where the file was written under the server root, and the server's own
        // port is used so nothing fixed has to be free.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/file/privacy-policy.json");
    }

    /** Opens a login screen, with a saved result if one is given, and waits until its fetch has finished. */
    private <T extends BaseLoginActivity> T open(Class<T> type, Intent intent, String savedDates) throws Exception {
        // This is the same default queue the activity sends its fetch on, so the listener sees
        // that request.
        RequestQueue queue = AuthenticatorUtils.getDefaultQueue(RuntimeEnvironment.getApplication(), true);
        final Request<?>[] fetch = new Request<?>[1];
        final boolean[] finished = new boolean[1];
        // One-element arrays let the lambda record state while staying effectively final; only the
        // first queued policy request is tracked, so a later one cannot reset the wait.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (request instanceof PrivacyPolicyRequest && event == RequestQueue.RequestEvent.REQUEST_QUEUED
                    && fetch[0] == null) {
                fetch[0] = request;
            } else if (request == fetch[0] && event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished[0] = true;
            }
        };
        queue.addRequestEventListener(listener);
        try {
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            if (savedDates != null) {
                // The earlier result is saved on the created but not yet set-up activity, so it is
                // in place before onCreate decides what to show.
                controller.get().savePrivacyPolicyResult(
                        new PrivacyPolicyRequest(null, null).parseResponse(notice(savedDates)));
            }
            // setup() runs onCreate, which sends the fetch that the listener is waiting for.
            controller.setup();
            // Waits up to 500 rounds of 20 ms, about ten seconds, idling each round so that the
            // response delivered to the main looper is handled.
            for (int i = 0; i < 500 && !finished[0]; i++) {
                Thread.sleep(20);
                TestHost.idle();
            }
            assertTrue("the fetch did not finish in time", finished[0]);
            return controller.get();
        } finally {
            // The listener is removed even when the wait fails, so a second open() in the same
            // test only tracks its own fetch.
            queue.removeRequestEventListener(listener);
        }
    }

    private PasswordLoginActivity openPasswordLogin(String savedDates) throws Exception {
        return open(PasswordLoginActivity.class,
                PasswordLoginActivity.intentBuilder(RuntimeEnvironment.getApplication()).build(), savedDates);
    }

    private static String text(BaseLoginActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view could still hold old text, so visibility is checked before the text is
        // trusted.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    @Test
    public void fetchedNoticeIsShownSavedAndShownAgainWhenAFetchFails() throws Exception {
        serve(VALID);
        PasswordLoginActivity activity = openPasswordLogin(null);

        assertEquals("Policy updated", text(activity, R.id.user__privacy_change_label));
        assertEquals("Read it", text(activity, R.id.user__privacy_change_revise));

        // With the property cleared the next fetch fails, yet the second screen shows the line
        // saved by the first one.
        System.clearProperty(URL_PROPERTY);
        assertEquals("Policy updated", text(openPasswordLogin(null), R.id.user__privacy_change_label));
    }

    @Test
    public void ssoLoginShowsTheJapaneseLinesUnderAJapaneseLocale() throws Exception {
        serve(VALID);
        Locale locale = Locale.getDefault();
        // The default locale is switched to Japan so the ja lines are chosen; the finally restores
        // it for the tests that follow.
        Locale.setDefault(Locale.JAPAN);
        try {
            SsoLoginActivity activity = open(SsoLoginActivity.class,
                    SsoLoginActivity.intentBuilder(RuntimeEnvironment.getApplication()).build(), null);

            // The SSO screen uses its own label id for the same notice.
            assertEquals("規約を改定しました", text(activity, R.id.user__login_other_privacy_change_label));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void noticeEndingInTheNoonHourIsShownUntilThen() throws Exception {
        // Half an hour from now, written in the offset where that is 12:xx.
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The end lies 30 minutes ahead in UTC, so the notice is still current when the screen
        // opens.
        end.add(Calendar.MINUTE, 30);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // The offset is chosen so that the end reads as 12:xx; for example, an end of 04:10 UTC
        // gives GMT+08:00 and is written 12:10+0800, while an end of 20:10 UTC gives GMT-08:00 and
        // 12:10-0800.
        format.setTimeZone(TimeZone.getTimeZone(
                String.format(Locale.US, "GMT%+03d:00", 12 - end.get(Calendar.HOUR_OF_DAY))));
        serve("\"startDate\": \"2020-01-01T09:00:00+0900\", \"endDate\": \"" + format.format(end.getTime()) + "\"");

        assertEquals("Policy updated", text(openPasswordLogin(null), R.id.user__privacy_change_label));
    }

    @Test
    public void fetchedNoticeWithAnUnreadableDateShowsNothing() throws Exception {
        // These offsets carry a colon, unlike the four-digit form that VALID uses, and the fetched
        // notice is then treated as having no usable dates.
        serve("\"startDate\": \"2020-01-01T09:00:00+09:00\", \"endDate\": \"2099-12-31T09:00:00+09:00\"");
        PasswordLoginActivity activity = openPasswordLogin(null);

        assertEquals(View.GONE, activity.findViewById(R.id.user__privacy_change_label).getVisibility());
    }

    @Test
    public void fetchedNoticeWhoseDatesHavePassedShowsNothingNotEvenTheSavedOne() throws Exception {
        serve(PASSED);
        // A fetched notice that has ended wins over a saved notice that is still current, so
        // nothing is shown.
        PasswordLoginActivity activity = openPasswordLogin(VALID);

        assertEquals(View.GONE, activity.findViewById(R.id.user__privacy_change_label).getVisibility());
    }

    @Test
    public void failedFetchShowsNothingWhenTheSavedDatesHavePassed() throws Exception {
        // Nothing is served, so the fetch fails; the saved notice is the only one, and its dates
        // have passed.
        PasswordLoginActivity activity = openPasswordLogin(PASSED);

        assertEquals(View.GONE, activity.findViewById(R.id.user__privacy_change_label).getVisibility());
    }
}
