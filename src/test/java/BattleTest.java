/*
 * Drives the sea battle end to end through keys on the emulated canvas, reusing the MIDlet that
 * GameTest starts and its press and choose helpers. Each test calls duel to start a new game, let
 * days pass until an encounter menu appears, enter the battle and place the enemy. Then it either
 * picks a battle action through order or uses the quick menu, and checks the resulting menu id,
 * screen state or ship fields. Static game state is written inside synchronized (GameUi.class)
 * blocks, the same lock GameTest.waitFor holds while it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sea battle from an encounter at sea to each of its endings, played through the keys.
 */
public class BattleTest {

	/**
	 * The same raw key codes GameTest sends, so every test class drives the canvas alike.
	 */
	static final int FIRE = GameTest.FIRE, DOWN = GameTest.DOWN, RIGHT = GameTest.RIGHT,
			SOFT_LEFT = GameTest.SOFT_LEFT, SOFT_RIGHT = GameTest.SOFT_RIGHT;

	@BeforeClass
	public static void startGame() throws Exception {
		// GameTest.startGame launches the emulator only while GameUi.canvas is null, so test
		// classes run in one JVM share one game.
		GameTest.startGame();
	}

	/**
	 * A new game, days passing until a ship is met, into its battle; then the enemy, a ship of the
	 * type, is placed x units to the right of the player heading down, and the player's next move
	 * is set to stay.
	 */
	static void duel(int type, int x, int heading) throws InterruptedException {
		GameTest.newGame("Jan");
		GameUi.helpEnabled = false;
		// Each pass sets tickCounter to 1999, as TownTest.passDay does to end a day, and fiveTicks
		// to 4, which TownTest sets to 0 when no ship should be met. It then sleeps 150 ms for
		// frames to run, so the encounter menu (id 7) has 40 tries, about 6 s, to appear.
		for (int i = 0; i < 40 && GameTest.topId() != 7; i++) {
			synchronized (GameUi.class) {
				Ship.fiveTicks = 4;
				Ship.tickCounter = 1999;
			}
			Thread.sleep(150);
		}
		assertEquals(7, GameTest.topId());
		GameTest.press(FIRE);
		assertEquals(4, Ship.screenState);
		assertEquals(1, GameTest.topId());
		GameTest.press(FIRE);
		GameUi.helpEnabled = true;
		assertEquals(0, GameUi.battlePhase);
		// The player goes to the origin heading 0, up the screen, and the enemy is rebuilt by
		// setup. Example: duel(4, 800, 46080) puts a type 4 ship 800 units to the right, and
		// 46080, half of the 92160 circle, points it down.
		synchronized (GameUi.class) {
			GameUi.battleShip.posX = 0;
			GameUi.battleShip.posY = 0;
			GameUi.battleShip.heading = 0;
			GameUi.capturedShip.setup(x, 0, type, 4);
			GameUi.capturedShip.heading = heading;
		}
		GameTest.press(DOWN);
		GameTest.press(DOWN);
	}

	/**
	 * Opens the action menu (id 9) with the left soft key. choose then presses DOWN from the first
	 * entry, so it relies on the menu opening with its first entry selected.
	 */
	static void order(int id) {
		GameTest.press(SOFT_LEFT);
		assertEquals(9, GameTest.topId());
		GameTest.choose(id);
	}

	@Test
	public void sinkingTheEnemyIsAVictoryThatEarnsRank() throws Exception {
		duel(4, 800, 46080);
		// With hull 1 the enemy sinks at the first broadside, so entry 70 leads straight to the
		// victory screen (id 2).
		GameUi.capturedShip.hull = 1;
		final int before = Ship.experience;
		GameTest.press(FIRE); // as the left soft key, Akcja
		assertEquals(9, GameTest.topId());
		GameTest.choose(70);
		assertEquals(2, GameTest.topId());
		assertTrue(Ship.experience > before);
		// The battle ship's hull is set before the screen closes, and the last assertion shows
		// that value carried back into Ship.player.
		GameUi.battleShip.hull = 7;
		GameTest.press(FIRE);
		assertEquals(2, Ship.screenState);
		assertEquals(7, Ship.player.hull);
	}

	@Test
	public void sinkingThePlayerEndsTheGame() throws Exception {
		duel(4, 800, 46080);
		// The player's hull is 1, so the enemy's reply to entry 74 sinks the player. The saved
		// game is then gone, leaving nothing to continue.
		GameUi.battleShip.hull = 1;
		order(74);
		assertEquals(5, GameTest.topId());
		GameTest.press(FIRE);
		assertEquals(4, GameTest.topId());
		assertEquals(1, Ship.screenState);
		assertFalse(Ship.hasSavedGame());
	}

	@Test
	public void aWonBoardingSwapsShipsAndLoots() throws Exception {
		duel(4, 400, 46080);
		// An enemy crew of 0 loses the boarding. At 400 units cannonSetIndex is 0, the boarding
		// distance.
		GameUi.capturedShip.crew = 0;
		GameUi.capturedShip.randomizeCargo();
		GameUi.battleShip.cargo[0] = 5; // left in the old ship, to be looted
		order(73);
		assertEquals(3, GameTest.topId());
		GameTest.press(FIRE); // Tak: sail on in the captured ship
		assertEquals(4, GameTest.topId());
		final int taken = Ship.warehouseStockView()[0];
		// RIGHT is held until the first count of warehouseStockView passes its value at the start,
		// and SOFT_LEFT then closes the screen with the goods on board.
		GameTest.hold(RIGHT, () -> Ship.warehouseStockView()[0] > taken);
		GameTest.press(SOFT_LEFT);
		assertEquals(2, Ship.screenState);
		assertEquals(4, Ship.player.shipTypeIndex);
		assertTrue(Ship.player.cargo[0] > taken);
	}

