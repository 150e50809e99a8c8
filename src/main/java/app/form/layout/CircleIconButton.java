/*
 * A caption button shown as a 40dp square with centered content and a big colored material icon
 * style. Its caption drops to half opacity while pressed and returns to full when released.
 */
package app.form.layout;

import android.content.Context;

import com.facebook.yoga.YogaJustify;

public class CircleIconButton extends CaptionButton {

  public CircleIconButton(Context context) {
    super(context);
    applyCaptionStyles("label.iconMaterial.bigIcon.colored");
  }

  @Override
  public void onAttachToLayout() {
    super.onAttachToLayout();
    layout.setWidth(DisplayUtils.dpToPxInt(40));
    layout.setHeight(DisplayUtils.dpToPxInt(40));
    layout.setJustifyContent(YogaJustify.CENTER);
  }
  
  @Override
  public void onDown() {
      captionLbl.view.setAlpha(0.5f);
  }
 
  @Override
  public void onUp() {
      captionLbl.view.setAlpha(1f);
  }

}
