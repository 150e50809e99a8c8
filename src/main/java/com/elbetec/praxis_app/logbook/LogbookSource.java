/*
 * Keeps local logbooks and their events in step with the praxis server through XML requests, and
 * pushes events to the LZD JSON API, all as RxJava chains. A PublishSubject of Type signals is
 * throttled to ten seconds of quiet and then runs two passes in order. The logbook pass compares
 * the server journal list with local logbooks, turns the differences into create, merge, push or
 * delete steps, and then uploads logbooks that have no remote id. The event pass downloads changed
 * items, sends newer local ones back, uploads unsent events and deletes removed ones. Login and
 * security-key app messages trigger these passes, as does the end of each LZD push. Per-logbook
 * timestamps and sync-required flags in the default SharedPreferences carry state between runs,
 * and payloads are encrypted with the KeystoreService key before upload.
 */
package com.elbetec.praxis_app.logbook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.SymmCipher;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.RuntimeError;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.network.ReachabilityMonitor;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructing an instance subscribes the throttled sync pipeline, the five-second startup timer
 * and the app-message listener. No Disposable is kept for any of them, so each lives as long as
 * its source.
 */
public class LogbookSource
{
	public final static String LZD_FILENAME = "lzd_logbooks.xml";

	private final static String TAG = "lbs:";
	/**
	 * Returned to callers by getSubject.
	 */
	private final PublishSubject<Logbook> internalSubject;
	/**
	 * Carries scheduleSync signals into the pipeline built in the constructor, which is its only
	 * subscriber in this class.
	 */
	private final PublishSubject<Type> syncSubject;

	public LogbookSource ()
	{
		internalSubject = PublishSubject.create();
		syncSubject = PublishSubject.create();

		// throttleWithTimeout passes a signal only after ten quiet seconds and keeps the latest
		// one: signals at 0 s, 4 s and 9 s give one run at about 19 s. syncLogbooksRX ends in
		// toList, so the first flatMap emits once per signal, after the whole logbook pass, and
		// the event pass starts only then. Both stages turn failures into values with
		// onErrorReturn. An error reaching this subscriber would end the subscription, and no
		// later signal would sync.
		syncSubject.observeOn(Schedulers.io())
				.throttleWithTimeout(/* if another event occurs in this timeframe, all events are discared except last*/10, TimeUnit.SECONDS)
				.flatMap(this::syncLogbooksOnSignal)
				.flatMap(this::syncLogbookEventsOnSignal)
				.subscribe(
						s -> {},
						throwable -> Log.e(TAG, "error on update: " + throwable.getMessage()),
						() -> Log.d(TAG, "update finished")
				);

		//	sync after startup
		Observable.timer(5, TimeUnit.SECONDS)
				.doOnNext(aLong -> {
					Log.d(TAG, "syncing first time");
					// Only flags both syncs as required in the default preferences. The timer does
					// not emit on syncSubject, so no sync starts from here.
					FileUtils.getDefaultPreferences().edit().putBoolean("lbs_sync_required", true).apply();
					FileUtils.getDefaultPreferences().edit().putBoolean("lbs_items_sync_required", true).apply();
				})
				.subscribe();

		// App messages are handled on the io scheduler, and onAppMessage turns login and
		// security-key messages into sync signals.
		ServiceLocator.getInstance()
				.getService(AppMessageService.class)
				.getSubject()
				.observeOn(Schedulers.io())
				.subscribe(
						this::onAppMessage,
						throwable -> Log.e(TAG, "error on listening to app message service in logbook source: " + throwable.getMessage()),
						() -> Log.d(TAG, "app message listener is finished in logbook source")
				);
	}

	/**
	 * One step produced by diffRemoteLogbooks and run by applyLogbookChange. local is null for
	 * CREATE, remote is null for DELETE, and both are set for PUSH and MERGE.
	 */
	class ChangeLogbookEvent
	{
		public Logbook local;
		public Logbook remote;
		public LogbookChangeType type;

		public ChangeLogbookEvent (Logbook l, Logbook r, LogbookChangeType type)
		{
			local  = l;
			remote = r;
			this.type = type;
		}
	}

	/**
	 * Pair built by combineWithAccount when loadLogbookEventsFromServerRX zips a logbook with the
	 * last ready account.
	 */
	class LogbookAndAccount
	{
		public Logbook logbook;
		public Account account;

		public LogbookAndAccount (Logbook logbook, Account account)
		{
			this.logbook = logbook;
			this.account = account;
		}
	}

	/**
	 * Entry queued by fetchEventsForLogbookRX. pushItemEvent uploads only entries of type PUSH and
	 * drops any other type.
	 */
	class LogbookItemEvent
	{
		public Event event;
		public LogbookChangeType type;

		public LogbookItemEvent (Event event, LogbookChangeType type)
		{
			this.event = event;
			this.type = type;
		}
	}

	/**
	 * Removes the local LZD logbook file and then hands event cleanup to Event.clean.
	 */
	public void clean ()
	{
		LocalStorage.delete(LZD_FILENAME);
		Event.clean();
	}

	/**
	 * Logbook stage of the constructor pipeline. A failure sets lbs_sync_required and is replaced
	 * by the string ignore, so the pipeline keeps running. handleTypeName removes the flag only
	 * for any other result, so the flag stays set after a failed pass and is cleared after a
	 * successful one, where syncLogbooksRX yields ok.
	 */
	private ObservableSource<Type> syncLogbooksOnSignal (Type type)
	{
		Log.d(TAG, "got signal to sync logbook: " + type);
		return syncLogbooksRX()
				.onErrorReturn(
						throwable -> {
							Log.d(TAG, "error by syncing logbooks: " + throwable.getMessage());
							FileUtils.getDefaultPreferences().edit().putBoolean("lbs_sync_required", true).apply();
							return "ignore";
						}
				)
				.map(new TypeNameHandler(type));
	}

	/**
	 * Clears lbs_sync_required unless the pass failed. result must be non-null, because equals is
	 * called on it.
	 */
	static void handleTypeName (Type type, String result)
	{
		if (!result.equals("ignore"))
		{
			FileUtils.getDefaultPreferences().edit().remove("lbs_sync_required").apply();
		}
	}

	/**
	 * Event stage, built like syncLogbooksOnSignal but with lbs_items_sync_required.
	 * syncLogbookEventsRX yields bla on success, which is not ignore, so handleTypeString clears
	 * the flag, while a failure sets it.
	 */
	private ObservableSource<Type> syncLogbookEventsOnSignal (Type type)
	{
		Log.d(TAG, "got signal to sync logbook items: " + type);
		return syncLogbookEventsRX()
				.onErrorReturn(
						throwable -> {
							Log.d(TAG, "error by syncing events: " + throwable.getMessage());
							FileUtils.getDefaultPreferences().edit().putBoolean("lbs_items_sync_required", true).apply();
							return "ignore";
						}
				)
				.map(new TypeStringHandler(type));
	}

	/**
	 * Clears lbs_items_sync_required for any result other than ignore.
	 */
	static void handleTypeString (Type type, String result)
	{
		if (!result.equals("ignore"))
		{
			FileUtils.getDefaultPreferences().edit().remove("lbs_items_sync_required").apply();
		}
	}

