/*
 * Loads a flash image from an Intel-hex or S-record text file, or from a bundled demo image, links
 * over a serial port to a boot loader that answers "AVRBOOT", and writes the image into the
 * device's flash, optionally reading it back to compare it or save it. Menu items and buttons call
 * openHexFile, doOpenSerial, doOpenLink and DoProgramming, which share data, deviceType,
 * bufferSize, progPort and the busy flag, and each of them refreshes the Serial, Link, File and
 * Status labels. While idle, a WaitQmark thread reads the port and starts a link on its own; it is
 * stopped before any other code talks to the port. A flash run needs deviceType set by a link
 * first, and each run clears deviceType again.
 */
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

class AvrFlasher extends Frame {


	//--------------------------------------------------------------------------------
	// fields
	//--------------------------------------------------------------------------------
	static final String version            = "1.2 [20/04/2006]";
	/**
	 * The device tables are parallel: index i in each refers to the same device, and that index is
	 * the value kept in deviceType once a signature has matched.
	 */
	static final String[] deviceNames      = { "AT90S1200","AT90S2313","AT90S4414","AT90S8515",
	                                           "AT90S2323","AT90S4433","AT90S8535","ATmega169"};
	static final String[] shortNames       = {"1200","2313","4414","8515","2323","4433","8535","169"};
	static final byte[] deviceCodes        = { 0x13, 0x20, 0x28,  0x38,   0x48,   0x30,  0x30, 0x75 };
	/**
	 * Flash sizes in kilobytes; openHexFile multiplies by 1024, so index 7 gives a 16384-byte
	 * image buffer, the largest in this table.
	 */
	static final int[] flashSize           = {    1,    2,    4,     8,      2,      4,    8,   16 };
	
	static final int[] eepromSize          = {   64,  100,  100,   100,    100,    256,  512,  512 };
	// eepromsize en mots de 8 bits
	
	static final int[] signatures          = { 0x01901E,0x01911E,0x01921E,0x01931E,0x02911E,0x03921E,0x03931E,0x05941E};
	/**
	 * Passed to every SerialStuff constructed from default settings.
	 */
	static final String service            = "AVRBOOT";
	/**
	 * Given as text, "19200", to the port dialog opened by doOpenSerial.
	 */
	static final int baudRate              = 19200;
	static final int baseAdresse           = 0;
	/**
	 * Loaded through progPort.jarGet when openHexFile is called with the "DEMO" marker.
	 */
	static final String demoFName          = "demo.bin";

	//
	Frame theMainFrame;
	/**
	 * Created on first use by openLogFrame and reused afterwards.
	 */
	LogFrame theLogFrame;
	String fileName;
	String thePath        = "";
	/**
	 * The image to flash, or null when none is loaded; its length is even, and any addresses the
	 * file did not fill hold 0xff.
	 */
	byte[] data;
	/**
	 * -1 means no linked device; otherwise an index into the device tables, set only by a matching
	 * signature in doOpenLink.
	 */
	int deviceType        = -1;
	/**
	 * Block size reported by the boot loader; flashing and read-back move the image in blocks of
	 * this many bytes.
	 */
	int bufferSize        = 0;
	SerialStuff progPort;
	int errNb;
	boolean doCheck       = true,doSave=false;
	/**
	 * Volatile because the flashing and watcher threads change these fields while the window's
	 * event code polls them; first lets myPack centre the window on its first call only.
	 */
	volatile boolean busy = false,first=true;
	ProgressBar pBar;
	Label serialLabel,linkLabel,fileLabel,statusLabel;
	usbTerminal termFrame = null;
	WaitQmark wqm;

	//--------------------------------------------------------------------------------
	public static void main( String[] args ) {
		//--------------------------------------------------------------------------------
		System.out.println("\nAvrFlasher for Butterfly, A. Developer, Example University "+version);
		System.out.println("http://www.flasher.example ; Email: contact@flasher.example\n");

		try {new AvrFlasher( args );}
		catch ( Exception e )   {System.out.println("Error start "+e);}
	}

	//--------------------------------------------------------------------------------
	public void doQuit() {
		//--------------------------------------------------------------------------------
		while (busy) {};
		// The watcher is stopped before the goodbye byte is sent, so it cannot consume the reply
		// that waitString waits up to a second for.
		if (progPort != null) try {
				if (wqm != null) {wqm.wqmStop();wqm = null;}
				if (progPort.bout != null) {
					progPort.bout.write(0x45);
					progPort.waitString(1000);//goodbye
				}
				progPort.closeSerial();
			} catch ( Exception e )   {System.out.println("Error quit "+e);}
		System.exit( 0 );
		}

