/*
 * Opens a serial device under /dev as a pair of file streams, sets its baud rate by running a
 * helper program through bash, and exchanges text or bytes with it. Settings are kept in
 * plain-text files in the working directory: a "default" file naming the service, and a file named
 * after the service holding device, speed, socket number and terminator code. A modal AWT dialog
 * edits these settings; its listeners write straight into the fields, and cancel restores a
 * snapshot taken when the dialog opened. Files can also be extracted from the application jar, and
 * make can be run in the directory that holds a .hex file. getPrms sets the device prefixes and
 * the command directory, so device listing and opening depend on it having run.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.concurrent.FutureTask;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public  class  SerialStuff {
	/**
	 * Set by getPrms to the user.dir property plus "/", and used as the directory for the settings
	 * files and for SetBaudRate.
	 */
	String commandDirectory="";
	/**
	 * Name prefixes matched against /dev entries; getPrms replaces them on Mac OS or Linux, and
	 * other systems keep this initial entry.
	 */
	String[] thePrefix={""}; 
	String theService = null;
	String theDevicePath = "cu.modem";
	String theHexPath;
	String status = "not OK";
	String theSpeed = "19200";
	/**
	 * Name of the jar entry that is extracted as SetBaudRate; getPrms chooses it on Mac OS or
	 * Linux.
	 */
	String theBaudRateCommand = "?" ;
	FileOutputStream bout = null;
	FileInputStream bin =null;
	/**
	 * ok holds the result of the last open or dialog, while isOK is set only by the constructors.
	 */
	boolean ok;
	boolean isOK = false;
	int theSkNb = 0;
	/**
	 * Index into both stringEOL and codeEOL, which are parallel arrays, so theEOLcode and theEOL
	 * must be changed together; 1 gives CR.
	 */
	int theEOLcode = 1;
	String nameofTheApp = "AvrFlasher.jar";
	String[] speed = {"1200", "2400", "4800", "9600", "19200", "115200"};
	String[] stringEOL = {"LF", "CR", "CR/LF", "LF/CR"};
	String[] codeEOL = {"\n", "\r", "\r\n", "\n\r"};
	String	theEOL = codeEOL[theEOLcode];

/**
 * Loads the saved settings and opens the port only if they were read and the saved device is among
 * the current /dev entries; otherwise isOK stays false.
 */
public  SerialStuff( String service ){
   	if( service != null ) theService = service;
   	if( getPrms() ){
	   	String[] d = getSerialDeviceList();
		ok = false;
	   	for(int i=0; i < d.length; i++){
	   	if(theDevicePath.equals(d[i])){
	   		ok = true;
	   		break;
	   	} 
	   }
	   if(ok) isOK =  openSerial( theDevicePath,  theSpeed );
   	}	
   }
/**
 * Non-null arguments override the loaded settings. With ask set, a cancelled dialog returns before
 * opening. Settings are saved here only when the port opened without asking, since the dialog's OK
 * already saves them.
 */
