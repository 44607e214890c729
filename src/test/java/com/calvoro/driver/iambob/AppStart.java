package com.calvoro.driver.iambob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): the backend stand-in is started, Robolectric launches the launcher
 * activity that the manifest names and prints what its screen shows. With -Dphone=NUMBER the
 * number is typed and the login button pressed, and the next screen is printed too;
 * -Dapproved=true first makes that phone a registered, approved driver of the backend.
 * Not a test: the default test run leaves it out (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        String phone = System.getProperty("phone", "");
        if (Boolean.getBoolean("approved")) {
            TestBackend.approvedDriver(phone);
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(activity);
        if (phone.isEmpty()) {
            return;
        }
        ((EditText) activity.findViewById(R.id.editTextPhoneNumber)).setText(phone);
        activity.findViewById(R.id.loginButton).performClick();
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        print(Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? describe((TextView) view) : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
            indent += "  ";
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + describe((TextView) view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String describe(TextView view) {
        return (view.getText().length() > 0 ? " \"" + view.getText() + "\"" : "")
                + (view.getHint() != null ? " (hint: " + view.getHint() + ")" : "");
    }
}
