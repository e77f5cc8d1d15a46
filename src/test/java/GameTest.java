/*
 * Starts the game in MicroEmulator's headless runner, with an in-memory record store and the
 * system class loader, and gives the other test classes their shared helpers. press, hold and
 * newGame call the canvas's key and command handlers directly on the test thread, while the game's
 * frames run on their own. waitFor polls a condition under synchronized (GameUi.class) until it
 * holds. topId and topMenu read the top slot's id and its menu's entry ids, which select and
 * choose use to move by DOWN presses. Every test begins from startAtTitle or newGame, because the
 * tests share one running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game started in MicroEmulator's headless runner, played through its canvas's keys.
 */
public class GameTest {

	/**
	 * Negative codes are the raw codes the canvas turns into game actions: RulesTest shows LEFT
	 * giving mask bit 4 and FIRE bit 16. POUND is the character code of '#', which has no game
	 * action.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, POUND = 35;

	@BeforeClass
	public static void startGame() throws Exception {
		// Launched at most once per JVM. The loop below then waits up to 100 × 50 ms, 5 s, for the
		// MIDlet to set GameUi.canvas.
		if (GameUi.canvas == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "GameMidlet" });
		}
		for (int i = 0; i < 100 && GameUi.canvas == null; i++) {
			Thread.sleep(50);
		}
	}

	static void press(int keyCode) {
		// Pressed and released at once, a single tap. Effects that need a held key go through hold
		// instead.
		GameUi.canvas.keyPressed(keyCode);
		GameUi.canvas.keyReleased(keyCode);
	}

	/** Holds the key down until the frames have done what the test needs. */
	static void hold(int keyCode, BooleanSupplier done) throws InterruptedException {
		GameUi.canvas.keyPressed(keyCode);
		waitFor(done);
		GameUi.canvas.keyReleased(keyCode);
	}

	/**
	 * Polls the condition between frames until it holds, and fails after five seconds: frames
	 * and MicroEmulator's display changes come late on a busy machine.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is fixed once, so polls are counted against 5 s in total and not per try.
		final long end = System.currentTimeMillis() + 5000;
		while (true) {
			synchronized (GameUi.class) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			// Reached only after a false check, so a condition that already holds passes even
			// after the deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static int topId() {
		synchronized (GameUi.class) {
			// slotValue at the top slot is the id of the screen or menu now shown, which the tests
			// compare with plain numbers.
			return GameUi.slotValue[GameUi.top()];
		}
	}

	static int[] topMenu() {
		synchronized (GameUi.class) {
			// slotContent at the top slot picks the row of menuIds, and that row holds the entry
			// ids in display order.
			return GameUi.menuIds[GameUi.slotContent[GameUi.top()]];
		}
	}

	/** Selects the entry with this id on the top menu. */
	static void select(int id) {
		final int[] ids = topMenu();
		// Linear search for the entry's position. An id that is not on the menu runs past the
		// array's end and throws. Example: ids {1, 2, 4, 6} and id 4 give index 2, so two DOWN
		// presses.
		int index = 0;
		while (ids[index] != id) {
			index++;
		}
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
	}

	/** Selects the entry with this id on the top menu and chooses it with FIRE. */
	static void choose(int id) {
		select(id);
		press(FIRE);
	}

	static Displayable current() {
		return Display.getDisplay(GameUi.midlet).getCurrent();
	}

	/** As the MIDlet does at its start. */
	static void startAtTitle() {
		synchronized (GameUi.class) {
			// Sets the state and opens the menus under the lock, so no frame sees the screen state
			// changed before the main menu is opened.
			Ship.screenState = 0;
			Ship.openMainMenuPlay();
		}
	}

	/** Title, main menu, Nowa gra, the name, the sea with its first help page closed. */
	static void newGame(String name) throws InterruptedException {
		startAtTitle();
		GameUi.helpEnabled = true;
		press(FIRE);
		choose(1);
		// The switch to the name TextBox is done by the display later, so it is awaited rather
		// than assumed.
		waitFor(() -> current() instanceof TextBox);
		final TextBox box = (TextBox) current();
		assertEquals(Ship.playerName(), box.getString());
		box.setString(name);
		// The Ok command is built here and passed straight to the canvas's command handler. The
		// next wait covers the display switching back to the canvas.
		GameUi.canvas.commandAction(new Command("Ok", Command.OK, 15), box);
		waitFor(() -> current() == GameUi.canvas);
		// State 6 is the first help page shown as a message, and FIRE closes it to the sea (state
		// 2).
		assertEquals(6, Ship.screenState);
		press(FIRE);
		assertEquals(2, Ship.screenState);
	}

	/** What the canvas paints now, as pixels. */
	static int[] screen() {
		// Paints the current frame into a 128 × 128 off-screen image. The pixels are used only to
		// compare one screen with another.
		final Image image = Image.createImage(128, 128);
		GameUi.canvas.paint(image.getGraphics());
		final int[] pixels = new int[128 * 128];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		return pixels;
	}

	static int nearestTown() {
		int best = 0;
		// Compares each town's distance with the current best and replaces it only when strictly
		// nearer, so on equal distances the town found first is kept. An empty array returns 0.
		for (int i = Ship.ships.length; --i >= 0;) {
			if (Ship.vectorLength(Ship.ships[i].posX - Ship.player.posX,
					Ship.ships[i].posY - Ship.player.posY) < Ship.vectorLength(
							Ship.ships[best].posX - Ship.player.posX,
							Ship.ships[best].posY - Ship.player.posY)) {
				best = i;
			}
		}
		return best;
	}

