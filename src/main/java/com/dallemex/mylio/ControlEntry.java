/*
 * Pairs an EditText with an in-use flag; reset clears both.
 */
package com.dallemex.mylio;

import android.widget.EditText;

public class ControlEntry {

	public ControlEntry() {
		reset();
	}

    void reset() {
        _control = null;
        _inUse = false;
    }

    public EditText _control;
    public boolean _inUse;
}
