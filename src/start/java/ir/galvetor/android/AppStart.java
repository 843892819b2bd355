/*
 * Boots the app under Robolectric the way a home-screen tap would and writes a picture of the
 * first window. The test asserts nothing, so it fails only if launching, drawing or writing the
 * file throws.
 */
package ir.galvetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host: the launcher's intent for this package opens the
 * manifest's launcher activity, and the window is saved as target/screens/start.png.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// what an install grants
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Resolves whichever activity the manifest declares as launcher, so the test never names
		// it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume and makes it visible; idling
		// the main looper then runs the work it posted.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Window focus is given separately, because setup() alone does not give it.
		controller.windowFocusChanged(true);

		View window = controller.get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; native graphics mode makes the drawing
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screens/start.png");
		// Creates target/screens when it does not exist.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + launcher.getName() + "; window saved to " + png.getAbsolutePath());
	}
}
