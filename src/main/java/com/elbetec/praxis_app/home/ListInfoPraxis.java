/*
 * List entry for the single praxis cell on the home list, tied weakly to its PraxisFragment. It
 * registers each cell it creates with the fragment, so later account messages can reach the cell.
 * It also keeps the cell's open state in the fragment, so the state outlives the entry objects
 * that each list rebuild replaces.
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.home.views.PraxisCell;

import java.lang.ref.WeakReference;

public class ListInfoPraxis extends ListInfo {
  public WeakReference<PraxisFragment> wFragment;
  private static final String TAG = "News";
  /**
   * Ensures reloadDoctor runs on the first setupView of this entry only. Because the fragment
   * builds a new entry on every update, each rebuild triggers one reload.
   */
  private Boolean isDoctorSet = false;

  public ListInfoPraxis() {
    type = "praxis";
    recyclableId = 1005001;
  }

  @Override
  public View createView(ViewGroup parent) {
    PraxisCell ret = new PraxisCell(parent.getContext());
    if (wFragment != null) {
      wFragment.get().wCells.add(new WeakReference<>(ret));
    }
    return ret;
  }

  /**
   * Without a fragment the cell is reported closed.
   */
  public Boolean getOpen() {
    if (wFragment != null)
      return wFragment.get().praxisCellOpen;
    else
      return false;
  }

  public void setOpen(Boolean open) {
    if (wFragment != null) {
      wFragment.get().praxisCellOpen = open;
    }
  }

  @Override
  public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
    PraxisCell cell = (PraxisCell) view;
    // The cell gets a weak back-reference, so it does not keep this entry alive.
    cell.listInfo = new WeakReference<>(this);
    if (wFragment != null) {
      cell.open = getOpen();
    }
    if (!isDoctorSet) {
      cell.reloadDoctor();
      isDoctorSet = true;
    }
  }
}
