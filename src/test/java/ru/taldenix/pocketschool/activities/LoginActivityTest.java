package ru.taldenix.pocketschool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.reader.IdRes;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void launcherShowsItsButtons() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(IdRes.infoButton));
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.demoButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.loginButton).getVisibility());
    }
}
