package com.dallemex.mylio.connectors;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.CalendarContract;

import com.dallemex.mylio.utils.Query;
import com.dallemex.mylio.utils.QueryBuilder;
import com.dallemex.mylio.utils.SelectionBuilder;
import com.dallemex.mylio.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/********************************************************************
 * The build method of this class builds a query that searches the CalendarContract.Instances table.
 * The Instances table contains entries for known Events and occurrences of recurring Events.
 * Recurring event occurrences are found in the Instances table by querying it with a particular
 * range of begin and end times. In the Instances table, _ID is a unique integer associated
 * with a particular occurrence. EVENT_ID is an integer common to that occurrence and the Event
 * from which it was instantiated.
 */
public class CalendarInstancesQueryBuilder implements QueryBuilder {
//===============================================================================================================
    // Private constant constructs

    private static final long kMsPerDay = 1000L * 60 * 60 * 24;
    /**
     * ConnectorHelper.createCalendarEntry looks up these columns with getColumnIndexOrThrow.
     * Removing one makes every row fail and be skipped.
     */
    private static String[] kProjection = new String[] {
                            CalendarContract.Instances._ID,
                            CalendarContract.Instances.EVENT_ID,
                            CalendarContract.Instances.TITLE,
                            CalendarContract.Instances.DESCRIPTION,
                            CalendarContract.Instances.BEGIN,
                            CalendarContract.Instances.END,
                            CalendarContract.Instances.ALL_DAY,
                            CalendarContract.Instances.RRULE,
                            CalendarContract.Instances.RDATE
    };
    private static final String kSortOrder = null;
    private final List<Character> kEnclosures = Arrays.asList('"', '\'');
    private final List<Character> kDelimiters = Arrays.asList(',', ' ', '\n');

//===============================================================================================================
    // Private attributes

    private final long mBeginTime;
    private final long mEndTime;
    private Long mCalendarId;
    private String mContains;
    private String mNotContains;
    private Integer mMinDurationInDays;

//===============================================================================================================
    // Construction and initialization

    public CalendarInstancesQueryBuilder( long beginTime, long endTime )  {
        mBeginTime = beginTime;
        mEndTime = endTime;
    }

//===============================================================================================================
    // Public constant methods

    // Define constraint settings.
    public void calendarId( long calendarId ) {
        mCalendarId = calendarId;
    }

    // contains and notContains use space, comma or newline delimiters by default.
    // Space or comma delimiters within a search term can by enclosed in "double quotes" or 'single quotes'
    public void contains( String wordsAndPhrases ) {
        mContains = wordsAndPhrases;
    }

    public void notContains( String wordsAndPhrases ) {
        mNotContains = wordsAndPhrases;
    }

    public void minDurationInDays( int minDurationInDays ) {
        mMinDurationInDays = minDurationInDays;
    }

    /****************************************************************
     * Make a database query with the settings from this builder
     * @return a valid SQL query.
     */
    @Override
    public Query build() {
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        List<String> selectionArgs = new ArrayList();

        if ( mCalendarId != null ) {
            // The id is a long, so it is written into the SQL as digits, not as a bound argument.
            selectionBuilder.andWith( String.format( "%s = %d",
                    CalendarContract.Instances.CALENDAR_ID,
                    mCalendarId.longValue() ) );
        }

        if ( mContains != null && ! mContains.isEmpty() ) {
            // Generate an array of positive search terms.
            List<String> terms = StringUtil.tokenize( mContains, kDelimiters, kEnclosures );
            // Each term binds twice, in the same order as the two placeholders. For the term trip,
            // both arguments are "%trip%".
            // The terms are or'ed together as one group, which is and'ed with the other clauses.
            SelectionBuilder containsBuilder = new SelectionBuilder();
            for ( String term : terms ) {
                // Any positive search term matches title or description.
                containsBuilder.orWith( String.format( "%s like ? or %s like ?",
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.DESCRIPTION ) );
                // Add the positive search term twice (for title and description).
                selectionArgs.add( String.format( "%%%s%%", term ) );
                selectionArgs.add( String.format( "%%%s%%", term ) );
            }
            selectionBuilder.andWith( containsBuilder.build() );
        }

        if ( mNotContains != null && ! mNotContains.isEmpty() ) {
            // Generate an array of negative search terms.
            List<String> terms = StringUtil.tokenize( mNotContains, kDelimiters, kEnclosures );
            // NOT LIKE on a NULL column yields NULL, which would drop the row. The "is null" tests
            // keep occurrences with no title or description.
            for ( String term : terms ) {
                // Negative search term must not match title or description.
                selectionBuilder.andWith( String.format( "( %s is null or %s not like ? ) and ( %s is null or %s not like ? )",
                        CalendarContract.Instances.TITLE, CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.DESCRIPTION ) );
                // Add the negative search term twice (for title and description).
                selectionArgs.add( String.format( "%%%s%%", term ) );
                selectionArgs.add( String.format( "%%%s%%", term ) );
            }
        }

        if ( mMinDurationInDays != null ) {
            // Measured per occurrence from END minus BEGIN. For example, 3 days needs at least
            // 259200000 ms, and the long multiply avoids int overflow.
            selectionBuilder.andWith(
                    String.format( "%d <= ( %s - %s )",
                            kMsPerDay * mMinDurationInDays.intValue(),
                            CalendarContract.Instances.END,
                            CalendarContract.Instances.BEGIN ) );
        }

        // A null selection returns every occurrence in the URI's time range.
        String selectionString = selectionBuilder.isEmpty() ? null : selectionBuilder.build();

        String[] selectionArgsArray = null;
        // Left null when no term added a placeholder.
        if ( ! selectionArgs.isEmpty() ) {
            selectionArgsArray = new String[selectionArgs.size()];
            selectionArgsArray = selectionArgs.toArray(selectionArgsArray);
        }

        // The Instances URI takes the begin and end of the time range as path segments.
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Order matters: the first segment is the range begin, the second the range end.
        ContentUris.appendId( uriBuilder, mBeginTime );
        ContentUris.appendId( uriBuilder, mEndTime );

        Uri uri = uriBuilder.build();

        return new Query(
                uri,
                kProjection,
                selectionString,
                selectionArgsArray,
                kSortOrder );
    }

    /****************************************************************
     * Reset builder constraints to their initial state; the time range is kept.
     */
    @Override
    public void reset() {
        mCalendarId = null;
        mContains = null;
        mNotContains = null;
        mMinDurationInDays = null;
    }
}
