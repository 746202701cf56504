/*
 * Checks the PIN entry screen Main under Robolectric. Each test first stores a registration in
 * preferences through registered, then opens Main with the helpers of Screens and types on the
 * keypad. It then reads which screen the app started next, or which SetDialog it shows. After a
 * correct PIN, the stored status flag picks the screen. A missing registration or a missing key
 * skips the PIN and goes straight to registration.
 */
package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.velrinix.motpkey.common.util.MUtil;

import org.junit.Test;

public class MainTest extends Screens {

	/**
	 * Writes what Main reads as it opens: the PIN 2580, the registered flag, the given status
	 * flag, a zero time offset, a 60 second expiry, and the key in the DEF_SET file. commit writes
	 * the key at once, so the screen opened next already sees it.
	 */
	private void registered(String status) {
		MUtil.setPrefString(app, "PIN_CODE", "2580");
		MUtil.setPrefString(app, "pref_otp_register", "true");
		MUtil.setPrefString(app, "pref_otp_status_flag", status);
		MUtil.setPrefString(app, "pref_otp_time_range_offset", "0");
		MUtil.setPrefString(app, "pref_otp_expire_time", "60");
		app.getSharedPreferences("DEF_SET", Context.MODE_PRIVATE).edit().putString("OTP_KEY", "0123456789abcdef").commit();
	}

	@Test
	public void rightPinOpensTheScreenOfTheStoredStatus() throws Exception {
		// After the same correct PIN, status 8 leads to the offline screen, 0 to the online one,
		// and false back to the QR scan.
		registered("8");
		enter(open(Main.class), "2580");
		assertTrue(next() instanceof OtpView_Offline);
		registered("0");
		enter(open(Main.class), "2580");
		assertTrue(next() instanceof OtpView_Online);
		registered("false");
		enter(open(Main.class), "2580");
		assertTrue(next() instanceof ScanQrCode);
	}

	@Test
	public void keypadMasksAllButTheLastDigitAndBackspaceErases() throws Exception {
		registered("8");
		Activity main = open(Main.class);
		type(main, "258");
		// Each digit shows as a star except the last one typed, so 258 reads **8. Backspace drops
		// the last digit and shows the new last one in the clear, so 25 reads *5.
		TextView shown = main.findViewById(R.id.pin_set_txt);
		assertEquals("**8", shown.getText().toString());
		click(main, R.id.reg_button_backspace);
		assertEquals("*5", shown.getText().toString());
	}

	@Test
	public void digitsTypedBeforeLeavingAreGoneOnReturn() throws Exception {
		registered("8");
		Activity main = open(Main.class);
		type(main, "25");
		// away pauses, stops, restarts and resumes the screen. The two digits typed before are
		// dropped, so only the four typed afterwards count and the offline screen opens.
		away(main);
		enter(main, "2580");
		assertTrue(next() instanceof OtpView_Offline);
	}

	@Test
	public void eachDialogKeepsTheLayoutOfItsOwnConstructor() throws Exception {
		registered("8");
		Activity main = open(Main.class);
		// The three-argument constructor builds the one-button error dialog, which has no
		// CancelButton. The four-argument one builds the choice dialog, which has one.
		SetDialog error = new SetDialog(main, "t", "m", null);
		SetDialog choice = new SetDialog(main, "t", "m", null, null);
		error.show();
		choice.show();
		assertEquals(null, error.findViewById(R.id.CancelButton));
		assertNotNull(choice.findViewById(R.id.CancelButton));
	}

	@Test
	public void wrongOrIllFormedPinShowsTheErrorDialog() throws Exception {
		registered("8");
		Activity main = open(Main.class);
		enter(main, "2581");
		// The expected text joins title and message with a colon and a space, the way setDialog
		// reads them.
		String error = app.getString(R.string.pincode_correct_error_title) + ": "
				+ app.getString(R.string.pincode_correct_error_message);
		assertEquals(error, setDialog());
		pressDialog(R.id.OkButton);
		// Pressing OK closes the dialog, so setDialog gives an empty string until the next error.
		assertEquals("", setDialog());
		// A two-digit PIN gets the same error as a wrong one, and neither starts another screen.
		enter(main, "25");
		assertEquals(error, setDialog());
		assertEquals(null, next());
	}

	@Test
	public void unregisteredOrOfflineWithoutKeyGoesStraightToRegistration() throws Exception {
		// With the registered flag false, Main goes to the scan screen without asking for a PIN.
		// With the flag true but no OTP_KEY, it does the same and also finishes itself at once.
		registered("8");
		MUtil.setPrefString(app, "pref_otp_register", "false");
		open(Main.class);
		assertTrue(next() instanceof ScanQrCode);
		registered("8");
		app.getSharedPreferences("DEF_SET", Context.MODE_PRIVATE).edit().remove("OTP_KEY").commit();
		assertTrue(open(Main.class).isFinishing());
		assertTrue(next() instanceof ScanQrCode);
	}
}
