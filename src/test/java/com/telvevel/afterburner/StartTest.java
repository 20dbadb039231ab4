/*
 * Checks the launcher and the Settings screen. The first test builds MSIAfterburner directly and,
 * for each screen, clicks its button, then selects its menu item, reading the started intent from
 * Robolectric's shadow each time. The second test changes the host address through the preference
 * objects and builds a fresh monitor after each change, showing the monitor connects with what was
 * saved.
 */
package com.telvevel.afterburner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithServer {
	@Test
	public void launcherShowsTheVersionAndOpensEachScreenByButtonAndMenu() {
		Activity main = Robolectric.buildActivity(MSIAfterburner.class).setup().get();
		assertTrue(Launch.texts(main.getWindow().getDecorView()).containsAll(
				java.util.List.of("Version: 1.0", "Overclock", "Monitor", "Settings")));

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		int[] buttons = { R.id.overclock, R.id.monitor, R.id.settings };
		int[] items = { R.id.menu_main_overclock, R.id.menu_main_monitor, R.id.menu_main_settings };
		Class<?>[] screens = { MACMEntryView.class, MAHMEntryView.class, Preferences.class };
		for (int i = 0; i < screens.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the shadow's queue, so the menu check
			// below sees only the intent that its own selection started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settingsHoldTheThreePreferencesAndWhatIsEnteredThereIsWhatTheAppReads() throws Exception {
		Launch app = start(true, false, "Settings");
		Preferences settings = (Preferences) app.activity();
		String screen = String.join("\n", app.texts());
		assertTrue(screen.contains("Host address") && screen.contains("Host key") && screen.contains("Refresh interval"));
		// start saves no interval, so this is the preference's default: the 5000 ms that the
		// monitor tests idle for.
		assertEquals("5000", ((ListPreference) settings.findPreference("refreshInterval")).getValue());

		// what the Settings screen saves is what the monitor reads
		String address = ((EditTextPreference) settings.findPreference("hostAddress")).getText();
		((EditTextPreference) settings.findPreference("hostAddress")).setText("127.0.0.1:1");
		// The address now points at port 1, where the test expects no server, so the new monitor's
		// first row must report no connection.
		Activity monitor = Robolectric.buildActivity(MAHMEntryView.class).setup().get();
		Launch.settle();
		assertTrue(Launch.texts(monitor.getWindow().getDecorView()).get(0).startsWith("No connection"));

		((EditTextPreference) settings.findPreference("hostAddress")).setText(address);
		// With the saved address restored, a newly built monitor reaches the server and shows GPU1
		// at 700 MHz.
		monitor = Robolectric.buildActivity(MAHMEntryView.class).setup().get();
		Launch.settle();
		assertTrue(Launch.texts(monitor.getWindow().getDecorView()).contains("GPU1 core clock  700  MHz"));
	}
}
