/*
 * A tab fragment that shows services as a grouped list. update() waits for a ready account, reads
 * a whitespace-separated list of class names from a string resource, instantiates each on an io
 * thread, collects the ListInfo rows of allowed ServiceListItems by group, and hands the map to
 * the adapter on the main thread. It runs on start, on pull-to-refresh and on selected app events,
 * while clicks and long clicks go to the ServiceListItem behind the row. Granted permission
 * results for video chat and QR scanning resume the action that asked for them.
 */
package com.elbetec.praxis_app.services;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.ExternalOVS;
import com.elbetec.praxis_app.videochat.InternalOVS;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServicesFragment extends TabFragment
{
    private static final String TAG = "srvc:";
    /**
     * Subscription to filtered app events, created in onCreateView and disposed in onDestroyView.
     */
    private Disposable appMessagesListener;
    private SwipeRefreshLayout refreshLayout;
    private ListAdapter adapter;

    public ServicesFragment()
    {
        super();

        this.tag = "services";
    }

    /**
     * The list reload and the form sync run independently; displayItems stops the spinner when the
     * list arrives, not when the sync ends.
     */
    private void refreshServices(){
        Log.d(TAG, "refreshing services");
        update();

        // must be in background-process!
        ServiceLocator.getInstance().getService(StudiesService.class)
                .syncAllForms()
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Null or non-clickable rows are ignored; otherwise the row's ServiceListItem handles the
     * click with this fragment as host.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ListInfo info = this.adapter.getListItem(position);
        if (info != null && info.isClickable)
        {
            ServiceListItem item = info.getServiceListItem();
            Log.d(TAG, "click in SLI " + item.getClass().getName());
            item.onItemClick(ServicesFragment.this, info);
        }
    }

    /**
     * Returning true consumes the long press so no further handling follows; false lets it fall
     * through.
     */
    private boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        ListInfo info = this.adapter.getListItem(position);
        if (info != null && info.isLongClickable)
        {
            ServiceListItem item = info.getServiceListItem();
            item.onItemLongClick(ServicesFragment.this, info);

            return true;
        }

        return false;
    }

    private void handleAppMessage(AppMessageEvent ev)
    {
        Log.d(TAG, "got app event: " + ev.message);

        this.update();
    }

    /**
     * Runs on the main thread; the spinner is cleared only when it is showing, so reloads from
     * onStart or app events leave it alone.
     */
    private void displayItems(final Map<String, List<ListInfo>> items)
    {
        this.adapter.setItems(items);
        this.adapter.notifyDataSetChanged();

        if (this.refreshLayout.isRefreshing())
        this.refreshLayout.setRefreshing(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        this.refreshLayout = new SwipeRefreshLayout(this.getContext());
        this.refreshLayout.setColorSchemeResources(R.color.primaryColor, R.color.primaryDarkColor);

        LayoutNode refreshNode = new LayoutNode(this.refreshLayout);
        refreshNode.setFlexDirection(YogaFlexDirection.COLUMN);

        // A pull-to-refresh reloads the list and also starts a form sync.
        this.refreshLayout.setOnRefreshListener(() -> {
            this.refreshServices();
        });

        // container is dereferenced here, so the fragment must be created inside a parent view.
        ListView list = new ListView(container.getContext());
        list.setDividerHeight(0);
        list.setDivider(null);
        // A transparent cache hint and an empty StateListDrawable selector remove the ListView's
        // default background and press highlight.
        list.setCacheColorHint(0x00000000);
        list.setSelector(new StateListDrawable());

        LayoutNode listNode = new LayoutNode(list);

        refreshNode.appendChild(listNode);

        // create adapter
        this.adapter = new ListAdapter();
        list.setAdapter(this.adapter);

        // The view returned is this wrapper, which holds the refresh layout, which in turn holds
        // the list.
        LayoutNode cont = new LayoutNode(container.getContext());
        cont.appendChild(refreshNode);

        list.setOnItemClickListener((parent, view, position, id) -> {
            ServicesFragment.this.handleItemClick(parent, view, position, id);
        });

        list.setOnItemLongClickListener((parent, view, position, id) -> ServicesFragment.this.handleItemLongClick(parent, view, position, id));

        // make sure to end all other listener
        if (this.appMessagesListener != null && !this.appMessagesListener.isDisposed())
            this.appMessagesListener.dispose();

        this.appMessagesListener = ServiceLocator.getInstance()
                .getService(AppMessageService.class)
                .getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(appEv -> {
                    // Events of any other type, or of these types with any other message, are
                    // dropped without a reload.
                    if (appEv.type.equals("account"))
                        return true;
                    else if (appEv.type.equals("lb") &&
                            appEv.message.equals("lb_changed_lb"))
                        return true;
                    else if (appEv.type.equals("security_key") &&
                            appEv.message.equals("security_key_scanned"))
                        return true;

                    return false;
                })
                .subscribe(ev -> ServicesFragment.this.handleAppMessage(ev),
                        error -> {
                            // Errors are only logged; after an error the subscription has ended,
                            // and events do not reload the list again until the view is recreated.
                            Log.d(TAG, "error ba app event: " + error.getMessage());
                        },
                        () -> Log.d(TAG, "app events listener closed")
                );

        return cont.view;
    }

    @Override
    public void onDestroyView()
    {
        // Disposing here stops events from reloading a fragment whose view is gone; the next
        // onCreateView subscribes anew.
        this.appMessagesListener.dispose();

        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Any denied permission ends here without starting anything. An empty results array also
        // ends here.
        if (grantResults.length == 0) {
            return;
        }
        for (int grantResult : grantResults) {
            if (grantResult !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Each request code is checked separately, and a match resumes the action that asked for
        // permission: the video chat lobby, an ExternalOVS item click, or the telemedicine
        // activity.
        if(requestCode == InternalOVS.REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS) {
            Log.d(TAG, "return from videochat permissions");
            Intent intent = new Intent(getActivity(), OVSLobbyActivity.class);
            startActivity(intent);
        }
        if(requestCode == ExternalOVS.REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS_NEW) {
            Log.d(TAG, "return from NEW videochat permissions");
            // Passes null as the row info, since no list row is behind this call.
            new ExternalOVS().onItemClick(ServicesFragment.this, null);
        }
        if(requestCode == TeleMedOVSService.REQUEST_GRANT_QRCODE_PERMISSIONS) {
            Log.d(TAG, "return from qrcodescan permissions");
            final Intent intent = new Intent(getActivity(), TeleMedActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The list is reloaded each time the fragment starts.
        this.update();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void update()
    {
        // The account value itself is not read; its arrival only gates the reload until an account
        // is ready.
        ServiceLocator.getInstance()
                .getService(AccountSource.class)
                .getLastReadyAccount()
                .observeOn(Schedulers.io())
                .map(acc -> {
                    Log.d(TAG, "got account");
                    // LinkedHashMap keeps groups in first-seen order, so rows in groups A, B, A
                    // give A with two rows followed by B.
                    Map<String, List<ListInfo>> items = new LinkedHashMap<>();

                    String classesStr = AppHelper.getString("service_items");
                    Log.d(TAG, "got service classes: " + classesStr);

                    // read all service item classes, create instances and ask for list items
                    for (String s : classesStr.split("\\s+"))
                    {
                        Object o = Utils.newInstance(s);
                        Log.d(TAG, "working with " + s);

                        // Objects that are not ServiceListItem, including a null result, are
                        // skipped.
                        if (o instanceof ServiceListItem)
                        {
                            ServiceListItem item = (ServiceListItem)o;
                            if (item.isAllowed()) {
                                List<ListInfo> itemInfos = item.getListInfos();

                                // An item that returns a null list adds nothing.
                                if (itemInfos != null) {
                                    Log.d(TAG, "got " + itemInfos.size() + " items");

                                    for (ListInfo info : itemInfos) {
                                        if (!items.containsKey(info.group)) {
                                            items.put(info.group, new ArrayList<>());
                                        }

                                        items.get(info.group).add(info);
                                    }
                                }
                            }
                        }
                    }

                    return items;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::displayItems, e -> {
                    // Errors are only logged, leaving the previous list shown and any running
                    // refresh spinner still spinning.
                    Log.e(TAG, "got error: " + e.getMessage());
                    e.printStackTrace();
                }, () -> Log.d(TAG, "disposed"));
    }
}