	/**
	 * Collects the logbook's events that overlap its longterm ranges and hands each to the LZD
	 * push. With ignoreDates true every overlapping event is taken; otherwise only events flagged
	 * IsLZDSyncRequired are taken. The method is declared to throw because metadata is parsed
	 * here, before any Observable is built, so invalid metadata ends the caller's chain with an
	 * error.
	 */
	private ObservableSource<Logbook> syncLzdEventsInRanges (final boolean ignoreDates, final Logbook logbook) throws Exception
	{
		Log.d(TAG, "lzd: syncing " + logbook.lzd_token);

		//	get all events in range
		JSONObject metadata = new JSONObject(logbook.metadata);

		List<Event> events_to_push = new ArrayList<>();
		// logbook.metadata must parse as a JSON object. An empty object yields no events. A
		// non-empty object must contain longterm with range_from and range_to arrays, or
		// getJSONObject throws.
		if (metadata.length() != 0)
		{
			JSONArray ranges_from = metadata.getJSONObject("longterm").getJSONArray("range_from");
			JSONArray ranges_to = metadata.getJSONObject("longterm").getJSONArray("range_to");
			// Ranges are paired by index, so both arrays must be non-empty and of equal length;
			// otherwise nothing is pushed for this logbook.
			if (ranges_from.length() != 0 && ranges_to.length() != 0 && ranges_from.length() == ranges_to.length())
			{
				for (int i = 0; i < ranges_from.length(); i++)
				{
					String range_from = ranges_from.getString(i);
					String range_to = ranges_to.getString(i);
					Log.d(TAG, "lzd: fetching Events from: " + range_from + " to: " + range_to);

					// Range bounds are dd.MM.yyyy days read in the device's default time zone,
					// unlike syncLZDEventRX, which reads them in timezone_Berlin.
					Date from = DateHelper.parse(range_from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
					// range_to is moved to the start of the following day and used as an exclusive
					// bound. A range from day D1 to day D2 therefore covers D1 00:00 up to but not
					// including D2+1 00:00, which includes the whole last day.
					Date to = DateHelper.addDays(DateHelper.parse(range_to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()), +1);

					QueryBuilder<Event> qb = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
					// The three OR clauses match an event that starts inside the range, ends
					// inside it, or starts on or before its start and ends on or after its end.
					// Together they cover every event that overlaps the range for a non-zero span.
					if (ignoreDates)
					{
						// get all events in range
						qb.where(
								EventDao.Properties.Logbook_id.eq(logbook.uid),
								qb.or(
										qb.and(
												EventDao.Properties.Start.ge(from),
												EventDao.Properties.Start.lt(to)
										),
										qb.and(
												EventDao.Properties.Finish.gt(from),
												EventDao.Properties.Finish.le(to)
										),
										qb.and(
												EventDao.Properties.Start.le(from),
												EventDao.Properties.Finish.ge(to)
										)
								)
						);
					}
					else
					{
						Log.d(TAG, "lzd: only locally changed events!");

						qb.where(
								EventDao.Properties.Logbook_id.eq(logbook.uid),
								//	include only locally changed files
								EventDao.Properties.IsLZDSyncRequired.eq(true),
								//	within range
								qb.or(
										qb.and(
												EventDao.Properties.Start.ge(from),
												EventDao.Properties.Start.lt(to)
										),
										qb.and(
												EventDao.Properties.Finish.gt(from),
												EventDao.Properties.Finish.le(to)
										),
										qb.and(
												EventDao.Properties.Start.le(from),
												EventDao.Properties.Finish.ge(to)
										)
								)
						);
					}
					// Newest start comes first and ties are broken by ascending uid, so events
					// within one range are pushed in a stable order.
					qb.orderDesc(EventDao.Properties.Start);
					qb.orderAsc(EventDao.Properties.Uid);
					events_to_push.addAll(qb.list());
				}
			}
		}
		Log.d(TAG, "lzd: got " + events_to_push.size() + " events to synchronize");

		// Each collected event is handed with the logbook to LogbookEventLinkHandler. toList waits
		// for all of them, so one logbook is emitted after the last event has been handled.
		return Observable
				.fromIterable(events_to_push)
				.map(new LogbookEventLinkHandler(this, logbook))
				.toList()
				.toObservable()
				.map(new LogbookEntriesHandler(logbook));
	}

	/**
	 * Logs how many events the LZD pass handled for the logbook.
	 */
	static void handleLogbookEntries (Logbook logbook, List<?> events)
	{
		Log.d(TAG, "lzd: processed " + events.size() + " events in logbook " + logbook.remote_id);
	}

	/**
	 * Runs the logbook through LogbookPrepareHandler and then LogbookFinishHandler, in that order,
	 * on the subscribing thread. Both LZD chains run this before they read the ranges from
	 * metadata.
	 */
	private Observable<Logbook> renewLZDRangeRX (Logbook logbook)
	{
		return Observable
				.just(logbook)
				.map(LogbookPrepareHandler.INSTANCE)
				.map(LogbookFinishHandler.INSTANCE);
	}

	/**
	 * Hands the logbook to its component factory for periodic LZD work. A logbook without a
	 * factory is left as it is.
	 */
	static void finishLogbook (Logbook logbook)
	{
		final LogbookComponentFactory factory = logbook.getComponentFactory();
		if (factory != null)
		{
			factory.doPeriodicLZDWork(logbook);
		}
	}

	// fetches the LZD ranges at most once an hour and stores them in the logbook metadata
	static Logbook refreshLzdRanges (Logbook logbook)
	{
		// Refresh throttling is per logbook uid and is kept in the default preferences, so it
		// survives restarts. The stored value is a UTC yyyyMMddHHmmss stamp, written only after a
		// reply that was not denied.
		final SharedPreferences settings = FileUtils.getDefaultPreferences();
		final String settings_key = "lzd_last_ranges_refresh_" + logbook.uid;
		final String last_refresh_str = settings.getString(settings_key, "");
		boolean refresh_required;
		if (!last_refresh_str.isEmpty())
		{
			Date last_refresh = DateHelper.parse(last_refresh_str, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
			Date an_hour_ago = DateHelper.addSeconds(new Date(), -3600);
			// A refresh is skipped only when the stored stamp parses and lies less than 3600
			// seconds in the past. A stamp 30 minutes old returns the logbook unchanged; one 61
			// minutes old, or an unparsable one, triggers a request.
			refresh_required = !(last_refresh != null && last_refresh.getTime() > an_hour_ago.getTime());
		}
		else
		{
			refresh_required = true;
		}
		if (!refresh_required)
		{
			return logbook;
		}

		Log.d(TAG, "lzd: need to refresh ranges for logbook: " + logbook.uid);
		final String LZD_API_VERSION = AppHelper.getString("lzd_app_version");
		// lzd_server_api_url is joined directly to api/v, lzd_app_version, /praxis_app/, the
		// logbook's lzd_token and /range, with no separator added after the base URL.
		String url = AppHelper.getString("lzd_server_api_url") + "api/v" + LZD_API_VERSION + "/praxis_app/" + logbook.lzd_token + "/range";
		HttpQueryBuilder builder = new HttpQueryBuilder();
		builder.param("password_datum", logbook.lzd_password);
		// The request runs synchronously on the calling thread and yields the body as a string, or
		// null, which is handled below.
		String response = NetworkManager.createRequest()
				.method("get")
				.parameters(builder)
				.url(url)
				.auth("lzd")
				.useOurCertificate()
				.doNotLoadFromCacheOnFailure()
				.performSyncAsString();

		// With a null reply the stamp is not written, so the next call requests the ranges again
		// instead of waiting an hour.
		if (response == null)
		{
			Log.e(TAG, "lzd: empty answer on check ranges");
			ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by ranges refresh LZD: response was null");
		}
		else if (!response.contains("Access denied"))
		{
			// Any reply that does not contain the text Access denied is parsed as JSON. The stamp
			// is written after the try block, so even a reply that fails to parse holds off the
			// next refresh for an hour.
			try
			{
				JSONObject json_response = new JSONObject(response);
				JSONArray new_ranges_to = json_response.getJSONArray("range_to");
				JSONArray new_ranges_from = json_response.getJSONArray("range_from");
				// Old and new ranges are compared as the joined JSON text of range_to followed by
				// range_from. Any change in order, count or value counts as different and is
				// saved; identical text leaves metadata and storage untouched.
				String new_ranges = new_ranges_to.toString() + new_ranges_from.toString();

				// Requires the stored metadata to hold longterm with both arrays. Otherwise the
				// JSONException is caught and only printed.
				JSONObject metadata = new JSONObject(logbook.metadata);
				JSONObject longterm = metadata.getJSONObject("longterm");
				JSONArray ranges_to = longterm.getJSONArray("range_to");
				JSONArray ranges_from = longterm.getJSONArray("range_from");
				if (new_ranges.equals(ranges_to.toString() + ranges_from.toString()))
				{
					Log.d(TAG, "lzd: ranges are equal, skipping");
				}
				else
				{
					Log.d(TAG, "lzd: ranges are NOT equal, assigning new value");
					longterm.put("range_to", new_ranges_to);
					longterm.put("range_from", new_ranges_from);
					logbook.metadata = metadata.toString();
					// saveLZD persists the changed metadata, so later range checks on this logbook
					// use the new arrays.
					logbook.saveLZD();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			settings.edit().putString(
					settings_key,
					DateHelper.format(new Date(), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)
			).apply();
		}
		else
		{
			// A denied reply is only logged. The stamp is not written, so the next call tries
			// again.
			Log.d(TAG, "lzd: Http: Access was denied");
			ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Http: Access was denied");
		}
		// Returns the same instance in every case, so callers cannot tell from the result whether
		// ranges changed or the request failed.
		return logbook;
	}

	/**
	 * LZD sync for one logbook: skip logbooks without password or token, confirm if needed, drop
	 * logbooks that are still unconfirmed, refresh ranges, then push events; allEvents becomes
	 * ignoreDates. A dropped logbook completes without emitting, and subscribers still see a
	 * normal completion.
	 */
	private Observable<Logbook> syncLZDLogbookRX (Logbook logbook, boolean allEvents)
	{
		return Observable
				.just(logbook)
				.filter(logbook1 -> {
					// An empty password or token completes the chain without emitting, so nothing
					// is sent to LZD for that logbook.
					if (logbook1.lzd_password.equals("") || logbook1.lzd_token.equals(""))
					{
						return false;
					}
					return true;
				})
				// confirm logbook if needed
				.flatMap(this::ensureLzdConfirmed)
				.filter(logbook1 -> logbook1.confirmed)
				// renew ranges
				.flatMap(this::renewLzdRangesIfConfirmed)
				.flatMap(logbook1 -> {
					return syncLzdEventsInRanges(allEvents, logbook1);
				});
	}

	/**
	 * Pushes one event to LZD. It loads the event's logbook, requires isPaedexpert and
	 * confirmation, refreshes ranges, and passes the event on only when it overlaps a range. Each
	 * failed check completes the chain empty, so syncLZDEvent's completion callback still runs and
	 * schedules a server sync even when nothing was sent.
	 */
	private Observable<Event> syncLZDEventRX (Event event)
	{
		return Observable
				.just(event)
				.flatMap(event1 -> {
					// 	load logbook
					final Logbook logbook = Logbook.loadLZDLogbook(event1.logbook_id);
					// A missing logbook becomes an empty Observable rather than an error.
					if (logbook != null)
					{
						return Observable.just(logbook);
					}
					return Observable.empty();
				})
				//	test if lzd is set
				.filter(Logbook::isPaedexpert)
				//	confirm if not confirmed
				.flatMap(logbook -> checkLzdConfirmation(logbook))
				.filter(logbook -> logbook.confirmed)
				//	renew ranges if confirmed
				.flatMap(this::renewConfirmedLzdRanges)
				// 	test if event is in range of event
				.filter(logbook -> {
					JSONObject metadata = new JSONObject(logbook.metadata);
					JSONArray ranges_to = metadata.getJSONObject("longterm").getJSONArray("range_to");
					JSONArray ranges_from = metadata.getJSONObject("longterm").getJSONArray("range_from");
					for (int i = 0; i < ranges_to.length(); i++)
					{
						String range_from = ranges_from.getString(i);
						String range_to = ranges_to.getString(i);

						// Bounds here are parsed in timezone_Berlin, and range_to is moved one day
						// on so all of that day is covered.
						long _range_start_t = DateHelper.parse(range_from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin).getTime();
						// Uses the same exclusive end bound as syncLzdEventsInRanges: the end of
						// the last day is the start of the next one.
						long _range_end_t = DateHelper.addDays(DateHelper.parse(range_to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin), +1).getTime();
						long _event_start_t = event.start.getTime();
						long _event_end_t = event.finish.getTime();

						// Matches when the event starts inside the range, ends inside it, or
						// strictly encloses it. Example: for a one-day range and an event from
						// 23:00 the previous day to 01:00 inside that day, the event's end is at
						// or after the range start and before the exclusive end, so the second
						// clause holds.
						if ((_range_start_t <= _event_start_t && _range_end_t > _event_start_t) ||
								(_range_start_t <= _event_end_t && _range_end_t > _event_end_t) ||
								(_range_start_t > _event_start_t && _range_end_t < _event_end_t))
						{
							return true;
						}
					}
					// If no range matches, the event is dropped without being sent.
					return false;
				})
				//	push event if in range
				.map(new EventLogbookLinkHandler(this, event));
	}

	/**
	 * Chooses the LZD call from local state: a locally deleted event is deleted in LZD, one
	 * without lzdid is created, and any other is updated. Each call throws when the reply is
	 * missing or cannot be parsed. handleLzdEvent makes the same choice with its parameters in the
	 * other order.
	 */
	Event dispatchLzdEventAndReturn (Event event, Logbook logbook)
	{
		Log.d(TAG, "lzd: processing " + event.lzdid + " :: deleted? " + event.isLocalDeleted);
		//	was locally deleted?
		if (event.isLocalDeleted)
		{
			//	delete in LZD
			deleteLZDEvent(event, logbook);
		}
		else if (event.lzdid.equals(""))
		{
			//	write new
			createLZDEvent(event, logbook);
		}
		else
		{
			// 	update in lzd
			updateLZDEvent(event, logbook);
		}
		return event;
	}

	/**
	 * Confirms a logbook whose confirmed flag is false and passes a confirmed one through
	 * unchanged. checkLzdConfirmation does the same for the single-event path.
	 */
	private ObservableSource<Logbook> ensureLzdConfirmed (Logbook logbook)
	{
		Log.d(TAG, "lzd: got lzd logbook: " + logbook.remote_id + " is confirmed? " + logbook.confirmed);
		//	check if we've confirmed this logbook yet
		if (!logbook.confirmed)
		{
			//	confirm
			return confirmLZDLogbookRX(logbook);
		}
		return Observable.just(logbook);
	}

	/**
	 * Range refresh step of syncLZDLogbookRX. renewConfirmedLzdRanges is the same step for
	 * syncLZDEventRX.
	 */
	private ObservableSource<Logbook> renewLzdRangesIfConfirmed (Logbook logbook)
	{
		Log.d(TAG, "lzd: got confirmed lzd logbook, let's update ranges...");
		// 	load ranges from online
		return renewLZDRangeRX(logbook);
	}

	private ObservableSource<Logbook> renewConfirmedLzdRanges (Logbook logbook)
	{
		Log.d(TAG, "lzd: got confirmed lzd logbook, let's update ranges...");
		// 	load ranges from online
		return renewLZDRangeRX(logbook);
	}

	private ObservableSource<Logbook> checkLzdConfirmation (Logbook logbook)
	{
		Log.d(TAG, "lzd: got lzd logbook: " + logbook.remote_id + " is confirmed? " + logbook.confirmed);
		//	check if we've confirmed this logbook yet
		if (!logbook.confirmed)
		{
			//	confirm
			return confirmLZDLogbookRX(logbook);
		}

		return Observable.just(logbook);
	}

	/**
	 * Pushes pending LZD changes of every LZD logbook in turn. concatMap starts the next logbook
	 * only after the previous one completes, and only events flagged IsLZDSyncRequired are sent.
	 * lzd_sync_required is removed once all have completed, including logbooks that were skipped.
	 * An error from any logbook ends the chain before that and leaves the flag as it was.
	 */
	public Observable<String> syncAllLZD ()
	{
		return Observable
				.fromIterable(Logbook.loadLZDLogbooks())
				.concatMap(this::syncLzdLogbookOnce)
				.toList()
				.toObservable()
				.map(
						list -> {
							FileUtils.getDefaultPreferences().edit().remove("lzd_sync_required").apply();
							return "ok";
						}
				);
	}

	/**
	 * Passes false, so only events flagged for LZD sync are sent, not every event in range.
	 */
	private ObservableSource<Logbook> syncLzdLogbookOnce (Logbook logbook)
	{
		return syncLZDLogbookRX(logbook, false);
	}

	/**
	 * Login and a scanned security key both end in scheduleSync. Several such messages within ten
	 * seconds collapse into one run because of the throttle.
	 */
	private void onAppMessage (AppMessageEvent event)
	{
		//	Logged In
		if (event.type.equals("account") && event.message.equals("logged_in"))
		{
			Log.d(TAG, "user is logged in, schedule logbooks download");
			scheduleSync();
		}

		//	security key scanned
		if (event.type.equals("security_key") && event.message.equals("security_key_scanned"))
		{
			// 	schedule sync
			Log.d(TAG, "user has security key scanned, schedule logbooks update");
			scheduleSync();
		}
	}

	private void onLzdSyncCompleted ()
	{
		Log.d(TAG, "lzd: sync completed, schedule server sync");
		//	trigger server sync
		scheduleSync();
	}

	/**
	 * Starts the event push on the io scheduler and drops the Disposable, so the call cannot be
	 * cancelled. A failure sets lzd_sync_required, which syncAllLZD clears after a successful full
	 * pass. Completion, whether or not the event was sent, schedules a server sync.
	 */
	public void syncLZDEvent (Event event)
	{
		syncLZDEventRX(event)
				.subscribeOn(Schedulers.io())
				.subscribe(
						event1 -> Log.d(TAG, "lzd: event sync'ed"),
						throwable -> {
							Log.e(TAG, "lzd: error by sync'ing event: " + throwable.getMessage());
							FileUtils.getDefaultPreferences().edit().putBoolean("lzd_sync_required", true).apply();
						},
						() -> this.onLzdSyncCompleted()
				);
	}

	/**
	 * Same as syncLZDEvent for a whole logbook. allEvents true sends every event that overlaps a
	 * range, not only flagged ones.
	 */
	public void syncLZDLogbook (Logbook logbook, boolean allEvents)
	{
		syncLZDLogbookRX(logbook, allEvents)
				.subscribeOn(Schedulers.io())
				.subscribe(
						logbook1 -> Log.d(TAG, "lzd: logbook " + logbook1.remote_id + " sync'ed"),
						throwable -> {
							Log.e(TAG, "lzd: error by sync: " + logbook.remote_id + " : " + throwable.getMessage());
							FileUtils.getDefaultPreferences().edit().putBoolean("lzd_sync_required", true).apply();
						},
						() -> this.onLzdLogbookSyncCompleted(logbook)
				);
	}

	/**
	 * Each completed LZD logbook push schedules a server sync.
	 */
	private void onLzdLogbookSyncCompleted (Logbook logbook)
	{
		Log.d(TAG, "lzd: sync " + logbook.remote_id + " completed");
		scheduleSync();
	}

	/**
	 * Confirms the logbook with LZD. It waits for one reachability state, then posts the password
	 * as JSON to the confirm endpoint. Once the request has been made, the logbook is emitted
	 * whatever the reply. confirmed is set and saved only on success or on the already-confirmed
	 * technical error, and callers filter on confirmed afterwards.
	 */
	private Observable<Logbook> confirmLZDLogbookRX (final Logbook logbook)
	{
		Log.d(TAG, "lzd: doin' confirm");

		return Observable
				.just(logbook)
				.flatMap(logbook1 -> {
					Log.d(TAG, "got account");
					return ServiceLocator.getInstance()
							.getService(ReachabilityMonitor.class)
							.observeReachability()
							.take(1)
							.map(new LogbookResultHandler(logbook1));
				})
				.flatMap(logbook1 -> {
					String LZD_API_VERSION = AppHelper.getString("lzd_app_version");
					String url = AppHelper.getString("lzd_server_api_url") + "api/v" + LZD_API_VERSION + "/praxis_app/" + logbook1.lzd_token + "/confirm";
					// The password is sent in the JSON body here, while the range request sends it
					// as a query parameter.
					JSONObject p = new JSONObject();
					try
					{
						p.put("password_datum", logbook1.lzd_password);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					String response = NetworkManager.createRequest()
							.method("post")
							.url(url)
							.auth("lzd")
							.useOurCertificate()
							.rawBody(p.toString())
							.performSyncAsString();
					// A null reply skips all handling, so the logbook is emitted unconfirmed and
					// is filtered out downstream.
					if (response != null)
					{
						Log.d(TAG, "lzd: got confirm response");

						try
						{
							JSONObject json_response = new JSONObject(response);
							if (json_response.getBoolean("success"))
							{
								logbook1.confirmed = true;
								logbook1.saveLZD();

								Log.d(TAG, "lzd: confirmed successfully");

								// 	log firebase
								Bundle params = new Bundle();
								params.putString("message", "in worker");
								ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("LZD successfully confirmed", params);
							}
							else
							{
								// display_error falls back to lzd_error_server when either key is
								// missing. If display_error is present but technical_error is not,
								// the catch overwrites the display text as well, and
								// technical_error stays empty.
								String display_error;
								String technical_error = "";
								try
								{
									display_error = json_response.getString("display_error");
									technical_error = json_response.getString("technical_error");
								}
								catch (JSONException json_exception)
								{
									display_error = AppHelper.getString("lzd_error_server");
								}

								Log.e(TAG, "lzd: errors by confirmation: " + display_error + " tech: " + technical_error);

								Bundle params = new Bundle();
								params.putString("error", display_error);
								ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming LZD", params);

								// When the server reports the entry as registered and confirmed
								// with exactly this text, the logbook is marked confirmed as on
								// success; any other wording leaves it unconfirmed.
								if (technical_error.equals("Entry is already registered AND confirmed. You cannot register and confirmed entry."))
								{
									logbook1.confirmed = true;
									logbook1.saveLZD();

									Log.d(TAG, "lzd: confirmed after error");

									// 	log firebase and set confirmed
									Bundle params1 = new Bundle();
									params1.putString("message", "in worker after failure");
									ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("LZD successfully confirmed", params1);
								}
							}
						}
						catch (JSONException json_exception)
						{
							// An unparsable reply is only reported to FirebaseService, and the
							// logbook stays unconfirmed.
							Bundle params = new Bundle();
							params.putString("error", json_exception.getMessage());
							ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error by confirming LZD in worker", params);
						}
					}
					return Observable.just(logbook1);
				});
	}

	/**
	 * Server event sync for one logbook in three ordered steps: download and merge server items,
	 * upload items never sent, then delete removed ones. Each step emits the logbook once after it
	 * finishes, so the next step begins only then.
	 */
	private ObservableSource<Logbook> syncLogbookEvents (final Logbook logbook)
	{
		return loadLogbookEventsFromServerRX(logbook)
				// push events to server
				.flatMap(this::pushNonSynchronizedLocalEventsToServerRX)
				// delete events
				.flatMap(this::deleteDeletedEventsFromServerRX)
				;
	}

	/**
	 * The sync stages only log the received value and run both passes for any of them.
	 */
	public enum Type
	{
		BOTH,
		LOGBOOKS, EVENTS
	}

	/**
	 * Action for a logbook or an event. CREATE, MERGE and DELETE apply to logbooks in
	 * applyLogbookChange; PUSH applies to both logbooks and events.
	 */
	enum LogbookChangeType
	{
		CREATE,
		MERGE,
		PUSH,
		DELETE
	}

	/**
	 * Returns the subject itself, so callers can both subscribe to it and emit on it.
	 */
	public PublishSubject<Logbook> getSubject ()
	{
		return internalSubject;
	}

	private Observable<Logbook> deleteDeletedEventsFromServerRX (Logbook logbook)
	{
		return Observable.just(logbook)
				.flatMap(this::deleteRemovedEvents);
	}

	/**
	 * Requests a full sync. The throttle in the constructor delays it by ten seconds and merges it
	 * with any other requests in that window.
	 */
	public void scheduleSync ()
	{
		syncSubject.onNext(Type.BOTH);
	}

	public void scheduleSync (Type type)
	{
		syncSubject.onNext(Type.BOTH);
	}

	private Observable<Logbook> pushNonSynchronizedLocalEventsToServerRX (Logbook logbook)
	{
		return Observable.just(logbook)
				.flatMap(this::collectUnsyncedEvents);
	}

	/**
	 * Uploads, one at a time through concatMap, events of this logbook that have no server id
	 * (Syncid 0) and are not deleted locally. A failed upload is logged and replaced by the event,
	 * so the rest continue. The failed event keeps Syncid 0 and is picked up again on the next
	 * pass.
	 */
	private ObservableSource<Logbook> collectUnsyncedEvents (Logbook logbook)
	{
		final QueryBuilder<Event> unsyncedEvents = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
		unsyncedEvents.where(
				EventDao.Properties.Logbook_id.eq(logbook.uid),
				EventDao.Properties.Syncid.eq(0),
				EventDao.Properties.IsLocalDeleted.eq(false)
		);
		return Observable
				.fromIterable(unsyncedEvents.list())
				.concatMap(this::createEventRemotely)
				.toList()
				.toObservable()
				.map(new LogbookEntryListHandler(logbook));
	}

	static void handleLogbookEntryList (Logbook logbook, List<?> list)
	{
		Log.d(TAG, "created " + list.size() + " on server");
	}

	/**
	 * Deletes on the server the events that were deleted locally but had already been uploaded.
	 * flatMap lets the requests overlap. Without onErrorReturn, one failure fails the whole event
	 * pass, which syncLogbookEventsOnSignal records by setting lbs_items_sync_required.
	 */
	private ObservableSource<Logbook> deleteRemovedEvents (Logbook logbook)
	{
		final QueryBuilder<Event> deletedEvents = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
		deletedEvents.where(
				EventDao.Properties.Logbook_id.eq(logbook.uid),
				EventDao.Properties.IsLocalDeleted.eq(true),
				EventDao.Properties.Syncid.notEq(0L)
		);
		return Observable
				.fromIterable(deletedEvents.list())
				.flatMap(this::deleteEventRemotelyRX)
				.toList()
				.toObservable()
				.map(new LogbookListHandler(logbook));
	}

	static void handleLogbookList (Logbook logbook, List<?> list)
	{
		Log.d(TAG, "deleted " + list.size() + " remote events");
	}

	/**
	 * zipWith pairs the logbook with the first account that getLastReadyAccount emits, so the
	 * download waits until such an account exists.
	 */
	private Observable<Logbook> loadLogbookEventsFromServerRX (Logbook logbook)
	{
		return Observable
				.just(logbook)
				.doOnNext(logbook1 -> Log.d(TAG, "lbsy: doing loadLogbookEventsFromServerRX with " + logbook1.remote_id + " :: " + logbook1.name))
				.zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), this::combineWithAccount)
				.flatMap(this::fetchRemoteEventsSince);
	}

	private LogbookAndAccount combineWithAccount (Logbook logbook, Account account)
	{
		Log.d(TAG, "lbsy: combined with account");
		return new LogbookAndAccount(logbook, account);
	}

	/**
	 * Downloads items changed since the stored per-logbook stamp minus one day. The stamp defaults
	 * to a fixed value far in the past, so a logbook that was never synced requests all its items.
	 * The one-day overlap re-reads recent items, and items whose lastmod matches are skipped by
	 * the merge.
	 */
	private ObservableSource<Logbook> fetchRemoteEventsSince (LogbookAndAccount logbookAndAccount)
	{
		final String settings_key = "logbook_last_update_" + logbookAndAccount.logbook.remote_id;
		final SharedPreferences settings = FileUtils.getDefaultPreferences();
		Date last_updated_date;
		{
			last_updated_date = DateHelper.parse(
					settings.getString(settings_key, "19990909000000"),
					"yyyyMMddHHmmss",
					DateHelper.locale_en_US_POSIX,
					DateHelper.timezone_UTC
					);
			last_updated_date = DateHelper.addDays(last_updated_date, -1);
		}
		Log.d(TAG, "lbsy: testing events for key: " + settings_key + " since " + last_updated_date);
		// now is taken before the request, so server changes made while the request runs fall
		// inside the next window instead of being missed.
		final Date now = new Date();

		final UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();
		// last_updated is sent in whole epoch seconds: a stamp of 1,700,000,000,500 ms is sent as
		// 1700000000.
		final HttpQueryBuilder builder = new HttpQueryBuilder()
				.param("journal_id", logbookAndAccount.logbook.remote_id)
				.param("last_updated", "" + last_updated_date.getTime() / 1000)
				.param("patient[token]", "" + user_credentials.getToken());

		// The new stamp is stored only when the whole download and push completes. An error leaves
		// the old stamp, so the same window is fetched again.
		return fetchEventsForLogbookRX(logbookAndAccount.logbook, builder, last_updated_date)
				.doOnComplete(
						() -> {
							Log.d(TAG, "syncing " + logbookAndAccount.logbook.remote_id + " finished, setting date to preferences: " + now);
							settings.edit().putString(
									settings_key,
									DateHelper.format(now, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)
							).apply();
						}
				);

	}

	/**
	 * Requests items.xml for the logbook and merges each listed item into the database. It then
	 * collects local events that must be sent back and uploads them one after another before
	 * emitting the logbook once.
	 */
	private Observable<Logbook> fetchEventsForLogbookRX (Logbook logbook, HttpQueryBuilder builder, Date last_updated_date)
	{
		Log.d(TAG, "performing server request");
		return NetworkManager.createRequest()
				.auth("logbook")
				.method("get")
				.praxisUrl("items.xml")
				.parameters(builder)
				.performAsObservable()
				.flatMap(response ->
				{
					// 	evaluate xml,
					//	get all items from xml,
					//	write ids into logbook
					if (response.code() > 200)
					{
						// Reached for every status above 200, so a 201 or 204 also fails the
						// request. The response is closed before throwing.
						response.close();
						throw new RuntimeException(response.message());
					}
					final Response server_response = response;
					// Every XML server reply in this class goes through the same checks, in this
					// order: status, non-null body, parseable XML, then XMLHelper.responseError.
					final ResponseBody response_body = server_response.body();
					if (response_body == null)
					{
						throw new RuntimeException("empty server response");
					}
					// string() reads the whole body and can be called only once.
					final String response_string1 = response_body.string();

					final XmlNode root = XmlNode.parseString(response_string1);
					if (root == null)
					{
						throw new RuntimeError(500, AppHelper.getString("response_error"));
					}

					final XMLHelper.XmlException error = XMLHelper.responseError(root);
					if (error != null)
					{
						throw error;
					}
					final List<LogbookItemEvent> received_events = new ArrayList<>();
					final List<Long> received_event_ids = new ArrayList<>();
					final EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
					// Each id child is one server item. Its text is the server id, and its
					// attributes carry deleted_at, comment and last_updated.
					for (final XmlNode idnode : root.findChildren("id"))
					{
						final String received_id_str = idnode.text;
						try
						{
							// Any exception for one item, including a non-numeric id, jumps to the
							// catch below and skips only that item.
							final long received_id_long = Long.parseLong(received_id_str);

							received_event_ids.add(received_id_long);
							final QueryBuilder<Event> qb = dao.queryBuilder();
							// Local events are matched by server id alone. A match is then
							// assigned to this logbook below.
							qb.where(EventDao.Properties.Syncid.eq(received_id_long));
							qb.limit(1);
							Event event = qb.unique();

							//	create new if no object is present locally
							if (event == null)
							{
								event = new Event();
								//	sync always
								event.lastmod = DateHelper.parse("1990-09-09", "yyyy-MM-dd", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
							}

							event.logbook_id = logbook.uid;

							// A non-empty deleted_at removes the matching local event instead of
							// merging it.
							String deleted_at = idnode.getAttribute("deleted_at");
							if (deleted_at == null || deleted_at.equals(""))
							{
								String comment_base64 = idnode.getAttribute("comment");
								// The literal text &#10; is stripped from the Base64 comment
								// before decoding.
								String comment_base64_no_lf = comment_base64.replace("&#10;", "");

								// 	practice security key
								final KeystoreService key_store_service = ServiceLocator.getInstance().getService(KeystoreService.class);
								// The comment is decrypted with the KeystoreService key. A null
								// result from decryptBase64 is handled as content that cannot be
								// restored from JSON.
								byte[] key_plain = key_store_service.secureKey;

								// 	actual decryption
								SymmCipher.DecryptResult decrypted = SymmCipher.decryptBase64(comment_base64_no_lf, key_plain);

								/*
								 * merge remote changes with local event
								 *
								 * if remote entries are newer, update local entries and insert items
								 */
								String last_updated_str = idnode.getAttribute("last_updated");
								// The server stamp carries its own zone through the ZZZ pattern.
								// The timezone_UTC argument only applies where the text gives
								// none.
								Date last_updated = DateHelper.parse(last_updated_str, "yyyy-MM-dd HH:mm:ss ZZZ", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);

								// Syncid 0 on the event marks an item that is not stored locally
								// yet, so it is inserted with the server id and stamp.
								if (event.syncid == 0)
								{
									if (decrypted != null)
									{
										event.restoreFromJSON(decrypted.getMessageAsUtf8String());
									}
									else
									{
										//	is not compatible JSON
										event.typ = "encrypted";
										// Undecryptable content is kept as raw Base64 with typ
										// encrypted rather than dropped.
										event.comment = comment_base64_no_lf;
									}
									//	fill last update info
									event.syncid = received_id_long;
									event.lastmod = last_updated;

									Log.d(TAG, "inserting locally: " + event.syncid);
									dao.insert(event);
								}
								else
								{
									//	update!
									long diff = DateHelper.getDateDiff(event.lastmod, last_updated, TimeUnit.SECONDS);
									Log.d(TAG, "got date comparision: " + diff + " (" + last_updated_str + " vs. " + event.lastmod);

									// diff is the gap between local lastmod and the server stamp
									// in seconds. A positive value takes the server-newer branch:
									// a diff of 5 overwrites the local event with the server copy.
									// A negative value queues a PUSH, and 0 leaves both sides as
									// they are.
									if (diff != 0)
									{
										if (diff > 0)
										{
											//	server is newer, store locally
											if (decrypted != null)
											{
												event.restoreFromJSON(decrypted.getMessageAsUtf8String());
											}
											else
											{
												//	is not compatible JSON
												event.typ = "encrypted";
												event.comment = comment_base64_no_lf;
											}
											//	update last update info
											event.lastmod = last_updated;

											dao.save(event);

											Log.d(TAG, "update local");
										}
										else
										{
											//	update on server
											received_events.add(new LogbookItemEvent(event, LogbookChangeType.PUSH));
										}
									}
								}
							}
							else
							{
								//	delete locally
								dao.delete(event);
								Log.d(TAG, "deleted locally");
							}
						}
						catch (Exception invalid_item)
						{
							// items that cannot be processed are skipped
						}
					}
					//	push local events that were not returned by the server
					{
						// Also queues local events of this logbook that already have a server id
						// and changed since the window start, but that the server did not list.
						// Events already in received_event_ids are skipped, so none is queued
						// twice.
						final QueryBuilder<Event> qb = dao.queryBuilder();
						qb.where(EventDao.Properties.Logbook_id.eq(logbook.uid), EventDao.Properties.Syncid.notEq(0), EventDao.Properties.Lastmod.ge(last_updated_date));

						for (final Event missingLocalEvent : qb.list())
						{
							if (!received_event_ids.contains(missingLocalEvent.syncid))
							{
								received_events.add(new LogbookItemEvent(missingLocalEvent, LogbookChangeType.PUSH));
							}
						}
					}
					// Queued entries are emitted one by one. concatMap below uploads them in
					// order, and toList then emits the logbook once.
					return Observable.fromIterable(received_events);
				})
				//	update on server
				.concatMap(this::pushItemEvent)
				.toList()
				.toObservable()
				.map(new LogbookListUpdateHandler(logbook));
	}

	static void updateLogbookList (Logbook logbook, List<?> logbookSyncs)
	{
		Log.d(TAG, "performed " + logbookSyncs.size() + " modifications");
	}

	/**
	 * A failed update is logged and replaced by the event, so one failing item neither stops the
	 * others nor keeps the download stamp from being written.
	 */
	private ObservableSource<Event> pushItemEvent (final LogbookItemEvent itemevent)
	{
		if (itemevent.type == LogbookChangeType.PUSH)
		{
			return updateEventRemotelyRX(itemevent.event)
					.onErrorReturn(
							throwable -> {
								Log.d(TAG, "error by logbook item remote update: " + throwable.getMessage());
								return itemevent.event;
							}
					);
		}
		return Observable.empty();
	}

	/**
	 * Runs the server event sync for each local LZD logbook that has a remote id, then posts
	 * lb_changed once. The returned bla is used only by handleTypeString, where anything other
	 * than ignore counts as success.
	 */
	public Observable<String> syncLogbookEventsRX ()
	{
		return getLocalLogbooks()
				.filter(logbook -> !logbook.remote_id.equals(""))
				.flatMap(this::syncLogbookEvents)
				.toList()
				.toObservable()
				.map(
						logbooks -> {
							Log.d(TAG, "processed " + logbooks.size() + " logbooks");
							//	push change event
							ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("lb_changed").type("lb"));
							return "bla";
						}
				);
	}

	/**
	 * Fetches the server journal list and applies the differences to local logbooks. It then
	 * uploads, one after another, the logbooks that still have no remote id, and posts
	 * lb_changed_lb. Local logbooks are reloaded after the changes are applied, so logbooks just
	 * created from the server, which carry a remote id, are not uploaded again.
	 */
	public Observable<String> syncLogbooksRX ()
	{
		return getRemoteLogbooksRX()
				/*
				 * compare remote list with local list, create events based on difference
				 */
				.flatMap(this::diffRemoteLogbooks)
				.flatMap(this::applyLogbookChange)
				.toList()
				.toObservable()
				/*
				 * get all unsynced logbooks and inject into process queue
				 */
				.flatMap(list -> {
					//	save all non-synced logbooks to server
					final List<Logbook> newLogbooks = new ArrayList<>();
					for (Logbook o : Logbook.loadLZDLogbooks())
					{
						// An empty remote_id marks a logbook not yet created on the server.
						if (o.remote_id.equals(""))
						{
							newLogbooks.add(o);
						}
					}
					return Observable.fromIterable(newLogbooks);
				})
				.concatMap(this::saveLogbookToServer)
				.toList()
				.toObservable()
				.map(
						logbooks -> {
							//	push change event
							ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("lb_changed_lb").type("lb"));
							return "ok";
						}
				);
	}

	/**
	 * The reachability step of the server requests (the Account*Handler and LogbookResultHandler
	 * classes): ends the chain with error_no_internet_connection while offline.
	 */
	static void checkReachable (ReachabilityMonitor.ReachabilityState reachability)
	{
		if (!reachability.isReachable())
		{
			Log.e(TAG, "no internet, emitting error");
			throw new RuntimeException(AppHelper.getString("error_no_internet_connection"));
		}
	}

	/**
	 * Waits for the first ready account and one reachability state, then requests journals.xml.
	 * Each journal element becomes an unsaved Logbook whose metadata is still the encrypted server
	 * text.
	 */
	private Observable<List<Logbook>> getRemoteLogbooksRX ()
	{
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.flatMap(
						account -> ServiceLocator.getInstance()
								.getService(ReachabilityMonitor.class)
								.observeReachability()
								.take(1)
								.map(new AccountSyncHandler(account)))
				.map(
						account ->
						{
							final UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();

							return new HttpQueryBuilder()
									.param("journal[patient_id]", "" + user_credentials.getUserId())
									.param("patient[token]", "" + user_credentials.getToken());
						})
				.flatMap(
						builder ->
								NetworkManager
										.createRequest()
										.auth("logbook")
										.method("get")
										.parameters(builder)
										.praxisUrl("journals.xml")
										.performAsObservable()
								)
				.map(
						response ->
						{
							if (response.code() > 200)
							{
								response.close();
								throw new RuntimeException(response.message());
							}
							final Response server_response = response;
							final ResponseBody response_body = server_response.body();

							if (response_body == null)
							{
								throw new RuntimeException("empty server response");
							}

							final XmlNode root = XmlNode.parseString(response_body.string());
							if (root == null)
							{
								throw new RuntimeError(500, AppHelper.getString("response_error"));
							}

							final XMLHelper.XmlException error = XMLHelper.responseError(root);
							if (error != null)
							{
								throw error;
							}
							final List<Logbook> server_logbooks = new ArrayList<>();
							for (XmlNode logbook : root.findChildren("journal"))
							{
								final Logbook new_server_logbook = new Logbook();
								new_server_logbook.remote_id = logbook.getChildText("id");
								new_server_logbook.name = logbook.getChildText("name");
								// Server metadata is still encrypted at this point, and type
								// encrypted marks that.
								new_server_logbook.type = "encrypted";
								new_server_logbook.metadata = logbook.getChildText("metadata");

								String lsttes_updatet = logbook.getChildText("updated-at");
								// lastMod is taken from updated-at and is replaced by last-updated
								// only when that value is non-empty and parses, so last-updated
								// takes precedence.
								new_server_logbook.lastMod = DateHelper.parse(lsttes_updatet, "yyyy-MM-dd'T'HH:mm:ssZZZ", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);

								String last_updated = logbook.getChildText("last-updated");
								if (!last_updated.equals(""))
								{
									Date last_update_date = DateHelper.parse(last_updated, "yyyy-MM-dd'T'HH:mm:ssZZZ", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
									if (last_update_date != null)
									{
										new_server_logbook.lastMod = last_update_date;
									}
								}

								new_server_logbook.patient_id = logbook.getChildText("kid-id");

								server_logbooks.add(new_server_logbook);
							}
							return server_logbooks;
						}
				);
	}

	/**
	 * Matches remote and local logbooks by remote_id and emits one change per difference. Example:
	 * remote A and B; local A newer than remote A; local C with a remote id the server lacks;
	 * local D with none. This yields PUSH A, CREATE B and DELETE C, and D is left for the upload
	 * step in syncLogbooksRX.
	 */
	private ObservableSource<ChangeLogbookEvent> diffRemoteLogbooks (List<Logbook> serverLogbooks)
	{
		Log.d(TAG, "got remote logbooks: " + serverLogbooks.size() + " Thread: " + Thread.currentThread().getName());

		List<ChangeLogbookEvent> changeEvents = new ArrayList<>();

		// Local logbooks are loaded once and searched linearly for each remote one.
		List<Logbook> local_logbooks = Logbook.loadLZDLogbooks();
		Log.d(TAG, "got local logbooks: " + local_logbooks.size());
		for (final Logbook remote_logbook : serverLogbooks)
		{
			Log.d(TAG, "testing remote logbook: " + remote_logbook.name);

			//	get corresponding local logbook
			Logbook local_logbook = null;
			for (Logbook lb : local_logbooks)
			{
				if (lb.remote_id.equals(remote_logbook.remote_id))
				{
					local_logbook = lb;
					break;
				}
			}

			if (local_logbook == null)
			{
				Log.d(TAG, "local not found, must be created");
				changeEvents.add(new ChangeLogbookEvent(local_logbook, remote_logbook, LogbookChangeType.CREATE));
			}
			else
			{
				Log.d(TAG, "found corresponding local (" + local_logbook.name + "), comparing dates ");

				// Equal lastMod values produce no change; only a strictly newer side wins.
				if (local_logbook.lastMod.after(remote_logbook.lastMod))
				{
					changeEvents.add(new ChangeLogbookEvent(local_logbook, remote_logbook, LogbookChangeType.PUSH));
				}
				else if (local_logbook.lastMod.before(remote_logbook.lastMod))
				{
					changeEvents.add(new ChangeLogbookEvent(local_logbook, remote_logbook, LogbookChangeType.MERGE));
				}
				else
				{
					Log.d(TAG, "sync not required");
				}
			}
		}

		//	diff local and remote
		for (final Logbook local_logbook : local_logbooks)
		{
			// Local logbooks without a remote id are skipped here, since they have never been on
			// the server.
			if (!local_logbook.remote_id.equals(""))
			{
				//	get corresponding remote logbook
				Logbook remote_logbook = null;
				for (Logbook lb : serverLogbooks)
				{
					if (lb.remote_id.equals(local_logbook.remote_id))
					{
						remote_logbook = lb;
						break;
					}
				}

				if (remote_logbook == null)
				{
					changeEvents.add(new ChangeLogbookEvent(local_logbook, null, LogbookChangeType.DELETE));
				}
			}
		}

		return Observable.fromIterable(changeEvents);
	}

	/**
	 * Runs one change. Errors from CREATE, DELETE and MERGE fail the whole logbook pass, while
	 * PUSH errors are logged and replaced by the local logbook.
	 */
	private ObservableSource<Logbook> applyLogbookChange (final ChangeLogbookEvent o)
	{
		Log.d(TAG, "got transform result:  Thread: " + Thread.currentThread().getName());
		if (o.type == LogbookChangeType.CREATE)
		{
			return createLocalFromRemote(o.remote);
		}
		else if (o.type == LogbookChangeType.DELETE)
		{
			return deleteLocal(o.local);
		}
		else if (o.type == LogbookChangeType.MERGE)
		{
			return mergeLocalWithRemote(o.local, o.remote);
		}
		else if (o.type == LogbookChangeType.PUSH)
		{
			return pushLocalToRemote(o.local)
					.onErrorReturn(
							throwable -> {
								Log.d(TAG, "syncd with error: " + throwable.getMessage());
								return o.local;
							}
					);
		}
		else
		{
			Log.d(TAG, "logbook change event " + o.type.toString() + " not bound yet");
			return Observable.empty();
		}
	}

	/**
	 * Deletes the journal on the server with DELETE journals/<remote_id>.xml after waiting for a
	 * ready account and one reachability state.
	 */
	public Observable<Logbook> deleteLogbookRX (Logbook logbook)
	{
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.flatMap(
						account -> ServiceLocator.getInstance()
								.getService(ReachabilityMonitor.class)
								.observeReachability()
								.take(1)
								.map(new AccountStatusHandler(account)))
				.map(
						account ->
						{
							UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();
							return new HttpQueryBuilder()
									.param("journal[patient_id]", "" + user_credentials.getUserId())
									.param("patient[token]", "" + user_credentials.getToken());
						})
				.flatMap(
						builder -> NetworkManager.createRequest()
								.auth("logbook")
								.method("delete")
								.parameters(builder)
								.praxisUrl("journals/" + logbook.remote_id + ".xml")
								.performAsObservable()
				)
				.map(new LogbookHttpHandler(logbook));
	}

	/**
	 * Checks a journal delete reply with the shared checks and only logs on success; nothing is
	 * written locally.
	 */
	static void handleLogbookHttp (Logbook logbook, Response response) throws Exception
	{
		if (response.code() > 200)
		{
			response.close();
			throw new RuntimeException(response.message());
		}
		final Response server_response = response;
		final ResponseBody response_body = server_response.body();

		if (response_body == null)
		{
			throw new RuntimeException("empty server response");
		}

		final XmlNode root = XmlNode.parseString(response_body.string());
		if (root == null)
		{
			throw new RuntimeError(500, AppHelper.getString("response_error"));
		}

		final XMLHelper.XmlException error = XMLHelper.responseError(root);
		if (error != null)
		{
			throw error;
		}
		Log.d(TAG, "deleted successfully");
	}

	/**
	 * Builds a new local logbook with a fresh uid from a server journal, decrypts its metadata,
	 * restores fields from it using the account, then saves it. If decryption fails, the metadata
	 * stays encrypted and the name and type stay encrypted.
	 */
	private Observable<Logbook> createLocalFromRemote (Logbook remote)
	{
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.map(account -> {
					Logbook newLogbook = new Logbook();

					newLogbook.remote_id = remote.remote_id;
					// A new local uid is generated; the link to the server is the copied
					// remote_id.
					newLogbook.uid = Logbook.generateUniqueId();
					newLogbook.type = "encrypted";
					newLogbook.name = "encrypted";
					newLogbook.lastMod = remote.lastMod;
					newLogbook.metadata = remote.metadata;
					newLogbook.patient = remote.patient;

					//	retranslate
					final KeystoreService key_store_service = ServiceLocator.getInstance().getService(KeystoreService.class);
					byte[] key_plain = key_store_service.secureKey;

					final SymmCipher.DecryptResult decrypted = SymmCipher.decryptBase64(newLogbook.metadata, key_plain);
					if (decrypted != null)
					{
						Log.d(TAG, "decrypt successfull: " + decrypted.getMessageAsUtf8String());
						newLogbook.metadata = decrypted.getMessageAsUtf8String();
						newLogbook.restoreFromMetadata(account);
					}
					else
					{
						Log.d(TAG, "cannot decrypt, using metadata as is: " + newLogbook.metadata);
					}
					Log.d(TAG, "lastmod is: " + newLogbook.lastMod);
					Log.d(TAG, "saving newly created logbook: " + newLogbook.name + " Thread: " + Thread.currentThread().getName());
					newLogbook.saveLZD();

					return newLogbook;
				});
	}

	/**
	 * deleteLZD runs as soon as this method is called, before anything subscribes, because only
	 * the result is wrapped in an Observable.
	 */
	public Observable<Logbook> deleteLocal (Logbook logbookToDelete)
	{
		Log.d(TAG, "deleting logbook locally: " + logbookToDelete.name);
		// 	delete from lzd
		logbookToDelete.deleteLZD();
		return Observable.just(logbookToDelete);
	}

	/**
	 * onErrorReturn turns a failed upload into a value, so concatMap in collectUnsyncedEvents
	 * continues with the next event.
	 */
	private ObservableSource<Event> createEventRemotely (Event event)
	{
		return createEventRemotelyRX(event)
				.onErrorReturn(new EventErrorHandler(event));
	}

	static void handleEventError (Event event, Throwable throwable)
	{
		Log.d(TAG, "error by create event remotely: " + throwable.getMessage());
	}

	/**
	 * Waits for the first ready account, then merges remote into local through
	 * LogbookMergeHandler, which receives them in the same order mergeLogbooks takes.
	 */
	private Observable<Logbook> mergeLocalWithRemote (Logbook local, Logbook remote)
	{
		Log.d(TAG, "merging logbook locally: " + local.name);
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.map(new LogbookMergeHandler(remote, local));
	}

	/**
	 * Copies the server state onto the local logbook. If decryption succeeds, the plain metadata
	 * replaces the local one and fields are restored from it; otherwise the encrypted text is
	 * copied and the name set to encrypted. lastMod is copied either way, so the next diff finds
	 * both sides equal unless one of them changes.
	 */
	static void mergeLogbooks (Logbook remote, Logbook local, Account account)
	{
		final KeystoreService key_store_service = ServiceLocator.getInstance().getService(KeystoreService.class);
		byte[] key_plain = key_store_service.secureKey;

		final SymmCipher.DecryptResult decrypted = SymmCipher.decryptBase64(remote.metadata, key_plain);
		if (decrypted != null)
		{
			Log.d(TAG, "decrypt successfull: " + decrypted.getMessageAsUtf8String());
			local.metadata = decrypted.getMessageAsUtf8String();
			local.restoreFromMetadata(account);
		}
		else
		{
			local.metadata = remote.metadata;
			local.name = "encrypted";
		}
		local.lastMod = remote.lastMod;
		//	save
		local.saveLZD();
	}

	/**
	 * Uploads local metadata to the existing journal with PUT after a ready account and one
	 * reachability state. A logbook of type encrypted still holds server ciphertext and is sent as
	 * it is; any other type has its compound metadata encrypted first. The name sent is the
	 * literal ---, and last_updated is lastMod in whole seconds.
	 */
	private Observable<Logbook> pushLocalToRemote (Logbook local)
	{
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.flatMap(account -> ServiceLocator.getInstance()
						.getService(ReachabilityMonitor.class)
						.observeReachability()
						.take(1)
						.map(new AccountUpdateHandler(account)))
				.map(
						account ->
						{
							final String metadata;

							if (local.type.equals("encrypted"))
							{
								//	metadata is already encrypted (raw incoming)
								metadata = local.metadata;
							}
							else
							{

								// 	practice security key
								final KeystoreService key_store_service = ServiceLocator.getInstance().getService(KeystoreService.class);
								byte[] key_plain = key_store_service.secureKey;
								// 	end practice

								final SymmCipher.EncryptResult encr = SymmCipher.encrypt(local.getCompoundMetadata(), key_plain);
								if (encr == null)
								{
									throw new RuntimeException(AppHelper.getString("error_cannot_encrypt"));
								}
								metadata = encr.getCompoundAsBase64String();
							}

							final UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();
							return new HttpQueryBuilder()
									.param("journal[patient_id]", "" + user_credentials.getUserId())
									.param("journal[name]", "---")
									.param("journal[journal_type]", "encrypted")
									.param("journal[metadata]", metadata)
									.param("journal[last_updated]", "" + local.lastMod.getTime() / 1000)
									.param("patient[token]", "" + user_credentials.getToken());
						})
				.flatMap(
						builder -> NetworkManager.createRequest()
								.auth("logbook")
								.method("put")
								.parameters(builder)
								.praxisUrl("journals/" + local.remote_id + ".xml")
								.performAsObservable()
				)
				.map(
						response ->
						{
							if (response.code() > 200)
							{
								response.close();
								throw new RuntimeException(response.message());
							}
							final Response server_response = response;
							final ResponseBody response_body = server_response.body();

							if (response_body == null)
							{
								throw new RuntimeException("empty server response");
							}

							final XmlNode root = XmlNode.parseString(response_body.string());
							if (root == null)
							{
								throw new RuntimeError(500, AppHelper.getString("response_error"));
							}
							final XMLHelper.XmlException error = XMLHelper.responseError(root);
							if (error != null)
							{
								throw error;
							}
							return "bla";
						}
				)
				.map(new LogbookStringHandler(local));
	}

	/**
	 * Updates an uploaded event on the server with PUT items/<syncid>.xml. The logbook's component
	 * factory reformats the comment in memory before the event is serialized and encrypted; the
	 * change is not saved here. last_updated is lastmod in seconds, or the current time when
	 * lastmod is null.
	 */
	private Observable<Event> updateEventRemotelyRX (final Event event)
	{
		Log.d(TAG, "updateEventRemotelyRX " + event.syncid);
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.flatMap(
						account -> ServiceLocator.getInstance()
								.getService(ReachabilityMonitor.class)
								.observeReachability()
								.take(1)
								.map(new AccountRefreshHandler(account)))
				.map(
						account -> {
							//	fetch logbook from db
							final Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);
							// Without a local logbook the update fails, and pushItemEvent then
							// logs the failure and continues.
							if (logbook == null)
							{
								throw new RuntimeException("cannot_get_logbook");
							}

							String encrypted;
							// 	practice security key
							final KeystoreService key_store_service = ServiceLocator.getInstance().getService(KeystoreService.class);
							byte[] key_plain = key_store_service.secureKey;
							// 	end practice

							final LogbookComponentFactory builder = logbook.getComponentFactory();
							if (builder != null)
							{
								//	post process event here: fix comment
								event.comment = builder.reformatEventMetadata(event.comment);
							}
							String raw_data = event.toJSON();
							Log.d(TAG, "got data to encode: " + raw_data);
							SymmCipher.EncryptResult encr = SymmCipher.encrypt(raw_data, key_plain);
							if (encr == null)
							{
								throw new RuntimeException(AppHelper.getString("error_cannot_encrypt"));
							}
							encrypted = encr.getCompoundAsBase64String();

							Date last_update;
							if (event.lastmod != null)
							{
								last_update = event.lastmod;
							}
							else
							{
								last_update = new Date();
							}

							final UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();
							return new HttpQueryBuilder()
									.param("item[journal_id]", logbook.remote_id)
									.param("item[item_type]", "encrypted")
									.param("item[last_updated]", "" + last_update.getTime() / 1000)
									.param("item[comment]", encrypted)
									.param("patient[token]", user_credentials.getToken());
						}
				)
				.flatMap(
						builder -> NetworkManager.createRequest()
								.auth("logbook")
								.method("put")
								.parameters(builder)
								.praxisUrl("items/" + event.syncid + ".xml")
								.performAsObservable()
								.map(response -> {
									if (response.code() > 200)
									{
										response.close();
										throw new RuntimeException(response.message());
									}
									final Response server_response = response;
									final ResponseBody response_body = server_response.body();

									if (response_body == null)
									{
										throw new RuntimeException("empty server response");
									}
									final String response_string1 = response_body.string();

									final XmlNode root = XmlNode.parseString(response_string1);
									if (root == null)
									{
										throw new RuntimeError(500, AppHelper.getString("response_error"));
									}

									final XMLHelper.XmlException error = XMLHelper.responseError(root);
									if (error != null)
									{
										throw error;
									}
									return "ok";
								})
				)
				.map(new EventNameHandler(event));
	}

	/**
	 * Deletes an uploaded event on the server. last_updated is the current time in seconds, not
	 * the event's lastmod.
	 */
	private Observable<Event> deleteEventRemotelyRX (Event event)
	{
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.flatMap(
						account -> ServiceLocator.getInstance()
								.getService(ReachabilityMonitor.class)
								.observeReachability()
								.take(1)
								.map(new AccountResultHandler(account)))
				.map(
						account ->
						{
							//	fetch logbook from db
							final Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);
							if (logbook == null)
							{
								throw new RuntimeException("no_such_logbook");
							}

							Date last_update = new Date();

							final UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();
							return new HttpQueryBuilder()
									.param("item[journal_id]", logbook.remote_id)
									.param("item[last_updated]", "" + last_update.getTime() / 1000)
									.param("patient[token]", "" + user_credentials.getToken());
						})
				.flatMap(
						builder -> NetworkManager.createRequest()
								.auth("logbook")
								.method("delete")
								.parameters(builder)
								.praxisUrl("items/" + event.syncid + ".xml")
								.performAsObservable()
								.map(new EventResponseHandler(event))
				);
	}

	/**
	 * After a successful server delete, an event with no lzdid is removed from the database. One
	 * that still has an LZD entry keeps its row with Syncid reset to 0, which leaves it out of
	 * both the upload and delete queries of the server sync. deleteLZDEvent later removes that row
	 * because its Syncid is 0.
	 */
	static void handleEventResponse (Event event, Response response) throws Exception
	{
		if (response.code() > 200)
		{
			response.close();
			throw new RuntimeException(response.message());
		}
		final Response server_response = response;
		final ResponseBody response_body = server_response.body();

		if (response_body == null)
		{
			throw new RuntimeException("empty server response");
		}
		final String response_string1 = response_body.string();

		final XmlNode root = XmlNode.parseString(response_string1);
		if (root == null)
		{
			throw new RuntimeError(500, AppHelper.getString("response_error"));
		}

		final XMLHelper.XmlException error = XMLHelper.responseError(root);
		if (error != null)
		{
			throw error;
		}
		final EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
		if (event.lzdid.equals(""))
		{
			dao.delete(event);
		}
		else
		{
			event.syncid = 0L;
			dao.save(event);
		}
	}

	/**
	 * Uploads a never-sent event with POST items.xml and stores the returned id as syncid. If the
	 * reply has no usable id, the event keeps Syncid 0 and collectUnsyncedEvents offers it again
	 * on the next pass.
	 */
	private Observable<Event> createEventRemotelyRX (final Event event)
	{
		Log.d(TAG, "createEventRemotelyRX");
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.flatMap(
						account -> ServiceLocator.getInstance()
								.getService(ReachabilityMonitor.class)
								.observeReachability()
								.take(1)
								.map(new AccountDataHandler(account)))
				.map(
						account -> {
							final Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);
							if (logbook == null)
							{
								throw new RuntimeException("cannot_get_logbook");
							}

							// 	practice security key
							final KeystoreService key_store_service = ServiceLocator.getInstance()
									.getService(KeystoreService.class);
							final byte[] key_plain = key_store_service.secureKey;
							// 	end practice

							final LogbookComponentFactory builder = logbook.getComponentFactory();
							if (builder != null)
							{
								//	post process event here: fix comment
								event.comment = builder.reformatEventMetadata(event.comment);
							}
							final String raw_data = event.toJSON();
							Log.d(TAG, "got data to encode: " + raw_data);
							final SymmCipher.EncryptResult encr = SymmCipher.encrypt(raw_data, key_plain);
							if (encr == null)
							{
								throw new RuntimeException(AppHelper.getString("error_cannot_encrypt"));
							}
							final String encrypted = encr.getCompoundAsBase64String();

							Date last_update;
							if (event.lastmod != null)
							{
								last_update = event.lastmod;
							}
							else
							{
								last_update = new Date();
							}

							final UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();
							return new HttpQueryBuilder()
									.param("item[journal_id]", logbook.remote_id)
									.param("item[item_type]", "encrypted")
									.param("item[begin_date]", "1999-01-01 12:50:20")
									.param("item[end_date]", "1999-01-01 12:51:30")
									.param("item[last_updated]", "" + last_update.getTime() / 1000)
									.param("item[comment]", encrypted)
									.param("patient[token]", user_credentials.getToken());
						}
				)
				.flatMap(
						parameters -> NetworkManager.createRequest()
								.auth("logbook")
								.method("post")
								.parameters(parameters)
								.praxisUrl("items.xml")
								.performAsObservable()
								.map(response ->
								{
									if (response.code() > 200)
									{
										response.close();
										throw new RuntimeException(response.message());
									}
									final Response server_response = response;
									final ResponseBody response_body = server_response.body();

									if (response_body == null)
									{
										throw new RuntimeException("empty server response");
									}
									final String response_string1 = response_body.string();

									final XmlNode root = XmlNode.parseString(response_string1);
									if (root == null)
									{
										throw new RuntimeError(500, AppHelper.getString("response_error"));
									}

									final XMLHelper.XmlException error = XMLHelper.responseError(root);
									if (error != null)
									{
										throw error;
									}
									// The new server id comes from the first id child. A
									// non-numeric value is logged and the event stays unsynced.
									final XmlNode idNode = root.findChild("id");
									if (idNode != null)
									{
										final String id = idNode.text;
										if (id != null)
										{
											try
											{
												//	store event id locally
												event.syncid = Long.parseLong(id);
												DBHolder.getInstance().getDefSession().getEventDao().save(event);
											}
											catch (final Exception bad_id)
											{
												Log.e(TAG, "cannot save event: " + bad_id.getMessage());
											}
										}
									}
									return "ok";
								})
				)
				.map(new EventStringHandler(event));
	}

