/*
 * Turns raw touches on this view into TouchEvent objects published on an RxJava subject, reporting
 * down, move, up, cancel and long press. A DOWN records the view's bounds and schedules a timer.
 * Moves test the touch against those bounds to keep pressed current. UP cancels the timer and
 * reports LONG if the timer fired, else UP. Subscribers see only the events emitted after they
 * subscribe.
 */
package app.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.form.layout.LayoutHost;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class TouchEventView extends LayoutHost
{
    /**
     * Set on each DOWN in parent coordinates; null until the first DOWN.
     */
    protected Rect bounds;
    protected boolean pressed = false;
    private int downX = 0;
    private int downY = 0;
    private final PublishSubject<TouchEvent> subject = PublishSubject.create();

    private boolean longPressed = false;

    final Handler handler = new Handler();
    /**
     * Only sets a flag when the long-press timeout passes; the LONG event is sent later, on UP.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run()
        {
            longPressed = true;
        }
    };

    public TouchEventView(Context context) {
        super(context);
    }

    public static enum TouchAction{
        DOWN,UP,MOVE,CANCEL,LONG
    }
    public static class TouchEvent{
        public boolean inside;
        public int touchX;
        public int touchY;
        public TouchAction action;
        public MotionEvent event;
    }

    public PublishSubject<TouchEvent> getSubject(){
        return subject;
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // getAction keeps the pointer index bits, so secondary pointer actions match none of the
        // branches and are simply consumed.
        final int action = motionEvent.getAction();

        final TouchEvent event = new TouchEvent();
        event.touchX = (int)motionEvent.getX();
        event.touchY = (int)motionEvent.getY();
        event.event = motionEvent;

        if (action == MotionEvent.ACTION_DOWN)
        {
            handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());

            pressed = true;
            event.inside = true;
            // On MOVE, local x and y are offset by getLeft and getTop to compare against these
            // parent-relative bounds: with left at 100, an x of 30 checks 130.
            bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
            downX = event.touchX;
            downY = event.touchY;
            event.action = TouchAction.DOWN;
            subject.onNext(event);

        }else if (action == MotionEvent.ACTION_MOVE)
        {
            // check if still inside the view's bounds while moving
            pressed = bounds.contains(getLeft() + (int) motionEvent.getX(), getTop() + (int) motionEvent.getY());
            event.inside = pressed;
            event.action = TouchAction.MOVE;
            subject.onNext(event);

        }else if (action == MotionEvent.ACTION_UP)
        {
            handler.removeCallbacks(longPressRunnable);

            // pressed holds the last MOVE result, so inside tells whether the finger ended over
            // the view.
            if (longPressed)
            {
                longPressed = false;
                event.inside = pressed;
                event.action = TouchAction.LONG;
                subject.onNext(event);
                return true;
            } else
            {
                event.inside = pressed;
                event.action = TouchAction.UP;
                subject.onNext(event);
                return true;
            }
        }else if (action == MotionEvent.ACTION_CANCEL)
        {
            handler.removeCallbacks(longPressRunnable);
            longPressed = false;
            pressed = false;
            event.inside = false;
            event.action = TouchAction.CANCEL;
            subject.onNext(event);
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

}
