/*
 * Exercises the hardware monitor screen end to end. Each test runs a RemoteServer through
 * WithServer.start, opens screens with Launch clicks and reads them with Launch.texts. Changes
 * made behind the app's back go through post. Time moves on with the main looper's idleFor, then
 * Launch.settle waits for the app's threads and their posted results. The last test feeds XML
 * straight to MAHMEntryHandler.
 */
package com.telvevel.afterburner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvevel.afterburner.data.MAHMEntry;
import com.telvevel.afterburner.data.MAHMEntryHandler;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest extends WithServer {
	@Test
	public void rowsShowEachSensorFormattedWithUnitsAndRefreshEveryInterval() throws Exception {
		// The server's defaults give these numbers: GPU1 core 70000 raw / 100 = 700 MHz, and
		// temperature 30 + 700/40 + 1000/100 − 40/4 = 47.5, with memory at 100000 raw and fan at
		// 40000 raw; a list row's columns are joined by two spaces.
		Launch app = start(true, false, "Monitor");
		assertTrue(app.texts().containsAll(List.of("GPU1 temperature  47.5  °C", "GPU1 core clock  700  MHz",
				"GPU2 fan speed  50  %")));

		// The server now reports 800 MHz, and advancing the clock by 5000 ms, the default refresh
		// interval, must bring it in without a click.
		assertEquals(200, post("/setmacm", "coreClock0=80000"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		Launch.settle();
		assertTrue(app.texts().contains("GPU1 core clock  800  MHz"));
	}

	@Test
	public void leavingWhileAReloadRunsClosesItsDialogAndStopsRefreshingUntilTheMonitorIsBack() throws Exception {
		start(true, false);
		// Built here rather than through Launch so the test can drive its lifecycle by hand.
		ActivityController<MAHMEntryView> monitor = Robolectric.buildActivity(MAHMEntryView.class).setup();
		Launch.settle();
		monitor.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_monitor_reload));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		monitor.pause().stop();
		assertFalse(loading.isShowing());

		// Once the screen is stopped, a server change plus 5000 ms of idling must leave its rows
		// alone; only restarting and resuming it picks up 800 MHz.
		Launch.settle();
		assertEquals(200, post("/setmacm", "coreClock0=80000"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		Launch.settle();
		assertFalse(Launch.texts(monitor.get().getWindow().getDecorView()).contains("GPU1 core clock  800  MHz"));
		monitor.restart().start().resume();
		Launch.settle();
		assertTrue(Launch.texts(monitor.get().getWindow().getDecorView()).contains("GPU1 core clock  800  MHz"));
	}

	@Test
	public void aWrongKeyGivesAnErrorRow() throws Exception {
		Launch app = start(true, false);
		// The wrong key is saved after the launcher starts but before the monitor opens, so the
		// server answers the monitor with 401 and an error document.
		Launch.saveSettings(address, "wrong", null);
		app.click("Monitor");
		assertTrue(app.texts().get(0).startsWith(app.activity().getString(R.string.no_connection)));
	}

	@Test
	public void withoutANetworkTheMonitorSaysSo() throws Exception {
		Launch app = start(true, false);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks every network the shadowed connectivity manager knows as disconnected.
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		app.click("Monitor");
		assertTrue(app.texts().contains("No network available"));
	}

	@Test
	public void whenTheControlProgramIsNotRunningYesStartsItAndTheListFills() throws Exception {
		// The server answers 503 to everything but /launchafterburner, and the app turns that into
		// this question.
		Launch app = start(false, false, "Monitor");
		assertNotNull(Launch.dialog());
		assertTrue(app.texts().contains("The control program is not running on the host PC. Start it?"));

		app.click("YES");
		List<String> texts = app.texts();
		assertTrue(texts.contains("GPU1 core clock  700  MHz"));
		// The toast repeats the message the server returns from /launchafterburner.
		assertTrue(texts.contains("[toast] The control program is running"));
	}

	@Test
	public void anErrorDocumentGivesAnErrorRowAndANonNumberTheParsingErrorRow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<MAHMEntry> rows = parse(new MAHMEntryHandler(context),
				"<error><message>Access denied</message><innerMessage>wrong key</innerMessage></error>").getEntries();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).getIsError());
		assertEquals("Access denied", rows.get(0).getLabel());
		assertEquals("wrong key", rows.get(0).getMessage());

		String entry = "<HardwareMonitorEntry><srcName>Fan</srcName><data>%s</data></HardwareMonitorEntry>";
		// A single entry whose data is forty makes the first row the parsing error, even though
		// the first entry's 40 parses.
		rows = parse(new MAHMEntryHandler(context), "<HardwareMonitor>" + String.format(entry, "40")
				+ String.format(entry, "forty") + "</HardwareMonitor>").getEntries();
		assertTrue(rows.get(0).getIsError());
		assertEquals(context.getString(R.string.error_parsing), rows.get(0).getLabel());

		// Newlines and indentation between every pair of elements must not change the parsed label
		// or value.
		rows = parse(new MAHMEntryHandler(context), "<HardwareMonitor>\n  " + String.format(entry, "40")
				.replace("><", ">\n    <") + "\n</HardwareMonitor>").getEntries();
		assertFalse(rows.get(0).getIsError());
		assertEquals("Fan", rows.get(0).getLabel());
		assertEquals(40f, rows.get(0).getData(), 0f);
	}
}
