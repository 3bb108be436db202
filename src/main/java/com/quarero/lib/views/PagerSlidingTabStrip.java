/*
 * One TextView per adapter page is built inside a horizontal LinearLayout, and that row is kept in
 * step with the pager through two pieces of state. The swipe position and its fraction place the
 * underline in onDraw. The selected page decides which title is dark. A private PageListener on
 * the pager updates this state, redraws or restyles, scrolls the strip to the chosen tab, and then
 * passes each event on to the delegate. Tabs are built only in setViewPager, so the adapter must
 * be set first.
 */
package com.quarero.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle. Tapping a tab
 * selects its page; the selected tab is drawn darker with a line under it that follows the
 * swipe. Page events reach the listener set with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private static final int TEXT_COLOR = 0xFF888888;
    private static final int SELECTED_TEXT_COLOR = 0xFF000000;
    private static final int INDICATOR_COLOR = 0xFFFF9539;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;

    private int currentPosition = 0;
    private float currentPositionOffset = 0f;
    private int selectedPosition = 0;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill-viewport makes the container at least as wide as the strip, so the tab weights in
        // addTab can share any spare width.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this is cleared, and the underline would never be
        // painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        float density = getResources().getDisplayMetrics().density;
        // Converts dp to whole pixels by rounding: at density 3, 2*3+0.5 = 6.5 becomes a 6 px line
        // and 12*3+0.5 = 36.5 becomes 36 px padding.
        indicatorHeight = (int) (2 * density + 0.5f);
        tabPadding = (int) (12 * density + 0.5f);
        indicatorPaint.setColor(INDICATOR_COLOR);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The pager must already have its adapter; one tab is made per page.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The listener is added rather than set, so other listeners on the pager stay. The
        // delegate only gets events through PageListener.
        pager.addOnPageChangeListener(new PageListener());

        // Clearing first keeps a repeat call from doubling the tabs.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // The adapter is used without a null check, so it must already be set on the pager.
        for (int i = 0; i < adapter.getCount(); i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        // Both positions start at the pager's page, so the underline and the dark title are right
        // before any page event arrives.
        currentPosition = selectedPosition = pager.getCurrentItem();
        updateTabStyles();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click listener captures its own final position, so a tab always selects the
                // page it was built for.
                pager.setCurrentItem(position);
            }
        });
        // WRAP_CONTENT with weight 1 lets each tab keep its text width and share any spare width
        // evenly.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == selectedPosition ? SELECTED_TEXT_COLOR : TEXT_COLOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Nothing is drawn before tabs exist, or when a scroll reports a page beyond the tabs that
        // were made.
        if (count == 0 || currentPosition >= count) {
            return;
        }
        // The line slides from the current tab to the next one while a swipe is in progress.
        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        // Interpolates between this tab and the next. For tab 0 at 0..100, tab 1 at 100..250 and
        // offset 0.4, left = 0.4*100 + 0.6*0 = 40 and right = 0.4*250 + 0.6*100 = 160.
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
        }
        int height = getHeight();
        // The line covers the bottom indicatorHeight pixels of the strip's full height.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called on every frame of a swipe. Storing the page and fraction and then
            // invalidating makes the line follow the finger.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            updateTabStyles();
            if (position < tabsContainer.getChildCount()) {
                // Scrolls so the selected tab's left edge meets the strip's left edge, as far as
                // the scroll range allows.
                smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When the swipe ends, the state snaps to the pager's page with zero offset, so a
                // leftover fraction cannot park the line between tabs.
                currentPosition = pager.getCurrentItem();
                currentPositionOffset = 0f;
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
