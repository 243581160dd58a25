import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: the MIDlet that the host runs. */
public final class GameMIDlet extends MIDlet {

  protected void startApp() {
    Game game = new Game();
    Display.getDisplay(this).setCurrent(game);
    // The loop runs on its own thread; keys arrive on the event thread.
    new Thread(game).start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
