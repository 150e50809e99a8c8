/*
 * Checks in one test that the packaged string and colour resources resolve on the Robolectric
 * application context, applying the manifest's theme first so that AppCompat's colorPrimary can be
 * resolved and compared with the app's own colour.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that aapt packs load, and the app theme is an AppCompat theme with the app's colours. */
@RunWith(LayoutTestRunner.class)
public class AppResourcesTest {

    @Test
    public void stringsAndThemeLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getString(R.string.api_base_url).matches("https://localhost:\\d+/"));
        // Applies the theme id the manifest declares, so the lookup below reads that theme's
        // attributes.
        context.setTheme(context.getApplicationInfo().theme);
        TypedValue value = new TypedValue();
        // With resolveRefs true, the lookup follows references, so value.data holds the final
        // colour int that the next line compares.
        assertTrue(context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true));
        assertEquals(ContextCompat.getColor(context, R.color.primaryColor), value.data);
    }
}
