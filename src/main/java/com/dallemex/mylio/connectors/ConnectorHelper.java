package com.dallemex.mylio.connectors;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.dallemex.mylio.PermissionsHelper;
import com.dallemex.mylio.utils.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Process-wide singleton that reads calendars and events through the calendar content provider.
 */
public class ConnectorHelper {
	private static final String kTag = "ConnectorHelper";

	private static ConnectorHelper sInstance;
	private final Context mAppContext;
	private final PermissionsHelper mPermissionsHelper;

	/**
	 * Only the first call's context and permissions helper are kept; later arguments are ignored.
	 * The application context is stored so the singleton does not hold the caller's context.
	 */
	public static ConnectorHelper getInstance(Context c, PermissionsHelper permissionsHelper) {
		if (sInstance == null) {
			synchronized(ConnectorHelper.class) {
				if (sInstance == null)
					sInstance = new ConnectorHelper(c.getApplicationContext(), permissionsHelper);
			}
		}
		return sInstance;
	}

	private ConnectorHelper( Context context, PermissionsHelper permissionsHelper ) {
		mAppContext = context;
		mPermissionsHelper = permissionsHelper;
	}

	/*****************************************************************************
	 * Determine if the Helper has permission to access the calendar content provider.
	 * @return true if allowed to operate on the calendar provider else return false.
     */
	public boolean hasCalendarPermission()
	{
		return mPermissionsHelper.hasReadCalendarPermission();
	}

