/*
 * An AWT terminal window that sends typed lines to a serial device and shows what comes back.
 * Typed text has backslash escapes turned into control characters, optionally gets the device's
 * end-of-line appended, and is written through SerialStuff. A background Display thread polls the
 * serial reader every 100 ms and appends received text, with line endings converted to the
 * platform separator. The volatile running and fini flags let displaySerial stop that thread
 * before changing the output target or closing the port.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public  class usbTerminal extends Frame {
	TextField tin;
	TextArea tout;
	String[] devpath;
	String eol = System.getProperty("line.separator");
	boolean addTerm = true;
	SerialStuff serialStuff;
	AvrFlasher theAvrFlasher;
	volatile boolean running;
	volatile boolean fini;
	Frame serialFrame;
	TextArea serialText;

	Display d;

	/**
	 * Each pattern matches a literal backslash followed by a letter, so typing \r\n sends CR then
	 * LF, and \$ sends the device's own end-of-line string.
	 */
	public String trimReg(String s) {
		s = s.replaceAll("\\\\t","\t");
		s = s.replaceAll("\\\\n","\n");
		s = s.replaceAll("\\\\r","\r");
		s = s.replaceAll("\\\\f","\f");
		s = s.replaceAll("\\\\a","\007");
		s = s.replaceAll("\\\\e","\u001b");
		s = s.replaceAll("\\\\\\$",serialStuff.theEOL);
		return s;
	}

	class ReadData_Action implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String mes = tin.getText();
			mes = trimReg(mes);
			tin.setText("");
			System.out.println("->"+mes);
			// The end-of-line is added after trimReg, so it is not rewritten as an escape.
			if (addTerm) mes = mes+serialStuff.theEOL;
			serialStuff.serialWrite(mes);
		}
	}
	
	class Clear implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			tout.setText("");
		}
	}
	
	class Flip implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// The flag is toggled rather than read from the event; it stays in step because the
			// checkbox starts with the value of addTerm.
			addTerm = ! addTerm;
		}
	}

	public void quit(boolean doReOpen) {
		// Passing nulls stops the reader thread and starts none, before the port it reads from is
		// closed.
		displaySerial(null,null);
		serialStuff.closeSerial();
		System.out.println("Terminal closed.");
		setVisible(false);
		
		if (doReOpen) theAvrFlasher.doOpenSerial();
	}

	usbTerminal(AvrFlasher x) {
	addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					quit(true);
				}
			}
		);
	
		theAvrFlasher = x;
		
		setLayout (new FlowLayout());
		setTitle("Terminal");
		setSize(650, 450);
		setLocation(20, 30);

		Panel p1a = new Panel (new FlowLayout());
		tin = new TextField(50);
		p1a.add(tin);
		
		Checkbox w = new Checkbox("Term.",addTerm);
		p1a.add(w);
		w.addItemListener(new Flip());
		
		Button b = new Button("Clear");
		p1a.add(b);
		b.addActionListener(new Clear());
		
		add(p1a);

		Panel p1b = new Panel (new FlowLayout());

		tin.addActionListener (new ReadData_Action());

		tout = new TextArea(20, 60);
		tout.setEditable(false);
// escape sequences understood in the input field
		String s = 
		"\\t\tThe tab character\n" +
		"\\n\tThe newline (line feed)\n" +
		"\\r\tThe carriage-return character\n" +
		"\\f\tThe form-feed character\n" +
		"\\a\tThe alert (bell) character\n" +
		"\\e\tThe escape character\n"
		;		
		tout.setText(s);
	
		p1b.add(tout);
		add(p1b);
		
		serialStuff = new SerialStuff ("Terminal",null,null,true,true);
		
		// On failure the window stays hidden and no reader thread is started.
		if (! serialStuff.isOK) {
			new Attention(this,"Serial device not responding!", 5);
			return;
		}
		
		setVisible(true);
		setTitle("OK on "+serialStuff.theDevicePath+" ["+serialStuff.theSpeed+"bauds]");
		
		displaySerial(this,tout);
	}

	public void displaySerial(Frame f,TextArea t) {
		if (running) {
			running=false;
			// wait for the display thread to stop
			while (!fini);
		}
		serialFrame = f;
		serialText = t;
		// A reader thread is started only when there is both a text area and an input stream.
		if (serialText != null && serialStuff.bin != null) {
			running=true;
			d = new Display(this);
			d.start();
		}
	}

	static public class Display extends Thread {
	private final usbTerminal terminal;

	public Display(usbTerminal terminal) {
		this.terminal = terminal;
	}

	public void run() {
		String s = null;
		terminal.fini=false;
		System.out.println("Display running!");
		while (terminal.running) {
			s = terminal.serialStuff.read();
			if (s != null) {
				if (terminal.serialText != null) {
				// For example, "a\r\nb\n" becomes "a\rb\r" and then "a" + eol + "b" + eol.
				s = s.replaceAll("\r\n","\r");
				s = s.replace('\n','\r');
				s = s.replaceAll("\r", terminal.eol);
				terminal.serialText.append(s);
				}
			} else {
				// A null read means end of stream, which ends the loop.
				terminal.running=false;	// EOF
			}
			try {
				sleep(100);
			}	catch (Exception e) {
				System.out.println(e);
			}
		}
		terminal.fini=true;
		System.out.println("Display stopped!");
		}
	}
}
