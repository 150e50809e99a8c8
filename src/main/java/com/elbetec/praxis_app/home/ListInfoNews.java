package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.NewsCell;

import java.util.Date;

/**
 * List row for one news item on the home tab. A tap opens the article by uid; an empty image hides
 * the picture.
 */
public class ListInfoNews extends ListInfo {
    public Date date;
    public String title;
    public Long uid;
    public String image;

    public ListInfoNews() {
        this.type = "news";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new NewsCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        ((NewsCell) v).setNews(this);
    }
}
