/*
 * Lays the tabs out horizontally and draws the indicator and dividers itself, after the children.
 * Setup order matters: setCustomTabView must come before setTabIconiser, which inflates that
 * layout once per tab. A listener set before setTabIconiser receives the initial onTabClick. A tab
 * click or a setActiveTab call moves the shared active index, swaps the icons and redraws.
 */
package com.misabex.econtact.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icon tabs with an indicator under the active one. The iconiser gives each tab's icons
 * and the tab count, the colorizer the indicator and divider colours.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabsClickListener {
        void onTabClick(int position);
    }

    public interface TabIconiser {
        Drawable getActivtab(int position);

        Drawable getInactiveTab(int position);

        int getTabsNum();
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final Paint mPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mDividerWidth;

    private TabsClickListener mTabsClickListener;
    private TabIconiser mTabIconiser;
    private TabColorizer mTabColorizer;
    /**
     * Index of the active tab, 0 by default. It may be set before the tabs exist, because
     * updateTabIcons does nothing until an iconiser is present.
     */
    private int mActiveTab;
    private int mTabViewLayoutId;
    private int mTabViewIconId;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        // Sizes are converted from dp once: 3 dp for the indicator and 1 dp for the divider; at
        // density 1.5 that gives 4 px (4.5 truncated) and 1 px.
        float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (3 * density);
        mDividerWidth = (int) density;
    }

    public void setOnTabsClickListener(TabsClickListener listener) {
        mTabsClickListener = listener;
    }

    public void setActiveTab(int position) {
        mActiveTab = position;
        updateTabIcons();
        invalidate();
    }

    public void setCustomTabView(int layoutResId, int iconViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewIconId = iconViewId;
    }

    /**
     * Builds the tabs and reports the active one, so the host opens its page.
     */
    public void setTabIconiser(TabIconiser tabIconiser) {
        mTabIconiser = tabIconiser;
        populateTabStrip();
        if (mTabsClickListener != null) {
            mTabsClickListener.onTabClick(mActiveTab);
        }
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        invalidate();
    }

    private void populateTabStrip() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // getTabsNum is called on each pass, and each tab's click handler captures its own
        // position.
        for (int i = 0; i < mTabIconiser.getTabsNum(); i++) {
            // Inflated without attaching, so the addView below sets the order of the tabs.
            View tabView = inflater.inflate(mTabViewLayoutId, this, false);
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The strip updates before the host hears of the click.
                    setActiveTab(position);
                    if (mTabsClickListener != null) {
                        mTabsClickListener.onTabClick(position);
                    }
                }
            });
            addView(tabView);
        }
        updateTabIcons();
    }

    private void updateTabIcons() {
        if (mTabIconiser == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // Each tab layout must contain an ImageView with the configured icon id for this
            // lookup and cast.
            ImageView icon = (ImageView) getChildAt(i).findViewById(mTabViewIconId);
            icon.setImageDrawable(i == mActiveTab ? mTabIconiser.getActivtab(i) : mTabIconiser.getInactiveTab(i));
            // The selected state lets the tab layout's own selectors follow the active tab.
            getChildAt(i).setSelected(i == mActiveTab);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Without a colorizer, no indicator or divider is drawn.
        if (mTabColorizer == null) {
            return;
        }
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            // With three tabs and tab 1 active, the bar runs along the bottom edge of tab 1, and
            // dividers sit on the left edges of tabs 1 and 2.
            if (i == mActiveTab) {
                mPaint.setColor(mTabColorizer.getIndicatorColor(i));
                canvas.drawRect(tab.getLeft(), height - mIndicatorHeight, tab.getRight(), height, mPaint);
            }
            if (i > 0) {
                mPaint.setColor(mTabColorizer.getDividerColor(i));
                canvas.drawRect(tab.getLeft(), 0, tab.getLeft() + mDividerWidth, height, mPaint);
            }
        }
    }
}
