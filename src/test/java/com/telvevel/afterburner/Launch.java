package com.telvevel.afterburner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: runs it under Robolectric, its host on this machine (see README). Saves
 * -Dhost, -Dkey and -Dinterval as the Settings screen does, starts the launcher activity, clicks
 * each label of -Dclick on the screen then showing, and prints the texts on screen. Not a test;
 * the tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		saveSettings(System.getProperty("host"), System.getProperty("key"), System.getProperty("interval"));
		start();
		for (String label : System.getProperty("click", "").split(",")) {
			if (!label.trim().isEmpty()) {
				click(label.trim());
			}
		}
		System.out.println(String.join("\n", texts()));
	}

	public static void saveSettings(String host, String key, String interval) {
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		editor.putString("hostAddress", host).putString("hostKey", key);
		if (interval != null && !interval.isEmpty()) {
			editor.putString("refreshInterval", interval);
		}
		editor.commit();
	}

	/** Starts the launcher activity that the manifest names. */
	public Launch start() {
		Context app = RuntimeEnvironment.getApplication();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return this;
	}

	public Activity activity() {
		return screens.peek().get();
	}

	/** Clicks the button, dialog button or options-menu item with this text, as a user would. */
	public void click(String label) {
		Activity activity = activity();
		Dialog dialog = dialog();
		View view = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), label);
		if (view != null) {
			view.performClick();
		} else if (dialog == null) {
			RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			MenuItem item = null;
			for (int i = 0; i < menu.size() && item == null; i++) {
				item = label.equalsIgnoreCase(menu.getItem(i).getTitle().toString()) ? menu.getItem(i) : null;
			}
			if (item == null) {
				throw new IllegalArgumentException("Nothing to click called " + label);
			}
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		} else {
			throw new IllegalArgumentException("The dialog has nothing called " + label);
		}
		settle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (activity.isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (next == null && !screens.isEmpty()) {
				screens.peek().start().resume();
			}
		} else if (next != null) {
			screens.peek().pause().stop();
		}
		if (next != null) {
			open(next);
		}
		settle();
	}

	private void open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			screens.push(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts on screen, a line each (a list row on one line), then an open dialog's and the last toast. */
	public List<String> texts() {
		List<String> lines = texts(activity().getWindow().getDecorView());
		if (dialog() != null) {
			lines.add("[dialog]");
			lines.addAll(texts(dialog().getWindow().getDecorView()));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			lines.add("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		return lines;
	}

	static List<String> texts(View view) {
		List<String> lines = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return lines;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				lines.add(text.toString());
			}
		} else if (view instanceof Spinner) {
			lines.add(String.valueOf(((Spinner) view).getSelectedItem()));
		} else if (view instanceof ListView) {
			for (View row : rows((ListView) view)) {
				lines.add(String.join("  ", texts(row)));
			}
		} else {
			for (View child : children(view)) {
				lines.addAll(texts(child));
			}
		}
		return lines;
	}

	/** Every row of a list, as its adapter makes it, whether or not it fits on the screen. */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/** A view's children; a list's are all its rows. */
	private static List<View> children(View view) {
		if (view instanceof ListView) {
			return rows((ListView) view);
		}
		List<View> children = new ArrayList<>();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			children.add(((ViewGroup) view).getChildAt(i));
		}
		return children;
	}

	static View find(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString())) {
			return view;
		}
		for (View child : children(view)) {
			View found = find(child, label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the main looper until the app's background threads have ended and their messages are handled. */
	public static void settle() {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!appThreadRunning()) {
				// a thread may have posted its result just before it ended
				shadowOf(Looper.getMainLooper()).idle();
				if (!appThreadRunning()) {
					return;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean appThreadRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getClass().getName().startsWith("com.telvevel.afterburner")) {
				return true;
			}
		}
		return false;
	}
}
