/*
 * Runs a sea-trading game from one class. Static fields hold the career, calendar, map, camera and
 * screen state. Ship instances serve both as sailable vessels (hull, crew, cannons, cargo,
 * upgrades) and as the entries of ships, which act as ports with a market, tavern, shipyard and
 * mission offer. onKeyPressed and onKeyReleased dispatch on screenState, then on the dialog slot
 * and action id given when the dialog was built. Each sea frame steers the player and advances a
 * calendar whose daily, weekly and five-day steps drive voyages, missions, wages, markets and
 * encounters. Entering or leaving a port saves the game to the record store "GameStore".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Instances are created with new Ship() and filled either by setup, as a sailable vessel, or by
 * loadShip, as a port record from resource 24. Both uses share one set of fields, so most fields
 * of one use are left unassigned in the other.
 */
public final class Ship {

	/**
	 * Position in 8.8 fixed point tile units, where 256 is one tile. toMapX/toMapY turn it into
	 * pixels at 12 pixels per tile, so posX 512 lies in the third column (512 >> 8 = 2) at pixel
	 * 24.
	 */
	public int posX;
	public int posY;
	/**
	 * Frame set index passed to GameUi.loadFrameSet; setup and readShipState set it to 16 plus the
	 * spriteBase of the ship type.
	 */
	public int spriteIndex;
	private static int lookAtY;
	/**
	 * Point the camera centres on, in position units; updateCamera derives cameraX/cameraY from
	 * it.
	 */
	private static int lookAtX;
	/**
	 * cameraX/cameraY are the pixel offset of the 128 × 112 view's top-left corner, clamped to the
	 * map. cameraScaleX/cameraScaleY turn the view centre back into position units for
	 * visibleOnMap. Example: cameraX 100 gives (100 + 64) × 256 / 12 = 3498.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraScaleX;
	public static int cameraScaleY;
	/**
	 * Labels for the attack choices, indexed by action id minus 70; the ids 70..75 come from
	 * cannonTypeIds.
	 */
	public static final String[]
	cannonNames = {
		"Zwyk\u0142e kule",
		"Kartacz",
		"Chain",
		"Aborda\u017c",
		"Nic nie r\u00f3b",
		"Kapitulacja"
	};
	/**
	 * Per ship class from GameUi.cannonSetIndex, the action ids offered in the cannon menu. Id 72
	 * needs upgrade flag 1 and id 71 needs upgrade flag 2; openCannonMenu drops them when the flag
	 * is not set.
	 */
	public static final int[][]
	cannonTypeIds = {
		{ 70, 71, 72, 73, 74, 75 },
		{ 70, 71, 72, 74, 75 },
		{ 70, 74, 75 },
		{ 74, 75 },
		{ 73, 74, 75 }
	};
	/**
	 * Town menu labels, parallel to tradeMenuIds. showTradeMenu drops id 36, the bank, unless the
	 * port's nation is 4, and keeps the others in order.
	 */
	private static final String[]
	tradeMenuLabels = {
		"Targ",
		"Doki",
		"Tawerna",
		"Bank",
		"Status",
		"Odp\u0142y\u0144"
	};
	/**
	 * Action ids handled by onTownKey under slot 0: 31 market, 30 docks, 32 tavern, 36 bank, 33
	 * status, 34 leave port.
	 */
	private static final int[]
	tradeMenuIds = {
		31, 30, 32, 36, 33, 34
	};
	/**
	 * Docks labels, parallel to dockMenuIds. Entries are copied from the front, so showDockMenu
	 * drops only the last one (36, upgrade) when the port's upgradeKind is 3.
	 */
	private static final String[]
	dockMenuLabels = {
		"Kup",
		"Napraw",
		"Ulepsz"
	};
	private static final int[]
	dockMenuIds = {
		35, 37, 36
	};
	private static final String[]
	recruitMenuLabels = {
		"Rekrutuj",
		"Misja",
		"Plotki"
	};
	/**
	 * Tavern ids handled by onTownKey under slot 2: 38 recruit, 39 mission, 40 rumours.
	 */
	private static final int[]
	recruitMenuIds = {
		38, 39, 40
	};
	/**
	 * Handles returned by GameUi.menuSelection for the open menus. shipChoice indexes shipChoices,
	 * the ship types the current shipyard offers, and shipTextHandle is the text block
	 * showShipChoice rewrites on every left/right step.
	 */
	private static int tradeSelection;
	private static int dockSelection;
	private static int shipChoice;
	private static int[] shipChoices;
	private static int shipTextHandle;
	/**
	 * Sea menu labels, parallel to portMenuIds (51 enter port, 52 sail to, 33 status).
	 * showSeaPortMenu keeps only the last count entries, so removed entries always come off the
	 * front.
	 */
	private static final String[]
	portMenuLabels = {
		"Do portu",
		"P\u0142y\u0144 do",
		"Status"
	};
	private static final int[]
	portMenuIds = {
		51, 52, 33
	};
	private static final String[]
	statusMenuLabels = {
		"Pirat",
		"\u0141adownia",
		"Misja"
	};
	private static final int[]
	statusMenuIds = {
		54, 55, 56
	};
	/**
	 * Slot of the map view built by openSeaHud.
	 */
	private static int seaDialogId;
	private static int seaSelection;
	private static int sailToSelection;
	private static int statusSelection;
	/**
	 * sailToDialogId and sailDays belong to the sail-to menu: sailDays[i] is the trip length in
	 * days of menu entry i, read by showSailDays.
	 */
	private static int sailToDialogId;
	private static int[] sailDays;
	/**
	 * Quick menu labels, parallel to quickMenuIds, whose ids 10, 3, 4 and 6 onQuickMenuKey maps to
	 * main menu, options, help and exit.
	 */
	private static final String[]
	quickMenuLabels = {
		"Menu g\u0142\u00f3wne",
		"Opcje",
		"Pomoc",
		"Wyj\u015bcie"
	};
	private static final int[]
	quickMenuIds = {
		10, 3, 4, 6
	};
	private static int quickDialogId;
	/**
	 * screenState selects the key handler: 0 only while saveGame writes, 1 menus, 2 sea, 3 town, 4
	 * battle, 5 quick menu, 6 a message waiting for a key. savedScreenState is the state a message
	 * returns to, pendingAction the screen the quick menu was opened over, lastMenuState the state
	 * help or options return to, and returnState the screen the status menu came from.
	 */
	public static int
	screenState,
	savedScreenState,
	pendingAction,
	lastMenuState,
	returnState;
	/**
	 * Labels and actions of the two soft keys drawn by drawHud, index 0 on the left and 1 on the
	 * right; an action of -1 makes selectSlot skip the key.
	 */
	private static String[] messageTexts = new String[2];
	private static int[] messageActions = new int[2];
	/**
	 * Tavern sayings; randomTip returns one when a port's taskKind is 2.
	 */
	private static final String[] tavernTips = {
		"Takiego pirata jak Ty, to Rudobrody ze\u017cre na \u015bniadanie.",
		"Pono\u0107 na po\u0142udniu mo\u017cna si\u0119 nieco ob\u0142owi\u0107, ale co lepsze zgarn\u0105\u0142 ju\u017c Cortez i jego zgraja. Ca\u0142e miasta ze z\u0142ota!",
		"Prawdziwy pirat musi mie\u0107 papug\u0119, jak jej nie ma to powinien sobie z\u0142owi\u0107. Pe\u0142no tego \u015bcierwa wsz\u0119dzie.",
		"Jedn\u0105 z wielu zalet rumu jest to, \u017ce pomaga prze\u017cy\u0107 utrat\u0119 statku. Szczeg\u00f3lnie swojego.",
		"Hak mocowany zamiast d\u0142oni jest strasznie niepraktyczny bo nagrzewa si\u0119 za mocno w s\u0142o\u0144cu.",
		"Podobno broda Rudobrodego nie jest wcale ruda ale nie ma na to \u017cywych \u015bwiadk\u00f3w.",
		"Lenistwo jest wtedy, jak p\u0142yn\u0105c na raf\u0119 trzymasz ster nogami, bo r\u0119ce zaj\u0119te s\u0105 przez rum.",
		"Piractwo powinno by\u0107 legalne, by\u0142yby co prawda podatki ale straty w ludziach mo\u017cna by wrzuci\u0107 w koszty.",
		"Trudno stwierdzi\u0107 od czego boli \u0142eb - od rumu czy od rzekomej bijatyki poprzedniego wieczora.",
		"Gigantyczne o\u015bmiornice to stworzenia, kt\u00f3rymi straszy si\u0119 m\u0142odych \u017ceby nie zostawali piratami. Po co komu konkurencja.",
		"Armata to naturalne przed\u0142u\u017cenie pirackiej m\u0119sko\u015bci, niewypa\u0142\u00f3w nie wypada komentowa\u0107.",
		"Czy masz dobr\u0105 karm\u0119 dla swojej papugi? Je\u015bli nie, to przyjd\u017a pod 'Kulawego Sternika' mamy najlepsze ceny na rynku.",
		"P\u0142ywaj\u0105c po morzach zawsze przychodzi ochota by zej\u015b\u0107 na chwil\u0119 na l\u0105d. Na szcz\u0119\u015bcie szybko mija.",
		"W tym lokalu klient\u00f3w bez mrocznej przesz\u0142o\u015bci nie obs\u0142ugujemy.",
		"Miesi\u0105c temu wyszed\u0142 nowy model Sloopa, szkoda \u017ce testy na aborda\u017c kiepsko wypad\u0142y.",
		"Golenie brody przy stole jest wielce niesmaczne, a nawet zuchwa\u0142e. ",
		"W tym lokalu bijemy si\u0119 wy\u0142\u0105cznie po 19 lecz nie po\u017aniej ni\u017c do 4 rano.",
		"Jak wynika z do\u015bwiadczenia kucharz jest jedyn\u0105 nietykaln\u0105 osob\u0105 na okr\u0119cie. Przynajmniej do znalezienia pierwszego sznurowad\u0142a w zupie.",
		"Najwi\u0119kszym piratem by\u0142 bez w\u0105tpienia Gi\u0119tki John. Mia\u0142 2,15 i nie mie\u015bci\u0142 si\u0119 w koi."
	};
	/**
	 * Days per month for the game calendar; daysInMonthOf gives February 29 days when the year
	 * counter is divisible by 4.
	 */
	public static final byte[]
	daysInMonth = {
		31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
	};
	/**
	 * Weights for picking one of four encounter groups; inside the chosen group eventWeights and
	 * eventIds at the same index pick the ship.
	 */
	public static final int[]
	windWeights = {
		40, 30, 20, 10
	};
	public static final int[][]
	eventWeights = {
		{ 40, 40, 5, 5 },
		{ 85, 5, 10 },
		{ 50, 50 },
		{ 30, 5, 5, 55, 5 }
	};
	/**
	 * Ship type indices per group, parallel to eventWeights. The pick becomes encounterShipType
	 * and indexes shipRole, eventCost and shipNames.
	 */
	public static final int[][]
	eventIds = {
		{ 0, 1, 2, 3 },
		{ 4, 5, 6 },
		{ 7, 8 },
		{ 9, 10, 11, 12, 13 }
	};
	/**
	 * worldMode 1 is free sailing with steering; worldMode 2 is a voyage where every frame is a
	 * whole day. voyageStep counts days up to voyageLength, and voyageTarget is the port index the
	 * player arrives at.
	 */
	public static int
	worldMode,
	voyageStep,
	voyageLength,
	voyageTarget;
	/**
	 * Port records loaded from resource 24 by loadShips. Indices into this array are what
	 * selectedShip, missionShip, voyageTarget, destIndex and the sail-to ids 60+ refer to.
	 */
	public static Ship[] ships;
	public static int
	mapWidth,
	mapHeight;
	/**
	 * tileData holds one byte per tile, row-major, mapWidth × mapHeight. tileTypes maps a tile
	 * byte, offset by tileTableOffset, to a type; type 2 blocks movement.
	 */
	public static byte[]
	tileData,
	tileTypes;
	public static int tileTableOffset;
	/**
	 * Calendar: year counts from 0 and is shown as 1650 + year; month and dayOfMonth are 0-based.
	 * tickCounter fills to 2000 per day, weekCounter and fiveTicks count days toward the weekly
	 * and five-day steps, and encounterShipType/encounterNation describe the last encounter.
	 */
	public static int
	year,
	month,
	dayOfMonth,
	tickCounter,
	weekCounter,
	fiveTicks,
	encounterShipType,
	encounterNation;
	/**
	 * Set by checkRankUp and cleared once updateSeaFrame, in worldMode 1, has shown the promotion
	 * message.
	 */
	public static boolean rankChanged;
	/**
	 * Rank names; rankIndex indexes these and the two threshold arrays below at the same position.
	 */
	public static final String[]
	rankNames = {
		"\u0141apacz szczur\u00f3w",
		"Majtek",
		"Marynarz",
		"Pirat",
		"Szyper",
		"Wilk morski",
		"Bosman",
		"Kapitan",
		"Admira\u0142",
		"Postrach m\u00f3rz"
	};
	/**
	 * A rank needs experience to reach rankThresholdsExp and wealth to reach rankThresholdsGold,
	 * both at the same index.
	 */
	public static final int[]
	rankThresholdsExp = {
		0, 21, 41, 81, 161, 321, 641, 1281, 2561, 5121 },
	rankThresholdsGold = {
		0,
		5001,
		10001,
		22001,
		44001,
		55001,
		66001,
		77001,
		88001,
		99001
	},
	missionExp = { 1, 2, 3, 5 };
	/**
	 * Bounds that every hostility change is clamped to; newGameSetup starts each nation at
	 * minHostility.
	 */
	public static int
	minHostility = 0,
	maxHostility = 100;
	/**
	 * Player's shown name; newGameSetup and readGame replace this default.
	 */
	private static String captainName = "INCO";
	/**
	 * Player career state. selectedShip is the port the player is in, or -1 at sea; missionIndex
	 * is -1 without a mission; missionShip is the destination port and missionDays the days left.
	 * goldInHold is the balance moved by the bank screen and counts toward totalWealth.
	 */
	public static int rankIndex,
	experience,
	gold,
	missionCount,
	missionsCompleted,
	selectedShip,
	missionIndex,
	missionGood,
	missionReward,
	missionShip,
	missionDays,
	goldInHold;
	public static Ship player;
	/**
	 * Set when weekly wages exceed gold; the next enterPort costs crew through desertion before
	 * the port opens.
	 */
	private static boolean mutinyPending;
	/**
	 * Hostility of nations 0..3, indexed like nationNames; nation 4 has no entry here.
	 */
	public static int[] hostility = new int[4];
	/**
	 * Help pages indexed by help id 0..9. showHelpOnce shows each one the first time its screen
	 * opens, tracked in helpShown, which is saved with the game.
	 */
	public static final String[] helpTexts = {
		"Przed tob\u0105 Karaiby!\nOkr\u0119tem sterujesz przyciskami LEWO/PRAWO.\n\nNa ekranie zawsze widoczna jest aktualna data oraz poziom jedzenia w \u0142adowni.\n\nOpcje dost\u0119pne na tym ekranie aktywujesz przyciskiem AKCJA.\n\nPomoc podr\u0119czn\u0105, na wszystkich ekranach, aktywujesz przyciskiem #.",
		"DO PORTU:\n- odwied\u017a pobliskie miasto;\nP\u0141Y\u0143 DO:\n- przenie\u015b si\u0119 do znanego ju\u017c miasta;\nSTATUS:\n- info o stanie gry;",
		"W menu podr\u0119cznym mo\u017cesz: \n- wr\u00f3ci\u0107 do menu g\u0142\u00f3wnego (Menu g\u0142\u00f3wne);\n- zmieni\u0107 ustawienia gry (Opcje);\n- zobaczy\u0107 pomoc (Pomoc);\n- opu\u015bci\u0107 gr\u0119 (Wyj\u015bcie);",
		"BITWA MORSKA:\n- odleg\u0142o\u015b\u0107 poruszania zmieniasz G\u00d3RA/D\u00d3\u0141;\n- k\u0105t skr\u0119tu LEWO/PRAWO;\n- nast\u0119pnie u\u017cyj AKCJA aby wybra\u0107 rodzaj ataku;",
		"TARGOWISKO:\n- tu pohandlujesz jak i opylisz zrabowane towary;\nDOKI:\n- naprawa, kupno lub ulepszenie statku;\nTAWERNA:\n- wiele ciekawych rzeczy czeka ci\u0119 w Tawernie;",
		"KUP:\n- kupuj\u0105c nowy statek poprzedni zostaje sprzedany wraz z \u0142adunkiem po aktualnych cenach;\nULEPSZ:\n- ulepszy\u0107 statek mo\u017cna tylko w niekt\u00f3rych portach, jednak warto na to wyda\u0107 z\u0142oto;\nNAPRAWA:\n- naprawisz statek tylko je\u015bli jest uszkodzony, naprawiaj\u0105c go uzupe\u0142niasz brakuj\u0105ce dzia\u0142a;",
		"Na targowisku handlujesz przewa\u017cnie zrabowanym towarem.\n\nCeny towar\u00f3w zmieniaj\u0105 si\u0119 od czasu do czasu, a niekt\u00f3re z miast specjalizuj\u0105 si\u0119 w konkretnym asortymencie.\n\nZ lewej strony jest stan magazyn\u00f3w oraz cena sprzeda\u017cy. Z prawej strony znajduje si\u0119 stan \u0142adowni okr\u0119tu oraz cena zakupu. U\u017cyj LEWO/PRAWO aby sprzedawa\u0107/kupowa\u0107 towary i G\u00d3RA/D\u00d3\u0141 aby przewija\u0107 list\u0119.",
		"REKRUTUJ:\n- zbierz nowych kamrat\u00f3w;\nMISJA:\n- tu mo\u017cesz podj\u0105\u0107 jakie\u015b zleconko, uwa\u017caj jednak bo niewykonanie misji dobrze si\u0119 nie ko\u0144czy;\nPLOTKI:\n- pos\u0142uchaj plotek aby wy\u0142owi\u0107 cenne informacje, na kt\u00f3rych mo\u017cna cz\u0119sto wiele zarobi\u0107;",
		"PIRAT:\n- twoje statystyki;\n\u0141ADOWNIA:\n- stan \u0142adowni;\nMISJA:\n- info o aktywnej misji;",
		"BANK:\n- tutaj mo\u017cesz bezpiecznie przechowywa\u0107 zdobyte bogactwa wyp\u0142acaj\u0105c je w dowolnym pirackim mie\u015bcie;"
	};
	public static final boolean[] helpShown = new boolean[10];
	/**
	 * cannonSelection is the highlighted goods row (0..6) of the comparison view and cannonScroll
	 * the first of its four visible rows.
	 */
	private static int cannonSelection;
	private static int cannonScroll;
	/**
	 * Working copies for the comparison view: buyPrices, shipStock, usedA and capA describe the
	 * left column; sellPrices, warehouseStock, usedB and capB the right one. adjustCannonAmount
	 * edits only these copies, and copyCargoFromStock commits them to the port and the player.
	 */
	private static int[] buyPrices;
	private static int[] sellPrices;
	private static int[] shipStock;
	private static int[] warehouseStock;
	private static int
	usedA,
	usedB;
	private static int
	capA,
	capB;
	/**
	 * Frames of sprite 11 drawn over the left (frameB) and right (frameA) columns.
	 */
	private static int
	frameB,
	frameA;
	/**
	 * bankStep counts repeated steps in one direction and depositMode remembers that direction;
	 * bankAmount grows with bankStep.
	 */
	private static int bankStep;
	private static boolean depositMode;
	/**
	 * Per-ship-type tables, all indexed by ship type 0..13 like shipNames: shipTier read by
	 * shipTier(), eventCost as the hostility change of an encounter, shipCategory shown in the
	 * shipyard card, spriteBase added to 16 for the frame set.
	 */
	public static final int[] shipTier = {
		0, 1, 2, 2, 2, 3, 3, 2, 2, 3, 4, 4, 3, 5 };
	public static final int[] eventCost = {
		1, 1, 1, 2, 2, 2, 4, 3, 5, 6, 5, 12, 10, 20 };
	public static final int[] shipCategory = {
		0, 1, 1, 1, 2, 2, 2, 3, 4, 4, 4, 4, 4, 4 };
	public static final int[] spriteBase = {
		0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 3, 3 };
	/**
	 * Attack chance multipliers in 8.8, indexed by shipRole 0 or 1: 128 halves the hostility value
	 * and 512 doubles it.
	 */
	public static final int[] attackChanceScale = { 128, 512 };
	// 0: nation ship, 1: merchant, 2: always pirate
	public static final int[] shipRole = {
		0, 0, 2, 1, 0, 2, 1, 0, 0, 0, 2, 1, 1, 1 };
	public static final String[] shipNames = {
		"Pinnace", "Sloop", "Bloody Sloop", "War Sloop", "Brig", "Bloody Brig", "War Brig", "Barque",
		"Merchant", "Frigate", "Bloody Frigate", "War Frigate", "Galeon", "War Galeon"
	};
	public static final String[] shipShortNames = {
		"Pinnace", "Sloop", "B.Sloop", "W.Sloop", "Brig", "B.Brig", "W.Brig", "Barque", "Merchant",
		"Frigate", "B.Frigate", "W.Frigate", "Galeon", "W.Galeon"
	};
	/**
	 * Per ship type: hull, cargo capacity, minimum crew, maximum crew, cannons, speed base,
	 * maxCrewPower, price, then one more column.
	 */
	public static final int[][] shipStats = {
		{ 50, 25, 8, 40, 8, 12, 100, 5000, 0 }, { 80, 40, 12, 60, 10, 11, 100, 10000, 0 },
		{ 90, 50, 15, 70, 14, 12, 100, 10000, 1 }, { 100, 60, 20, 80, 16, 10, 100, 10000, 2 },
		{ 120, 70, 25, 120, 20, 9, 90, 25000, 0 }, { 150, 80, 30, 150, 24, 10, 90, 25000, 1 },
		{ 170, 80, 36, 180, 30, 9, 90, 25000, 2 }, { 120, 100, 20, 100, 14, 8, 80, 32000, 0 },
		{ 140, 120, 20, 100, 16, 8, 75, 40000, 0 }, { 200, 90, 36, 180, 28, 10, 80, 60000, 0 },
		{ 220, 90, 40, 200, 32, 10, 90, 60000, 1 }, { 240, 90, 50, 250, 40, 9, 90, 60000, 2 },
		{ 300, 140, 40, 200, 32, 8, 75, 90000, 0 }, { 350, 90, 60, 300, 40, 8, 80, 90000, 2 }
	};
	/**
	 * Upgrade offers indexed by a port's upgradeKind; %1 is filled with upgradeCost.
	 */
	public static final String[] upgradeTexts = {
		"Czy chcesz wzmocni\u0107 sw\u00f3j statek za %1?\n\nDzi\u0119ki temu tw\u00f3j okr\u0119t b\u0119dzie mniej wra\u017cliwy na kule armatnie. ",
		"Czy chcesz ulepszy\u0107 swoje dzia\u0142a do niszczenia \u017cagli wroga za %1?\n\nTe specjalne kule pozwalaj\u0105 niszczy\u0107 \u017cagle wrogich okr\u0119t\u00f3w zmniejszaj\u0105c ich pr\u0119dko\u015b\u0107.",
		"Czy chcesz ulepszy\u0107 swoje dzia\u0142a do zabijania za\u0142ogi wroga za %1?\n\nTe specjalne kule nie czyni\u0105 wielkich szk\u00f3d na statku ale \u015bwietnie eliminuj\u0105 wrogich marynarzy. "
	};
	/**
	 * Upgrade price as a percent of the current ship's price, per upgrade kind; a Sloop priced
	 * 10000 pays 2500 for kind 0.
	 */
	public static final int[] upgradeCostPercent = { 25, 15, 15 };
	// four damage factors per attack type
	public static final int[] damageTable = { 512, 153, 0, 102, 102, 512, 0, 0, 51, 0, 102, 0 };
	/**
	 * Heading in 8.8 degrees, kept in 0..92160 (360 × 256) by clampAngle. Each steering step turns
	 * 11520 (45°), and draw picks frame heading / 11520.
	 */
	public int heading;
	public int shipTypeIndex;
	/**
	 * Speed in 8.8, starting at shipStats column 5 shifted left by 8; applyDamage lowers it and
	 * restoreHull resets it.
	 */
	public int speed;
	public int hull;
	public int crew;
	public int cannons;
	public int cannonType;
	/**
	 * Units of the seven goods, indexed like baseGoodPrices. upgradeFlags holds the three upgrades
	 * bought: index 0 is the hull upgrade, 1 unlocks cannon id 72 and 2 unlocks id 71.
	 */
	public int[] cargo;
	public boolean[] upgradeFlags;
	/**
	 * Base prices of goods 0..6; market prices, rumours and cargo fills are derived from them.
	 */
	public static final int[] baseGoodPrices = { 10, 18, 32, 48, 56, 75, 25 };
	/**
	 * Ship types a shipyard may offer by port size: entry 0 always, entries 1..sizeClass each with
	 * a 70% chance.
	 */
	public static final int[] shipyardTypes = { 0, 1, 4, 7, 8 };
	/**
	 * Per port sizeClass, the market capacity shown in the comparison view and the scale of stock
	 * regeneration.
	 */
	public static final int[] townSizeValue = { 500, 1000, 1500, 3000, 5000 };
	/**
	 * Pairs of (low, high) bounds for tavern crew, indexed 2 × tierIndex.
	 */
	public static final int[] tavernCrewRanges = { 2, 5, 2, 10, 5, 20, 10, 30, 15, 50 };
	/**
	 * Weights of a port's taskKind: 0 market rumour, 1 nation news, 2 tavern saying.
	 */
	public static final int[] rumorWeights = { 30, 20, 50 };
	/**
	 * Two rumours per good: entry 2 × good is used when the rumoured price is below the good's
	 * base price, the next one otherwise; %1 is the port name.
	 */
	public static final String[] marketNews = {
		"%1, dotar\u0142 transport z kontynentu, nawie\u017ali ca\u0142\u0105 mas\u0119 zwierz\u0105t i zbo\u017ca.",
		"%1, problemy z \u017cywno\u015bci\u0105, zap\u0142ac\u0105 wysok\u0105 cen\u0119 za ka\u017cdy transport.",
		"%1, wielki urodzaj trzciny cukrowej!",
		"%1, Piraci przej\u0119li transportowiec. Braki cukru na lokalnym rynku.",
		"%1, Wielki Jarmark Przypraw trwa!.",
		"%1, po\u017car w magazynach! Zapasy przypraw zosta\u0142y ca\u0142kowicie zniszczone.",
		"%1, wyj\u0105tkowo dobre zbiory tytoniu. ",
		"%1, to ju\u017c kolejny raz huragan zniszczy\u0142 plantacje tytoniu.",
		"%1, \u017c\u00f3\u0142nierze marynarki przejeli pirack\u0105 kryj\u00f3wk\u0119! W\u015br\u00f3d znalezionych rzeczy jest niespodziewana ilo\u015b\u0107 beczu\u0142ek rumu.",
		"%1, podejrzewa si\u0119, \u017ce za znikaniem transport\u00f3w rumu kryj\u0105 si\u0119 piraci. Nie uda\u0142o si\u0119 dot\u0105d wpa\u015b\u0107 na ich \u015blad.",
		"%1, piraci wyprzedaj\u0105 potajemnie \u0142upy. ",
		"%1, miejscowe pi\u0119kno\u015bci zrobi\u0105 wszystko \u017ceby ol\u015bni\u0107 go\u015bci przyby\u0142ych na Bal Karaib\u00f3w.",
		"%1, fort likwiduje przestarza\u0142y rynsztunek i wyposa\u017cenie.",
		"%1, strach przed nekaj\u0105cymi miasto piratami spowodowa\u0142 masowy wykup broni."
	};
	/**
	 * Nation rumours chosen by GameUi.pickThreshold over hostilityThresholds and the nation's
	 * hostility; %1 is the nation name.
	 */
	public static final String[] nationNews = {
		"%1, na szcz\u0119\u015bcie nie zd\u0105\u017cy\u0142e\u015b ich jeszcze rozdra\u017cni\u0107. Mo\u017cesz bezpiecznie \u017ceglowa\u0107 po ich wodach.",
		"%1, m\u00f3wi\u0105, \u017ce napsu\u0142e\u015b im strasznie krwi. Na Twoim miejscu omija\u0142bym ich miasta z daleka.",
		"%1, oferuj\u0105 za Twoj\u0105 g\u0142ow\u0119 mn\u00f3stwo sztuk z\u0142ota! Ich statki nie b\u0119d\u0105 mia\u0142y dla Ciebie lito\u015bci."
	};
	public static final int[] hostilityThresholds = { 25, 45, 30 };
	public static final String[] nationNames = { "Hiszpania", "Anglia", "Francja", "Holandia", "Piraci" };
	/**
	 * Experience needed to unlock each mission band; missionLevelRanges below holds a (low, high)
	 * pair of level indices into missionLevelExp per band, both read in regenerateMarket.
	 */
	public static final int[] missionRankThresholds = { 0, 0, 0, 40 };
	public static final int[] missionLevelRanges = { 0, 2, 0, 2, 0, 2, 2, 4 };
	public static final int[] missionLevelExp = { 0, 20, 50, 100, 200 };
	/**
	 * Bounty (low, high) pairs per mission band, passed to GameUi.randomBetween.
	 */
	public static final int[] bountyRanges = { 200, 500, 500, 750, 750, 1500, 1500, 2500 };
	/**
	 * Mission texts per band: %1 destination port, %2 days, %3 reward, %4 half the reward, the
	 * amount lost on failure.
	 */
	public static final String[] missionTexts = {
		"Wa\u017cna wiadomo\u015b\u0107 czeka na dostarczenie do miasta %1.\n%i|9|%2\n%i|7|%3\n%i|8|%4",
		"Przemycisz dyskretnie pewien \u0142adunek do miasta %1?\n%i|9|%2\n%i|7|%3\n%i|8|%4",
		"Hej! Musz\u0119 si\u0119 niezw\u0142ocznie dosta\u0107 do miasta %1. Nie p\u0142yniesz tam mo\u017ce?\n%i|9|%2\n%i|7|%3\n%i|8|%4",
		"Musisz eskortowa\u0107 wa\u017cn\u0105 osobisto\u015b\u0107 do miasta %1.\n%i|9|%2\n%i|7|%3\n%i|8|%4"
	};
	/**
	 * Port fields read by loadShip. homeX/homeY is where the player is placed and trip lengths are
	 * measured from, captainNameOf the shown name, sizeClass and tierIndex scale market and
	 * tavern, and specialtyIndex/specialtyPrice fix one good's price.
	 */
	private int homeX;
	private int homeY;
	private String captainNameOf;
	private byte sizeClass;
	private byte tierIndex;
	private byte specialtyIndex;
	private int specialtyPrice;
	/**
	 * nation indexes nationNames, and 4 enables the bank; active marks a port whose name is shown
	 * and which the sail-to menu lists; upgradeKind 0..2 selects the docks upgrade and 3 means
	 * none.
	 */
	private byte nation;
	private boolean active;
	private byte upgradeKind;
	/**
	 * This port's own index in ships, so regenerateMarket can pick other ports.
	 */
	private int shipIndex;
	/**
	 * Market state rebuilt by regenerateMarket: minPrices is what the port pays the player,
	 * maxPrices what it charges, marketStock the units on sale, offeredShipTypes the shipyard list
	 * and tavernCrew the sailors for hire.
	 */
	public int[] minPrices;
	public int[] maxPrices;
	public int[] marketStock;
	public int[] offeredShipTypes;
	public int tavernCrew;
	/**
	 * A temporary price override: eventIndex is the good (7 means none), eventValue its price and
	 * eventTimer the market regenerations left.
	 */
	public int eventIndex;
	public int eventValue;
	public int eventTimer;
	/**
	 * Rumour state: taskKind 0 names port taskTarget, good taskGood and price taskPrice; taskKind
	 * 1 names nation taskTarget and news entry taskGood; taskKind 2 gives a saying.
	 */
	public int taskKind;
	public int taskTarget;
	public int taskGood;
	public int taskPrice;
	/**
	 * Mission on offer: bandIndex selects text and bounty range, levelIndex the level reached,
	 * bounty the reward, destIndex the port to reach and dueDays the time allowed.
	 */
	public int bandIndex;
	public int levelIndex;
	public int bounty;
	public int destIndex;
	public int dueDays;

