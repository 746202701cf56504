/*
 * Checks PinSet, where a new PIN is typed and then typed again. The first entry changes the prompt
 * to pincode_reset, and a matching second entry stores PIN_CODE and opens the scan screen. Each
 * ill-formed entry gets its own alert message.
 */
package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velrinix.motpkey.common.util.MUtil;

import org.junit.Test;

public class PinSetTest extends Screens {

	@Test
	public void samePinTwiceIsStoredAndOpensRegistration() throws Exception {
		Activity pinSet = open(PinSet.class);
		enter(pinSet, "1234");
		assertEquals(app.getString(R.string.pincode_reset),
				((android.widget.TextView) pinSet.findViewById(R.id.pin_info_textview)).getText().toString());
		enter(pinSet, "1234");
		assertEquals("1234", MUtil.getPrefString(app, "PIN_CODE"));
		assertTrue(next() instanceof ScanQrCode);
	}

	@Test
	public void aSecondPinThatDiffersIsNotStored() throws Exception {
		Activity pinSet = open(PinSet.class);
		// A second PIN that differs shows pin_not_match_msg and leaves PIN_CODE empty.
		enter(pinSet, "1234");
		enter(pinSet, "1235");
		assertEquals(app.getString(R.string.pin_not_match_msg), alert());
		assertEquals("", MUtil.getPrefString(app, "PIN_CODE"));
	}

	@Test
	public void eachIllFormedPinHasItsMessage() throws Exception {
		Activity pinSet = open(PinSet.class);
		click(pinSet, R.id.reg_button_sign_in);
		assertEquals(app.getString(R.string.pin_null_msg), alert());
		enter(pinSet, "123");
		// Three digits bring the length message, prefixed with the required 4. Nine digits raise
		// pincode_input_error while they are typed, before OK is pressed.
		assertEquals("4" + app.getString(R.string.pin_chekc_msg), alert());
		type(pinSet, "123456789");
		assertEquals(app.getString(R.string.pincode_input_error), alert());
	}
}
