import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

	public MainApp() {
		// The canvas is static, so a second construction of the MIDlet reuses the existing canvas
		// instead of building and initialising another.
		if (GameCanvas.canvas == null) {
			GameCanvas.canvas = new GameCanvas(this);
			GameCanvas.canvas.init();
		}
	}

	public void startApp() {
		GameCanvas.display = null;
		GameCanvas.display = Display.getDisplay(this);
		GameCanvas.display.setCurrent(GameCanvas.canvas);
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.canvas.destroy();
	}

	public void pauseApp() {
		GameCanvas.pause();
	}
}