public  SerialStuff( String service,  String device, String speed , boolean ask , boolean doOpen  ){
   	if( service != null ) theService = service;
   	getPrms();
   	if( device != null ) theDevicePath = device;
   	if( speed != null ) theSpeed  = speed;
   	if( ask && ! invokeSerialDialog( new Frame()  ) ) return;
   	if( doOpen ) isOK =  openSerial( theDevicePath,  theSpeed );
   	if( isOK & ! ask  ) putPrms();
   }
   /**
    * Input and output are closed in separate try blocks, so an error on the input does not stop
    * the output from being flushed and closed.
    */
   public void closeSerial() {
   	try{
    if (bin != null) bin.close();       
	}catch (Exception e){
	System.out.println("ERROR! sur :"+e.getMessage());
	}
	try{
	if (bout != null ) {
      bout.flush();
   	  bout.close();
   	}
   	bin =null;
   	bout=null;
   	}catch (Exception e){
	System.out.println("ERREUR! sur :"+e.getMessage());	
	}
	System.out.println(theService+" closed");
   }
	      public boolean openSerial( String device, String baudRate ){
	      // Any earlier streams are closed first, so bin is null when the retry check further down
	      // runs.
	      closeSerial();
	      if( device==null) device = theDevicePath;
	      if( baudRate==null) baudRate = theSpeed;
	      // A bare name is made into a path, for example "ttyUSB0" becomes "/dev/ttyUSB0".
	      device = ("/dev/") +device;
	      ok = false;
	      System.out.println(theService+" trying to open "+ device+" "+baudRate );
	      
	      try { 
   		    // If the first open throws, the code waits two seconds and opens once more; a second
   		    // failure goes to the outer catch.
   		    try{
   		     bin = new FileInputStream(device) ;
   		    }catch( Exception ee ){
   		    try{
   		    Thread.sleep(2000) ;
   		    }catch( Exception eee ){
   		    }	
   		    }
   		   if( bin ==null) bin = new FileInputStream(device) ;
   	       bout = new FileOutputStream(device); 
   	       System.out.println("bint "+bin);
   	       System.out.println("bout "+bout);
   		   try  { 
   		     try{
   		       // A SetBaudRate file already in the command directory counts as present; otherwise
   		       // the entry named by theBaudRateCommand is extracted from the jar under that name
   		       // and checked again.
   		       FileInputStream f = new FileInputStream( commandDirectory+"SetBaudRate" );  f.close();	
   		       ok = true;
   		     } catch(Exception eeee){
	  		   try{
   		 System.out.println("First run! - extracting");
					jarExtract( theBaudRateCommand, "SetBaudRate");
   		       FileInputStream f = new FileInputStream( commandDirectory+"SetBaudRate" );  f.close();	
   		       ok = true;
	  		   } catch(Exception e2){System.out.println("Extraction fail! "+e2);	  		   }  
   		   }
   		  if( ok ){
   		   // Each doShell call starts a new bash process; the helper is given the full device path
   		   // and the requested speed.
   		   doShell("cd \""+commandDirectory+"\""); 
   	           doShell("./SetBaudRate "+  device +" "+baudRate );
   		 }
   		 }catch( Exception e1){
   		         System.out.println("Caution! -"+commandDirectory+"SetBaudRate  not present - speed is 9600 bauds" );  
   		         baudRate = "9600";
   		         ok = false; 
   		 }
   	     } catch (Exception e) { 
            System.out.println("ERROR! opening :"+device+" "+e.getMessage() );
			new Attention (new Frame(), "Serial Error -  "+e.getMessage()+"!" , 3);
			ok = false;
   	   } 
   	// The status shows the ok result and the current field values, not the arguments of this call.
   	status = "Selected : "+theService + " ["+ok+"] : " + theDevicePath+" "+theSpeed  + " "+  stringEOL[theEOLcode] + " " + theSkNb;
   	 System.out.println( status);
   	 return ok;
      }
      
/**
 * Sends the bytes of the string in the platform default charset; any exception, including one from
 * a port that is not open, is printed, not thrown.
 */
public void serialWrite(   String mes  ) {
    try {  System.out.println ("->" + mes );   bout.write( mes.getBytes() ); }
    catch (Exception ex) { System.out.println (ex); }      
}
public void serialWriteln(  String mes  ) { serialWrite ( ""+ mes + theEOL ); }

/**
 * Returns null when no port is open or a read fails, "" when no bytes are waiting, and otherwise
 * exactly the bytes that available() reported, read one by one.
 */
