package com.misabex.econtact;

import android.widget.Button;

import com.misabex.econtact.main.MainPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutShowsMainPageWithLogin() {
        MainPageActivity activity = Robolectric.setupActivity(MainPageActivity.class);
        Button login = (Button) activity.findViewById(R.id.btnMainLogin);
        login.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
