import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//CHECKSTYLE:OFF
/**
 * StartApp passes off to RegistrationCanvas, which reads the DISTRIBUTOR application property.
 */
public class Midlet extends MIDlet {

  // CHECKSTYLE:ON

  public Midlet() {}

  public void startApp() {
    Display display = Display.getDisplay(this);
    Canvas canvas = new RegistrationCanvas(this);
    // The canvas constructor has already opened the URL and called destroyApp before this line
    // runs.
    display.setCurrent(canvas);
  }

  public void pauseApp() {
    this.notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    // Ignores unconditional and always ends the MIDlet.
    this.notifyDestroyed();
  }

}
