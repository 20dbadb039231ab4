/*
 * Exercises the overclock screen, a ListActivity of MACMEntry rows, against a RemoteServer started
 * through WithServer.start. It covers the list layout, the value dialog, the slider, the fan Auto
 * toggle, Apply, Reset, profiles and starting a stopped control program. Values are typed in
 * through enter, and entry reads the adapter's MACMEntry so the tests can check current values and
 * dirty flags. Apply and the other commands end in a toast carrying the server's reply. The last
 * two tests feed XML straight to MACMEntryHandler through rows.
 */
package com.telvevel.afterburner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.telvevel.afterburner.data.MACMEntry;
import com.telvevel.afterburner.data.MACMEntryHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverclockTest extends WithServer {
	/**
	 * List positions of GPU1's rows: its head row is 0, and its values follow in the server's
	 * group order of core, shader, memory, fan.
	 */
	private static final int CORE = 1, SHADER = 2, FAN = 4;

	private static ListView list(Launch app) {
		return ((ListActivity) app.activity()).getListView();
	}

	private static MACMEntry entry(Launch app, int position) {
		return (MACMEntry) list(app).getAdapter().getItem(position);
	}

	/**
	 * Launch.find takes the first visible view with this text in list order, so 700 or 40 hits
	 * GPU1's row before any later row showing the same number.
	 */
	private static void enter(Launch app, String current, String value) {
		app.click(current);
		((EditText) Launch.dialog().findViewById(R.id.current)).setText(value);
		app.click("OK");
	}

	@Test
	public void theListHasAHeadRowPerGpuThenItsActiveValues() throws Exception {
		List<String> rows = start(true, false, "Overclock").texts();
		// Raw server values are divided for display: core 70000 / 100 = 700 and fan 40000 / 1000 =
		// 40.
		assertEquals("GPU1: 10DE0A20-0001*  Master GPU", rows.get(0));
		assertEquals("Core clock (MHz)  Min  Max  700", rows.get(CORE));
		assertEquals("Fan speed (%)  Auto  Min  Max  40", rows.get(FAN));
		// The header carries only LINK, so GPU2's head says synchronization is off and its values
		// are listed. GPU1 fills rows 0 to 10 (its head plus ten groups), which puts GPU2's head
		// at row 11 and its last group, aux voltage boost at raw 50, at row 21.
		assertEquals("GPU2: 10DE0A20-0002  Synchronization with the master GPU is off", rows.get(11));
		assertEquals("Aux voltage boost (%)  Min  Max  50", rows.get(21));
		assertEquals("GPU Remote", rows.get(22));
	}

	@Test
	public void theValueDialogTakesAValueInsideTheRangeAndIgnoresOneOutside() throws Exception {
		// The dialog shows the range in display units: 50000 and 100000 raw become Min 500 and Max
		// 1000.
		Launch app = start(true, false, "Overclock", "700");
		assertTrue(app.texts().containsAll(List.of("[dialog]", "Core clock (MHz)", "Min: 500", "700", "Max: 1000")));
		app.click("Cancel");
		// 1001 is above the maximum and the empty text is no number, so neither may change the
		// value or mark it dirty.
		enter(app, "700", "1001");
		enter(app, "700", "");
		assertEquals(700, entry(app, CORE).getCurrent());
		assertFalse(entry(app, CORE).getIsDirty());
		// The maximum itself is accepted, so the range is inclusive.
		enter(app, "700", "1000");
		assertEquals(1000, entry(app, CORE).getCurrent());
		assertTrue(entry(app, CORE).getIsDirty());
	}

	@Test
	public void theSliderChangesTheValueAndItsButtonAndMovesTheLinkedShaderClockByTheDefaultsRatio() throws Exception {
		Launch app = start(true, false, "Overclock");
		View row = Launch.rows(list(app)).get(CORE);
		SeekBar slider = row.findViewById(R.id.seekbar);
		// The slider counts from the minimum: 1000 − 500 = 500 steps, so progress 300 means 500 +
		// 300 = 800.
		assertEquals(500, slider.getMax());
		slider.setProgress(300);
		// The listener is called by hand with fromUser true, as a user's drag would call it.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 300, true);
		assertEquals("800", ((Button) row.findViewById(R.id.currentBtn)).getText().toString());
		assertEquals(800, entry(app, CORE).getCurrent());
		// The shader clock follows by the ratio of the two defaults, 140000 / 70000 = 2, so an 800
		// MHz core gives 1600.
		assertEquals(1600, entry(app, SHADER).getCurrent());
	}

	@Test
	public void fanAutoIsSentAsAutoUntilAFanValueTurnsItOff() throws Exception {
		Launch app = start(true, false, "Overclock", "Auto");
		// The Auto click made during start has left the toggle unchecked; the next click checks
		// it, and Apply then sends fanSpeed0=auto.
		assertFalse(((ToggleButton) Launch.find(Launch.rows(list(app)).get(FAN), "Auto")).isChecked());
		app.click("Auto");
		app.click("Apply");
		assertTrue(app.texts().contains("[toast] Applied fanSpeed0=auto"));

		// A typed fan value of 60 is sent as 60 × 1000 = 60000 raw and turns Auto off, which stays
		// so after Apply reloads from the server.
		enter(app, "40", "60");
		assertFalse(((ToggleButton) Launch.find(Launch.rows(list(app)).get(FAN), "Auto")).isChecked());
		app.click("Apply");
		assertTrue(app.texts().contains("[toast] Applied fanSpeed0=60000"));
		assertFalse(((ToggleButton) Launch.find(Launch.rows(list(app)).get(FAN), "Auto")).isChecked());
	}

	@Test
	public void applySendsTheChangedValuesTimesTheirDivisorsAndReloads() throws Exception {
		Launch app = start(true, false, "Overclock");
		// Only changed values are sent, each times its divisor: 800 × 100 = 80000 and the linked
		// shader 1600 × 100 = 160000.
		enter(app, "700", "800");
		app.click("Apply");
		List<String> texts = app.texts();
		assertTrue(texts.contains("[toast] Applied coreClock0=80000, shaderClock0=160000"));
		assertEquals("Core clock (MHz)  Min  Max  800", texts.get(CORE));
		assertFalse(entry(app, CORE).getIsDirty());
	}

	@Test
	public void resetAfterYesBringsBackTheDefaults() throws Exception {
		Launch app = start(true, false, "Overclock");
		// Profile 5 puts the server's core at 50000 + 50000 × 5 / 6 = 91666 raw, which shows as
		// 916 after Reload.
		assertEquals(200, post("/applyprofile", "profile=5"));
		app.click("Reload");
		assertEquals(916, entry(app, CORE).getCurrent());
		app.click("Reset");
		assertTrue(app.texts().contains("Reset all GPUs to their defaults?"));
		app.click("YES");
		assertTrue(app.texts().contains("[toast] All GPUs are back to their defaults"));
		assertEquals(700, entry(app, CORE).getCurrent());
	}

	@Test
	public void theChosenProfileIsApplied() throws Exception {
		Launch app = start(true, false, "Overclock", "Profiles");
		((Spinner) Launch.dialog().findViewById(R.id.spinner_profiles)).setSelection(2);
		app.click("OK");
		assertTrue(app.texts().contains("[toast] Profile 3 applied"));
		assertEquals(750, entry(app, CORE).getCurrent());
	}

	@Test
	public void whenTheControlProgramIsNotRunningYesStartsItAndTheListFills() throws Exception {
		Launch app = start(false, false, "Overclock");
		assertTrue(app.texts().contains("The control program is not running on the host PC. Start it?"));
		app.click("YES");
		assertEquals("Core clock (MHz)  Min  Max  700", app.texts().get(CORE));
	}

	/**
	 * One GPU entry, device D, with the given flags and only the core clock group.
	 */
	private static String gpu(String flags) {
		return "<ControlMemoryGpuEntry device=\"D\"><flags>" + flags + "</flags><coreClockMin>50000</coreClockMin>"
				+ "<coreClockMax>100000</coreClockMax><coreClockCur>70000</coreClockCur><coreClockDef>70000</coreClockDef>"
				+ "</ControlMemoryGpuEntry>";
	}

	/**
	 * Wraps the entries in a three-GPU document with GPU1 as master. Each parsed entry is written
	 * as its label and message, with ERROR in front of error entries, so a value row's empty
	 * message leaves a trailing space.
	 */
	private static List<String> rows(String headerFlags, String gpus) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> rows = new ArrayList<>();
		for (MACMEntry entry : parse(new MACMEntryHandler(context), "<ControlMemory><ControlMemoryHeader>"
				+ "<gpuEntryCount>3</gpuEntryCount><masterGpu>0</masterGpu><flags>" + headerFlags
				+ "</flags></ControlMemoryHeader><GpuEntries>" + gpus + "</GpuEntries></ControlMemory>").getEntries()) {
			rows.add((entry.getType() == MACMEntry.EntryType.ERROR ? "ERROR " : "") + entry.getLabel() + " " + entry.getMessage());
		}
		return rows;
	}

	@Test
	public void syncListsOnlyTheMastersValuesAndEachHeadSaysMasterSyncedOrIndependent() throws Exception {
		// With SYNC in the header, only the master lists values and every other GPU gets just a
		// head row. Without SYNC each GPU lists its own values, and GPU2's flag changes only its
		// head text.
		String gpus = gpu("CORE_CLOCK") + gpu("CORE_CLOCK,SYNCHRONIZED_WITH_MASTER") + gpu("CORE_CLOCK");
		assertEquals(List.of("GPU1: D Master GPU", "Core clock (MHz) ",
				"GPU2: D Synchronized with the master GPU", "GPU3: D Independent GPU"), rows("LINK,SYNC", gpus));
		assertEquals(List.of("GPU1: D Master GPU", "Core clock (MHz) ",
				"GPU2: D Synchronization with the master GPU is off", "Core clock (MHz) ",
				"GPU3: D Independent GPU", "Core clock (MHz) "), rows("LINK", gpus));
		// Whitespace between elements must not change the result.
		assertEquals(rows("LINK", gpus), rows("LINK", gpus.replace("><", ">\n    <")));
	}

	@Test
	public void anErrorDocumentGivesOneErrorRowAndANonNumberTheParsingErrorRow() throws Exception {
		assertEquals(List.of("ERROR Access denied wrong key"), rows("", "<error><message>Access denied</message>"
				+ "<innerMessage>wrong key</innerMessage></error>"));
		// A non-number replaces the whole list with one parsing error row whose message is Java's
		// NumberFormatException text.
		assertEquals(List.of("ERROR Error reading the host's reply For input string: \"fast\""),
				rows("", gpu("").replace("70000</coreClockCur>", "fast</coreClockCur>")));
	}
}
