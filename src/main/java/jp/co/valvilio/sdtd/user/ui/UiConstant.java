package jp.co.valvilio.sdtd.user.ui;

/**
 * Constant used by all library activities. All extra name should start with EXTRA_ prefix.
 */
public class UiConstant {

    /**
     * Intent - The intent pointing to the activity to open when the user
     * doesn't have an account.
     */
    public static final String EXTRA_LOGIN_ACTIVITY_INTENT = "loginIntent";

    /**
     * String - The user id to be used.
     */
    public static final String EXTRA_USERID = "userId";

    /**
     * Displays a "Forgot password" button on the login page.
     */
    public static final String EXTRA_URL_FORGOT_PASSWORD = "forgot_password";

    /**
     * Displays a "Register" button on the login page.
     */
    public static final String EXTRA_URL_REGISTRATION = "registration_url";

    /**
     * Displays a 'Help' button on sso login screens when set.
     */
    public static final String EXTRA_URL_HELP = "help_url";

    /**
     * Displays a 'Privacy Policy' button on sso login screens when set.
     */
    public static final String EXTRA_URL_PRIVACY_POLICY = "privacy_policy_url";

    /**
     * String - The application name.
     */
    public static final String EXTRA_APP_NAME = "appName";

    /**
     * Boolean - Display the information text about being required to grant the
     * GET_ACCOUNTS permission before displaying the list of accounts to login
     */
    public static final String EXTRA_SHOW_PERMISSION_REQUIRED_INFO = "showPermissionRequiredInfo";

    /**
     * URL for the registration page
     */
    public static final String URL_REGISTRATION = "https://register.example/rms/nid/registfwd?service_id=";
    /**
     * URL for the help page
     */
    public static final String URL_HELP = "https://faq.example/app/answers/detail/a_id/16336";
    /**
     * URL for the privacy policy
     */
    public static final String URL_PRIVACY_POLICY = "https://privacy.example/app/";

    /**
     * URL for password forgot
     */
    public static final String URL_FORGOT_PASSWORD = "https://member.example/rms/nid/upkfwd";

    /**
     * Japanese language code
     */
    public static final String JAPANESE_LANG_CODE = "ja";
}
