/*
 * Shows each field group of a fieldset as a swipeable ViewPager page backed by GroupsPagerAdapter.
 * The constructor wraps each group in a FieldGroupBlock inside its own LayoutContainer, so page i
 * holds group i, and makes the pager this node's view. markErrors and applyFieldsVisibility use
 * the pager's current item to choose the page; markErrors also clears errors on every other page.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.formrenderer.GroupsPagerAdapter;

import app.form.Fieldset;
import app.form.FieldGroup;
import app.form.FormRenderer;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutContainer;
import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class PagedView extends LayoutNode implements FormRenderer.ErrorMarkable, FormRenderer.VisibilityAware {

    /**
     * Holds the pages in the order of fieldset.groups.
     */
    private final GroupsPagerAdapter adapter;

    public PagedView(Fieldset fieldset, Context context) {
        super();

        List<LayoutContainer> pages = new ArrayList<>();

        for (FieldGroup group : fieldset.groups) {
            LayoutContainer scrollableLayoutHost = new LayoutContainer(context);
            LayoutNode scrollableLayout = scrollableLayoutHost.getLayout();
            scrollableLayout.setFlexDirection(YogaFlexDirection.COLUMN);

            FieldGroupBlock groupView = new FieldGroupBlock(group, context);
            // Flex 1 lets the group block fill its page, so its inner scroll node gets the full
            // page height.
            groupView.setFlex(1);

            scrollableLayout.appendChild(groupView);

            pages.add(scrollableLayoutHost);
        }

        ViewPager pager = new ViewPager(context);
        // The pager becomes this node's view, so this node's layout sizes the ViewPager.
        this.view = pager;

        adapter = new GroupsPagerAdapter(pages);
        pager.setAdapter(adapter);

        // Keeps the pages on either side of the current one built, so a swipe lands on a page that
        // is ready.
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(DisplayUtils.dpToPxInt(20));

    	this.setFlex(1);
    }

    public ViewPager getViewPager() {
        return (ViewPager) this.view;
    }

    public GroupsPagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Mark errors on the current page only and clear them on all other pages.
     */
    @Override
    public void markErrors() {
        // Example: with three groups and page 1 shown, page 1 marks its errors while pages 0 and 2
        // clear theirs, so no old marks stay on pages that are out of view.
        int currentGroupIndex = getViewPager().getCurrentItem();

        LayoutContainer current = adapter.getPage(currentGroupIndex);

        for (LayoutContainer page : adapter.getAllPages()) {
            for (LayoutNode n : page.getLayout().getChildren()) {
                if (n instanceof FieldGroupBlock) {

                    // Pages are compared by reference against the adapter's page at the current
                    // index.
                    if (page == current) {
                        ((FieldGroupBlock) n).markErrors();

                    } else {
                        ((FieldGroupBlock) n).clearErrrors();
                    }
                }
            }
        }
    }

    @Override
    public void clearErrrors() {}

    @Override
    public void applyFieldsVisibility() {
        int currentGroupIndex = getViewPager().getCurrentItem();
        // Reaches the adapter through the pager, which holds the same adapter set in the
        // constructor; only the current page's fields are updated.
        LayoutNode currentPage = ((GroupsPagerAdapter) getViewPager().getAdapter()).getPage(currentGroupIndex).getLayout();

        for (LayoutNode n : currentPage.getChildren()) {
            if (n instanceof FieldGroupBlock) {
                ((FieldGroupBlock) n).applyFieldsVisibility();
            }
        }
    }
}
