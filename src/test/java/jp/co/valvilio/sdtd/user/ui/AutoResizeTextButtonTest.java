/*
 * Checks that the single-line button in the SSO login layout scales its text to the width it is
 * measured at, never below a lower bound, and returns to the original size when the width grows
 * back. The xxhdpi qualifier fixes the density, so the pixel sizes stay the same from run to run.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.valvilio.sdtd.user.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class AutoResizeTextButtonTest {
    private static void measure(View view, int width) {
        // Measures with an exact width and a free height, as a parent of fixed width would.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void labelShrinksToFitButNotBelowTheMinimum() {
        AutoResizeTextButton button = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.user__ssologin_main_view, null)
                .findViewById(R.id.user__login_other_account);
        float original = button.getTextSize();
        assertEquals(1, button.getMaxLines());

        measure(button, 3000);
        assertEquals(original, button.getTextSize(), 0.01f);

        // Width the full label needs at the original size, plus 5 px of slack. Measuring at 80% of
        // it should shrink the text to about 80% of its original size, within 0.5 px.
        float needed = button.getPaint().measureText(button.getText().toString())
                + button.getPaddingLeft() + button.getPaddingRight() + 5;
        measure(button, (int) (needed * 0.8f));
        assertEquals(original * 0.8f, button.getTextSize(), 0.5f);
        assertTrue(button.getTextSize() > 21);

        measure(button, 10);
        // At 10 px the label cannot fit at any allowed size, so the text stops at the 21 px
        // minimum.
        assertEquals(21, button.getTextSize(), 0.01f);

        measure(button, 3000);
        // Growing the width again restores the original size, so the shrinking is not permanent.
        assertEquals(original, button.getTextSize(), 0.01f);
    }
}
