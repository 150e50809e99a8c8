/*
 * Draws the figure from the homoDots.svg asset and turns taps into changes to a set of location
 * ids. Each path has a type. "shape" paths are a plain fill. "button" paths are filled in the
 * checked or unchecked colour by whether their "val" id is in the set. "link" paths for the hands
 * and feet are coloured by RheumaRouter's checks on the set. A tap on a button toggles its id; a
 * tap on a link opens the hand or foot screen with the current set as JSON, and its result returns
 * through HomoDotsActivity.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGView;
import com.richpath.util.PathUtils;

import app.form.layout.DisplayUtils;

import java.util.HashSet;
import java.util.Set;

public class HomoDotsView extends SVGView {
  /**
   * HomoDotsControl.setField replaces this with the field's set; taps then change it in place.
   */
  public Set<String> values = new HashSet<>();
  /**
   * Reused for every path; style and colour are set again per path because buttons and links leave
   * it in stroke mode.
   */
  private Paint p = new Paint();

  public HomoDotsView(Context ctx)
  {
    super(ctx,"homoDots.svg");
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Paths are scaled from the 263-unit drawing width to the view width, so a 526 px wide view
    // gives a scale of 2.
    float sc = this.getWidth() / 263f;

    this.p.setColor(Color.BLACK);
    this.p.setStrokeWidth(3);
    this.p.setStyle(Paint.Style.FILL);
    this.p.setAntiAlias(true);


      for (SVGPath svgpath : this.paths) {
        // Scale is reapplied on every draw, so a new view width takes effect on the next redraw.
        svgpath.path.setScaleY(sc);
        svgpath.path.setScaleX(sc);

        this.p.setStyle(Paint.Style.FILL);
        if (svgpath.type.equals("shape")) {
          this.p.setColor(RheumaRouter.shapeColor);
          canvas.drawPath(svgpath.path, this.p);
        }
        else if (svgpath.type.equals("button")) {
          String id = svgpath.properties.get("val");
          if (this.values.contains(id)) {
            this.p.setColor(RheumaRouter.checkedColor);
          } else {
            this.p.setColor(RheumaRouter.uncheckedColor);
          }
          // Each button is filled first, then outlined in the line colour with a stroke width
          // taken from the display density.
          canvas.drawPath(svgpath.path, this.p);
          this.p.setStyle(Paint.Style.STROKE);
          this.p.setColor(RheumaRouter.lineColor);
          this.p.setStrokeWidth(DisplayUtils.getDensityScale());
          canvas.drawPath(svgpath.path, this.p);
        }
        else if (svgpath.type.equals("link")) {
          String id = svgpath.properties.get("val");
          // A link starts in the unchecked colour and turns checked only when RheumaRouter's check
          // for its limb is true; any id other than the four stays unchecked.
          this.p.setColor(RheumaRouter.uncheckedColor);
          if (id.equals("rh")&&(RheumaRouter.hasRightHand(this.values))) {
            this.p.setColor(RheumaRouter.checkedColor);
          }
          if (id.equals("lh")&&(RheumaRouter.hasLeftHand(this.values))) {
            this.p.setColor(RheumaRouter.checkedColor);
          }
          if (id.equals("lf")&&(RheumaRouter.hasLeftFoot(this.values))) {
            this.p.setColor(RheumaRouter.checkedColor);
          }
          if (id.equals("rf")&&(RheumaRouter.hasRightFoot(this.values))) {
            this.p.setColor(RheumaRouter.checkedColor);
          }
          canvas.drawPath(svgpath.path, this.p);
          this.p.setStyle(Paint.Style.STROKE);
          this.p.setColor(RheumaRouter.lineColor);
          this.p.setStrokeWidth(DisplayUtils.getDensityScale());
          canvas.drawPath(svgpath.path, this.p);
        }
      }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Only the finger lift acts on a tap; earlier events in the gesture are passed over here.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // performClick keeps standard click and accessibility handling in step with this custom
      // touch handling.
      this.performClick();
      for (com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath svgpath : this.paths) {
        // detect button clicks

        if (svgpath.type.equals("button")) {
          // Paths are checked in list order and the first hit button or link handles the tap, so
          // where paths overlap the earlier one wins.
          if (PathUtils.isTouched(svgpath.path, event.getX(), event.getY())) {
            String id = svgpath.properties.get("val");
            // Toggle: a checked id is removed, any other is added; the redraw shows the new
            // colour.
            if (this.values.contains(id)) {
              this.values.remove(id);
            } else {

              this.values.add(id);
            }
            this.invalidate();

            return true;
          }
        }
        // detect link clicks
        else if (svgpath.type.equals("link")) {
          if (PathUtils.isTouched(svgpath.path, event.getX(), event.getY())) {
            String target = svgpath.properties.get("val");
            Log.d("HOMODOTS", "link clicked: " + target);
            Intent intent = null;
            Gson g = new Gson();

            // The whole current set goes to the detail screen, not only that limb's ids.
            String valuesJSON = g.toJson(this.values);
            // "rh" opens the hand unmirrored, "lh" the hand mirrored, "rf" the foot unmirrored and
            // "lf" the foot mirrored; any other target starts nothing but still consumes the tap.
            if (target.equals("rh")) {
              intent = new Intent(this.getContext(), RheumaHandActivity.class);

              intent.putExtra("values", valuesJSON);
              intent.putExtra("mirrored", false);

            } else if (target.equals("lh")) {
              intent = new Intent(this.getContext(), RheumaHandActivity.class);

              intent.putExtra("values", valuesJSON);
              intent.putExtra("mirrored", true);

            } else if (target.equals("lf")) {
              intent = new Intent(this.getContext(), RheumaFootActivity.class);

              intent.putExtra("values", valuesJSON);
              intent.putExtra("mirrored", true);

            } else if (target.equals("rf")) {
              intent = new Intent(this.getContext(), RheumaFootActivity.class);

              intent.putExtra("values", valuesJSON);
              intent.putExtra("mirrored", false);

            }
            if (intent != null) {
              // Request code 1 is the only one HomoDotsActivity.onActivityResult accepts, and the
              // cast needs this view's context to be a HomoDotsActivity.
              Log.d("HOMODOTS", "starting from activity: " + this.getContext().getClass().getName());
              ((HomoDotsActivity) this.getContext()).startActivityForResult(intent, 1);
            }

            return true;
          }
        }
      }
    } // on action_up
    // Every event is reported as handled, so the view keeps getting the gesture through to
    // ACTION_UP.
    return true;
  }
}
