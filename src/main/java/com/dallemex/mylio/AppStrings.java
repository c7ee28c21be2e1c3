/*
 * Looks up display strings in native code by passing the AppStringId ordinal, so reordering the
 * enum changes which string each constant gets; the native init runs in the constructor before any
 * lookup.
 */
package com.dallemex.mylio;

public class AppStrings {
	public AppStrings()
	{
		init();
	}

	public String getString(AppStringId id)
	{
		return getNativeString0(id.ordinal());
	}

	public String getString(AppStringId id, String first)
	{
		return getNativeString1(id.ordinal(),first);
	}

	public String getString(AppStringId id, String first, String second)
	{
		return getNativeString2(id.ordinal(),first,second);
	}

	private native String getNativeString0(int id);
	private native String getNativeString1(int id, String first);
	private native String getNativeString2(int id, String first, String second);
	private native void init();
}
