package com.misabex.econtact.tellfriend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that lets one listener see selection changes before the default handling runs.
 */
public class BodyView extends EditText {
    /** Callback for notification of any selection changes. */
    public interface SelectionChangedListener {
        /**
         * Called when there's any change in the selection.
         * Return true if it wants to ignore this selection change.
         */
        boolean onSelectionChanged(int selStart, int selEnd);
    }

    private SelectionChangedListener mSelectionListener = null;

    public BodyView(Context context) {
        this(context, null);
    }

    public BodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The parent handler is skipped only when a listener exists and returns true; with no
        // listener it always runs.
        if (mSelectionListener == null
                || !mSelectionListener.onSelectionChanged(selStart, selEnd)) {
            // Let the parent handle it
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    /**
     * Passing null restores the default handling.
     */
    public void setSelectionChangedListener(SelectionChangedListener listener) {
        mSelectionListener = listener;
    }
}
