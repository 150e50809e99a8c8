/*
 * Turns the touch stream of an invisible TouchEventView into pressed-state changes and into click
 * and long-click streams. Every derived stream passes through getTouchViewEvents, which drops
 * events while busy and updates the pressed state as a side effect, so each subscription runs
 * handleTouchEvent on its own. The busy flag is shared: onClickWithBusyCheck sets it on a click,
 * and all streams then ignore touches until setBusy(false) is called.
 */
package app.form.layout;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.touch.TouchEventView;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class TouchButton extends LayoutNode {
    protected static final String TAG = "btn:";
    private final TouchEventView touchView;
    private boolean isPressed = false;
    protected boolean isBusy = false;

    public CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Button without any visual representation.
     */
    public TouchButton(Context context) {
        super(new TouchEventView(context));
        touchView = (TouchEventView) view;
    }

    private boolean shouldHandle(TouchEventView.TouchEvent event) {
        return !isBusy;
    }

    private void handleTouchEvent(TouchEventView.TouchEvent event) {
        if (isBusy) return;

        Log.d(TAG, "event: " + event.action);

        // DOWN presses, and UP, CANCEL and LONG release. MOVE follows whether the finger is inside
        // the view. The isPressed checks stop setOn or setOff firing twice in a row for repeated
        // events.
        switch (event.action) {
            case DOWN:
                if (!isPressed) {
                    isPressed = true;
                    setOn();
                }
                break;
            case CANCEL:
            case UP:
            case LONG:
                if (isPressed) {
                    isPressed = false;
                    setOff();
                }
                break;
            case MOVE:
                if (event.inside && !isPressed) {
                    isPressed = true;
                    setOn();
                } else if (!event.inside && isPressed) {
                    isPressed = false;
                    setOff();
                }
                break;
        }
    }

    private Observable<TouchEventView.TouchEvent> getTouchViewEvents() {
        return touchView.getSubject()
                .filter(e -> shouldHandle(e))
                .doOnNext(e -> handleTouchEvent(e));
    }

    /**
     * Returns empty while busy, so a second click is swallowed. Otherwise it sets busy before
     * emitting, so later touches are filtered out upstream.
     */
    private ObservableSource startBusyClick(TouchButton b) {
        if (isBusy) {
            return Observable.empty();
        }
        setBusy(true);
        return Observable.just(b);
    }

    /**
     * A click is an UP that lands inside the view.
     */
    public Observable<TouchButton> onClick() {
        return getTouchViewEvents()
                .filter(e -> e.action == TouchEventView.TouchAction.UP && e.inside)
                .map(new MvpRefreshAction(this));
    }

    public Observable<TouchButton> onClickWithBusyCheck() {
        return onClick().flatMap(b -> startBusyClick(b));
    }

    public Observable<TouchButton> onLongClick() {
        return getTouchViewEvents()
                .filter(e -> {
                    if (e.action == TouchEventView.TouchAction.LONG) return true;
                    if (e.action != TouchEventView.TouchAction.UP || !e.inside) return false;
                    // A long click is a LONG event, or an UP inside the view more than 1000 ms
                    // after the down time. For example, down at 5000 and up at 6200 gives 1200,
                    // which passes.
                    long duration = SystemClock.uptimeMillis() - e.event.getDownTime();
                    return (duration > 1000);
                })
                .map(new MvpUpdateAction(this));
    }

    public void setBusy(boolean b) {
        isBusy = b;
    }

    public void setOff(){ Log.d(TAG, "off!"); }
    public void setOn(){ Log.d(TAG, "on!"); }

    private TouchButton acknowledgeEvent(TouchEventView.TouchEvent event) {
        return this;
    }

    private TouchButton finishEvent(TouchEventView.TouchEvent event) {
        return this;
    }

    public TouchButton acknowledgeTouch(TouchEventView.TouchEvent event) {
        return acknowledgeEvent(event);
    }

    public TouchButton finishTouch(TouchEventView.TouchEvent event) {
        return finishEvent(event);
    }
}
