package jp.co.valvilio.sdtd.user.ui;

import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.TestHost;
import jp.co.valvilio.sdtd.user.authenticator.AuthenticatorUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    private static final String VALID = "\"startDate\": \"2020-01-01T09:00:00+0900\", \"endDate\": \"2099-12-31T09:00:00+0900\"";
    private static final String PASSED = "\"startDate\": \"2020-01-01T09:00:00+0900\", \"endDate\": \"2021-01-01T09:00:00+0900\"";

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static PrivacyPolicyResult parse(String dates) throws Exception {
        return new PrivacyPolicyRequest(null, null).parseResponse("{\"languages\": {"
                + "\"en\": {\"privacyUpdateLine1\": \"Policy updated\", \"privacyUpdateLine2\": \"Read it\"},"
                + "\"ja\": {\"privacyUpdateLine1\": \"ja1\", \"privacyUpdateLine2\": \"ja2\"}}, "
                + dates + "}");
    }

    @Test
    public void parseResponseReadsLinesAndDates() throws Exception {
        PrivacyPolicyResult result = parse(VALID);

        assertEquals("Policy updated", result.getPrivacyUpdate().get("en").getPrivacyUpdateLine1());
        assertEquals("Read it", result.getPrivacyUpdate().get("en").getPrivacyUpdateLine2());
        assertEquals("ja2", result.getPrivacyUpdate().get("ja").getPrivacyUpdateLine2());
        assertTrue(result.isDateValid());
        assertFalse(parse(PASSED).isDateValid());
    }

    /** Opens the login screen with a saved result and waits until its own fetch has failed. */
    private PasswordLoginActivity openAfterFailedFetch(PrivacyPolicyResult saved) throws Exception {
        RequestQueue queue = AuthenticatorUtils.getDefaultQueue(RuntimeEnvironment.getApplication(), true);
        final Request<?>[] fetch = new Request<?>[1];
        final boolean[] finished = new boolean[1];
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
            ActivityController<PasswordLoginActivity> controller = Robolectric.buildActivity(
                    PasswordLoginActivity.class,
                    PasswordLoginActivity.intentBuilder(RuntimeEnvironment.getApplication()).build());
            controller.get().savePrivacyPolicyResult(saved);
            controller.setup();
            for (int i = 0; i < 500 && !finished[0]; i++) {
                Thread.sleep(20);
                TestHost.idle();
            }
            assertTrue("the fetch did not fail in time", finished[0]);
            return controller.get();
        } finally {
            queue.removeRequestEventListener(listener);
        }
    }

    @Test
    public void failedFetchShowsTheSavedNoticeWithinItsDates() throws Exception {
        PasswordLoginActivity activity = openAfterFailedFetch(parse(VALID));

        TextView label = activity.findViewById(R.id.user__privacy_change_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Policy updated", label.getText().toString());
    }

    @Test
    public void failedFetchShowsNothingWhenTheSavedDatesHavePassed() throws Exception {
        PasswordLoginActivity activity = openAfterFailedFetch(parse(PASSED));

        assertEquals(View.GONE, activity.findViewById(R.id.user__privacy_change_label).getVisibility());
    }
}
