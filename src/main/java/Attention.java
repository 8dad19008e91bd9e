/*
 * Builds and shows a red alert dialog with one message, padded with spaces on both sides until it
 * is at least 50 characters long (a 45-character text grows to 47, 49, then 51). The len argument
 * picks the behaviour: zero adds an OK button and no timer, any other value starts a Killer thread
 * that disposes the dialog after |len| seconds, and only a negative len makes it non-modal. The OK
 * button, the close box and kill all end in dispose.
 */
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

public class Attention extends Dialog {

  Dialog thisFrame = this;
  Killer k;

  public Attention(Frame f, String s, long len) {
    // Modal for len >= 0, so show() at the end blocks the caller until the dialog is disposed.
    super(f,"Attention",len>=0);  
    setBackground(new Color(255,20,20));
    while (s.length()<50) s = (" "+s+" ");

    GridBagLayout g = new GridBagLayout();
    GridBagConstraints gc = new GridBagConstraints();	
    setLayout(g);
    Label l = new Label(s);
    gc.gridwidth =GridBagConstraints.REMAINDER;
    gc.insets = new Insets(2,5,5,5);
    g.setConstraints(l,gc);
    add(l);
    
    if (len == 0) {
      Button b = new Button("OK");
      gc.gridwidth =GridBagConstraints.REMAINDER;
      gc.anchor = GridBagConstraints.EAST;
      gc.fill = GridBagConstraints.NONE;
      gc.insets = new Insets(4,16,8,16);
      g.setConstraints(b,gc);
      add(b);
      b.addActionListener(new KillAction());
    }

    setResizable(false);
    pack();

    Dimension sbounds = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension abounds = getSize();
    // Centred across and placed 150 pixels above the one-third height mark: a 900-pixel screen and
    // a 100-pixel dialog give y = 800/3 - 150 = 116.
    setLocation((sbounds.width - abounds.width)/2,(sbounds.height - abounds.height)/3 - 150);

    /*capture the close box */
    addWindowListener(new WindowAdapter () {
	public void windowClosing(WindowEvent e) {
	  System.out.println("Close box");
	  kill();
	}
      });

    // The timer starts before show() so that it is already running while a modal show blocks.
    if (len != 0) {
      k = new Killer(Math.abs(len));
      k.start();
    }

    show();
  }

  class KillAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      thisFrame.dispose();
    }
  }

  public void kill() {
    // Interrupts the timer so it does not dispose the dialog a second time later.
    if (k != null) k.interrupt();
    thisFrame.dispose();
  }

  // Closes the dialog after d seconds
  class Killer extends Thread {
    public long d;
    public Killer(long ld) {
      super();
      d=ld;
    }

    public void run() {
      // An interrupted sleep means kill has already closed the dialog.
      try { sleep(d*1000); } catch (Exception ex) {return;}
      thisFrame.dispose();
    }
  }

}