	/**
	 * Half the frame width converted from pixels to position units, width × 256 / 12 / 2. A
	 * 24-pixel frame gives 256, one tile, so mapXAhead lands on the sprite's left edge.
	 */
	public final int forwardX() {
		return (GameUi.frameWidth(GameUi.loadFrameSet(spriteIndex)) << 8) / 24;
	}

	private int forwardY() {
		return (GameUi.frameHeight(GameUi.loadFrameSet(spriteIndex)) << 8) / 24;
	}

	private void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Moves one axis at a time and corrects each against land before the next, so a ship blocked
	 * on one axis can still slide along the other.
	 */
	private void move(int dx, int dy) {
		posX += dx;
		adjustXForLand(dx);
		posY += dy;
		adjustYForLand(dy);
	}

	private int mapXAhead() {
		return toMapX(posX - forwardX());
	}

	private int mapYAhead() {
		return toMapY(posY - forwardY());
	}

	/**
	 * Checks the tile row under the leading edge of a box reaching 106 units from the centre,
	 * across every column the box spans, and shifts posY out of the first type 2 tile found.
	 * Moving up, the shift uses GameUi.tileEdge one row below the top edge; moving down it uses
	 * the bottom edge and leaves 21 more units of clearance. A dy of 0 changes nothing.
	 */
	private void adjustYForLand(int dy) {
		final int dx = 106;
		final int left = posX - dx >> 8;
		final int right = posX + dx >> 8;
		final int top = posY - dx;
		final int bottom = posY + dx;
		int shift = 0;
		if (dy < 0) {
			final int row = top >> 8;
			for (int col = left; col <= right; col++) {
				if (tileAt(col, row) == 2) {
					shift = GameUi.tileEdge(top + 256) - top;
					break;
				}
			}
		} else if (dy > 0) {
			final int row = bottom >> 8;
			for (int col = left; col <= right; col++) {
				if (tileAt(col, row) == 2) {
					shift = GameUi.tileEdge(bottom) - bottom - 21;
					break;
				}
			}
		}
		posY += shift;
	}

	/**
	 * Same test on the horizontal axis: the column under the leading left or right edge is scanned
	 * over every row the box covers.
	 */
	private void adjustXForLand(int dx) {
		final int dy = 106;
		final int left = posX - dy;
		final int right = posX + dy;
		final int topTile = (posY - dy) >> 8;
		final int bottomTile = (posY + dy) >> 8;
		int shift = 0;
		if (dx < 0) {
			final int col = left >> 8;
			for (int row = topTile; row <= bottomTile; row++) {
				if (tileAt(col, row) == 2) {
					shift = GameUi.tileEdge(left + 256) - left;
					break;
				}
			}
		} else if (dx > 0) {
			final int col = right >> 8;
			for (int row = topTile; row <= bottomTile; row++) {
				if (tileAt(col, row) == 2) {
					shift = GameUi.tileEdge(right) - right - 21;
					break;
				}
			}
		}
		posX += shift;
	}

	private static void followPlayer() {
		follow(true);
	}

	/**
	 * Stores the target and recomputes the camera at once; followPlayer, follow and snapCamera all
	 * reach this with the player's position.
	 */
	private static final void setLookAt(int x, int y) {
		lookAtX = x;
		lookAtY = y;
		updateCamera();
	}

	/**
	 * The view is 128 × 112 pixels, so the map position is offset by half of that (64, 56) and
	 * clamped to 0..map pixels minus the view. Example: a 40-tile-wide map gives maxX = 480 − 128
	 * = 352.
	 */
	private static final void updateCamera() {
		final int maxX = mapWidth * 12 - 128;
		final int maxY = mapHeight * 12 - 112;
		cameraX = GameUi.clamp(toMapX(lookAtX) - 64, 0, maxX);
		cameraScaleX = (cameraX + 64) * 256 / 12;
		cameraY = GameUi.clamp(toMapY(lookAtY) - 56, 0, maxY);
		cameraScaleY = (cameraY + 56) * 256 / 12;
	}

	/**
	 * Only force true moves the camera; every caller shown passes true.
	 */
	private static final void follow(boolean force) {
		final int x = player.posX;
		final int y = player.posY;
		if (force) {
			setLookAt(x, y);
		}
	}

	private static void snapCamera() {
		follow(true);
	}

	/**
	 * Battle soft keys: 'Akcja' sends action 76 and 'Menu' sends 10, and onBattleKey handles both
	 * under slot 0.
	 */
	private static void openBattleHud() {
		final int slot = GameUi.createSoftKeyBar(0);
		GameUi.setSoftKey(0, "Akcja", 76);
		GameUi.setSoftKey(1, "Menu", 10);
		GameUi.showDialog(slot);
	}

	/**
	 * Battle intro whose text comes from GameUi.infoText; its Ok sends action, which onBattleKey
	 * under slot 1 treats as start when it is 15 and as abort otherwise.
	 */
	public static final void showInfoDialog(int action) {
		final int slot = GameUi.createDialog(1, -1, null);
		GameUi.setDialogText(
				slot, GameUi.makeText(GameUi.infoText(), false));
		GameUi.addButton(slot, 0, "Ok", action);
		GameUi.openDialog(slot);
	}

	/**
	 * Dialogs 2..8 built below are answered in onBattleKey by the first createDialog argument;
	 * their Ok buttons all send 15.
	 */
	public static final void showEscapeDialog() {
		final int slot = GameUi.createDialog(8, 2, "Ucieczka");
		GameUi.setDialogText(
				slot, GameUi.makeText("Niestety, to starcie pozostanie nierozstrzygni\u0119te. Czasami lepiej jest salwowa\u0107 si\u0119 ucieczk\u0105, ni\u017c walczy\u0107 do upad\u0142ego. Napraw swe uszkodzenia, uzupe\u0142nij za\u0142og\u0119 i dorwij drania nast\u0119pnym razem.",
						false));
		GameUi.addButton(slot, 0, "Ok", 15);
		GameUi.showDialog(slot);
	}

