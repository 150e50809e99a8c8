/*
 * Shows an HTML page in a full-size WebView, either an asset page merged into the
 * mainTemplate.html template with its placeholders filled in, or ready HTML passed in the intent.
 * Links with http or https schemes are logged to FirebaseService and handed to an external viewer
 * instead of loading in place, and the Yoga root is sized through the same layout callbacks as the
 * other toolbar screens.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.Utils;

import app.form.layout.LayoutNode;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

public class TextViewActivity extends ToolbarActivity {

    public static final String VIEW_URL = "view_url";
    public static final String VIEW_TEXT = "view_text";
    static final String TAG = "TextViewActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("app_name"));

        // A title extra overrides the app name set just above.
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            toolbar.setTitle(title);
        }


        WebView wv = new WebView(this);
        LayoutNode webViewNode = new LayoutNode(wv);
        webViewNode.setFlex(1f);
        root.appendChild(webViewNode);

        // -- open url intened for external browser
        wv.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself; any other scheme
                // returns false and loads inside the WebView.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // report external link usage
                    Log.d(TAG, "got url: " + url);
                    ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("external_link", "message", url);
                    // open
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
        });

        // read from intent the file name
        if (getIntent().hasExtra(VIEW_URL)) {
            // VIEW_URL holds an asset base name and .html is appended, so a value of terms reads
            // terms.html.
            String file = getIntent().getExtras().getString(VIEW_URL);
            Log.d(TAG, "showing file: " + file);

            // load text
            // load global template from assets
            String text = FileUtils.readAppAsset("mainTemplate.html");
            String content = FileUtils.readAppAsset(file + ".html");
            // If the page asset is missing, the template is still shown with its #text#
            // placeholder left in place.
            if (text != null && content != null) {
                text = text.replace("#text#", content);
            }

            if (text != null) {
                // replace globals
                try {
                    // All four replacements share one try, so a NameNotFoundException from
                    // getAppVersionName leaves #version#, #date# and #ostype# unreplaced, while
                    // #app_var# is already done.
                    text = text.replace("#app_var#", AppHelper.getString("app_var"));
                    text = text.replace("#version#", Utils.getAppVersionName(this.getApplicationContext()));
                    text = text.replace("#date#", AppHelper.getString("last_update_date"));
                    text = text.replace("#ostype#", "android");
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }

                // and display with webview
                wv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
            } else {
                Log.d(TAG, "Global text template not found");
            }
        } else if (getIntent().hasExtra(VIEW_TEXT)) {
            // load preloadedf text
            wv.loadDataWithBaseURL(null, getIntent().getExtras().getString(VIEW_TEXT), "text/html", "UTF-8", null);
        } else {
            // Reached with neither extra; VIEW_URL wins over VIEW_TEXT when both are set, and in
            // this case the WebView stays blank.
            Log.d(TAG, "No extras provided.");
        }

        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        // ToolbarActivity's layout listener calls this once with the first known content size; the
        // Yoga tree is computed for it and applied to the views.
        super.onFirstLayoutPass(width, height);
        // initially response to the first calculated size
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        // Runs whenever the content width or height differs from the last recorded size.
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
