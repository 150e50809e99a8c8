/*
 * Draws a foot from homoFoot.svg with tappable location buttons and toggles their ids in a set.
 * When mirrored, every path is flipped horizontally and shifted by the view width, and buttons
 * read their id from "val_m" instead of "val", so one drawing serves both feet with separate ids.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGView;
import com.richpath.util.PathUtils;

import app.form.layout.DisplayUtils;

import java.util.HashSet;
import java.util.Set;

public class RheumaFootView extends SVGView {
  public Set<String> values = new HashSet<>();
  private Paint p = new Paint();
  public boolean mirrored = false;

  public RheumaFootView(Context ctx)
  {
    super(ctx,"homoFoot.svg");
  }

  /**
   * Lets a subclass reuse this drawing and touch logic with another asset.
   */
  protected RheumaFootView(Context ctx, String assetFile)
  {
    super(ctx, assetFile);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The drawing is 288 units wide, so a 576 px wide view gives a scale of 2.
    float sc = this.getWidth() / 288f;

    this.p.setColor(Color.BLACK);
    this.p.setStrokeWidth(DisplayUtils.getDensityScale());
    this.p.setStyle(Paint.Style.FILL);
    this.p.setAntiAlias(true);


    for (SVGPath svgpath : this.paths) {
      // mirror horizontally and shift back into view
      if (this.mirrored) {
        svgpath.path.setScaleX(-sc);
        svgpath.path.setTranslationX(this.getWidth());
      }
      else {
        svgpath.path.setScaleX(sc);
      }
      svgpath.path.setScaleY(sc);


      if (svgpath.type.equals("shape")) {
        this.p.setColor(RheumaRouter.shapeColor);
        canvas.drawPath(svgpath.path, this.p);
      } else if (svgpath.type.equals("button")) {
        // Drawing and touch handling pick the id property the same way, so the colour shown
        // matches the id toggled.
        String valtype = "val";
        if (mirrored) {
          valtype = "val_m";
        }
        this.p.setStyle(Paint.Style.FILL);
        String id = svgpath.properties.get(valtype);
        if (this.values.contains(id)) {
          this.p.setColor(RheumaRouter.checkedColor);
        } else {
          this.p.setColor(RheumaRouter.uncheckedColor);
        }

        canvas.drawPath(svgpath.path, this.p);
        this.p.setStyle(Paint.Style.STROKE);
        this.p.setColor(RheumaRouter.lineColor);
        // The outline uses the density-based stroke width set before the loop.
        canvas.drawPath(svgpath.path, this.p);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Only the finger lift toggles; the first button hit in path order wins and the loop stops
    // there.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      this.performClick();
      String valtype = "val";
      if (mirrored) {
        valtype = "val_m";
      }
      for (SVGPath svgpath : this.paths) {
        if (!svgpath.type.equals("button")) {
          continue;
        }
        if (PathUtils.isTouched(svgpath.path, event.getX(), event.getY())) {
          String id = svgpath.properties.get(valtype);
          if (this.values.contains(id)) {
            this.values.remove(id);
          } else {

            this.values.add(id);
          }
          this.invalidate();

          break;
        }
      }
    }
    // Every event is reported as handled, so the gesture reaches ACTION_UP.
    return true;
  }
}
