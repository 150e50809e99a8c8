/*
 * A list row for one news item: a column with the date above the title, and a square thumbnail to
 * the right of it. The constructor builds the layout tree once inside the inherited contLo.
 * setNews fills in the item's values each time it is called. When the item has no image url it
 * hides the thumbnail node; otherwise it loads the image with Glide, using the app logo as the
 * error and fallback drawable.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.Locale;

public class NewsCell extends CellWithMargin {

   private TextLabel dateLabel;
   private TextLabel captionLabel;
   private ImageView image;
   private LayoutNode imageLo;

   public NewsCell(Context context) {
      super(context);

      contLo.setFlexDirection(YogaFlexDirection.ROW);
      contLo.setAlignItems(YogaAlign.FLEX_START);

      LayoutNode stackLo = new LayoutNode();
      contLo.appendChild(stackLo);
      // Flex 1 lets the text column take all the width left over beside the fixed-size image node.
      stackLo.setFlex(1);
      stackLo.setFlexDirection(YogaFlexDirection.COLUMN);
      stackLo.setAlignItems(YogaAlign.STRETCH);

      dateLabel = new TextLabel(context);
      stackLo.appendChild(dateLabel);
      // The negative top margin pulls the date up toward the top edge of the row.
      dateLabel.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(-4));
      dateLabel.applyStyles("label.date");

      captionLabel = new TextLabel(context);
      stackLo.appendChild(captionLabel);
      captionLabel.applyStyles("label.header2.black");

      image = new ImageView(context);
      imageLo = new LayoutNode(image);
      contLo.appendChild(imageLo);
      imageLo.setWidth(DisplayUtils.dpToPxInt(60));
      imageLo.setHeight(DisplayUtils.dpToPxInt(60));
      imageLo.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));

      // Center-crop fills the fixed square, cropping images that are not square.
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
   }

   public void setNews(ListInfoNews news) {

      // A null url and an empty url both count as no image.
      if (news.image == null || news.image.isEmpty()) {
         //if there is no image
         imageLo.setDisplay(YogaDisplay.NONE);
         imageLo.hide();
      } else {
         imageLo.setDisplay(YogaDisplay.FLEX);
         imageLo.show();
         Drawable ph = MyApplication.getAppContext().getResources().getDrawable(R.drawable.logo);

         // "" + turns the image value into a String for the load call; if the load fails, ph is
         // shown instead.
         try {
            ((RequestBuilder) ((RequestBuilder) Glide.with(MyApplication.getAppContext()).load("" + news.image).error(ph)).fallback(ph)).into(image);
         } catch (Exception ex) {
            //ignore error
         }
      }

      // Day, month and four-digit year, separated by dots, using the German locale.
      dateLabel.setLabelText(DateHelper.format(news.date, "dd.MM.yyyy", Locale.GERMANY, null));
      // Titles may hold HTML: tags are stripped and entities decoded, so "A &amp; B" becomes "A &
      // B".
      captionLabel.setLabelText(Html.fromHtml(news.title).toString());
      captionLabel.dirty(); // ensure measurement
   }
}
