/*
 * Static helpers for the login screens: starting an activity or a web URL without throwing,
 * building a display name from account fields, and a Gson deserializer that turns the
 * privacy-policy response into a PrivacyPolicyResult. Both launch helpers catch
 * ActivityNotFoundException, log it, show a generic error toast and return false, so callers may
 * ignore the result.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.valvilio.sdtd.user.R;
import jp.co.valvilio.sdtd.user.account.AccountConfig;
import jp.co.valvilio.sdtd.user.account.AccountInfo;

class UiUtils {

    private static final String LOG_TAG = "UiUtils";

    private UiUtils() {
        // this class cannot be instantiated
    }

    /**
     * Wraps the URL in an ACTION_VIEW intent so whatever app handles that link opens it.
     */
    public static boolean launchWebUrl(Context context, String webUrl) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(webUrl));
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            Log.e(LOG_TAG, "Unable to launch web url: " + ex.toString());
            Toast.makeText(context, context.getString(R.string.user__error_other),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Launches the given intent, handling common error cases.
     *
     * @param context The context to launch the activity from.
     * @param intent The intent to launch.
     * @return Whether the intent was launched correctly, or an error was
     *         encountered.
     */
    public static boolean launchIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            Log.e(LOG_TAG, "Unable to launch intent: " + ex.toString());
            Toast.makeText(context, context.getString(R.string.user__error_other),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Falls back to the user id when there is no first name. In a Japanese locale (an exact match
     * on the language code, unlike the prefix check in SsoLoginActivity) the order is last then
     * first, with the user id standing in for a missing last name, as in "Doe Jane"; elsewhere it
     * is first then last, so a missing last name yields "Jane " with a trailing space.
     */
    public static String getFullName(AccountInfo account) {
        if (account.getValue(AccountConfig.FIELD_FIRSTNAME, null) == null) {
            return account.getUserId();
        } else if (Locale.getDefault().getLanguage().equals(UiConstant.JAPANESE_LANG_CODE)) {
            return account.getValue(AccountConfig.FIELD_LASTNAME, account.getUserId()) + " "
                    + account.getValue(AccountConfig.FIELD_FIRSTNAME, "");
        } else {
            return account.getValue(AccountConfig.FIELD_FIRSTNAME, "") + " "
                    + account.getValue(AccountConfig.FIELD_LASTNAME, "");
        }
    }

    /**
     * Deserializer used to parse the privacy policy update response when applied to {@link com.google.gson.GsonBuilder}
     */
    static class PrivacyPolicyUpdateDeserializer implements JsonDeserializer<PrivacyPolicyResult> {

        @Override
        public PrivacyPolicyResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Expects a top-level object holding startDate, endDate and a languages object with en
            // and ja entries, each carrying privacyUpdateLine1 and privacyUpdateLine2; every one
            // of these keys is read directly.
            JsonObject object = json.getAsJsonObject().getAsJsonObject("languages");

            JsonObject enObject = object.getAsJsonObject("en");
            String privacyUpdateLine1En = enObject.get("privacyUpdateLine1").getAsString();
            String privacyUpdateLine2En = enObject.get("privacyUpdateLine2").getAsString();

            JsonObject jaObject = object.getAsJsonObject("ja");
            String privacyUpdateLine1Ja = jaObject.get("privacyUpdateLine1").getAsString();
            String privacyUpdateLine2Ja = jaObject.get("privacyUpdateLine2").getAsString();

            // The "en" and "ja" keys put here are the only ones displayPrivatePolicyUpdate looks
            // up.
            Map<String, PrivacyPolicy> privacyPolicyMap = new HashMap<>();
            privacyPolicyMap.put("en", new PrivacyPolicy(privacyUpdateLine1En, privacyUpdateLine2En));
            privacyPolicyMap.put("ja", new PrivacyPolicy(privacyUpdateLine1Ja, privacyUpdateLine2Ja));

            String startDate = json.getAsJsonObject().get("startDate").getAsString();
            // endDate becomes the expiry date that, together with the start date, backs the
            // isDateValid check the activity makes before showing the notice.
            String expiryDate = json.getAsJsonObject().get("endDate").getAsString();

            return new PrivacyPolicyResult(privacyPolicyMap, startDate, expiryDate);
        }
    }
}
