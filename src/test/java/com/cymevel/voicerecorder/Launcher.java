package com.cymevel.voicerecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: Robolectric hosts the app, and this starts its launch activity as
 * a phone's launcher would, then prints each visible text of the screen. Run it with
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		print(activity.getWindow().getDecorView());
	}

	private void print(View view) {
		if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
					+ ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
