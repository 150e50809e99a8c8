/*
 * An RxJava function that passes each incoming touch event to its button's acknowledgeTouch and
 * emits that same button, so a stream of touch events maps to the button.
 */
package app.form.layout;

import app.touch.TouchEventView;

import io.reactivex.rxjava3.functions.Function;

public final class MvpRefreshAction implements Function {

  public final TouchButton target;

  public MvpRefreshAction(TouchButton target) {
    this.target = target;
  }

  @Override
  public final Object apply(Object touchEvent) {
    TouchButton target = this.target;
    // touchEvent must be a TouchEventView.TouchEvent, otherwise the cast throws ClassCastException.
    target.acknowledgeTouch((TouchEventView.TouchEvent) touchEvent);
    return target;
  }

}