public String read(){
	String s = null;	
	if (bin != null) {
	try {
		int i = bin.available();
		if( i > 0){
		byte[] b = new byte[i];
		for(int j=0; j < i; j++){
		  b[j] = (byte) bin.read();
		  System.out.print("["+(char) b [j]+":"+b[j]+"]");
		  if( j%80 == 0 ) System.out.println();
 		}
 		s = new String(b); 				
		}else
		s = "";
	} catch (Exception ex) { System.out.println(ex); }
	}
	return s;
} 		
 /**
  * Polls every 500000/baud milliseconds, for example 26 ms at 19200 or 4 ms at 115200. Silence
  * adds to tdep and any data resets it. The text is returned as soon as it ends with theEOL; after
  * timeout ms of silence the partial text is returned, or null if nothing arrived.
  */
 public String waitString( int timeout ) {
 String fini = theEOL;
 int timeSlice = 500000/Integer.parseInt(theSpeed);
 String  mes = "" ;
 String r = "";
 int tdep = 0;
do{ 
try{Thread.sleep(timeSlice); 
}catch(Exception eee ){}
 r = read();
 // A null read means no open port, and is passed straight back.
 if( r == null)return r;
 if (r.length() > 0) {
 mes = mes + r;  tdep = 0;
 if( (fini != null) && mes.endsWith( fini )) return mes; 
}else{
 tdep = tdep + timeSlice;	
	}
 }while ( tdep < timeout );
 if( mes.length() >  0 )return mes;else
 return null;
}
 /**
  * Polls every 5000000/baud milliseconds, for example 260 ms at 19200. Returns the array only when
  * size bytes have arrived; a timeout or an exception returns null and drops the bytes already
  * read.
  */
 public int[] waitBytes( int size, int timeout ) {
 int  timeSlice = 5000000/Integer.parseInt(theSpeed);
 int  b[];
 int i=0, n=0, tdep=0;
 b = new int[size] ;
try{
do{ 
	try{Thread.sleep(timeSlice); 
	}catch(Exception eee ){}
 i = bin.available();
 // Caps each read at the free space, for example size 10, n 7 and 5 waiting gives i = 3, so b
 // never overflows.
 if( (n + i) > size )i=(size-n);
 for(int j=n; j < n+i; j++) {b[j] = bin.read();  }
 n =n+i;
 if( n >= size ) return b; 
 if(i == 0 )tdep=tdep+timeSlice;  else  tdep=0; 
 }while(tdep < timeout);
}catch(Exception e){ System.out.println(e);
}
 return null;
 }

  /**
   * The dialog is modal, so its constructor returns only after OK or cancel has set ok.
   */
  public boolean invokeSerialDialog( Frame f  ){
   		new SerialDialogue ( this, f, this );
  	status = "Selected : "+theService + " ["+ok+"] : " + theDevicePath+" "+theSpeed  + " "+  stringEOL[theEOLcode] + " " + theSkNb;
   	 System.out.println( status);
   		return ok;
  }
   /**
    * One radio checkbox per device found, with the current device preselected; choosing one
    * changes theDevicePath at once, which cancel undoes.
    */
   public Panel deviceSelectPanel(){
   	String[] devPath = getSerialDeviceList();
   	Panel p = new Panel( new GridLayout(devPath.length, 1 ));
   	Checkbox c;
   	CheckboxGroup r = new CheckboxGroup();
   	for(int i=0; i < devPath.length; i++){
   		p.add( c = new Checkbox( devPath[i], r, devPath[i].equals (theDevicePath) ));
   		c.addItemListener(  new SelectSerial( devPath[i] ) );
   	 }
   	 return p;
   }
   /**
    * Same layout as the device panel, for the fixed speed list; a choice sets theSpeed at once.
    */
   public Panel baudSelectPanel(){
   	Panel p = new Panel( new GridLayout(speed.length, 1 ));
   	Checkbox c;
   	CheckboxGroup r = new CheckboxGroup();
   	for(int i=0; i < speed.length; i++){
   		p.add( c = new Checkbox( speed[i], r, speed[i].equals (theSpeed) ));
   		c.addItemListener(  new SelectSpeed( speed[i] ) );
   	 }
   	 return p;
   }
