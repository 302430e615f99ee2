/*
 * Tests the launcher menu and supplies static helpers that ActivationTest also imports: launching
 * the activity from the package's launch intent, reading the menu as one comma-joined string,
 * clicking an entry by its text, and adding a Google account. The tests check the entries offered
 * with and without accounts, which help page opens for the English and Japanese locales, the
 * result of Finish, and how the menu handles each result code coming back from the camera screen.
 */
package com.norberex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** The launcher activity, started as the manifest names it. */
    static VIAppMain launch() {
        // The package manager's launch intent carries what the manifest declares for the launcher,
        // so the activity starts as the device would start it.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norberex");
        return Robolectric.buildActivity(VIAppMain.class, start).setup().get();
    }

    static String menu(VIAppMain main) {
        ListAdapter adapter = main.getListAdapter();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are joined with ", " and no leading separator, giving strings such as "Help,
            // Finish".
            items.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
        }
        return items.toString();
    }

    static void select(VIAppMain main, String item) {
        ListView list = main.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                // No view is passed; the position and the id are both the entry's index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Only reached when no entry matches; the message lists the menu as it was.
        fail("no menu entry " + item + " in " + menu(main));
    }

    static void addGoogleAccount(String name) {
        // Accounts of type com.google are the ones the menu offers for activation.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(name, "com.google"));
    }

    @Test
    public void startWithoutAccountsOffersDemoAndActivation() {
        assertEquals("Demo run 1/5, activate (no accounts), Help, Finish", menu(launch()));
    }

    @Test
    public void startOffersActivationForEachGoogleAccount() {
        addGoogleAccount("tester@example.com");
        assertEquals("Demo run 1/5, tester@example.com activate, Help, Finish", menu(launch()));
    }

    private String helpPage() {
        VIAppMain main = launch();
        select(main, "Help");
        // Robolectric records the started activity instead of running it, so the help screen is
        // built by hand from that intent.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(VIHelp.class.getName(), help.getComponent().getClassName());
        VIHelp page = Robolectric.buildActivity(VIHelp.class, help).setup().get();
        // The page's WebView is taken as the first child of its content view.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void helpOpensTheEnglishPage() {
        assertEquals("file:///android_asset/help_text_en.html", helpPage());
    }

    @Test
    public void helpOpensTheJapanesePageInAJapaneseLocale() {
        // Switches the configuration to Japanese for this test only, which selects the Japanese
        // help file.
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals("file:///android_asset/help_text_ja.html", helpPage());
    }

    @Test
    public void finishEndsTheMenuWithResultOne() {
        VIAppMain main = launch();
        select(main, "Finish");
        assertTrue(main.isFinishing());
        // Finish ends the menu with result 1.
        assertEquals(1, shadowOf(main).getResultCode());
    }

    @Test
    public void resultsOfTheCameraScreen() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // With two cameras and cameraId 0, result 2 is expected to move to the next camera.
        CameraDetectorActivity.cameraId = 0;
        VIAppMain main = launch();

        // 2 picks the next camera; while activation is needed 2, 3 and any other result build the menu again
        for (int result : new int[] {2, 3, 7}) {
            ListAdapter before = main.getListAdapter();
            // The request code is 1; only the result code changes from loop to loop.
            shadowOf(main).callOnActivityResult(1, result, null);
            assertNotSame(before, main.getListAdapter());
            assertEquals("Demo run 1/5, activate (no accounts), Help, Finish", menu(main));
            assertFalse(main.isFinishing());
        }
        // Of the three results only 2 moved the camera, taking cameraId from 0 to 1.
        assertEquals(1, CameraDetectorActivity.cameraId);

        // Result 0 is the one that ends the menu.
        shadowOf(main).callOnActivityResult(1, 0, null);
        assertTrue(main.isFinishing());
    }
}
