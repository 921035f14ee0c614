/*
 * Runs the app for viewing without a device. main starts the stub server with the given data file
 * (or the sample data), then runs Launcher through JUnit so Robolectric builds the launch
 * activity. Launcher lets the main looper settle, prints every visible text on the screen and
 * tries to save a PNG screenshot. The server is stopped afterwards, and the process exits with 0
 * only if that run succeeded.
 */
package me.welretor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import stubserver.StubServer;

/** The start command: stub server with a data file, then the manifest's launcher; prints the screen. */
public final class RunApp {

    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : AppTestHelper.SAMPLE_DATA;
        StubServer server = StubServer.start(data, StubServer.DEFAULT_PORT);
        System.out.println("Stub server on 127.0.0.1:" + StubServer.DEFAULT_PORT + " with " + data);
        // Set before the runner starts, so Robolectric sees it when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launcher.class);
        // Failures are printed as stack traces rather than rethrown, so the server is still
        // stopped below.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launcher {

        @Test
        public void showLauncher() throws Exception {
            // Resolves the activity the manifest marks as launcher, so the command follows the
            // manifest without naming a class.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Runs 40 rounds of about 50 ms each. Every round runs the main looper's ready
            // messages, then sleeps so background work can post more.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getName() + ":");
            print(root);
            try (OutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
                // A view with a width or height of 0 makes createBitmap throw. The catch turns
                // that, and any drawing failure, into a printed message.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("Screenshot: target/screenshot.png");
            } catch (Throwable e) {
                System.out.println("No screenshot: " + e);
            }
        }

        private static void print(View view) {
            // isShown is false when this view or any ancestor is not visible, so a hidden subtree
            // is skipped entirely.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
