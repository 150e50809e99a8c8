/*
 * Stand-in for Yoga's Java binding (com.facebook.yoga), whose native library is built for
 * Android only. The layout work is done by LWJGL's Yoga (org.lwjgl.util.yoga.Yoga).
 */
package com.facebook.yoga;

import static org.lwjgl.util.yoga.Yoga.*;

import org.lwjgl.util.yoga.YGMeasureFunc;

import java.lang.ref.Cleaner;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a native YGNode. Children and owner are kept on the Java side as well, so that the Java
 * objects can be handed back.
 */
public abstract class YogaNodeJNIBase extends YogaNode {

  private static final Cleaner CLEANER = Cleaner.create();

  /** Nodes that have a measure function, by native handle; weak, so they can still be freed. */
  private static final Map<Long, WeakReference<YogaNodeJNIBase>> MEASURED =
      new ConcurrentHashMap<>();

  /** A measure function's failure, thrown again once the native layout pass has returned. */
  private static RuntimeException measureError;

  /** The one native measure callback; it hands each call to the Java node's function. */
  private static final YGMeasureFunc MEASURE = YGMeasureFunc.create(
      (handle, width, widthMode, height, heightMode, size) -> {
        WeakReference<YogaNodeJNIBase> ref = MEASURED.get(handle);
        YogaNodeJNIBase node = ref == null ? null : ref.get();
        size.set(0, 0);
        if (node == null || node.measureFunction == null || measureError != null) {
          return;
        }
        try {
          long output = node.measureFunction.measure(node, width,
              YogaMeasureMode.fromInt(widthMode), height, YogaMeasureMode.fromInt(heightMode));
          size.set(Math.max(0, YogaMeasureOutput.getWidth(output)),
              Math.max(0, YogaMeasureOutput.getHeight(output)));
        } catch (RuntimeException e) {
          measureError = e;
        }
      });

  private final long handle;
  private final List<YogaNodeJNIBase> yogaChildren = new ArrayList<>();
  private YogaNodeJNIBase owner;
  private YogaMeasureFunction measureFunction;

  protected YogaNodeJNIBase() {
    long h = YGNodeNew();
    handle = h;
    CLEANER.register(this, () -> {
      MEASURED.remove(h);
      YGNodeFinalize(h);
    });
  }

  @Override
  public void addChildAt(YogaNode child, int i) {
    YogaNodeJNIBase node = (YogaNodeJNIBase) child;
    if (node.owner != null) {
      throw new IllegalStateException("Child already has an owner, it must be removed first.");
    }
    if (measureFunction != null) {
      throw new IllegalStateException("Nodes with measure functions cannot have children.");
    }
    yogaChildren.add(i, node);
    node.owner = this;
    YGNodeInsertChild(handle, node.handle, i);
  }

  @Override
  public YogaNodeJNIBase removeChildAt(int i) {
    YogaNodeJNIBase node = yogaChildren.remove(i);
    node.owner = null;
    YGNodeRemoveChild(handle, node.handle);
    return node;
  }

  @Override
  public int indexOf(YogaNode child) {
    return yogaChildren.indexOf(child);
  }

  @Override
  public YogaNodeJNIBase getChildAt(int i) {
    return yogaChildren.get(i);
  }

  @Override
  public int getChildCount() {
    return yogaChildren.size();
  }

  @Override
  public YogaNodeJNIBase getOwner() {
    return owner;
  }

  @Override
  public YogaNodeJNIBase getParent() {
    return getOwner();
  }

  /**
   * Lays out this node and its subtree as a root in the given space; NaN leaves a side unbounded.
   */
  @Override
  public void calculateLayout(float width, float height) {
    measureError = null;
    YGNodeCalculateLayout(handle, width, height, YGDirectionLTR);
    RuntimeException error = measureError;
    measureError = null;
    if (error != null) {
      throw error;
    }
  }

  /**
   * Marks a measured node for measuring again. A node without a measure function is dirtied by
   * Yoga itself whenever its style or children change, so there is nothing to do for it.
   */
  @Override
  public void dirty() {
    // In this stub, dirty() on a node without a measure function is ignored. Yoga's own Android
    // binding passes every dirty() call to the native node, which fails an assertion unless the
    // node is a leaf with a measure function.
    if (measureFunction != null) {
      YGNodeMarkDirty(handle);
    }
  }

  @Override
  public boolean isMeasureDefined() {
    return measureFunction != null;
  }

