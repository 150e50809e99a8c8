/*
 * Shows the locally stored messages in a pull-to-refresh list and lets the user open, delete or
 * re-sync them. show rebuilds the whole list from MessageSource.loadAll. It runs on resume, after
 * a sync completes, after a delete succeeds, and whenever the message or account subject emits.
 * Pull-to-refresh starts a remote reload, a click opens MessageActivity for the message's uid, and
 * a long click asks for confirmation before deleting. Every RX subscription goes into
 * compositeDisposable, which onDestroyView clears.
 */
package com.elbetec.praxis_app.messages.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.MessagesListInfo;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyMessagesFragment extends TabFragment {
    private static final String TAG = "msg";
    private ListAdapter adapter;
    /**
     * Request code 101, passed to startActivityForResult when a message is opened.
     */
    private final int SHOW_MESSAGE_REQUEST;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Collects the subject subscriptions made in onCreateView and the subscriptions started by
     * sync and delete actions.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final PublishSubject<Long> reloadTrigger = PublishSubject.create();

    public MyMessagesFragment() {
        this.SHOW_MESSAGE_REQUEST = 101;
        this.adapter = new ListAdapter();
        this.tag = "messages";
    }

    private void onMessageClicked(AdapterView parent, View view, int position, long id) {
        // The position maps straight to an adapter row, which may be a header rather than a
        // message. Rows that are not clickable are ignored.
        ListInfo listItem = this.adapter.getListItem(position);
        if (!listItem.isClickable) {
            return;
        }

        // Only message rows open the detail screen, and the uid travels as the extras_message_id
        // extra.
        if (listItem instanceof MessagesListInfo) {
            Message message = ((MessagesListInfo) listItem).message;
            Intent intent = new Intent(this.getActivity(), MessageActivity.class);
            intent.putExtra("extras_message_id", message.uid);
            this.startActivityForResult(intent, this.SHOW_MESSAGE_REQUEST);
        }

    }

    private void showSyncError(Throwable error) {
        Log.d("msg", "error sync: ");
        // Falls back to the generic server-error text when the error or its message is null.
        String text = AppHelper.getString("response_server_error");
        if (error != null) {
            String message = error.getMessage();
            if (message != null) {
                text = message;
            }
        }

        // The spinner is stopped here because onComplete never runs after onError, so
        // onSyncFinished would not stop it on failure.
        this.refreshLayout.setRefreshing(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(text);
        builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    private void onSyncFinished() {
        Log.d("msg", "finished sync, stopping refresh layout");
        this.refreshLayout.setRefreshing(false);
        this.show();
    }

    private void onDeleteSucceeded(ProgressDialog dialog, String result) {
        Log.d("msg", "successfull return from delete: " + result);
        dialog.dismiss();
        // Rebuilds the list from the database once the progress dialog is gone.
        this.show();
    }

    private void onDeleteFailed(ProgressDialog dialog, Throwable error) {
        dialog.dismiss();
        (new AlertDialog.Builder(this.getContext())).setTitle(AppHelper.getString("dialog_delete_message_failure")).setMessage(error.getMessage()).setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null).show();
    }

    private void deleteMessage(ListInfo info, DialogInterface dialogInterface, int which) {
        // Both callbacks capture this progress dialog, so success and failure each dismiss it.
        ProgressDialog progressDialog = ProgressDialog.show(this.getContext(), "", AppHelper.getString("progress_delete_message"));
        Message message = ((MessagesListInfo) info).message;
        // The delete runs on the io scheduler and reports back on the main thread, because both
        // callbacks touch dialogs and the list.
        Disposable disposable = ServiceLocator.getInstance().getService(MessageSource.class).deleteMessageRX(message).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((result) -> {
            this.onDeleteSucceeded(progressDialog, result);
        }, (error) -> {
            this.onDeleteFailed(progressDialog, error);
        });
        this.compositeDisposable.add(disposable);
    }

    private boolean onMessageLongClicked(AdapterView parent, View view, int position, long id) {
        ListInfo listItem = this.adapter.getListItem(position);
        if (!listItem.isLongClickable) {
            return false;
        }

        if (listItem instanceof MessagesListInfo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.message_del_message);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                this.deleteMessage(listItem, dialog, which);
            });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                dialog.cancel();
            });
            builder.show();
        }

        // Returns true, marking the long click as consumed, for every long-clickable row,
        // including rows that are not messages. Only rows that are not long-clickable return
        // false.
        return true;
    }

    private void onMessageEvent(MessageSource.MessageEvent event) {
        Log.d("msg", "messages refresh event in fragment");
        // The event's payload is ignored and the list is always rebuilt from the database. This
        // also covers the synthetic error event that onErrorReturn produces in onCreateView.
        this.show();
    }

    private void onAccountChanged(Account account) {
        Log.d("msg", "account event in messages fragment. reload");
        // Reached only for accounts whose isReady is true, because of the filter in onCreateView.
        this.show();
    }

    /**
     * Kept in compositeDisposable, so onDestroyView ends it together with the other
     * subscriptions. The refresh indicator is stopped both on error and on completion.
     */
    private void reloadRemotely() {
        // Each emitted result is only logged. The list is rebuilt once, on completion, by
        // onSyncFinished.
        Disposable disposable = ServiceLocator.getInstance().getService(MessageSource.class).reloadRemotelyRX(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((result) -> {
            Log.d("msg", "success sync: " + result);
        }, (error) -> {
            this.showSyncError(error);
        }, () -> {
            this.onSyncFinished();
        });
        this.compositeDisposable.add(disposable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("msg", "onCreateView");
        // The refresh layout is the root view. Its LayoutNode lays the list out as a single column
        // child with flex 1, so the list fills the space.
        this.refreshLayout = new SwipeRefreshLayout(container.getContext());
        this.refreshLayout.setColorSchemeResources(new int[]{R.color.primaryColor, R.color.primaryDarkColor});
        LayoutNode rootNode = new LayoutNode(this.refreshLayout);
        rootNode.setFlexDirection(YogaFlexDirection.COLUMN);
        ListView listView = new ListView(this.getContext());
        listView.setDividerHeight(0);
        // A zero divider height together with a null divider removes row separators entirely.
        listView.setDivider(null);
        listView.setAdapter(this.adapter);
        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1.0F);
        rootNode.appendChild(listNode);
        // reloadRemotely uses refreshLayout, which is assigned just above, so a refresh can only
        // start after this method has run.
        this.refreshLayout.setOnRefreshListener(() -> {
            this.reloadRemotely();
        });
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            this.onMessageClicked(parent, itemView, position, id);
        });
        listView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            return this.onMessageLongClicked(parent, itemView, position, id);
        });
        // onErrorReturn turns a subject failure into one empty event tagged "error". The list then
        // still reloads once, and the stream completes instead of erroring.
        Disposable messageDisposable = ServiceLocator.getInstance().getService(MessageSource.class).getSubject().onErrorReturn((error) -> {
            return new MessageSource.MessageEvent(new ArrayList(), "error");
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((event) -> {
            this.onMessageEvent(event);
        }, (error) -> {
        });
        this.compositeDisposable.add(messageDisposable);
        // Only ready accounts trigger a reload. On a subject error, Observable.empty ends this
        // stream quietly.
        Disposable accountDisposable = ServiceLocator.getInstance().getService(AccountSource.class).getSubject().filter((account) -> {
            return account.isReady;
        }).onErrorResumeNext((error) -> {
            return Observable.empty();
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((account) -> {
            this.onAccountChanged(account);
        }, (error) -> {
        });
        this.compositeDisposable.add(accountDisposable);
        return rootNode.view;
    }

    @Override
    public void onDestroyView() {
        // clear disposes every subscription made during this view's lifetime, so sync, delete and
        // subject callbacks stop once the view is gone. The container stays usable for the next
        // onCreateView.
        this.compositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database every time the fragment resumes, including on return from
        // MessageActivity.
        this.show();
    }

    public void show() {
        ArrayList list = new ArrayList();
        boolean isOther;
        // isOther is true for any role other than "myself". It and isAins are computed once and
        // handed to every row.
        if (!MyApplication.instance.getLastAccountVersion().role.equals("myself")) {
            isOther = true;
        } else {
            isOther = false;
        }

        boolean isAins = AppHelper.getString("app_var").equals("ains");
        Log.d("msg", "reloading messages from database");
        List messages = (List) ServiceLocator.getInstance().getService(MessageSource.class).loadAll();
        // An empty store yields a single centered header with the no_messages text, so the list is
        // never blank.
        if (messages.size() == 0) {
            Log.d("msg", "no events!");
            HeaderListinfo header = new HeaderListinfo();
            header.subtitle = AppHelper.getString("no_messages");
            header.setCentered();
            list.add(header);
        } else {
            Log.d("msg", "new count: " + messages.size());
            Iterator iterator = messages.iterator();
            while (iterator.hasNext()) {
                Message message = (Message) iterator.next();
                list.add(new MessagesListInfo(message, isOther, isAins));
            }
        }

        // The adapter's items are replaced wholesale, and notifyDataSetChanged then redraws the
        // ListView.
        this.adapter.setItems(list);
        this.adapter.notifyDataSetChanged();
    }
}
