/*
 * Drives the flasher against a Python board script: each test starts the script on PORT with
 * flash.bin as its memory, saves port settings, builds an AvrFlasher frame, links by sending the
 * script a reset, then works the frame through Ui and checks labels, fields and the bytes in
 * flash.bin. The fields board and f carry the running script and frame from start through the test
 * body to stop. stop runs after every test and may also be called in the middle of one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The board's jobs against the Butterfly stand-in, stubs/butterfly.py, linked as /dev/ttyUSB9. */
public class BoardIT {
	static final String PORT = "ttyUSB9";
	Process board;
	AvrFlasher f;

	/** Starts the stand-in, with environment such as BUTTERFLY_ID=..., then the flasher on the saved port. */
	void start(boolean flasher, String... env) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("python3", "../stubs/butterfly.py", PORT, "flash.bin");
		// Each entry is split at "=" into name and value; a value that itself holds "=" keeps only
		// the piece before its next "=", so "A=b=c" sets A to b.
		for (String e : env) pb.environment().put(e.split("=")[0], e.split("=")[1]);
		board = pb.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the script prints its first line, so the settings and the flasher come only
		// after the script is up.
		new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
		// Saves settings under the name AVRBOOT: the port, 19200 baud and two more values, in the
		// same layout the port dialog test expects the program to write.
		Ui.write("AVRBOOT", PORT + "\n19200\n0\n1\n");
		if (flasher) f = new AvrFlasher(new String[0]);
	}

	/** RESET, then hold the joystick. */
	void reset() throws Exception {
		// One newline on the script's stdin; the flush sends it at once instead of leaving it in
		// the stream's buffer.
		board.getOutputStream().write('\n');
		board.getOutputStream().flush();
	}

	void link() throws Exception {
		reset();
		Ui.waitFor("linked", () -> f.linkLabel.getText().equals("Card= Butterfly (AVRBOOT)"), 20);
	}

	@After
	public void stop() throws Exception {
		if (f != null) {
			// Stops wqm if there is one, then closes the port and disposes the frame; f is cleared
			// so a later stop skips this block.
			if (f.wqm != null) f.wqm.wqmStop();
			f.progPort.closeSerial();
			f.dispose();
			f = null;
		}
		// Resumes a script frozen by kill -STOP in silentBoardIsNotFlashedAndTheLinkIsReset; a
		// stopped process does not act on the termination signal from destroy until it is
		// continued, so waitFor would block.
		new ProcessBuilder("kill", "-CONT", "" + board.pid()).start().waitFor();
		board.destroy();
		board.waitFor();
	}

	/**
	 * Fixed test bytes, i*7+3 cut to a byte: i = 36 gives 255, stored as -1, and i = 37 gives 262,
	 * stored as 6. image(n) is always a prefix of any longer image.
	 */
	static byte[] image(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
		return b;
	}

	/** The image as Intel HEX, 16 bytes a record. */
	static File hex(String name, int n) throws Exception {
		StringBuilder s = new StringBuilder();
		// n must be a multiple of 16, since each record reads a full 16 bytes; 304 gives 19
		// records and 160 gives 10.
		for (int a = 0; a < n; a += 16) {
			// ":10" is the byte count 16, followed by the four-digit address and record type 00; a
			// = 32 gives ":10002000".
			s.append(String.format(":10%04X00", a));
			for (int i = a; i < a + 16; i++) s.append(String.format("%02X", image(n)[i]));
			s.append("00\n");
		}
		// The image ends with the end-of-file record.
		return Ui.write(name, s + ":00000001FF\n");
	}

	static byte[] flash(int n) throws Exception {
		// Cuts flash.bin to n bytes, or pads it with zeros if it is shorter, so only the flashed
		// range is compared.
		return Arrays.copyOf(Files.readAllBytes(Path.of("flash.bin")), n);
	}

	@Test
	public void autoLinksOnFiveQuestionMarks() throws Exception {
		start(true);
		assertEquals("Not linked! (Reset to BOOTLOADER and PRESS joystick)", f.linkLabel.getText());
		link();
		assertEquals(7, f.deviceType);
		assertEquals(128, f.bufferSize);
	}

	@Test
	public void resetLinkAsksForTheBootloaderThenLinks() throws Exception {
		start(true);
		// Ui.menu blocks while the modal Attention prompt is open, so this thread waits for the
		// prompt and then resets the board to let the link finish.
		new Thread(() -> {
			try {
				Ui.waitFor("the prompt", () -> Ui.showing(Attention.class, "Attention") != null, 10);
				reset();
			} catch (Exception e) {}
		}).start();
		Ui.menu(f, "Reset link to AVR");
		assertEquals(7, f.deviceType);
		assertEquals("Card= Butterfly (AVRBOOT)", f.linkLabel.getText());
	}

	@Test
	public void flashesAndVerifies() throws Exception {
		start(true);
		f.data = f.openHexFile(hex("f.hex", 304).getPath());
		link();
		Ui.use(Ui.find(f, "Flash"));
		Ui.waitFor("flashed", () -> f.statusLabel.getText().endsWith("flashed OK"), 30);
		assertArrayEquals(image(304), flash(304));
	}

	@Test
	public void saveBinReadsTheWholeFlashBack() throws Exception {
		// The flash is preset to a known 16384-byte image and x.bin is removed, so the read-back
		// file can only come from this run.
		Files.write(Path.of("flash.bin"), image(16384));
		new File("x.bin").delete();
		start(true);
		link();
		// With Save bin ticked, Flash is expected to read the flash into x.bin; the 120 s wait
		// covers the whole 16 KiB.
		Ui.use(Ui.find(f, "Save bin"));
		Ui.use(Ui.find(f, "Flash"));
		Ui.waitFor("saved", () -> f.statusLabel.getText().endsWith("flashed OK"), 120);
		assertArrayEquals(image(16384), Files.readAllBytes(Path.of("x.bin")));
	}

	@Test
	public void commandLineFlashesAndQuits() throws Exception {
		start(false);
		File log = new File("cl.log");
		// Runs the packaged jar as its own JVM with the settings name AVRBOOT and the hex file.
		// stdout and stderr go together into cl.log, which is polled for the reset prompt.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "AvrFlasher.jar",
			"AVRBOOT", hex("cl.hex", 160).getPath()).redirectErrorStream(true).redirectOutput(log).start();
		Ui.waitFor("the prompt", () -> Ui.read(log).contains("PUSH RESET"), 20);
		reset();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(Ui.read(log).contains("Programming Successful"));
		assertArrayEquals(image(160), flash(160));
	}

	@Test
	public void silentBoardIsNotFlashedAndTheLinkIsReset() throws Exception {
		start(true);
		f.data = f.openHexFile(hex("s.hex", 32).getPath());
		link();
		// Freezes the script after linking, so the Flash request gets no reply; stop resumes it
		// before ending it.
		new ProcessBuilder("kill", "-STOP", "" + board.pid()).start().waitFor();
		Ui.use(Ui.find(f, "Flash"));
		Ui.waitFor("refused", () -> f.statusLabel.getText().endsWith("NOT flashed! [-1]"), 20);
		assertEquals("AvrFlasher not linked!", f.linkLabel.getText());
		assertEquals(-1, f.deviceType);
	}

	@Test
	public void refusesAnotherProgrammerAndAnUnknownDevice() throws Exception {
		for (String env : new String[] {"BUTTERFLY_ID=AVRBOOX", "BUTTERFLY_SIGNATURE=1E9502"}) {
			// Between the two cases the previous script and frame are shut down by hand, because
			// @After runs only once, at the end.
			if (board != null) stop();
			start(true, env);
			reset();
			// Waits up to 20 s for the wqm thread to end, by which time the refusal must be
			// settled.
			f.wqm.join(20000);
			assertEquals(env, "AvrFlasher not linked!", f.linkLabel.getText());
			assertEquals(env, -1, f.deviceType);
		}
	}

	@Test
	public void portDialogSavesTheSettingsAndOpensThePort() throws Exception {
		start(false);
		// Removes the saved settings so the new frame starts with no port; start(false) leaves the
		// frame for the test to build after this.
		for (String name : new String[] {"AVRBOOT", "default", "SetBaudRate"}) new File(name).delete();
		f = new AvrFlasher(new String[0]);
		assertEquals("no serial!", f.serialLabel.getText());
		// Ticks the port in the dialog that Ui.menu is about to open, then presses OK.
		Ui.clickLater(PORT, "OK");
		Ui.menu(f, "Select serial port...");
		assertTrue(f.progPort.isOK);
		assertEquals(PORT + "\n19200\n0\n1\n", Ui.read(new File("AVRBOOT")));
		assertEquals("AVRBOOT\n", Ui.read(new File("default")));
		assertTrue(new File("SetBaudRate").exists());
		SerialStuff again = new SerialStuff("AVRBOOT");
		assertTrue(again.isOK);
		again.closeSerial();
		// Alternating rates make each open change the line speed, and stty reads it right after
		// the constructor returns.
		for (String rate : new String[] {"9600", "19200", "9600", "19200", "9600"}) {
			Ui.write("Rate", PORT + "\n" + rate + "\n0\n1\n");
			again = new SerialStuff("Rate");
			Process stty = new ProcessBuilder("stty", "-F", "/dev/" + PORT, "speed").start();
			assertEquals("set before the port is used", rate, new String(stty.getInputStream().readAllBytes()).trim());
			again.closeSerial();
		}
		// Cancel must leave the port that is already open in place.
		Ui.clickLater("Cancel");
		Ui.menu(f, "Select serial port...");
		assertTrue(f.progPort.isOK);
		assertEquals(PORT + " [19200bauds]", f.serialLabel.getText());
	}

	@Test
	public void terminalTalksToTheBoardAndGivesThePortBack() throws Exception {
		start(true);
		// The port dialog shown for the terminal is answered by clicking PORT and then OK.
		Ui.clickLater(PORT, "OK");
		Ui.menu(f, "Terminal...");
		usbTerminal t = f.termFrame;
		// While the terminal holds the port, the main frame shows no serial.
		assertEquals("no serial!", f.serialLabel.getText());
		t.tin.setText("S");
		// Typing in tin is simulated by setting its text and firing its action listeners with
		// command S.
		Ui.fire(t.tin.getActionListeners(), t.tin, "S");
		Ui.waitFor("the reply", () -> t.tout.getText().contains("AVRBOOT?"), 10);
		Ui.use(Ui.find(t, "Clear"));
		assertEquals("", t.tout.getText());
		// Closing the terminal window must give the port back to progPort and clear termFrame.
		t.dispatchEvent(new WindowEvent(t, WindowEvent.WINDOW_CLOSING));
		assertTrue(f.progPort.isOK);
		assertEquals(null, f.termFrame);
	}
}
