package com.misabex.econtact.tellfriend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class EnterSubject extends EditText {
    public EnterSubject(Context context) {
        super(context);
    }

    public EnterSubject(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnterSubject(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces a matching editor action with the NEXT action and clears the
     * no-enter-action flag, so the enter key performs the editor action.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo attrs) {
        InputConnection connection = super.onCreateInputConnection(attrs);


        // Keeps only the action bits, so the flag bits of imeOptions are left as they are.
        int imeActions = attrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((imeActions & EditorInfo.IME_ACTION_NEXT) != 0) {
            // clear the existing action
            attrs.imeOptions ^= imeActions;
            // set the NEXT action
            attrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // Clearing this flag lets the enter key send the action instead of a newline.
        if ((attrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            attrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return connection;
    }
}