public class SelectSerial implements ItemListener{
	String devString ;
	public SelectSerial(String s){ devString = s; }
    public void itemStateChanged(ItemEvent e) {
     theDevicePath  = devString;
    }
}
public class SelectSpeed implements ItemListener{
	String s; 
	public SelectSpeed(String a){s = a;}
    public void itemStateChanged(ItemEvent e) {
     theSpeed  = s;
    }
}
 /**
  * Selects the entry whose code matches theEOL and sets theEOLcode to match it.
  */
 public Choice eolSelectChoice(){
 	Choice c = new Choice();
   	for(int i=0; i < stringEOL.length; i++){
   		c.addItem(  stringEOL[i]);
   		if( theEOL.equals (  codeEOL[i]  ) ){ c.select(i);theEOLcode = i; }
   	 }
   	 c.addItemListener( new SelectEOL() );
      return c;
}
/**
 * Turns the chosen label back into its index and updates both the code and the terminator string.
 */
public class SelectEOL implements ItemListener{
    public void itemStateChanged(ItemEvent e) {	
   	 	for(int i=0; i < stringEOL.length; i++){ if( e.getItem().equals (  stringEOL[i]  ) ){
   	 		theEOLcode = i; theEOL = codeEOL[i];break;}
   	 }
 }
}   	

   /**
    * A static nested class, so it reaches the settings through owner; the old values are copied in
    * the constructor before any widget can change them.
    */
   static public class SerialDialogue extends Dialog{
   Frame f;
   int nb;
   class OKAction  implements ActionListener {
   		public void actionPerformed( ActionEvent event ){
   			 // Socket number text that is not a number leaves the previous value, and the error is
   			 // printed; putPrms then saves all the settings.
   			 try{ owner.theSkNb = Integer.parseInt(sk.getText());}catch(Exception e){System.out.println(e);}
   			owner.putPrms();
   			owner.ok = true;
   			dispose();
   		}
   } 
   class CancelAction  implements ActionListener{
   		public void actionPerformed(ActionEvent event) { cancel(); }
   } 
   
   // Restores the settings that were active when the dialog was opened
   public void cancel(){
   	owner.theSpeed = theSpeedOld;
   	owner.theDevicePath = theDevicePathOld;
   	owner.theEOL = theEOLOld;
   	owner.theEOLcode = theEOLcodeOld;
   	owner.theSkNb = theSkNbOld;
   	owner.ok =   false ;
   	dispose();
   }
   
   /**
    * Only the grid cell is set; every other constraint keeps its default value.
    */
   public GridBagConstraints gc( int x, int y ){
   	GridBagConstraints constraints = new GridBagConstraints();
   	constraints.gridx = x;
   	constraints.gridy = y;
   	return constraints;
   }
   
   SerialStuff owner;
   String theSpeedOld;
    String theDevicePathOld;
     String theEOLOld;
   int theSkNbOld;
   int theEOLcodeOld;
   TextField sk;
   /**
    * invokeSerialDialog passes the same object as owner and serial: the panels are built from
    * serial, and the values are restored into owner.
    */
   public SerialDialogue  ( SerialStuff owner, Frame f , SerialStuff serial ) {  
    super( f, "\"" +owner.theService +"\" serial link prms" , true );  
    this.owner = owner;  
    theSpeedOld = this. owner. theSpeed ;
    theDevicePathOld = this. owner. theDevicePath ;
     theEOLOld = this. owner. theEOL ;
     theEOLcodeOld = this. owner. theEOLcode ;
 	theSkNbOld = this. owner. theSkNb ;
   setBackground( new Color( 196, 160, 160 ) );
    setResizable( false );  
   GridBagLayout g = new GridBagLayout();
   setLayout(g);
   add( new Label( "---  Device   --- " ),gc(0, 0));
   add( new Label( " --- Baud rate ---" ),gc(1, 0));
   add( serial.deviceSelectPanel(),gc(0, 1));
   add( serial.baudSelectPanel(),gc(1, 1));
   add( new Label( "Terminator" ),gc(0, 2));
   add( serial.eolSelectChoice(),gc(0, 3));
   add( new Label( "Socket nb." ),gc(1, 2));
   sk = new TextField( 6 );
   sk.setText( ""+owner.theSkNb);
   add(sk,gc(1, 3));
   
    Button c = new Button( "Cancel" );  add(c,gc(0, 4));     
   c.addActionListener(new CancelAction());
    Button b = new Button( "OK" );  add(b,gc(1, 4));
    b.addActionListener(new OKAction());
pack();
Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();  
Dimension abounds = getSize();  
// Centred across the screen and placed one third of the way down.
setLocation( ( bounds.width -  abounds.width ) / 2, ( bounds.height -  abounds.height ) / 3);   
// Closing the window is handled like Cancel.
addWindowListener(new WindowAdapter(){  
public void windowClosing(WindowEvent e)  {  
 cancel();  
}  
});  

show();
}
}


