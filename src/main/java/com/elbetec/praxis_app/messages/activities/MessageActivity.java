/*
 * Shows one message from the local greenDAO store in a Yoga layout whose fixed part is built in
 * onCreate, and lets the user answer or confirm it or copy its appointment into a device calendar.
 * onCreate reads the local id from the intent, resolveId may replace it with an id looked up by
 * server message id, and load either renders at once through show or, when no row exists, starts a
 * one-second interval that runs until the message appears or the tick limit is passed. show
 * decides which of the confirm button, the two-option answer group and the calendar export caption
 * are visible, and the confirm button routes through confirm to either a server confirmation chain
 * or confirm_calendar. confirm_calendar may pause for a permission request or for the calendar
 * picker overlay, and onRequestPermissionsResult and onCalendarItemClick re-enter it.
 * Subscriptions collected in disposables, plus the separately held remote reload, are released in
 * onDestroy.
 */
package com.elbetec.praxis_app.messages.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.adapters.CalendarAdapter;
import com.elbetec.praxis_app.messages.adapters.CalendarInfo;
import com.elbetec.praxis_app.messages.model.Attachment;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.model.MessageModel;
import com.elbetec.praxis_app.messages.views.CalendarCell;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import app.form.layout.CaptionButton;
import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Every visibility change in this class toggles a node's YogaDisplay, and it only takes effect
 * after root's layout is recalculated and applied.
 */
public class MessageActivity extends ToolbarActivity {

	final static String TAG = "msg:";

	/**
	 * Intent extra holding the local database uid of the message; if it is absent or 0, resolveId
	 * tries the server message_id extra.
	 */
	public final static String EXTRAS_MESSAGE_ID = "extras_message_id";
	/**
	 * Both read and write calendar access must be granted before an event can be looked up or
	 * inserted.
	 */
	public final static String[] CALENDAR_PERMISSIONS = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
	/**
	 * Request code matched in onRequestPermissionsResult to resume the calendar export.
	 */
	public final static int CALENDAR_PERMISSIONS_GRANT_CODE = 17564;

	/**
	 * Stays null while the activity waits for a server reload; the wait loop ends on the first
	 * tick after it becomes non-null.
	 */
	Message message;
	private Boolean loading = false;
	/**
	 * Set after the first calendar permission result so confirm_calendar does not ask again; if
	 * access was denied, later taps just return.
	 */
	private Boolean isPermisstionsRequested = false;
	private int retries = 0;
	/**
	 * Local primary key passed to MessageDao.load; 0 means no local id was supplied.
	 */
	long id = 0;
	private TextLabel nameLbl, dateLbl, docName, textLbl, attachmentIconLbl;
	private LayoutNode attachmentsBox;
	/**
	 * Empty until a calendar is chosen; once set, it is reused for every later export in this
	 * activity.
	 */
	private String selectedCalendarId = "";
	/**
	 * Caption of the last tapped answer option; empty means nothing chosen, which blocks a
	 * two-answer confirmation.
	 */
	private String selectedAnswer = "";
	private CalendarAdapter calendarAdapter;

	/**
	 * Holds the wait interval and the confirm chain so that onDestroy cancels them together.
	 */
	CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Current server reload, kept outside disposables so pollRemoteUpdates can check whether one
	 * is still running before it starts another.
	 */
	private Disposable updateSubscription;

	/**
	 * Overlay that holds the calendar picker; hidden until more than one calendar is available.
	 */
	private LayoutNode lightbox;
	private LayoutNode lightboxTableLo;
	private YTextIconButton calendarOptionOne;
	private YTextIconButton calendarOptionTwo;
	private LayoutNode radioGroup;
	/**
	 * Last AlertDialog shown by the wait flow; it is dismissed before another one is shown, so
	 * they never stack.
	 */
	private AlertDialog currentDialog;
	/**
	 * Single action button whose caption and meaning are set by show.
	 */
	private LayoutNode confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launch from a notification can ask for all message notifications to be removed first.
		if (getIntent().getBooleanExtra("clear_notifications", false)) {
			NotificationBuilder.getInstance().clearMessages();
		}
		toolbar.setTitle(AppHelper.getString("tab_messages"));

		// This toolbar button dials the practice doctor through onDoctorCallClicked.
		CircleIconButton deleteGridBtn = new CircleIconButton(this);
		deleteGridBtn.applyCaptionStyles(".whiteColored");
		deleteGridBtn.setCaption("\ue0cd");
		deleteGridBtn.setOnClickListener(this::onDoctorCallClicked);
		toolbar.addRightButton(deleteGridBtn.getLayout());

		// Message content scrolls inside a ScrollView wrapped as a layout node that takes the
		// remaining height through flex 1.
		ScrollView content = new ScrollView(this);
		content.setBackgroundColor(Color.WHITE);
		LayoutNode contentNode = new LayoutNode(content);

