/*
 * Describes one calendar or address book source and the optional filters applied when importing
 * from it.
 */
package com.dallemex.mylio.connectors;

public class ConnectorInfo {
	// General connector dictionary fields
	public String uniqueID;
	public String accountName;
	public String accountUser;
	public boolean isSubscribed;
	public String subscriptionURL;
	// connector dictionary fields
	public String connectorName;
	public String connectorPath;
	public String connectorNickname;
	public boolean isEnabled;
	public boolean isAvailable;

	/**
	 * Values apply only when their use flag is set; without useEndDate the import ends one year
	 * from now.
	 */
	public static class ImportHeuristics {
		public String contains;
		public String notContains;
		public long startDate;
		public long endDate;
		/**
		 * Minimum length in days.
		 */
		public int duration = 0;
		public boolean mustHaveMedia;
		public boolean useContains;
		public boolean useNotContains;
		public boolean useStartDate;
		public boolean useEndDate;
		public boolean useDuration;
	}

	public ImportHeuristics importHeuristics;
}
