/*
 * Loads the app's string resources into AppHelper, then checks that the key api_base_url is
 * reported present and answers with the same text as the Android resource.
 */
package com.elbetec.praxis_app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elbetec.praxis_app.R;

import de.elbetec.libs.common.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The string resources become the texts the app reads by name. */
@RunWith(LayoutTestRunner.class)
public class UtilsTest {

    @Test
    public void stringResourcesAnswerThroughAppHelper() {
        Context context = RuntimeEnvironment.getApplication();
        Utils.loadTranslationsFromStringResources(context);
        assertTrue(AppHelper.hasResource("api_base_url"));
        assertEquals(context.getString(R.string.api_base_url), AppHelper.getString("api_base_url"));
    }
}