	/*****************************************************************************
	 * Enumerate all calendars registered with the local device.
	 * @return calendar info array with one entry per calendar or null on error.
     */
	public ConnectorInfo[] enumerateCalendars() {
		Log.d(kTag, "enumerateCalendars");
		try {
			ContentResolver contentResolver = mAppContext.getContentResolver();

			String[] projection =
					new String[]{
							CalendarContract.Calendars._ID,
							CalendarContract.Calendars.NAME,
							CalendarContract.Calendars.VISIBLE,
							CalendarContract.Calendars.ACCOUNT_NAME,
							CalendarContract.Calendars.ACCOUNT_TYPE,
							CalendarContract.Calendars.OWNER_ACCOUNT,
							CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
							CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
							CalendarContract.Calendars.SYNC_EVENTS
					};

			Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);

			if (null != cursor) {
				List<ConnectorInfo> resultList = new ArrayList<>();

				// Column indexes are looked up once, and only when there is at least one row.
				if (cursor.moveToFirst()) {
					// Get array of column indexes for this particular query.
					int colId = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
					int colName = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.NAME);
					int colAccountName = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME);
					int colAccountType = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE);
					int colOwnerAccount = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.OWNER_ACCOUNT);
					int colDisplayName = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
					int colAccessLevel = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
					int colEnabled = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.SYNC_EVENTS);

					do {
						ConnectorInfo calendarInfo = new ConnectorInfo();
						calendarInfo.uniqueID = Long.toString(cursor.getLong(colId));
						calendarInfo.connectorName = cursor.getString(colName);
						calendarInfo.connectorNickname = cursor.getString(colDisplayName);
						calendarInfo.connectorPath = cursor.getString(colOwnerAccount);
						calendarInfo.accountName = cursor.getString(colAccountType);
						calendarInfo.accountUser = cursor.getString(colAccountName);
						calendarInfo.subscriptionURL = "";
						// Any nonzero access level counts as available.
						calendarInfo.isAvailable = 0 != cursor.getInt(colAccessLevel);
						calendarInfo.isEnabled = false;
						// Subscribed only when SYNC_EVENTS is exactly 1.
						calendarInfo.isSubscribed = (1 == cursor.getInt(colEnabled));

						resultList.add( calendarInfo );
					} while (cursor.moveToNext());
				}

				cursor.close();

				return resultList.toArray( new ConnectorInfo[resultList.size()] );
			}
		} catch (SecurityException securityException ) {
			securityException.printStackTrace();
			return null;
		}

		return new ConnectorInfo[0];
	}

	/*****************************************************************************
	 * Imports one or more events matching the search paramaters described by calendarInfo.
	 * @param calendarInfo - The import heuristics filter the imported results.
	 * @return CalendarEntry array with value for all matching entries.
     */
	public CalendarEntry[] importFromCalendar(ConnectorInfo calendarInfo) {
		Log.d(kTag, "importFromCalendar");
		try {
			ContentResolver contentResolver = mAppContext.getContentResolver();

			// With no heuristics, both bounds stay 0, so the Instances range covers only the
			// instant 0. Without useStartDate the range begins at 0.
			long startDate = 0;
			long endDate = 0;

			ConnectorInfo.ImportHeuristics importHeuristics = calendarInfo.importHeuristics;
			if ( importHeuristics != null ) {
				if ( importHeuristics.useStartDate ) {
					startDate = importHeuristics.startDate;
				} else {
					Log.w( kTag, "importFromCalendar - start date was not specified for query" );
				}

				if ( importHeuristics.useEndDate ) {
					endDate = importHeuristics.endDate;
				} else {
					Log.w( kTag, "importFromCalendar - end date was not specified for query" );
					// The default end is one year after the current time.
					Calendar endDateTime = Calendar.getInstance();
					endDateTime.add( Calendar.YEAR, 1 );
					endDate = endDateTime.getTimeInMillis();
				}
			}

			CalendarInstancesQueryBuilder queryBuilder = new CalendarInstancesQueryBuilder( startDate, endDate);
			queryBuilder.calendarId( Long.parseLong( calendarInfo.uniqueID ) );

			// Each filter applies only when its use flag is set, regardless of the stored value.
			if ( importHeuristics != null ) {
				if (importHeuristics.useContains) {
					queryBuilder.contains(importHeuristics.contains);
				}
				if (importHeuristics.useNotContains) {
					queryBuilder.notContains(importHeuristics.notContains);
				}
				if (importHeuristics.useDuration) {
					queryBuilder.minDurationInDays(importHeuristics.duration);
				}
			}

			Query query = queryBuilder.build();
			// The Instances URI limits results to the begin and end range, so recurring events
			// appear once per occurrence.
			Cursor cursor = contentResolver.query( query.uri(), query.projection(), query.selection(), query.selectionArgs(), query.sortOrder() );

			if (null != cursor) {
				List<CalendarEntry> resultList = new ArrayList<>();

				if ( cursor.moveToFirst() ) {
					do {
						CalendarEntry calendarEntry = createCalendarEntry( cursor );
						// A row that cannot be converted is logged and skipped, and the rest are
						// still imported.
						if ( calendarEntry != null ) {
							resultList.add( calendarEntry );
						} else {
							Log.e( kTag, "Error creating calendar entry" );
						}
					} while ( cursor.moveToNext() );
				}

				cursor.close();

				return resultList.toArray( new CalendarEntry[resultList.size()] );
			}
		} catch (SecurityException securityException ) {
			securityException.printStackTrace();
			return null;
		}

		return new CalendarEntry[0];
	}

	/*****************************************************************************
	 * Given a cursor imported from an Instances database query, generates a CalendarEntry object
	 * containing values for all known fields.
	 * @param cursor - the current position should point to the item to be read from.
	 * @return - a object containing the imported values.
     */
	private CalendarEntry createCalendarEntry(Cursor cursor) {
		try
		{
			// getColumnIndexOrThrow throws if the column does not exist.
			cursor.getColumnIndexOrThrow(CalendarContract.Instances._ID);
			cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID);

			int colTitle = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE);
			int colDescription = cursor.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION);
			// Accurate start and end times for recurring times must come from Instances database.
			int colStartDate = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
			int colEndDate = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END);
			int colAllDay = cursor.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY);
			int colRRule = cursor.getColumnIndexOrThrow(CalendarContract.Events.RRULE);
			int colRDate = cursor.getColumnIndexOrThrow(CalendarContract.Events.RDATE);

			CalendarEntry calendarEntry = new CalendarEntry();

			try {
				String title = cursor.getString( colTitle );
				calendarEntry.name = (title != null) ? title : "";
			} catch ( Exception e ) {
				calendarEntry.name = "";
			}

			try {
				String description = cursor.getString( colDescription );
				calendarEntry.caption = (description != null) ? description : "";
			} catch ( Exception e ) {
				calendarEntry.caption = "";
			}

			// The all-day flag must be read before the dates, because it decides whether they are
			// shifted to local time.
			boolean isAllDay = false;
			try {
				isAllDay = ( 1 == cursor.getInt( colAllDay ) );
				calendarEntry.isAllDay = isAllDay;
			} catch ( Exception e ) {
				// Treat the event as not all-day when the flag cannot be read.
			}

			// If the read fails, startDate keeps its default of 0.
			try {
				long startDate = cursor.getLong( colStartDate );

				// All day events are anchored to UTC, so their value does not need to be adjusted.
				if ( isAllDay ) {
					calendarEntry.startDate = startDate;
				} else {
					calendarEntry.startDate = convertUtcMsToLocalMs(startDate);
				}

			} catch ( Exception e ) {
				Log.e( kTag, "Exception thrown while attempting to get event begin" );
			}

			// If the read fails, endDate keeps its default of 0.
			try {
				long endDate = cursor.getLong( colEndDate );

				// All day events are anchored to UTC, so their value does not need to be adjusted.
				if ( isAllDay ) {
					calendarEntry.endDate = endDate;
				} else {
					calendarEntry.endDate = convertUtcMsToLocalMs( endDate );
				}
			} catch ( Exception  e ) {
				Log.e( kTag, "Exception thrown while attempting to get event end" );
			}

			// Determine if event is recurring.
			calendarEntry.isRecurring = false;
			try {
				String rruleString = cursor.getString(colRRule);
				// An empty or null string indicates the event is non-recurring.
				if (rruleString != null) {
					calendarEntry.isRecurring = !rruleString.isEmpty();
				}
			}
			catch (Exception e) {
				Log.e( kTag, "Exception thrown while attempting to get event rrule" );
			}

			// RDATE is consulted only when RRULE did not already mark the event recurring.
			if ( ! calendarEntry.isRecurring ) {
				try {
					String rdateString = cursor.getString(colRDate);
					// An empty or null string indicates the event is non-recurring.
					if (rdateString != null) {
						calendarEntry.isRecurring = !rdateString.isEmpty();
					}
				} catch ( Exception e ) {
					Log.e( kTag, "Exception thrown while attempting to get event rdate" );
				}
			}

			return calendarEntry;
		}
		catch ( IllegalArgumentException e ) {
			// This exception is thrown by getColumnIndexOrThrow()
			Log.e( kTag, "Exception thrown while attempting to get column indexes" );
			return null;
		}
	}

	/*****************************************************************************
	 * Convert UTC time value to local time value for this device's current time zone and dst.
	 */
	private long convertUtcMsToLocalMs( long utcMs ) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis( utcMs );
		int zoneOffsetMs = now.get( Calendar.ZONE_OFFSET );
		int dstOffsetMs = now.get( Calendar.DST_OFFSET );
		return utcMs + zoneOffsetMs + dstOffsetMs;
	}

	/*****************************************************************************
	 * Returns a fixed set of placeholder address books as test data.
	 * @return address book info array with one entry per address book.
     */
	public ConnectorInfo[] enumerateAddressBooks() {
		Log.d(kTag, "enumerateAddressBooks");
		ConnectorInfo[] info = new ConnectorInfo[5];
		for(int i=0; i<5; i++) {
			ConnectorInfo bookInfo = new ConnectorInfo();
			bookInfo.uniqueID = String.format("id - %d", i);
			bookInfo.accountUser = String.format("accountuser - %d", i);
			bookInfo.accountName = String.format("accountname - %d", i);
			bookInfo.isSubscribed = false;
			bookInfo.subscriptionURL = String.format("subscriptionURL - %d", i);
			bookInfo.connectorName = String.format("connectorname - %d", i);
			bookInfo.connectorPath = String.format("connectorpath - %d", i);
			bookInfo.connectorNickname = String.format("nickname - %d", i);
			bookInfo.isEnabled = false;
			bookInfo.isAvailable = false;
			bookInfo.importHeuristics = new ConnectorInfo.ImportHeuristics();
			bookInfo.importHeuristics.contains = "foo";

			info[i] = bookInfo;
		}
		return info;
	}

	/*****************************************************************************
	 * Returns a fixed set of placeholder address book entries as test data.
	 * @param addressBookInfo - the address book to import from; currently not used.
	 * @return AddressBookEntry array with the test entries.
     */
	public AddressBookEntry[] importFromAddressBook(ConnectorInfo addressBookInfo) {
		Log.d(kTag, "importFromAddressBook");
		AddressBookEntry[] info = new AddressBookEntry[5];
		for(int i=0; i<5; i++) {
			AddressBookEntry entry = new AddressBookEntry();
			Calendar thisDate = Calendar.getInstance();
			entry.id = "id";
			entry.firstName = "foo";
			entry.lastName = "bar";
			// The Calendar month is zero-based, so 1 is February. The current time of day is kept.
			thisDate.set(1988,1,1);
			entry.birthday = thisDate.getTimeInMillis();
			entry.email = "myemail";

			info[i] = entry;
		}
		return info;
	}
}