	/**
	 * Upload step for one new logbook. Errors become a value through LogbookErrorHandler, so
	 * concatMap in syncLogbooksRX moves on to the next logbook.
	 */
	private ObservableSource<Logbook> saveLogbookToServer (Logbook newLogbook)
	{
		Log.d(TAG, "logbook " + newLogbook.name + " needs to be saved on server");
		return createLogbookRX(newLogbook)
				.onErrorReturn(new LogbookErrorHandler(newLogbook))
				.map(LogbookCompletionHandler.INSTANCE);
	}

	static void handleLogbookError (Logbook newLogbook, Throwable throwable)
	{
		Log.d(TAG, "error by creating logbook remotely: " + throwable.getMessage());
	}

	static void completeLogbook (Logbook o)
	{
		Log.d(TAG, o.name + " created on server");
	}

	/**
	 * Creates the journal on the server with POST journals.xml. The parameters match
	 * pushLocalToRemote, plus an empty kid_id.
	 */
	private Observable<Logbook> createLogbookRX (final Logbook logbook)
	{
		return ServiceLocator.getInstance()
				.getService(AccountSource.class)
				.getSubject()
				.filter(account -> account.isReady)
				.take(1)
				.flatMap(
						account -> ServiceLocator.getInstance()
								.getService(ReachabilityMonitor.class)
								.observeReachability()
								.take(1)
								.map(new AccountSettingsHandler(account)))
				.map(
						account ->

						{
							final String metadata;
							if (logbook.type.equals("encrypted"))
							{
								//	metadata is already encrypted (raw incoming)
								metadata = logbook.metadata;
							}
							else
							{
								// 	practice security key
								final KeystoreService key_store_service = ServiceLocator.getInstance().getService(KeystoreService.class);
								byte[] key_plain = key_store_service.secureKey;
								// 	end practice

								final SymmCipher.EncryptResult encr = SymmCipher.encrypt(logbook.getCompoundMetadata(), key_plain);
								if (encr == null)
								{
									throw new RuntimeException(AppHelper.getString("error_cannot_encrypt"));
								}
								metadata = encr.getCompoundAsBase64String();
							}

							final UserCredentials user_credentials = AccountInfo.getInstance().getCredentials();
							return new HttpQueryBuilder()
									.param("journal[patient_id]", "" + user_credentials.getUserId())
									.param("journal[name]", "---")
									.param("journal[journal_type]", "encrypted")
									.param("journal[metadata]", metadata)
									.param("journal[kid_id]", "")
									.param("journal[last_updated]", "" + logbook.lastMod.getTime() / 1000)
									.param("patient[token]", "" + user_credentials.getToken());
						})
				.flatMap(
						builder -> NetworkManager.createRequest()
								.auth("logbook")
								.method("post")
								.parameters(builder)
								.praxisUrl("journals.xml")
								.performAsObservable()
				)
				.map(new LogbookResponseHandler(logbook));
	}

