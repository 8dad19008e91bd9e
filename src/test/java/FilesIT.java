/*
 * Checks file loading and menu actions on one AvrFlasher frame that every test shares. The tests
 * cover hex and S-record parsing, the open dialog, the demo in the jar, make runs in a temporary
 * project folder, the Mac OS handlers, terminal escapes and settings files. The frame is built
 * once, after the AVRBOOT settings are removed. Tests leave data, theHexPath and busy changed, so
 * each one sets the fields it relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hex files, the demo, make and the Mac OS handlers on a real AvrFlasher frame, with no port saved. */
public class FilesIT {
	static AvrFlasher f;

	@BeforeClass
	public static void start() {
		new File("AVRBOOT").delete();
		f = new AvrFlasher(new String[0]);
	}

	/**
	 * Makes a fresh temporary folder and writes its files from alternating name and text
	 * arguments; an odd count throws on the missing text.
	 */
	static File project(String... namesAndTexts) throws Exception {
		File dir = Files.createTempDirectory("avr").toFile();
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			Files.writeString(new File(dir, namesAndTexts[i]).toPath(), namesAndTexts[i + 1]);
		}
		return dir;
	}

	@Test
	public void readsIntelHexAndSRecordsAndRefusesOtherText() throws Exception {
		assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) 0xAA, (byte) 0xBB},
			f.openHexFile(Ui.write("a.hex", ":0400000001020304F2\n:02000400AABB95\n:00000001FF\n").getPath()));
		assertTrue(f.fileLabel.getText().endsWith("[Length : 6 bytes]"));
		// The S1 record loads four bytes at address 0002, so the two bytes before it come back as
		// 0xFF.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF},
			f.openHexFile(Ui.write("a.s19", "S1070002DEADBEEFBE\nS9030000FC\n").getPath()));
		// Text with no records gives null and resets the file label.
		assertNull(f.openHexFile(Ui.write("a.txt", "hello\n").getPath()));
		assertEquals("No file!", f.fileLabel.getText());
	}

	@Test
	public void keepsAOneByteRecordAtTheEnd() throws Exception {
		// An odd-length image comes back padded with one 0xFF: 1 byte gives 2, and 3 bytes give 4.
		assertArrayEquals(new byte[] {0x42, (byte) 0xFF}, f.openHexFile(Ui.write("b.hex", ":0100000042BD\n").getPath()));
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33, (byte) 0xFF},
			f.openHexFile(Ui.write("b.s19", "S10500001122C7\nS104000233C6\n").getPath()));
	}

	@Test
	public void cancelledOpenKeepsTheImage() throws Exception {
		byte[] image = f.data = f.openHexFile(Ui.write("c.hex", ":0100000042BD\n").getPath());
		String label = f.fileLabel.getText();
		// Cancelling the open dialog must keep both the label and the same array object, not just
		// equal bytes.
		Ui.clickLater("Cancel");
		Ui.menu(f, "Open .hex...");
		assertSame(image, f.data);
		assertEquals(label, f.fileLabel.getText());
	}

	@Test
	public void loadsTheDemoFromTheJar() throws Exception {
		Ui.menu(f, "Load Butterfly DEMO");
		try (JarFile jar = new JarFile("AvrFlasher.jar")) {
			// The loaded demo must match the demo.bin entry in the jar byte for byte.
			assertArrayEquals(jar.getInputStream(jar.getEntry("demo.bin")).readAllBytes(), f.data);
		}
		assertEquals("demo.bin", f.fileLabel.getText());
	}

	@Test
	public void setWorkingDirPicksTheFolder() throws Exception {
		File dir = project("Makefile", "all:\n");
		// Set to a path that cannot match first, so the assertion shows the dialog's folder was
		// taken, with a trailing slash.
		f.progPort.theHexPath = "/nowhere/";
		Ui.chooseLater(new File(dir, "Makefile"));
		Ui.menu(f, "Set working dir...");
		assertEquals(dir + "/", f.progPort.theHexPath);
	}

	@Test
	public void makeAllLoadsTheHexIntoTheLogAndCleanDropsIt() throws Exception {
		// The all target echoes one Intel HEX record into prog.hex, and the clean target removes
		// it.
		File dir = project("Makefile", "all:\n\techo building\n\techo :020000001234B8 > prog.hex\nclean:\n\trm prog.hex\n");
		f.progPort.theHexPath = dir + "/";
		Ui.menu(f, "MAKE all");
		assertArrayEquals(new byte[] {0x12, 0x34}, f.data);
		assertTrue(f.fileLabel.getText().startsWith("prog.hex"));
		assertTrue(f.theLogFrame.isShowing());
		assertTrue(f.theLogFrame.t.getText().contains("building"));
		byte[] image = f.data;
		// While busy is set, both make actions do nothing, so data stays the same array.
		f.busy = true;
		Ui.menu(f, "MAKE all");
		Ui.menu(f, "MAKE clean");
		f.busy = false;
		assertSame(image, f.data);
		Ui.menu(f, "MAKE clean");
		assertNull(f.data);
		assertFalse(new File(dir, "prog.hex").exists());
	}

	@Test(timeout = 60000)
	public void failingMakeAsksToCheckTheLog() throws Exception {
		f.progPort.theHexPath = project("Makefile", "all:\n\tprintf '%0100000d\\n' 0 >&2\n\tfalse\n") + "/";
		Ui.menu(f, "MAKE all");
		assertEquals("Program error! Check log", f.fileLabel.getText());
		// The make failure message is logged after an ERROR : prefix.
		assertTrue(f.theLogFrame.t.getText().contains("ERROR : make: *** [Makefile:3: all] Error 1\n"));
	}

	@Test
	public void loadHexTakesTheOnlyHexOfTheFolder() throws Exception {
		File dir = project("a.hex", ":0100000042BD\n", "b.hex", ":0100000042BD\n");
		f.progPort.theHexPath = dir + "/";
		f.data = null;
		// With two .hex files in the folder nothing is loaded; once one is deleted, the one left
		// is loaded.
		Ui.menu(f, "Load .hex");
		assertNull(f.data);
		new File(dir, "b.hex").delete();
		Ui.menu(f, "Load .hex");
		assertArrayEquals(new byte[] {0x42, (byte) 0xFF}, f.data);
		assertEquals("a.hex", f.fileName);
	}

	@Test
	public void macHandlersOpenTheDocumentAndShowTheVersion() throws Exception {
		Avrmrj.MRJI handler = new Avrmrj.MRJI(new Avrmrj(f));
		handler.handleOpenFile(Ui.write("mac.hex", ":0100000042BD\n"));
		assertEquals("mac.hex", f.fileName);
		assertArrayEquals(new byte[] {0x42, (byte) 0xFF}, f.data);
		// The OK click closes the About dialog that handleAbout shows.
		Ui.clickLater("OK");
		handler.handleAbout();
		assertEquals("Version :" + AvrFlasher.version, handler.aboutDialog1.label3.getText());
	}

	@Test
	public void terminalTranslatesEscapes() throws Exception {
		// Dismisses a dialog that the terminal opens while it is being built.
		Ui.clickLater("Cancel");
		usbTerminal t = new usbTerminal(f);
		String eol = t.serialStuff.theEOL;
		// Each backslash escape becomes its control character, \$ becomes the line terminator from
		// the settings, and a lone trailing backslash stays as it is.
		assertEquals("a\tb\nc\rd\fe\007f\u001bg" + eol + "h\\", t.trimReg("a\\tb\\nc\\rd\\fe\\af\\eg\\$h\\"));
	}

	@Test
	public void settingsWithATerminatorOutOfRangeAreRefused() throws Exception {
		// The settings hold the port, the rate, a third value and the terminator index; index 0
		// gives a newline and 4 is refused.
		Ui.write("Good", "ttyUSB77\n9600\n3\n0\n");
		SerialStuff s = new SerialStuff("Good");
		assertTrue(s.getPrms());
		assertEquals("\n", s.theEOL);
		Ui.write("Bad", "ttyUSB77\n9600\n3\n4\n");
		assertFalse(new SerialStuff("Bad").getPrms());
	}
}