	@Test
	public void aLostBoardingAgainstANationMeansPrison() throws Exception {
		duel(4, 400, 46080);
		GameUi.battleShip.crew = 0;
		// Nation 0 is a nation, not the pirates (4), so a lost boarding leads to prison: a year
		// passes and the player restarts in a type 0 ship.
		Ship.encounterNation = 0;
		Ship.helpShown[0] = false; // the game began with the help pages off
		final int year = Ship.year;
		order(73);
		assertEquals(6, GameTest.topId());
		GameTest.press(FIRE); // the sea's help page, and the release message over it
		assertEquals(year + 1, Ship.year);
		assertEquals(0, Ship.player.shipTypeIndex);
		assertEquals(6, Ship.screenState);
		GameTest.press(FIRE);
		assertEquals(2, Ship.screenState);
	}

	@Test
	public void surrenderToPiratesGivesANewSmallShip() throws Exception {
		duel(4, 800, 46080);
		Ship.encounterNation = 4;
		order(75);
		assertEquals(7, GameTest.topId());
		GameTest.press(FIRE);
		assertEquals(0, Ship.player.shipTypeIndex);
		assertTrue(Ship.gold <= 1000);
		TownTest.closeMessages();
		assertEquals(2, Ship.screenState);
	}

	@Test
	public void shipsThatPartOutOfRangeEndItUnresolved() throws Exception {
		// A type 8 enemy 3000 units away heading 69120, to the right and away, gives cannon row 3
		// here, the same value as the far arc ahead in the arcs test.
		duel(8, 3000, 69120);
		assertEquals(3, GameUi.cannonSetIndex());
		order(74);
		assertEquals(8, GameTest.topId());
		GameTest.press(FIRE);
		assertEquals(2, Ship.screenState);
	}

	@Test
	public void theQuickMenuResumesTheSameBattle() throws Exception {
		duel(4, 800, 46080);
		final Ship enemy = GameUi.capturedShip;
		// The quick menu opens over the battle, with its help page on the first visit, at state 5.
		// A second SOFT_RIGHT returns to state 4, and the same capturedShip object shows the
		// battle was kept and not rebuilt.
		GameTest.press(SOFT_RIGHT);
		TownTest.closeMessages();
		assertEquals(5, Ship.screenState);
		GameTest.press(SOFT_RIGHT);
		assertEquals(4, Ship.screenState);
		GameTest.press(FIRE);
		assertEquals(0, GameUi.battlePhase);
		assertSame(enemy, GameUi.capturedShip);
	}

	@Test
	public void cannonRowsFollowArcsRangeAndBoardingDistance() throws Exception {
		duel(4, 800, 46080);
		// Held under the lock so no frame moves the ships between each assignment and its check.
		// With the player at the origin heading up, side targets give rows 0 (400), 1 (800) and 2
		// (1800), and ahead targets give 4 (400) and 3 (1800).
		synchronized (GameUi.class) {
			assertEquals(1, GameUi.cannonSetIndex());
			GameUi.capturedShip.posX = 1800;
			assertEquals(2, GameUi.cannonSetIndex());
			GameUi.capturedShip.posX = 400;
			assertEquals(0, GameUi.cannonSetIndex());
			GameUi.capturedShip.posX = 0;
			GameUi.capturedShip.posY = -400;
			assertEquals(4, GameUi.cannonSetIndex());
			GameUi.capturedShip.posY = -1800;
			assertEquals(3, GameUi.cannonSetIndex());
		}
	}

	@Test
	public void broadsidesHurtLessFromAfarAndBoardingWeighsCrews() throws Exception {
		duel(4, 800, 46080);
		GameUi.battleShip.cannons = 40;
		order(70);
		// The damage is read as 120 minus the remaining hull, so the test relies on setup giving a
		// type 4 ship a hull of 120.
		final int near = 120 - GameUi.capturedShip.hull;
		synchronized (GameUi.class) {
			GameUi.capturedShip.setup(1800, 0, 4, 4);
			GameUi.capturedShip.heading = 46080;
			GameUi.battleShip.posX = 0;
			GameUi.battleShip.posY = 0;
		}
		order(70);
		final int far = 120 - GameUi.capturedShip.hull;
		assertTrue(near > far && far > 0);
		synchronized (GameUi.class) {
			GameUi.capturedShip.setup(400, 0, 4, 4);
			GameUi.battleShip.posX = 0;
			GameUi.battleShip.posY = 0;
			// With no crew and a nation enemy at boarding distance, entry 73 ends as in the prison
			// test (menu 6).
			GameUi.battleShip.crew = 0;
			Ship.encounterNation = 0;
		}
		order(73);
		assertEquals(6, GameTest.topId());
	}
}
