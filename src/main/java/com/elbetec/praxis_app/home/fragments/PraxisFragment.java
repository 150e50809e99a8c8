/*
 * Home tab showing a list with the praxis cell, a news subheader and the entries from
 * NewsItem.loadLast20. A bar with the doctor's name and a call button floats over its top edge.
 * update rebuilds all list items from the account, while the bar is shown only after the list
 * scrolls past its first item and only when the last known account has a doctor. The first account
 * comes from a single take(1) read of AccountSource. App messages then reload the cells and name
 * on "account_reloaded" and rebuild the list on "news"; that subscription is disposed in
 * onDestroyView.
 */
package com.elbetec.praxis_app.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.home.views.PraxisCell;
import com.elbetec.praxis_app.news.activities.NewsArticleActivity;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

public class PraxisFragment extends TabFragment {
  private static final String TAG = "News";
  private ListView listView;
  private TextLabel doctorName;
  private LayoutNode bar;
  private CaptionButton callButton;
  private ListAdapter adapter;
  /**
   * Last account seen; the scroll listener reads it to decide whether the bar may appear.
   */
  private WeakReference<Account> tmpAccount;

  /**
   * Shared with ListInfoPraxis through getOpen and setOpen, so the cell's open state survives list
   * rebuilds.
   */
  public Boolean praxisCellOpen = false;
  /**
   * Every created cell is appended and nothing is removed; onAppMessage skips entries whose cell
   * has been collected.
   */
  public List<WeakReference<PraxisCell>> wCells = new ArrayList<>();
  private LayoutNode rootLo;
  private Disposable appMessageDisposable;

  public PraxisFragment() {
    super();
    tag = "home";
  }

  /**
   * Rebuilds the list before dialling the doctor's phone number from the account.
   */
  private void callDoctor(View view, Account account) {
    update(account);
    Doctor.call(view.getContext(), account.doctor.phone);
  }

  /**
   * Does nothing when the account has no doctor, and never hides or shows the bar itself.
   */
  private void updateDoctorName(Account account) {
    tmpAccount = new WeakReference<>(account);
    if(account.doctor!=null) {
      doctorName.setLabelText(account.doctor.name);
      doctorName.dirty();
      rootLo.applyToChildren();
    }
  }

  private void onNewsAccountUpdate(Account account) {
    Log.d(TAG, "got account by news update");
    update(account);
  }

  private void onCallButtonClick(View view) {
    // take(1) uses only the account current at click time and then ends the subscription, so
    // clicks do not pile up listeners.
    ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
            .take(1L)
            .subscribe((account) -> callDoctor(view, account));
  }

  private void onAccountLoaded(Account account) {
    tmpAccount = new WeakReference<>(account);
    update(account);
  }

  /**
   * Last applied root size, so repeated global-layout callbacks with an unchanged size trigger no
   * relayout.
   */
  private int oldH = 0;
  private int oldW = 0;

  private void onGroupLayoutChanged(ViewGroup parent) {
    if (oldH != parent.getHeight() || oldW != parent.getWidth()) {
      oldH = parent.getHeight();
      oldW = parent.getWidth();
      rootLo.applyToChildren(oldW, oldH);
    }
  }

  /**
   * Only news entries react to a click; they open the article activity with the item's uid as
   * "news_id".
   */
  private void onListItemClick(AdapterView parent, View view, int position, long id) {
    ListInfo listItem = adapter.getListItem(position);
    if (listItem instanceof ListInfoNews) {
      ListInfoNews listInfoNews = (ListInfoNews) listItem;
      Intent intent = new Intent(getActivity(), NewsArticleActivity.class);
      intent.putExtra("news_id", listInfoNews.uid);
      startActivity(intent);

    }
  }

  private void onAppMessage(AppMessageEvent ame) {
    if (ame.type.equals("account")) {
      if (ame.message.equals("account_reloaded")) {
        Log.d(TAG, "updating all cells: count: " + wCells.size());
        int i = 0;
        for (WeakReference<PraxisCell> wCell : wCells) {
          if (wCell != null) {
            PraxisCell cell = wCell.get();
            if (cell != null) {
              cell.reloadDoctor();
              i++;
            }
          }
        }
        Log.d(TAG, "sent update requests to " + i + " cells");
        // After the cells reload, the header name is refreshed on the main thread from the current
        // account.
        ServiceLocator.getInstance().getService(AccountSource.class)
                .getSubject().take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe((account) -> updateDoctorName(account));
      }
    } else if (ame.type.equals("news")) {
      Log.d(TAG, "got news event");
      ServiceLocator.getInstance().getService(AccountSource.class)
              .getSubject().take(1L).subscribe((account) -> onNewsAccountUpdate(account));
    }
  }


