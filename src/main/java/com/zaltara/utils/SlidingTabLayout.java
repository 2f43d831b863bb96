/*
 * Tab views are built once per adapter page when setViewPager runs, inside an inner LinearLayout
 * strip that is the scroll view's only child. A page change goes from the ViewPager through
 * mPageListener into TabStrip.select, which marks the tab and redraws the underline, and then the
 * view scrolls to that tab. setCustomTabView must run before setViewPager because inflation uses
 * its layout id.
 */
package com.zaltara.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip above a ViewPager: one tab per page titled by the adapter's getPageTitle; a tap selects
 * that page and the selected tab is underlined in the colorizer's colour and scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Lets the caller pick the underline colour per tab position; without one no underline is
     * drawn.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    /**
     * Stays 0 until setCustomTabView sets it, so that call must come before setViewPager.
     */
    private int mTabViewLayoutId;
    /**
     * A text view id of 0 means the inflated root itself is the TextView.
     */
    private int mTabViewTextViewId;
    private TabColorizer mColorizer;
    private ViewPager mViewPager;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mTabStrip.select(position);
            View tab = mTabStrip.getChildAt(position);
            // HorizontalScrollView clamps the offset to its scroll range, so for the last tab the
            // view stops at the end with the whole tab in sight. The null check covers a position
            // with no tab.
            if (tab != null) scrollTo(tab.getLeft(), 0);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // When the tabs are narrower than the view, the strip is stretched to the view's width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mColorizer = colorizer;
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so a second call does not leave two pagers moving the
        // strip.
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(mPageListener);
        mViewPager = viewPager;
        // Drops the old tabs so a repeat call does not append duplicates.
        mTabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(mPageListener);

        // The pager must already have its adapter.
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            TextView title = (TextView) (mTabViewTextViewId == 0 ? tabView : tabView.findViewById(mTabViewTextViewId));
            title.setText(adapter.getPageTitle(i));
            final int position = i;
            // The tap only changes the pager's page; the highlight follows through mPageListener.
            tabView.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            // Width 0 with weight 1 splits the strip's width evenly among the tabs.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Marks the current page now, since onPageSelected fires only on later changes.
        mTabStrip.select(viewPager.getCurrentItem());
    }

    /** The row of tabs; draws the indicator under the selected one. */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mSelected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so the indicator is
            // painted.
            setWillNotDraw(false);
        }

        void select(int position) {
            mSelected = position;
            // setSelected lets the tab's selector backgrounds or text colours show which tab is
            // chosen.
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == position);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(mSelected);
            // Draws nothing until a colorizer is set, or while mSelected points past the last tab.
            if (tab == null || mColorizer == null) return;
            mPaint.setColor(mColorizer.getIndicatorColor(mSelected));
            // 3dp in pixels, e.g. 6px at xhdpi density 2.0, drawn along the strip's bottom under
            // the selected tab's span.
            float thickness = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), mPaint);
        }
    }
}
