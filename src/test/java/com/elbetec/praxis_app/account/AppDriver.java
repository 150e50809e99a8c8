package com.elbetec.praxis_app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.firebase.GcmMessagingService;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.settings.fragments.SettingsFragment;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.form.layout.CaptionButton;
import server.PracticeServer;

/** Drives the app's screens as a user would, against the server stand-in started in-process. */
public final class AppDriver {
    public static final String DEMO_EMAIL = "demo@praxis-am-markt.test";
    public static final String DEMO_PASSWORD = "demo1234";

    public static PracticeServer server;

    public static void startServer() throws Exception {
        server = PracticeServer.start();
    }

    /** Stops the server and the timers of the test's app (RxJava's schedulers run on in the host otherwise). */
    public static void stopServer() {
        server.stop();
        io.reactivex.rxjava3.schedulers.Schedulers.shutdown();
        io.reactivex.rxjava3.schedulers.Schedulers.start();
    }

    /** Idles the main looper until cond holds, letting the network threads work (30 s at most). */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The activity the app started last must be cls; it is created and resumed. */
    public static <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextIntent(cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static Intent nextIntent(Class<?> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static <V extends View> List<V> views(View root, Class<V> cls) {
        List<V> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), cls));
            }
        }
        return found;
    }

    public static <V extends View> List<V> views(Activity a, Class<V> cls) {
        return views(a.getWindow().getDecorView(), cls);
    }

    /** Taps the button whose caption is the text of the translation key. */
    public static void tapButton(Activity a, String key) {
        String caption = AppHelper.getString(key);
        for (CaptionButton b : views(a, CaptionButton.class)) {
            if (caption.equalsIgnoreCase(b.getCaptionLbl())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + key + " on " + a.getClass().getSimpleName());
    }

    /** A touch (down and up inside) on a button that reads raw touches. */
    public static void touch(View v) {
        touch(v, 1, 1);
    }

    /** A touch (down and up) at this point of the view. */
    public static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touchOnly(Activity a, Class<? extends View> cls) {
        List<? extends View> found = views(a, cls);
        assertEquals(1, found.size());
        touch(found.get(0));
    }

    /** The control of the form field with this name. */
    public static Control control(Activity a, String field) {
        for (Control c : views(a, Control.class)) {
            if (c.field != null && field.equals(c.field.name)) {
                return c;
            }
        }
        throw new AssertionError("no field " + field);
    }

    public static void type(Activity a, String field, String text) {
        views(control(a, field), EditText.class).get(0).setText(text);
    }

    public static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void longClickRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ServicesFragment servicesTab(TabActivity tabs) {
        PageViewAdapter adapter = (PageViewAdapter) tabs.pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ServicesFragment) {
                return (ServicesFragment) adapter.getItem(i);
            }
        }
        throw new AssertionError("no services tab");
    }

    /** The list of the services tab, once it shows its rows. */
    public static ListView servicesList(TabActivity tabs) throws InterruptedException {
        ListView list = views(servicesTab(tabs).getView(), ListView.class).get(0);
        waitFor("the services", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** The position of the first row of the list whose info is of cls and has this name. */
    public static int row(ListView list, Class<? extends ListInfo> cls, String name) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListInfo info = adapter.getListItem(i);
            if (info != null && info.getClass() == cls && name.equals(info.name)) {
                return i;
            }
        }
        return -1;
    }

    /** The list of the settings tab, once it shows its rows. */
    public static ListView settingsList(TabActivity tabs) throws InterruptedException {
        PageViewAdapter adapter = (PageViewAdapter) tabs.pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SettingsFragment) {
                ListView list = views(adapter.getItem(i).getView(), ListView.class).get(0);
                waitFor("the settings", () -> list.getAdapter().getCount() > 0);
                return list;
            }
        }
        throw new AssertionError("no settings tab");
    }

    /** The intent of the activity of cls the app starts next, skipping others it starts meanwhile (e.g. the key popups). */
    public static Intent started(Class<?> cls) throws InterruptedException {
        return started(cls.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    /** The next started intent that is what, skipping the others (e.g. ACTION_VIEW for the browser). */
    public static Intent started(String what, java.util.function.Predicate<Intent> is) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (is.test(i)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Picks the first insurance ("AOK Nordost") on the picker screen the insurance field opens. */
    public static void pickFirstInsurance(Activity form) throws InterruptedException {
        control(form, "insurance").performClick();
        Intent pick = started(ListVariantsActivity.class);
        ListVariantsActivity picker = Robolectric.buildActivity(ListVariantsActivity.class, pick).setup().get();
        ListView insurances = views(picker, ListView.class).get(0);
        waitFor("the insurances", () -> insurances.getAdapter().getCount() > 0);
        for (int i = 0; !picker.isFinishing() && i < insurances.getAdapter().getCount(); i++) {
            clickRow(insurances, i); // rows other than insurances do nothing
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    public static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** The message text of the dialog showing last, "" while there is none. */
    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Whether a text view under root shows this text. */
    public static boolean shows(View root, String text) {
        for (TextView t : views(root, TextView.class)) {
            if (text.contentEquals(t.getText())) {
                return true;
            }
        }
        return false;
    }

    public static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    /**
     * Takes the device off the network, as the app's connection monitor (a new one, watching this
     * test's device) sees it; gives the network that online() brings back.
     */
    public static NetworkInfo offline() {
        ServiceLocator.getInstance().put("TypeKey_" + ReachabilityMonitor.class.getName(), new ReachabilityMonitor(RuntimeEnvironment.getApplication()));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        return network;
    }

    public static void online(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /** Logs in on the login screen and opens the tabs the app starts then, which load the account. */
    public static TabActivity login(String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "mail", email);
        type(login, "password", password);
        tapButton(login, "login");
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, started(TabActivity.class)).setup().get();
        waitFor("the account", () -> MyApplication.instance.getLastAccountVersion().isReady);
        return tabs;
    }

    /** The data map of the push the server stand-in sent last (its outbox), with the tokens it went to under "tokens". */
    public static Map<String, String> lastPush() {
        JsonArray outbox = JsonParser.parseString(server.staff("outbox", null)).getAsJsonArray();
        for (int i = outbox.size() - 1; i >= 0; i--) {
            JsonObject m = outbox.get(i).getAsJsonObject();
            if ("push".equals(m.get("kind").getAsString())) {
                Map<String, String> data = new HashMap<>();
                m.getAsJsonObject("data").entrySet().forEach(e -> data.put(e.getKey(), e.getValue().getAsString()));
                data.put("tokens", m.get("tokens").toString());
                return data;
            }
        }
        throw new AssertionError("the server sent no push");
    }

    /** Hands the push the server sent last to the app's push handler, as Firebase would. */
    public static void deliverLastPush() {
        Map<String, String> data = lastPush();
        data.remove("tokens");
        Robolectric.setupService(GcmMessagingService.class).onMessageReceived(new RemoteMessage("server", data));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
