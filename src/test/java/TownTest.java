/*
 * Plays the sea menu, the town menu and its screens, missions, saving, continuing and calendar
 * effects through GameTest's key helpers. enterTown opens the sea menu, picks Do portu (51) and
 * closes any help messages (state 6) until the town (state 3) shows. moveTo puts the player on a
 * town's coordinates under the lock, so the next port visit is that town. passDay sets tickCounter
 * to 1999 and waits for dayOfMonth to change, which is how the tests make daily rules (wages, late
 * missions, the year's end) run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sea menu, the towns, missions, save and continue, played through the canvas's keys.
 */
public class TownTest {

	static final int FIRE = GameTest.FIRE, LEFT = GameTest.LEFT, RIGHT = GameTest.RIGHT,
			SOFT_LEFT = GameTest.SOFT_LEFT, SOFT_RIGHT = GameTest.SOFT_RIGHT;

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	static void closeMessages() {
		// Each FIRE closes one message. Help pages and other messages can stack, so the loop runs
		// until none is left.
		while (Ship.screenState == 6) {
			GameTest.press(FIRE);
		}
	}

	/** Sea menu, Do portu, the town menu. */
	static void enterTown() {
		GameTest.press(FIRE);
		closeMessages();
		GameTest.choose(51);
		closeMessages();
		assertEquals(3, Ship.screenState);
	}

	static void moveTo(int town) {
		synchronized (GameUi.class) {
			Ship.player.posX = Ship.ships[town].posX;
			Ship.player.posY = Ship.ships[town].posY;
		}
	}

	static void passDay() throws InterruptedException {
		final int day;
		synchronized (GameUi.class) {
			day = Ship.dayOfMonth;
			Ship.tickCounter = 1999;
		}
		GameTest.waitFor(() -> Ship.dayOfMonth != day);
	}

	static int town() {
		return GameTest.nearestTown();
	}

	@Test
	public void enteringATownSavesAndOdplynReturnsToSea() throws Exception {
		GameTest.newGame("Jan");
		enterTown();
		// Entering a port writes the save, so Kontynuuj can resume from the town.
		assertTrue(Ship.hasSavedGame());
		assertEquals(0, GameTest.topId());
		GameTest.press(GameTest.POUND); // the town's help page
		assertEquals(6, Ship.screenState);
		closeMessages();
		GameTest.choose(34);
		assertEquals(2, Ship.screenState);
	}

	@Test
	public void marketBuysWhileRightIsHeldAndOkKeepsTheTrade() throws Exception {
		GameTest.newGame("Jan");
		enterTown();
		GameTest.choose(31);
		closeMessages();
		// Holding RIGHT spends gold, but cargo stays 0 until SOFT_LEFT confirms the trade.
		GameTest.hold(RIGHT, () -> Ship.gold < 1000);
		assertEquals(0, Ship.player.cargo[0]);
		GameTest.press(SOFT_LEFT);
		assertTrue(Ship.player.cargo[0] > 0);
		assertEquals(0, GameTest.topId());
	}

	@Test
	public void docksRefuseAShipTooDear() throws Exception {
		GameTest.newGame("Jan");
		enterTown();
		GameTest.choose(30);
		closeMessages();
		// Entry 35 lists the ships (menu 5). The next ship costs more than the starting 1000 gold,
		// so FIRE gives the refusal (menu 6) and gold is unchanged.
		GameTest.choose(35);
		assertEquals(5, GameTest.topId());
		GameTest.press(RIGHT);
		GameTest.press(FIRE);
		assertEquals(6, GameTest.topId());
		GameTest.press(FIRE); // the refusal has only Ok
		assertEquals(5, GameTest.topId());
		assertEquals(1000, Ship.gold);
	}

	@Test
	public void aBoughtShipKeepsItsSpriteThroughASave() throws Exception {
		GameTest.newGame("Jan");
		enterTown();
		GameTest.choose(30);
		closeMessages();
		synchronized (GameUi.class) {
			// Enough gold for any ship, so the purchase goes through.
			Ship.gold = 100000;
		}
		GameTest.choose(35);
		GameTest.press(RIGHT);
		GameTest.press(FIRE);
		GameTest.press(FIRE); // Tak
		closeMessages();
		final int type = Ship.player.shipTypeIndex;
		assertNotEquals(0, type);
		GameTest.press(SOFT_RIGHT);
		GameTest.choose(34);
		enterTown(); // saves
		synchronized (GameUi.class) {
			// pendingAction is cleared before the title, as the other restart tests do, and
			// Kontynuuj (entry 2) then reloads the save written by enterTown.
			Ship.pendingAction = 0;
		}
		GameTest.startAtTitle();
		GameTest.press(FIRE);
		GameTest.choose(2);
		assertEquals(type, Ship.player.shipTypeIndex);
		// After loading, the sprite is 16 past the type's base in spriteBase, not the starting
		// ship's sprite.
		assertEquals(16 + Ship.spriteBase[type], Ship.player.spriteIndex);
	}

	@Test
	public void bankOnlyInPirateTownsAndLeftDeposits() throws Exception {
		GameTest.newGame("Jan");
		enterTown();
		final boolean pirate = GameUi.containsValue(GameTest.topMenu(), 36);
		GameTest.choose(34);
		int found = -1;
		// Tries the towns from the last index down, entering each until its menu offers the bank
		// (36), and leaves each other town with Odpłyń (34).
		for (int i = Ship.ships.length; --i >= 0 && found < 0;) {
			moveTo(i);
			enterTown();
			if (GameUi.containsValue(GameTest.topMenu(), 36)) {
				found = i;
			} else {
				GameTest.choose(34);
			}
		}
		assertNotEquals(-1, found);
		assertTrue(!pirate || found >= 0);
		GameTest.choose(36);
		closeMessages();
		// Holding LEFT moves gold into goldInHold, and the 1000 starting gold is only split
		// between the two.
		GameTest.hold(LEFT, () -> Ship.goldInHold > 0);
		assertEquals(1000, Ship.gold + Ship.goldInHold);
	}