  @Override
  public void setMeasureFunction(YogaMeasureFunction measureFunction) {
    if (measureFunction != null && !yogaChildren.isEmpty()) {
      throw new IllegalStateException("Nodes with children cannot have a measure function.");
    }
    this.measureFunction = measureFunction;
    if (measureFunction != null) {
      MEASURED.put(handle, new WeakReference<>(this));
      YGNodeSetMeasureFunc(handle, MEASURE);
    } else {
      MEASURED.remove(handle);
      YGNodeSetMeasureFunc(handle, null);
    }
  }

  @Override
  public float getLayoutX() {
    return YGNodeLayoutGetLeft(handle);
  }

  @Override
  public float getLayoutY() {
    return YGNodeLayoutGetTop(handle);
  }

  @Override
  public float getLayoutWidth() {
    return YGNodeLayoutGetWidth(handle);
  }

  @Override
  public float getLayoutHeight() {
    return YGNodeLayoutGetHeight(handle);
  }

  @Override
  public float getLayoutMargin(YogaEdge edge) {
    return YGNodeLayoutGetMargin(handle, edge.intValue());
  }

  @Override
  public void setFlexDirection(YogaFlexDirection flexDirection) {
    YGNodeStyleSetFlexDirection(handle, flexDirection.intValue());
  }

  @Override
  public void setJustifyContent(YogaJustify justifyContent) {
    YGNodeStyleSetJustifyContent(handle, justifyContent.intValue());
  }

  @Override
  public void setAlignItems(YogaAlign alignItems) {
    YGNodeStyleSetAlignItems(handle, alignItems.intValue());
  }

  @Override
  public void setAlignSelf(YogaAlign alignSelf) {
    YGNodeStyleSetAlignSelf(handle, alignSelf.intValue());
  }

  @Override
  public void setAlignContent(YogaAlign alignContent) {
    YGNodeStyleSetAlignContent(handle, alignContent.intValue());
  }

  @Override
  public void setPositionType(YogaPositionType positionType) {
    YGNodeStyleSetPositionType(handle, positionType.intValue());
  }

  @Override
  public void setOverflow(YogaOverflow overflow) {
    YGNodeStyleSetOverflow(handle, overflow.intValue());
  }

  @Override
  public YogaDisplay getDisplay() {
    return YogaDisplay.fromInt(YGNodeStyleGetDisplay(handle));
  }

  @Override
  public void setDisplay(YogaDisplay display) {
    YGNodeStyleSetDisplay(handle, display.intValue());
  }

  @Override
  public void setFlex(float flex) {
    YGNodeStyleSetFlex(handle, flex);
  }

  @Override
  public void setFlexGrow(float flexGrow) {
    YGNodeStyleSetFlexGrow(handle, flexGrow);
  }

  @Override
  public void setFlexShrink(float flexShrink) {
    YGNodeStyleSetFlexShrink(handle, flexShrink);
  }

  @Override
  public void setMargin(YogaEdge edge, float margin) {
    YGNodeStyleSetMargin(handle, edge.intValue(), margin);
  }

  @Override
  public void setPadding(YogaEdge edge, float padding) {
    YGNodeStyleSetPadding(handle, edge.intValue(), padding);
  }

  @Override
  public void setPosition(YogaEdge edge, float position) {
    YGNodeStyleSetPosition(handle, edge.intValue(), position);
  }

  @Override
  public void setPositionPercent(YogaEdge edge, float percent) {
    YGNodeStyleSetPositionPercent(handle, edge.intValue(), percent);
  }

  @Override
  public void setWidth(float width) {
    YGNodeStyleSetWidth(handle, width);
  }

  @Override
  public void setWidthPercent(float percent) {
    YGNodeStyleSetWidthPercent(handle, percent);
  }

  @Override
  public void setMinWidth(float minWidth) {
    YGNodeStyleSetMinWidth(handle, minWidth);
  }

  @Override
  public void setMaxWidth(float maxWidth) {
    YGNodeStyleSetMaxWidth(handle, maxWidth);
  }

  @Override
  public void setMaxWidthPercent(float percent) {
    YGNodeStyleSetMaxWidthPercent(handle, percent);
  }

  @Override
  public void setHeight(float height) {
    YGNodeStyleSetHeight(handle, height);
  }

  @Override
  public void setHeightAuto() {
    YGNodeStyleSetHeightAuto(handle);
  }

  @Override
  public void setMinHeight(float minHeight) {
    YGNodeStyleSetMinHeight(handle, minHeight);
  }

  @Override
  public void setAspectRatio(float aspectRatio) {
    YGNodeStyleSetAspectRatio(handle, aspectRatio);
  }
}
