package com.norberex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher activity, as the device would, and prints its menu (README: start). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        VIAppMain main = MainMenuTest.launch();
        // Prints the title, then each menu entry indented two spaces, one per line.
        System.out.println(main.getTitle());
        for (int i = 0; i < main.getListAdapter().getCount(); i++) {
            System.out.println("  " + main.getListAdapter().getItem(i));
        }
    }
}
