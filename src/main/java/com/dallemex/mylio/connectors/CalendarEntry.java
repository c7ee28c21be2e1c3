/*
 * One calendar occurrence; dates are milliseconds, shifted to local time unless all-day.
 */
package com.dallemex.mylio.connectors;

public class CalendarEntry {
	public String name;
	public String caption;
	public long startDate;
	public long endDate;
	public boolean isRecurring;
	public boolean isAllDay;
	public double latitude;
	public double longitude;
}
