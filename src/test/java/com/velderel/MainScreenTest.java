package com.velderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void appStartsToItsMainScreen() throws Exception {
        Activity activity = Host.launch(true).get();

        assertTrue(activity instanceof MainActivity);
        assertFalse(activity.findViewById(R.id.loadingContainer).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parent_view).getVisibility());
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.isShown());
        assertEquals(5, navigation.getMenu().size());
    }
}
