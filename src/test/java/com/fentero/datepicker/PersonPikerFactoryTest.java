/*
 * One Robolectric test of PersonPikerFactory's count wheel. It reuses DatePikerFactoryTest's drag
 * helper on the wheel with id year and reads the count from the listener's year argument.
 */
package com.fentero.datepicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonPikerFactoryTest {

    @Test
    public void draggingTheWheelReportsTheCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] count = new int[1];
        PersonPikerFactory factory = new PersonPikerFactory(activity);
        factory.showPersonPiker(activity, new PersonPikerFactory.onDatePickListener() {
            public void onPikers(int year, int month, int day, int hour, int min) {
                count[0] = year;
            }
        });
        // Rows are taken as 36 dp, scaled by density; dragging up two rows from the start must
        // move the count to 3.
        float row = 36 * activity.getResources().getDisplayMetrics().density;
        DatePikerFactoryTest.drag(factory.mViewDatePiker.findViewById(R.id.year), -row * 2);
        assertEquals(3, count[0]);
        // the wheel is cyclic: five rows down from 3 wraps round to 4
        DatePikerFactoryTest.drag(factory.mViewDatePiker.findViewById(R.id.year), row * 5);
        assertEquals(4, count[0]);
    }
}
