/*
 * An RxJava function that passes each touch event to its button's finishTouch and then emits the
 * button itself as the mapped value.
 */
package app.form.layout;

import app.touch.TouchEventView;

import io.reactivex.rxjava3.functions.Function;

public final class MvpUpdateAction implements Function {

  public final TouchButton target;

  public MvpUpdateAction(TouchButton target) {
    this.target = target;
  }

  @Override
  public final Object apply(Object touchEvent) {
    TouchButton target = this.target;
    // touchEvent must be a TouchEventView.TouchEvent, otherwise the cast throws.
    target.finishTouch((TouchEventView.TouchEvent) touchEvent);
    return target;
  }

}
