/*
 * Shows a settings tab as one list whose rows come from ServiceListItem objects created by class
 * name. onCreateView builds the ListView and its adapter, then subscribes to the account stream
 * and to app messages of type "account". Each account emission calls update, which rebuilds the
 * grouped rows for that account and hands them to the adapter. Row clicks and long clicks go to
 * the ServiceListItem that supplied the row. Both subscriptions share one CompositeDisposable,
 * which is cleared in onDestroyView, and update relies on the adapter that onCreateView creates.
 */
package com.elbetec.praxis_app.settings.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import app.form.layout.LayoutNode;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends TabFragment
{

  private static final String TAG = "Settings";
  /**
   * Only read here: handleAccountMessage dismisses it, when it is not null and is showing, before
   * reporting a failed account deletion.
   */
  public ProgressDialog progress = null;
  /**
   * Holds both stream subscriptions made in onCreateView; clearing it in onDestroyView stops
   * callbacks into a destroyed view.
   */
  private CompositeDisposable compositeDisposable = new CompositeDisposable();
  /**
   * Null until onCreateView runs, so update and both click handlers depend on the view having been
   * created.
   */
  private ListAdapter adapter = null;

  public SettingsFragment()
  {
    super();
    tag = "settings";
  }


  /**
   * The clicked position maps to an adapter row. A null row or one not marked clickable is
   * ignored; otherwise the row's own ServiceListItem handles the click, with this fragment passed
   * in.
   */
  private void handleItemClick(AdapterView adapter, View view, int i, long l)
  {
    ListInfo item = this.adapter.getListItem(i);
    if (item == null || !item.isClickable) {
      return;
    }
    item.getServiceListItem().onItemClick(this, item);
  }

  /**
   * Returning true tells the ListView the long click was consumed; returning false for missing or
   * non-long-clickable rows lets default handling continue.
   */
  private boolean handleItemLongClick(AdapterView adapter, View view, int i, long l){
    ListInfo item = this.adapter.getListItem(i);
    if(item == null || !item.isLongClickable) return false;
    item.getServiceListItem().onItemLongClick(this, item);
    return true;
  }

  private void onAccountChanged(Account a){
    update(a);
  }

  /**
   * Reacts only to "cannot_delete_account": it closes any showing progress dialog, then shows an
   * alert with the event description, or the localized "error_deleteAccount" text when the
   * description is null or empty.
   */
  private void handleAccountMessage(AppMessageEvent e){
    if(e.message.equals("cannot_delete_account")){
      if(this.progress != null && this.progress.isShowing()){
        this.progress.dismiss();
      }
       AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
       String msg = e.description;
       if(msg == null || msg.equals("")){
         msg = AppHelper.getString("error_deleteAccount");
       }
      builder.setMessage(msg);
      builder.setPositiveButton(AppHelper.getString("ok"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();

        }
      });
      builder.show();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


              // A bare ListView with no dividers, a transparent cache colour hint and an empty
              // StateListDrawable as selector, so rows draw no separators or selection highlight.
              ListView lv = new ListView(container.getContext());
              lv.setDividerHeight(0);
              lv.setDivider(null);
              lv.setCacheColorHint(0);
              lv.setSelector(new StateListDrawable());
              LayoutNode node = new LayoutNode(lv);
              this.adapter = new ListAdapter();
              lv.setAdapter(this.adapter);
              // The ListView's node sits under a root node, and the root's view is what the
              // fragment returns.
              LayoutNode rootNode = new LayoutNode(container.getContext());
              rootNode.appendChild(node);
              lv.setOnItemClickListener((adapter, view, i, l) -> handleItemClick(adapter, view, i, l));
              lv.setOnItemLongClickListener((adapter, view, i, l) -> handleItemLongClick(adapter, view ,i, l));
              // Each account emission rebuilds the list on the main thread; errors and completion
              // are ignored.
              Disposable accDisposable = ServiceLocator.getInstance().getService(AccountSource.class).getSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(acc -> onAccountChanged(acc), e -> {}, () -> {});
              compositeDisposable.add(accDisposable);


              // Only events whose type is "account" pass; handleAccountMessage then picks the ones
              // it handles.
              Disposable d = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject().observeOn(AndroidSchedulers.mainThread()).filter(e -> ((AppMessageEvent)e).type.equals("account")).subscribe(e -> handleAccountMessage(e), e -> {}, () -> {});
          compositeDisposable.add(d);
              return  rootNode.view;
  }

  @Override
  public void onStart() {

    super.onStart();
  }


  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // clear disposes both subscriptions but leaves the container usable, so a later onCreateView
    // can add new ones.
    compositeDisposable.clear();
    super.onDestroyView();
  }

  /**
   * Groups go into a LinkedHashMap, so they keep the order in which they first appear. The
   * space-separated "settings_items" string lists the entries. "patients" is dropped for role
   * "myself", and only one of "setPassword" or "changePassword" is kept, depending on
   * isPasswordSet. "logout" is always dropped. Each name becomes a class name; for example
   * "patients" gives "settings.activities.SettingsPatientsActivity".
   */
  public void update(Account a){
    Map<String, List<ListInfo>> mapz = new LinkedHashMap<>();

    String settingsItems = AppHelper.getString("settings_items");
    if(settingsItems != null) {
      List<String> listOfValues = new LinkedList<>(Arrays.asList(settingsItems.split("\\s+")));
      if (a.role.equals("myself")) listOfValues.remove("patients");
      if (a.isPasswordSet) {
        listOfValues.remove("setPassword");
      } else listOfValues.remove("changePassword");
      listOfValues.remove("logout");
      for(String className : listOfValues){

          String name = "Settings"+StringHelper.ucfirst(className);
          // A name that already contains a dot is used as it is, without the package prefix or the
          // "Activity" suffix.
          if(!name.contains(".")){
            name = "settings.activities."+name+"Activity";
          }
          // An instance that is not a ServiceListItem, is not allowed, or returns null rows adds
          // nothing.
          Object sli = Utils.newInstance(name);
          if(sli instanceof ServiceListItem){
            ServiceListItem sc = (ServiceListItem)sli;
            if(sc.isAllowed()) {
              List<ListInfo> infos = sc.getListInfos();
              if (infos == null) continue;
              for (ListInfo i : infos) {
                if (!mapz.containsKey(i.group)) mapz.put(i.group, new ArrayList<>());
                mapz.get(i.group).add(i);
              }
            }else{
              continue;
            }
          }
      }


    }
    // When "settings_items" is missing, the adapter gets an empty map and the list is cleared.
    adapter.setItems(mapz);
      adapter.notifyDataSetChanged();
    Log.d(TAG, "items updated");


  }

}
