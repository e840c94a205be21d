/*
 * Creates the shared game canvas once at construction and starts the game, shows it on each start,
 * and passes pause and destroy events to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

	public MainApp() {
		if (GameCanvas.instance == null) {
			GameCanvas.instance = new GameCanvas(this);
			GameCanvas.initGame();
		}
	}

	public void startApp() {
		GameCanvas.display = null;
		GameCanvas.display = Display.getDisplay(this);
		GameCanvas.display.setCurrent(GameCanvas.instance);
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.finish();
	}

	public void pauseApp() {
		GameCanvas.pauseGame();
	}
}
