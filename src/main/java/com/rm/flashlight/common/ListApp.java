/*
 * Puts the featured-apps list fragment into this activity's content view.
 */
package com.rm.flashlight.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/** Shows the featured-apps list (ListAppFragment). */
public class ListApp extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the fragment itself; adding
        // it again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ListAppFragment()).commit();
    }
}