	static void handleLogbookResponse (Logbook logbook, Response response) throws Exception
	{
		if (response.code() > 200)
		{
			response.close();
			throw new RuntimeException(response.message());
		}
		final Response server_response = response;
		final ResponseBody response_body = server_response.body();

		if (response_body == null)
		{
			throw new RuntimeException("empty server response");
		}
		final String response_string1 = response_body.string();

		final XmlNode root = XmlNode.parseString(response_string1);
		if (root == null)
		{
			throw new RuntimeError(500, AppHelper.getString("response_error"));
		}

		final XMLHelper.XmlException error = XMLHelper.responseError(root);
		if (error != null)
		{
			throw error;
		}

		// Without an id child that has text, remote_id stays empty, and the next syncLogbooksRX
		// pass tries to upload the logbook again.
		final XmlNode journal_meta = root.findChild("id");
		if (journal_meta != null)
		{
			String id = journal_meta.text;
			if (id != null)
			{
				//	mark created.. and only then
				logbook.remote_id = id;
				logbook.saveLZD();
				Log.d(TAG, "remote id: " + logbook.remote_id + " set for just uploaded logbook");
			}
		}
	}

	/**
	 * Same dispatch as dispatchLzdEventAndReturn, with the logbook as the first parameter.
	 */
	Event handleLzdEvent (Logbook __logbook, Event event)
	{
		Log.d(TAG, "lzd: processing " + event.lzdid + " :: deleted? " + event.isLocalDeleted);
		if (event.isLocalDeleted)
		{
			deleteLZDEvent(event, __logbook);
		}
		else
		{
			if (event.lzdid.equals(""))
			{
				createLZDEvent(event, __logbook);
			}
			else
			{
				updateLZDEvent(event, __logbook);
			}
		}
		return event;
	}

