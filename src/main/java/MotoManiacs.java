/*
 * Builds the canvas and game thread once and ties them to the MIDlet lifecycle: startApp shows the
 * canvas and starts a new game thread, while pauseApp and destroyApp end its loop, destroyApp
 * saving progress first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MotoManiacs extends MIDlet {
	static {
		System.gc();
	}

	private GameThread engine;
	private MainCanvas canvas;
	private Display display = Display.getDisplay(this);

	public MotoManiacs() {
		canvas = new MainCanvas();
		engine = new GameThread(this, canvas);
	}

	public void startApp() {
		display.setCurrent(canvas);
		engine.startThread();
	}

	public void pauseApp() {
		// Setting stopped to true ends the loop in GameThread.run.
		engine.stopped = true;
	}

	public void destroyApp(boolean unconditional) {
		GameThread.saveStatus();
		engine.stopped = true;
	}
}
