/*
 * Lets the user create or edit one rheuma diary entry in a logbook, given the logbook uid and an
 * optional event id from the starting intent. onCreate builds a Yoga layout holding a form, then
 * loads the logbook and any existing event on a background thread, and refreshUI fills the form
 * from that event's stored JSON. On save the form is validated, which also parses the date into
 * synthesizedDate and rejects a start already used in the logbook. The field values are then
 * written as JSON into event.comment, derived numeric columns are set, and the event is saved and
 * synced. The same JSON shape is used for instance state, and picker screens return values through
 * onActivityResult.
 */
package com.elbetec.praxis_app.lzd.rheuma.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.SliderField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.TextField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerField;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.RheumaPickerValidator;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import app.form.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ToolbarActivity
{

	/**
	 * Order matters: onNextClicked stores the index of the chosen duration caption as rvalue, so
	 * the third caption gives 2.0 and a caption not in the list gives -1.0. Both lists are filled
	 * once, when the class loads.
	 */
	public static List<String> durationSource = new ArrayList<>();
	/**
	 * The first entry is the fallback when no default daytime has been saved yet.
	 */
	public static List<String> timeSource = new ArrayList<>();
	static
	{
		durationSource.add( AppHelper.getString( "rheuma_duration_0" ) );
		durationSource.add( AppHelper.getString( "rheuma_duration_1" ) );
		durationSource.add( AppHelper.getString( "rheuma_duration_2" ) );
		durationSource.add( AppHelper.getString( "rheuma_duration_3" ) );

		timeSource.add( AppHelper.getString( "lzd_daytime_morning" ) );
		timeSource.add( AppHelper.getString( "lzd_daytime_noon" ) );
		timeSource.add( AppHelper.getString( "lzd_daytime_afternoon" ) );
		timeSource.add( AppHelper.getString( "lzd_daytime_evening" ) );
		timeSource.add( AppHelper.getString( "lzd_daytime_night" ) );

	}


	private Form form = new Form();
	private ScrollView scrollView;
	private final String TAG = "AddEventRheuma";
	private Event event;

	private Logbook logbook;
	private String lb_uid;
	private long event_id;
	/**
	 * Written only by validateDate; onNextClicked reads it as the event start after calling
	 * form.validate().
	 */
	Date synthesizedDate;


	@Override
	protected void onFirstLayoutPass(int measuredWidth, int measuredHeight)
	{
		super.onFirstLayoutPass( measuredWidth, measuredHeight );
		// Recomputes the Yoga tree for the measured size and applies the result to the views.
		root.calculateLayout( measuredWidth, measuredHeight );
		root.apply();
	}

	@Override
	protected void onLayoutChange(int measuredWidth, int measuredHeight)
	{
		super.onLayoutChange( measuredWidth, measuredHeight );
		root.calculateLayout( measuredWidth, measuredHeight );
		root.apply();
	}

	/**
	 * True when the bundle carries saved form data, so refreshUI does not overwrite the restored
	 * edits with the values stored in the event.
	 */
	private boolean restoredFromState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		// onRestoreInstanceState runs later than onCreate and restores the form itself; this flag
		// is what keeps the asynchronous refreshUI from undoing that.
		restoredFromState = savedInstanceState != null && savedInstanceState.getString("saved_form_data") != null;

		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		YToolbarTextButton b = new YToolbarTextButton( this );
		b.setCaption( AppHelper.getString( "save" ) );
		toolbar.addRightButton( b );
		b.setOnClickListener( this::onNextClicked );

		lb_uid = this.getIntent().getStringExtra( "logbook_id" );
		// The default of -1 marks a new entry; loadLogbookAndEvent loads an event only for ids
		// above zero.
		event_id = this.getIntent().getLongExtra( "event_id", -1 );
		// This node is appended first and requests focus, so together with the hidden soft input
		// mode the form's fields do not start focused.
		LayoutNode focusNode = new LayoutNode( this );
		root.appendChild( focusNode );
		focusNode.view.setFocusable( true );
		focusNode.view.setFocusableInTouchMode( true );
		focusNode.view.requestFocus();

		scrollView = new ScrollView( this );
		LayoutNode main = new LayoutNode( scrollView );
		root.appendChild( main );
		main.setFlex( 1 );
		main.setFlexDirection( YogaFlexDirection.COLUMN );
		main.setAlignItems( YogaAlign.STRETCH );
		main.setOverflow( YogaOverflow.SCROLL );

		// Starts the locations picker with no selection; picker results and restored state replace
		// it.
		HashSet<String> times = new HashSet<>();

		// Holds the daytime saved by the last successful save in onNextClicked.
		String defaultTime = FileUtils.getDefaultPreferences().getString( "st_default_daytime", null );
		if (defaultTime == null)
			defaultTime = timeSource.get(0);

		StringsSource daytimeSource = new StringsSource( timeSource );

		// Field names double as JSON keys in event.comment and in the saved state. Save drops
		// "date", parses "intensity" as a Long and looks "duration" up in durationSource.
		this.form
				.addField(
						new DateField( "date", DateHelper
								.format( new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault() ) )
								.setCaption( AppHelper.getString( "lzd_rheuma_date" ) )
								.setPlaceholder( "00.00.0000" )
								.addValidator( new NotemptyValidator() )
								.addValidator( this::validateDate )
				)
				.addField( new ListField( "daytime", "", false )
						.addListSource( daytimeSource )
						.setPickerTitle( AppHelper.getString( "lzd_type_rheuma" ) )
						.setListCaptions( AppHelper.getString( "lzd_rheuma_daytime_listcaption" ), null )
						.addValidator( new NotemptyValidator() )
						.setCaption( AppHelper.getString( "lzd_rheuma_daytime" ) ) )
				.addField( new ScalaField( "intensity", "", "0" )
						.addValidator( new NotemptyValidator() )
						.setCaption( AppHelper.getString( "lzd_rheuma_intensity" ) ) )
				.addField( new SliderField( "duration", AppHelper.getString( "lzd_scale_0" ) )
						.addSource( durationSource )
						.setCaption( AppHelper.getString( "lzd_rheuma_duration" ) ) )
				.addField( new RheumaPickerField( "locations", "" )
						.setValues( times )
						.setCaption( AppHelper.getString( "lzd_rheuma_locations" ) )
						.addValidator( new RheumaPickerValidator() )
						.setPlaceholder( "" ) )
				.addField( new CheckboxField( "complaints", "false" )
						.setCaption( AppHelper.getString( "lzd_rheuma_complaints" ) ) )
				.addField( new CheckboxField( "morning_stiffness", "false" )
						.setCaption( AppHelper.getString( "lzd_rheuma_morning_stiffness" ) ) )
				.addField( new SpacerField( "spacer1" ) )
				.addField( new TextField( "comment", "" )
						.setPlaceholder( AppHelper.getString( "lzd_rheuma_comment" )) );

		main.appendChild( this.form.createYlayouts( this ) );

		this.attachLayoutListeners();
		addContentView( root.view, new YogaLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		// Database work stays off the main thread; until it finishes, logbook is null and
		// validateDate returns "not_valid".
		AsyncTask.execute( this::loadLogbookAndEvent );
	}

	/**
	 * Returns null when valid, otherwise an error key. It parses the field with the fixed
	 * dd.MM.yyyy pattern, stores the result in synthesizedDate, then queries for an event in this
	 * logbook with exactly that start. Any query exception also yields "not_valid".
	 */
	private String validateDate( Field f, Form theForm )
	{
		synthesizedDate = DateHelper.parse( f.value, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault() );
		if (synthesizedDate == null)
			return "not_valid";
		Log.d( TAG, "date: " + synthesizedDate );

		if (logbook == null)
			return "not_valid";

		try
		{
			QueryBuilder<Event> qb = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
			qb.where(
					EventDao.Properties.Start.eq( synthesizedDate ),
					EventDao.Properties.Logbook_id.eq( logbook.uid )
			);
			qb.limit( 1 );
			List<Event> existingEvents = qb.list();
			if (existingEvents.size() == 0)
				return null;
			else
			{
				// When editing, a match is allowed only if it is the event being edited, compared
				// by uid.
				if (this.event == null) // there is an event with that start time, but we want to add a new one:
					return "already_exists";
				else
					return existingEvents.get( 0 ).uid.equals( this.event.uid )?null:"already_exists";
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "not_valid";
	}

	private void loadLogbookAndEvent()
	{
		if (lb_uid == null)
			return;
		// A null lb_uid returns above, before any database access, so refreshUI is never posted
		// and the title and fields stay as built.
		logbook = Logbook.loadLZDLogbook( lb_uid );

		if (event_id > 0)
		{
			try
			{
				this.event = DBHolder.getInstance().getDefSession().getEventDao().load( event_id );
			} catch (Exception e)
			{
				e.printStackTrace();
				Log.e( TAG, "cannot load event: " + e.getMessage() );
			}
		}

		// refreshUI touches views, so it is posted to the UI thread.
		runOnUiThread( this::refreshUI );
	}

	private void onNextClicked(View view)
	{
		Log.d( TAG, "next clicked" );
		if (form != null)
		{
			form.validate();
			if (form.isValid())
			{
				Log.d( TAG, "form is valid");
				HashMap<String, String> theValues = form.getValues();
				// The date is kept in event.start, not in the JSON; refreshUI puts it back from
				// there.
				theValues.remove( "date" );

				Log.d( TAG, "got synth date: " + synthesizedDate );
				// change preference of "default daytime":
				FileUtils.getDefaultPreferences().edit().putString( "st_default_daytime", theValues.get( "daytime" )).apply();

				// The map yields plain string values; multiple-choice list fields and the
				// locations picker are then replaced by JSON arrays. restoreValuesFromJSon expects
				// exactly this shape.
				JSONObject jsonRep = new JSONObject( theValues );
				for ( Field f : form.getFields() )
				{
					if ( f instanceof ListField )
					{
						ListField lf = (ListField) f;
						if ( lf.isMultiple )
						{
							JSONArray tagsArray = new JSONArray( lf.values );
							try
							{
								jsonRep.put( lf.name, tagsArray );
							} catch (JSONException e)
							{
							}
						}
					}
					if (f instanceof RheumaPickerField)
					{
						RheumaPickerField rpf = (RheumaPickerField)f;
						JSONArray jsonvalues = new JSONArray( rpf.values );
						try
						{
							jsonRep.put( rpf.name, jsonvalues );
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}

				String rep = jsonRep.toString();
				Log.d( TAG, "got json: " + jsonRep );
				try
				{
					AbstractDao<Event, Long> evDao = DBHolder.getInstance().getDefSession().getEventDao();
					// A new Event gets only its logbook id here; all other columns are set below
					// for both new and edited events.
					if (this.event == null)
					{
						this.event = new Event();
						this.event.logbook_id = this.lb_uid;
						Log.d( TAG, "event inserted with id: " + this.event.getUid() );
					}

					this.event.start = synthesizedDate;
					// Each entry spans a fixed 60 seconds from its start.
					this.event.finish = DateHelper.addSeconds( this.event.start, 60 );
					this.event.typ = this.logbook.type;
					// A non-numeric intensity throws here; the catch below only logs it, so the
					// activity stays open.
					this.event.ivalue = Long.valueOf( theValues.get( "intensity" ) );
					this.event.rvalue = (double) durationSource.indexOf( theValues.get( "duration" ));
					this.event.comment = rep;
					this.event.lastmod = new Date();

					evDao.save( this.event );

					LogbookSource src = ServiceLocator.getInstance().getService( LogbookSource.class );

					// The logbook is reloaded to choose the sync path: an immediate single-event
					// sync for paedexpert logbooks, otherwise a scheduled sync of all events.
					Logbook test = Logbook.loadLZDLogbook( lb_uid );
					if (test.isPaedexpert())
						src.syncLZDEvent( this.event );
					else
						src.scheduleSync( LogbookSource.Type.EVENTS );

					// Reached only after the save and the sync call succeed.
					finish();
				} catch (Exception e)
				{
					e.printStackTrace();
					Log.e( TAG, e.getMessage() );
				}
			} else
			{
				Log.d( TAG, "form is not valid" );
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( AppHelper.getString( "error" ) );
				// Shows only the first validation error, passing "lzd_rheuma_" to the form's
				// lookup.
				builder.setMessage( form.getFirstErrorString( "lzd_rheuma_" ) );

				String positiveText = AppHelper.getString( "ok" );
				builder.setPositiveButton( positiveText,
						( DialogInterface dialog, int which ) ->
						{
							dialog.cancel();
						} );
				builder.show();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState( savedInstanceState );

		if ( null != savedInstanceState )
		{
			String jsonEvent = savedInstanceState.getString( "saved_form_data" );
			restoreValuesFromJSon( jsonEvent );
		}
	}

	/**
	 * Each JSON key is matched to a form field. Multiple-choice list fields and the locations
	 * picker get their array text parsed by Gson into a HashSet; every other key is set as a
	 * string. A JSONException stops processing of the remaining keys.
	 */
	private void restoreValuesFromJSon( String jsonEvent )
	{
		Log.d( TAG, "Source: " + jsonEvent );
		JSONObject savedJSON;
		try
		{
			savedJSON = new JSONObject( jsonEvent );

			Iterator<String> iter = savedJSON.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				Field f = form.getField( key );
				if (f instanceof ListField)
				{
					ListField lf = (ListField) f;
					if ( lf.isMultiple )
					{
						// so this is a multiple choice field, fill its values:
						try
						{
							Gson gson = new Gson();
							Type typem = new TypeToken<HashSet<String>>()
							{
							}.getType();
							// getString on an array entry returns the array's JSON text, which
							// Gson parses. Parse errors are swallowed per key, so such a field
							// keeps its current values.
							HashSet<String> values = gson.fromJson( savedJSON.getString( key ), typem );
							((ListField) f).setValues( values );
						}
						catch (Exception e)
						{
						}
					}else
					{
						// try to set it as a single line value:
						form.setValue( key, savedJSON.getString( key ) );
					}
				}else
				if (f instanceof RheumaPickerField)
				{
					Gson gson = new Gson();
					Type typem = new TypeToken<HashSet<String>>()
					{
					}.getType();
					// Unlike the list branch, a Gson failure here is not caught and escapes this
					// method.
					HashSet<String> values = gson.fromJson( savedJSON.getString( key ), typem );
					((RheumaPickerField) f).setValues( values );
				}
				else
					form.setValue( key, savedJSON.getString( key ) );
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Always call superclass so it can save the view hierarchy state
		if ( form != null )
		{
			HashMap<String, String> theValues = form.getValues();

			// Same serialisation as onNextClicked but with "date" kept, so the typed date survives
			// recreation.
			JSONObject jsonRep = new JSONObject( theValues );
			for (Field f : form.getFields())
			{
				if (f instanceof ListField)
				{
					ListField lf = (ListField) f;
					if (lf.isMultiple)
					{
						JSONArray tagsArray = new JSONArray( lf.values );
						try
						{
							jsonRep.put( lf.name, tagsArray );
						} catch (JSONException e)
						{
						}
					}
				}
				if (f instanceof RheumaPickerField)
				{
					RheumaPickerField rpf = (RheumaPickerField)f;
					JSONArray jsonvalues = new JSONArray( rpf.values );
					try
					{
						jsonRep.put( rpf.name, jsonvalues );
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			String rep = jsonRep.toString();
			outState.putString( "saved_form_data", rep );
		}

		// Called after putString so the bundle holds the form data as well as the view state saved
		// by the superclass.
		super.onSaveInstanceState( outState );
	}

	public void refreshUI()
	{
		Log.d( TAG, "lzd: refreshing UI" );
		// Without a loaded logbook the title and form stay untouched.
		if (this.logbook == null)
			return;

		toolbar.setTitle( logbook.name );

		if (this.event != null && !restoredFromState)
		{
			String jsonrep = this.event.comment;
			// The stored JSON has no date key, so the date is then set from event.start.
			restoreValuesFromJSon( jsonrep );

			// and overwrite the date with what is in the event:
			form.setValue( "date", DateHelper.format( event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault() ) );
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );

		// The "field" extra names the form field the picker result belongs to. Request code 1
		// carries a list field's caption, value and values; code 2 carries the locations picker's
		// values.
		if (data != null)
		{
			Field f = form.getField( data.getStringExtra( "field" ));
			if (requestCode == 1) // result from a list field's picker
			{
				if (f instanceof ListField)
				{
					ListField lf = (ListField) f;
					if (data.hasExtra( "caption" ))
					{
						lf.valueCaption = data.getStringExtra( "caption" );
						Log.d(TAG, "daytime: got caption! " + lf.valueCaption);
					}
					if (data.hasExtra( "value" ))
					{
						f.value = data.getStringExtra( "value" );
						Log.d(TAG, "daytime: got value! " + f.value);
					}
					if (data.hasExtra( "values" ))
					{
						if (lf.isMultiple)
						{
							Gson gson = new Gson();
							Type typem = new TypeToken<HashSet<String>>()
							{
							}.getType();
							HashSet<String> values = gson.fromJson( data.getStringExtra( "values" ), typem );
							// Assigned directly, unlike the locations picker, which goes through
							// setValues.
							lf.values = values;
						}
					}
					// Hands the updated field to its control, if the control exists yet.
					if (f.control != null)
						f.control.setField( f );
					if (lf.canAdd)
					{
						Log.d(TAG, "yes, this control can add");
						Log.d(TAG, data.getStringExtra("updatedlist"));
					}
				}
			}else
			if (requestCode == 2)
			{
				Log.d( TAG, "return from rheuma picker: on result");
				if (f instanceof RheumaPickerField)
				{
					RheumaPickerField rpf = (RheumaPickerField) f;
					if (data.hasExtra( "values" ))
					{
						Gson gson = new Gson();
						Type typem = new TypeToken<HashSet<String>>()
						{
						}.getType();
						// The values extra is a JSON array of strings, decoded the same way as in
						// restoreValuesFromJSon.
						HashSet<String> values = gson.fromJson( data.getStringExtra( "values" ), typem );
						Log.d("HOMODOTS", "values: " + values.toString());
						rpf.setValues( values );
					}
				}
			}
		}
	}
}
