package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the older PagerSlidingTabStrip package (com.astuetz.viewpager.extensions) that the
 * oldest screens import, which is not served: the served PagerSlidingTabStrip
 * (com.astuetz:pagerslidingtabstrip 1.0.1) with the few additions those screens call: a text colour for the selected tab, and a count badge on a tab. The
 * served strip keeps its text tabs as TextViews in its one child, a LinearLayout; these additions
 * restyle those TextViews again each time the strip rebuilds or restyles them.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	private int mTextColorSelected;
	private boolean mHasTextColorSelected = false;
	private int mSelectedPosition = -1;
	private int mBadgeBackgroundResId = 0;
	private final SparseIntArray mBadges = new SparseIntArray();

	public PagerSlidingTabStrip(Context context) {
		super(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The text colour of the selected tab; the others keep the strip's text colour.
	 */
	public void setTextColorSelected(int color) {
		mTextColorSelected = color;
		mHasTextColorSelected = true;
		applyTabExtras();
	}

	/**
	 * The drawable drawn behind a tab's badge count.
	 */
	public void setBadgeBackgroundResource(int resId) {
		mBadgeBackgroundResId = resId;
		applyTabExtras();
	}

	/**
	 * Shows count after the title of the tab at position; 0 or less takes the badge away.
	 */
	public void updateBadge(int position, int count) {
		if (count > 0) {
			mBadges.put(position, count);
		} else {
			mBadges.delete(position);
		}
		applyTabExtras();
	}

	/**
	 * Draws the tab at position in the selected text colour.
	 */
	public void updateSelectedTab(int position) {
		mSelectedPosition = position;
		applyTabExtras();
	}

	@Override
	public void notifyDataSetChanged() {
		// The served strip builds its tabs again here, from the pager's titles.
		super.notifyDataSetChanged();
		applyTabExtras();
	}

	@Override
	public void setTextColor(int textColor) {
		super.setTextColor(textColor);
		applyTabExtras();
	}

	private void applyTabExtras() {
		if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
			return;
		}
		ViewGroup tabsContainer = (ViewGroup) getChildAt(0);
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View v = tabsContainer.getChildAt(i);
			if (!(v instanceof TextView)) {
				continue;
			}
			TextView tab = (TextView) v;
			if (mHasTextColorSelected) {
				tab.setTextColor(i == mSelectedPosition ? mTextColorSelected : getTextColor());
			}
			String title = tab.getText().toString();
			int badgeStart = title.indexOf(BADGE_SEPARATOR);
			if (badgeStart >= 0) {
				title = title.substring(0, badgeStart);
			}
			int count = mBadges.get(i, 0);
			if (count > 0) {
				SpannableStringBuilder text = new SpannableStringBuilder(title);
				text.append(BADGE_SEPARATOR);
				int start = text.length();
				text.append(String.valueOf(count));
				text.setSpan(new BadgeSpan(mBadgeBackgroundResId == 0 ? null
						: ContextCompat.getDrawable(getContext(), mBadgeBackgroundResId)),
						start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tab.setText(text);
			} else if (badgeStart >= 0) {
				tab.setText(title);
			}
		}
	}

	private static final String BADGE_SEPARATOR = "\u2002";

	/**
	 * Draws the count in the tab's text colour over the badge drawable, if there is one.
	 */
	private static class BadgeSpan extends ReplacementSpan {
		private final Drawable mBackground;
		private final Rect mPadding = new Rect();

		BadgeSpan(Drawable background) {
			mBackground = background;
			if (mBackground != null) {
				mBackground.getPadding(mPadding);
			}
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			return Math.round(paint.measureText(text, start, end)) + mPadding.left + mPadding.right;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
				int bottom, Paint paint) {
			int width = getSize(paint, text, start, end, null);
			if (mBackground != null) {
				mBackground.setBounds((int) x, top, (int) x + width, bottom);
				mBackground.draw(canvas);
			}
			canvas.drawText(text, start, end, x + mPadding.left, y, paint);
		}
	}
}
