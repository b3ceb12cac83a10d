/*
 * Fetches the privacy policy update with a GET request and parses the body into a
 * PrivacyPolicyResult, which PasswordLoginActivity receives through the listeners it passes in.
 */
package jp.co.valvilio.sdtd.user.ui;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jp.co.valvilio.api.core.BaseRequest;

/**
 * The request to get the privacy policy update
 */
class PrivacyPolicyRequest extends BaseRequest<PrivacyPolicyResult>
{
    private static final String PRIVACY_POLICY_URL = "https://policy.example/file/privacy-policy.json";

    PrivacyPolicyRequest(Response.Listener<PrivacyPolicyResult> listener, Response.ErrorListener errorListener)
    {
        super(listener, errorListener);
        setMethod(Request.Method.GET);
        // A system property of this name, when set, replaces the built-in URL.
        setUrl(System.getProperty("jp.co.valvilio.sdtd.user.privacyPolicyUrl", PRIVACY_POLICY_URL));
    }

    @Override
    protected PrivacyPolicyResult parseResponse(String response) throws Exception
    {
        // The adapter from UiUtils handles PrivacyPolicyResult itself, so the JSON layout is
        // decided there.
        Gson gson = new GsonBuilder().registerTypeAdapter(PrivacyPolicyResult.class, new UiUtils.PrivacyPolicyUpdateDeserializer()).create();
        return gson.fromJson(response, PrivacyPolicyResult.class);
    }
}
