/*
 * Tests the camera screen with the licence check already passed and one camera registered,
 * starting VIApp through Robolectric and reaching its parts from the content view: the preview is
 * child 0 and the overlay child 1. frame() feeds synthetic NV21 frames through the shadow camera's
 * preview callback, and the tests then check the live label, measurements and their saved JPEGs,
 * menus, result codes, zoom persistence, focus gating and the action bar. Several tests drive
 * time-based behaviour by back-dating the detector's public timestamps instead of waiting.
 * CameraDetectorActivity's static cameraId and appState are set before each test because other
 * tests change them.
 */
package com.norberex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowViewConfiguration;

/** The camera screen's jobs, begun behind the licence check as AuthManager leaves it once a check has passed. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private ActivityController<VIApp> controller;
    private VIApp app;
    private OverlayView overlay;
    private CameraDetectorActivity detector;
    /**
     * Top row of the next bright band; JUnit makes a new instance per test, so each test's first
     * frame starts at row 0.
     */
    private int moved = 0;

    @Before
    public void behindTheLicenceCheck() {
        // Registers camera 0 so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // cameraId is static and MainMenuTest moves it, so it is put back to -1 before each test.
        CameraDetectorActivity.cameraId = -1;
        // Same state AuthManager leaves once a check passes, so the screen runs without going
        // through activation.
        CameraDetectorActivity.appState = CameraDetectorActivity.authCode;
    }

    private void start() {
        // setup() runs the activity through create, start and resume, so the camera is already
        // open when the tests begin.
        controller = Robolectric.buildActivity(VIApp.class).setup();
        app = controller.get();
        // The overlay is expected as the second child of the content view, above the preview at
        // index 0.
        overlay = (OverlayView) content().getChildAt(1);
        detector = overlay.activity;
    }

    private ViewGroup content() {
        return (ViewGroup) app.findViewById(android.R.id.content);
    }

    private Rect preview() {
        return ((CameraPreview) content().getChildAt(0)).previewRect;
    }

    private Camera camera() throws Exception {
        // The camera field is private, so it is read by reflection; it changes after pause and
        // resume, so tests read it again each time.
        Field field = CameraDetectorActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(detector);
    }

    /** One NV21 frame; each call moves a bright band down the picture. */
    private void frame() throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes: at
        // 640x480 that is 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Lights rows moved to moved+99 in the left half only; the height check stops the band at
        // the bottom edge.
        for (int y = moved; y < moved + 100 && y < size.height; y++) {
            for (int x = 0; x < size.width / 2; x++) nv21[y * size.width + x] = (byte) 200;
        }
        // Bands of consecutive frames overlap by 50 rows: the first covers rows 0-99, the second
        // 50-149, so only rows 100-149 are new.
        moved += 50;
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both 0 and meta state is 0; only action and position matter
        // here.
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Draws the overlay, as the screen would, and gives the centre of the round button that it places. */
    private Point drawButton() {
        // Drawing into an offscreen bitmap the overlay's size fills in drawArea, which the button
        // position is taken from.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect area = overlay.drawArea;
        // Radius is a sixteenth of the area's width, and the centre lies two radii in from the
        // right and three down from the top: for a width of 640 that is 40, giving right-80,
        // top+120.
        int radius = area.width() / 16;
        return new Point(area.right - 2 * radius, area.top + 3 * radius);
    }

    private void key(int code) {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private RoboMenu menu() {
        // A fresh menu each call, so its items reflect the activity's state at that moment.
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        return menu;
    }

    private void idle() {
        // Runs work queued on the main looper, such as a posted result, before the assertions look
        // at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int demoRuns() {
        return app.getSharedPreferences("auth", Context.MODE_PRIVATE).getInt("demo", 0);
    }

    /** The JPEGs in the folder that the code made under DCIM. */
    private File[] captures() {
        List<File> found = new ArrayList<>();
        File[] dirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            found.addAll(Arrays.asList(dir.listFiles((d, name) -> name.startsWith("LD_") && name.endsWith(".jpg"))));
        }
        return found.toArray(new File[0]);
    }

    /** A measurement of the frames given so far: the result, its picture, the menu and the demo count. */
    private void assertMeasured(float expected) {
        // Idles first so that posted work from the measurement has finished.
        idle();
        assertEquals(expected, overlay.measurement, 0.0001f);
        assertEquals(1, captures().length);
        assertTrue(captures()[0].length() > 0);
        assertNotNull(overlay.frame);
        // While a result shows, the menu offers cancel and no longer offers measure.
        assertNotNull(menu().findItem(CameraDetectorActivity.MENU_CANCEL));
        assertNull(menu().findItem(CameraDetectorActivity.MENU_MEASURE));
        assertEquals(1, demoRuns());
    }

    private void startAsDemoUser() {
        // Stores DEMO as the name before starting, so that the screen runs as a demo user.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE)
                .edit().putString("name", "DEMO").commit();
        start();
    }

    @Test
    public void liveViewShowsTheEngineFigureAndWhereTheFrameChanged() throws Exception {
        start();
        frame();
        frame();
        // The live figure is rounded because the label shows it as a whole number after a leading
        // space.
        long figure = Math.round(app.EngineMeasurementCurrent());
        assertTrue(figure > 0);
        assertTrue(overlay.label, overlay.label.startsWith(" " + figure + " 640x480 fps="));
        // Row 120 lies in the rows 100-149 that only the second frame lit, in the left half, so it
        // is marked as changed; the right half at x=600 and row 400 stayed dark in both frames.
        assertNotEquals(0, overlay.backBuffer.getPixel(10, 120));
        assertEquals(0, overlay.backBuffer.getPixel(600, 120));
        assertEquals(0, overlay.backBuffer.getPixel(10, 400));
    }

    @Test
    public void thePictureSizeIsOneThatTheCameraSupports() throws Exception {
        start();
        Camera.Parameters parameters = camera().getParameters();
        // Whatever size the code picked must be in the camera's supported list.
        assertTrue(parameters.getSupportedPictureSizes().contains(parameters.getPictureSize()));
    }

    @Test
    public void measureFromTheMenuSavesAndShowsTheResult() throws Exception {
        startAsDemoUser();
        frame();
        frame();
        frame();
        // Read before the menu click, since the shown result is expected to equal the engine's
        // value at that moment.
        float expected = app.EngineMeasurement();
        assertTrue(expected > 0);
        assertTrue(shadowOf(app).clickMenuItem(CameraDetectorActivity.MENU_MEASURE));
        assertMeasured(expected);
    }

    @Test
    public void theRoundButtonMeasuresByItselfAfterFiveSeconds() throws Exception {
        startAsDemoUser();
        frame();
        frame();
        Point button = drawButton();
        tap(button.x, button.y);
        assertTrue(detector.measureStartTime > 0);
        // Back-dates the start by one millisecond more than MEASUREMENT_LENGTH, so the next frame
        // finds the time up without the test waiting.
        detector.measureStartTime -= CameraDetectorActivity.MEASUREMENT_LENGTH + 1;
        frame();
        assertMeasured(app.EngineMeasurement());
    }

    @Test
    public void backKeyLeavesAResultWithResultThree() throws Exception {
        start();
        frame();
        frame();
        // Idle lets the result show before Back, which then ends the screen with result 3 instead
        // of 0.
        shadowOf(app).clickMenuItem(CameraDetectorActivity.MENU_MEASURE);
        idle();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.isFinishing());
        assertEquals(3, shadowOf(app).getResultCode());
    }

    @Test
    public void verticalSwipeSwitchesCameraWithResultTwo() throws Exception {
        start();
        frame();
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        // Moves down by one more than half the preview's height, plus 10: with a 480-row preview
        // that is a 250-row drag.
        touch(MotionEvent.ACTION_MOVE, 20, 150 + preview().height() / 2 + 10);
        assertTrue(app.isFinishing());
        assertEquals(2, shadowOf(app).getResultCode());
    }

    @Test
    public void horizontalSwipeZoomsAndTheLevelIsKept() throws Exception {
        start();
        Camera.Parameters parameters = camera().getParameters();
        // Gives the camera a zoom range; a drag across half the preview's width then gives zoom
        // level 3.
        parameters.set("max-zoom", "30");
        camera().setParameters(parameters);
        touch(MotionEvent.ACTION_DOWN, 20, 150);
        touch(MotionEvent.ACTION_MOVE, 20 + preview().width() / 2, 150);
        touch(MotionEvent.ACTION_UP, 20 + preview().width() / 2, 150);
        assertEquals(3, camera().getParameters().getZoom());
        // The level is also saved under "zoom" in the "camera" preferences, which is what lets
        // resume bring it back.
        assertEquals(3, app.getSharedPreferences("camera", 0).getInt("zoom", -1));

        // Pausing releases the camera, and resuming opens a new one, so the level here must come
        // from the saved value.
        controller.pause().resume();
        assertEquals(3, camera().getParameters().getZoom());
    }

    @Test
    public void aTapFocusesAndFramesWaitForIt() throws Exception {
        start();
        frame();
        // A tap low in the picture asks the camera to focus.
        tap(20, 300);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        int frames = detector.frameCount;
        frame();
        // While focus is pending, frames are not counted.
        assertEquals(frames, detector.frameCount);
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        // Once focus reports success, frames are counted again.
        frame();
        assertEquals(frames + 1, detector.frameCount);
    }

    @Test
    public void aTouchAtTheTopShowsTheActionBarUntilItIsIdle() throws Exception {
        // Without a permanent menu key the activity has an action bar, which starts hidden.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        start();
        ActionBar bar = app.getActionBar();
        assertNotNull(bar);
        assertFalse(bar.isShowing());
        frame();
        // y=5 is near the top edge, where a tap shows the bar.
        tap(20, 5);
        assertTrue(bar.isShowing());

        // Back-dates the last action by more than ten seconds; the sleep lets real time pass and
        // idle runs what the looper then has due, which hides the bar.
        detector.lastActionTime -= 10001;
        Thread.sleep(1200);
        idle();
        assertFalse(bar.isShowing());
    }

    @Test
    public void finishEntryAndBackKeyEndTheScreenWithResultZero() throws Exception {
        start();
        // Both routes are checked on separate launches, since each one finishes its activity;
        // start() replaces the fields.
        assertTrue(shadowOf(app).clickMenuItem(CameraDetectorActivity.MENU_OK));
        assertTrue(app.isFinishing());
        assertEquals(0, shadowOf(app).getResultCode());

        start();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.isFinishing());
        assertEquals(0, shadowOf(app).getResultCode());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
        start();
        Camera first = camera();
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertNotNull(camera());
        assertNotSame(first, camera());
        int frames = detector.frameCount;
        frame();
        assertEquals(frames + 1, detector.frameCount);
    }

    @Test
    public void theCameraKeyMeasuresOnlyAfterASuccessfulFocus() throws Exception {
        start();
        // Camera key without any focus does not start a measurement, and -1 marks none running.
        key(KeyEvent.KEYCODE_CAMERA);
        assertEquals(-1, detector.measureStartTime);

        key(KeyEvent.KEYCODE_FOCUS);
        // A failed focus also leaves the camera key without effect.
        shadowOf(camera()).invokeAutoFocusCallback(false, camera());
        key(KeyEvent.KEYCODE_CAMERA);
        assertEquals(-1, detector.measureStartTime);

        key(KeyEvent.KEYCODE_FOCUS);
        // Only after a successful focus does the camera key set a start time.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        key(KeyEvent.KEYCODE_CAMERA);
        assertTrue(detector.measureStartTime > 0);
    }

    @Test
    public void noMeasureStartsWhileAResultShows() throws Exception {
        start();
        frame();
        frame();
        // Taken before the result shows, so the tap hits where the button was drawn.
        Point button = drawButton();
        shadowOf(app).clickMenuItem(CameraDetectorActivity.MENU_MEASURE);
        idle();
        key(KeyEvent.KEYCODE_FOCUS);
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        key(KeyEvent.KEYCODE_CAMERA);
        assertEquals(-1, detector.measureStartTime);

        // Tapping the button while a result shows starts no measurement and leaves result code 3.
        tap(button.x, button.y);
        assertEquals(-1, detector.measureStartTime);
        assertEquals(3, shadowOf(app).getResultCode());
    }
}