  /**
   * Replaces every list item on each call. One praxis entry comes first, then a subheader only
   * when news exist, then one entry per news item, so three news items give five rows. The bar is
   * hidden when the account is not ready or has no doctor, but it is never shown here; that is
   * left to the scroll listener.
   */
  private void update(Account account) {
    List<ListInfo> items = new ArrayList<>();

    ListInfoPraxis praxisItem = new ListInfoPraxis();
    praxisItem.setOpen(praxisCellOpen);
    praxisItem.wFragment = new WeakReference<>(this);

    items.add(praxisItem);
    List<NewsItem> newsItems = NewsItem.loadLast20();

    if(newsItems.size()>0) {
      ListInfoSubheader sub = new ListInfoSubheader();
      sub.icon = "\ue855";
      sub.name = "my_praxis_feed_title";
      sub.group = "";
      sub.classname = "";
      sub.type = "subheader_light";
      items.add(sub);
    }

    for(NewsItem newsItem: newsItems) {

      ListInfoNews item = new ListInfoNews();
      item.date = newsItem.date;
      item.title = newsItem.title;
      item.uid = newsItem.uid;
      item.image = newsItem.image;
      items.add(item);
    }

    adapter.setItems(items);
    adapter.notifyDataSetChanged();
    if (account.isReady && account.doctor != null) {
      doctorName.setLabelText(account.doctor.name);
      doctorName.dirty();
      rootLo.applyToChildren();
    } else {
      bar.hide();
    }
  }

  /**
   * Builds the view tree: a relative root whose list flexes to fill it, plus a bar positioned
   * absolutely at the top and stretched horizontally over the list.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    Log.d(TAG, "pf: onCreateView");
    listView = new ListView(getContext());

    listView.setDividerHeight(0);
    listView.setDivider(null);

    rootLo = new LayoutNode(getContext());
    rootLo.setPositionType(YogaPositionType.RELATIVE);

    LayoutNode objLo = new LayoutNode(listView);
    rootLo.appendChild(objLo);
    objLo.setFlex(1);

    bar = new LayoutNode(getContext());
    rootLo.appendChild(bar);
    bar.setPositionType(YogaPositionType.ABSOLUTE);
    bar.setPosition(YogaEdge.TOP,0);
    bar.setPosition(YogaEdge.HORIZONTAL, 0);
    bar.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    bar.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
    bar.setFlexDirection(YogaFlexDirection.ROW);
    bar.setAlignItems(YogaAlign.CENTER);

    doctorName = new TextLabel(getContext());
    bar.appendChild(doctorName);
    doctorName.applyStyles("label.header1.white");
    doctorName.setFlex(1);

    callButton = new CaptionButton(getContext());
    callButton.setCaption("\ue0cd");
    callButton.applyCaptionStyles("label.icon.iconMaterial.white");

    LayoutNode callButtonLo = new LayoutNode(callButton);
    bar.appendChild(callButtonLo);
    callButtonLo.setJustifyContent(YogaJustify.CENTER);
    callButtonLo.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
    // The button is a 32dp square; its negative margins let it reach into the bar's padding
    // without making the bar taller.
    callButtonLo.setHeight(DisplayUtils.dpToPxInt(32));
    callButtonLo.setWidth(DisplayUtils.dpToPxInt(32));
    callButtonLo.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(-4));
    callButtonLo.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-5));


    callButton.setOnClickListener((p) -> onCallButtonClick(p));

    // The listener only logs, but it makes the bar clickable, so taps on the bar do not reach the
    // list underneath.
    bar.view.setOnClickListener((pp) -> {
      Log.d(TAG, "bar click!");
    });

    bar.applyStyles(".darkHlBar");

    adapter = new ListAdapter();
    listView.setAdapter(adapter);

    // Relayout follows the size of the container the fragment is placed in, not the root view's
    // own size.
    rootLo.view.getViewTreeObserver().addOnGlobalLayoutListener(() -> onGroupLayoutChanged(parent));

    listView.setOnItemClickListener((p, v, pos, id) -> onListItemClick(p, v, pos, id));
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // While the first row, the praxis cell, is at the top, the bar stays hidden. Further down,
        // the bar is shown only if the last account still exists and has a doctor.
        if (firstVisibleItem == 0) {
          if (!bar.isHidden()) {
            bar.hide();
          }
        } else {
          if (tmpAccount != null && tmpAccount.get() != null &&
                  tmpAccount.get().doctor != null) {
            if (bar.isHidden())
              bar.show();
          }
        }
      }
    });

    // Kept so onDestroyView can stop message handling once the views are gone; the take(1) account
    // read below ends by itself.
    appMessageDisposable = ServiceLocator.getInstance().getService(AppMessageService.class)
            .getSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(
            (ame) -> onAppMessage(ame), (e) -> Log.e(TAG, "error by updating account in praxisfragment: " + e.getMessage()), () -> {
            }
    );

    ServiceLocator.getInstance().getService(AccountSource.class)
            .getSubject().take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(
            (account) -> onAccountLoaded(account), (ta) -> Log.e(TAG, "error by got new account: " + ta.getMessage()));

    return rootLo.view;
  }


  @Override
  public void onDestroyView() {
    if (appMessageDisposable != null) {
      appMessageDisposable.dispose();
      appMessageDisposable = null;
    }
    super.onDestroyView();
  }
}
