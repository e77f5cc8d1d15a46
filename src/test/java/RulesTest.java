/*
 * Checks GameUi's fixed-point and range helpers against hand-worked values, the argument syntax of
 * its text formatting, and how keys reach menus, the sea view and KeyInput.keyMask. The key tests
 * drive the game that GameTest starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: GameUi's numbers as Ship's comments fix them, text formatting and
 * the routing of keys.
 */
public class RulesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	@Test
	public void numbersKeepTheRangesShipReliesOn() {
		assertEquals(1024, GameUi.sqrtFixed(4096));
		// wrap treats 7 as exclusive, so -1 wraps to 6. clampAngle maps -1 to 92159, the last
		// angle of a 92160 circle.
		assertEquals(6, GameUi.wrap(-1, 0, 7));
		assertEquals(92159, Ship.clampAngle(-1));
		// Tile edges are floored to multiples of 256 toward minus infinity: 700 gives 512, and -1
		// gives -256, not 0.
		assertEquals(512, GameUi.tileEdge(700));
		assertEquals(-256, GameUi.tileEdge(-1));
		assertEquals(0, GameUi.pickThreshold(Ship.hostilityThresholds, 24));
		// 69 and 70 fall on either side of a boundary in hostilityThresholds, so 70 starts band 2.
		assertEquals(1, GameUi.pickThreshold(Ship.hostilityThresholds, 69));
		assertEquals(2, GameUi.pickThreshold(Ship.hostilityThresholds, 70));
		assertEquals("007", GameUi.zeroPad(7, 3));
	}

	@Test
	public void anglesPointAsTheShipSails() {
		// heading 0 points up the screen and 23040 left
		assertEquals(0, Ship.angleOf(0, -256));
		assertEquals(23040, Ship.angleOf(-256, 0));
		assertEquals(69120, Ship.angleOf(256, 0));
		// Steps of 997 try many angles over half the range each way. Near ±46080 the angle wraps,
		// since atan2(0, -5) gives +46080, so those few are not checked.
		for (int a = -46080; a < 46080; a += 997) {
			final int x = GameUi.cosFixed(a) * 100;
			final int y = GameUi.sinFixed(a) * 100;
			assertTrue(Math.abs(GameUi.atan2(y, x) - a) < 256 || Math.abs(a) > 45800);
		}
		assertEquals(46080, GameUi.atan2(0, -5));
	}

	@Test
	public void randomPicksStayInTheirRanges() {
		for (int i = 0; i < 200; i++) {
			// In 200 tries randomExcept stays in 0..3 and skips 2. randomBetween excludes its
			// upper bound, and pickWeighted picks the only index with weight.
			final int r = GameUi.randomExcept(2, 0, 4);
			assertTrue(r >= 0 && r < 4 && r != 2);
			final int b = GameUi.randomBetween(3, 5);
			assertTrue(b == 3 || b == 4);
			assertTrue(GameUi.pickWeighted(new int[] { 0, 5, 0 }) == 1);
		}
	}

	@Test
	public void formatReadsArgumentDigitsGreedily() {
		final String[] args = new String[11];
		for (int i = 0; i < 11; i++) {
			args[i] = "a" + (i + 1);
		}
		// Digits after % are read as long as they go, so %10 is the tenth argument, a10, and %11
		// is a11. In the second case %i has no digit and stays as written.
		assertEquals("a10 (a11) a1", GameUi.formatText("%10 (%11) %1", args));
		assertEquals("%i|19|Sloop", GameUi.formatTwo("%i|%1|%2", "19", "Sloop"));
	}

	@Test
	public void menusMoveTheirSelectionAndChooseByFireOrWybierz() throws Exception {
		GameTest.startAtTitle();
		GameTest.press(GameTest.FIRE);
		// UP from the first entry wraps to the last one, id 6. A second UP and Wybierz choose
		// Pomoc, which opens the help screen (id 3).
		GameTest.press(GameTest.UP);
		assertEquals(6, GameUi.menuIds[GameUi.slotContent[GameUi.top()]][GameUi.selectedIndex()]);
		GameTest.press(GameTest.UP);
		GameTest.press(GameTest.SOFT_LEFT); // Wybierz: the selected entry, Pomoc
		assertEquals(3, GameTest.topId());
		GameTest.press(GameTest.FIRE); // no left button: FIRE does nothing here
		assertEquals(3, GameTest.topId());
		GameTest.press(GameTest.SOFT_RIGHT);
		assertEquals(1, GameTest.topId());
	}

	@Test
	public void seaKeysReachTheMapView() throws Exception {
		GameTest.newGame("Ala");
		GameTest.press(GameTest.POUND); // help page 0 as a message
		assertEquals(6, Ship.screenState);
		GameTest.press(GameTest.FIRE);
		assertEquals(2, Ship.screenState);
		GameTest.press(GameTest.SOFT_LEFT); // Morze
		assertNotEquals(0, GameTest.topId());
	}

	@Test
	public void heldKeysSetTheMaskAndReleaseClearsIt() {
		GameUi.canvas.keyPressed(GameTest.LEFT);
		// Releasing LEFT while FIRE is held leaves 16, so a release clears only its own bit. '#'
		// (35) has no game action and gives 0.
		assertEquals(4, KeyInput.keyMask);
		GameUi.canvas.keyPressed(GameTest.FIRE);
		GameUi.canvas.keyReleased(GameTest.LEFT);
		assertEquals(16, KeyInput.keyMask);
		GameUi.canvas.keyReleased(GameTest.FIRE);
		assertArrayEquals(new int[] { 0, 0 }, new int[] { KeyInput.keyMask, KeyInput.actionOf(35) });
	}
}
