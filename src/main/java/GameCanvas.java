import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen Canvas and its frame loop: 83 ms a frame. Keys, frames and painting take
 * turns on GameUi.class, so the game's state is touched by one thread at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/** The frame loop's thread; a loop whose thread is no longer this one ends. */
	private volatile Thread loop;

	public GameCanvas() {
		setFullScreenMode(true);
		KeyInput.canvas = this;
	}

	final void start() {
		loop = new Thread(this);
		loop.start();
	}

	final void stop() {
		loop = null;
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			final long start = System.currentTimeMillis();
			synchronized (GameUi.class) {
				GameUi.update();
			}
			repaint();
			serviceRepaints();
			final long rest = 83 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(rest, 1));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (GameUi.class) {
			GameUi.draw(g);
		}
	}

	protected void keyPressed(int keyCode) {
		synchronized (GameUi.class) {
			KeyInput.keyMask |= KeyInput.actionOf(keyCode);
			GameUi.keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (GameUi.class) {
			KeyInput.keyMask &= ~KeyInput.actionOf(keyCode);
			GameUi.keyReleased(keyCode);
		}
	}

	/**
	 * The name entry's commands carry their action as the priority.
	 */
	public void commandAction(Command c, Displayable d) {
		synchronized (GameUi.class) {
			Ship.onSeaAction(c.getPriority());
		}
	}
}
