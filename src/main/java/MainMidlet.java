import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
  // display attribute 表示された要素について設定します。canvasを含む
  static Display display;
  // Reference to the game's canvas
  private GameCanvas gameCanvas;

  /**
   * Initialise the game
   */
  public MainMidlet() {
    // Stored statically so other classes can reach the display without holding a reference to this
    // MIDlet.
    display = Display.getDisplay(this);
    // The canvas is built once here, so each resume through startApp shows the same game rather
    // than a new one.
    gameCanvas = new GameCanvas(this);
  }

  /**
   * Left empty: the MIDlet keeps no state of its own to save on pause.
   */
  protected void pauseApp() {}

  /**
   * Start the game, shouldn't need to touch.
   */
  protected void startApp() throws MIDletStateChangeException {
    // Runs on first start and on every resume, so the canvas is put back on screen each time.
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  /**
   * End the game.
   */
  protected void destroyApp(boolean unconditional) {
    // Called whatever the value of unconditional; the MIDlet always reports itself destroyed.
    notifyDestroyed();
  }

  
}