/**
 * Each file is written in its own try block. The service file holds four lines, in the same order
 * that getPrms reads them.
 */
public void putPrms(){
try{	   
    PrintStream dout = new PrintStream(new FileOutputStream(commandDirectory+"default")); 
    dout.println( theService  );
    dout.flush();
	dout.close();
	}catch (Exception e){ System.out.println("ERROR Saving prms for default : "+e);} 
try{	   
    PrintStream dout = new PrintStream(new FileOutputStream(commandDirectory+ theService  )); 
    dout.println( theDevicePath  );
    dout.println( theSpeed  );
    dout.println( theSkNb    );
    dout.println(  theEOLcode );
    dout.flush();
	dout.close();
	}catch (Exception e){ System.out.println("ERROR Saving prms for "+theService +" : "+e);} 
	}
	
/**
 * The service name is taken from the "default" file only when none was given, and "data" is used
 * if that fails too. Returns true only if all four lines were read. A missing file, a non-numeric
 * line, or a terminator code outside 0–3 gives false, and fields read before the failure keep
 * their new values.
 */
public boolean  getPrms(  ){	
	String OStype = System.getProperty("os.name");
	commandDirectory = System.getProperty("user.dir");
	System.out.print("OS= "+OStype);
	if( OStype.startsWith("Mac OS") ){
	System.out.print(" ; Version mrj= "+System.getProperty("mrj.version"));
   	thePrefix[0] = "cu.";
   	theBaudRateCommand =  "SBR_osX";
   	}
   if( OStype.startsWith("Linux") ){
   	// On Linux the two prefixes are scanned in this order, so ttyUSB devices are listed before
   	// ttyS devices.
   	thePrefix = new String[2]; thePrefix[0] = "ttyUSB";thePrefix[1] = "ttyS";
	theBaudRateCommand =  "SBR_Int";
   }
   // The slash is added last, so every path built later is this directory followed by a name.
   commandDirectory = commandDirectory+"/";
   System.out.println("\nCommand dir.= "+commandDirectory);
   System.out.println("Prefix = "+ thePrefix[0] );
  if (theService == null) {
try{
  BufferedReader din = new BufferedReader(new FileReader(commandDirectory+"default"));  
  theService  = din.readLine();
  din.close();
  }catch (Exception e) {  System.out.println("ERROR Reading prms for "+theService +" :"+e);}  
  }
  if(theService == null) theService = "data";
try{
  BufferedReader din = new BufferedReader(new FileReader(commandDirectory+theService  ));  
  theDevicePath = din.readLine();
  theSpeed  = din.readLine();
  theSkNb  = Integer.parseInt( din.readLine() );
  theEOLcode  = Integer.parseInt( din.readLine() );
  theEOL = codeEOL[theEOLcode];
  din.close();
 return true;
  }catch (Exception e) {  System.out.println("ERROR Reading prms for "+theService +" :"+e);
  return false;
  }  
 }

/**
 * Opens AvrFlasher.jar in the working directory and returns the bytes of the first entry with
 * exactly this name; returns null if there is no such entry or an error occurs.
 */
