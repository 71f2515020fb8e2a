/*
 * Fits a text into the view's box by breaking it into as many lines as fit vertically, each line
 * cut to the available width by StringUtils.extractString. The full source text is held in allText
 * and is re-fitted whenever the size changes or setTextWithEllipsizing is called. super.setText
 * only ever receives the fitted result. Logging runs only while the log flag is true.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;
import com.axhive.utils.ExtractedString;
import com.axhive.utils.StringUtils;

public class AutoEllipsizedTextView extends TextView {

	private boolean log = false;

	public AutoEllipsizedTextView(Context context) {
		super(context);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getCuttedTextForSizes(String theText, int widht, int height) {
		if (TextUtils.isEmpty(theText)) {
			return "";
		} else {
			log("widht=" + widht);
			log("height=" + height);
			log("text=" + theText);

			// The usable width subtracts a margin dimension as well as the horizontal padding.
			int margin = getResources().getDimensionPixelSize(
					R.dimen.auto_ellipsized_text_margins);
			int correctedHeight = height - getPaddingTop() - getPaddingBottom();
			int correctedWidth = widht - getPaddingLeft() - getPaddingRight()
					- margin;

			int rowHeight = getLineHeight();
			// The row count is floored. For example, 100 px of usable height at a 24 px line
			// height gives 4 rows, and under one line gives 0 rows, which yields an empty result.
			int rowsCount = (int) (correctedHeight / (float) rowHeight);
			String tmpText = theText;
			StringBuilder formattedText = new StringBuilder();
			if (tmpText == null) {
				tmpText = "";
			}
			int i = 0;
			while ((tmpText != null && tmpText.length() > 0) && i < rowsCount) {
				try {
					// The flag is true only for the last row that fits. Each extracted piece is
					// followed by a newline, so a non-empty result ends with "\n".
					ExtractedString str = StringUtils.extractString(tmpText,
							correctedWidth, (i + 1) == rowsCount, getPaint());
					if (str != null) {
						if (str.getString() != null) {
							formattedText.append(str.getString());
							formattedText.append("\n");
						}
						// Consumed characters are clamped to the text length so substring stays in
						// range. The row counter advances even if nothing was consumed, so the
						// loop always ends.
						tmpText = tmpText.substring(str.getUsedSymbols() >= tmpText
								.length() ? tmpText.length() : str
								.getUsedSymbols());
						i++;
					} else {
						// A null extraction discards everything built so far and returns an empty
						// string.
						LogFactory
								.get()
								.w(AutoEllipsizedTextView.class,
										"Can't extract string. String="
												+ (tmpText == null ? "<null>"
														: tmpText));
						return "";
					}
				} catch (Throwable exept) {
					// Any Throwable from the extraction, not only exceptions, is logged and turned
					// into an empty string.
					LogFactory.get().w(AutoEllipsizedTextView.class,
							"too small place for text?", exept);
					return "";
				}
			}
			log("formattedText=" + formattedText.toString());
			return formattedText.toString();
		}
	}

	private String allText;

	private void applyTextEllipsizing() {
		int widht = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Before the view is measured, both sizes are 0 and nothing is applied. onSizeChanged fits
		// the stored text later.
		if (widht > 0 && height > 0) {
			String resultText = getCuttedTextForSizes(allText, widht, height);
			super.setText(resultText);
		}
	}

	public void setTextWithEllipsizing(String text) {
		allText = text;
		applyTextEllipsizing();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		String resultText = null;
		log("onSizeChanged");
		if (w > 0 && h > 0) {
			// With no text given through setTextWithEllipsizing, the currently shown text (for
			// example, from the layout) becomes the source for fitting.
			if (TextUtils.isEmpty(allText)) {
				allText = getText().toString();
			}
			resultText = getCuttedTextForSizes(allText, w, h);
			super.setText(resultText);
		}
	}

	public void log(String msg) {
		if (log) {
			LogFactory.get().i(AutoEllipsizedTextView.class, msg);
		}
	}

	public void log_w(String msg) {
		if (log) {
			LogFactory.get().w(AutoEllipsizedTextView.class, msg);
		}
	}

}
