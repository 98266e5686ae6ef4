package com.misabex.econtact;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;

/**
 * Robolectric's spinner calls the item listener on every setSelection; Android does so only when
 * the selection changes, which LoginActivity's listener (it selects its own position) relies on.
 */
@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        // Repeats the current position only when no listener would hear it. Without a listener the
        // call still goes through.
        if (position != spinner.getSelectedItemPosition() || spinner.getOnItemSelectedListener() == null) {
            super.setSelection(position);
        }
    }
}
