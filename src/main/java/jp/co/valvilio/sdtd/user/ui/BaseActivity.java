/*
 * Base for the module's screens: onCreate installs a shared frame layout, subclasses place their
 * own content in its stub through setMainView, and Builder gathers the Intent that starts a given
 * subclass.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewStub;

import jp.co.valvilio.sdtd.user.R;

@SuppressWarnings("WeakerAccess")
abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user__base_activity);
    }

    /**
     * Call after onCreate has set the frame; a ViewStub inflates once and then leaves the
     * hierarchy, so a second call finds no stub.
     */
    protected void setMainView(final @LayoutRes int layoutResId) {
        final ViewStub main = findViewById(R.id.user__main_view_stub);
        main.setLayoutResource(layoutResId);
        main.inflate();
    }

    protected static class Builder {
        private final Context mContext;
        private final Intent mIntent;

        public Builder(final Context context, final Class<? extends BaseActivity> concreteClass) {
            mContext = context;
            mIntent = new Intent(context, concreteClass);
        }

        protected Intent getIntent() {
            return mIntent;
        }

        protected Context getContext() {
            return mContext;
        }

        /**
         * A null URL yields null instead of an intent, so callers can pass optional links straight
         * through.
         */
        @Nullable
        protected Intent createExternalBrowserIntent(@Nullable final String url) {
            if (url == null) {
                return null;
            }

            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }
}
