/*
 * Tests ConnectorHelper's calendar reading against calendars registered through
 * TestCalendarProvider under Robolectric. setUp fixes the default time zone, which tearDown
 * restores, resets the Host singletons so each test starts with a fresh app, and registers two
 * calendars and five events before fetching the core. The tests grant READ_CALENDAR, or leave it
 * ungranted, before Host.launch, then check listing, import within a date range, the text and
 * duration filters, and the results without permission.
 */
package com.dallemex.mylio;

import static android.Manifest.permission.READ_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallemex.mylio.connectors.CalendarEntry;
import com.dallemex.mylio.connectors.ConnectorHelper;
import com.dallemex.mylio.connectors.ConnectorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectorTest {
    /**
     * Times are milliseconds since the epoch.
     */
    private static final long kHour = 3600 * 1000L;
    private static final long kDay = 24 * kHour;
    private static final long kMay1 = 1714521600000L; // 2024-05-01T00:00Z

    private TimeZone mTimeZone;
    private MyloLib core;
    private ConnectorInfo home;

    @Before
    public void setUp() {
        mTimeZone = TimeZone.getDefault();
        // A fixed zone makes the converted start times predictable: New York is four hours behind
        // UTC in May.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Host.resetSingletons();
        TestCalendarProvider calendars = TestCalendarProvider.register();
        // Home is registered first, so enumerateCalendars lists it first and
        // helperWithHomeCalendar can take index 0.
        long homeId = calendars.calendar("Home", "me@example.com");
        long workId = calendars.calendar("Work", "me@work.example.com");
        calendars.event(homeId, "Beach trip", "Three days at the coast", kMay1 + 2 * kDay, kMay1 + 5 * kDay, false);
        calendars.event(homeId, "Dentist", null, kMay1 + 10 * kDay, kMay1 + 10 * kDay + kHour, false);
        calendars.event(homeId, "Birthday", "Cake at the beach", kMay1 + 20 * kDay, kMay1 + 21 * kDay, true);
        // Forty days before May 1, so outside the range that helperWithHomeCalendar sets.
        calendars.event(homeId, "Old party", null, kMay1 - 40 * kDay, kMay1 - 40 * kDay + kHour, false);
        // In the Work calendar, so it never appears in an import of Home.
        calendars.event(workId, "Beach clean-up", null, kMay1 + 3 * kDay, kMay1 + 3 * kDay + kHour, false);
        core = Host.app().getMylioLib();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    /** The home calendar, as enumerateCalendars gives it, with May 2024 as its time range. */
    private ConnectorHelper helperWithHomeCalendar() {
        ConnectorHelper helper = core.getConnectorHelper();
        home = helper.enumerateCalendars()[0];
        // A new heuristics object has only the date flags set below, so every other filter starts
        // off.
        home.importHeuristics = new ConnectorInfo.ImportHeuristics();
        home.importHeuristics.useStartDate = true;
        home.importHeuristics.startDate = kMay1;
        home.importHeuristics.useEndDate = true;
        // The range runs from May 1 to 31 days later, which is June 1.
        home.importHeuristics.endDate = kMay1 + 31 * kDay;
        return helper;
    }

    private static Set<String> names(CalendarEntry[] entries) {
        // A set, so the assertions ignore the order of the entries.
        return Arrays.stream(entries).map(entry -> entry.name).collect(Collectors.toSet());
    }

    @Test
    public void theCoreImportsTheEventsOfACalendar() {
        Host.grant(READ_CALENDAR);
        Host.launch();
        assertTrue(core.hasCalendarAccess());
        ConnectorHelper helper = core.getConnectorHelper();
        assertTrue(helper.hasCalendarPermission());
        ConnectorInfo[] calendars = helper.enumerateCalendars();
        assertEquals(2, calendars.length);
        assertEquals("Home", calendars[0].connectorName);
        assertEquals("Home calendar", calendars[0].connectorNickname);
        assertEquals("me@example.com", calendars[0].accountUser);
        assertEquals("com.example", calendars[0].accountName);
        assertTrue(calendars[0].isSubscribed && calendars[0].isAvailable);

        CalendarEntry[] entries = helperWithHomeCalendar().importFromCalendar(home);
        // The old party falls before the range and the clean-up belongs to Work, which leaves
        // three entries.
        assertEquals(Set.of("Beach trip", "Dentist", "Birthday"), names(entries));
        for (CalendarEntry entry : entries) {
            if (entry.name.equals("Beach trip")) {
                // The trip starts at May 3 00:00 UTC, which is 20:00 on May 2 in New York, four
                // hours earlier.
                assertEquals(kMay1 + 2 * kDay - 4 * kHour, entry.startDate); // New York wall-clock time
                assertEquals("Three days at the coast", entry.caption);
                assertFalse(entry.isAllDay || entry.isRecurring);
            } else if (entry.name.equals("Birthday")) {
                assertEquals(kMay1 + 20 * kDay, entry.startDate); // all-day: kept as it is
                assertTrue(entry.isAllDay);
            } else {
                // Only Dentist lands here, and its null description comes back as an empty
                // caption.
                assertEquals("", entry.caption);
            }
        }
        assertEquals(5, helper.enumerateAddressBooks().length);
        assertEquals(5, helper.importFromAddressBook(calendars[0]).length);
    }

    @Test
    public void theFiltersApplyOnlyWhenTheirFlagsAreSet() {
        Host.grant(READ_CALENDAR);
        Host.launch();
        ConnectorHelper helper = helperWithHomeCalendar();
        home.importHeuristics.contains = "beach";
        home.importHeuristics.notContains = "cake";
        home.importHeuristics.duration = 2;
        // The filter values are set but none of their flags, so all three entries still come back.
        assertEquals(Set.of("Beach trip", "Dentist", "Birthday"), names(helper.importFromCalendar(home)));

        home.importHeuristics.useContains = true;
        // "beach" matches the trip's name and, ignoring case, the birthday's caption "Cake at the
        // beach"; Dentist drops out.
        assertEquals(Set.of("Beach trip", "Birthday"), names(helper.importFromCalendar(home)));
        home.importHeuristics.useNotContains = true;
        // "cake" in the birthday's caption removes it.
        assertEquals(Set.of("Beach trip"), names(helper.importFromCalendar(home)));

        home.importHeuristics.useContains = false;
        home.importHeuristics.useNotContains = false;
        home.importHeuristics.useDuration = true;
        // With only the duration filter on, at 2, the three-day trip passes while the one-day
        // birthday and the one-hour dentist visit do not.
        assertEquals(Set.of("Beach trip"), names(helper.importFromCalendar(home)));
    }

    @Test
    public void withoutCalendarPermissionNothingIsRead() {
        // READ_CALENDAR is not granted in this test.
        Host.launch();
        assertFalse(core.hasCalendarAccess());
        ConnectorHelper helper = core.getConnectorHelper();
        assertFalse(helper.hasCalendarPermission());
        assertNull(helper.enumerateCalendars());
        ConnectorInfo calendar = new ConnectorInfo();
        calendar.uniqueID = "1";
        // Import refuses even a calendar given only by its id.
        assertNull(helper.importFromCalendar(calendar));
    }
}
