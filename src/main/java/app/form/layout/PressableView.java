/*
 * A layout host that handles its own touch gestures and reports a click when the finger is lifted
 * while still over the view. onDown and onUp are hooks that subclasses override for press
 * feedback; they fire on press, release, cancel and each crossing of the view's edge. A click goes
 * both to any registered click listener and to the subject returned by onClick.
 */
package app.form.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import io.reactivex.rxjava3.subjects.PublishSubject;

public class PressableView extends LayoutHost {

  private PublishSubject<PressableView> subject;
  private Rect rect;
  private Boolean isInside = false;
  private static final String TAG = "Theme";

  public PressableView(Context context) {
    super(context);
  }

  /**
   * Creates the subject on the first call; clicks are published to it only after someone has
   * called this.
   */
  public PublishSubject<PressableView> onClick() {
    if (subject == null) {
      synchronized (PressableView.this) {
        if (subject == null) {
          subject = PublishSubject.create();
        }
      }
    }
    return subject;
  }

  public void onDown() {
    Log.d(TAG, "onDown");
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    if (action == MotionEvent.ACTION_DOWN) {
      isInside = true;
      onDown();
      // The view's bounds in parent coordinates are saved at press time for the move test below.
      rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
    } else if (action == MotionEvent.ACTION_UP) {
      onUp();
      if (isInside) {
        if (hasOnClickListeners()) {
          callOnClick();
        }
        if (subject != null) {
          subject.onNext(this);
        }
      }
    } else if (action == MotionEvent.ACTION_CANCEL) {
      isInside = false;
      onUp();
    } else if (action == MotionEvent.ACTION_MOVE) {
      // Event coordinates are local to the view, so adding getLeft and getTop puts them in the
      // same parent coordinates as rect. Crossing the edge fires onUp or onDown once per crossing.
      if (rect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())) {
        if (!isInside) {
          onDown();
        }
        isInside = true;
      } else {
        if (isInside) {
          onUp();
        }
        isInside = false;
      }
    }
    // Returning true consumes every event, so the move, up and cancel events that follow a down
    // keep arriving here.
    return true;
  }

  public void onUp() {
    Log.d(TAG, "onUp");
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

}