	/**
	 * Creates an LZD entry by POSTing the factory's JSON for the event together with the password,
	 * then stores the returned uid as lzdid and clears isLZDSyncRequired. With no component
	 * factory nothing is sent and the event is left unchanged. A null reply, or one without uid,
	 * throws.
	 */
	private void createLZDEvent (Event event, Logbook logbook)
	{
		Log.d(TAG, "lzd: creating lzd event");

		//	get app version
		final String LZD_API_VERSION = AppHelper.getString("lzd_app_version");
		String url = AppHelper.getString("lzd_server_api_url") + "api/v" + LZD_API_VERSION + "/praxis_app/" + logbook.lzd_token + "/ltd_entry.json";

		final LogbookComponentFactory builder = logbook.getComponentFactory();
		if (builder == null)
		{
			return;
		}
		JSONObject logbook_item = builder.formatAsJSON(event);
		// null is an event of no LZD entry (the asthma best value): it is not sent, as in
		// AbstractLogbookComponentFactory's range upload.
		if (logbook_item == null)
		{
			return;
		}
		JSONObject p = new JSONObject();

		try
		{
			p.put("password_datum", logbook.lzd_password);
			p.put("entry", logbook_item);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "lzd: sending entry as " + String.valueOf(logbook_item));
		String response = NetworkManager.createRequest()
				.method("post")
				.url(url)
				.auth("lzd")
				.useOurCertificate()
				.rawBody(p.toString())
				.performSyncAsString();

		if (response != null)
		{
			Log.d(TAG, "lzd: got answer: " + response);

			try
			{
				JSONObject json_response = new JSONObject(response);
				event.lzdid = json_response.getString("uid");
				event.isLZDSyncRequired = false;
				DBHolder.getInstance().getDefSession().getEventDao().save(event);
			}
			catch (JSONException e)
			{
				Log.d(TAG, "lzd: error by creating: " + e.getMessage());
				e.printStackTrace();
				throw new RuntimeException("cannot parse json by create lzd logbook");
			}
		}
		else
		{
			throw new RuntimeException("no server answer by create lzd logbook");
		}
	}

