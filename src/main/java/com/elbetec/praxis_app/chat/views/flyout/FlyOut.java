package com.elbetec.praxis_app.chat.views.flyout;

/**
 * Opens a FlyOutView, the bottom sheet laid over the chat screen. The view hides itself again
 * (spacer tap or close button), as does the chat after a pick.
 */
public class FlyOut {
    private final FlyOutView view;

    public FlyOut(FlyOutView view) {
        this.view = view;
    }

    /**
     * Makes the sheet visible and lays the screen out again, so the sheet gets its frame.
     */
    public void show() {
        view.show();
        view.applyToChildren();
    }
}