		root.appendChild(contentNode);
		contentNode.setFlex(1);
		contentNode.setOverflow(YogaOverflow.SCROLL);
		contentNode.setFlexDirection(YogaFlexDirection.COLUMN);
		contentNode.setAlignItems(YogaAlign.STRETCH);

		LayoutNode header = new LayoutNode(this);
		contentNode.appendChild(header);
		header.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(21));
		header.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));

		dateLbl = new TextLabel(this);
		header.appendChild(dateLbl);
		dateLbl.applyStyles("label.date");

		docName = new TextLabel(this);
		header.appendChild(docName);
		docName.applyStyles("label.grayLabel");

		attachmentIconLbl = new TextLabel(this);
		attachmentIconLbl.setLabelText("\ue226");
		attachmentIconLbl.applyStyles("label.icon.iconMaterial.bigIcon.almostblack");
		header.appendChild(attachmentIconLbl);
		// The attachment indicator is placed absolutely in the header's top-right corner and stays
		// hidden until show finds attachments.
		attachmentIconLbl.setPositionType(YogaPositionType.ABSOLUTE);
		attachmentIconLbl.setPosition(YogaEdge.TOP, DisplayUtils.dpToPxInt(24));
		attachmentIconLbl.setPosition(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(19));
		attachmentIconLbl.setWidth(DisplayUtils.dpToPxInt(32));
		attachmentIconLbl.setHeight(DisplayUtils.dpToPxInt(32));
		attachmentIconLbl.setDisplay(YogaDisplay.NONE);

		nameLbl = new TextLabel(this);
		header.appendChild(nameLbl);
		nameLbl.applyStyles("label.header1.black");
		nameLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));

		textLbl = new TextLabel(this);
		header.appendChild(textLbl);
		textLbl.applyStyles("label.black");

		// show fills this box with one button per attachment and rebuilds it on each call.
		attachmentsBox = new LayoutNode(this);
		header.appendChild(attachmentsBox);
		attachmentsBox.setFlexDirection(YogaFlexDirection.COLUMN);
		attachmentsBox.setAlignItems(YogaAlign.FLEX_START);
		attachmentsBox.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));

		LayoutNode spacer = new LayoutNode(this);
		header.appendChild(spacer);
		spacer.setHeight(DisplayUtils.dpToPxInt(21));

		//answer option button group
		View.OnClickListener onClickListener = this::onAnswerSelected;
		// The answer options are a sibling of the scroll area, not part of it, so they stay in
		// place while the text scrolls; hidden until a confirmable message has exactly two
		// possible answers.
		radioGroup = new LayoutNode(this);
		root.appendChild(radioGroup);
		radioGroup.setFlexDirection(YogaFlexDirection.COLUMN);
		radioGroup.setAlignItems(YogaAlign.STRETCH);
		radioGroup.applyStyles(".lightGrayBackground");
		radioGroup.setDisplay(YogaDisplay.NONE);

		// These captions are placeholders; show replaces them with the message's two possible
		// answers, and onAnswerSelected stores the caption that was tapped.
		calendarOptionOne = new YTextIconButton(this);
		calendarOptionOne.setCaption("button 1");
		calendarOptionOne.applyCaptionStyles("label.almostblack");
		calendarOptionOne.setIcon("\ue81d");
		calendarOptionOne.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
		calendarOptionOne.setOnClickListener(onClickListener);
		calendarOptionOne.setHapticFeedbackEnabled(true);

		LayoutNode calendarOptionOneLo = new LayoutNode(calendarOptionOne);
		radioGroup.appendChild(calendarOptionOneLo);
		calendarOptionOneLo.setMargin(YogaEdge.TOP, DisplayUtils.getDensityScale());

		calendarOptionTwo = new YTextIconButton(this);
		calendarOptionTwo.setCaption("button 2");
		calendarOptionTwo.applyCaptionStyles("label.almostblack");
		calendarOptionTwo.setIcon("\ue81d");
		calendarOptionTwo.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
		calendarOptionTwo.setOnClickListener(onClickListener);
		calendarOptionTwo.setHapticFeedbackEnabled(true);
		LayoutNode calendarOptionTwoLo = new LayoutNode(calendarOptionTwo);
		radioGroup.appendChild(calendarOptionTwoLo);
		calendarOptionTwoLo.setMargin(YogaEdge.TOP, DisplayUtils.getDensityScale());

		// Hidden until show decides whether the message needs an answer, a confirmation or a
		// calendar export.
		confirmButton = new LayoutNode(new GreenButton(this));
		root.appendChild(confirmButton);
		confirmButton.setMinHeight(DisplayUtils.dpToPxInt(48));
		confirmButton.setDisplay(YogaDisplay.NONE);

		GreenButton confirmBtnView = (GreenButton) confirmButton.view;
		confirmBtnView.setOnClickListener(this::onConfirmClicked);

		//calendar selector for the message
		lightbox = new LayoutNode(this);
		ThemeManager.getInstance2().applyStyle(lightbox.view, ".lightbox_bg");
		root.appendChild(lightbox);
		lightbox.setDisplay(YogaDisplay.NONE);
		// Absolute positioning with zero offsets on every edge makes the overlay cover root, and
		// it centers the picker table.
		lightbox.setPositionType(YogaPositionType.ABSOLUTE);
		lightbox.setPosition(YogaEdge.VERTICAL, 0);
		lightbox.setPosition(YogaEdge.HORIZONTAL, 0);
		lightbox.setAlignItems(YogaAlign.CENTER);
		lightbox.setFlexDirection(YogaFlexDirection.COLUMN);
		lightbox.setJustifyContent(YogaJustify.CENTER);

		// On Lollipop and later a raised translationZ draws the overlay above elevated sibling
		// views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			lightbox.view.setTranslationZ(200);
		}

		LayoutNode lightboxTable = new LayoutNode(this);
		lightboxTable.view.setBackgroundColor(Color.WHITE);
		lightbox.appendChild(lightboxTable);
		// The table spans the full width but never exceeds 320 dp.
		lightboxTable.setWidthPercent(100);
		lightboxTable.setMaxWidth(DisplayUtils.dpToPxInt(320));
		lightboxTable.setFlexDirection(YogaFlexDirection.COLUMN);
		lightboxTable.setAlignItems(YogaAlign.STRETCH);

		LayoutNode tableHeader = new LayoutNode(this);
		ThemeManager.getInstance2().applyStyle(tableHeader.view, "navigation-bar");
		lightboxTable.appendChild(tableHeader);
		tableHeader.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
		tableHeader.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));

		TextLabel tableTitle = new TextLabel(this);
		tableTitle.setLabelText(AppHelper.getString("termin_calendar_select"));
		ThemeManager.getInstance2().applyStyle(tableTitle.view, "label.header2.white");
		tableHeader.appendChild(tableTitle);

		ListView calendarTableView = new ListView(this);
		ThemeManager.getInstance2().applyStyle(calendarTableView, "app-background");
		// Dividers, cache hint and pressed highlight are all cleared; an empty StateListDrawable
		// selector draws nothing on touch.
		calendarTableView.setDivider(null);
		calendarTableView.setDividerHeight(0);
		calendarTableView.setCacheColorHint(0);
		calendarTableView.setSelector(new StateListDrawable());
		calendarAdapter = new CalendarAdapter();
		calendarTableView.setAdapter(calendarAdapter);

		calendarTableView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long rowId) -> this.onCalendarItemClick(parent, view, position, rowId));

		lightboxTableLo = new LayoutNode(calendarTableView);
		lightboxTable.appendChild(lightboxTableLo);
		// Initial height only; confirm_calendar resizes it to fit the number of calendars.
		lightboxTableLo.setHeight(DisplayUtils.dpToPxInt(200));

		attachLayoutListeners();
		addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The intent must carry extras, because getExtras is dereferenced directly; a missing id
		// extra yields 0, which lets resolveId look the id up.
		id = getIntent().getExtras().getLong(EXTRAS_MESSAGE_ID, 0);
		resolveId();

		// Runs after resolveId so that load uses the resolved uid.
		load();
	}

	@Override
	protected void onDestroy() {
		// Clearing disposables stops the wait interval and any pending confirm chain; the reload
		// subscription is not in that set and is disposed separately.
		disposables.clear();
		if (updateSubscription != null && !updateSubscription.isDisposed()) {
			updateSubscription.dispose();
		}
		super.onDestroy();
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);
		// Both layout callbacks recompute the Yoga tree for the new size and push the frames to
		// the views; show calls onLayoutChange directly after it changes visibility.
		root.calculateLayout(width, height);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int width, int height) {
		super.onLayoutChange(width, height);
		root.calculateLayout(width, height);
		root.apply();
	}

	/**
	 * Nothing happens when the account has no doctor or the doctor has no phone number.
	 */
	private void onDoctorCallClicked(View sender) {
		Account account = MyApplication.instance.getLastAccountVersion();
		if (account.doctor != null && account.doctor.hasPhone()) {
			Doctor.call(this, account.doctor.phone);
		}
	}

	private void onAnswerSelected(View sender) {

		// Both icons are reset to gray before the tapped one is colored, so only one option looks
		// selected.
		calendarOptionOne.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
		calendarOptionTwo.applyIconStyles("label.iconCamera.bigIcon.smileyGray");

		YTextIconButton iconButton = (YTextIconButton) sender;
		iconButton.applyIconStyles("label.iconCamera.bigIcon.colored");
		// The caption is one of the strings from getPossibleAnswers that show set, so it is later
		// sent unchanged as the answer.
		selectedAnswer = iconButton.getCaption();
	}

	private void onConfirmClicked(View sender) {
		confirm();
	}

	private void showNoInternetError() {
		Toast.makeText(this, AppHelper.getString("error_no_internet_connection"), Toast.LENGTH_SHORT).show();
	}

	private void onCalendarItemClick(AdapterView<?> parent, View view, int position, long rowId) {

		// Taps on rows that are not CalendarCell views are ignored.
		if(view instanceof CalendarCell == false) {
			return;
		}

		CalendarInfo calendarInfo = (CalendarInfo) calendarAdapter.getItem(position);
		Log.d(TAG, "got calendar: " + calendarInfo.name + " with ID: " + calendarInfo.id);
		// Marks the row as checked by name and remembers the id, so the next confirm skips the
		// picker.
		calendarAdapter.setChecked(calendarInfo.name);
		selectedCalendarId = calendarInfo.id;

		// The overlay closes 300 ms after the tap, so the checked row stays visible for that time;
		// confirm then reaches confirm_calendar with a calendar already chosen and writes the
		// event.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				lightbox.setDisplay(YogaDisplay.NONE);
				root.calculateForActivity(MessageActivity.this);
				root.apply();

				confirm();
			}
		}, 300);
	}

	/**
	 * Runs on the reload's worker thread, not on the main thread; it resolves the id again because
	 * the reload may have stored the row, then assigns message, which shouldKeepWaiting sees as
	 * non-null.
	 */
	private void onReloadFinished(MessageDao dao, String ret) {
		Log.d(TAG, "act: reload finished with code: " + ret);
		resolveId();
		message = dao.load(this.id);
	}

	/**
	 * Choosing to wait only brings back the busy indicator; the interval keeps running.
	 */
	private void onWaitConfirmed(DialogInterface dialogInterface, int buttonID) {
		dialogInterface.dismiss();
		showBusy();
	}

	/**
	 * Only the mapped value 4 reacts: the busy indicator is replaced by a dialog that offers to
	 * keep waiting or to cancel, and cancelling finishes the activity.
	 */
	private void onWaitDialogTick(Long aLong) {
		if (aLong == 4) {
			hideBusy();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppHelper.getString("msg_need_wait"));
			builder.setPositiveButton(AppHelper.getString("wait"), this::onWaitConfirmed);
			builder.setNegativeButton(AppHelper.getString("cancel"), this::onWaitCancelled);

			if (currentDialog != null && currentDialog.isShowing()) {
				currentDialog.dismiss();
			}

			currentDialog = builder.show();
		}
	}

	private void openAttachment(Attachment attachment, View sender) {
		// The attachment URL is appended to the API base URL from resources.
		String baseUrl = getString(R.string.api_base_url);
		String uri = baseUrl + attachment.getUrl();

		Log.d("messageAttachment", "what is the uri: " + uri);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Only a .pdf suffix gets the explicit application/pdf type; other URIs are left for the
		// system to resolve from the URI alone.
		if(uri.endsWith(".pdf")) {
			intent.setDataAndType(Uri.parse(uri), "application/pdf");
		}
		else {
			intent.setData(Uri.parse(uri));
		}
		startActivity(intent);
	}

	private void onWaitCancelled(DialogInterface dialogInterface, int buttonID) {
		dialogInterface.dismiss();
		finish();
	}

	/**
	 * Called when the wait interval completes, either because message was found or because the
	 * tick limit was passed.
	 */
	private void onWaitFinished() {
		Log.d(TAG, "act: wait process finished");

		hideBusy();
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}

		// Null here means the limit was reached without a stored row; the error dialog's button
		// finishes the activity.
		if (message != null) {
			show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppHelper.getString("msg_cannot_be_loaded"));
			builder.setPositiveButton(AppHelper.getString("ok"), this::onMissingMessageClosed);
			currentDialog = builder.show();
		}
	}

	private void onMissingMessageClosed(DialogInterface dialogInterface, int buttonID) {
		dialogInterface.dismiss();
		finish();
	}

	/**
	 * Changes id only when it is 0 and a server message_id extra exists: it takes the uid of the
	 * first row with that Message_id. If no row matches, or any database error occurs, id stays
	 * unchanged.
	 */
	private void resolveId() {
		//look up the local ID by the server message ID if no local ID was given
		if (id == 0 && getIntent().hasExtra("message_id")) {

			Long messageID = getIntent().getExtras().getLong("message_id", 0);
			Log.d(TAG, "act: Resolving correct ID: given ID: " + id + " requested messageID: " + messageID);

			try {

				QueryBuilder<Message> qb = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder();
				qb.where(MessageDao.Properties.Message_id.eq(messageID));
				qb.limit(1);

				List<Message> messages = qb.list();
				if (messages.size() != 0) {
					id = messages.get(0).getUid();
					Log.d(TAG, "act: got resolved ID: " + id);
				}

			} catch (Exception e) {
			}
		}
	}

	// loads message object from local database
	private void load() {
		// The busy indicator stays up during the wait; it is hidden here after a local hit, or
		// later by onWaitDialogTick and onWaitFinished.
		showBusy(null, "");
		MessageDao dao;

		try {
			dao = DBHolder.getInstance().getDefSession().getMessageDao();
		} catch (Exception e) {
			// Without a database the message cannot be shown, so the failure is logged and the
			// activity closes.
			ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_by_loading_message", "message", "cannot get db: " + e.getMessage());
			this.finish();
			return;
		}

		message = dao.load(id);

		if (message == null) {

			Log.d(TAG, "act: message could not be loaded, trying to refetch from server");

			// Ticks start at once and then follow every second on the io scheduler; takeUntil
			// emits the tick that satisfies shouldKeepWaiting and then completes, and completion
			// calls onWaitFinished on the main thread. onBackpressureDrop discards ticks that
			// arrive while the mapping is still busy.
			Disposable updateSubscription = Flowable.interval(0, 1, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.takeUntil(this::shouldKeepWaiting)
				.onBackpressureDrop()
				.map(new MessageActionFunction(this, dao))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onWaitDialogTick, error -> {
				}, this::onWaitFinished);

			disposables.add(updateSubscription);

			if (!this.loading) {
				Log.d(TAG, "trying to reload messages in MessageActivity");
				this.loading = true;
			}
			// On this path onWaitFinished renders the message later, and the message is not marked
			// read.
			return;
		}

		hideBusy();

		show();
		// Only unread messages are reported to the server; a failure is logged to Firebase and the
		// message stays on screen.
		if (!message.isRead) {
			ServiceLocator.getInstance().getService(MessageSource.class).markReadRX(message).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
				Log.d(TAG, "marked as read successfully: " + response.message);
			}, err -> {
				ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("message_setproperty_markread_error", "error", err.getMessage());
			}, () -> {
				Log.d(TAG, "mark as read finished");
			});
		}
	}

	/**
	 * Example: ticks 0, 5 and 10 may start a request, while ticks 1 to 4 only pass through; if the
	 * request from tick 0 is still running at tick 5, that slot is skipped and the next try is at
	 * tick 10. The tick is returned unchanged.
	 */
	private Long pollRemoteUpdates(MessageDao dao, Long aLong) {

		//only ask the server on every fifth tick
		if (aLong % 5 == 0) {

			if (updateSubscription != null && !updateSubscription.isDisposed()) {
				Log.d(TAG, "message service is busy, wait");
			}
			else {
				Log.d(TAG, "act: starting remote request");
				// Subscribed on a new thread with no switch back to the main thread, so
				// onReloadFinished runs off the UI thread.
				updateSubscription = ServiceLocator.getInstance().getService(MessageSource.class).reloadRemotelyRX(false).subscribeOn(Schedulers.newThread()).subscribe(ret -> {
					this.onReloadFinished(dao, ret);
				}, err -> {
					String pool = err.getMessage();
					// Offline failures, recognized by their localized message text, are not logged
					// to Firebase; a failure with no message is not sent there either.
					if (pool != null && !pool.equals(AppHelper.getString("error_no_internet_connection"))) {
						ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_by_loading_message", "message", "cannot load from server: " + pool);
					}
					Log.d(TAG, "act: remote request failed: " + pool);
				}, () -> {
					Log.d(TAG, "remote request finished");
				});
			}
		}

		return aLong;
	}

	/**
	 * Public entry point that runs pollRemoteUpdates for one tick and passes the tick through
	 * unchanged.
	 */
	public Long onTick(MessageDao dao, Long aLong) {
		pollRemoteUpdates(dao, aLong);
		return aLong;
	}

	/**
	 * Returning true ends the interval after the current tick is emitted, so when the limit
	 * applies, tick 61, about a minute in, is the last one passed on.
	 */
	private boolean shouldKeepWaiting(Long aLong) {

		Log.d(TAG, "act: tick: " + aLong);

		//stop waiting after 60 ticks even if the message is still missing
		if (aLong > 60) {
			return true;
		}

		// onReloadFinished writes message on another thread; the first tick after that write ends
		// the wait.
		return message != null;
	}

	private void show() {
		// The date is shown as day.month.year hours:minutes in German locale, using the device's
		// time zone.
		dateLbl.setLabelText(DateHelper.format(message.date, "dd.MM.yyyy HH:mm", Locale.GERMANY, TimeZone.getDefault()));

		// The doctor line appears only when doctor_id is non-empty and the app_var string is ains;
		// otherwise it is removed from the layout.
		if (!message.doctor_id.equals("") && AppHelper.getString("app_var").equals("ains")) {
			docName.setLabelText(message.doctor_id);
			docName.setDisplay(YogaDisplay.FLEX);
		}
		else {
			docName.setDisplay(YogaDisplay.NONE);
		}

		nameLbl.setLabelText(message.name);
		// dirty marks the label for re-measurement, since its text changed.
		nameLbl.dirty();

		String content = message.content;
		// Entities are unescaped before link detection so that it works on plain text; linkifyHtml
		// then makes the detected links tappable.
		content = StringHelper.unescapeEntities(content);

		Spanned spanned = StringHelper.detectLinks(content);
		textLbl.setLabelText(spanned);
		textLbl.dirty();
		BetterLinkMovementMethod.linkifyHtml(textLbl.getTextView());

		List<Attachment> attachments = message.getAttachments();
		if (attachments != null && !attachments.isEmpty()) {
			attachmentIconLbl.setDisplay(YogaDisplay.FLEX);
			attachmentsBox.setDisplay(YogaDisplay.FLEX);

			// Old buttons are removed first, because show runs again after a confirmation or a
			// calendar export and would otherwise add them twice.
			attachmentsBox.removeChildren();
			for (final Attachment attachment : attachments) {

				CaptionButton attachmentButton = new CaptionButton(this);
				ShadowImage roundedBg = new ShadowImage();
				roundedBg.backgroundColor = Color.WHITE;
				roundedBg.borderColor = ThemeManager.getInstance2().getColor2("label.lightGray", "color");
				roundedBg.borderRadius = DisplayUtils.dpToPxInt(5);
				roundedBg.borderWidth = DisplayUtils.getDensityScale();
				attachmentButton.applyCaptionStyles("label.gray");
				attachmentButton.setBackground(roundedBg);
				attachmentButton.setCaption(attachment.getName(), false);
				// Each button captures its own attachment for openAttachment.
				attachmentButton.setOnClickListener((View sender) -> {
					openAttachment(attachment, sender);
				});

				LayoutNode attachmentLayout = attachmentButton.getLayout();
				attachmentLayout.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
				attachmentLayout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));
				attachmentLayout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));

				attachmentsBox.appendChild(attachmentLayout);
			}
		}
		else {
			attachmentIconLbl.setDisplay(YogaDisplay.NONE);
			attachmentsBox.setDisplay(YogaDisplay.NONE);
		}

		//check if we need calendar export button
		MessageModel messageModel = new MessageModel();
		// Only the status value not_saved enables the calendar caption below.
		String calendarStatus = messageModel.getCalendarStatus(this.message, this);
		boolean calendarVisible = calendarStatus.equals("not_saved");
		Log.d(TAG, "got event calendar status: " + calendarStatus + ", need calendar button? " + calendarVisible);

		// An outstanding confirmation comes before calendar export; a confirmed or non-confirmable
		// message shows the export caption only when the status allows it, and otherwise both
		// controls are hidden.
		if (message.isConfirmable && !message.isConfirmed) {
			confirmButton.setDisplay(YogaDisplay.FLEX);
			List<String> answers;
			answers = message.getPossibleAnswers();
			// Exactly two answers show the option buttons with the generic answer caption; any
			// other count hides them and uses the message's confirmText, and confirm_answer then
			// sends a null answer.
			if (answers.size() == 2) {
				calendarOptionOne.setCaption(answers.get(0));
				calendarOptionTwo.setCaption(answers.get(1));
				radioGroup.setDisplay(YogaDisplay.FLEX);
				((GreenButton) confirmButton.view).setCaption(AppHelper.getString("answer"));
			}
			else {
				radioGroup.setDisplay(YogaDisplay.NONE);
				((GreenButton) confirmButton.view).setCaption(message.confirmText);
			}
		}
		else if (calendarVisible) {
			radioGroup.setDisplay(YogaDisplay.NONE);
			((GreenButton) confirmButton.view).setCaption(AppHelper.getString("add_to_local_calendar"));
			confirmButton.setDisplay(YogaDisplay.FLEX);
		}
		else {
			radioGroup.setDisplay(YogaDisplay.NONE);
			confirmButton.setDisplay(YogaDisplay.NONE);
		}

		// Visibility changes only take effect after this layout pass at root's current size.
		onLayoutChange(root.view.getWidth(), root.view.getHeight());
	}

	/**
	 * Follows the same order as show: a pending confirmation first, then calendar export when
	 * appointment_id is non-zero; any other message does nothing.
	 */
	public void confirm() {
		if (message.isConfirmable && !message.isConfirmed) {
			confirm_answer();
		}
		else if (message.appointment_id != 0L) {
			confirm_calendar();
		}
	}

	private void confirm_answer() {

		ReachabilityMonitor reachabilityMonitor = ServiceLocator.getInstance().getService(ReachabilityMonitor.class);

		String answer = null;
		// With two options an answer must be chosen first; with any other count the answer stays
		// null.
		if (message.getPossibleAnswers().size() == 2) {
			if (selectedAnswer.equals("")) {
				androidx.appcompat.app.AlertDialog.Builder bld1 = new androidx.appcompat.app.AlertDialog.Builder(this);
				bld1.setMessage("Bitte wählen Sie eine Antwortmöglichkeit aus");
				bld1.setPositiveButton(R.string.ok, null);
				bld1.show();
				return;
			}

			answer = selectedAnswer;
		}

		// Every path through the chain dismisses the progress dialog; on success both the result
		// handler and the completion handler do.
		final ProgressDialog dialog = ProgressDialogHelper.show(this, AppHelper.getString("message_check_progress_text"));
		Context activity = this;
		// Effectively final copy that the lambda below needs.
		String finalAnswer = answer;

		//check network connection
		Disposable listener = ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState()
			.take(1L)
			.flatMap(reachability -> checkConnection(reachability))
			.flatMap(reachability -> confirmOnServer(finalAnswer, reachability))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe((Result result) -> {
				this.onConfirmResult(dialog, activity, result);
			}, (Throwable error) -> {
				dialog.dismiss();
				// An error is shown to the user with its message text and logged to Firebase.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(error.getMessage());
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
				ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_message_set_confirmed", "message", error.getMessage());
			}, () -> {
				dialog.dismiss();
				Log.d(TAG, "confirm listener finished");
			});

		disposables.add(listener);
	}

	/**
	 * An offline state ends the chain empty: the server is never called, a toast is posted to the
	 * UI thread because this may run off it, and only the completion handler runs, which closes
	 * the progress dialog.
	 */
	private ObservableSource<ReachabilityMonitor.ReachabilityState> checkConnection(ReachabilityMonitor.ReachabilityState reachability) {

		if (!reachability.isReachable()) {
			runOnUiThread(() -> {
				showNoInternetError();
			});
			return Observable.empty();
		}

		return Observable.just(reachability);
	}

	/**
	 * reachability only passes through here; the message is confirmed with the chosen answer, or
	 * with null when there was no choice of options.
	 */
	private ObservableSource<Result> confirmOnServer(String finalAnswer, ReachabilityMonitor.ReachabilityState reachability) {

		MessageSource messageSource = ServiceLocator.getInstance().getService(MessageSource.class);
		return messageSource.confirmRemotely(message, finalAnswer);
	}

	private void onConfirmResult(ProgressDialog dialog, Context activity, Result result) {

		dialog.dismiss();

		// On success show runs again so that the controls match the message's current state; any
		// other status is only logged and nothing is shown to the user.
		if (result.status == Result.ResultStatus.SUCCESS) {
			this.show();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.message_check_title);
			builder.setMessage(R.string.message_check_text);
			builder.setPositiveButton(R.string.ok, (DialogInterface dialogInterface, int i) -> {
				dialogInterface.dismiss();
			});

			builder.show();
		}
		else {
			ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_message_set_confirmed", "message", "not_successfull");
		}
	}

	private void confirm_calendar() {

		// Without permission, the first call requests it and returns, and
		// onRequestPermissionsResult then calls confirm again.
		if (!MyApplication.instance.isPermitted(CALENDAR_PERMISSIONS)) {
			if (!isPermisstionsRequested) {
				if (Build.VERSION.SDK_INT >= 23) {
					requestPermissions(CALENDAR_PERMISSIONS, CALENDAR_PERMISSIONS_GRANT_CODE);
				}
				else {
					Log.d(TAG, "cannot ask for permissions");
				}
			}

			return;
		}

		// The appointment time is read as Berlin local time whatever the device zone is; a parse
		// failure gives null.
		Date termin = DateHelper.parse(this.message.appointment_date, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);

		if (termin == null) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setMessage(AppHelper.getString("termin_date_is_wrong_error"));
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
			return;
		}

		// A calendar is chosen once: finding none shows an error, finding several opens the picker
		// and returns, and exactly one is used without asking.
		if (selectedCalendarId.equals("")) {

			List<CalendarInfo> calendarInfos = CalendarInfo.getAllAvailable(this);
			if (calendarInfos.size() < 1) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setMessage(AppHelper.getString("termin_no_local_calendars"));
				builder.setPositiveButton(R.string.ok, null);
				builder.show();

				return;
			}

			if (calendarInfos.size() != 1) {
				calendarAdapter.reload(calendarInfos);

				// Height is one 42 dp row plus a hairline per calendar, capped at 200 dp; with a
				// density scale of 2, three calendars give 3 × (84 + 2) = 258 px, below the 400 px
				// cap, while five give 430 px and are capped at 400.
				float tableViewHeight = calendarInfos.size() * (DisplayUtils.dpToPx(42) + DisplayUtils.getDensityScale());
				float tableViewMaxHeight = DisplayUtils.dpToPxInt(200);
				if (tableViewHeight < tableViewMaxHeight) {
					lightboxTableLo.setHeight(tableViewHeight);
				}
				else {
					lightboxTableLo.setHeight(tableViewMaxHeight);
				}

				lightbox.setDisplay(YogaDisplay.FLEX);
				// The picker's choice arrives through onCalendarItemClick, which calls confirm
				// again.
				root.calculateForActivity(MessageActivity.this);
				root.apply();

				return;
			}

			//we have only one calendar, silently use it as default one
			CalendarInfo calendarInfo = calendarInfos.get(0);
			selectedCalendarId = calendarInfo.id;
			Log.d(TAG, "using calendar " + calendarInfo.name + " with id " + calendarInfo.id + " silently");
		}
		else {
			Log.d(TAG, "calendar id: " + selectedCalendarId + " is already selected!");
		}

		if (!selectedCalendarId.equals("")) {

			//reuse an event in the appointment's time range, otherwise create one
			long beginTime = termin.getTime();
			// 1800000 ms is 30 minutes; the same span is used for the search window and for the
			// inserted event.
			long endTime = beginTime + 1800000;
			String[] proj = new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_ID};

			String eventId = "";
			// Searches for instances in the 30-minute window that match the message name as search
			// text; a match is reused, so repeated exports do not insert a second event.
			Cursor cursor = CalendarContract.Instances.query(this.getContentResolver(), proj, beginTime, endTime, message.name);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Stores the event id of the first match rather than the instance _ID.
				eventId = "" + cursor.getLong(cursor.getColumnIndex("event_id"));
			}
			else {
				ContentResolver cr = this.getContentResolver();
				ContentValues values = new ContentValues();
				values.put(CalendarContract.Events.DTSTART, termin.getTime());
				values.put(CalendarContract.Events.DTEND, termin.getTime() + 1800000);
				values.put(CalendarContract.Events.TITLE, message.name);
				values.put(CalendarContract.Events.DESCRIPTION, message.content);
				values.put(CalendarContract.Events.CALENDAR_ID, selectedCalendarId);
				values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin");
				// insert may return null, which leaves eventId empty; the mapping below is still
				// saved.
				Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

				if (uri != null) {
					eventId = uri.getLastPathSegment();
				}

				Log.d(TAG, "event created with id " + eventId);

			}
			cursor.close();

			DaoSession daoSession;
			try {
				daoSession = DBHolder.getInstance().getDefSession();
			} catch (Exception e) {
				Log.d(TAG, "Can not get instance of DBHolder " + e.getMessage());
				ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by saving appointment", "error", e.getMessage());
				return;
			}

			//open a transaction in order to perform delete and insert atomic
			org.greenrobot.greendao.database.Database database = daoSession.getMessageDao().getDatabase();
			try {
				//start transaction
				database.beginTransaction();

				// Matches settings of type message_appointment keyed by the appointment id;
				// executeDeleteWithoutDetachingEntities leaves already loaded Setting objects in
				// the session cache.
				QueryBuilder<Setting> qb = daoSession.getSettingDao().queryBuilder();
				qb.where(SettingDao.Properties.Type.eq("message_appointment"), SettingDao.Properties.Key.eq(message.appointment_id.toString()));
				qb.buildDelete().executeDeleteWithoutDetachingEntities();

				Setting setting = new Setting();
				setting.type = "message_appointment";
				setting.key = message.appointment_id.toString();
				setting.value = eventId;
				daoSession.getSettingDao().insert(setting);
				// Only this call commits; an exception before it makes endTransaction roll back
				// both the delete and the insert.
				database.setTransactionSuccessful();

				androidx.appcompat.app.AlertDialog.Builder bld1 = new androidx.appcompat.app.AlertDialog.Builder(this);
				bld1.setMessage(AppHelper.getString("termin_insert_success"));
				bld1.setPositiveButton(R.string.ok, null);
				bld1.show();

				//Update view
				show();
			} catch (Exception e) {
				Log.d(TAG, "Can not save appointment in local SQLite db " + e.getMessage());
				ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by saving appointment", "error", e.getMessage());
			} finally {
				database.endTransaction();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the calendar request code is handled; the flag is set whatever the user chose, and
		// confirm runs again, which either goes on or, if access is still missing, returns without
		// asking again.
		switch (requestCode) {
			case CALENDAR_PERMISSIONS_GRANT_CODE:
				isPermisstionsRequested = true;
				confirm();
				break;
		}
	}
}
