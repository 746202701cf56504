/*
 * A full-screen translucent dialog whose title, message and button actions come from the
 * constructor used. Each constructor records a layout type and stores the texts and listeners.
 * onCreate later inflates the layout for that type, looks up its views, and only then applies the
 * stored texts and listeners, so values given at construction take effect when the dialog is first
 * created.
 */
package com.velrinix.motpkey;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class SetDialog extends Dialog {
	/**
	 * Values kept in dialogType: SET_ERR selects the error layout, while SET_INIT and SET_DEFAULT
	 * both select the initial-setup layout.
	 */
	private final int SET_DEFAULT = -1;
	private final int SET_ERR = 0;
	private final int SET_INIT = 1;
	/**
	 * Set by the constructor that built this dialog; onCreate picks the layout from it.
	 */
	private int dialogType = -1;

	private Context ctx;
	private View dialog_view;

	private TextView mTitleView, mContentView;
	private Button mLeftButton, mRightButton;

	private String mTitle;
	private String mContent;

	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;

	/**
	 * Title, content and both listeners stay null here, so neither button gets a listener.
	 */
	public SetDialog(Context ctx) {
		super(ctx, android.R.style.Theme_Translucent_NoTitleBar);
		this.ctx = ctx;

		dialogType = SET_DEFAULT;
	}
	/**
	 * callback for only one button like ok
	 */
	public SetDialog(Context context, String title, String content,
			View.OnClickListener singleListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.ctx = context;

		this.mTitle = title;
		this.mContent = content;
		this.mLeftClickListener = singleListener;

		dialogType = SET_ERR;
	}

	/**
	 * callback for diffrent listener on 'left' and 'right' button
	 */
	public SetDialog(Context context, String title, String content,
			View.OnClickListener leftListener,
			View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.ctx = context;

		this.mTitle = title;
		this.mContent = content;
		this.mLeftClickListener = leftListener;
		this.mRightClickListener = rightListener;

		dialogType = SET_INIT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// A fresh LayoutParams replaces the window attributes, and FLAG_DIM_BEHIND with dimAmount
		// 0.8 darkens what lies behind the dialog, where 0 would leave it undimmed and 1 would
		// black it out.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);

		if (dialogType != SET_DEFAULT) {
			switch (dialogType) {
			case SET_ERR:
				setContentView(R.layout.error_dialog_layout);
				break;

			case SET_INIT:
				setContentView(R.layout.initsetup_dialog_layout);
				break;

			default:
				break;
			}
		} else {
			setContentView(R.layout.initsetup_dialog_layout);
		}

		// Views can only be found after setContentView, since findViewById searches the layout
		// just set; both layouts need dialogTitle and dialogMessage for the two calls that follow.
		setLayout();
		setTitle(mTitle);
		setContent(mContent);
		setClickListener(mLeftClickListener, mRightClickListener);
	}

	/*
	 * Layout
	 */
	private void setLayout() {
		mTitleView = findViewById(R.id.dialogTitle);
		mContentView = findViewById(R.id.dialogMessage);
		mLeftButton = findViewById(R.id.OkButton);
		mRightButton = findViewById(R.id.CancelButton);
	}

	/*
	 * Title
	 */
	private void setTitle(String title) {
		mTitleView.setText(title);
	}

	/*
	 * Content
	 */
	private void setContent(String content) {
		mContentView.setText(content);
	}

	/*
	 * Click Listener
	 */
	private void setClickListener(View.OnClickListener leftListener,
			View.OnClickListener rightListener) {
		// Two listeners go to OK and Cancel; a left listener alone goes only to OK, so Cancel is
		// never touched and may be absent from the layout; a right listener without a left one is
		// not attached.
		if ((leftListener != null) && (rightListener != null)) {
			mLeftButton.setOnClickListener(leftListener);
			mRightButton.setOnClickListener(rightListener);
		} else if ((leftListener != null) && (rightListener == null)) {
			mLeftButton.setOnClickListener(leftListener);
		}
	}
}
