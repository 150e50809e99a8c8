/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

/**
 * A flexbox node: style setters, children and the computed layout. Sizes are in pixels, percent
 * values run from 0 to 100.
 */
public abstract class YogaNode {

  public abstract void addChildAt(YogaNode child, int i);

  public abstract YogaNode removeChildAt(int i);

  public abstract int indexOf(YogaNode child);

  public abstract YogaNode getChildAt(int i);

  public abstract int getChildCount();

  public abstract YogaNode getOwner();

  /** The same as {@link #getOwner()}, under its older name. */
  public abstract YogaNode getParent();

  public abstract void calculateLayout(float width, float height);

  public abstract void dirty();

  public abstract boolean isMeasureDefined();

  public abstract void setMeasureFunction(YogaMeasureFunction measureFunction);

  public abstract float getLayoutX();

  public abstract float getLayoutY();

  public abstract float getLayoutWidth();

  public abstract float getLayoutHeight();

  public abstract float getLayoutMargin(YogaEdge edge);

  public abstract void setFlexDirection(YogaFlexDirection flexDirection);

  public abstract void setJustifyContent(YogaJustify justifyContent);

  public abstract void setAlignItems(YogaAlign alignItems);

  public abstract void setAlignSelf(YogaAlign alignSelf);

  public abstract void setAlignContent(YogaAlign alignContent);

  public abstract void setPositionType(YogaPositionType positionType);

  public abstract void setOverflow(YogaOverflow overflow);

  public abstract YogaDisplay getDisplay();

  public abstract void setDisplay(YogaDisplay display);

  public abstract void setFlex(float flex);

  public abstract void setFlexGrow(float flexGrow);

  public abstract void setFlexShrink(float flexShrink);

  public abstract void setMargin(YogaEdge edge, float margin);

  public abstract void setPadding(YogaEdge edge, float padding);

  public abstract void setPosition(YogaEdge edge, float position);

  public abstract void setPositionPercent(YogaEdge edge, float percent);

  public abstract void setWidth(float width);

  public abstract void setWidthPercent(float percent);

  public abstract void setMinWidth(float minWidth);

  public abstract void setMaxWidth(float maxWidth);

  public abstract void setMaxWidthPercent(float percent);

  public abstract void setHeight(float height);

  public abstract void setHeightAuto();

  public abstract void setMinHeight(float minHeight);

  public abstract void setAspectRatio(float aspectRatio);
}
