/*
 * Provides a Dialog with the R.style.Dialog theme whose content is a caller's view placed inside
 * the empty_dialog layout. It also has a hook that can replace the default back-press behaviour.
 * Builder collects the view and the cancelable flag, and create inflates the frame, swaps the view
 * in and applies the flag.
 */
package com.velrinix.motpkey.common.util.spinner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velrinix.motpkey.R;

public class EmptyDialog extends Dialog {

	public interface OnBackpressEmptyDialogListener {
		void onBackpressEmptyDialog();
	}

	public OnBackpressEmptyDialogListener mOnBackpress;

	public EmptyDialog(Context context, int theme) {
		super(context, theme);

	}

	public EmptyDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private Context context;
		private View contentView;

		/**
		 * Defaults to true, so dialogs from create can be cancelled unless setCancelable(false) is
		 * called first.
		 */
		private boolean mbCancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Activity context) {
			this.context = context;
		}

		public Builder setCancelable(boolean bCancelable) {
			mbCancelable = bCancelable;
			return this;
		}

		public Builder setView(View v) {
			contentView = v;
			return this;
		}

		public EmptyDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			EmptyDialog dialog = new EmptyDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.empty_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// Without a view, the container keeps its inflated children; with one, they are
			// cleared so contentView is its only child, stretched to fill it.
			if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.empty_dialog_view_layout)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.empty_dialog_view_layout)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			dialog.setCancelable(mbCancelable);

			return dialog;
		}
	}

	public void setOnBackpress(OnBackpressEmptyDialogListener listener) {
		mOnBackpress = listener;
	}

	@Override
	public void onBackPressed() {
		// A set listener fully replaces the default handling, so the dialog stays open unless the
		// listener dismisses it.
		if (mOnBackpress != null) {
			mOnBackpress.onBackpressEmptyDialog();
		} else {
			super.onBackPressed();
		}
	}

}
