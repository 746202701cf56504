/*
 * Shows a list of strings in an EmptyDialog and reports which row was tapped through
 * OnSelectedSpinnerListener. dialogDateSelect builds the list and the dialog from the activity,
 * and the caller shows the dialog it returns. Each tap passes the row index to the listener stored
 * by setOnSelectedItemListener, which must be set before the first tap.
 */
package com.velrinix.motpkey.common.util.spinner;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrinix.motpkey.OtpView_Online;
import com.velrinix.motpkey.R;

import java.util.ArrayList;

public class CustomSpinnerView {
	public OnSelectedSpinnerListener mOnSelectedSpinnerListener;
	private OtpView_Online mActivity;

	public CustomSpinnerView(OtpView_Online activity) {

		this.mActivity = activity;
	}

	/**
	 * Returns the dialog unshown, and a tap does not close it, so the listener or the caller
	 * decides when to dismiss it.
	 */
	public EmptyDialog dialogDateSelect(ArrayList<String> arr) {

		LayoutInflater layoutInflater = mActivity.getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.dialog_list, null);

		ListView lv = dialogView.findViewById(R.id.listView1);
		ArrayAdapter<String> adp = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, arr);
		lv.setAdapter(adp);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position is the index into arr, so tapping the third row passes 2.
				mOnSelectedSpinnerListener.onSelectedSpinnerListener(position);
			}

		});

		EmptyDialog.Builder builder = new EmptyDialog.Builder(mActivity);
		builder.setView(dialogView);
		final EmptyDialog dialog = builder.create();
		dialog.setOnBackpress(new EmptyDialog.OnBackpressEmptyDialogListener() {
			@Override
			public void onBackpressEmptyDialog() {
				// Back press is ignored while the list is shown
			}
		});
		return dialog;
	}

	public void setOnSelectedItemListener(OnSelectedSpinnerListener listener) {

		mOnSelectedSpinnerListener = listener;
	}

	/** 아답터 이벤트 위임 리스너 */
	public interface OnSelectedSpinnerListener {
		public void onSelectedSpinnerListener(int position);

	}
}