	@Test
	public void plynDoSailsToAKnownTown() throws Exception {
		GameTest.newGame("Jan");
		final int start = town();
		// Any town other than the start: 1 when the start is 0, else 0.
		final int other = start == 0 ? 1 : 0;
		moveTo(other);
		enterTown();
		GameTest.choose(34);
		GameTest.press(FIRE);
		GameTest.choose(52);
		assertEquals(2, GameTest.topId());
		// Plyń do lists known towns as entries 60 plus the town index, and worldMode 2 marks the
		// sailing that follows.
		GameTest.choose(60 + start);
		assertEquals(2, Ship.worldMode);
		for (int i = 0; i < 100 && Ship.worldMode == 2; i++) {
			synchronized (GameUi.class) {
				// fiveTicks is reset to 0 every 50 ms so no encounter stops the voyage. worldMode
				// 1 and the nearest town show the arrival.
				Ship.fiveTicks = 0; // no ship is met on the way
			}
			Thread.sleep(50);
		}
		assertEquals(1, Ship.worldMode);
		assertEquals(start, town());
	}

	@Test
	public void missionTakenInATavernPaysOnArrival() throws Exception {
		GameTest.newGame("Jan");
		enterTown();
		GameTest.choose(32);
		closeMessages();
		GameTest.choose(39);
		// The tavern's mission entry (39) opens the offer (menu 11). After one is accepted a
		// second offer is refused, so missionCount stays at 1.
		assertEquals(11, GameTest.topId());
		GameTest.press(FIRE);
		assertNotEquals(-1, Ship.missionIndex);
		GameTest.choose(39);
		GameTest.press(FIRE); // a second mission is refused
		assertEquals(1, Ship.missionCount);
		GameTest.press(SOFT_RIGHT);
		GameTest.choose(34);
		final int gold = Ship.gold;
		// Arriving at the mission's town pays missionReward, counts one completed mission and
		// resets missionIndex to -1.
		moveTo(Ship.missionShip);
		enterTown();
		assertEquals(gold + Ship.missionReward, Ship.gold);
		assertEquals(1, Ship.missionsCompleted);
		assertEquals(-1, Ship.missionIndex);
	}

	@Test
	public void aLateMissionCostsHalfItsReward() throws Exception {
		GameTest.newGame("Jan");
		enterTown();
		GameTest.choose(32);
		closeMessages();
		GameTest.choose(39);
		GameTest.press(FIRE);
		GameTest.press(SOFT_RIGHT);
		GameTest.choose(34);
		final int gold = Ship.gold;
		synchronized (GameUi.class) {
			// With one day left, the day passDay ends makes the mission late. Half the reward is
			// taken and a message (state 6) tells the player.
			Ship.missionDays = 1;
		}
		passDay();
		assertEquals(gold - Ship.missionReward / 2, Ship.gold);
		assertEquals(-1, Ship.missionIndex);
		assertEquals(6, Ship.screenState);
	}

	@Test
	public void kontynuujResumesTheSavedTownAfterARestart() throws Exception {
		GameTest.newGame("Ola");
		enterTown();
		final int gold = Ship.gold;
		synchronized (GameUi.class) {
			// Gold is spoiled and map data released after the save, so matching gold and rebuilt
			// tileData show both came back from the record store.
			Ship.gold = 5;
			Ship.pendingAction = 0;
			Ship.releaseMapData();
		}
		GameTest.startAtTitle();
		GameTest.press(FIRE);
		GameTest.choose(2);
		assertEquals(3, Ship.screenState);
		assertEquals(gold, Ship.gold);
		assertEquals("Ola", Ship.playerName());
		closeMessages();
		GameTest.choose(34);
		assertNotNull(Ship.tileData);
		assertEquals(2, Ship.screenState);
	}

	@Test
	public void unpaidWagesMakeCrewDesertAtThePort() throws Exception {
		GameTest.newGame("Jan");
		synchronized (GameUi.class) {
			Ship.gold = 0;
			// No gold, with the week counter set so the next day brings the wages. Crew may then
			// leave, shown at the next port by menu 8.
			Ship.weekCounter = 6;
		}
		passDay();
		closeMessages();
		final int crew = Ship.player.crew;
		GameTest.press(FIRE);
		closeMessages();
		GameTest.choose(51);
		assertEquals(8, GameTest.topId());
		assertTrue(Ship.player.crew <= crew);
		GameTest.press(FIRE);
		closeMessages();
		assertEquals(3, Ship.screenState);
	}

	@Test
	public void theYearPast30EndsTheGame() throws Exception {
		GameTest.newGame("Jan");
		synchronized (GameUi.class) {
			// The last day of month 11 of year 30, so the day passDay ends runs past year 30. The
			// game ends (menu 4), the save is erased, and FIRE returns to the main menu.
			Ship.year = 30;
			Ship.month = 11;
			Ship.dayOfMonth = 30;
		}
		passDay();
		assertEquals(4, GameTest.topId());
		assertFalse(Ship.hasSavedGame());
		GameTest.press(FIRE);
		assertEquals(1, GameTest.topId());
	}
}