	@Test
	public void titleLeadsToTheMainMenuWithoutKontynuujBeforeAGame() {
		synchronized (GameUi.class) {
			// A game is saved and pendingAction cleared first, and the title must still lead to a
			// main menu without entry 2.
			Ship.saveGame();
			Ship.pendingAction = 0;
		}
		startAtTitle();
		assertEquals(0, topId());
		press(POUND);
		assertEquals(1, topId());
		assertEquals(1, Ship.screenState);
		assertFalse(GameUi.containsValue(topMenu(), 2));
	}

	@Test
	public void newGamePutsTheShipAtSeaBesideAKnownTown() throws Exception {
		newGame("Jan");
		assertEquals("Jan", Ship.playerName());
		assertEquals(1000, Ship.gold);
		final int town = nearestTown();
		assertTrue(Ship.vectorLength(Ship.ships[town].posX - Ship.player.posX,
				Ship.ships[town].posY - Ship.player.posY) < 768 * 768 >> 8);
		// FIRE at sea opens the sea menu, and it offers Do portu
		press(FIRE);
		assertEquals(13, topId()); // help page 1 on its first visit
		press(FIRE);
		assertEquals(1, topId());
		assertTrue(GameUi.containsValue(topMenu(), 51));
	}

	@Test
	public void theShipTurnsSailsAndDaysPass() throws Exception {
		newGame("Jan");
		final int x = Ship.player.posX;
		final int y = Ship.player.posY;
		final int day = Ship.dayOfMonth;
		hold(LEFT, () -> Ship.player.heading != 0);
		// Turning keeps the heading on multiples of 11520, an eighth of the 92160 circle.
		assertEquals(0, Ship.player.heading % 11520);
		waitFor(() -> (Ship.player.posX != x || Ship.player.posY != y) && Ship.dayOfMonth > day);
	}

	@Test
	public void coastsStopTheShip() throws Exception {
		newGame("Jan");
		final Ship town = Ship.ships[nearestTown()];
		final int[] seen = new int[3];
		synchronized (GameUi.class) {
			// Adds half a step, 5760, and drops to a multiple of 11520, rounding the bearing to
			// the nearest of eight headings. Example: 11000 + 5760 = 16760, then 16760 / 11520 *
			// 11520 = 11520.
			Ship.player.heading = Ship.clampAngle(Ship.angleOf(town.posX - Ship.player.posX,
					town.posY - Ship.player.posY) + 5760) / 11520 * 11520;
			seen[0] = Ship.player.posX;
			seen[1] = Ship.player.posY;
		}
		waitFor(() -> Ship.player.posX != seen[0] || Ship.player.posY != seen[1]);
		// stopped: a frame passed and the ship stayed where it was
		waitFor(() -> {
			final boolean still = Ship.player.posX == seen[0] && Ship.player.posY == seen[1]
					&& Ship.tickCounter != seen[2];
			seen[0] = Ship.player.posX;
			seen[1] = Ship.player.posY;
			seen[2] = Ship.tickCounter;
			return still;
		});
	}

	@Test
	public void quickMenuResumesAndLeadsToTheMainMenuAndBack() throws Exception {
		newGame("Jan");
		press(SOFT_RIGHT);
		// On the first visit the quick menu shows its help page (state 6) before opening at state
		// 5.
		assertEquals(6, Ship.screenState); // help page 2 on its first visit
		press(FIRE);
		assertEquals(5, Ship.screenState);
		press(SOFT_RIGHT);
		assertEquals(2, Ship.screenState);
		press(SOFT_RIGHT);
		select(10);
		press(SOFT_LEFT); // Wybierz
		assertEquals(1, Ship.screenState);
		choose(2);
		assertEquals(2, Ship.screenState);
	}

	@Test
	public void optionsTurnTheHelpPagesOffAndBack() throws Exception {
		newGame("Jan");
		press(SOFT_RIGHT);
		press(FIRE);
		choose(3);
		assertEquals(2, topId());
		press(FIRE);
		// Entry 3 opens the options (menu 2), and FIRE there switches the help pages off. The flag
		// is restored at the end because later tests share it.
		assertFalse(GameUi.helpEnabled);
		press(SOFT_RIGHT);
		assertEquals(5, Ship.screenState);
		assertEquals(0, topId());
		press(SOFT_RIGHT);
		press(FIRE);
		assertEquals(2, Ship.screenState);
		assertEquals(1, topId());
		GameUi.helpEnabled = true;
	}

	@Test
	public void helpScreenScrollsAndGoesBack() throws Exception {
		startAtTitle();
		press(FIRE);
		choose(4);
		assertEquals(3, topId());
		final int[] before = screen();
		press(DOWN);
		// Only the pixels are compared, so the test shows that DOWN repaints the help text, not by
		// how much it scrolls.
		assertFalse(Arrays.equals(before, screen()));
		press(SOFT_RIGHT);
		assertEquals(1, topId());
	}

	@Test
	public void exitAsksAndNieReturnsToTheQuickMenu() throws Exception {
		newGame("Jan");
		press(SOFT_RIGHT);
		press(FIRE);
		choose(6);
		assertEquals(5, Ship.screenState);
		assertEquals(1, topId());
		press(SOFT_RIGHT);
		assertEquals(0, topId());
		// Nie returns to the quick menu (id 0) with the exit entry still fourth.
		assertEquals(6, topMenu()[3]);
	}

	@Test
	public void theSeaViewScrollsAsTheShipSails() throws Exception {
		newGame("Jan");
		final int[] sea = screen();
		final int y = Ship.player.posY;
		waitFor(() -> Ship.player.posY != y);
		assertFalse(Arrays.equals(sea, screen()));
	}
}
