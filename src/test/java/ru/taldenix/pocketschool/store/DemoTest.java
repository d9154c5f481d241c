/*
 * Checks that the login screen's demo button starts the store, and that the store lists the
 * server's two demo books. No user logs in first; the store is built from the very intent the
 * login screen started.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.reader.IdRes;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.LoginActivity;
import ru.taldenix.pocketschool.activities.StoreActivity;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    /** Job 2: the demo button opens the store, whose library lists the server's demo books. */
    @Test
    public void demoButtonOpensStoreWithDemoBooks() throws Exception {
        TestBooks.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(IdRes.demoButton).performClick();
        // getNextStartedActivity consumes the recorded intent, so it is read exactly once here.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());

        // Starting the store from the captured intent keeps whatever the login screen put into it.
        StoreActivity store = Store.start(next);
        assertEquals(Arrays.asList("Математика. 5 класс", "Физика. 7-9 классы"), Store.cellNames(store));
    }
}