	public static final void showVictoryDialog() {
		final int slot = GameUi.createDialog(
				2, 2, "Zwyci\u0119stwo!");
		GameUi.setDialogText(
				slot,
				GameUi.makeText(
						"Zmiot\u0142e\u015b wroga z powierzchni morza, a szcz\u0105tki jego okr\u0119tu znikaj\u0105 w\u0142a\u015bnie w g\u0142\u0119binach.",
						false));
		GameUi.addButton(slot, 0, "Ok", 15);
		GameUi.showDialog(slot);
	}

	/**
	 * Tak (15) makes onBattleKey take the captured ship before the loot screen; Nie (11) goes
	 * straight to loot.
	 */
	public static final void showBoardingDialog() {
		final int slot = GameUi.createDialog(
				3, 2, "Aborda\u017c!");
		GameUi.setDialogText(
				slot,
				GameUi.makeText(
						"Po zuchwa\u0142ym aborda\u017cu zdoby\u0142e\u015b statek wroga! Czy chcesz zamieni\u0107 zdobyty statek z aktualnie posiadanym?",
						false));
		GameUi.addButton(slot, 0, "Tak", 15);
		GameUi.addButton(slot, 1, "Nie", 11);
		GameUi.showDialog(slot);
	}

	/**
	 * Loot uses the comparison view with one all-zero price array on both sides, so moving goods
	 * between GameUi.capturedShip (left) and GameUi.battleShip (right) neither costs nor earns
	 * gold.
	 */
	private static void showLootDialog() {
		final int slot = GameUi.createDialog(4, 2, null);
		final int[] sums = new int[7];
		final int id = createCompareView(4);
		setCompareData(
				sums,
				sums,
				GameUi.capturedShip.cargo,
				GameUi.battleShip.cargo,
				GameUi.capturedShip.cargoCapacity(),
				GameUi.battleShip.cargoCapacity(),
				0,
				0);
		GameUi.setDialogText(slot, id);
		GameUi.addButton(slot, 0, "Ok", 15);
		GameUi.showDialog(slot);
	}

	public static final void showCapturedDialog() {
		final int slot = GameUi.createDialog(
				6, 2, "Zosta\u0142e\u015b pojmany");
		GameUi.setDialogText(
				slot, GameUi.makeText(
						"Twoje m\u0119stwo okaza\u0142o si\u0119 znikome.  Zosta\u0142e\u015b pokonany a twoi kamraci dali si\u0119 wyci\u0105\u0107 w pie\u0144. Teraz czeka Ci\u0119 \u0142adnych par\u0119 miesi\u0119cy w obsk\u00f3rnym lochu...",
						false));
		GameUi.addButton(slot, 0, "Ok", 15);
		GameUi.showDialog(slot);
	}

	public static final void showMutinyDialog() {
		final int slot = GameUi.createDialog(
				7, 2, "Piracki aborda\u017c");
		GameUi.setDialogText(
				slot,
				GameUi.makeText(
						"Pokonany przez swojak\u00f3w, ograbiony i zha\u0144biony lecz wci\u0105\u017c \u017cywy. Na ca\u0142e szcz\u0119\u015bcie mo\u017cesz raz jeszcze powita\u0107 pirackie \u017cycie w niewielkiej acz morderczej \u0142upinie.",
						false));
		GameUi.addButton(slot, 0, "Ok", 15);
		GameUi.showDialog(slot);
	}

	public static final void showDeathDialog() {
		final int slot = GameUi.createDialog(5, 2, "\u015amier\u0107");
		GameUi.setDialogText(
				slot,
				GameUi.makeText(
						"Broni\u0142e\u015b si\u0119 ca\u0142kiem dzielnie ale g\u0142upota zwyci\u0119\u017cy\u0142a nad zdrowym rozs\u0105dkiem. Poszed\u0142e\u015b na dno niczym kuma armatnia. Przynajmniej nie wzi\u0119li Ci\u0119 \u017cywcem. Tak oto zako\u0144czy\u0142 si\u0119 Tw\u00f3j piracki \u017cywot.",
						false));
		GameUi.addButton(slot, 0, "Ok", 15);
		GameUi.showDialog(slot);
	}

	/**
	 * Counts first how many gated ids are hidden so the arrays are sized exactly, then fills them
	 * with the same test. Example: class 0 without upgrades keeps 70, 73, 74 and 75.
	 */
	private static void openCannonMenu(int shipClass) {
		final int menuId = GameUi.createDialog(9, -1, null);
		final int listId = GameUi.menuSelection(9);
		int count = cannonTypeIds[shipClass].length;
		if (GameUi.containsValue(cannonTypeIds[shipClass], 72) && !player.upgradeFlags[1]) {
			count--;
		}
		if (GameUi.containsValue(cannonTypeIds[shipClass], 71) && !player.upgradeFlags[2]) {
			count--;
		}
		final int[] ids = new int[count];
		final String[] labels = new String[count];
		int index = 0;
		for (int i = 0; i < cannonTypeIds[shipClass].length; ++i) {
			final int type = cannonTypeIds[shipClass][i];
			if ((player.upgradeFlags[1] || type != 72)
					&& (player.upgradeFlags[2] || type != 71)) {
				ids[index] = cannonTypeIds[shipClass][i];
				labels[index] = cannonNames[ids[index] - 70];
				index++;
			}
		}
		GameUi.setMenuEntries(labels, ids);
		GameUi.setDialogText(menuId, listId);
		GameUi.addButton(menuId, 1, "Wr\u00f3\u0107", 11);
		GameUi.openDialog(menuId);
	}

	/**
	 * Action 35 on release opens the battle help page while the battle HUD (slot 0) is up.
	 */
	private static void onBattleHelpKey(int slot, int action) {
		if (action == 35 && slot == 0) {
			showMessageDialog(helpTexts[3]);
		}
	}

	/**
	 * Slots are the dialog numbers used when building: 0 HUD, 1 intro, 2 victory, 3 boarding, 4
	 * loot, 5 death, 6 captured, 7 mutiny, 8 escape, 9 cannon menu. The HUD reacts only in
	 * GameUi.battlePhase 0.
	 */
	private static void onBattleKey(int slot, int action) {
		if (slot == 0) {
			if (GameUi.battlePhase == 0) {
				if (action == 76) {
					openCannonMenu(GameUi.cannonSetIndex());
				} else {
					GameUi.openGameMenu();
				}
			}
		} else if (slot == 1) {
			// The intro is closed and its help page offered before the battle starts or is
			// aborted.
			GameUi.closeDialog();
			showHelpOnce(3);
			if (action == 15) {
				GameUi.startBattle();
			} else {
				GameUi.abortBattle();
			}
		} else if (slot == 2) {
			openSeaView();
		} else if (slot == 3) {
			if (action == 15) {
				GameUi.takeCapturedShip();
			}
			showLootDialog();
		} else if (slot == 4) {
			GameUi.finishLoot();
			openSeaView();
		} else if (slot == 5) {
			endAfterDeath();
		} else if (slot == 6) {
			onPrisonRelease();
		} else if (slot == 7) {
			caughtNewGame();
		} else if (slot == 9) {
			GameUi.closeDialog();
			if (action != 11) {
				// Menu ids 70..75 become attack indices 0..5; 11 is the back button.
				GameUi.fireCannon(action - 70);
			}
		} else if (slot == 8) {
			openSeaView();
		}
	}

	/**
	 * Shared exit from battle back to sailing for the victory, loot and escape dialogs.
	 */
	private static void openSeaView() {
		GameUi.endBattle();
		GameUi.showSeaScreen();
	}

	/**
	 * Title is the port's name. The bank entry is filtered by walking both arrays backwards and
	 * filling from the end, so kept entries stay in order.
	 */
	private static void showTradeMenu() {
		GameUi.prepareTownView();
		GameUi.loadTownImages();
		final int dialogId = GameUi.createDialog(
				0, 3, GameUi.formatOne("%1", shipName(selectedShipRef())));
		tradeSelection = GameUi.menuSelection(0);
		int count = tradeMenuIds.length;
		// the bank exists only in pirate towns
		final boolean noBank = nationOf(selectedShip) != 4;
		if (noBank) {
			--count;
		}
		final String[] labels = new String[count];
		final int[] ids = new int[count];
		int kept = count;
		for (int i = tradeMenuIds.length; --i >= 0;) {
			if (tradeMenuIds[i] != 36 || !noBank) {
				labels[--kept] = tradeMenuLabels[i];
				ids[kept] = tradeMenuIds[i];
			}
		}
		GameUi.setMenuEntries(labels, ids);
		GameUi.setDialogText(dialogId, tradeSelection);
		GameUi.addButton(dialogId, 1, "Menu", 10);
		GameUi.showDialog(dialogId);
	}

	private static void showDockMenu() {
		final int dialogId = GameUi.createDialog(1, 4, "Doki");
		dockSelection = GameUi.menuSelection(1);
		int count = dockMenuIds.length;
		if (upgradeKindOf(selectedShip) == 3) {
			--count;
		}
		final String[] labels = new String[count];
		final int[] ids = new int[count];
		int i = count;
		while (--i >= 0) {
			labels[i] = dockMenuLabels[i];
			ids[i] = dockMenuIds[i];
		}
		GameUi.setMenuEntries(labels, ids);
		GameUi.setDialogText(dialogId, dockSelection);
		GameUi.addButton(dialogId, 0, "Wybierz", 15);
		GameUi.addButton(dialogId, 1, "Wr\u00f3\u0107", 11);
		GameUi.showDialog(dialogId);
	}

	/**
	 * Fills the shipyard card for the current choice; the last figure is the price minus
	 * tradeInValue, the amount actually paid, which can be negative.
	 */
	private static void showShipChoice() {
		final int ship = shipChoices[shipChoice];
		final int[] data = shipStats[ship];
		GameUi.setTextContent(
				shipTextHandle,
				GameUi.formatText(
						"%1\n%c|%2\n%i|10|%3\n%s\n%i|11|%4\n%s\n%i|12|%5-%6\n%s\n%i|6|%7\n%s\n%i|14|%8\n%s\n%i|13|%9\n%s\n%i|7|%10 (%11)",
						new String[] {
							shipNames[ship],
							Integer.toString(shipCategory[ship]),
							Integer.toString(data[0]),
							Integer.toString(data[1]),
							Integer.toString(data[2]),
							Integer.toString(data[3]),
							Integer.toString(data[4]),
							Integer.toString(data[5]),
							Integer.toString(data[6]),
							Integer.toString(data[7]),
							Integer.toString(
									data[7] - tradeInValue())
						}));
	}

	/**
	 * shipChoices is the port's offer passed through GameUi.filterShipTypes. The text starts as a
	 * placeholder and showShipChoice fills it right after the dialog is shown.
	 */
	private static void showShipSelect() {
		shipChoices = GameUi.filterShipTypes(
				offeredShipTypesOf(selectedShipRef()));
		final int dialogId = GameUi.createDialog(
				5, 4, "Wybierz statek");
		shipChoice = 0;
		shipTextHandle = GameUi.makeText("0", false);
		GameUi.setDialogText(dialogId, shipTextHandle);
		GameUi.addButton(dialogId, 0, "Ok", 35);
		GameUi.addButton(dialogId, 1, "Wr\u00f3\u0107", 11);
		GameUi.showDialog(dialogId);
		showShipChoice();
	}

	/**
	 * canAffordShip counts the trade-in, so the Yes path shows both the price and what the old
	 * ship with its cargo fetches.
	 */
	private static void showBuyShip() {
		final int ship = shipChoices[shipChoice];
		final int dialogId = GameUi.createDialog(
				6, 4, "Kup statek");
		String text;
		if (canAffordShip(ship)) {
			text = GameUi.formatText(
					"Czy chcesz kupi\u0107 %1 za %2 dukat\u00f3w? (Za stary statek z towarem otrzymasz %3).",
					new String[] {
						shipNames[ship],
						Integer.toString(shipStats[ship][7]),
						Integer.toString(tradeInValue())
					});
			GameUi.addButton(
					dialogId, 0, "Tak", 15);
			GameUi.addButton(
					dialogId, 1, "Nie", 11);
		} else {
			text = GameUi.formatTwo(
					"Niestety, nawet po sprzeda\u017cy starego statku z towarem, nie sta\u0107 ci\u0119 na zakup %1 za %2.",
					shipNames[ship],
					Integer.toString(shipStats[ship][7]));
			GameUi.addButton(
					dialogId, 0, "Ok", 11);
		}
		GameUi.setDialogText(dialogId, GameUi.makeText(text, false));
		GameUi.showDialog(dialogId);
	}

	/**
	 * Three outcomes: intact hull, affordable repair, or too little gold. Only the middle one
	 * offers Tak (15), which onTownKey under slot 7 turns into repairShipFull.
	 */
	private static void showRepair() {
		final int dialogId = GameUi.createDialog(
				7, 4, "Napraw statek");
		String text;
		if (shipIntact()) {
			text = "Statek nie wymaga naprawy.";
			GameUi.addButton(
					dialogId, 0, "Ok", 11);
		} else if (canAffordRepair()) {
			text = GameUi.formatOne(
					"Czy chcesz naprawi\u0107 statek za %1 dukat\u00f3w?",
					Integer.toString(repairCost()));
			GameUi.addButton(
					dialogId, 0, "Tak", 15);
			GameUi.addButton(
					dialogId, 1, "Nie", 11);
		} else {
			text = GameUi.formatOne(
					"Na naprawe potrzebujesz %1 dukat\u00f3w, niestety nie masz tyle, mo\u017ce innym razem.",
					Integer.toString(repairCost()));
			GameUi.addButton(
					dialogId, 0, "Ok", 11);
		}
		GameUi.setDialogText(dialogId, GameUi.makeText(text, false));
		GameUi.showDialog(dialogId);
	}

	/**
	 * The upgrade kind comes from the port, not the player; a player who already owns it only gets
	 * Ok.
	 */
	private static void showUpgrade() {
		final int dialogId = GameUi.createDialog(
				8, 4, GameUi.formatOne("Z\u0142oto: %1", Integer.toString(gold)));
		final int upgradeKind = upgradeKindOf(selectedShip);
		String text;
		if (player.hasUpgrade(upgradeKind)) {
			text = "Posiadasz ju\u017c to ulepszenie w swoim statku.";
			GameUi.addButton(
					dialogId, 0, "Ok", 11);
		} else {
			text = GameUi.formatOne(
					upgradeTexts[upgradeKind],
					Integer.toString(player.upgradeCost(upgradeKind)));
			GameUi.addButton(
					dialogId, 0, "Tak", 15);
			GameUi.addButton(
					dialogId, 1, "Nie", 11);
		}
		GameUi.setDialogText(dialogId, GameUi.makeText(text, false));
		GameUi.showDialog(dialogId);
	}

	/**
	 * Market in the comparison view: left column the port, with its minPrices as the price paid to
	 * the player, its stock and size capacity, frame 1; right column the player, with the port's
	 * maxPrices as the price charged, the cargo and cargo capacity, frame 0.
	 */
	private static void showMarket() {
		final int dialogId = GameUi.createDialog(9, 3, null);
		final int viewId = createCompareView(9);
		setCompareData(
				minPrices(selectedShipRef()),
				maxPrices(selectedShipRef()),
				stockOf(selectedShipRef()),
				player.cargo,
				shipCapacity(selectedShipRef()),
				player.cargoCapacity(),
				1,
				0);
		GameUi.setDialogText(dialogId, viewId);
		GameUi.addButton(dialogId, 0, "Ok", 15);
		GameUi.showDialog(dialogId);
	}

	/**
	 * The bank view is drawn by drawBankCard; Ok (15) returns to the town menu through onTownKey
	 * slot 13.
	 */
	private static void showBank() {
		final int dialogId = GameUi.createDialog(13, 3, null);
		GameUi.setDialogText(
				dialogId,
				createBankView(13));
		GameUi.addButton(dialogId, 0, "Ok", 15);
		GameUi.showDialog(dialogId);
	}

	private static void showTavernMenu() {
		final int dialogId = GameUi.createDialog(
				2,
				5,
				GameUi.formatOne("%1", shipName(selectedShipRef())));
		final int pos = GameUi.menuSelection(2);
		GameUi.setMenuEntries(recruitMenuLabels, recruitMenuIds);
		GameUi.setDialogText(dialogId, pos);
		GameUi.addButton(dialogId, 0, "Wybierz", 15);
		GameUi.addButton(dialogId, 1, "Wr\u00f3\u0107", 11);
		GameUi.showDialog(dialogId);
	}

	/**
	 * Recruiting is offered only when crew is below the type's maximum and the tavern has sailors
	 * left.
	 */
	private static void showRecruit() {
		final int dialogId = GameUi.createDialog(
				10, 5, "Rekrutacja");
		String text;
		if (player.crewMissing()) {
			if (ships[selectedShip].tavernCrew == 0) {
				text = "Tawerna jest pusta, dzisiaj nie uzupe\u0142nisz za\u0142ogi.";
				GameUi.addButton(
						dialogId, 0, "Ok", 11);
			} else {
				text = GameUi.formatOne(
						"W tawernie jest %1 wilk\u00f3w morskich, \u0142asych na Twoje z\u0142oto i przygody. Czy chcesz uzupe\u0142ni\u0107 za\u0142og\u0119?",
						Integer.toString(
								ships[selectedShip].tavernCrew));
				GameUi.addButton(
						dialogId, 0, "Tak", 15);
				GameUi.addButton(
						dialogId, 1, "Nie", 11);
			}
		} else {
			text = "Twoja za\u0142oga jest kompletna - nie musisz jej uzupe\u0142nia\u0107.";
			GameUi.addButton(
					dialogId, 0, "Ok", 11);
		}
		GameUi.setDialogText(dialogId, GameUi.makeText(text, false));
		GameUi.showDialog(dialogId);
	}

	/**
	 * One mission at a time; the offer text comes from the port's last market regeneration.
	 */
	private static void showMission() {
		final int dialogId = GameUi.createDialog(
				11,
				5,
				"Misja");
		String text;
		if (activeMission() == -1) {
			text = ships[selectedShip].taskText();
			GameUi.addButton(
					dialogId, 0, "Tak", 15);
			GameUi.addButton(
					dialogId, 1, "Nie", 11);
		} else {
			text = "Aktualnie wykonujesz ju\u017c misj\u0119 i nie mo\u017cesz podj\u0105\u0107 si\u0119 nast\u0119pnej.";
			GameUi.addButton(
					dialogId, 0, "Ok", 11);
		}
		GameUi.setDialogText(dialogId, GameUi.makeText(text, false));
		GameUi.showDialog(dialogId);
	}

	/**
	 * Ok sends 11; onTownKey under slot 12 then applies the rumour through finishTrade whatever
	 * the action.
	 */
	private static void showRumor() {
		final int dialogId = GameUi.createDialog(
				12,
				5,
				"Misja");
		GameUi.setDialogText(
				dialogId,
				GameUi.makeText(ships[selectedShip].rumorText(), false));
		GameUi.addButton(dialogId, 0, "Ok", 11);
		GameUi.showDialog(dialogId);
	}