	//--------------------------------------------------------------------------------
	class Ghex_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			String fn;
			// The non-short-circuit & still tests theHexPath when busy; with no build path set,
			// the file dialog is used instead.
			if (!busy & (progPort.theHexPath != null)) {
				fn = progPort.getHexFilename();
				if (fn != null) {
					thePath = progPort.theHexPath;
					fileName = fn;
					data = openHexFile(thePath + fn);
					repaint();
				}
			}
			else if (!busy ) data = openHexFile(null);
		}
	}

	//--------------------------------------------------------------------------------
	class Open_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			if (!busy) {
				data = openHexFile(null);
			}
			repaint();
		}
	}

	//--------------------------------------------------------------------------------
	class Demo_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			if (!busy) {data = openHexFile("DEMO");}
			// The "DEMO" branch of openHexFile returns before it updates any label, so the file
			// and status labels are set here. They are set even when busy kept the old image.
			if (data==null) fileLabel.setText("No demo file!");
			else fileLabel.setText(fileName);
			myPack();
			if ((progPort.isOK)&(data!=null)&(deviceType>=0)) statusLabel.setText("Ready");
			else statusLabel.setText("Not ready!");
		}
	}

	//--------------------------------------------------------------------------------
	class Mall_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			// The image being flashed is neither replaced nor dropped.
			if (busy) return;
			// pack is called so the "Rebuilding..." text shows before the build, which runs on
			// this event thread.
			fileLabel.setText("Rebuilding...");
			pack();
			repaint();
			openLogFrame();
			// After a successful build, the hex file is reread from the build directory, and
			// openHexFile updates the labels.
			if (progPort.doMake("all",theLogFrame)) {
				fileName = progPort.getHexFilename();
				thePath = progPort.theHexPath;
				data = openHexFile(thePath + fileName);
			}
			else {
				fileLabel.setText("Program error! Check log");
				myPack();
				repaint();
			}
			if ((progPort.isOK)&(data!=null)&(deviceType>=0)) statusLabel.setText("Ready");
			else statusLabel.setText("Not ready!");
		}
	}

	//--------------------------------------------------------------------------------
	class Mcln_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			if (busy) return;
			// The log window is shown first so the build output has somewhere to appear.
			openLogFrame();
			progPort.doMake("clean",theLogFrame);
			// The loaded image is dropped only if it came from the directory that was just
			// cleaned. A null theHexPath makes equals return false, so the image is kept.
			if (thePath.equals(progPort.theHexPath)) {
				fileLabel.setText("No file!");
				data=null;
				repaint();
			}
		}
	}

	//--------------------------------------------------------------------------------
	class Wset_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			progPort.theHexPath = null;
			// The path is cleared before doMake is called with a null target.
			progPort.doMake(null,theLogFrame);
		}
	}

	//--------------------------------------------------------------------------------
	public void openLogFrame() {
		//--------------------------------------------------------------------------------
		if (theLogFrame ==  null) {
			// The log window is built once and gets its own menu bar, so the same commands work
			// from either window.
			theLogFrame = new LogFrame(theMainFrame);
			theLogFrame.setMenuBar(initMenuBar());
			}
		theLogFrame.myShow();
	}

	//--------------------------------------------------------------------------------
	class Log_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			openLogFrame();
		}
	}

	//--------------------------------------------------------------------------------
	class Term_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			while (busy) {};
			// After any flash run has ended, the watcher is stopped and the port closed so the
			// terminal can use it; the link state is then reset because the boot loader session is
			// lost.
			if (wqm != null) {wqm.wqmStop();wqm = null;}
			if (progPort.isOK) progPort.closeSerial();
			deviceType = -1;
			serialLabel.setText("no serial!");
			progPort.isOK = false;
			linkLabel.setText("AvrFlasher not linked!");
			// Only one terminal is kept; a previous one is closed before the new one opens.
			if (termFrame != null) {termFrame.quit(false);termFrame = null;}
			termFrame = new usbTerminal((AvrFlasher) theMainFrame);
		}
	}

	//--------------------------------------------------------------------------------
	class Quit_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			doQuit();
		}
	}

	//--------------------------------------------------------------------------------
	class AVR_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			if (wqm != null) {wqm.wqmStop();wqm = null;};
			// The watcher was stopped above because doOpenLink reads the same port. Only the
			// no-port case raises a dialog here; other link failures are only logged by
			// doOpenLink.
			if (!doOpenLink(true)) {
				linkLabel.setText("AvrFlasher not linked!");
				if (!progPort.isOK) new Attention(new Frame(),
				  				"Error - check cable and retry!",3);
				myPack();
			}
			if ((progPort.isOK)&(data!=null)&(deviceType>=0)) statusLabel.setText("Ready");
			else statusLabel.setText("Not ready!");
		}
	}

	//--------------------------------------------------------------------------------
	class Down_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			new DoProgramming(AvrFlasher.this);
		}
	}

	//--------------------------------------------------------------------------------
	class Serial_MenuListener implements ActionListener {

		//--------------------------------------------------------------------------------
		public void actionPerformed( ActionEvent e ) {
			//--------------------------------------------------------------------------------
			doOpenSerial();
		}
	}

	//--------------------------------------------------------------------------------
	public byte[] openHexFile( String s ) {
		//--------------------------------------------------------------------------------
		FileDialog d;
		// This local data hides the field; callers store the return value in the field themselves.
		byte[] data = null;
		try {
			// A null argument opens a file dialog starting at the last directory used.
			if ( s == null ) {
				d = new FileDialog( this, ".hex a ouvrir ?" );
				d.setFile( "*.*" );
				d.setDirectory( thePath );
				d.show();
				s = d.getFile();
				// A cancelled dialog keeps the loaded image, with the labels and file name unchanged.
				if (s == null) return this.data;
				fileName = s;
				thePath = d.getDirectory();
				s = thePath + s;
			}
			else if ( s.equals("DEMO") ) {
				// The demo image is returned as loaded, with no padding, and no label is updated.
				fileName = demoFName;
				data = progPort.jarGet(demoFName);
				return data;

			}
			int dataLength = 0;
			int device;
			// With no linked device, index 7 (16 KB) is used so the buffer fits any device in the
			// table; for example, deviceType 1 gives 2 * 1024 = 2048 bytes.
			if (deviceType < 0) device = 7;
			else device = deviceType;
			byte[] buff = new byte[flashSize[device]*1024];// expected size
			// Filling with 0xff makes addresses the file skips read like erased flash.
			for (int i2=0;i2<buff.length;i2++) buff[i2] = (byte)0xff;

			System.out.println( "Trying to load : " + s );
			// readFile returns one past the highest address written, or -1 for an unknown format.
			dataLength=readFile(new File(s),buff);
			if (dataLength<0) data=null;
			else {
				// The length is rounded up to an even count, for example 1001 becomes 1002; the
				// extra byte is 0xff from the fill.
				if (dataLength%2 !=0) dataLength++;
				data = new byte[dataLength];
				System.arraycopy(buff,0,data,0,dataLength);
				System.out.println( "FLASH file \"" + fileName + "\" loaded : " +	data.length + " bytes" );
			}
		} catch ( Exception e ) {
			System.out.println( "Flash File input failed: " + e );
			data = null;
		}
		// The labels are refreshed on every path except a cancelled dialog and the demo load,
		// which return earlier.
		if (data!=null) fileLabel.setText(fileName+" [Length : "+data.length+" bytes]");
		else fileLabel.setText("No file!");
		if ((progPort.isOK)&(data!=null)&(deviceType>=0)) statusLabel.setText("Ready");
		else statusLabel.setText("Not ready!");
		myPack();
		return data;
	}

	//--------------------------------------------------------------------------------
	public MenuBar initMenuBar() {
		//--------------------------------------------------------------------------------
		MenuBar mb   = new MenuBar();
		// A new bar with new listeners is built on each call, so the main and log windows each get
		// their own.
		Menu fileMenu = new Menu( "File" );
		MenuItem f_Open  = new MenuItem( "Open .hex..." );
		MenuItem f_Demo  = new MenuItem( "Load Butterfly DEMO");
		MenuItem f_Quit  = new MenuItem( "Quit" );
		fileMenu.add( f_Open );
		fileMenu.add( f_Demo );
		fileMenu.add( f_Quit );
		mb.add( fileMenu );
		Menu actionMenu = new Menu( "Action" );
		MenuItem a_Serial = new MenuItem( "Select serial port..." );
		MenuItem a_AVR    = new MenuItem( "Reset link to AVR" );
		MenuItem a_Down   = new MenuItem( "Flash file" );
		actionMenu.add( a_Serial );
		actionMenu.add( a_AVR );
		actionMenu.add( a_Down );
		mb.add( actionMenu );
		Menu avrMenu = new Menu( "AVR-compiler" );
		MenuItem f_Wset = new MenuItem( "Set working dir...");
		MenuItem f_Mall = new MenuItem( "MAKE all");
		MenuItem f_Mcln = new MenuItem( "MAKE clean");
		MenuItem f_Ghex = new MenuItem( "Load .hex");
		MenuItem f_Log = new MenuItem( "Log window");
		MenuItem f_Term = new MenuItem("Terminal...");
		avrMenu.add( f_Wset );
		avrMenu.add( f_Mall );
		avrMenu.add( f_Mcln );
		avrMenu.add( f_Ghex );
		avrMenu.add( f_Log );
		avrMenu.add( f_Term );
		mb.add( avrMenu );
		f_Open.addActionListener( new Open_MenuListener() );
		f_Demo.addActionListener( new Demo_MenuListener() );
		f_Mall.addActionListener( new Mall_MenuListener() );
		f_Mcln.addActionListener( new Mcln_MenuListener() );
		f_Wset.addActionListener( new Wset_MenuListener() );
		f_Ghex.addActionListener( new Ghex_MenuListener() );
		f_Log.addActionListener( new Log_MenuListener() );
		f_Term.addActionListener( new Term_MenuListener() );
		f_Quit.addActionListener( new Quit_MenuListener() );
		a_AVR.addActionListener( new AVR_MenuListener() );
		a_Serial.addActionListener( new Serial_MenuListener() );
		a_Down.addActionListener( new Down_MenuListener() );
		return mb;
	}

	//--------------------------------------------------------------------
	public class set_doCheck implements ItemListener {

		/**
		 * The flag is toggled rather than read from the event; it stays in step with the box only
		 * because it starts with the same value as the "verify" checkbox (true).
		 */
		public void itemStateChanged( ItemEvent e ) {
			doCheck=!doCheck;
		}
	}

	//--------------------------------------------------------------------
	public class set_doSave implements ItemListener {

		public void itemStateChanged( ItemEvent e ) {
			doSave=!doSave;
		}
	}

	//--------------------------------------------------------------------
	public GridBagConstraints gc( int x, int y ) {
		// Returns constraints with only the grid cell set; all other fields keep their defaults.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		return constraints;
	}

	//--------------------------------------------------------------------
	public void myPack() {
		//--------------------------------------------------------------------

		pack();
		// pack shrinks the window to fit its contents, so the width is then held to at least 460
		// pixels.
		Dimension sbounds = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension abounds = getSize();
		if (abounds.width<460) {
			setSize(460,abounds.height);
			abounds = getSize();
		}
		if (first) {
			// The window is centred across the screen and placed one third of the way down, only
			// on the first call, so later repacks do not move it.
			setLocation((sbounds.width - abounds.width) / 2,
			(sbounds.height - abounds.height) / 3);
			first=false;
		}
		repaint();
		}

	//--------------------------------------------------------------------
	public AvrFlasher( String[] args ) {
		//--------------------------------------------------------------------
		setSize( 400, 200 );
		// Kept so the inner listeners can pass this frame as a parent or an AvrFlasher.
		theMainFrame = this; // copie du this
		setBackground( new Color( 230, 230, 230 ) );
		setTitle( "AvrFlasher \u00a9ExampleLab.("+version+")" );

		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				doQuit();
			}
		} );
		//-------------------------- BUTTONS ---------------------------------------
		setLayout( new GridLayout( 6, 1 ) );
		// Six grid rows: the progress bar, the buttons, then the Serial, Link, File and Status
		// lines.
		Panel p = new Panel(new GridLayout(1,1));
		pBar = new ProgressBar(this);
		p.add(pBar);
		add(p);
		p=new Panel (new FlowLayout());
		Button b = new Button( "Read from..." );
		p.add( b );
		b.addActionListener(
		new ActionListener() {
			public void actionPerformed( ActionEvent a ) {
				if (!busy) data = openHexFile(null);
			}
		}
		);
		b = new Button( "Flash" );
		p.add( b );
		b.addActionListener(
		new ActionListener() {
			public void actionPerformed( ActionEvent a ) {
				new DoProgramming(AvrFlasher.this);
			}
		}
		);
		Checkbox c = new Checkbox("verify", true);
		c.addItemListener(new set_doCheck());
		p.add(c);
		c = new Checkbox("Save bin", false);
		c.addItemListener(new set_doSave());
		p.add(c);
		add(p);

		// ----------------  status lines
		p = new Panel(new FlowLayout(FlowLayout.LEFT));
		p.add(new Label("Serial : "));
		serialLabel = new Label("AvrFlasher \u00a9ExampleLab.("+version+")");
		p.add(serialLabel);
		add(p);
		p = new Panel(new FlowLayout(FlowLayout.LEFT));
		p.add( new Label( "Link : " ) );
		linkLabel = new Label( "");
		p.add( linkLabel );
		add( p );
		p = new Panel( new FlowLayout( FlowLayout.LEFT ) );
		p.add( new Label( "File : " ) );
		fileLabel = new Label( "No file" );
		p.add( fileLabel );
		add( p );
		p = new Panel( new FlowLayout( FlowLayout.LEFT ) );
		p.add( new Label( "Status : " ) );
		statusLabel = new Label( "Not Ready" );
		p.add( statusLabel );
		add( p );
		setMenuBar( initMenuBar() );
		myPack();
		setVisible( true );

		if (System.getProperty("os.name").startsWith("Mac OS")) {
			// Created only on Mac OS.
			new Avrmrj(this);
		}
		// The port opens from default settings; only if it opens does the watcher start, waiting
		// for the board to call out.
		progPort = new SerialStuff(service);
		if ( progPort.isOK ) {
			serialLabel.setText(progPort.theDevicePath+" ["+progPort.theSpeed+" bauds]" );
			wqm = new WaitQmark(this);
			wqm.wqmStart();
		}
		else {
			serialLabel.setText("no serial!");
			linkLabel.setText("AvrFlasher not linked!");
		}
		if ((progPort.isOK)&(data!=null)&(deviceType>=0)) statusLabel.setText("Ready");
		else statusLabel.setText("Not ready!");
		myPack();
		// Two arguments are read, port name then file. The link is made and the file flashed
		// without the menus; with the port name alone, only the link is made.
		if (args.length>0) {doInit(args);}
		repaint();
	}

	//--------------------------------------------------------------------
	public void doOpenSerial() {
		//--------------------------------------------------------------------
		if (busy) return;
		// The port watcher is stopped, as the port it reads is replaced.
		if (wqm != null) {wqm.wqmStop();wqm = null;}
		// Link state is cleared because a new port means a new boot loader session.
		if (progPort.isOK) progPort.closeSerial();
		linkLabel.setText("AvrFlasher not linked!");
		deviceType = -1;
		// Coming back from the terminal, the port is reopened from default settings without a
		// dialog; otherwise SerialStuff is called with the baud rate and two true flags.
		if (termFrame != null) {
			termFrame.quit(false);
			termFrame = null;
			progPort = new SerialStuff(service);
		}
		else progPort = new SerialStuff(service,null,baudRate+"",true,true);
		// A cancelled dialog leaves the saved settings, so the saved port is opened again.
		if (!progPort.isOK) progPort = new SerialStuff(service);
		if ( progPort.isOK ) {
			serialLabel.setText(progPort.theDevicePath+" ["+progPort.theSpeed+"bauds]" );
			wqm = new WaitQmark(this);
			wqm.wqmStart();
		}
		else {
			serialLabel.setText("No serial!");
		}
		if ((progPort.isOK)&(data!=null)&(deviceType>=0)) statusLabel.setText("Ready");
		else statusLabel.setText("Not ready!");
		myPack();
	}

	//--------------------------------------------------------------------
	public boolean doOpenLink(boolean manual) {
		//--------------------------------------------------------------------
		Attention a;
		// Called with manual true, the link first waits for the user to start the boot loader; the
		// watcher calls it with false once the board has signalled. Each failure returns false
		// with deviceType left at -1.
		String resetReply,rep;
		int[] bb;
		int signature,i,t;
		// Returns true while a flash runs, so callers do not report a link failure during it.
		if (busy) return true;
		deviceType = -1;
		try {
			if (!progPort.isOK) {
				System.out.println("No Open Link!");
				new Attention(new Frame(),"No active serial port!",6);
				return false;
			}
			if (manual) {// demande d'entrer en BOOT mode
				// Pending input is drained until 100 ms pass with nothing read, so later replies
				// are not mixed with old bytes.
				do {  // purge le port
					rep = progPort.waitString(100);
				} while (rep != null);
				a = new Attention(theMainFrame,"---- PUSH  <RESET> (go to BOOT mode) and then HOLD DOWN  <ENTER>  ----",-10);// valeur infinie
				deviceType = -1;
				resetReply = progPort.read();
				System.out.println("\n\n");
				System.out.println("<<<<< PUSH RESET(go to BOOT mode) and then hold ENTER >>>>>");
				t=0;
				// The port is polled every 100 ms for up to 100 polls, about 10 seconds, until any
				// byte arrives.
				do {  // attend la réponse (10 s max)
					try { Thread.sleep(100); }catch ( Exception eee ) {}
					resetReply = progPort.read();
					t++;
				} while ((resetReply.length()==0)&(t<100));
				if (resetReply.length()==0)  {
					a.kill();
					System.out.println("TIME OUT!");
					new Attention(this,"   TIME OUT!   ",3);
					repaint();
					return false;
				}
					a.kill();
				System.out.println("rep="+resetReply);
				System.out.println("OK - release ENTER");
			}
			// After two ESC bytes and a 200 ms pause, the read discards whatever the board sent in
			// answer, so the reply to 'S' is read clean.
			progPort.bout.write(0x1b);//ESC (->Bootloader)
			progPort.bout.write(0x1b);//ESC
			try { Thread.sleep(200); }catch ( Exception eee ) {}
			progPort.read();
			progPort.bout.write(0x53);//S
			rep = progPort.waitString(1000);//AVRBOOT
			if (rep==null) {
				System.out.println("No programmer found on this port.");
				return false;
			}
			new Attention(new Frame(),"OK "+rep+" found. - Release ENTER",3);
			// An "AVRBOOT" reply renames the window; any other 7-character reply is refused, and
			// replies of other lengths go on.
			if (rep.equals("AVRBOOT")) {
				System.out.println("AVRBOOT found");
				setTitle("Flasher linked to "+rep+" Butterfly");
			}
			else if (rep.length()==7) {
				System.out.println("Incompatible programmer found: "+rep);
				return false;
			}
			progPort.bout.write(0x73);//s
			// The 's' reply is the three signature bytes, matched against the signature table.
			bb=progPort.waitBytes(3,500);
			if (bb==null) {
				System.out.println("No Device signature!");
				return false;
			}
			// The three bytes are packed high byte first; for example 0x05, 0x94, 0x1E give
			// 0x05941E, which matches index 7.
			signature=(((bb[0]<<8) + bb[1])<<8) + bb[2];
			System.out.println("Device Signature Received [" +signature+ "]");
			// The loop does not stop at a match; the table's signatures are all distinct, so at
			// most one index matches.
			for (i=0;i<deviceNames.length;i++) {
				if (signatures[i]==signature) {deviceType = i;}
			}
			if (deviceType == -1) {
				System.out.println("Device type unknown: ");
				return false;
			}
			System.out.println("Device type: " + deviceNames[deviceType]);
			progPort.bout.write(0x61);//a
			bb=progPort.waitBytes(1,500);
			if (bb==null) {
				System.out.println("auto increment not supported!");
				return false;
			}
			progPort.bout.write(0x74);//t
			bb=progPort.waitBytes(2,500);
			if (bb==null) {
				System.out.println("device code not found!");
				return false;
			}
			progPort.bout.write(0x62);//b
			bb=progPort.waitBytes(3,500);// buffermode in bb[0]
			if (bb==null) {
				System.out.println("Buffer mode not supported!");
				return false;
			}
			
			// Bytes 1 and 2 give the block size, high byte first; for example 0x00, 0x80 give 128.
			bufferSize = (bb[1]<< 8) + bb[2];
			System.out.println("buff="+bufferSize);
			// In this closing sequence, a missing two-byte reply is only logged and does not fail
			// the link.
			progPort.bout.write(0x1b);
			progPort.bout.write(0x1b);
			progPort.bout.write(0x1b);//ESC (->Bootloader)
			progPort.bout.write(0x54);//T
			progPort.bout.write(0x75);//u
			bb=progPort.waitBytes(2,500);//lis 02 deviceCode
			if (bb==null) System.out.println("device code  not send");
		} catch ( IOException e ) {
			System.out.println( "Error exception: " + e );
			return false;
		}
		linkLabel.setText("Card= Butterfly (AVRBOOT)");
		if ((progPort.isOK)&(data!=null)&(deviceType>=0)) statusLabel.setText("Ready");
		else statusLabel.setText("Not ready!");
		myPack();
		return true;
	}

	//-------------------------------------------------------------------------------
	static class DoProgramming
			extends Thread {
		//-------------------------------------------------------------------------------
		byte[] verify;
		/**
		 * The read-back buffer and the length to read are kept in fields so both the flash and the
		 * verify passes use them.
		 */
		int dataLength;
		int errNb;
		private final AvrFlasher owner;

		//------------------------------------------------------------------------------
		DoProgramming(AvrFlasher owner) {
			//------------------------------------------------------------------------------
			this.owner = owner;
			// Runs on the caller's thread: the watcher is stopped, a link is made if none exists,
			// and the thread starts only if a device is linked and no other flash is running.
			if (owner.wqm != null) {owner.wqm.wqmStop(); owner.wqm = null;};
			if (owner.deviceType < 0) owner.doOpenLink(true);
			if (owner.deviceType < 0) {
				owner.linkLabel.setText("AvrFlasher not linked!");
				return;
			}
			if (!owner.busy) start();
		}

		//------------------------------------------------------------------------------
		public void run() {
			//------------------------------------------------------------------------------
			int adr, nbx, i;
			// The file byte sent with every block write and read.
			String rep;
			char rom = 'F';
			// The run needs a free port, a linked device, and an image unless only a read-back to
			// file is asked for.
			if (owner.busy | !owner.progPort.ok |
			    owner.deviceType < 0 | ((owner.data == null)&(!owner.doSave))) {
				System.out.println("check device, link and .hex file !" + owner.busy + " " + owner.data + "  " + owner.deviceType);
				new Attention(new Frame(), "Check serial, link and file !", 4);
				if ((owner.progPort.isOK)&(owner.data!=null)&(owner.deviceType>=0)) owner.statusLabel.setText("Ready");
				else owner.statusLabel.setText("Not ready!");
				return;
			}
			try {
				// busy keeps the menus, watcher and quit code away from the port until the end of
				// the run.
				owner.busy = true;
				errNb = 0;
				// Each command waits for a reply; a timeout throws and ends the run with errNb -1.
				owner.progPort.bout.write('P'); //programmation
				rep = owner.progPort.waitString(1000);
				if (rep == null) throw new Exception("time out 1");
				System.out.println("PROG mode");

				if (owner.data != null) {
					// Erasing can be slow, so up to 5 seconds are allowed.
					owner.progPort.bout.write('e'); // erase flash
					rep = owner.progPort.waitString(5000);
					if (rep == null) throw new Exception("time out 2");
					System.out.println("FLASH erased");

					//------------------------------ FLASH -------------------------------
					adr = 0;
					// The address is set to 0 only once; later blocks rely on the auto-increment
					// that doOpenLink checked with 'a'.
					nbx = owner.bufferSize;
					dataLength = owner.data.length;
					System.out.println("Programming FLASH");
					owner.statusLabel.setText("Flashing...");
					owner.myPack();
					long tStart = System.currentTimeMillis();
					owner.progPort.bout.write('A'); //address
					owner.progPort.bout.write((adr >> 8) & 0xff); //word
					owner.progPort.bout.write(adr & 0xff); //low
					rep = owner.progPort.waitString(500);
					while ((adr < dataLength)) {
						// The last block is cut to what remains; with 1000 bytes and 128-byte
						// blocks, seven full blocks cover 896 bytes and the last sends 104.
						if ((dataLength - adr) < owner.bufferSize) nbx = dataLength - adr;
						// The bar shows the share reached at the end of this block; for the last
						// block above, (896 + 128) / 1000 = 1.024.
						owner.pBar.progressBar((float)(adr+owner.bufferSize)/dataLength);
						owner.repaint();
						owner.progPort.bout.write('B');
						owner.progPort.bout.write((nbx >> 8) & 0xff); //word
						owner.progPort.bout.write(nbx & 0xff); //low
						// The block command carries a two-byte count, high byte first, then the
						// memory letter, then the bytes.
						owner.progPort.bout.write(rom);
						for (i = adr; i < adr + nbx; i++) {
							owner.progPort.bout.write(owner.data[i]);
						}
						rep = owner.progPort.waitString(500);
						if (rep == null) throw new Exception("time out 3");
						System.out.print(".");
						adr = adr + nbx;
					}
					System.out.println(" ["+(System.currentTimeMillis()-tStart)/1000+" sec.]");
					System.out.println();
					owner.pBar.progressBar(0);
					owner.repaint();

				}
				//---------------------------------- VERIFY FLASH -------------------------------
				if ( owner.doCheck | owner.doSave) {
					// With no image, the read-back covers 16 KB, the size of table index 7;
					// otherwise dataLength is the image length set during flashing.
					if (owner.data==null) {
						// Each block is read back into verify at its offset, with the same block
						// sizes as the writes.
						dataLength=AvrFlasher.flashSize[7]*1024;
					}
					System.out.println("Verifying FLASH");
					owner.statusLabel.setText("Verifying...");
					owner.myPack();
					long tStart = System.currentTimeMillis();
					adr = 0;
					owner.progPort.bout.write('A'); //set address
					owner.progPort.bout.write((adr >> 8) & 0xff); //word
					owner.progPort.bout.write(adr & 0xff); //low
					rep = owner.progPort.waitString(500);
					if (rep == null) throw new Exception("time out 4");
					verify = new byte[dataLength];
					nbx = owner.bufferSize;
					while ((adr < dataLength)) {
						if ((dataLength - adr) < owner.bufferSize) nbx = dataLength - adr;
						owner.pBar.progressBar((float)(adr+owner.bufferSize)/dataLength);
						owner.repaint();
						owner.progPort.bout.write('g');
						owner.progPort.bout.write((nbx >> 8) & 0xff); //word
						owner.progPort.bout.write(nbx & 0xff); //low
						owner.progPort.bout.write(rom);
						int[] bb=owner.progPort.waitBytes(nbx,500);
						if (bb==null) throw new Exception("time out 5");
						System.out.print(".");
						for (i = 0; i < bb.length; i++) {
							verify[adr + i] = (byte) bb[i];
						}
						adr = adr + nbx;
					}
					System.out.println(" ["+(System.currentTimeMillis()-tStart)/1000+" sec.]");
					owner.pBar.progressBar(0);
					owner.repaint();
					// Saving replaces the comparison: the whole read-back buffer goes to x.bin in
					// the working directory.
					if (owner.doSave) {//version doSave..
						DataOutputStream    dout =
								new DataOutputStream(new FileOutputStream("x.bin"));
						// The scan back over trailing 0xff bytes only finds the size that is
						// logged; the full buffer is still written.
						i=dataLength;
						while (i>0 && verify[--i]==(byte)0xff){};// size effectif
						System.out.println("Size=" + i+" "+verify[i]);
						dout.write(verify);
						dout.close();
						System.out.println("binary saved as x.bin");
					}
						else { // verify version
						// Every byte is compared and each mismatch counted, so errNb is the number
						// of differing bytes.
						for (i = 0; i < dataLength; i++) {
							if (verify[i] != owner.data[i]) {
								System.out.println("FLASH Verification Failed, byte " + i);
								System.out.println("found: " + verify[i] + ", expected " + owner.data[i]);
								errNb++;
							}
						}
						if (errNb == 0) System.out.println("Programming Successful");
						else {System.out.println("Programming fail!  Nb. of errors=" + errNb);
							new Attention(new Frame()," PROGRAMMING FAILED! ",6);
						}
					}
				} else {System.out.println("Programming done (no check!)");}
				//-------------------------------------------------------------------
				owner.progPort.bout.write('L'); //quit programmation
				// 'L' leaves programming mode; its reply is not checked.
				rep = owner.progPort.waitString(1000);
			} catch ( Exception e ) {
				// -1 marks a timeout or I/O failure, apart from a count of mismatched bytes.
				errNb = -1;
				System.out.println( "ERROR " + e );
			}
			// After any error, the link is treated as lost, and the status is reset before the
			// result text below overwrites it.
			if (errNb != 0) {
				owner.linkLabel.setText("AvrFlasher not linked!");
				owner.deviceType = -1;
				if ((owner.progPort.isOK)&(owner.data!=null)&(owner.deviceType>=0)) owner.statusLabel.setText("Ready");
				else owner.statusLabel.setText("Not ready!");
			}
			else {
				// On success, the watcher is restarted so the board can relink without the menu.
				if (owner.progPort.isOK) {
					owner.wqm = new WaitQmark(owner);
					owner.wqm.wqmStart();
				}
			}
			// The result is shown last, after the status set by the link reset or the watcher.
			if (!owner.doCheck) owner.statusLabel.setText(owner.fileName + " sended. ErrCode=" + errNb);
			else {
				if (errNb == 0) owner.statusLabel.setText(owner.fileName + " flashed OK");
				else {
					owner.statusLabel.setText(owner.fileName + " NOT flashed! [" + errNb + "]");
				}
			}
			// The progress bar is cleared and busy released, whatever the outcome.
			owner.pBar.progressBar(0);
			owner.busy = false;
			// Cleared after every run, so the next flash links again through doOpenLink(true).
			owner.deviceType = -1;
			owner.myPack();
		}
	}// classe doProgramming

	//------------------------------------------------------------------------------
	public void doInit(String[] args) {
		//------------------------------------------------------------------------------
		deviceType = -1;
		if (wqm != null) {wqm.wqmStop();wqm = null;}
		// args[0] is the port name; if it does not open, the port dialog is shown.
		progPort = new SerialStuff(args[0]);
				if (!progPort.isOK ) doOpenSerial();
				// The non-short-circuit & makes the link happen even when no file argument was
				// given.
				if (doOpenLink(true) & args.length > 1) {
					data = openHexFile(args[1]);
					if (data != null) {
						doCheck=true;
						// join waits for the flash thread; if the constructor did not start it,
						// join returns at once, and the program then quits either way.
						try {new DoProgramming(this).join();} catch (InterruptedException e) {}
						doQuit();
					}
				}
	}

	//------------------------------------------------------------------------------
	static class ProgressBar extends Canvas {
		//------------------------------------------------------------------------------
		int ll, hh;
		/**
		 * pc is the filled fraction; hh is the bar height in pixels.
		 */
		float pc;
		private final AvrFlasher owner;

		public ProgressBar(AvrFlasher owner) {
			this.owner = owner;
			ll = 300;hh = 10;pc=0;
		}
		/**
		 * The fraction is stored and a repaint asked for; the drawing happens in paint.
		 */
		public void progressBar(float pc) {
			this.pc=pc;
			repaint();
		}
		public void paint(Graphics g) {
			ll = this.getWidth();
			g.setColor(Color.black);
			g.drawRect(1,1,ll-2,hh);
			g.setColor(new Color(255,0,255));
			// The fill width is (width - 4) * pc; with a width of 304 and pc 0.5 it fills 150
			// pixels.
			if (pc>0)g.fillRect(2,2,(int)((ll-4)*pc),hh-1);
		}
	}

	//------------------------------------------------------------------------------
	public static class WaitQmark extends Thread {
		//------------------------------------------------------------------------------
		volatile boolean running, fini;
		/**
		 * running asks the loop to stop; fini is true whenever the loop is not running, and
		 * wqmStop spins on it.
		 */
		private final AvrFlasher owner;

		public WaitQmark(AvrFlasher owner) {
			this.owner = owner;
			// fini starts true, so wqmStop returns at once on a watcher whose thread never
			// started.
			fini = true;
		}

		public void wqmStart() {
			//------------------------------------------------------------------------------
			running = true;
			System.out.println("WQM start");
			// The thread starts only with an open port, but the label always tells the user how to
			// get the board to call.
			if (owner.progPort.isOK) start();
			owner.linkLabel.setText("Not linked! (Reset to BOOTLOADER and PRESS joystick)");
			if ((owner.progPort.isOK)&(owner.data!=null)&(owner.deviceType>=0)) owner.statusLabel.setText("Ready");
			else owner.statusLabel.setText("Not ready!");
			owner.repaint();
		}

		//------------------------------------------------------------------------------
		public void wqmStop() {
			running = false;
			while (!fini) {};
			owner.repaint();

		}

		//------------------------------------------------------------------------------
		public void run() {
			//------------------------------------------------------------------------------
			int nb = 0;
			// nb counts consecutive '?' characters and carries over from one read to the next.
			String s="";
			System.out.println("WQM running!");
			// fini is cleared before the loop so wqmStop waits until the thread is done with the
			// port.
			fini = false;
			// The port is read about every 200 ms until stopped, the port closes, or a read
			// returns null.
			while (running & owner.progPort.isOK) {
				s=owner.progPort.read();
					if (s != null) {
						// Any other character resets the count; for example "??x???" leaves nb at
						// 3.
						for (int i=0;i<s.length();i++) {
							if (s.charAt(i) == '?') nb++;
							else nb = 0;
						}
						// Five '?' in a row mean the board is waiting, so the loop ends and the
						// link is made without the reset prompt.
						if (nb >= 5) {
							running = false;
							if (!owner.doOpenLink(false)) owner.linkLabel.setText("AvrFlasher not linked!");
							if ((owner.progPort.isOK)&(owner.data!=null)&(owner.deviceType>=0)) owner.statusLabel.setText("Ready");
							else owner.statusLabel.setText("Not ready!");
						}
					}
					else {
						// A null read ends the watcher.
						running=false;
					}
				try {
					sleep(200);
				} catch ( Exception e ) {System.out.println(e);};
			}
			System.out.println("WQM quit");
			owner.repaint();
			// Set last so wqmStop returns only after the final repaint.
			fini = true;
		}
	}

    /**
     * Collects each line, minus CR and LF, into a 100-byte buffer, and parses it at its newline.
     * The format is fixed by the first line's first character, ':' for Intel hex or 'S' for
     * S-record; any other start returns -1. Returns one past the highest address written.
     */
    int readFile( File file, byte[] data ) throws Exception {
        final int srec=1,ihex=2,hex=3;
        int type,i;
        byte[] buffer=new byte[100];
        int baseAddress;
        int arraySize=data.length;
        int num=0,totalnum=0,temp=0,type2;
        int linenum=0;
        FileReader reader = new FileReader( file );
        type=0;
        while((temp=reader.read())!=-1) {
            if(temp=='\n') {
                // The format is chosen only once, from the first line, and then applies to all the
                // lines that follow.
                if(type==0) {
                    if(buffer[0]==':') {
                        type=ihex;
                    }
                    else if(buffer[0]=='S'){
                        type=srec;
                    }
                }
                switch(type) {
                    case srec:
						if (buffer[0] == 'S' && buffer[1] == '1') {
                            // S1 layout: the type in characters 0 and 1, the count in 2 and 3, the
                            // address in 4 to 7, the data from 8, and a two-character checksum; so
                            // (num - 10) / 2 data bytes, for example 42 characters give 16 bytes.
                            // Other S records are skipped.
                            baseAddress = (hexToInt(buffer[4],buffer[5])<<8) +
                                hexToInt(buffer[6],buffer[7]);
                            // Records starting at or past the buffer size are skipped.
                            if(baseAddress<arraySize) {
                                for(i=0;i<(num-10)/2;i++) {
                                    data[baseAddress+i]=hexToByte(buffer[8+2*i],buffer[9+2*i]);
                                }
                                // totalnum keeps the highest record end; a 16-byte record at
                                // 0x0100 sets it to 272.
                                if(baseAddress+(num-10)/2-1>=totalnum) {
                                    totalnum=baseAddress+(num-10)/2;
                                }
                            }
                        }
                        break;
                    case ihex:
                        // Intel layout: ':' then count, the address in characters 3 to 6, the
                        // record type in 7 and 8, data from 9, and a checksum; so (num - 11) / 2
                        // data bytes, for example 43 characters give 16 bytes.
                        baseAddress = (hexToInt(buffer[3],buffer[4])<<8) + hexToInt(buffer[5],buffer[6]);
                        type2=hexToByte(buffer[7],buffer[8]);
                        // Only type 00 data records are stored; every other record type is
                        // ignored.
                        if(baseAddress<arraySize && type2==0) {
                            for(i=0;i<(num-11)/2;i++) {
                                data[baseAddress+i]=hexToByte(buffer[9+2*i],buffer[10+2*i]);
                            }
                            if(baseAddress+(num-11)/2-1>=totalnum) {
                                totalnum=baseAddress+(num-11)/2;
                            }
                        }
                        break;
                    default:
                        System.out.println("Format Unknown");
                        reader.close();
                        return -1;
                }
                // The count is reset so the next line fills the buffer from the start.
                num=0;
                linenum++;
            }
            else if(temp=='\r') {
                //Ignore CR
            }
            else {
                buffer[num]=(byte)temp;
                num++;
            }
        }
        reader.close();
        return totalnum;
    }

    /**
     * Reads two hex characters, high nibble first; only digits and uppercase A to F count, and any
     * other character counts as 0. For example 'A','F' gives 10 * 16 + 15 = 175, stored as the
     * byte -81.
     */
    byte hexToByte( byte bh, byte bl) {
        byte ret;
        int th,tl;

        if(bh>='0' && bh<='9')
        {
            th=bh-48;
        }
        else if(bh>='A' && bh<='F')
        {
            th=bh-65+10;
        }
        else
        {
            th=0;
        }
        if(bl>='0' && bl<='9')
        {
            tl=bl-48;
        }
        else if(bl>='A' && bl<='F')
        {
            tl=bl-65+10;
        }
        else
        {
            tl=0;
        }
        ret=(byte)((th<<4)+tl);
        return ret;
    }

    /**
     * The same as hexToByte but returns the value as an int from 0 to 255, so it can be shifted
     * into an address.
     */
    int hexToInt( byte bh,byte bl) {
        int th,tl,ret;

        if(bh>='0' && bh<='9')
        {
            th=bh-48;
        }
        else if(bh>='A' && bh<='F')
        {
            th=bh-65+10;
        }
        else
        {
            th=0;
        }
        if(bl>='0' && bl<='9')
        {
            tl=bl-48;
        }
        else if(bl>='A' && bl<='F')
        {
            tl=bl-65+10;
        }
        else
        {
            tl=0;
        }
        ret=(th<<4)+tl;
        return ret;
    }

    /**
     * Prints the bytes as uppercase hex, 16 per line; it reads whole groups of 16, so num is
     * rounded up to a multiple of 16.
     */
    void bytesToOutput( byte[] data, int num ) {
        byte d[]=new byte[2];
        byte b;
        int i,j;

        for(i=0;i<num;i=i+16)
        {
            for(j=0;j<16;j++)
            {
                b=data[i+j];
                // The mask keeps only the high nibble even though b is sign-extended, so d[0] is 0
                // to 15.
                d[0]=(byte)((b&0xF0)>>4);
                d[1]=(byte)(b&0x0F);
                if(d[0]<10)
                {
                    d[0]=(byte)(d[0]+48);
                }
                else
                {
                    // Adding 55 maps 10 to 15 onto 'A' to 'F'.
                    d[0]=(byte)(d[0]+55);
                }
                if(d[1]<10)
                {
                    d[1]=(byte)(d[1]+48);
                }
                else
                {
                    d[1]=(byte)(d[1]+55);
                }
                System.out.print(new String(d));
            }
            System.out.print("\n");
        }
    }
}  // AvrFlasher classe
