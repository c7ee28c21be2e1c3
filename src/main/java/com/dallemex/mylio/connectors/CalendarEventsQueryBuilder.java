package com.dallemex.mylio.connectors;

import android.provider.CalendarContract;

import com.dallemex.mylio.utils.Query;
import com.dallemex.mylio.utils.QueryBuilder;
import com.dallemex.mylio.utils.SelectionBuilder;
import com.dallemex.mylio.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/********************************************************************
 * The build method of this class builds a query that searches the CalendarContract.Events table.
 */
public class CalendarEventsQueryBuilder implements QueryBuilder {
//===============================================================================================================
	// Private constant constructs

	private static final long kMsPerDay = 1000L * 60 * 60 * 24;
	/**
	 * Columns returned for each matching event row.
	 */
	private static String[] kProjection =
			new String[] {
					CalendarContract.Events._ID,
					CalendarContract.Events.TITLE,
					CalendarContract.Events.DESCRIPTION,
					CalendarContract.Events.DTSTART,
					CalendarContract.Events.DTEND,
					CalendarContract.Events.ALL_DAY
			};

	/**
	 * Passed as the sort order; null asks the provider for no explicit ordering.
	 */
	private static final String kSortOrder = null;
	/**
	 * Passed to StringUtil.tokenize so a quoted phrase stays one term.
	 */
	private final List<Character> kEnclosures = Arrays.asList('"', '\'');
	private final List<Character> kDelimiters = Arrays.asList(',', ' ', '\n');

//===============================================================================================================
	// Private attributes

	private Long mCalendarId;
	private String mContains;
	private String mNotContains;
	private Long mStartDate;
	private Long mEndDate;
	private Integer mMinDurationInDays;

//===============================================================================================================
	// Construction and initialization

	public CalendarEventsQueryBuilder()  {
	}

//===============================================================================================================
	// Public constant methods

	// Define constraint settings.
	public void calendarId( long calendarId ) {
		mCalendarId = calendarId;
	}

	// mContains and mNotContains use space, comma or newline delimiters by default.
	// Space or comma delimiters within a search term can by enclosed in "double quotes" or 'single quotes'
	public void contains( String wordsAndPhrases ) {
		mContains = wordsAndPhrases;
	}

	public void notContains( String wordsAndPhrases ) {
		mNotContains = wordsAndPhrases;
	}

	public void startDate( long startDate ) {
		mStartDate = startDate;
	}

	public void endDate( long endDate ){
		mEndDate = endDate;
	}

	public void minDurationInDays( int minDurationInDays ) {
		mMinDurationInDays = minDurationInDays;
	}

	/**
	 * Each constraint that is set adds one clause; null fields add nothing. With no constraints,
	 * the selection and arguments are both null, so every event row is returned.
	 */
	@Override
	public Query build() {
		SelectionBuilder selectionBuilder = new SelectionBuilder();
		List<String> selectionArgs = new ArrayList();

		if ( mCalendarId != null ) {
			// The id is a long, so it is formatted into the SQL as digits instead of being bound
			// as an argument.
			selectionBuilder.andWith( String.format( "%s = %d",
					CalendarContract.Events.CALENDAR_ID,
					mCalendarId.longValue() ) );
		}

		// Null or empty text adds no clause.
		if ( mContains != null && ! mContains.isEmpty() ) {
			// Generate an array of positive search terms.
			List<String> terms = StringUtil.tokenize( mContains, kDelimiters, kEnclosures );
			// Each term binds twice, once per placeholder, in the same order as the placeholders.
			// For the term lunch, both arguments are "%lunch%", a substring match.
			for ( String term : terms ) {
				// Any positive search term matches title or description.
				selectionBuilder.orWith( String.format( "%s like ? or %s like ?",
						CalendarContract.Events.TITLE,
						CalendarContract.Events.DESCRIPTION ) );
				// Add the positive search term twice (for title and description).
				selectionArgs.add( String.format( "%%%s%%", term ) );
				selectionArgs.add( String.format( "%%%s%%", term ) );
			}
		}

		if ( mNotContains != null && ! mNotContains.isEmpty() ) {
			// Generate an array of negative search terms.
			List<String> terms = StringUtil.tokenize( mNotContains, kDelimiters, kEnclosures );
			// In SQL, NOT LIKE on a NULL column gives NULL, which drops the row. The "is null"
			// tests keep events that have no title or no description.
			for ( String term : terms ) {
				// Negative search term must not match title or description.
				selectionBuilder.andWith( String.format("( %s is null or %s not like ? ) and ( %s is null or %s not like ? )",
						CalendarContract.Events.TITLE, CalendarContract.Events.TITLE,
						CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DESCRIPTION) );
				// Add the negative search term twice (for title and description).
				selectionArgs.add( String.format( "%%%s%%", term ) );
				selectionArgs.add( String.format( "%%%s%%", term ) );
			}
		}

		if ( mStartDate != null ) {
			// Keeps events that start at or after mStartDate, in milliseconds.
			selectionBuilder.andWith( String.format( "%d <= %s",
					mStartDate.longValue(),
					CalendarContract.Events.DTSTART) );
		}

		if ( mEndDate != null ) {
			// Keeps events ending at or before mEndDate. A row with a null DTEND fails the
			// comparison and is dropped.
			selectionBuilder.andWith( String.format( "%s <= %d",
					CalendarContract.Events.DTEND,
					mEndDate.longValue() ) );
		}

		if ( mMinDurationInDays != null ) {
			// kMsPerDay is a long, so the product cannot overflow an int. For example, 2 days
			// gives 172800000.
			selectionBuilder.andWith(
					String.format( "%d <= ( %s - %s )",
							kMsPerDay * mMinDurationInDays.intValue(),
							CalendarContract.Events.DTEND,
							CalendarContract.Events.DTSTART ) );
		}

		// SelectionBuilder is asked for a string only when at least one clause was added.
		String selectionString = selectionBuilder.isEmpty() ? null : selectionBuilder.build();

		String[] selectionArgsArray = null;
		// With no placeholders, the argument array stays null.
		if ( ! selectionArgs.isEmpty() ) {
			selectionArgsArray = new String[selectionArgs.size()];
			selectionArgsArray = selectionArgs.toArray(selectionArgsArray);
		}

		return new Query(
				CalendarContract.Events.CONTENT_URI,
				kProjection,
				selectionString,
				selectionArgsArray,
				kSortOrder );
	}

	@Override
	public void reset() {
		mCalendarId = null;
		mContains = null;
		mNotContains = null;
		mStartDate = null;
		mEndDate = null;
		mMinDurationInDays = null;
	}
}