	/**
	 * On key release: in the shipyard card (slot 5) directions 4 and 8 step through shipChoices
	 * with wrap-around; elsewhere action 35 opens the help page of the open town dialog.
	 */
	private static void onTownReleaseKey(int slot, int action) {
		final int direction = KeyInput.actionOf(action);
		if (slot == 5) {
			if (direction == 4) {
				shipChoice = GameUi.wrap(
						shipChoice - 1, 0, shipChoices.length);
				showShipChoice();
			} else if (direction == 8) {
				shipChoice = GameUi.wrap(
						shipChoice + 1, 0, shipChoices.length);
				showShipChoice();
			}
		} else if (action == 35) {
			if (slot == 1) {
				showMessageDialog(helpTexts[5]);
			} else if (slot == 9) {
				showMessageDialog(helpTexts[6]);
			} else if (slot == 2) {
				showMessageDialog(helpTexts[7]);
			} else if (slot == 0) {
				showMessageDialog(helpTexts[4]);
			} else if (slot == 13) {
				showMessageDialog(helpTexts[9]);
			}
		}
	}

	/**
	 * Slots are the dialogs built above: 0 town menu, 1 docks, 2 tavern, 5 shipyard card, 6 buy, 7
	 * repair, 8 upgrade, 9 market, 10 recruit, 11 mission, 12 rumour, 13 bank. Every branch
	 * returns, so one slot is handled per key.
	 */
	private static void onTownKey(int slot, int action) {
		if (slot == 0) {
			// Set before the action is matched, for every entry of the town menu.
			GameUi.setTransition(3);
			if (action == 30) {
				openDockMenu();
			} else if (action == 31) {
				openMarketMenu();
			} else if (action == 32) {
				openTavernMenu();
			} else if (action == 33) {
				openStatusScreen();
			} else if (action == 34) {
				releaseSelectedShip();
			} else if (action == 10) {
				openQuickMenu();
			} else if (action == 36) {
				openBankMenu();
			}
			return;
		}
		if (slot == 13) {
			showTradeMenu();
			return;
		}
		if (slot == 1) {
			if (action == 35) {
				showShipSelect();
			} else if (action == 36) {
				showUpgrade();
			} else if (action == 37) {
				showRepair();
			} else if (action == 11) {
				showTradeMenu();
			}
			return;
		}
		if (slot == 5) {
			if (action == 11) {
				openDockMenu();
			} else if (action == 35) {
				showBuyShip();
			}
			return;
		}
		if (slot == 6) {
			if (action == 11) {
				showShipSelect();
			} else if (action == 15) {
				buyShip(shipChoices[shipChoice]);
				// The dock menu is rebuilt before the message so the message appears over it.
				openDockMenu();
				showMessageDialog(
						"Gratulacje! Kupi\u0142e\u015b nowy okr\u0119t - niech zostanie nowym postrachem Karaib\u00f3w.");
			}
			return;
		}
		if (slot == 7) {
			openDockMenu();
			if (action == 15) {
				repairShipFull();
				showMessageDialog(
						"Statek w pe\u0142ni naprawiono i uzupe\u0142niono zniszczone dzia\u0142a.");
			}
			return;
		}
		if (slot == 8) {
			openDockMenu();
			if (action == 15) {
				if (buyUpgrade(upgradeKindOf(selectedShip))) {
					showMessageDialog(
							"Ulepszenie zosta\u0142o kupione i zamontowane na okr\u0119cie. Czas sprawdzi\u0107 je w walce.");
				} else {
					showMessageDialog(
							"Nie sta\u0107 ci\u0119 na zakup tego ulepszenia.");
				}
			}
			return;
		}
		if (slot == 9) {
			// Market Ok commits the edited copies: the left column becomes the port's stock and
			// the right column the player's cargo. Gold already changed with each unit moved.
			copyCargoFromStock();
			showTradeMenu();
			return;
		}
		if (slot == 2) {
			if (action == 11) {
				showTradeMenu();
			} else if (action == 38) {
				showRecruit();
			} else if (action == 39) {
				showMission();
			} else if (action == 40) {
				showRumor();
			}
			return;
		}
		if (slot == 10) {
			if (action == 15) {
				recruitCrew();
			}
			openTavernMenu();
			return;
		}
		if (slot == 11) {
			if (action == 15) {
				assignMissionFromShip();
			}
			openTavernMenu();
			return;
		}
		if (slot == 12) {
			// Hearing a rumour applies it: a market rumour starts a price event at the named port,
			// and taskKind 2 turns later visits into sayings.
			ships[selectedShip].finishTrade();
			openTavernMenu();
		}
	}

	private static void openSeaHud() {
		// Soft keys at sea: left 'Morze' sends 50 and right 'Menu' sends 10, both handled by
		// onSeaKey under slot 0.
		seaDialogId = createMapView(0);
		setMessageSlot(1, "Menu", 10);
		setMessageSlot(0, "Morze", 50);
		followPlayer();
		GameUi.showDialog(seaDialogId);
	}

	/**
	 * Example: with no port within reach shipAtPosition is −1, count drops to 2 and the menu shows
	 * only 'Płyń do' and 'Status'.
	 */
	private static void showSeaPortMenu() {
		final int dialogId = GameUi.createDialog(
				1, 2, "Morze");
		seaSelection = GameUi.menuSelection(1);
		int count = portMenuIds.length;
		if (shipAtPosition() == -1) {
			--count;
		}
		if (activeShipCount() == 0) {
			--count;
		}
		final String[] labels = new String[count];
		final int[] ids = new int[count];
		for (int entry = 0, i = portMenuIds.length - count; i < portMenuIds.length; ++i) {
			labels[entry] = portMenuLabels[i];
			ids[entry++] = portMenuIds[i];
		}
		GameUi.setMenuEntries(labels, ids);
		GameUi.setDialogText(dialogId, seaSelection);
		GameUi.addButton(dialogId, 0, "Wybierz", 15);
		GameUi.addButton(dialogId, 1, "Wzn\u00f3w", 0);
		GameUi.showDialog(dialogId);
	}

	/**
	 * Shows the trip length of the highlighted entry as the dialog's info line; onSeaHelpKey calls
	 * this on every key release in the sail-to menu.
	 */
	private static void showSailDays() {
		GameUi.setDialogInfo(
				sailToDialogId,
				GameUi.formatOne(
						"%1 dni",
						Integer.toString(
								sailDays[GameUi.selectedIndex()])));
	}

	/**
	 * Menu ids are 60 + town index so onSeaKey can recover the town. sailDays runs parallel to
	 * the entries for showSailDays.
	 */
	private static void openSailToMenu() {
		sailToDialogId = GameUi.createDialog(2, 2, null);
		sailToSelection = GameUi.menuSelection(2);
		// Walks ships backwards and fills from the end, so the entries appear in port index order.
		int count = activeShipCount();
		final String[] labels = new String[count];
		final int[] ids = new int[count];
		sailDays = new int[count];
		int i = ships.length;
		while (--i >= 0) {
			if (ships[i].active) {
				--count;
				ids[count] = 60 + i;
				labels[count] = shipName(i);
				sailDays[count] = distanceToPlayer(i);
			}
		}
		GameUi.setMenuEntries(labels, ids);
		GameUi.setDialogText(sailToDialogId, sailToSelection);
		GameUi.addButton(sailToDialogId, 0, "Wybierz", 15);
		GameUi.addButton(sailToDialogId, 1, "Wr\u00f3\u0107", 11);
		showSailDays();
		GameUi.showDialog(sailToDialogId);
	}

	private static void showStatusMenu() {
		final int dialogId = GameUi.createDialog(3, 2, "Status");
		statusSelection = GameUi.menuSelection(3);
		final int count = statusMenuIds.length;
		final String[] labels = new String[count];
		final int[] ids = new int[count];
		int i = count;
		while (--i >= 0) {
			labels[i] = statusMenuLabels[i];
			ids[i] = statusMenuIds[i];
		}
		GameUi.setMenuEntries(labels, ids);
		GameUi.setDialogText(dialogId, statusSelection);
		GameUi.addButton(dialogId, 0, "Wybierz", 15);
		GameUi.addButton(dialogId, 1, "Wr\u00f3\u0107", 11);
		GameUi.showDialog(dialogId);
	}

	/**
	 * Title is name and age; the lines show rank, total wealth, ship type, hull and crew against
	 * their maxima, and missions completed out of missions taken.
	 */
	private static void showStatusDialog() {
		final int dialogId = GameUi.createDialog(
				4,
				2, GameUi.formatTwo(
						"%1, %2",
						playerName(), Integer
								.toString(playerAge())));
		GameUi.setDialogText(
				dialogId,
				GameUi.makeText(
						GameUi.formatText(
								"%i|17|%1\n%i|7|%2\n%i|16|%3\n%i|10|%4 (%5)\n%i|12|%6 (%7)\n%i|18|%8 (%9)",
								new String[] {
									rankText(),
									Integer.toString(totalWealth()),
									player.shipTypeName(),
									Integer.toString(player.hull),
									Integer.toString(
											shipStats[player.shipTypeIndex][0]),
									Integer.toString(player.crew),
									Integer.toString(
											shipStats[player.shipTypeIndex][3]),
									Integer.toString(missionsCompleted),
									Integer.toString(missionCount)
								}), false));
		GameUi.addButton(
				dialogId, 0, "Ok", 15);
		GameUi.showDialog(dialogId);
	}

	/**
	 * Title shows cargo used over capacity; each good is zero-padded to three digits beside its
	 * icon.
	 */
	private static void showCargoHold() {
		final int dialogId = GameUi.createDialog(
				5,
				2, GameUi.formatTwo(
						"\u0141adownia %1/%2",
						Integer.toString(player.cargoTotal()), Integer
								.toString(player.cargoCapacity())));
		final int[] cargo = player.cargo;
		GameUi.setDialogText(
				dialogId,
				GameUi.makeText(
						GameUi.formatText(
								"%i|0|%1\n%s\n%i|1|%2\n%s\n%i|2|%3\n%s\n%i|3|%4\n%s\n%i|4|%5\n%s\n%i|5|%6\n%s\n%i|6|%7",
								new String[] {
									GameUi.zeroPad(cargo[0], 3),
									GameUi.zeroPad(cargo[1], 3),
									GameUi.zeroPad(cargo[2], 3),
									GameUi.zeroPad(cargo[3], 3),
									GameUi.zeroPad(cargo[4], 3),
									GameUi.zeroPad(cargo[5], 3),
									GameUi.zeroPad(cargo[6], 3)
								}), false));
		GameUi.addButton(
				dialogId, 0, "Ok", 15);
		GameUi.showDialog(dialogId);
	}

	private static void showMissionStatus() {
		final int dialogId = GameUi.createDialog(
				6, 2, "Misja");
		GameUi.setDialogText(
				dialogId,
				GameUi.makeText(missionText(), false));
		GameUi.addButton(
				dialogId, 0, "Ok", 15);
		GameUi.showDialog(dialogId);
	}

	/**
	 * When the player is attacked the only button is Ok (15); otherwise Tak (14) accepts and Nie
	 * (11) declines. resolveEvent gets true only for 14.
	 */
	private static void showEncounter(int shipType, int nation, boolean attacked) {
		final int m = GameUi.createDialog(7, -1, null);
		String text;
		// The nation icon is sprite frame 19 + nation, the same range drawShip uses with
		// nation.
		if (attacked) {
			text = GameUi.formatTwo(
					"Kapitanie, zostali\u015bmy zaatakowani!\n%i|%1|%2",
					Integer.toString(19 + nation),
					shipNames[shipType]);
			GameUi.addButton(
					m, 0, "Ok", 15);
		} else {
			text = GameUi.formatTwo(
					"Kapitanie, statek na horyzoncie! Atakujemy?\n%i|%1|%2",
					Integer.toString(19 + nation),
					shipNames[shipType]);
			GameUi.addButton(
					m, 0, "Tak", 14);
			GameUi.addButton(m, 1,
					"Nie", 11);
		}
		GameUi.setDialogText(m, GameUi.makeText(text, false));
		GameUi.openDialog(m);
	}

	private static void showDesertionDialog(int lost) {
		final int m = GameUi.createDialog(
				8,
				3,
				"Dezercja!");
		GameUi.setDialogText(
				m,
				GameUi.makeText(
						GameUi.formatOne(
								"Niestety, nikt nie lubi pracowa\u0107 za friko. W\u0142a\u015bnie straci\u0142e\u015b %1 cz\u0142onk\u00f3w za\u0142ogi.",
								Integer.toString(lost)),
						false));
		GameUi.addButton(
				m,
				0,
				"Ok", 15);
		GameUi.openDialog(m);
	}

	/**
	 * Release handler at sea: any release in the sail-to menu refreshes the day count, and action
	 * 35 opens help for the status and sea menus.
	 */
	private static void onSeaHelpKey(int slot, int action) {
		if (slot == 2) {
			showSailDays();
		} else if (action == 35) {
			if (slot == 3) {
				showMessageDialog(helpTexts[8]);
			} else if (slot == 1) {
				showMessageDialog(helpTexts[1]);
			}
		}
	}

	/**
	 * Slots: 0 map HUD, 1 sea menu, 2 sail-to, 3 status menu, 4..6 status pages, 7 encounter, 8
	 * desertion. The sea menu opens from the HUD only in worldMode 1, so not during a voyage.
	 */
	private static void onSeaKey(int slot, int action) {
		if (slot == 0) {
			if (worldMode == 1 && action == 50) {
				GameUi.showSeaMenu();
			}
			if (action == 10) {
				GameUi.openGameMenu();
			}
		} else if (slot == 1) {
			if (action == 51) {
				enterPort();
			} else if (action == 52) {
				openSailToMenu();
			} else if (action == 33) {
				openStatusScreen();
			} else if (action == 0) {
				GameUi.showSeaScreen();
			} else if (action == 10) {
				openQuickMenu();
			}
		} else if (slot == 8) {
			GameUi.closeDialog();
			// After the desertion message the player enters the port that was deferred.
			selectShip(shipAtPosition());
		} else if (slot == 2) {
			if (action == 11) {
				GameUi.showSeaMenu();
			} else if (action >= 60) {
				// Sail-to ids are 60 + port index.
				sailToTown(action - 60);
			}
		} else if (slot == 3) {
			if (action == 11) {
				returnFromStatus();
			} else if (action == 54) {
				showStatusDialog();
			} else if (action == 55) {
				showCargoHold();
			} else if (action == 56) {
				showMissionStatus();
			}
		} else if (slot == 4 || slot == 5 || slot == 6) {
			if (action == 15) {
				showStatusMenu();
			}
		} else if (slot == 7) {
			GameUi.closeDialog();
			if (action != 11) {
				// Declining (11) leaves no trace; any other answer goes to resolveEvent, which
				// starts the battle.
				resolveEvent(action == 14);
			}
		}
	}

	/**
	 * Rebuilds the quick menu and hands action to GameUi.showSubMenu; the exit dialog's 'Nie'
	 * calls this with 6, the id of the exit entry.
	 */
	private static void showQuickMenu(int action) {
		openQuickMenuView();
		GameUi.showSubMenu(quickDialogId, action);
	}

	private static void openQuickMenuView() {
		final int m = GameUi.createDialog(
				0,
				2,
				"Szybkie menu");
		quickDialogId = GameUi.menuSelection(0);
		GameUi.setMenuEntries(quickMenuLabels, quickMenuIds);
		GameUi.setDialogText(m, quickDialogId);
		GameUi.addButton(
				m,
				0, "Wybierz", 15);
		GameUi.addButton(
				m,
				1,
				"Wzn\u00f3w", 0);
		GameUi.showDialog(m);
	}

	private static void onQuickMenuHelp(int slot, int action) {
		if (action == 35 && slot == 0) {
			showMessageDialog(helpTexts[2]);
		}
	}

	private static void showExitDialog() {
		final int m = GameUi.createDialog(1, 2, "Wyj\u015bcie");
		GameUi.setDialogText(
				m,
				GameUi.makeText("Czy chcesz zako\u0144czy\u0107 gr\u0119? Po ponownym uruchomieniu b\u0119dziesz m\u00f3g\u0142 kontynuowa\u0107 przygod\u0119 od ostatnio odwiedzonego portu.", false));
		GameUi.addButton(m, 0, "Tak", 15);
		GameUi.addButton(m, 1, "Nie", 11);
		GameUi.showDialog(m);
	}

	/**
	 * Resume (0) returns to the screen held in pendingAction; Tak in the exit dialog (slot 1)
	 * quits the application.
	 */
	private static void onQuickMenuKey(int slot, int action) {
		if (slot == 0) {
			if (action == 0) {
				resolvePending();
			} else if (action == 10) {
				openMainMenu();
			} else if (action == 3) {
				openOptions();
			} else if (action == 4) {
				openHelp();
			} else if (action == 6) {
				showExitDialog();
			}
		} else if (slot == 1) {
			if (action == 15) {
				GameUi.exitApp();
			} else {
				showQuickMenu(6);
			}
		}
	}

	public static final void showMessage(String text) {
		GameUi.showMessage(text);
	}

	/**
	 * Returns the previous state and switches to newState, except while a message is up (state 6).
	 * Then newState is queued in savedScreenState for when the message closes and newState itself
	 * is returned, so a caller keeping the result gets the new state, not the old.
	 */
	private static int swapScreen(int newState) {
		if (screenState == 6) {
			savedScreenState = newState;
			return newState;
		}
		final int previous = screenState;
		screenState = newState;
		return previous;
	}

	public static final void resetInput() {
		GameUi.resetKeys();
	}

	/**
	 * Dispatches on the screen; in state 6 any key closes the message and restores the parked
	 * state.
	 */
	public static final void onKeyPressed(int slot, int action) {
		if (screenState == 1) {
			GameUi.onMenuKey(slot, action);
		} else if (screenState == 2) {
			onSeaKey(slot, action);
		} else if (screenState == 3) {
			onTownKey(slot, action);
		} else if (screenState == 4) {
			onBattleKey(slot, action);
		} else if (screenState == 5) {
			onQuickMenuKey(slot, action);
		} else if (screenState == 6) {
			resumeAfterPause();
		}
	}

	/**
	 * Release events drive help pages and list refreshes; menus (state 1) ignore them.
	 */
	public static final void onKeyReleased(int slot, int action) {
		if (screenState == 1) {
			return;
		}
		if (screenState == 2) {
			onSeaHelpKey(slot, action);
		} else if (screenState == 3) {
			onTownReleaseKey(slot, action);
		} else if (screenState == 4) {
			onBattleHelpKey(slot, action);
		} else if (screenState == 5) {
			onQuickMenuHelp(slot, action);
		}
	}

	public static final void onSeaAction(int action) {
		if (screenState == 1) {
			GameUi.onMenuAction(action);
		}
	}

	public static final void openMainMenuPlay() {
		GameUi.showTitle();
		swapScreen(1);
	}

