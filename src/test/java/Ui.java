/*
 * Drives AWT windows by calling their listeners directly on the calling thread, so an action that
 * opens a modal dialog blocks its caller until the dialog closes. For that case, clickLater and
 * chooseLater first start a thread that polls the open windows for the dialog and answers it.
 * waitFor gives the tests their timeouts, and write and read handle the small text files they use.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Works the program's AWT windows from the tests as a user's clicks would. */
class Ui {

	static void waitFor(String what, BooleanSupplier done, int seconds) throws InterruptedException {
		// Polls every 100 ms for up to seconds * 10 tries, then checks once more so the assertion
		// reports the final state; 20 seconds allows 200 polls.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(what, done.getAsBoolean());
	}

	static File write(String name, String text) throws IOException {
		// Returns an absolute file, so getPath gives callers a full path.
		File file = new File(name).getAbsoluteFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	static String read(File file) {
		// A missing or unreadable file reads as empty, so polling a log that does not exist yet
		// just keeps waiting.
		try { return Files.readString(file.toPath()); } catch (IOException e) { return ""; }
	}

	/** Fires the listeners of the item of that label in the frame's menus. */
	static void menu(Frame f, String label) {
		// Every matching item in every menu is fired, not only the first; items nested inside
		// submenus are not searched.
		for (int i = 0; i < f.getMenuBar().getMenuCount(); i++) {
			Menu m = f.getMenuBar().getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++) {
				MenuItem item = m.getItem(j);
				if (item.getLabel().equals(label)) fire(item.getActionListeners(), item, label);
			}
		}
	}

	static void fire(ActionListener[] listeners, Object source, String command) {
		for (ActionListener l : listeners) l.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
	}

	/** Presses a button, or ticks a checkbox, as a click does. */
	static void use(Component c) {
		if (c instanceof Checkbox) {
			Checkbox box = (Checkbox) c;
			// A checkbox in a group is always set on, as a radio button is; a lone checkbox is
			// toggled. Listeners always get SELECTED, even when the box was just turned off.
			box.setState(!box.getState() || box.getCheckboxGroup() != null);
			for (ItemListener l : box.getItemListeners()) l.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
		}
		else fire(c.getListeners(ActionListener.class), c, ((Button) c).getActionCommand());
	}

	static Component find(Container box, String label) {
		for (Component c : box.getComponents()) {
			if (c instanceof Button && ((Button) c).getLabel().equals(label)) return c;
			if (c instanceof Checkbox && ((Checkbox) c).getLabel().equals(label)) return c;
			// Searches depth-first, and the first match in component order wins.
			if (c instanceof Container && find((Container) c, label) != null) return find((Container) c, label);
		}
		return null;
	}

	static Dialog showing(Class<?> kind, String title) {
		for (Window w : Window.getWindows()) {
			// Matches by title prefix, so an empty title matches any showing dialog of that kind.
			if (kind.isInstance(w) && w.isShowing() && ((Dialog) w).getTitle().startsWith(title)) return (Dialog) w;
		}
		return null;
	}

	static Component inDialogs(String label) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && find(w, label) != null) return find(w, label);
		}
		return null;
	}

	/** Clicks each label in turn in the modal dialog that is about to show, from another thread. */
	static void clickLater(String... labels) {
		new Thread(() -> {
			try {
				for (String label : labels) {
					// Each label is awaited on its own, so a dialog opened by an earlier click is
					// found as well.
					waitFor(label, () -> inDialogs(label) != null, 20);
					Thread.sleep(500);
					use(inDialogs(label));
				}
			} catch (InterruptedException e) {}
		}).start();
	}

	/** Picks that file in the file dialog that is about to show, from another thread. */
	static void chooseLater(File file) {
		new Thread(() -> {
			try {
				waitFor("a file dialog", () -> showing(FileDialog.class, "") != null, 20);
				Thread.sleep(500);
				FileDialog d = (FileDialog) showing(FileDialog.class, "");
				d.setDirectory(file.getParent() + "/");
				d.setFile(file.getName());
				use(find(d, "OK"));
			} catch (InterruptedException e) {}
		}).start();
	}
}
