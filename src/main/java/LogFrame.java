/*
 * Shows a 300x450 log window placed 20 pixels from the bottom-right corner of the screen, visible
 * as soon as it is built, with text in 12-point Courier. addText appends each string plus the
 * platform line separator, and clearText empties the area. myShow and myHide toggle the window,
 * and the close box also only hides it.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class LogFrame extends Frame{

  // The end-of-line sequence differs between platforms (Windows, Mac)
  String EOL=System.getProperty("line.separator");	

  TextArea t;
  
  private Font font = new Font("courier", Font.PLAIN, 12);
	
  public LogFrame(Frame f){
    super();
    setSize(300,450);
    Dimension sbounds = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension abounds = getSize();
    setLocation(sbounds.width-abounds.width-20,sbounds.height-abounds.height-20);
    t =new TextArea(10,20);
    t.setFont(font);

    add(t);
    setVisible(true);
  
    addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
	setVisible(false);
      }
    }); 
    System.out.println("Opening log 2");
  }


  public void addText(String s){
    
    t.append(s+EOL);
  }

  public void clearText(){
    t.setText("");
  }

  public void myShow(){
    setVisible(true);
  }

  public void myHide(){
    setVisible(false);
  }
}
