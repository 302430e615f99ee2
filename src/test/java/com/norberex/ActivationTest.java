/*
 * Tests activation refusals, driving the launcher menu to an activation entry while a local HTTP
 * server on the JVM's http.proxyPort records each request URL and answers every one with the same
 * refusal body. A fresh server is opened before each test and stopped after it, so `received` only
 * holds that test's requests. assertRefused holds the checks every refused entry must pass: two
 * requests carrying the stored hash, the failure alert, a rebuilt menu whose demo count is
 * unchanged, and an app state that is not the passed one.
 */
package com.norberex;

import static com.norberex.MainMenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListAdapter;

import java.util.Arrays;

import licence.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activation against the licence server's stand-in, which the JVM's http proxy setting points at. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private LicenceServer server;

    @Before
    public void startTheStandIn() throws Exception {
        // Integer.getInteger returns null when the property is unset, and unboxing it then throws,
        // so these tests need http.proxyPort set on the JVM.
        server = new LicenceServer(Integer.getInteger("http.proxyPort"));
        // appState is static, so it is reset here rather than depending on what an earlier test
        // left.
        CameraDetectorActivity.appState = 0;
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    private static SharedPreferences auth() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    /** Selects the entry and checks what every refused activation leaves: both requests, the alert, the rebuilt menu, the kept hash. */
    private void assertRefused(String entry, String code) {
        VIAppMain main = launch();
        ListAdapter before = main.getListAdapter();
        select(main, entry);

        // The hash is read after selecting because the expected URLs must carry the value the app
        // itself stored.
        String hash = auth().getString("hash", null);
        assertNotNull(hash);
        String check = "http://auth.example/auth/viandroid/check.php?name=VIAndroid&code=" + code
                + "&lt=ACMV1&hard=" + hash;
        // Exactly two requests, in order: the check, then the same URL with "&commit" appended.
        assertEquals(Arrays.asList(check, check + "&commit"), server.received);
        assertEquals("Activation failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotSame(before, main.getListAdapter());
        // Still run 1 of 5, so a refused demo does not use up a demo run.
        assertTrue(menu(main).startsWith("Demo run 1/5, "));
        assertNotEquals(CameraDetectorActivity.authCode, CameraDetectorActivity.appState);
    }

    @Test
    public void demoRunIsRefused() {
        assertRefused("Demo run 1/5", "DEMO");
    }

    @Test
    public void accountActivationIsRefused() {
        addGoogleAccount("tester@example.com");
        // The code sent for an account entry is the account name in upper case.
        assertRefused("tester@example.com activate", "TESTER@EXAMPLE.COM");
    }

    @Test
    public void storedCodesThatDoNotValidateLeaveTheMenuInActivation() {
        select(launch(), "Demo run 1/5");
        // Writes a name, licence type and auth string as an earlier activation would, with an auth
        // value that fails validation.
        auth().edit().putString("name", "DEMO").putString("lt", "ACMV1")
                .putString("auth", "0123456789ABCDEF0123456789ABCDEFA1D3FF").commit();

        // A second launch reads those stored values and still offers activation instead of passing
        // the check.
        assertEquals("Demo run 1/5, activate (no accounts), Help, Finish", menu(launch()));
        assertNotEquals(CameraDetectorActivity.authCode, CameraDetectorActivity.appState);
    }
}
