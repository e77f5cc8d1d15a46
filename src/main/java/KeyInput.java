import javax.microedition.lcdui.Canvas;

/**
 * Game-action bits of the keys: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16. keyMask holds the bits of
 * the keys held now; the canvas sets and clears them.
 */
public final class KeyInput {

	public static int keyMask;
	static Canvas canvas;

	/**
	 * The game action of a raw key code as one bit. Example: the LEFT arrow gives 4, '#' gives 0.
	 */
	public static final int actionOf(int keyCode) {
		int action;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		if (action == Canvas.UP) {
			return 1;
		} else if (action == Canvas.DOWN) {
			return 2;
		} else if (action == Canvas.LEFT) {
			return 4;
		} else if (action == Canvas.RIGHT) {
			return 8;
		} else if (action == Canvas.FIRE) {
			return 16;
		}
		return 0;
	}
}
