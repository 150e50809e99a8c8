/*
 * Base renderer: renderForm concatenates the layout rows that renderFieldset produces for each
 * fieldset in form order, and subclasses supply renderFieldset. Rendered layouts that implement
 * ErrorMarkable or VisibilityAware receive error and visibility updates, and after error changes
 * the root view re-applies layout to its children. The root view is held weakly, so getRootView
 * may return null.
 */
package app.form;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaNodeJNIBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FormRenderer {
	protected WeakReference<app.form.layout.LayoutNode> rootView;
	protected List<app.form.layout.LayoutNode> renderedLayouts = new ArrayList<app.form.layout.LayoutNode>();
	
	public static interface ErrorMarkable {
		public void markErrors();
		public void clearErrrors();
	}
	
	public static interface VisibilityAware {
		public void applyFieldsVisibility();
	}
	
	public void applyFieldsVisibility() {
		// Called from Fieldset.updateVisibility after a disabled flag changes; layouts without
		// VisibilityAware are skipped.
		for(app.form.layout.LayoutNode l : this.renderedLayouts) {
			if(l instanceof app.form.FormRenderer.VisibilityAware) {
				((app.form.FormRenderer.VisibilityAware) l).applyFieldsVisibility();
			}
		}
	}
	
	public void clearErrors() {
		for(app.form.layout.LayoutNode l : this.renderedLayouts) {
			if(l instanceof app.form.FormRenderer.ErrorMarkable) {
				((app.form.FormRenderer.ErrorMarkable) l).clearErrrors();
			}
		}
		
		// Re-applying layout from the root lets views resize after their error display changed;
		// without a root view this step is skipped.
		app.form.layout.LayoutNode root = this.getRootView();
		if(root != null) {
			root.applyToChildren();
		}
	}
	
	// Re-applies layout through the owner of the first rendered layout.
	public void forceRedraw() {
		app.form.layout.LayoutNode lastLayout = null;
		// Only the first rendered layout is used; the loop breaks at once, and an empty list does
		// nothing.
		for(app.form.layout.LayoutNode l : this.renderedLayouts) {
			lastLayout = l;
			break;
		}
		
		if(lastLayout != null) {
			YogaNodeJNIBase owner = lastLayout.getOwner();
			// Layout is re-applied only when that layout's Yoga owner is itself a LayoutNode.
			if(owner instanceof app.form.layout.LayoutNode) {
				Log.d("frm:","applying to children");
				((app.form.layout.LayoutNode) owner).applyToChildren();
			}
		}
	}
	
	public void applyFields(boolean ignoreOptional, boolean onlyOptional) {
	}
	
	public app.form.layout.LayoutNode getRootView() {
		return (this.rootView != null ? this.rootView.get() : null);
	}

	public void markErrors() {
		this.markErrors(true);
	}
	
	@Deprecated
	public app.form.layout.LayoutNode createFormLayouts(app.form.Form2 form,Context ctx) {
		return null;
	}

	public List<app.form.layout.LayoutNode> renderForm(app.form.Form2 form, Context ctx) {
        List<app.form.layout.LayoutNode> rows = new ArrayList<app.form.layout.LayoutNode>();
        for (app.form.Fieldset f : form.getFieldsets()) {
            rows.addAll(this.renderFieldset(f, ctx));
        }
        return rows;
    }

	// Implemented by concrete renderers.
	public List<app.form.layout.LayoutNode> renderFieldset(app.form.Fieldset fieldset, Context ctx) {
		// throw null raises a NullPointerException, so a subclass must override this before
		// renderForm is used.
		throw null;
    }

    public List<app.form.layout.LayoutNode> renderGroup(FieldGroup g, Context ctx) {
	    return new ArrayList<>();
    }

	public void setRootView(app.form.layout.LayoutNode node) {
		this.rootView = new WeakReference<app.form.layout.LayoutNode>(node);
	}

	public void markErrors(boolean attachToRoot) {
		for(app.form.layout.LayoutNode l : this.renderedLayouts) {
			if(l instanceof app.form.FormRenderer.ErrorMarkable) {
				((app.form.FormRenderer.ErrorMarkable) l).markErrors();
			}
		}
		
		app.form.layout.LayoutNode root = this.getRootView();
		if(root != null) {
			root.applyToChildren();
		}
	}
}
