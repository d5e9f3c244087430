/*
 * Robolectric tests of the home screen's launch and of the way into recording. They cover listing
 * the library folder, asking for the basic permissions before making that folder, and starting
 * StartRecorder. They also cover StartRecorder's own prompt when permissions are missing, which
 * lays a scaled-down screenshot over its window until the user answers.
 */
package com.zalrefen.audiotrimmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private File library;

    @Before
    public void setUp() {
        library = new File(Environment.getExternalStorageDirectory(), "AudioTrimmer_Files");
        TestAudio.standInForDurations();
    }

    /**
     * Starts home the way the launcher would, with the package's launch intent, and runs it
     * through setup to the resumed state.
     */
    private HomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherListsTheLibraryFolder() throws Exception {
        library.mkdirs();
        // An empty folder gives no rows; each launch reads the folder afresh, so the second launch
        // shows both new files.
        RecyclerView list = launch().findViewById(R.id.atLibrary_recycler_view);
        assertEquals(0, list.getChildCount());

        TestAudio.writeWav(new File(library, "one.wav"), 1, 8000, 8000);
        TestAudio.writeWav(new File(library, "two.wav"), 1, 8000, 16000);
        list = launch().findViewById(R.id.atLibrary_recycler_view);
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void recordAsksForPermissionsAndMakesTheLibraryFolder() {
        HomeActivity home = launch();
        home.findViewById(R.id.atRecord).performClick();

        // Nothing is granted yet, so the click requests the basic permissions and makes no folder
        // until the result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(HomeActivity.PERMISSIONS_AT_BASIC, request.requestedPermissions);
        assertEquals(HomeActivity.PERMISSIONS_AT_BASIC_CODE, request.requestCode);
        assertFalse(library.exists());

        shadowOf(home.getApplication()).grantPermissions(HomeActivity.PERMISSIONS_AT_BASIC);
        // Granting the permissions in the shadow and then delivering the result is what makes home
        // create the library folder.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(library.isDirectory());
    }

    @Test
    public void recordOpensTheRecorderWithItsBannerHidden() {
        // With the permissions granted beforehand, the click skips the request and starts
        // StartRecorder directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.PERMISSIONS_AT_BASIC);
        HomeActivity home = launch();
        home.findViewById(R.id.atRecord).performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(StartRecorder.class.getName(), started.getComponent().getClassName());
        StartRecorder recorder = Robolectric.buildActivity(StartRecorder.class, started).setup().get();
        // The recorder started from home hides its banner.
        assertEquals(View.GONE, recorder.findViewById(R.id.banner_view).getVisibility());
    }

    @Test
    public void recorderExplainsMissingPermissionsOverABlurredScreen() {
        // Built with no permissions granted, so a tap on record must first explain and then ask.
        StartRecorder recorder = Robolectric.buildActivity(StartRecorder.class).setup().get();
        ViewGroup decor = (ViewGroup) recorder.getWindow().getDecorView();
        // The child count is taken before the prompt, so the overlay can be found as the next
        // child.
        int children = decor.getChildCount();
        recorder.findViewById(R.id.record).performClick();
        shadowOf(recorder.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.tvPermission)).getText().toString().contains("permission to record"));
        // The blurred copy lies over the screen, a down-scaled bitmap of it.
        assertEquals(children + 1, decor.getChildCount());
        ImageView blurred = (ImageView) decor.getChildAt(children);
        // The overlay's bitmap is the screen scaled down to an eighth of its width.
        assertEquals(decor.getWidth() / 8, ((BitmapDrawable) blurred.getDrawable()).getBitmap().getWidth());

        // Answering yes requests the basic permissions and removes the overlay.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(recorder.getMainLooper()).idle();
        assertArrayEquals(HomeActivity.PERMISSIONS_AT_BASIC, shadowOf(recorder).getLastRequestedPermission().requestedPermissions);
        assertEquals(children, decor.getChildCount());
    }
}
