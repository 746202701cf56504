/*
 * Checks the preference screen Settings and the list dialog that CustomSpinnerView builds. The
 * settings test taps through the list preference and reads the stored value back. The list test
 * checks the row count, the position handed to the listener and the dialog's response to back.
 */
package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.velrinix.motpkey.common.util.MUtil;
import com.velrinix.motpkey.common.util.spinner.CustomSpinnerView;
import com.velrinix.motpkey.common.util.spinner.EmptyDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsAndListTest extends Screens {

	@Test
	public void settingsKeepsTheAppSecurityChoice() throws Exception {
		Settings settings = (Settings) open(Settings.class);
		ListView list = settings.getListView();
		// Tapping the first row opens the app security choices. Choosing the second one stores
		// none under setting_app_security, and a newly opened Settings shows none as its value.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// a tapped row closes the list; Robolectric leaves its posted dismiss undone, so the test closes it
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		choices.getListView().performItemClick(null, 1, 1);
		choices.dismiss();
		idle();
		String key = app.getString(R.string.setting_app_security);
		assertEquals("none", PreferenceManager.getDefaultSharedPreferences(app).getString(key, ""));
		settings = (Settings) open(Settings.class);
		assertEquals("none", ((ListPreference) settings.findPreference(key)).getValue());
	}

	@Test
	public void listDialogHandsTheTappedRowOnAndStaysOnBack() throws Exception {
		MUtil.setPrefString(app, "pref_otp_expire_time", "60");
		CustomSpinnerView spinner = new CustomSpinnerView((OtpView_Online) open(OtpView_Online.class));
		int[] chosen = { -1 };
		// The listener gets the tapped row's position, 2 for the third of three rows, and back
		// leaves the dialog showing.
		spinner.setOnSelectedItemListener(position -> chosen[0] = position);
		EmptyDialog dialog = spinner.dialogDateSelect(new ArrayList<>(List.of("1 min", "2 min", "3 min")));
		dialog.show();
		ListView rows = dialog.findViewById(R.id.listView1);
		assertEquals(3, rows.getAdapter().getCount());
		rows.performItemClick(null, 2, 2);
		assertEquals(2, chosen[0]);
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}
}
