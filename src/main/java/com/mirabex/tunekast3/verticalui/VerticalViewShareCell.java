/*
 * Base cell for writing and sending a text share. It holds a message field, an icon, and a button
 * whose tap passes the field's current text to doShare, which subclasses override to post it.
 * initialize looks up the views, sizes the icon as a square from the controller's calculated
 * height, and hides the loading indicator. hideKeyboard, clearShare and showLoading all rely on
 * those views, so they work only after initialize.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;

public class VerticalViewShareCell extends VerticalItemView {
	protected EditText messageInput;
	protected ImageView shareIcon;
	protected Button shareButton;

	protected ViewGroup loadingLayout;
	protected View loadingView;

	public VerticalViewShareCell(Context context) {
		super(context);
	}

	public VerticalViewShareCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalViewShareCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Uses the message field's window token, so it hides the keyboard of the window that holds
	 * that field.
	 */
	protected void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) messageInput
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
	}

	public void clearShare() {
		hideKeyboard();
		messageInput.setText("");
	}

	/**
	 * Called with the raw field text on every button tap, including empty text; any filtering is
	 * up to overrides, and this class does nothing here.
	 */
	protected void doShare(String message) {

	}

	/**
	 * Returns false in this class, reporting that nothing was cancelled.
	 */
	public boolean tryToCancel() {
		return false;
	}

	@Override
	public void initialize() {
		super.initialize();

		messageInput = (EditText) findViewById(R.id.vertical_view_share_message_input);
		shareIcon = (ImageView) findViewById(R.id.vertical_view_share_icon);
		shareButton = (Button) findViewById(R.id.vertical_view_share_button);
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String shareMessage = messageInput.getText().toString();
				doShare(shareMessage);
			}
		});

		loadingLayout = (ViewGroup) findViewById(R.id.vertical_view_share_loading_layout);
		loadingView = findViewById(R.id.vertical_view_share_loading_view);

		// The width is set to the same calculated height, so the icon is square; a height of 48
		// gives a 48 by 48 icon. The cast requires the icon's parent to be a RelativeLayout.
		final int size = controller.getCalculations().get(
				R.id.vertical_view_share_icon, CalculationTypes.Height);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shareIcon
				.getLayoutParams();
		params.height = size;
		params.width = size;
		shareIcon.setLayoutParams(params);

		showLoading(false);
	}

	public void showLoading(boolean show) {
		// The outer layout and the indicator inside it are always shown or hidden together.
		if (show) {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void clearBlockData() {
		super.clearBlockData();
	}
}
