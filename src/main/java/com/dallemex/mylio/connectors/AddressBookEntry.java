/*
 * Public-field record for one contact; birthday holds Calendar.getTimeInMillis epoch milliseconds.
 */
package com.dallemex.mylio.connectors;

public class AddressBookEntry {
	public String id;
	public byte[] imageData;
	public String firstName;
	public String lastName;
	public long birthday;
	public String email;
}
