package us.zensaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The start, not a test: opens the app's launcher activity under Robolectric, its host here, as
 * Android would, answers the camera permission prompt as a user tapping Allow, lets the USB scan
 * run and prints what the screen says. Run by `mvn test -Dtest=StartThermalScreen`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartThermalScreen {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        TextView status = activity.findViewById(R.id.status);
        System.out.println("Started " + screen.getSimpleName() + ": " + status.getText());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{ PackageManager.PERMISSION_GRANTED });
            System.out.println("Camera permission allowed.");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println(status.getText());
    }
}
