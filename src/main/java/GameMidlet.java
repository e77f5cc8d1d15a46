import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas, runs its frame loop and opens the title.
 */
public final class GameMidlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			GameUi.midlet = this;
			GameUi.canvas = canvas;
			Display.getDisplay(this).setCurrent(canvas);
			synchronized (GameUi.class) {
				Ship.openMainMenuPlay();
			}
		}
		canvas.start();
	}

	protected void pauseApp() {
		canvas.stop();
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		GameUi.playMusic(-1);
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
