package com.misabex.econtact.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView for the contacts list; fast scroll indexes it through the adapter's SectionIndexer.
 */
public class MyIndexableListView extends ListView {

    public MyIndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the last rows and the index clear of a footer bar of the given height.
     */
    public void setMarginBottom(int margin) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Margins apply only under a parent whose params carry them; otherwise the call does
        // nothing.
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).bottomMargin = margin;
            // Setting the params again makes the changed margin take effect in a new layout pass.
            setLayoutParams(params);
        }
    }
}
