/*
 * Hooks Mac OS MRJ application events to an AvrFlasher: the constructor registers one MRJI handler
 * for open-document, quit and about events. Opening a document stores its parent path and file
 * name on the flasher and loads the hex file into the flasher's data, but does nothing while the
 * flasher is busy. Quit forwards to the flasher's doQuit. About shows a modal dialog with the
 * program name, a credit line, the version and a web address.
 */
import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenApplicationHandler;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJQuitHandler;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

public class Avrmrj
{

  /**
   * The flasher whose busy flag, path, file name, data, version and doQuit the handlers use.
   */
  AvrFlasher theAvrFlasher;
  boolean busy=false;
  public Avrmrj(AvrFlasher f)
  {
    theAvrFlasher=f;
    registerMRJHandlers();
        
  }

  //====================================================================
  // Method name:     registerMRJHandlers
  //
  //====================================================================

  protected void registerMRJHandlers()
  {

    // One MRJI object serves all three registered events, so the About dialog it caches lives as
    // long as this handler.
    MRJI handler = new MRJI(this);

    MRJApplicationUtils.registerOpenDocumentHandler(handler);
    MRJApplicationUtils.registerQuitHandler(handler);
    MRJApplicationUtils.registerAboutHandler(handler);

  }


  //=============================================================================
  // Class Name:     MRJI
  //
  //
  //=============================================================================

  static class  MRJI implements MRJOpenDocumentHandler, MRJQuitHandler,
                          MRJAboutHandler, MRJOpenApplicationHandler
  {


    private final Avrmrj avrmrj;
    AboutDialog aboutDialog1;

    MRJI(Avrmrj avrmrj)
    {
      this.avrmrj = avrmrj;
    }

    public void handleOpenFile(File file)
    {

     // While the frame is busy the document is ignored, so the path and name stay with the data.
     if (avrmrj.theAvrFlasher.busy) return;
     avrmrj.theAvrFlasher.thePath=file.getParent(); 
     avrmrj.theAvrFlasher.fileName=file.getName();
     System.out.println(file.getParent()+"  "+file.getName());
     // openHexFile receives the full path, and its result replaces the flasher's data.
     if (!avrmrj.theAvrFlasher.busy)   avrmrj.theAvrFlasher.data=avrmrj.theAvrFlasher.openHexFile(file.getPath());

    }

    public void handleQuit()
    {
     avrmrj.theAvrFlasher.doQuit();
    }

    public void handleAbout()
    {

    // The dialog is built on the first About request and reused after that; hiding on close keeps
    // it reusable.
    if(aboutDialog1 == null)
    {

       // Modal, with a new owner frame that is never shown, so setVisible(true) below blocks until
       // OK or the close box hides the dialog.
       aboutDialog1 = new AboutDialog(this, new Frame(), true);
    }
    aboutDialog1.setVisible(true);
    }

    public void handleOpenApplication()
    {
       System.out.println("Open App \u221a\u00dcevent");
    }


    //=============================================================================
    // Class Name:     AboutDialog
    //
    //
    //=============================================================================

    public static class AboutDialog extends Dialog
    {

       Label label1, label2, label3, label4;
       GridBagConstraints gbc;
       Button okButton;
       private final MRJI mrji;

       /**
        * f is passed to Dialog as the modal flag.
        */
       public AboutDialog(MRJI mrji, Frame parent, boolean f)
	 {
	   super(parent, f);
	   this.mrji = mrji;
	   GridBagLayout g = new GridBagLayout();
	   setLayout(g);
	   // Goes through the override below, which moves the dialog only when showing it.
	   setVisible(false);
	 setBackground(new Color(0xEFEFEF));
	 setTitle("About AVR flasher");
	 setResizable(false);

	 label1 = new Label("AVR Butterfly flasher",Label.CENTER);
	      label2 = new Label("\u00a92006 Example Institute & J. Doe ",
	                   Label.CENTER);
	      // The version is read once here, so later changes to it do not reach the label.
	      label3 = new Label("Version :"+mrji.avrmrj.theAvrFlasher.version,
	                   Label.CENTER);
	      label4 = new Label("http://www.lab.example",
	                   Label.CENTER);

	  gbc = new GridBagConstraints();
	  // Each component gets its own constraints in column 1 and rows 1 to 5, stacking the labels
	  // and the OK button from top to bottom.
	  gbc.gridx = 1;
          gbc.gridy = 1;
          gbc.fill=GridBagConstraints.NONE;
          gbc.insets=new Insets(0,0,0,0);
	  g = (GridBagLayout) this.getLayout();
          g.setConstraints(label1, gbc);
          this.add(label1);

	   gbc = new GridBagConstraints();
	    gbc.gridx = 1;
            gbc.gridy = 2;
            gbc.fill=GridBagConstraints.NONE;
            gbc.insets=new Insets(0,0,0,0);
	    g = (GridBagLayout) this.getLayout();
            g.setConstraints(label2, gbc);
            this.add(label2);

	   gbc = new GridBagConstraints();
	    gbc.gridx = 1;
            gbc.gridy = 3;
            gbc.fill=GridBagConstraints.NONE;
            gbc.insets=new Insets(0,0,0,0);
	    g = (GridBagLayout) this.getLayout();
            g.setConstraints(label3, gbc);
            this.add(label3);

	   gbc = new GridBagConstraints();
	    gbc.gridx = 1;
            gbc.gridy = 4;
            gbc.fill=GridBagConstraints.NONE;
            gbc.insets=new Insets(0,0,0,0);
	    g = (GridBagLayout) this.getLayout();
            g.setConstraints(label4, gbc);
            this.add(label4);


    okButton = new Button();
    okButton.setLabel("OK");

	   gbc = new GridBagConstraints();
	    gbc.gridx = 1;
            gbc.gridy = 5;
            gbc.fill=GridBagConstraints.NONE;
            gbc.insets=new Insets(0,0,0,0);
	    g = (GridBagLayout) this.getLayout();
            g.setConstraints(okButton, gbc);
            this.add(okButton);

	    // pack must come before showing, since setVisible centres the dialog from getSize.
	    this.pack();

//use inner class to handle button clicks
	   AboutAction lAction = new AboutAction();

	   okButton.addActionListener(lAction);

	   addWindowListener(new WindowAdapter()
	   {
	     public void windowClosing(WindowEvent e)
	     {
	     // Hides instead of disposing, so handleAbout can show the same dialog again.
	     setVisible(false);
	     }
	   } );

	 }
       //Center the dialog when seteVisible called
       public void setVisible(boolean b)
       {

         if (b == true)
	   {
	     // Centred across and one third of the way down: a 1024x768 screen and a 200x120 dialog
	     // give x = 412, y = 216.
	     Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();
	     Dimension abounds = getSize();
	     setLocation((bounds.width - abounds.width)/2,
	                             (bounds.height - abounds.height)/3);
	   }
	 super.setVisible(b) ;
       }

       class AboutAction implements ActionListener
       {
         public void actionPerformed(ActionEvent e)
           {
             okButton_Clicked(e);
 	 }
       }

       void okButton_Clicked( ActionEvent event)
       {
         setVisible(false);
       }

     }
    }
}