	/**
	 * Updates an LZD entry with PATCH after adding the existing lzdid to the factory JSON as uid.
	 * The uid in the reply is stored back, and the event is saved with isLZDSyncRequired false.
	 */
	private void updateLZDEvent (Event event, Logbook logbook)
	{
		Log.d(TAG, "lzd: updating lzd event");

		//	get app version
		final String LZD_API_VERSION = AppHelper.getString("lzd_app_version");
		String url = AppHelper.getString("lzd_server_api_url") + "api/v" + LZD_API_VERSION + "/praxis_app/" + logbook.lzd_token + "/ltd_entry.json";

		final LogbookComponentFactory builder = logbook.getComponentFactory();
		if (builder == null)
		{
			return;
		}
		JSONObject logbook_item = builder.formatAsJSON(event);
		// null is an event of no LZD entry (the asthma best value): it is not sent, as in
		// AbstractLogbookComponentFactory's range upload.
		if (logbook_item == null)
		{
			return;
		}
		JSONObject p = new JSONObject();

		try
		{
			logbook_item.put("uid", event.lzdid);
			p.put("password_datum", logbook.lzd_password);
			p.put("entry", logbook_item);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		String response = NetworkManager.createRequest()
				.method("patch")
				.url(url)
				.auth("lzd")
				.useOurCertificate()
				.rawBody(p.toString())
				.performSyncAsString();

		if (response != null)
		{
			try
			{
				JSONObject json_response = new JSONObject(response);
				event.lzdid = json_response.getString("uid");
				event.isLZDSyncRequired = false;
				DBHolder.getInstance().getDefSession().getEventDao().save(event);
			}
			catch (JSONException e)
			{
				Log.d(TAG, "lzd: error by updating: " + e.getMessage());
				e.printStackTrace();
				throw new RuntimeException("cannot parse json by update lzd logbook");
			}
		}
		else
		{
			throw new RuntimeException("wrong server answer by update lzd logbook");
		}
	}

	/**
	 * Deletes an LZD entry by sending only its uid. A reply whose error_code is not 200 throws,
	 * and the JSONException handler does not catch that exception. On success, an event with
	 * Syncid 0 is removed from the database. One still on the praxis server keeps its row with
	 * lzdid cleared, so deleteRemovedEvents can remove it there.
	 */
	private void deleteLZDEvent (Event event, Logbook logbook)
	{
		Log.d(TAG, "lzd: deleting lzd event");
		//	get app version
		final String LZD_API_VERSION = AppHelper.getString("lzd_app_version");
		String url = AppHelper.getString("lzd_server_api_url") + "api/v" + LZD_API_VERSION + "/praxis_app/" + logbook.lzd_token + "/ltd_entry.json";

		final LogbookComponentFactory builder = logbook.getComponentFactory();
		if (builder == null)
		{
			return;
		}

		JSONObject p = new JSONObject();
		JSONObject o = new JSONObject();
		try
		{
			o.put("uid", event.lzdid);
			p.put("password_datum", logbook.lzd_password);
			p.put("entry", o);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "lzd: sending entry as " + o.toString());
		String response = NetworkManager.createRequest()
				.method("delete")
				.url(url)
				.auth("lzd")
				.useOurCertificate()
				.rawBody(p.toString())
				.performSyncAsString();

		if (response != null)
		{
			Log.d(TAG, "lzd: got answer: " + response);

			try
			{
				JSONObject json_response = new JSONObject(response);
				// getInt throws when error_code is missing, which surfaces as the parse error
				// below.
				int error_code = json_response.getInt("error_code");
				if (error_code != 200)
				{
					throw new RuntimeException("wrong response by deleting lzd logbook");
				}
				if (event.syncid == 0)
				{
					//	delete from local database
					DBHolder.getInstance().getDefSession().getEventDao().delete(event);
				}
				else
				{
					event.lzdid = "";
					event.isLZDSyncRequired = false;
					DBHolder.getInstance().getDefSession().getEventDao().save(event);
				}
			}
			catch (JSONException e)
			{
				Log.d(TAG, "lzd: error by deleting: " + e.getMessage());
				e.printStackTrace();
				throw new RuntimeException("cannot parse response by deleting lzd logbook");
			}
		}
		else
		{
			throw new RuntimeException("no server answer by deleting lzd logbook");
		}
	}

	/**
	 * Emits each LZD logbook from the local store, in the order they are loaded.
	 */
	private Observable<Logbook> getLocalLogbooks ()
	{
		return Observable
				.fromIterable(Logbook.loadLZDLogbooks());
	}
}