	public static final void startGame() {
		GameUi.playMusic(27);
		GameUi.startNewGameScreen();
		swapScreen(1);
	}

	public static final void openQuickMenu() {
		openQuickMenuView();
		// The previous screen becomes pendingAction, which resolvePending, hasSavedGame and
		// loadGame read.
		pendingAction = swapScreen(5);
		showHelpOnce(2);
	}

	/**
	 * After a pirate encounter every nation's hostility value drops by the event cost.
	 * Otherwise the met nation's value rises by it, but only when the player chose to attack
	 * (action 14). Values stay within minHostility..maxHostility, 0..100.
	 */
	private static void resolveEvent(boolean commit) {
		final int cost = eventCost[encounterShipType];
		if (encounterNation == 4) {
			easeHostility(cost);
		} else if (commit) {
			addHostility(encounterNation, cost);
		}
		GameUi.closeEncounter();
		GameUi.showBattleScreen();
	}

	public static final void openBattle() {
		GameUi.playMusic(-1);
		openBattleHud();
		// The intro's Ok (15) starts the battle.
		showInfoDialog(15);
		swapScreen(4);
	}

	public static final void openSeaMenu() {
		showSeaPortMenu();
		showHelpOnce(1);
	}

	private static void openDockMenu() {
		showDockMenu();
		showHelpOnce(5);
	}

	private static void openMarketMenu() {
		showMarket();
		showHelpOnce(6);
	}

	private static void openTavernMenu() {
		showTavernMenu();
		showHelpOnce(7);
	}

	private static void openBankMenu() {
		showBank();
		showHelpOnce(9);
	}

	private static void openMainMenu() {
		GameUi.playMusic(27);
		GameUi.showMainMenu();
		swapScreen(1);
	}

	public static final void openHelp() {
		GameUi.showHelpScreen();
		lastMenuState = swapScreen(1);
	}

	public static final void openOptions() {
		GameUi.showOptionsScreen();
		lastMenuState = swapScreen(1);
	}

	private static void openStatusScreen() {
		showStatusMenu();
		// returnState remembers where the status menu came from, so returnFromStatus can go back
		// to the sea menu or the town.
		returnState = swapScreen(2);
		showHelpOnce(8);
	}

	public static final void openSeaScreen() {
		GameUi.playMusic(-1);
		openSeaHud();
		swapScreen(2);
		showHelpOnce(0);
	}

	public static final void openTradeScreen() {
		GameUi.playMusic(28);
		showTradeMenu();
		swapScreen(3);
		showHelpOnce(4);
	}

	/**
	 * pendingAction 0 means no game is running in memory; it is cleared after use.
	 */
	private static void resolvePending() {
		if (pendingAction == 2) {
			GameUi.showSeaScreen();
		} else if (pendingAction == 3) {
			GameUi.showTownScreen();
		} else if (pendingAction == 4) {
			GameUi.showBattleScreen();
		}
		pendingAction = 0;
	}

	private static void sailToTown(int shipIdx) {
		// A port at distance 0 is already reached, which also keeps voyageLength above 0 for the
		// division in the voyage gauge.
		if (distanceToPlayer(shipIdx) != 0) {
			startVoyage(shipIdx);
		}
		GameUi.showSeaScreen();
	}

	public static final void menuBack(int screenId) {
		// lastMenuState 5 means help or options were opened from the quick menu, which is rebuilt;
		// otherwise GameUi restores screenId.
		if (lastMenuState == 5) {
			openQuickMenuView();
		} else {
			GameUi.restoreScreen(screenId);
		}
		swapScreen(lastMenuState);
	}

	private static void returnFromStatus() {
		if (returnState == 2) {
			openSeaMenu();
			return;
		}
		openTradeScreen();
	}

	private static void endAfterDeath() {
		GameUi.showDeathEnd();
		swapScreen(1);
	}

	private static void endAfterRetirement() {
		GameUi.showRetirementEnd();
		swapScreen(1);
	}

	public static final void saveGame() {
		// With screenState 0 during the write, writeState stores only the false flag, so the
		// record then reads as no saved game; the state is put back afterwards.
		final int previous = screenState;
		screenState = 0;
		saveGameRecord();
		screenState = previous;
	}

	/**
	 * Mutiny ending: a fresh Pinnace at the nearest active port, with gold capped at 1000.
	 */
	private static void caughtNewGame() {
		clearRoute();
		GameUi.showSeaScreen();
		showMessageDialog(
				"Niepisany zwyczaj w\u015br\u00f3d pirackiej braci daje Ci szanse zacz\u0105\u0107 raz jeszcze - wyrzucili Ci\u0119 w najbli\u017cszym porcie, dali troch\u0119 z\u0142ota. Uda\u0142o Ci si\u0119 kupi\u0107 male\u0144k\u0105 \u0142upink\u0119, skrzykn\u0105\u0107 star\u0105 za\u0142og\u0119 i raz jeszcze masz szans\u0119 pokaza\u0107 tym psubratom kto tutaj naprawd\u0119 si\u0119 liczy!");
	}

	private static void onPrisonRelease() {
		clearRoute();
		// Prison costs 18 months; past year 30 the game ends in retirement instead of resuming at
		// sea.
		advanceMonths(18);
		if (year > 30) {
			endAfterRetirement();
			return;
		}
		GameUi.showSeaScreen();
		showMessageDialog(
				"Niebywa\u0142e! Po wyjsciu na wolno\u015b\u0107 okaza\u0142o si\u0119, \u017ce kamraci o Tobie nie zapomnieli. Co prawda ta \u0142upina to nie to samo co Tw\u00f3j poprzedni okr\u0119t, a i z\u0142ota w kufrze nie za du\u017co, ale jeste\u015b wolny i mo\u017cesz znowu zawojowa\u0107 \u015bwiat.");
	}

	/**
	 * Pauses the current screen as state 6; the next key press resumes the parked state. A message
	 * over a message replaces it and keeps the state parked by the first.
	 */
	private static void showMessageDialog(String text) {
		GameUi.openDialog(-1);
		final int messageId = GameUi.createDialog(13, -1, null);
		GameUi.setDialogText(
				messageId,
				GameUi.makeText(text, false));
		GameUi.addButton(messageId, 0, "Ok", 15);
		GameUi.openDialog(messageId);
		// Only the first message parks the screen; calling swapScreen(6) again would park state 6
		// itself and the pause could never end.
		if (screenState != 6) {
			savedScreenState = swapScreen(6);
		}
	}

	private static void resumeAfterPause() {
		GameUi.openDialog(-1);
		screenState = savedScreenState;
		GameUi.onMessageClosed();
	}

	/**
	 * Same mapping as resolvePending, used by loadGame to continue the game in memory.
	 */
	private static final void resolveQuickPending() {
		if (pendingAction == 3) {
			GameUi.showTownScreen();
		} else if (pendingAction == 2) {
			GameUi.showSeaScreen();
		} else if (pendingAction == 4) {
			GameUi.showBattleScreen();
		}
		pendingAction = 0;
	}

	public static final boolean hasPendingAction() {
		return pendingAction != 0;
	}

