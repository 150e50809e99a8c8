/*
 * Screen that shows one stored news article. It reads the article id from the intent, loads the
 * item from the database, and fills a full-size WebView with the item's HTML from
 * getFormattedText. Links with a valid URL open in an external app instead of the WebView. The
 * Yoga layout root is recalculated on the first layout pass and on each later size change.
 */
package com.elbetec.praxis_app.news.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

import org.greenrobot.greendao.AbstractDao;

public class NewsArticleActivity extends ToolbarActivity {

    private NewsItem entry = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("activity_news_label"));

        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Article_view");

        // Bundle.getLong returns 0 when news_id is absent.
        Long guid = getIntent().getExtras().getLong("news_id");
        AbstractDao dao = null;
        try {
            dao = DBHolder.getInstance().getDefSession().getNewsItemDao();
        } catch (Exception e) {
            // Without a database session there is no article to load, so the screen closes right
            // away.
            finish();
            return;
        }

        entry = (NewsItem) dao.load(guid);

        WebView view = new WebView(this);
        LayoutNode node1 = new LayoutNode(view);
        node1.setFlex(1);
        root.appendChild(node1);

        view.loadDataWithBaseURL(null, entry.getFormattedText(), "text/html", "utf-8", null);
        view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView vw, String url) {

                // For a valid URL, an ACTION_VIEW intent hands it to another app, and returning
                // true keeps the WebView from navigating; any other URL returns false and loads
                // inside the WebView itself.
                if(URLUtil.isValidUrl(url)){
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
                    startActivity(browse);
                    return true;
                }
                return false;
            }
        });

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The root Yoga tree is computed for the given size and then applied to the Android views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