public byte[] jarGet(  String nameFrom  ) {
	    try {
		String jarPath = System.getProperty("user.dir")+System.getProperty("file.separator");
		JarInputStream jin = new JarInputStream(  new FileInputStream( jarPath+nameofTheApp  ) );
		JarEntry jat;
		while( true ) 	{
			if( (jat = jin.getNextJarEntry()) == null ) break;
			if( jat.getName().equals( nameFrom ) ) {
				System.out.print("JAR get "+jat.getName()+" ["+jat.getSize()+"] " );
				// The entry is read to its end, as a single read may give only part of it.
				byte[] data = jin.readAllBytes();
				jin.close();
				System.out.println ("ok");
				return data;
			}
		}	
		jin.close();
		}catch( Exception e ){
		System.out.println ("fail");
		}
		return null;
		}

 	/**
 	 * Unlike jarGet, the scan goes on after a match, so every entry with this name is written to
 	 * the same file. Each written file is made owner-only executable with chmod 700.
 	 */
 	public void jarExtract( String nameFrom, String nameTo  ) {
	    try {
		String jarPath = System.getProperty("user.dir")+System.getProperty("file.separator");
		JarInputStream jin = new JarInputStream(  new FileInputStream( jarPath+nameofTheApp  ) );
		JarEntry jat;
		while( true ) 	{
			if( (jat = jin.getNextJarEntry()) == null ) break;
			if( jat.getName().equals( nameFrom ) ) {
				System.out.print(jat.getName()+" ["+jat.getSize()+"] " );
				byte[] b = jin.readAllBytes();
   				DataOutputStream dout = new DataOutputStream(new FileOutputStream( jarPath+nameTo    )); 
   				dout.write(b);
   				dout.close();
				System.out.println("Extracted in "+nameTo );
				doShell("chmod 700 \""+ jarPath+nameTo+"\"" );
			}
		}	
		jin.close();
		}catch( Exception e ){
		System.out.println ("\nfail"+ e);
		}
		}

  /**
   * Counts the regular files in theHexPath whose names end in .hex, and returns the first one only
   * when there is exactly one. No match, several matches, or no theHexPath set gives null together
   * with a notice.
   */
  public String getHexFilename () {
  	String theFile = null;
  	int n = 0;
    if (theHexPath != null) {
	  File dir = new File(theHexPath);
	  String[] files = dir.list( new DirHFilter() );
	  for(int i = 0; i < files.length; i++){
	  if(files[i].endsWith(".hex")){
	  System.out.println("Hex file found : "+files[i]);
	  if (theFile == null) theFile = files[i];
	  n++;
     	} 		
	 }
	 }
	if (n == 0 ) new Attention (new Frame(), "No .hex file in that working dir.!" , -3);  
	if (n > 1 ) { theFile = null; new Attention (new Frame(), "Caution : Multiple .hex files in that working dir.! - Choice manual OPEN" , -6); }  	 
	  return   theFile;
  }
class DirHFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
		return new File(dir,name).isFile();
		}
}

   /**
    * If no working directory is set yet, the user picks a file and its directory is used;
    * cancelling returns false. A null mes only sets the directory. Otherwise make runs there, and
    * the result is true only when no stderr line contains "Error"; the exit status is not read.
    */
   public boolean  doMake(  String mes, LogFrame logFrame) {
   int errorNb = 0;
 try{
      if (theHexPath== null) {
        FileDialog d = new FileDialog( new Frame(), "Choice a file of the working direc.");
		d.setFile("*.*");
        d.setFilenameFilter( null );
	    d.show();
	    String fileNAME = d.getFile();
	    if (fileNAME  == null) return false;
        theHexPath = d.getDirectory();
        System.out.println("Trying to load : "+ theHexPath+fileNAME); 
      } 
  System.out.println("Working dir : "+ theHexPath);
    if( mes == null) return true;
    if (logFrame != null) {logFrame.clearText(); logFrame.setTitle("make "+mes ); logFrame.addText(  "Working dir : "+theHexPath);}
    // make gets the PATH it was started with, plus /usr/local/bin, so its commands are found.
    String[] envp = {"PATH="+System.getenv("PATH")+":/usr/local/bin"};
    Process make_proc =  Runtime.getRuntime().exec( "make "+mes, envp, new File( theHexPath ));
    DataInputStream make_in = new DataInputStream( make_proc.getInputStream() );
    // Standard error is gathered on its own thread, so make never stops on a full error pipe.
    FutureTask<byte[]> make_err = new FutureTask<byte[]>( make_proc.getErrorStream()::readAllBytes );
    new Thread( make_err ).start();
    String make_str;
    // Standard output is read to its end first, and each line is copied to the console and the
    // log.
    while ( ( make_str = make_in.readLine()) != null){
    System.out.println (make_str);
    if (logFrame != null) logFrame.addText(  make_str );
	}
    // get() blocks until the stderr thread has read to the end of that stream.
    DataInputStream make_er = new DataInputStream( new ByteArrayInputStream( make_err.get() ) );
	 while ( ( make_str = make_er.readLine()) != null){
     System.out.println ("ERROR:"+ make_str);
     if(make_str.indexOf("Error") >=0 ) errorNb++;
     if (logFrame != null) logFrame.addText(  "ERROR : "+make_str );
	}
      
} catch (Exception  e1 ){ System.err.println(e1); 
 return false;
}	
return errorNb==0;
}	
   /**
    * The command is written to a new bash process, and its stdin is closed so bash exits after
    * running it; its output is not read.
    */
   public void  doShell(  String command ){
    try { 	
	Process proc = Runtime.getRuntime().exec("/bin/bash"  );
    DataOutputStream dos = new DataOutputStream( proc.getOutputStream() ) ;
    dos.writeBytes( command+'\n'+'\r');
    dos.flush();
    dos.close();
    // The command has ended before the caller goes on.
    proc.waitFor();
    System.out.println("SHELL : "+command );
    }catch (Exception ex) {System.out.println (ex);}           
}

 /**
  * Collects matching /dev names, starting from the list given by an earlier scan, so the results
  * for several prefixes add up in one array.
  */
 class DirScan {
   private int n = 0;
   String[] serialName = new String[0];
   /**
    * The array grows by exactly one slot per name, so get() returns no empty entries.
    */
   void addName( String n ){ 
	  	String[] buf =  new String[serialName.length+1];
		for(int i=0; i < serialName.length; i++) buf[i] =  serialName[i];
		buf[serialName.length] = n;
    	serialName = buf;
    } 
  public String[] get(){return serialName;}

  DirScan( String[] list, String name, String prefix  ){
  if( list !=null) serialName = list;
	File dir = new File( name );
	String[] files = dir.list( new FileFilter() );
	// A null listing means /dev could not be read; the list given in is then returned unchanged.
	if (files == null ) { new Attention (new Frame(), "You have no right to reach /dev  Use sudo!" , 4); return;}
	for(int i = 0; i < files.length; i++){
		// For the ttyS prefix, names longer than five characters are skipped, so "ttyS4" is kept
		// and "ttyS10" is not; other prefixes keep every match.
		if(files[i].startsWith(prefix, 0) & ! ( prefix.equals("ttyS") & (files[i].length() >5 ) ) ) addName( files[i] );
	  }   
	  }
	  
	class DirFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
		return new File(dir,name).isDirectory();
		}
	}
	/**
	 * Accepts every entry that is not a regular file, so device nodes and directories pass.
	 */
	class FileFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
		return new File(dir,name).isFile() ? false:true;
		}
	}

   }//DirScan
   
/**
 * Runs one scan per prefix, each starting from the previous result, and returns bare names without
 * "/dev/".
 */
public String[] getSerialDeviceList(){
 String folder ="/dev";
 String[] theList = null;
 for(int i=0; i < thePrefix.length; i++){  theList = new DirScan( theList, folder, thePrefix[i]  ).get(); }
 return theList;
}
}