	/**
	 * A game in memory counts as saved; otherwise the first boolean of record 1 tells whether the
	 * record holds a game. A missing store throws, rs stays null, and the inner catch absorbs the
	 * exception from closing it, giving false.
	 */
	public static final boolean hasSavedGame() {
		if (hasPendingAction()) {
			return true;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("GameStore", false);
			final byte[] data = rs.getRecord(1);
			final DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data));
			final boolean saved = dis.readBoolean();
			rs.closeRecordStore();
			return saved;
		} catch (Exception e2) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex2) {
			}
			return false;
		}
	}

	/**
	 * With a game in memory, loading only returns to its screen; otherwise record 1 is read. A
	 * failure leaves the fields that readState had already set.
	 */
	public static final void loadGame() {
		if (hasPendingAction()) {
			resolveQuickPending();
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("GameStore", false);
			final byte[] bytes = rs.getRecord(1);
			final DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(bytes));
			readState(dis);
			dis.close();
			rs.closeRecordStore();
		} catch (Exception e2) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * The whole store is deleted and recreated so the one record is added as id 1 again, the id
	 * hasSavedGame and loadGame read; every failure is swallowed.
	 */
	private static void saveGameRecord() {
		try {
			RecordStore rs1 = null;
			try {
				rs1 = RecordStore.openRecordStore("GameStore", false);
				rs1.deleteRecord(1);
				rs1.closeRecordStore();
			} catch (Exception e2) {
				try {
					rs1.closeRecordStore();
				} catch (Exception ex3) {
				}
			}
			RecordStore.deleteRecordStore("GameStore");
		} catch (Exception ex) {
		}
		RecordStore rs = null;
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			writeState(dos);
			dos.close();
			final byte[] data = bos.toByteArray();
			rs = RecordStore.openRecordStore("GameStore", true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e2) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex4) {
			}
		}
	}

	/**
	 * Layout, read back by readState in the same order: the running flag, then writeGame,
	 * writeShips and the market of the port the player is in. selectedShip must be a valid port
	 * index when running is true.
	 */
	private static final void writeState(DataOutputStream dos) throws IOException {
		final boolean running = screenState != 0;
		dos.writeBoolean(running);
		if (running) {
			writeGame(dos);
			writeShips(dos);
			ships[selectedShip].writeMarket(dos);
		}
	}

	/**
	 * The flag is skipped because hasSavedGame already read it. Loading ends on the town screen;
	 * records are written by selectShip and releaseSelectedShip while selectedShip names a port.
	 */
	private static final void readState(DataInputStream dis) throws IOException {
		dis.readBoolean();
		readGame(dis);
		readWorldState(dis);
		ships[selectedShip].readMarket(dis);
		GameUi.showTownScreen();
	}

	/**
	 * Length of (dx, dy) through GameUi.sqrtFixed of the squared length shifted down 8; the long
	 * casts keep large coordinates from overflowing while squaring.
	 */
	private static int distanceOf(int dx, int dy) {
		return GameUi.sqrtFixed(
				(int) ((dx * (long) dx + dy * (long) dy) >> 8));
	}

	/**
	 * Squared length shifted down 8, without a root, for comparisons against a squared range.
	 */
	public static final int vectorLength(int dx, int dy) {
		return (int) ((dx * (long) dx + dy * (long) dy) >> 8);
	}

	private static void normalize(int[] vector) {
		final int length = distanceOf(vector[0], vector[1]);
		vector[0] = (vector[0] << 8) / length;
		vector[1] = (vector[1] << 8) / length;
	}

	/**
	 * Angles are 8.8 degrees: 92160 is 360° and 23040 is 90°.
	 */
	public static final int clampAngle(int angle) {
		return GameUi.wrap(angle, 0, 92160);
	}

	public static final int quarterTurn(int angle) {
		return clampAngle(angle + 23040);
	}

	/**
	 * Zero vectors return 0 before normalize could divide by their length. The result is (69120 −
	 * atan2) mod 92160, 69120 being 270°.
	 */
	public static final int angleOf(int dx, int dy) {
		final int[] vector = new int[] { dx, dy };
		final int lengthSquared = (int) (
				(vector[0] * (long) vector[0]
						+ vector[1] * (long) vector[1]) >> 8);
		if (lengthSquared == 0) {
			return 0;
		}
		normalize(vector);
		return (69120 - GameUi.atan2(vector[1], vector[0])) % 92160;
	}

	/**
	 * Distance measured forward from 'from' to 'to', wrapping past 360°. Example: from 80000 to
	 * 1000 gives 92160 + 1000 − 80000 = 13160.
	 */
	public static final int angleDiff(int from, int to) {
		if (from > to) {
			return 92160 + to - from;
		}
		return to - from;
	}

	/**
	 * An arc with start > end crosses 0. Example: start 80000, end 10000 and value 5000 pass
	 * because 5000 + 92160 ≥ 80000 and 5000 ≤ 10000.
	 */
	public static final boolean inAngleArc(int start, int end, int value) {
		if (start < end) {
			return value >= start && value <= end;
		}
		if (value >= start) {
			return value >= start && value <= end
					+ 92160;
		}
		return value + 92160 >= start && value <= end;
	}

	/**
	 * Compares the squared distance with GameUi.collisionRange of the summed radii.
	 */
	public static final boolean inCollisionRange(
			int ax, int ay, int r1,
			int bx, int by, int r2) {
		return vectorLength(ax - bx, ay - by)
				<= GameUi.collisionRange(r1 + r2);
	}

	/**
	 * Registers a map view slot of kind 7 showing the 128 × 112 viewport; view is stored in
	 * slotValue for GameUi.
	 */
	private static int createMapView(int view) {
		final int slot = GameUi.allocSlot(7);
		GameUi.initMap(
				mapWidth, mapHeight,
				GameUi.loadTileset(15),
				tileData, tileTypes,
				128, 112);
		GameUi.slotValue[slot] = view;
		return slot;
	}

	/**
	 * Anchors are MIDP Graphics constants: 20 top-left, 17 top-centre, 36 bottom-left. The rank
	 * gauge is rankProgress scaled to 50 pixels, and gold is capped at 99999 to fit five digits.
	 */
	public static final void drawHud(Graphics g) {
		drawWorld(g, cameraX, cameraY);
		final int bar = GameUi.loadSprite(12);
		int x = (128 - GameUi.spriteWidth(bar)) / 2;
		GameUi.drawSprite(bar, g, x, 0, 20);
		GameUi.fillGauge(g, x + 35, 13, rankProgress() * 50 / 100, 1,
				16768290);
		final int font = GameUi.loadFont(23);
		GameUi.drawText(font, g, dateString(), x + 36, 2, 17);
		final int icons = GameUi.loadSprite(7);
		final int h = GameUi.spriteHeight(icons);
		x += 66;
		GameUi.drawSpriteFrame(icons, g, h * 7, 0, h, h, x, 0, 20);
		GameUi.drawText(font, g,
				GameUi.padLeft(Integer.toString(Math.min(gold, 99999)), 5, '0'),
				x + (h + 2), 2, 20);
		// During a voyage a panel shows progress as voyageStep × 66 / voyageLength pixels with
		// icon 16 at its tip. Example: day 3 of 10 gives 19 pixels.
		if (getWorldMode() == 2) {
			final int voyage = GameUi.loadSprite(13);
			final int vx = (128 - GameUi.spriteWidth(voyage)) / 2;
			final int vy = (128 - GameUi.spriteHeight(voyage)) / 2;
			final int vw = voyageStep * 66 / voyageLength;
			GameUi.drawSprite(voyage, g, vx, vy, 20);
			GameUi.fillGauge(g, vx + 20, vy + 6, vw, 5, 0);
			GameUi.drawSpriteFrame(icons, g, 16
					* h, 0, h, h, vx + 20 + vw, vy + 6 - h / 2, 20);
		}
		GameUi.drawSprite(GameUi.loadSprite(14), g, 0, 128, 36);
		if (messageTexts[0] != null) {
			GameUi.drawMessage(g, messageTexts[0], 4);
		}
		if (messageTexts[1] != null) {
			GameUi.drawMessage(g, messageTexts[1], 8);
		}
	}

	public static final void updateSea() {
		updateSeaFrame();
	}

	/**
	 * Direction 16 triggers the left soft key's action; action 35 shows the sea help page.
	 */
	public static final void handleMessageKey(int slot, int action) {
		if (KeyInput.actionOf(action) == 16) {
			GameUi.handleButton(slot, messageActions[0]);
		} else if (action == 35) {
			showMessageDialog(helpTexts[0]);
		}
	}

	/**
	 * action is the soft key index 0 or 1; a stored action of -1 is skipped. The key is always
	 * reported as handled.
	 */
	public static final boolean selectSlot(int slot, int action) {
		if (messageActions[action] != -1) {
			GameUi.handleButton(slot, messageActions[action]);
		}
		return true;
	}

	public static final boolean canExit() {
		return true;
	}

	private static void setMessageSlot(int slot, String text, int action) {
		messageTexts[slot] = text;
		messageActions[slot] = action;
	}

	private static String randomTip() {
		return tavernTips[GameUi.randomBetween(0, tavernTips.length)];
	}

	/**
	 * Reloads the map and the port records, then restarts the calendar at day 0 in sailing mode.
	 */
	public static final void resetWorld() {
		loadMapData();
		loadShips();
		Ship.year = 0;
		Ship.month = 0;
		dayOfMonth = 0;
		tickCounter = 0;
		weekCounter = 0;
		fiveTicks = 0;
		rankChanged = false;
		encounterShipType = 0;
		encounterNation = 0;
		setWorldMode(1);
	}

	private static void flagRankUp() {
		rankChanged = true;
	}

	/**
	 * Chooses a random active port and makes it the only active one.
	 */
	public static final int pickActiveShipIndex() {
		int count = activeShipCount();
		final int[] indices = new int[count];
		int index = ships.length;
		while (--index >= 0) {
			if (ships[index].active) {
				indices[--count] = index;
			}
		}
		final int pick = indices[GameUi.randomBetween(0, indices.length)];
		setOnlyActive(pick);
		return pick;
	}

	/**
	 * Markets are regenerated only after every record is loaded, because regenerateMarket reaches
	 * other ports through randomOtherShip and distanceBetween. Read errors are swallowed.
	 */
	private static final void loadShips() {
		try {
			final DataInputStream dis = new DataInputStream(
					GameUi.openResource(24));
			final short count = dis.readShort();
			ships = new Ship[count];
			for (int i = 0; i < count; i++) {
				final Ship obj = new Ship();
				obj.loadShip(dis, i);
				ships[i] = obj;
			}
			regenerateAllShips();
			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Resource 26 holds the map size and tile bytes, resource 25 the tile type table.
	 */
	public static final void loadMapData() {
		try {
			DataInputStream dis = new DataInputStream(
					GameUi.openResource(26));
			readMapHeader(dis);
			dis.close();
			dis = new DataInputStream(
					GameUi.openResource(25));
			readTileTable(dis);
			dis.close();
		} catch (Exception ex) {
		}
	}

	private static final void readMapHeader(DataInputStream dis) throws IOException {
		mapWidth = dis.readUnsignedShort();
		mapHeight = dis.readUnsignedShort();
		tileData = new byte[mapWidth * mapHeight];
		dis.readFully(tileData);
	}

	/**
	 * tileTypes holds 2 × tileTableOffset bytes, and tileAt indexes it from position
	 * tileTableOffset on.
	 */
	private static final void readTileTable(DataInputStream dis) throws IOException {
		tileTableOffset = dis.readUnsignedShort();
		tileTypes = new byte[tileTableOffset * 2];
		dis.readFully(tileTypes);
	}

	private static void setWorldMode(final int mode) {
		worldMode = mode;
	}

	private static int getWorldMode() {
		return worldMode;
	}

	/**
	 * Frees the tile arrays; tileAt needs loadMapData to fill them again before it runs.
	 */
	public static final void releaseMapData() {
		tileData = null;
		tileTypes = null;
	}

	private static String shipName(int idx) {
		return ships[idx].captainNameOf;
	}

	private static int shipCapacity(int idx) {
		return ships[idx].baseCapacity();
	}

	private static int activeShipCount() {
		int count = 0;
		int index = ships.length;
		while (--index >= 0) {
			if (ships[index].active) {
				++count;
			}
		}
		return count;
	}

	private static void setOnlyActive(int index) {
		int i = ships.length;
		while (--i >= 0) {
			ships[i].active = false;
		}
		ships[index].active = true;
	}

	/**
	 * Scans from the highest index down and returns the first port within isNear range, or -1.
	 */
	private static int shipAtPosition() {
		int index = ships.length;
		while (--index >= 0) {
			if (ships[index].isNear(
					player.posX,
					player.posY)) {
				return index;
			}
		}
		return -1;
	}

	private static void activateShip(int shipIdx) {
		ships[shipIdx].markActive();
	}

	private static int[] minPrices(int shipIdx) {
		return ships[shipIdx].minPrices;
	}

	private static int[] maxPrices(int shipIdx) {
		return ships[shipIdx].maxPrices;
	}

	private static int[] stockOf(int shipIdx) {
		return ships[shipIdx].marketStock;
	}

	private static int[] offeredShipTypesOf(int shipIdx) {
		return ships[shipIdx].offeredShipTypes;
	}

	private static void setStock(int shipIdx, int[] stockNeeded) {
		System.arraycopy(stockNeeded, 0, ships[shipIdx].marketStock, 0, 7);
	}

	/**
	 * Trip length in days: the distance from the player to the port's home position divided by
	 * 1024.
	 */
	private static int distanceToPlayer(int townIdx) {
		return distanceOf(
				player.posX - ships[townIdx].homeX,
				player.posY - ships[townIdx].homeY)
				/ 1024;
	}

	/**
	 * Uses posX/posY of the two ports rather than homeX/homeY.
	 */
	private static int distanceBetween(int from, int to) {
		return distanceOf(
				ships[from].posX - ships[to].posX,
				ships[from].posY - ships[to].posY)
				/ 1024;
	}

	private static void moveToShip(int shipIdx) {
		player.setPosition(ships[shipIdx].homeX,
				ships[shipIdx].homeY);
	}

	/**
	 * Shifts the graphics origin by the camera so map, ports and player draw in map pixels, then
	 * undoes the shift.
	 */
	private static void drawWorld(Graphics g, int tx, int ty) {
		g.translate(-tx, -ty);
		GameUi.drawMap(g);
		drawShips(g);
		player.draw(g);
		g.translate(tx, ty);
	}

	/**
	 * Steering, camera and the promotion message run only while sailing freely; the calendar
	 * advances in both modes.
	 */
	private static void updateSeaFrame() {
		if (worldMode == 1) {
			steerAndMove();
			snapCamera();
			if (rankChanged) {
				GameUi.playSound(32);
				showMessageDialog(
						GameUi.formatOne(
								"Mi\u0142o mi zakomunikowa\u0107, \u017ce w\u0142a\u015bnie awansowa\u0142e\u015b! Twoja nowa ranga to:\n%i|17|%1\nGratulacje piracie!",
								rankText()));
				rankChanged = false;
			}
		}
		advanceTick();
	}

	private static final void drawShips(Graphics g) {
		int index = ships.length;
		while (--index >= 0) {
			if (ships[index].visibleOnMap()) {
				ships[index].drawShip(g);
			}
		}
	}

	/**
	 * Position units to pixels, × 12 / 256. Example: 1000 gives 46.
	 */
	public static final int toMapX(int x) {
		return x * 12 >> 8;
	}

	public static final int toMapY(int y) {
		return y * 12 >> 8;
	}

	/**
	 * Anything outside the map counts as type 2, so the border blocks like land; the tile byte is
	 * masked to 0..255.
	 */
	private static int tileAt(int col, int row) {
		if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
			return 2;
		}
		return tileTypes[tileTableOffset + (tileData[mapWidth * row + col] & 255)];
	}

	/**
	 * Example: year 3, month 0, dayOfMonth 4 shows 1653.01.05.
	 */
	private static String dateString() {
		return new StringBuffer().append(1650 + year).append(".")
				.append(GameUi.zeroPad(month + 1, 2)).append(".")
				.append(GameUi.zeroPad(dayOfMonth + 1, 2)).toString();
	}

	/**
	 * Jumps whole months and starts the month at day 0; the excess carries into years. Example:
	 * month 8 plus 18 gives 26, so two years more and month 2.
	 */
	private static void advanceMonths(int months) {
		Ship.dayOfMonth = 0;
		Ship.month += months;
		Ship.year += Ship.month / 12;
		Ship.month %= 12;
	}

	/**
	 * Sailing adds 83 per frame, so a day passes on the 25th frame (25 × 83 = 2075); a voyage
	 * passes a day every frame. The counter restarts at 0 rather than keeping the excess.
	 */
	private static void advanceTick() {
		if (worldMode == 1) {
			tickCounter += 83;
		} else {
			tickCounter += 2000;
		}
		if (tickCounter >= 2000) {
			tickCounter = 0;
			if (++dayOfMonth >= daysInMonthOf(month)) {
				dayOfMonth = 0;
				if (++month >= 12) {
					month = 0;
					// Past year 30 the retirement ending opens, but the rest of this day's steps
					// still run.
					if (++Ship.year > 30) {
						endAfterRetirement();
					}
				}
			}
			// Weekly, markets regenerate and wages are paid; every fifth day an encounter appears
			// with 80% chance; a voyage arrives when voyageStep reaches voyageLength; mission days
			// count down last.
			if (++weekCounter == 7) {
				weekCounter = 0;
				regenerateAllShips();
				payCrewWages();
			}
			if (++fiveTicks == 5) {
				fiveTicks = 0;
				if (GameUi.randomPercent() < 80) {
					spawnRandomEncounter();
				}
			}
			if (worldMode == 2 && ++voyageStep == voyageLength) {
				arriveAtPort();
			}
			advanceMission();
		}
	}

	/**
	 * Takes the current port's offer; bandIndex is passed both as the mission type and as
	 * missionGood.
	 */
	private static void assignMissionFromShip() {
		final Ship ship = ships[selectedShip];
		setMission(ship.bandIndex, ship.bandIndex, ship.bounty, ship.destIndex,
				ship.dueDays);
	}

	/**
	 * Rerolls every port's market, at load and once a week.
	 */
	private static void regenerateAllShips() {
		int index = ships.length;
		while (--index >= 0) {
			ships[index].regenerateMarket();
		}
	}

	private static int daysInMonthOf(int monthIndex) {
		if (monthIndex == 1 && Ship.year % 4 == 0) {
			return 29;
		}
		return daysInMonth[monthIndex];
	}

	/**
	 * First a group is picked by windWeights, then an event inside it. Role 2 ships, and 10% of
	 * role 0 ships, sail as pirates (nation 4) and attack with 85% chance. Otherwise a nation 0..3
	 * is drawn. Its hostility value, scaled by attackChanceScale / 256, is the attack chance:
	 * half of it for role 0, twice it for role 1. Example: a value of 40 gives 20% or 80%.
	 */
	private static void spawnRandomEncounter() {
		GameUi.playSound(29);
		final int group = GameUi.pickWeighted(windWeights);
		encounterShipType = eventIds[group][GameUi.pickWeighted(eventWeights[group])];
		final int role = shipRole[encounterShipType];
		boolean attacked;
		if ((role == 0 && GameUi.randomPercent() < 10) || role == 2) {
			encounterNation = 4;
			attacked = GameUi.rollChance(85);
		} else {
			encounterNation = GameUi.randomBetween(0, 4);
			attacked = GameUi.rollChance(
					attackChanceScale[role] * hostility[encounterNation] >> 8);
		}
		showEncounter(encounterShipType, encounterNation, attacked);
	}

	private static void startVoyage(int shipIdx) {
		voyageLength = distanceToPlayer(shipIdx);
		voyageStep = 0;
		voyageTarget = shipIdx;
		setWorldMode(2);
	}

	private static void arriveAtPort() {
		moveToShip(voyageTarget);
		setWorldMode(1);
	}

	/**
	 * Nearest active port to (x, y) by home position. The scan runs downwards with ≤, so ties go
	 * to the lowest index, and 0 is returned when no port is active.
	 */
	private static int nearestShip(int x, int y) {
		int minDist = Integer.MAX_VALUE;
		int best = 0;
		int index = ships.length;
		while (--index >= 0) {
			if (ships[index].active) {
				int dist = vectorLength(
						x - ships[index].homeX,
						y - ships[index].homeY);
				if (dist <= minDist) {
					minDist = dist;
					best = index;
				}
			}
		}
		return best;
	}

	private static int randomOtherShip(int index) {
		return GameUi.randomExcept(index, 0, Ship.ships.length);
	}

	private static int specialtyOf(int shipIdx) {
		return ships[shipIdx].specialtyGood();
	}

	private static void setShipEvent(int shipIdx, int good, int price) {
		ships[shipIdx].setEvent(good, price);
	}

	private static int upgradeKindOf(int shipIdx) {
		return ships[shipIdx].upgradeKind;
	}

	private static int nationOf(int shipIdx) {
		return ships[shipIdx].nation;
	}

	/**
	 * Only the ports' active flags and the calendar are stored; everything else in the records
	 * comes from resource 24 again.
	 */
	private static void writeShips(DataOutputStream dos) throws IOException {
		for (int i = 0; i < ships.length; ++i) {
			dos.writeBoolean(ships[i].active);
		}
		dos.writeInt(year);
		dos.writeInt(month);
		dos.writeInt(dayOfMonth);
		dos.writeInt(tickCounter);
		dos.writeInt(weekCounter);
		dos.writeInt(fiveTicks);
		dos.writeBoolean(rankChanged);
	}

	/**
	 * loadShips rebuilds the records and rerolls every market before the saved flags and calendar
	 * are applied; readState then restores only the current port's market.
	 */
	private static void readWorldState(DataInputStream dis) throws IOException {
		loadShips();
		setWorldMode(1);
		for (int i = 0; i < ships.length; ++i) {
			ships[i].active = dis.readBoolean();
		}
		year = dis.readInt();
		month = dis.readInt();
		dayOfMonth = dis.readInt();
		tickCounter = dis.readInt();
		weekCounter = dis.readInt();
		fiveTicks = dis.readInt();
		rankChanged = dis.readBoolean();
	}

	/**
	 * Resets career and help flags and gives the player a fresh Pinnace (type 0, cannon type 4) at
	 * 0, 0, which callers then move to a port. readGame uses it too, so the player's arrays exist
	 * before they are read.
	 */
	private static void newGameSetup(String name) {
		clearHelpFlags();
		captainName = name;
		rankIndex = 0;
		experience = 0;
		missionCount = 0;
		missionsCompleted = 0;
		goldInHold = 0;
		gold = 1000;
		missionIndex = -1;
		selectedShip = -1;
		mutinyPending = false;
		player = new Ship();
		player.setup(0, 0, 0, 4);
		hostility = GameUi.fillArray(hostility, minHostility);
	}

	/**
	 * The last position serves only to find the nearest active port; ship, cargo and mission are
	 * lost.
	 */
	private static void clearRoute() {
		final int x = player.posX;
		final int y = player.posY;
		player.setup(0, 0, 0, 4);
		moveToShip(nearestShip(x, y));
		setWorldMode(1);
		gold = Math.min(gold, 1000);
		missionIndex = -1;
	}

	/**
	 * startShipType is used as a port index: the new ship is placed on that port's home position.
	 */
	public static final void startNewGame(String name, int startShipType) {
		newGameSetup(name);
		moveToShip(startShipType);
	}

	public static final String playerName() {
		return captainName;
	}

	public static final void addExperience(int amount) {
		experience += amount;
		checkRankUp();
	}

	/**
	 * Gold never drops below 0, so losses beyond the balance are not carried.
	 */
	private static void addGold(int amount) {
		gold = Math.max(gold + amount, 0);
		checkRankUp();
	}

	public static final int totalWealth() {
		return gold + goldInHold;
	}

	/**
	 * Can climb several ranks at once and never lowers the rank. Example at rank 0 with experience
	 * 50 and wealth 12000: ranks 1 (21, 5001) and 2 (41, 10001) are reached, rank 3 needs 81
	 * experience, so rankIndex ends at 2.
	 */
	private static void checkRankUp() {
		final int previousRank = rankIndex;
		while (rankIndex < rankNames.length - 1
				&& experience >= rankThresholdsExp[rankIndex + 1]
				&& totalWealth() >= rankThresholdsGold[rankIndex + 1]) {
			++rankIndex;
		}
		if (rankIndex != previousRank) {
			flagRankUp();
		}
	}

	/**
	 * Half the bar comes from wealth and half from experience, each clamped inside the current
	 * rank's band. Example at rank 0: wealth 2500 gives 50 × 2500 / 5001 = 24, and experience 10
	 * gives 50 × 10 / 21 = 23, so 47 in all. The top rank always shows 100.
	 */
	private static int rankProgress() {
		if (rankIndex == rankNames.length - 1) {
			return 100;
		}
		final int wealth = GameUi.clamp(totalWealth(),
				rankThresholdsGold[rankIndex],
				rankThresholdsGold[rankIndex + 1]);
		final int exp = GameUi.clamp(experience,
				rankThresholdsExp[rankIndex],
				rankThresholdsExp[rankIndex + 1]);
		return 50 * (wealth - rankThresholdsGold[rankIndex]) / (rankThresholdsGold[rankIndex + 1]
				- rankThresholdsGold[rankIndex])
				+ 50 * (exp - rankThresholdsExp[rankIndex])
				/ (rankThresholdsExp[rankIndex + 1] - rankThresholdsExp[rankIndex]);
	}

	private static String rankText() {
		return rankNames[rankIndex];
	}

	public static final int playerAge() {
		return 18 + year;
	}

	private static int selectedShipRef() {
		return selectedShip;
	}

	/**
	 * Desertion: between 10% and 50% of the type's minimum crew leave, but at least 5 sailors
	 * stay. Example: a Brig (minimum 25) with a roll of 40 loses 10. Entry waits until the
	 * desertion dialog is closed.
	 */
	private static void enterPort() {
		if (mutinyPending && player.crew > 5) {
			mutinyPending = false;
			int lost = GameUi.randomBetween(
					10, 50) * shipStats[player.shipTypeIndex][2] / 100;
			if (player.crew - lost < 5) {
				lost = player.crew - 5;
			}
			player.crew -= lost;
			GameUi.playSound(30);
			showDesertionDialog(lost);
			return;
		}
		selectShip(shipAtPosition());
	}

	/**
	 * Reveals the port, opens the town, pays out a mission whose destination this is, then saves.
	 */
	private static void selectShip(int shipIdx) {
		selectedShip = shipIdx;
		activateShip(shipIdx);
		GameUi.showTownScreen();
		if (isOnMission()) {
			completeMission();
		}
		saveGameRecord();
	}

	/**
	 * Saves while selectedShip still names the port, because writeState stores that port's market;
	 * only then is it cleared.
	 */
	private static void releaseSelectedShip() {
		moveToShip(selectedShip);
		saveGameRecord();
		selectedShip = -1;
		GameUi.showSeaScreen();
	}

	/**
	 * Commits the market edit: shipStock is the left (port) column and warehouseStock the right
	 * (player) column set by showMarket.
	 */
	private static void copyCargoFromStock() {
		setStock(selectedShip, shipStockView());
		System.arraycopy(warehouseStockView(), 0, player.cargo, 0, 7);
	}

	/**
	 * Hull-scaled resale value plus all cargo at the port's buying prices. Example: an undamaged
	 * Sloop gives 100 × 10000 × 75 / 10000 = 7500 before cargo.
	 */
	private static int tradeInValue() {
		final int[] prices = minPrices(selectedShip);
		int total = player.sellValue();
		int index = prices.length;
		while (--index >= 0) {
			total += prices[index] * player.cargo[index];
		}
		return total;
	}

	/**
	 * Pays the price minus the trade-in; the new ship starts with empty cargo, no upgrades and a
	 * fresh crew roll at the same position.
	 */
	private static void buyShip(int shipType) {
		addGold(tradeInValue() - shipStats[shipType][7]);
		player.setup(player.posX, player.posY, shipType, 4);
	}

	private static int repairCost() {
		return player.repairPrice();
	}

	/**
	 * Repair refills hull, speed and cannons; its price from repairPrice is half the ship's price
	 * times the missing hull fraction.
	 */
	private static void repairShipFull() {
		addGold(-player.repairPrice());
		player.restoreHull();
	}

	private static boolean shipIntact() {
		return player.hullFull();
	}

	private static boolean canAffordRepair() {
		return gold >= player.repairPrice();
	}

	private static boolean canAffordShip(int shipType) {
		return gold + tradeInValue() >= shipStats[shipType][7];
	}

	private static boolean buyUpgrade(int upgrade) {
		if (gold < player.upgradeCost(upgrade)) {
			return false;
		}
		addGold(-player.upgradeCost(upgrade));
		player.grantUpgrade(upgrade);
		return true;
	}

	/**
	 * Takes as many tavern sailors as there are free berths, limited by what the tavern holds.
	 */
	private static void recruitCrew() {
		player.addCrew(ships[
				selectedShip].takeCrew(player.freeCrewSlots()));
	}

	/**
	 * Clamped to minHostility..maxHostility; addHostility raises one nation, easeHostility lowers
	 * every nation.
	 */
	private static void addHostility(int nation, int amount) {
		hostility[nation] = GameUi.clamp(
				hostility[nation] + amount, minHostility, maxHostility);
	}

	private static void easeHostility(int amount) {
		int index = hostility.length;
		while (--index >= 0) {
			hostility[index] = GameUi.clamp(
					hostility[index] - amount, minHostility,
					maxHostility);
		}
	}

	/**
	 * Each call counts one mission taken, shown on the status page.
	 */
	private static void setMission(int type, int good, int reward, int town, int days) {
		missionIndex = type;
		missionGood = good;
		missionReward = reward;
		missionShip = town;
		missionDays = days;
		++missionCount;
	}

	private static int activeMission() {
		return missionIndex;
	}

	/**
	 * %4 is half the reward, the sum lost if the deadline passes.
	 */
	private static String missionText() {
		if (missionIndex == -1) {
			return "Odwied\u017a tawern\u0119 w pobliskim mie\u015bcie aby otrzyma\u0107 zadanie do wykonania.";
		}
		return GameUi.formatText(
				missionTexts[missionIndex],
				new String[] {
					shipName(missionShip),
					Integer.toString(missionDays),
					Integer.toString(missionReward),
					Integer.toString(missionReward / 2)
				});
	}

	/**
	 * missionExp is looked up before missionIndex is reset to -1.
	 */
	private static void completeMission() {
		GameUi.playSound(32);
		addGold(missionReward);
		addExperience(missionExp[missionIndex]);
		++missionsCompleted;
		missionIndex = -1;
		showMessageDialog(
				GameUi.formatOne(
						"Brawo! Uko\u0144czy\u0142e\u015b misj\u0119. Oto Twoja nagroda:\n%i|7|%1",
						Integer.toString(missionReward)));
	}

	private static void failMission() {
		GameUi.playSound(31);
		addGold(-missionReward / 2);
		missionIndex = -1;
		showMessageDialog(
				GameUi.formatOne(
						"Niestety, nie uko\u0144czy\u0142e\u015b misji na czas i bedziesz musia\u0142 za to zap\u0142aci\u0107.\n%i|8|%1",
						Integer.toString(missionReward / 2)));
	}

	/**
	 * Called once per day; the mission fails on the day missionDays reaches exactly 0.
	 */
	private static void advanceMission() {
		if (missionIndex != -1 && --missionDays == 0) {
			failMission();
		}
	}

	private static boolean isOnMission() {
		return missionIndex != -1
				&& selectedShip == missionShip;
	}

	/**
	 * Key masks 4 and 8 turn by +45° and −45° per frame while held.
	 */
	private static void steerFromKeys() {
		if ((KeyInput.keyMask & 4) != 0) {
			player.turn(11520);
		} else if ((KeyInput.keyMask & 8) != 0) {
			player.turn(-11520);
		}
	}

	private static void steerAndMove() {
		steerFromKeys();
		player.driftForward();
	}

	/**
	 * Wages are 1 gold per sailor per week; a shortfall sets mutinyPending, and gold floors at 0.
	 */
	private static void payCrewWages() {
		if (gold < player.crew) {
			mutinyPending = true;
		}
		addGold(-player.crew);
	}

	/**
	 * Field order must match readGame exactly.
	 */
	private static void writeGame(DataOutputStream dos) throws IOException {
		dos.writeInt(gold);
		dos.writeInt(goldInHold);
		dos.writeUTF(captainName);
		dos.writeInt(missionCount);
		dos.writeInt(missionsCompleted);
		dos.writeInt(experience);
		dos.writeInt(rankIndex);
		dos.writeInt(selectedShip);
		dos.writeInt(missionIndex);
		dos.writeInt(missionGood);
		dos.writeInt(missionReward);
		dos.writeInt(missionShip);
		dos.writeInt(missionDays);
		dos.writeBoolean(mutinyPending);
		player.writeShipState(dos);
		for (int i = 0; i < hostility.length; ++i) {
			dos.writeInt(hostility[i]);
		}
		writeHelpFlags(dos);
	}

	/**
	 * newGameSetup runs first so player has cargo and upgrade arrays for readShipState; the empty
	 * name is then overwritten.
	 */
	private static void readGame(DataInputStream dis) throws IOException {
		newGameSetup("");
		gold = dis.readInt();
		goldInHold = dis.readInt();
		captainName = dis.readUTF();
		missionCount = dis.readInt();
		missionsCompleted = dis.readInt();
		experience = dis.readInt();
		rankIndex = dis.readInt();
		selectedShip = dis.readInt();
		missionIndex = dis.readInt();
		missionGood = dis.readInt();
		missionReward = dis.readInt();
		missionShip = dis.readInt();
		missionDays = dis.readInt();
		mutinyPending = dis.readBoolean();
		player.readShipState(dis);
		for (int i = 0; i < hostility.length; ++i) {
			hostility[i] = dis.readInt();
		}
		readHelpFlags(dis);
	}

	/**
	 * Help pages appear only with GameUi.helpEnabled and only once per saved game.
	 */
	private static void showHelpOnce(int id) {
		if (GameUi.helpEnabled && !helpShown[id]) {
			helpShown[id] = true;
			showMessageDialog(helpTexts[id]);
		}
	}

	private static void clearHelpFlags() {
		int n = 10;
		while (--n >= 0) {
			helpShown[n] = false;
		}
	}

	/**
	 * Written from index 9 down to 0 and read back in that same order.
	 */
	private static void writeHelpFlags(DataOutputStream dos) throws IOException {
		int n = 10;
		while (--n >= 0) {
			dos.writeBoolean(helpShown[n]);
		}
	}

	private static void readHelpFlags(DataInputStream dis) throws IOException {
		clearHelpFlags();
		int n = 10;
		while (--n >= 0) {
			helpShown[n] = dis.readBoolean();
		}
	}

	/**
	 * Resets scroll and selection and clears the column copies until setCompareData fills them.
	 */
	private static int createCompareView(int mode) {
		cannonScroll = 0;
		cannonSelection = 0;
		final int slot = GameUi.allocSlot(8);
		GameUi.slotValue[slot] = mode;
		buyPrices = null;
		sellPrices = null;
		shipStock = null;
		warehouseStock = null;
		return slot;
	}

	/**
	 * Copies the first seven entries of each array into new arrays so edits stay local; used
	 * counts are the column sums. rightFrame goes to frameA and leftFrame to frameB.
	 */
	private static void setCompareData(
			int[] leftPrices, int[] rightPrices, int[] leftStock,
			int[] rightStock, int leftCapacity, int rightCapacity, int leftFrame, int rightFrame) {
		buyPrices = new int[7];
		sellPrices = new int[7];
		shipStock = new int[7];
		warehouseStock = new int[7];
		System.arraycopy(leftPrices, 0, buyPrices, 0, 7);
		System.arraycopy(rightPrices, 0, sellPrices, 0, 7);
		System.arraycopy(leftStock, 0, shipStock, 0, 7);
		System.arraycopy(rightStock, 0, warehouseStock, 0, 7);
		capA = leftCapacity;
		capB = rightCapacity;
		frameA = rightFrame;
		frameB = leftFrame;
		usedB = 0;
		usedA = 0;
		int i = 7;
		while (--i >= 0) {
			usedA += leftStock[i];
			usedB += rightStock[i];
		}
	}

	private static int[] shipStockView() {
		return shipStock;
	}

	public static final int[] warehouseStockView() {
		return warehouseStock;
	}

	/**
	 * Wraps over the seven rows and moves the four-row window just enough to keep the selection
	 * visible. Example: selection 5 with scroll 0 sets scroll 2.
	 */
	private static void scrollCannonSelection(int row) {
		cannonSelection = GameUi.wrap(row, 0, 7);
		if (cannonSelection < cannonScroll) {
			cannonScroll = cannonSelection;
		} else if (cannonSelection > cannonScroll + 4 - 1) {
			cannonScroll = cannonSelection - 4 + 1;
		}
	}

	/**
	 * Columns from the left: left stock, left price, goods icon, right price, right stock; numbers
	 * are right-aligned (anchor 10) and zero-padded to three digits. gap spreads the spare width
	 * over four spaces.
	 */
	public static final void drawShipCard(int slot, Graphics g) {
		GameUi.drawPanel(g, GameUi.slotX[slot], GameUi.slotY[slot], GameUi.slotWidth[slot],
				GameUi.slotHeight[slot]);
		GameUi.drawTitle(g,
				GameUi.formatOne("Z\u0142oto: %1",
						Integer.toString(gold)));
		final int font = GameUi.loadFont(23);
		final int fontHeight = GameUi.fontHeight(font);
		final int sides = GameUi.loadSprite(11);
		final int width = GameUi.spriteWidth(sides) / 2;
		final int height = GameUi.spriteHeight(sides);
		final int top = GameUi.slotY[slot];
		GameUi.drawSpriteFrame(sides, g, frameB * width, 0,
				width,
				height,
				GameUi.slotX[slot] + GameUi.slotWidth[slot] / 4
						- width / 2,
				top, 20);
		GameUi.drawSpriteFrame(sides, g, frameA * width, 0,
				width,
				height,
				GameUi.slotX[slot] + 3 * GameUi.slotWidth[slot] / 4
						- width / 2,
				top, 20);
		final int countsY = top + (height + fontHeight / 2);
		GameUi.drawText(font, g, new StringBuffer()
				.append(usedA).append("/")
				.append(capA).toString(),
				GameUi.slotX[slot]
						+ GameUi.slotWidth[slot] / 4,
				countsY, 17);
		GameUi.drawText(font, g, new StringBuffer()
				.append(usedB).append("/")
				.append(capB).toString(),
				GameUi.slotX[slot]
						+ 3 * GameUi.slotWidth[slot] / 4,
				countsY, 17);
		final int headerY = countsY + 3 * fontHeight / 2;
		final int rowsTop = headerY + GameUi.drawRowsHeight(g, GameUi.slotX[slot], headerY,
				GameUi.slotWidth[slot]);
		int y = rowsTop;
		final int lineLength = GameUi.slotHeight[slot]
				- rowsTop + GameUi.slotY[slot]
				+ 4;
		final int goods = GameUi.loadSprite(7);
		final int spriteSize = GameUi.spriteHeight(goods);
		final int halfRow = (spriteSize + 2) / 2;
		final int digitsWidth = GameUi.textWidth(font, "000");
		final int gap = (GameUi.slotWidth[slot]
				- 4 * digitsWidth - spriteSize)
				/ 4;
		// Four rows of the seven goods are visible at a time.
		final int end = cannonScroll
				+ Math.min(4, 7);
		for (int i = cannonScroll; i < end; i++) {
			if (i == cannonSelection) {
				g.setColor(8352081);
				g.fillRect(GameUi.slotX[slot], y,
						GameUi.slotWidth[slot],
						halfRow << 1);
				GameUi.drawDivider(g, GameUi.slotX[slot],
						y + halfRow,
						GameUi.slotWidth[slot]);
			}
			final int rowY = y + halfRow;
			GameUi.drawText(font, g,
					GameUi.zeroPad(shipStock[i], 3),
					GameUi.slotX[slot] + digitsWidth
							+ gap / 2,
					rowY, 10);
			GameUi.drawText(font, g,
					GameUi.zeroPad(buyPrices[i], 3),
					GameUi.slotX[slot]
							+ 2 * digitsWidth + gap,
					rowY, 10);
			GameUi.drawSpriteFrame(goods,
					g, i * spriteSize, 0,
					spriteSize,
					spriteSize,
					GameUi.slotX[slot]
							+ 2 * digitsWidth
							+ 2 * gap,
					rowY - spriteSize / 2, 20);
			GameUi.drawText(font, g,
					GameUi.zeroPad(
							warehouseStock[i], 3),
					GameUi.slotX[slot]
							+ GameUi.slotWidth[slot]
							- gap / 2,
					rowY, 10);
			GameUi.drawText(font, g,
					GameUi.zeroPad(sellPrices[i], 3),
					GameUi.slotX[slot]
							+ GameUi.slotWidth[slot]
							- digitsWidth - gap,
					rowY, 10);
			y = rowY + halfRow;
			if (i != end - 1) {
				y += GameUi.drawDividerHeight(g,
						GameUi.slotX[slot], y, GameUi.slotWidth[slot]);
			}
		}
		GameUi.drawVerticalLine(g,
				GameUi.slotX[slot] + 2 * digitsWidth + 3
						* gap / 2,
				rowsTop, lineLength);
		GameUi.drawVerticalLine(g,
				GameUi.slotX[slot]
						+ GameUi.slotWidth[slot] - 2
						* digitsWidth - 3 * gap / 2,
				rowsTop, lineLength);
	}

	/**
	 * Direction 1 moves the highlight up and 2 down; direction 16 is ignored here.
	 */
	public static final void onCannonKey(int slot, int action) {
		final int direction = KeyInput.actionOf(action);
		if (direction != 16) {
			if (direction == 1) {
				scrollCannonSelection(cannonSelection - 1);
			} else if (direction == 2) {
				scrollCannonSelection(cannonSelection + 1);
			}
		}
	}

	/**
	 * Checks the key mask on each call: mask 4 moves one unit from the right column to the left
	 * and adds the left price to gold; mask 8 moves one unit from left to right and costs the
	 * right price, which gold must cover. Both require room in the receiving column.
	 */
	public static final void adjustCannonAmount() {
		if ((KeyInput.keyMask & 4) != 0) {
			if (canBuyCannon()) {
				addGold(buyPrices[cannonSelection]);
				warehouseStock[cannonSelection]--;
				usedB--;
				shipStock[cannonSelection]++;
				usedA++;
			}
		} else if ((KeyInput.keyMask & 8) != 0 && canSellCannon()) {
			addGold(-sellPrices[cannonSelection]);
			warehouseStock[cannonSelection]++;
			usedB++;
			shipStock[cannonSelection]--;
			usedA--;
		}
	}

	private static final boolean canBuyCannon() {
		return warehouseStock[cannonSelection] > 0
				&& usedA + 1 <= capA;
	}

	private static final boolean canSellCannon() {
		return shipStock[cannonSelection] > 0
				&& usedB + 1 <= capB
				&& gold >= sellPrices[cannonSelection];
	}

	/**
	 * Copies the default rectangle of the slot's kind.
	 */
	public static final void setSlotGeometry(int slot) {
		final int slotKind = GameUi.slotKind[slot];
		GameUi.slotX[slot] = GameUi.kindDefaultX[slotKind];
		GameUi.slotY[slot] = GameUi.kindDefaultY[slotKind];
		GameUi.slotWidth[slot] = GameUi.kindDefaultW[slotKind];
		GameUi.slotHeight[slot] = GameUi.kindDefaultH[slotKind];
	}

	/**
	 * Registers a bank view of kind 10 and restarts the transfer step.
	 */
	private static int createBankView(int mode) {
		final int slot = GameUi.allocSlot(10);
		GameUi.slotValue[slot] = mode;
		bankStep = 0;
		return slot;
	}

	/**
	 * Left column shows goldInHold under frame 1, right column gold under frame 0, with the gold
	 * icon (frame 7) between.
	 */
	public static final void drawBankCard(int slot, Graphics g) {
		GameUi.drawPanel(g, GameUi.slotX[slot], GameUi.slotY[slot], GameUi.slotWidth[slot],
				GameUi.slotHeight[slot]);
		GameUi.drawTitle(g, "Bank");
		final int font = GameUi.loadFont(23);
		final int fontHeight = GameUi.fontHeight(font);
		final int sides = GameUi.loadSprite(11);
		final int width = GameUi.spriteWidth(sides) / 2;
		final int height = GameUi.spriteHeight(sides);
		final int top = GameUi.slotY[slot];
		GameUi.drawSpriteFrame(sides, g, 1 * width, 0, width,
				height, GameUi.slotX[slot] + GameUi.slotWidth[slot] / 4
						- width / 2, top, 20);
		GameUi.drawSpriteFrame(sides, g, 0 * width, 0, width,
				height,
				GameUi.slotX[slot] + 3 * GameUi.slotWidth[slot] / 4
						- width / 2,
				top, 20);
		final int headerY = top + (height + fontHeight / 2);
		final int rowsTop = headerY + GameUi.drawRowsHeight(g, GameUi.slotX[slot], headerY,
				GameUi.slotWidth[slot]);
		final int lineLength = GameUi.slotHeight[slot]
				- rowsTop + GameUi.slotY[slot]
				+ 4;
		final int goods = GameUi.loadSprite(7);
		final int spriteSize = GameUi.spriteHeight(goods);
		final int halfRow = (spriteSize + 2) / 2;
		final int gap = (GameUi.slotWidth[slot]
				- 2 * spriteSize) / 4;
		final int y = rowsTop + halfRow;
		GameUi.drawDivider(g, GameUi.slotX[slot], y,
				GameUi.slotWidth[slot]);
		GameUi.drawText(font, g, Integer.toString(goldInHold),
				GameUi.slotX[slot] + gap, y, 3);
		GameUi.drawSpriteFrame(goods, g, 7
				* spriteSize, 0, spriteSize,
				spriteSize, GameUi.slotX[slot]
						+ 2 * gap + spriteSize / 2,
				y - spriteSize / 2, 20);
		GameUi.drawText(font, g, Integer.toString(gold),
				GameUi.slotX[slot]
						+ GameUi.slotWidth[slot] - gap,
				y, 3);
		GameUi.drawVerticalLine(g, GameUi.slotX[slot] + 2
				* gap, rowsTop, lineLength);
		GameUi.drawVerticalLine(g,
				GameUi.slotX[slot]
						+ GameUi.slotWidth[slot] - 2
						* gap,
				rowsTop, lineLength);
	}

	/**
	 * Mask 4 moves bankAmount from gold to goldInHold and mask 8 the other way; an amount larger
	 * than the source balance moves nothing. With neither key the step resets, so the next step
	 * starts at 1.
	 */
	public static final void handleBankKey() {
		if ((KeyInput.keyMask & 4) != 0) {
			setDepositMode(false);
			final int bankAmount = bankAmount();
			if (gold >= bankAmount) {
				gold -= bankAmount;
				goldInHold += bankAmount;
			}
		} else if ((KeyInput.keyMask & 8) != 0) {
			setDepositMode(true);
			final int bankAmount2 = bankAmount();
			if (goldInHold >= bankAmount2) {
				gold += bankAmount2;
				goldInHold -= bankAmount2;
			}
		} else {
			bankStep = 0;
		}
	}

	// the step grows tenfold every 12 repeats while the balance allows it
	private static final int bankAmount() {
		// Example: bankStep 30 allows two tenfold steps; with a balance of 50 only the first fits,
		// so 10 is moved.
		final int balance = depositMode ? goldInHold : gold;
		int amount = 1;
		int i = bankStep / 12;
		while (--i >= 0 && amount * 10 <= balance) {
			amount *= 10;
		}
		return amount;
	}

	/**
	 * Repeating a direction counts up; switching direction resets the count to 1.
	 */
	private static final void setDepositMode(final boolean depositMode) {
		if (depositMode == Ship.depositMode) {
			++bankStep;
		} else {
			Ship.depositMode = depositMode;
			bankStep = 1;
		}
	}

	/**
	 * Height fits the side sprite, half a text line and one goods row, capped by the kind's
	 * default and centred vertically inside it.
	 */
	public static final void setLayoutForSlot(int slot) {
		final int fontHeight = GameUi.fontHeight(GameUi.loadFont(23));
		final int spriteHeight = GameUi.spriteHeight(GameUi.loadSprite(11));
		final int rowHeight = GameUi.spriteHeight(GameUi.loadSprite(7)) + 2;
		final int height = spriteHeight + fontHeight / 2
				+ rowHeight + 2;
		final int slotKind = GameUi.slotKind[slot];
		GameUi.slotWidth[slot] = GameUi.kindDefaultW[slotKind];
		GameUi.slotHeight[slot] = Math.min(GameUi.kindDefaultH[slotKind], height);
		GameUi.slotX[slot] = GameUi.kindDefaultX[slotKind];
		GameUi.slotY[slot] = GameUi.kindDefaultY[slotKind]
				+ (GameUi.kindDefaultH[slotKind] - GameUi.slotHeight[slot]) / 2;
	}

	/**
	 * Resets everything that depends on the type: cargo emptied, upgrades cleared, hull and cannons
	 * full, and a fresh crew count. shipStats columns read here: 0 hull, 1 cargo capacity, 2 and 3
	 * the crew range, 4 cannons, 5 the base of speed. Column 7 is the price.
	 */
	public final void setup(int shipX, int shipY, int shipType, int cannon) {
		spriteIndex = 16 + spriteBase[shipType];
		shipTypeIndex = shipType;
		cargo = new int[7];
		upgradeFlags = new boolean[3];
		speed = shipStats[shipTypeIndex][5] << 8;
		hull = shipStats[shipTypeIndex][0];
		crew = GameUi.randomBetween(
				shipStats[shipTypeIndex][2],
				1 + shipStats[shipTypeIndex][3]);
		cannons = shipStats[shipTypeIndex][4];
		cannonType = cannon;
		setPosition(shipX, shipY);
	}

	/**
	 * setup allocates fresh arrays and rolls a crew, then the source's values overwrite them, so
	 * the copy shares no arrays with source.
	 */
	public final void copyFrom(Ship source, int posX, int posY) {
		this.setup(posX, posY,
				source.shipTypeIndex, source.cannonType);
		System.arraycopy(source.cargo, 0, this.cargo, 0, 7);
		System.arraycopy(source.upgradeFlags, 0, this.upgradeFlags, 0, 3);
		this.crew = source.crew;
		this.speed = source.speed;
		this.hull = source.hull;
		this.cannons = source.cannons;
	}

	public final void copyFrom(Ship source) {
		copyFrom(source, source.posX, source.posY);
	}

	/**
	 * heading / 11520 picks one of eight direction frames; the position is offset by half the
	 * frame size first.
	 */
	public final void draw(Graphics g) {
		GameUi.drawFrame(
				GameUi.loadFrameSet(spriteIndex),
				g,
				heading / 11520,
				mapXAhead(),
				mapYAhead());
	}

	/**
	 * 30% of the full speed value; applyDamage never lets speed fall below it.
	 */
	public final int minSpeed() {
		return 30 * (shipStats[shipTypeIndex][5] << 8) / 100;
	}

	/**
	 * Moves 42 units per frame along the heading; move corrects each axis against land.
	 */
	private void driftForward() {
		this.move(
				-GameUi.fixedMul(42,
						GameUi.sinFixed(this.heading)),
				-GameUi.fixedMul(42,
						GameUi.cosFixed(this.heading)));
	}

	/**
	 * Moves by distance along the heading with the same signs as driftForward, without land
	 * checks.
	 */
	public final void pushBack(int distance) {
		this.posX -= GameUi.fixedMul(distance, GameUi.sinFixed(this.heading));
		this.posY -= GameUi.fixedMul(distance, GameUi.cosFixed(this.heading));
	}

	public final void shift(int dx, int dy) {
		this.posX += dx;
		this.posY += dy;
	}

	public final void turn(int innerDiff) {
		this.heading = clampAngle(this.heading + innerDiff);
	}

	public final int maxCrewPower() {
		return shipStats[shipTypeIndex][6];
	}

	private int cargoCapacity() {
		return shipStats[shipTypeIndex][1];
	}

	private int cargoTotal() {
		int n2 = 7;
		int n = 0;
		while (--n2 >= 0) {
			n += cargo[n2];
		}
		return n;
	}

	/**
	 * Hull as a whole percent of the type's full hull; integer division rounds down.
	 */
	private int hullPercent() {
		return this.hull * 100 / shipStats[this.shipTypeIndex][0];
	}

	/**
	 * 75% of the price at full hull, scaled by hull percent. Example: a Brig (25000) at 60% gives
	 * 60 × 25000 × 75 / 10000 = 11250.
	 */
	private int sellValue() {
		return this.hullPercent() * shipStats[this.shipTypeIndex][7] * 75 / 10000;
	}

	/**
	 * Half the price scaled by the missing hull. Example: a Brig at 60% costs 40 × 50 × 25000 /
	 * 10000 = 5000.
	 */
	private int repairPrice() {
		return (100 - this.hullPercent()) * 50 * shipStats[this.shipTypeIndex][7] / 10000;
	}

	private void restoreHull() {
		this.hull = shipStats[this.shipTypeIndex][0];
		this.speed = shipStats[this.shipTypeIndex][5] << 8;
		this.cannons = shipStats[this.shipTypeIndex][4];
	}

	private boolean hullFull() {
		return this.hull == shipStats[this.shipTypeIndex][0];
	}

	public final boolean sunk() {
		return this.hull == 0;
	}

	private boolean crewMissing() {
		return this.crew != shipStats[this.shipTypeIndex][3];
	}

	/**
	 * Clamped to the type's crew range, so even adding 0 lifts a crew below the minimum up to it.
	 */
	private void addCrew(int count) {
		this.crew = GameUi.clamp(this.crew + count,
				shipStats[this.shipTypeIndex][2],
				shipStats[this.shipTypeIndex][3]);
	}

	private int freeCrewSlots() {
		return shipStats[this.shipTypeIndex][3] - this.crew;
	}

	private int upgradeCost(int upgrade) {
		return upgradeCostPercent[upgrade] * shipStats[this.shipTypeIndex][7] / 100;
	}

	private boolean hasUpgrade(int upgrade) {
		return this.upgradeFlags[upgrade];
	}

	private void grantUpgrade(int upgrade) {
		this.upgradeFlags[upgrade] = true;
	}

	public final int halfCannons() {
		return this.cannons / 2;
	}

	/**
	 * damageTable holds four factors per attack type, in the order hull, crew, speed, cannons.
	 * The factors are 8.8: factor 512, strength 10 and scale 100 take (512 × 10 × 100 >> 8) / 100
	 * = 20 hull. The speed loss is not shifted down because speed is itself 8.8, and it
	 * never goes below minSpeed. The hull upgrade (flag 0) cuts hull damage to 75%.
	 */
	public final void applyDamage(int attackType, int strength, int scale) {
		int index = attackType << 2;
		int hullLoss = (damageTable[index++] * strength * scale >> 8) / 100;
		if (this.upgradeFlags[0]) {
			hullLoss = 75 * hullLoss / 100;
		}
		this.hull = Math.max(this.hull - hullLoss, 0);
		final int crewLoss = (damageTable[index++] * strength * scale >> 8) / 100;
		this.crew = Math.max(this.crew - crewLoss, 0);
		final int speedLoss = damageTable[index++] * strength * scale / 100;
		this.speed = Math.max(this.speed - speedLoss,
				this.minSpeed());
		final int cannonLoss = (damageTable[index] * strength * scale >> 8) / 100;
		this.cannons = Math.max(this.cannons - cannonLoss, 0);
	}

	private String shipTypeName() {
		return shipNames[this.shipTypeIndex];
	}

	public final String shortTypeName() {
		return shipShortNames[this.shipTypeIndex];
	}

	public final int shipTier() {
		return shipTier[this.shipTypeIndex];
	}

	/**
	 * Fills every good in inverse proportion to its base price. Example: capacity 50 and a roll of
	 * 50 give volume = 2501, so the first good (base 10) gets 2501 × 264 / 100000 = 6 units.
	 */
	public final void randomizeCargo() {
		final int volume = 1 + GameUi.randomBetween(
				30, 80) * shipStats[this.shipTypeIndex][1];
		int i = 7;
		while (--i >= 0) {
			this.cargo[i] = volume * 264 / (baseGoodPrices[i] * 10000);
		}
	}

	/**
	 * Cargo and upgrade flags are written from the last index down; readShipState reads them in
	 * the same order.
	 */
	private void writeShipState(DataOutputStream dos) throws IOException {
		dos.writeInt(this.posX);
		dos.writeInt(this.posY);
		dos.writeInt(this.speed);
		dos.writeInt(this.heading);
		dos.writeInt(this.shipTypeIndex);
		dos.writeInt(this.hull);
		dos.writeInt(this.crew);
		dos.writeInt(this.cannons);
		int n = this.cargo.length;
		while (--n >= 0) {
			dos.writeInt(this.cargo[n]);
		}
		dos.writeInt(this.cannonType);
		int n2 = this.upgradeFlags.length;
		while (--n2 >= 0) {
			dos.writeBoolean(this.upgradeFlags[n2]);
		}
	}

	/**
	 * spriteIndex is not stored and is rebuilt from the type; cargo and upgradeFlags must already
	 * be allocated.
	 */
	private void readShipState(DataInputStream dis) throws IOException {
		this.posX = dis.readInt();
		this.posY = dis.readInt();
		this.speed = dis.readInt();
		this.heading = dis.readInt();
		this.shipTypeIndex = dis.readInt();
		this.spriteIndex = 16 + spriteBase[this.shipTypeIndex];
		this.hull = dis.readInt();
		this.crew = dis.readInt();
		this.cannons = dis.readInt();
		int i = this.cargo.length;
		while (--i >= 0) {
			this.cargo[i] = dis.readInt();
		}
		this.cannonType = dis.readInt();
		i = this.upgradeFlags.length;
		while (--i >= 0) {
			this.upgradeFlags[i] = dis.readBoolean();
		}
	}

	/**
	 * Reads one port record in resource order; eventIndex 7 means no price event.
	 */
	private void loadShip(DataInputStream dis, int shipIdx) throws IOException {
		this.posX = dis.readInt();
		this.posY = dis.readInt();
		this.homeX = dis.readInt();
		this.homeY = dis.readInt();
		this.captainNameOf = dis.readUTF();
		this.sizeClass = dis.readByte();
		this.tierIndex = dis.readByte();
		this.specialtyIndex = dis.readByte();
		this.specialtyPrice = dis.readShort();
		this.nation = dis.readByte();
		this.active = (dis.readByte() == 1);
		this.upgradeKind = dis.readByte();
		this.shipIndex = shipIdx;
		this.marketStock = new int[7];
		this.minPrices = new int[7];
		this.maxPrices = new int[7];
		this.eventIndex = 7;
	}

	/**
	 * Within 768 position units (three tiles) of the point, compared squared: 768² = 589824.
	 */
	private boolean isNear(int px, int py) {
		final long dx = this.posX - px;
		final long dy = this.posY - py;
		return dx * dx + dy * dy < 589824L;
	}

	private void regenerateMarket() {
		int total = 0;
		int i = 7;
		while (--i >= 0) {
			// Each price is the base ±25%, replaced by specialtyPrice for the specialty good or by
			// eventValue under an event. The spread is 2.5%..12.5% of it. Example: base 48 with
			// roll +10 gives 52; a spread roll of 10 gives 2, so 50..54.
			int price = baseGoodPrices[i]
					+ baseGoodPrices[i]
							* GameUi.randomBetween(-25, 25) / 100;
			if (i == specialtyIndex) {
				price = specialtyPrice;
			} else if (i == eventIndex) {
				price = eventValue;
			}
			final int spread = GameUi.randomBetween(5, 25)
					* price / 200;
			this.minPrices[i] = price - spread;
			total += this.minPrices[i];
			this.maxPrices[i] = price + spread;
		}
		i = 7;
		while (--i >= 0) {
			// Stock is inversely proportional to the buying price, so cheap goods pile up and dear
			// goods are scarce.
			this.marketStock[i] = townSizeValue[this.sizeClass]
					* GameUi.randomBetween(40, 80)
							* total / (this.minPrices[i] * 10000);
		}
		final int[] offered = new int[shipyardTypes.length];
		offered[0] = shipyardTypes[0];
		int count = 1;
		// sizeClass bounds how many shipyardTypes entries are tried, so it must stay below
		// shipyardTypes.length.
		for (int size = 1; size <= this.sizeClass; ++size) {
			if (GameUi.randomPercent() < 70) {
				offered[count++] = shipyardTypes[size];
			}
		}
		this.offeredShipTypes = new int[count];
		System.arraycopy(offered, 0, this.offeredShipTypes, 0, count);
		this.tavernCrew = GameUi.randomBetween(
				tavernCrewRanges[2 * this.tierIndex],
				tavernCrewRanges[1 + 2 * this.tierIndex]);
		this.taskKind = GameUi.pickWeighted(rumorWeights);
		if (this.taskKind == 0) {
			this.taskTarget = randomOtherShip(this.shipIndex);
			this.taskGood = specialtyOf(this.taskTarget);
			this.taskPrice = baseGoodPrices[this.taskGood]
					+ baseGoodPrices[this.taskGood]
							* GameUi.randomBetween(-25, 25) / 100;
		} else if (this.taskKind == 1) {
			this.taskTarget = GameUi.randomBetween(0, 4);
			this.taskGood = GameUi.pickThreshold(hostilityThresholds, hostility[this.taskTarget]);
		}
		// Counts down per regeneration and ends the event on reaching 0, after this pass has
		// already used its price.
		if (this.eventTimer > 0 && --this.eventTimer == 0) {
			this.eventIndex = 7;
		}
		// The number of mission bands on offer is 1 + the highest index whose
		// missionRankThresholds entry experience reaches. With { 0, 0, 0, 40 } that is 3 bands
		// below 40 and all 4 from 40 on.
		int bands = 1;
		int band = 4;
		while (--band >= 0) {
			if (experience >= missionRankThresholds[band]) {
				bands = 1 + band;
				break;
			}
		}
		this.bandIndex = GameUi.randomBetween(0, bands);
		// levelIndex becomes the highest level in the band's pair of bounds whose missionLevelExp
		// experience reaches. If none is reached it falls back to the low bound.
		this.levelIndex = missionLevelRanges[this.bandIndex << 1];
		int level = 1 + missionLevelRanges[(this.bandIndex << 1) + 1];
		while (--level >= missionLevelRanges[this.bandIndex << 1]) {
			if (experience >= missionLevelExp[level]) {
				this.levelIndex = level;
				break;
			}
		}
		this.bounty = GameUi.randomBetween(
				bountyRanges[this.bandIndex << 1],
				bountyRanges[(this.bandIndex << 1) + 1]);
		this.destIndex = randomOtherShip(this.shipIndex);
		// dueDays is 180% of the trip between the two ports, at least 3.
		this.dueDays = Math.max(
				180 * distanceBetween(this.shipIndex, this.destIndex) / 100,
				3);
	}

	/**
	 * Same placeholders as missionText, filled from this port's offer.
	 */
	private String taskText() {
		return GameUi.formatText(
				missionTexts[this.bandIndex],
				new String[] {
					shipName(this.destIndex),
					Integer.toString(this.dueDays),
					Integer.toString(this.bounty),
					Integer.toString(this.bounty / 2)
				});
	}

	/**
	 * Example: taskGood 2 with a price under its base shows marketNews[4].
	 */
	private String rumorText() {
		if (this.taskKind == 0) {
			return GameUi.formatOne(
					marketNews[2 * this.taskGood
							+ (this.taskPrice < baseGoodPrices[this.taskGood] ? 0 : 1)],
					shipName(this.taskTarget));
		}
		if (this.taskKind == 1) {
			return GameUi.formatOne(nationNews[this.taskGood], nationNames[this.taskTarget]);
		}
		return randomTip();
	}

	/**
	 * Applies a market rumour to its target port as a six-regeneration price event, then turns
	 * this port's rumour into sayings.
	 */
	private void finishTrade() {
		if (this.taskKind == 0) {
			setShipEvent(this.taskTarget,
					this.taskGood,
					this.taskPrice);
		}
		this.taskKind = 2;
	}

	private void markActive() {
		this.active = true;
	}

	private int baseCapacity() {
		return townSizeValue[this.sizeClass];
	}

	/**
	 * Visible when within 2048 units (eight tiles) of the view centre on both axes.
	 */
	private boolean visibleOnMap() {
		return Math.abs(cameraScaleX - this.posX) <= 2048
				&& Math.abs(cameraScaleY - this.posY) <= 2048;
	}

	/**
	 * Frame sizeClass / 2 of frame set 20 marks the port, and unvisited ports show '???' without a
	 * flag. The name is drawn twice, black first and then in colour one pixel up-left, as a
	 * shadow.
	 */
	private void drawShip(Graphics g) {
		final int frames = GameUi.loadFrameSet(20);
		final int halfWidth = GameUi.frameWidth(frames) / 2;
		int x = toMapX(this.posX);
		final int y = toMapY(this.posY) - GameUi.frameHeight(frames) / 2;
		GameUi.drawFrame(frames, g, this.sizeClass / 2,
				x - halfWidth, y);
		final String s = this.active ? this.captainNameOf : "???";
		final int font = GameUi.loadFont(22);
		if (this.active) {
			final int icons = GameUi.loadSprite(7);
			final int spriteWidth = GameUi.spriteHeight(icons);
			final int spriteHeight = GameUi.spriteHeight(icons);
			GameUi.drawSpriteFrame(icons, g, spriteWidth * (19
					+ this.nation), 0, spriteWidth,
					spriteWidth, x
							- (GameUi.textWidth(font,
									new StringBuffer().append(s)
											.append(" ").toString())
									+ spriteWidth / 2) / 2,
					y - spriteWidth, 20);
			x += spriteHeight;
		}
		g.setColor(0);
		GameUi.drawText(font, g, s, x, y, 33);
		g.setColor(65399);
		GameUi.drawText(font, g, s, x - 1, y - 1, 33);
	}

	/**
	 * Never hands out more than the tavern holds.
	 */
	private int takeCrew(int wanted) {
		final int taken = Math.min(wanted, this.tavernCrew);
		this.tavernCrew -= taken;
		return taken;
	}

	/**
	 * Picks the good a market rumour about this port names, through GameUi.randomExcept around the
	 * specialty index.
	 */
	private int specialtyGood() {
		return GameUi.randomExcept(this.specialtyIndex, 0, 7);
	}

	/**
	 * Lasts six regenerations at this price before regenerateMarket clears it.
	 */
	private void setEvent(int index, int value) {
		this.eventIndex = index;
		this.eventValue = value;
		this.eventTimer = 6;
	}

	/**
	 * Layout read by readMarket in the same order; offeredShipTypes is length-prefixed because its
	 * size varies.
	 */
	private void writeMarket(DataOutputStream dos) throws IOException {
		int n = 7;
		while (--n >= 0) {
			dos.writeInt(this.minPrices[n]);
			dos.writeInt(this.maxPrices[n]);
			dos.writeInt(this.marketStock[n]);
		}
		dos.writeInt(this.offeredShipTypes.length);
		int n2 = this.offeredShipTypes.length;
		while (--n2 >= 0) {
			dos.writeInt(this.offeredShipTypes[n2]);
		}
		dos.writeInt(this.tavernCrew);
		dos.writeInt(this.eventIndex);
		dos.writeInt(this.eventValue);
		dos.writeInt(this.eventTimer);
		dos.writeInt(this.taskKind);
		dos.writeInt(this.taskTarget);
		dos.writeInt(this.taskGood);
		dos.writeInt(this.taskPrice);
		dos.writeInt(this.bandIndex);
		dos.writeInt(this.levelIndex);
		dos.writeInt(this.bounty);
		dos.writeInt(this.destIndex);
		dos.writeInt(this.dueDays);
	}

	private void readMarket(DataInputStream dis) throws IOException {
		int i = 7;
		while (--i >= 0) {
			this.minPrices[i] = dis.readInt();
			this.maxPrices[i] = dis.readInt();
			this.marketStock[i] = dis.readInt();
		}
		this.offeredShipTypes = new int[dis.readInt()];
		int j = this.offeredShipTypes.length;
		while (--j >= 0) {
			this.offeredShipTypes[j] = dis.readInt();
		}
		this.tavernCrew = dis.readInt();
		this.eventIndex = dis.readInt();
		this.eventValue = dis.readInt();
		this.eventTimer = dis.readInt();
		this.taskKind = dis.readInt();
		this.taskTarget = dis.readInt();
		this.taskGood = dis.readInt();
		this.taskPrice = dis.readInt();
		this.bandIndex = dis.readInt();
		this.levelIndex = dis.readInt();
		this.bounty = dis.readInt();
		this.destIndex = dis.readInt();
		this.dueDays = dis.readInt();
	}
}
