import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's screens on a 128 × 128 canvas: numbers, text, resources, the dialogs that Ship builds
 * and the keys that reach them, the menus of state 1 and the sea battle. A dialog, a content and a
 * view are all slots; a key goes to the top one, the last popup or else the screen.
 */
public final class GameUi {

	static GameMidlet midlet;
	static GameCanvas canvas;

	private static final int SLOTS = 64;
	private static final int KIND_DIALOG = 1;
	private static final int KIND_TEXT = 2;
	private static final int KIND_MENU = 3;
	private static final int KIND_BATTLE = 4;
	private static final int KIND_MAP = 7;
	private static final int KIND_COMPARE = 8;
	private static final int KIND_BANK = 10;
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;
	/** The button action of GameUi's own message popup: it closes the popup. */
	private static final int CLOSE = -2;
	private static final int TEXT_COLOUR = 0xFFFFFF;
	private static final int LINE_COLOUR = 0xC8A060;

	public static final int[] slotKind = new int[SLOTS];
	public static final int[] slotX = new int[SLOTS];
	public static final int[] slotY = new int[SLOTS];
	public static final int[] slotWidth = new int[SLOTS];
	public static final int[] slotHeight = new int[SLOTS];
	public static final int[] slotValue = new int[SLOTS];
	public static final int[]
	kindDefaultX = { 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2 },
	kindDefaultY = { 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 16 },
	kindDefaultW = { 128, 128, 128, 128, 128, 128, 128, 128, 124, 128, 124 },
	kindDefaultH = { 128, 128, 128, 128, 128, 128, 128, 112, 96, 128, 96 };
	private static final String[] slotText = new String[SLOTS];
	private static final String[] slotTitle = new String[SLOTS];
	private static final String[] slotInfo = new String[SLOTS];
	static final int[] slotContent = new int[SLOTS];
	private static final int[] slotBackground = new int[SLOTS];
	private static final int[] slotScroll = new int[SLOTS];
	private static final String[] buttonLabels = new String[2 * SLOTS];
	private static final int[] buttonActions = new int[2 * SLOTS];
	private static final String[][] menuLabels = new String[SLOTS][];
	static final int[][] menuIds = new int[SLOTS][];
	private static int nextSlot;
	private static int lastMenu;
	private static int softKeyBar;
	private static int screen = -1;
	private static final int[] popups = new int[8];
	private static int popupCount;
	private static int transition;

	public static boolean helpEnabled = true;

	private static final Random random = new Random();
	private static final Image[] images = new Image[33];
	private static Player music;

	private static int mapWidth;
	private static int mapHeight;
	private static int mapTileset;
	private static byte[] mapData;
	private static byte[] mapTypes;
	private static int mapViewWidth;
	private static int mapViewHeight;

	private static final int TITLE = 0;
	private static final int MAIN_MENU = 1;
	private static final int OPTIONS = 2;
	private static final int HELP = 3;
	private static final int END = 4;
	private static TextBox nameBox;

	// ---- numbers

	public static final int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * Brings v into lo..hi - 1 modulo the range. Example: wrap(-1, 0, 7) is 6.
	 */
	public static final int wrap(int v, int lo, int hi) {
		final int range = hi - lo;
		int r = (v - lo) % range;
		if (r < 0) {
			r += range;
		}
		return lo + r;
	}

	/**
	 * The 8.8 square root: √(x / 256) × 256 = √(x × 256). Example: sqrtFixed(4096) is 1024.
	 */
	public static final int sqrtFixed(int x) {
		final long n = (long) x << 8;
		if (n <= 0) {
			return 0;
		}
		long r = (long) Math.sqrt(n);
		while (r * r > n) {
			r--;
		}
		while ((r + 1) * (r + 1) <= n) {
			r++;
		}
		return (int) r;
	}

	/**
	 * The angle of (x, y) in 256ths of a degree, counter-clockwise from the x axis, within
	 * -46080..46080. Example: atan2(1, 0) is 23040.
	 */
	public static final int atan2(int y, int x) {
		if (x == 0 && y == 0) {
			return 0;
		}
		final long ax = Math.abs((long) x);
		final long ay = Math.abs((long) y);
		int a = ax >= ay ? octantAngle(ay, ax) : 23040 - octantAngle(ax, ay);
		if (x < 0) {
			a = 46080 - a;
		}
		return y < 0 ? -a : a;
	}

	/**
	 * atan(n / d) for n <= d, within a fifth of a degree: 45° × z + 15.64° × z × (1 - z).
	 */
	private static int octantAngle(long n, long d) {
		final long z = (n << 8) / d;
		return (int) ((11520 * z + 4004 * z * (256 - z) / 256) / 256);
	}

	public static final int sinFixed(int angle) {
		return (int) Math.floor(Math.sin(angle * Math.PI / 46080) * 256 + 0.5);
	}

	public static final int cosFixed(int angle) {
		return (int) Math.floor(Math.cos(angle * Math.PI / 46080) * 256 + 0.5);
	}

	public static final int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 8);
	}

	/**
	 * The squared radius in vectorLength's units. Example: 512 gives 1024.
	 */
	public static final int collisionRange(int r) {
		return (int) ((long) r * r >> 8);
	}

	/**
	 * Rounds down to the tile's edge. Example: 700 gives 512.
	 */
	public static final int tileEdge(int v) {
		return v & ~255;
	}

	/**
	 * A number in low..high - 1; low when the range is empty.
	 */
	public static final int randomBetween(int low, int high) {
		if (high <= low) {
			return low;
		}
		return low + random.nextInt(high - low);
	}

	public static final int randomPercent() {
		return randomBetween(0, 100);
	}

	public static final boolean rollChance(int percent) {
		return randomPercent() < percent;
	}

	public static final int pickWeighted(int[] weights) {
		int total = 0;
		for (int i = weights.length; --i >= 0;) {
			total += weights[i];
		}
		return pickThreshold(weights, randomBetween(0, total));
	}

	/**
	 * The index whose running sum first passes v. Example: 25/45/30 give 0 below 25, 1 below 70,
	 * else 2.
	 */
	public static final int pickThreshold(int[] weights, int v) {
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
			if (v < sum) {
				return i;
			}
		}
		return weights.length - 1;
	}

	/**
	 * A number in low..high - 1 other than x. Example: randomExcept(2, 0, 4) is 0, 1 or 3.
	 */
	public static final int randomExcept(int x, int low, int high) {
		final int r = randomBetween(low, high - 1);
		return r >= x ? r + 1 : r;
	}

	public static final int[] fillArray(int[] array, int value) {
		for (int i = array.length; --i >= 0;) {
			array[i] = value;
		}
		return array;
	}

	public static final boolean containsValue(int[] array, int value) {
		for (int i = array.length; --i >= 0;) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	public static final String zeroPad(int n, int digits) {
		return padLeft(Integer.toString(n), digits, '0');
	}

	public static final String padLeft(String s, int length, char c) {
		final StringBuffer sb = new StringBuffer();
		for (int i = length - s.length(); --i >= 0;) {
			sb.append(c);
		}
		return sb.append(s).toString();
	}

	/**
	 * The ship types a yard offers, less the type the player sails already while another is left.
	 */
	public static final int[] filterShipTypes(int[] offered) {
		int count = 0;
		for (int i = offered.length; --i >= 0;) {
			if (offered[i] != Ship.player.shipTypeIndex) {
				count++;
			}
		}
		if (count == 0) {
			return offered;
		}
		final int[] types = new int[count];
		for (int i = offered.length; --i >= 0;) {
			if (offered[i] != Ship.player.shipTypeIndex) {
				types[--count] = offered[i];
			}
		}
		return types;
	}

	// ---- text

	public static final String formatOne(String text, String a) {
		return formatText(text, new String[] { a });
	}

	public static final String formatTwo(String text, String a, String b) {
		return formatText(text, new String[] { a, b });
	}

	/**
	 * Replaces %1 … %N with the arguments; the digits are read greedily, so "%10" is argument 10.
	 * Other codes such as %i stay as they are.
	 */
	public static final String formatText(String text, String[] args) {
		final StringBuffer sb = new StringBuffer();
		final int length = text.length();
		int i = 0;
		while (i < length) {
			final char c = text.charAt(i++);
			int end = i;
			while (c == '%' && end < length && Character.isDigit(text.charAt(end))) {
				end++;
			}
			if (end > i) {
				final int n = Integer.parseInt(text.substring(i, end));
				sb.append(n >= 1 && n <= args.length ? args[n - 1] : text.substring(i - 1, end));
				i = end;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static final int makeText(String text, boolean flag) {
		final int slot = allocSlot(KIND_TEXT);
		slotText[slot] = text;
		return slot;
	}

	public static final void setTextContent(int handle, String text) {
		slotText[handle] = text;
		slotScroll[handle] = 0;
	}

	// ---- slots, dialogs and screens

	/**
	 * Slots are handed out in turn, passing over those on screen, so a slot lives until 64 more
	 * have been made.
	 */
	public static final int allocSlot(int kind) {
		int slot = nextSlot;
		while (isShown(slot)) {
			slot = (slot + 1) % SLOTS;
		}
		nextSlot = (slot + 1) % SLOTS;
		slotKind[slot] = kind;
		slotX[slot] = kindDefaultX[kind];
		slotY[slot] = kindDefaultY[kind];
		slotWidth[slot] = kindDefaultW[kind];
		slotHeight[slot] = kindDefaultH[kind];
		slotValue[slot] = 0;
		slotText[slot] = null;
		slotTitle[slot] = null;
		slotInfo[slot] = null;
		slotContent[slot] = -1;
		slotBackground[slot] = -1;
		slotScroll[slot] = 0;
		buttonLabels[2 * slot] = null;
		buttonLabels[2 * slot + 1] = null;
		menuLabels[slot] = null;
		menuIds[slot] = null;
		return slot;
	}

	private static boolean isShown(int slot) {
		for (int i = popupCount; --i >= -1;) {
			final int shown = i < 0 ? screen : popups[i];
			if (shown >= 0 && (shown == slot || slotContent[shown] == slot)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A dialog with its id (what its keys report), the picture behind it (-1 for a popup) and a
	 * title or null.
	 */
	public static final int createDialog(int id, int background, String title) {
		final int slot = allocSlot(KIND_DIALOG);
		slotValue[slot] = id;
		slotBackground[slot] = background;
		slotTitle[slot] = title;
		return slot;
	}

	public static final void setDialogText(int dialog, int content) {
		slotContent[dialog] = content;
		if (slotKind[content] == KIND_COMPARE) {
			Ship.setSlotGeometry(content);
		} else if (slotKind[content] == KIND_BANK) {
			Ship.setLayoutForSlot(content);
		}
	}

	public static final void addButton(int dialog, int side, String label, int action) {
		buttonLabels[2 * dialog + side] = label;
		buttonActions[2 * dialog + side] = action;
	}

	public static final void setDialogInfo(int dialog, String text) {
		slotInfo[dialog] = text;
	}

	/**
	 * Makes the slot the whole screen; the popups go.
	 */
	public static final void showDialog(int slot) {
		screen = slot;
		popupCount = 0;
	}

	/**
	 * Opens the slot as a popup above the others; -1 drops every popup.
	 */
	public static final void openDialog(int slot) {
		if (slot == -1) {
			popupCount = 0;
		} else {
			popups[popupCount++] = slot;
		}
	}

	public static final void closeDialog() {
		if (popupCount > 0) {
			popupCount--;
		}
	}

	static int top() {
		return popupCount > 0 ? popups[popupCount - 1] : screen;
	}

	/**
	 * A menu content for dialog id; the next setMenuEntries fills it.
	 */
	public static final int menuSelection(int id) {
		lastMenu = allocSlot(KIND_MENU);
		slotValue[lastMenu] = id;
		return lastMenu;
	}

	public static final void setMenuEntries(String[] labels, int[] ids) {
		menuLabels[lastMenu] = labels;
		menuIds[lastMenu] = ids;
		slotScroll[lastMenu] = 0;
	}

	/**
	 * The selected entry of the newest menu.
	 */
	public static final int selectedIndex() {
		return slotScroll[lastMenu];
	}

	public static final void showSubMenu(int menu, int entryId) {
		for (int i = menuIds[menu].length; --i >= 0;) {
			if (menuIds[menu][i] == entryId) {
				slotScroll[menu] = i;
			}
		}
	}

	public static final int createSoftKeyBar(int id) {
		softKeyBar = allocSlot(KIND_BATTLE);
		slotValue[softKeyBar] = id;
		return softKeyBar;
	}

	public static final void setSoftKey(int side, String label, int action) {
		addButton(softKeyBar, side, label, action);
	}

	/**
	 * Reports a chosen action with the slot's id to Ship.
	 */
	public static final void handleButton(int slot, int action) {
		if (action == CLOSE) {
			closeDialog();
			onMessageClosed();
			return;
		}
		Ship.onKeyPressed(slotValue[slot], action);
	}

	public static final void resetKeys() {
		KeyInput.keyMask = 0;
	}

	public static final void showMessage(String text) {
		final int slot = createDialog(13, -1, null);
		setDialogText(slot, makeText(text, false));
		addButton(slot, 0, "Ok", CLOSE);
		openDialog(slot);
	}

	/**
	 * Keys held while a message was up don't go on steering or trading.
	 */
	public static final void onMessageClosed() {
		resetKeys();
	}

	/**
	 * A short wipe over the next screen.
	 */
	public static final void setTransition(int kind) {
		transition = kind;
	}

	/**
	 * The town needs no map: it is freed, and the sea loads it again.
	 */
	public static final void prepareTownView() {
		Ship.releaseMapData();
	}

	public static final void loadTownImages() {
		loadSprite(3);
		loadSprite(4);
		loadSprite(5);
	}

	// ---- keys and frames, called by the canvas

	static void keyPressed(int keyCode) {
		final int top = top();
		if (top < 0) {
			return;
		}
		final int action = KeyInput.actionOf(keyCode);
		final int kind = slotKind[top];
		if (kind == KIND_MAP) {
			if (action == 16 || keyCode == 35) {
				Ship.handleMessageKey(top, keyCode);
			} else if (keyCode == SOFT_LEFT) {
				Ship.selectSlot(top, 0);
			} else if (keyCode == SOFT_RIGHT) {
				Ship.selectSlot(top, 1);
			}
			return;
		}
		final boolean hasLeft = buttonLabels[2 * top] != null;
		final boolean hasRight = buttonLabels[2 * top + 1] != null;
		if ((keyCode == SOFT_LEFT || kind == KIND_BATTLE && action == 16) && hasLeft) {
			pressLeft(top);
		} else if (keyCode == SOFT_RIGHT && hasRight) {
			handleButton(top, buttonActions[2 * top + 1]);
		} else if (kind == KIND_BATTLE) {
			planMove(action);
		} else {
			final int content = slotContent[top];
			final int contentKind = content < 0 ? 0 : slotKind[content];
			if (action == 16 && contentKind == KIND_MENU) {
				handleButton(top, menuIds[content][slotScroll[content]]);
			} else if (action == 16 && hasLeft) {
				pressLeft(top);
			} else if (!hasLeft && !hasRight && contentKind != KIND_MENU) {
				handleButton(top, 0);
			} else if (action == 1 || action == 2) {
				final int step = action == 1 ? -1 : 1;
				if (contentKind == KIND_MENU) {
					slotScroll[content] = wrap(slotScroll[content] + step, 0,
							menuIds[content].length);
				} else if (contentKind == KIND_TEXT) {
					slotScroll[content] = Math.max(
							slotScroll[content] + step * fontHeight(loadFont(22)), 0);
				} else if (contentKind == KIND_COMPARE) {
					Ship.onCannonKey(content, keyCode);
				}
			}
		}
	}

	/**
	 * The left button; "Wybierz" (15) on a menu chooses the selected entry.
	 */
	private static void pressLeft(int dialog) {
		final int content = slotContent[dialog];
		final int action = buttonActions[2 * dialog];
		if (action == 15 && content >= 0 && slotKind[content] == KIND_MENU) {
			handleButton(dialog, menuIds[content][slotScroll[content]]);
		} else {
			handleButton(dialog, action);
		}
	}

	static void keyReleased(int keyCode) {
		final int top = top();
		if (top >= 0) {
			Ship.onKeyReleased(slotValue[top], keyCode);
		}
	}

	/**
	 * One frame: the sea sails while its view is current without popups; the trade views act on
	 * held keys.
	 */
	static void update() {
		if (transition > 0) {
			transition--;
		}
		final int top = top();
		if (top < 0) {
			return;
		}
		if (slotKind[top] == KIND_MAP) {
			if (Ship.screenState == 2 && popupCount == 0) {
				Ship.updateSea();
			}
		} else if (slotKind[top] == KIND_DIALOG && slotContent[top] >= 0) {
			final int kind = slotKind[slotContent[top]];
			if (kind == KIND_COMPARE && KeyInput.keyMask != 0) {
				Ship.adjustCannonAmount();
			} else if (kind == KIND_BANK) {
				Ship.handleBankKey();
			}
		}
	}

	// ---- drawing

	static void draw(Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		if (screen >= 0) {
			drawSlot(g, screen, false);
		}
		for (int i = 0; i < popupCount; i++) {
			drawSlot(g, popups[i], true);
		}
		if (transition > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 128, transition * 128 / 4);
		}
	}

	private static void drawSlot(Graphics g, int slot, boolean popup) {
		g.setColor(TEXT_COLOUR);
		if (slotKind[slot] == KIND_MAP) {
			Ship.drawHud(g);
			return;
		}
		if (slotKind[slot] == KIND_BATTLE) {
			drawBattle(g);
		} else {
			drawDialog(g, slot, popup);
		}
		drawSprite(loadSprite(14), g, 0, 128, 36);
		if (buttonLabels[2 * slot] != null) {
			drawMessage(g, buttonLabels[2 * slot], 4);
		}
		if (buttonLabels[2 * slot + 1] != null) {
			drawMessage(g, buttonLabels[2 * slot + 1], 8);
		}
		if (slotInfo[slot] != null) {
			drawText(loadFont(22), g, slotInfo[slot], 64, 127, 33);
		}
	}

	private static void drawDialog(Graphics g, int slot, boolean popup) {
		int x = 4;
		int y = 16;
		int w = 120;
		int h = 96;
		if (popup) {
			x = 10;
			y = 20;
			w = 108;
			h = 86;
			drawPanel(g, x - 4, y - 4, w + 8, h + 8);
			if (slotTitle[slot] != null) {
				drawText(loadFont(23), g, slotTitle[slot], 64, y, 17);
				y += 16;
				h -= 16;
			}
		} else {
			if (slotBackground[slot] >= 0) {
				drawSprite(loadSprite(slotBackground[slot]), g, 0, 0, 20);
			}
			if (slotTitle[slot] != null) {
				drawTitle(g, slotTitle[slot]);
			}
		}
		final int content = slotContent[slot];
		if (content < 0) {
			return;
		}
		final int kind = slotKind[content];
		if (kind == KIND_COMPARE) {
			Ship.drawShipCard(content, g);
		} else if (kind == KIND_BANK) {
			Ship.drawBankCard(content, g);
		} else {
			g.clipRect(x, y, w, h);
			if (kind == KIND_MENU) {
				drawMenu(g, content, x, y, w, h);
			} else {
				final int total = drawRichText(null, slotText[content], x, y, w, 0);
				slotScroll[content] = clamp(slotScroll[content], 0, Math.max(total - h, 0));
				drawRichText(g, slotText[content], x, y, w, slotScroll[content]);
			}
			g.setClip(0, 0, 128, 128);
		}
	}

	private static void drawMenu(Graphics g, int menu, int x, int y, int w, int h) {
		final int font = loadFont(23);
		final int row = fontHeight(font) + 4;
		final String[] labels = menuLabels[menu];
		final int selected = slotScroll[menu];
		final int first = Math.max(0, selected - h / row + 1);
		for (int i = first; i < labels.length; i++) {
			final int top = y + (i - first) * row;
			if (i == selected) {
				g.setColor(8352081);
				g.fillRect(x, top, w, row);
				g.setColor(TEXT_COLOUR);
			}
			drawText(font, g, labels[i], x + w / 2, top + 2, 17);
		}
	}

	/**
	 * Draws word-wrapped text from y less the scroll, or only measures it when g is null, and
	 * returns its height. Lines: "%i|N|rest" icon N of sprite 7 then the rest, "%s" a divider,
	 * "%c|N" centred ship picture N.
	 */
	private static int drawRichText(Graphics g, String text, int x, int y, int w, int scroll) {
		final int font = loadFont(22);
		final int fh = fontHeight(font);
		int cy = y - scroll;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			if (line.startsWith("%s")) {
				if (g != null) {
					drawDivider(g, x, cy + 2, w);
				}
				cy += 5;
			} else if (line.startsWith("%c|")) {
				final int pictures = loadSprite(21);
				final int size = spriteHeight(pictures);
				if (g != null) {
					drawSpriteFrame(pictures, g, Integer.parseInt(line.substring(3)) * size, 0,
							size, size, x + (w - size) / 2, cy, 20);
				}
				cy += size + 2;
			} else {
				int indent = 0;
				int iconHeight = 0;
				if (line.startsWith("%i|")) {
					final int bar = line.indexOf('|', 3);
					final int icons = loadSprite(7);
					iconHeight = spriteHeight(icons);
					if (g != null) {
						drawSpriteFrame(icons, g, Integer.parseInt(line.substring(3, bar)) * iconHeight,
								0, iconHeight, iconHeight, x, cy + (fh - iconHeight) / 2, 20);
					}
					indent = iconHeight + 3;
					line = line.substring(bar + 1);
				}
				final Vector rows = wrapText(font, line, w - indent);
				for (int i = 0; i < rows.size(); i++) {
					if (g != null) {
						drawText(font, g, (String) rows.elementAt(i), x + indent, cy + i * fh, 20);
					}
				}
				cy += Math.max(rows.size() * fh, iconHeight);
			}
		}
		return cy - y + scroll;
	}

	/**
	 * Breaks the text into rows no wider than width, at the last space that fits, or inside a word
	 * too long for a row. Each row is measured as it grows, so a long text costs no more than its
	 * rows.
	 */
	private static Vector wrapText(int font, String text, int width) {
		final Vector rows = new Vector();
		int start = 0;
		int space = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				space = i;
			}
			if (i > start && textWidth(font, text.substring(start, i + 1)) > width) {
				final int cut = space > start ? space : i;
				rows.addElement(text.substring(start, cut));
				start = cut;
				while (start < text.length() && text.charAt(start) == ' ') {
					start++;
				}
				space = -1;
				i = start - 1;
			}
		}
		rows.addElement(text.substring(start).trim());
		return rows;
	}

	public static final int drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x3A2A1A);
		g.fillRect(x, y, w, h);
		g.setColor(LINE_COLOUR);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(TEXT_COLOUR);
		return h;
	}

	/**
	 * The title bar across the top of the screen.
	 */
	public static final int drawTitle(Graphics g, String text) {
		drawPanel(g, 0, 0, 128, 15);
		drawText(loadFont(23), g, text, 64, 1, 17);
		return 15;
	}

	public static final int drawDivider(Graphics g, int x, int y, int w) {
		g.setColor(LINE_COLOUR);
		g.drawLine(x + 2, y, x + w - 3, y);
		g.setColor(TEXT_COLOUR);
		return 1;
	}

	public static final int drawDividerHeight(Graphics g, int x, int y, int w) {
		return drawDivider(g, x, y, w) + 1;
	}

	/**
	 * The double line over a table's rows.
	 */
	public static final int drawRowsHeight(Graphics g, int x, int y, int w) {
		drawDivider(g, x, y, w);
		drawDivider(g, x, y + 2, w);
		return 4;
	}

	public static final void drawVerticalLine(Graphics g, int x, int y, int h) {
		g.setColor(LINE_COLOUR);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(TEXT_COLOUR);
	}

	public static final void fillGauge(Graphics g, int x, int y, int w, int h, int colour) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		g.setColor(TEXT_COLOUR);
	}

	/**
	 * A soft key's label at the bottom left (4) or right (8).
	 */
	public static final void drawMessage(Graphics g, String text, int side) {
		drawText(loadFont(23), g, text, side == 4 ? 2 : 126, 127, 32 | side);
	}

	// ---- resources

	public static final InputStream openResource(int id) {
		return GameUi.class.getResourceAsStream("/" + id + ".bin");
	}

	/**
	 * Pictures are cached by id, and the id is their handle.
	 */
	public static final int loadSprite(int id) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/" + id + ".png");
			} catch (IOException e) {
				throw new RuntimeException("picture " + id + ": " + e);
			}
		}
		return id;
	}

	public static final int spriteWidth(int sprite) {
		return images[sprite].getWidth();
	}

	public static final int spriteHeight(int sprite) {
		return images[sprite].getHeight();
	}

	public static final void drawSprite(int sprite, Graphics g, int x, int y, int anchor) {
		g.drawImage(images[sprite], x, y, anchor);
	}

	public static final void drawSpriteFrame(int sprite, Graphics g, int sx, int sy, int w, int h,
			int x, int y, int anchor) {
		g.drawRegion(images[sprite], sx, sy, w, h, 0, x, y, anchor);
	}

	/**
	 * A frame set is a row of square frames.
	 */
	public static final int loadFrameSet(int id) {
		return loadSprite(id);
	}

	public static final int frameWidth(int frames) {
		return images[frames].getHeight();
	}

	public static final int frameHeight(int frames) {
		return images[frames].getHeight();
	}

	public static final void drawFrame(int frames, Graphics g, int frame, int x, int y) {
		final int size = frameWidth(frames);
		g.drawRegion(images[frames], frame * size, 0, size, size, 0, x, y, 20);
	}

	/**
	 * 22 is the small font, 23 the normal one; the id is the handle.
	 */
	public static final int loadFont(int id) {
		return id;
	}

	private static Font font(int font) {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				font == 22 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
	}

	public static final int fontHeight(int font) {
		return font(font).getHeight();
	}

	public static final int textWidth(int font, String text) {
		return font(font).stringWidth(text);
	}

	/**
	 * Graphics.drawString takes no VCENTER (2), so such text is moved up half its height here.
	 */
	public static final void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font(font));
		if ((anchor & 2) != 0) {
			y -= fontHeight(font) / 2;
			anchor = anchor & ~2 | Graphics.TOP;
		}
		g.drawString(text, x, y, anchor);
	}

	public static final int loadTileset(int id) {
		return loadSprite(id);
	}

	public static final void initMap(int width, int height, int tileset, byte[] data, byte[] types,
			int viewWidth, int viewHeight) {
		mapWidth = width;
		mapHeight = height;
		mapTileset = tileset;
		mapData = data;
		mapTypes = types;
		mapViewWidth = viewWidth;
		mapViewHeight = viewHeight;
	}

	/**
	 * Draws the tiles under the camera; the first half of the tile table holds each tile's frame.
	 */
	public static final void drawMap(Graphics g) {
		final int size = spriteHeight(mapTileset);
		final int firstCol = Math.max(Ship.cameraX / size, 0);
		final int firstRow = Math.max(Ship.cameraY / size, 0);
		final int lastCol = Math.min((Ship.cameraX + mapViewWidth) / size, mapWidth - 1);
		final int lastRow = Math.min((Ship.cameraY + mapViewHeight) / size, mapHeight - 1);
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				final int frame = mapTypes[mapData[row * mapWidth + col] & 255];
				drawSpriteFrame(mapTileset, g, frame * size, 0, size, size, col * size, row * size, 20);
			}
		}
	}

	/**
	 * Loops the music of the id; -1 stops it. Quiet where the machine has no sound.
	 */
	public static final void playMusic(int id) {
		if (music != null) {
			music.close();
			music = null;
		}
		if (id >= 0) {
			music = play(id, -1);
		}
	}

	public static final void playSound(int id) {
		play(id, 1);
	}

	private static Player play(int id, int loops) {
		try {
			final Player player = Manager.createPlayer(
					GameUi.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- the menus of state 1

	public static final void showTitle() {
		final int slot = createDialog(TITLE, 1, null);
		setDialogText(slot, makeText("\n\n\nKaraiby czekaj\u0105!\n\nNaci\u015bnij klawisz", false));
		showDialog(slot);
		playMusic(27);
	}

	/**
	 * Nowa gra, Kontynuuj while a game is saved or in memory, Opcje, Pomoc, Wyjście.
	 */
	public static final void showMainMenu() {
		final int slot = createDialog(MAIN_MENU, 2, "Menu g\u0142\u00f3wne");
		final int menu = menuSelection(MAIN_MENU);
		if (Ship.hasSavedGame()) {
			setMenuEntries(new String[] { "Nowa gra", "Kontynuuj", "Opcje", "Pomoc", "Wyj\u015bcie" },
					new int[] { 1, 2, 3, 4, 6 });
		} else {
			setMenuEntries(new String[] { "Nowa gra", "Opcje", "Pomoc", "Wyj\u015bcie" },
					new int[] { 1, 3, 4, 6 });
		}
		setDialogText(slot, menu);
		addButton(slot, 0, "Wybierz", 15);
		showDialog(slot);
	}

	/**
	 * The captain's name in a text box; its Ok reaches onMenuAction.
	 */
	public static final void startNewGameScreen() {
		nameBox = new TextBox("Imi\u0119 kapitana", Ship.playerName(), 16, TextField.ANY);
		nameBox.addCommand(new Command("Ok", Command.OK, 15));
		nameBox.setCommandListener(canvas);
		Display.getDisplay(midlet).setCurrent(nameBox);
	}

	public static final void showOptionsScreen() {
		final int slot = createDialog(OPTIONS, 2, "Opcje");
		final int menu = menuSelection(OPTIONS);
		setMenuEntries(new String[] { helpEnabled ? "Pomoc: tak" : "Pomoc: nie" }, new int[] { 7 });
		setDialogText(slot, menu);
		addButton(slot, 0, "Zmie\u0144", 15);
		addButton(slot, 1, "Wr\u00f3\u0107", 11);
		showDialog(slot);
	}

	public static final void showHelpScreen() {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < Ship.helpTexts.length; i++) {
			sb.append(i == 0 ? "" : "\n%s\n").append(Ship.helpTexts[i]);
		}
		final int slot = createDialog(HELP, 2, "Pomoc");
		setDialogText(slot, makeText(sb.toString(), false));
		addButton(slot, 1, "Wr\u00f3\u0107", 11);
		showDialog(slot);
	}

	public static final void restoreScreen(int id) {
		if (id == TITLE) {
			showTitle();
		} else {
			showMainMenu();
		}
	}

	public static final void onMenuKey(int id, int action) {
		if (id == TITLE || id == END) {
			showMainMenu();
		} else if (id == MAIN_MENU) {
			if (action == 1) {
				Ship.startGame();
			} else if (action == 2) {
				Ship.loadGame();
			} else if (action == 3) {
				Ship.openOptions();
			} else if (action == 4) {
				Ship.openHelp();
			} else if (action == 6) {
				exitApp();
			}
		} else if (id == OPTIONS && action == 7) {
			helpEnabled = !helpEnabled;
			showOptionsScreen();
		} else if (id == OPTIONS || id == HELP) {
			Ship.menuBack(MAIN_MENU);
		} else {
			// a popup of the sea left over the end screen, such as a ship met on the last day
			closeDialog();
		}
	}

	/**
	 * The name entry's Ok: a new world, the ship beside a known town, and the sea.
	 */
	public static final void onMenuAction(int action) {
		if (action == 15) {
			final String name = nameBox.getString();
			Display.getDisplay(midlet).setCurrent(canvas);
			Ship.resetWorld();
			Ship.startNewGame(name, Ship.pickActiveShipIndex());
			showSeaScreen();
		}
	}

	// ---- the screens of a game

	public static final void showSeaScreen() {
		if (Ship.tileData == null) {
			Ship.loadMapData();
		}
		Ship.openSeaScreen();
	}

	public static final void showSeaMenu() {
		Ship.openSeaMenu();
	}

	public static final void showTownScreen() {
		Ship.openTradeScreen();
	}

	public static final void openGameMenu() {
		Ship.openQuickMenu();
	}

	public static final void showDeathEnd() {
		showEnd("\u015amier\u0107");
	}

	public static final void showRetirementEnd() {
		showEnd("Emerytura");
	}

	/**
	 * The end of a game: the captain, age and wealth; the save and the game in memory are cleared.
	 */
	private static void showEnd(String title) {
		Ship.saveGame();
		Ship.pendingAction = 0;
		final int slot = createDialog(END, 1, title);
		setDialogText(slot, makeText(formatText("%1\n%i|17|%2 lat\n%i|7|%3", new String[] {
			Ship.playerName(),
			Integer.toString(Ship.playerAge()),
			Integer.toString(Ship.totalWealth())
		}), false));
		showDialog(slot);
		playMusic(27);
	}

	public static final void exitApp() {
		if (Ship.canExit()) {
			midlet.exit();
		}
	}

	// ---- the sea battle

	/** 0 while orders are taken; -1 before the info popup is confirmed, 1 once it is decided. */
	public static int battlePhase = -1;
	public static Ship battleShip;
	public static Ship capturedShip;
	private static int planSteps = 2;
	private static int planTurn;
	private static final int LONG_RANGE = 2048;
	private static final int CLOSE_RANGE = 1024;
	private static final int BOARDING_RANGE = 640;
	private static final int ESCAPE_RANGE = 3072;

	/**
	 * Sets a battle up against the ship met: the player's ship copied and the enemy's type with
	 * random cargo, 1792 units apart. The battle needs no map.
	 */
	public static final void closeEncounter() {
		battleShip = new Ship();
		battleShip.copyFrom(Ship.player, 0, 0);
		battleShip.heading = 0;
		capturedShip = new Ship();
		capturedShip.setup(1792, 0, Ship.encounterShipType, 4);
		capturedShip.heading = randomBetween(0, 8) * 11520;
		capturedShip.randomizeCargo();
		planSteps = 2;
		planTurn = 0;
		battlePhase = -1;
		Ship.releaseMapData();
	}

	public static final void showBattleScreen() {
		Ship.openBattle();
	}

	public static final void startBattle() {
		battlePhase = 0;
	}

	public static final void abortBattle() {
		battlePhase = 1;
		Ship.showEscapeDialog();
	}

	/**
	 * The enemy and the player's ship side by side.
	 */
	public static final String infoText() {
		return formatText("%i|%1|%2 - %3\n%i|10|%4 - %5\n%i|12|%6 - %7\n%i|6|%8 - %9", new String[] {
			Integer.toString(19 + Ship.encounterNation),
			capturedShip.shortTypeName(),
			battleShip.shortTypeName(),
			Integer.toString(capturedShip.hull),
			Integer.toString(battleShip.hull),
			Integer.toString(capturedShip.crew),
			Integer.toString(battleShip.crew),
			Integer.toString(capturedShip.cannons),
			Integer.toString(battleShip.cannons)
		});
	}

	private static int distance(Ship a, Ship b) {
		return sqrtFixed(Ship.vectorLength(b.posX - a.posX, b.posY - a.posY));
	}

	/**
	 * Whether the target lies within 45° of either beam of the ship.
	 */
	private static boolean inBroadside(Ship ship, Ship target) {
		final int bearing = Ship.angleOf(target.posX - ship.posX, target.posY - ship.posY);
		final int port = Ship.quarterTurn(ship.heading);
		final int starboard = Ship.clampAngle(ship.heading - 23040);
		return Ship.inAngleArc(Ship.clampAngle(port - 11520), Ship.clampAngle(port + 11520), bearing)
				|| Ship.inAngleArc(Ship.clampAngle(starboard - 11520),
						Ship.clampAngle(starboard + 11520), bearing);
	}

	/**
	 * The row of Ship.cannonTypeIds: 0 alongside in arc, 4 alongside out of arc, 1 in arc at close
	 * range, 2 in arc at long range, else 3.
	 */
	public static final int cannonSetIndex() {
		final int d = distance(battleShip, capturedShip);
		final boolean arc = inBroadside(battleShip, capturedShip);
		if (d <= BOARDING_RANGE) {
			return arc ? 0 : 4;
		}
		if (arc && d <= CLOSE_RANGE) {
			return 1;
		}
		return arc && d <= LONG_RANGE ? 2 : 3;
	}

	/**
	 * UP/DOWN set the distance, 0..4 steps, LEFT/RIGHT the turn, up to two eighths either way.
	 */
	private static void planMove(int action) {
		if (battlePhase != 0) {
			return;
		}
		if (action == 1) {
			planSteps = Math.min(planSteps + 1, 4);
		} else if (action == 2) {
			planSteps = Math.max(planSteps - 1, 0);
		} else if (action == 4) {
			planTurn = Math.min(planTurn + 1, 2);
		} else if (action == 8) {
			planTurn = Math.max(planTurn - 1, -2);
		}
	}

	private static void sail(Ship ship, int turn, int length) {
		ship.turn(turn);
		ship.pushBack(length);
	}

	/**
	 * The enemy's own rule: a merchant turns away from the player; a warship closes in from afar
	 * and turns its beam to the player near by. It moves three quarters of its top speed.
	 */
	private static void moveEnemy() {
		final int bearing = Ship.angleOf(battleShip.posX - capturedShip.posX,
				battleShip.posY - capturedShip.posY);
		int goal = bearing;
		if (Ship.shipRole[capturedShip.shipTypeIndex] == 1) {
			goal = Ship.clampAngle(bearing + 46080);
		} else if (distance(capturedShip, battleShip) <= CLOSE_RANGE) {
			goal = Ship.quarterTurn(bearing);
		}
		int diff = Ship.angleDiff(capturedShip.heading, goal);
		if (diff > 46080) {
			diff -= 92160;
		}
		sail(capturedShip, clamp(diff, -11520, 11520), capturedShip.speed * 3 / 16);
	}

	/**
	 * Ships that touch are pushed apart, the enemy away from the player.
	 */
	private static void separate() {
		final int radius = battleShip.forwardX();
		for (int i = 16; --i >= 0 && Ship.inCollisionRange(battleShip.posX, battleShip.posY,
				radius, capturedShip.posX, capturedShip.posY, capturedShip.forwardX());) {
			final int away = Ship.angleOf(capturedShip.posX - battleShip.posX,
					capturedShip.posY - battleShip.posY);
			capturedShip.shift(-fixedMul(64, sinFixed(away)), -fixedMul(64, cosFixed(away)));
		}
	}

	/**
	 * A broadside within its arc and long range, half the guns strong, weaker with distance: scale
	 * 100 alongside, 50 at long range.
	 */
	private static void fire(Ship from, Ship to, int kind) {
		final int d = distance(from, to);
		if (d <= LONG_RANGE && inBroadside(from, to)) {
			to.applyDamage(kind, from.halfCannons(), 100 - 50 * d / LONG_RANGE);
		}
	}

	/**
	 * Boarding weighs both crews by their ships' crew power.
	 */
	private static boolean boardingWon() {
		final int mine = battleShip.crew * battleShip.maxCrewPower();
		final int theirs = capturedShip.crew * capturedShip.maxCrewPower();
		return randomBetween(0, mine + theirs) < mine;
	}

	/**
	 * Surrender or a lost boarding: prison against a nation, a new small ship against pirates.
	 */
	private static void lose() {
		if (Ship.encounterNation == 4) {
			Ship.showMutinyDialog();
		} else {
			Ship.showCapturedDialog();
		}
	}

	/**
	 * Plays a turn with the chosen cannonNames entry: surrender and boarding decide at once; else
	 * both ships move, touch apart and fire, and the battle ends or the next orders are taken.
	 */
	public static final void fireCannon(int kind) {
		battlePhase = 1;
		if (kind == 5) {
			lose();
			return;
		}
		if (kind == 3) {
			if (boardingWon()) {
				Ship.addExperience(1 + capturedShip.shipTier());
				Ship.showBoardingDialog();
			} else {
				lose();
			}
			return;
		}
		sail(battleShip, planTurn * 11520, battleShip.speed * planSteps / 16);
		moveEnemy();
		separate();
		if (kind < 3) {
			fire(battleShip, capturedShip, kind);
		}
		if (capturedShip.sunk()) {
			Ship.addExperience(1 + capturedShip.shipTier());
			Ship.showVictoryDialog();
			return;
		}
		fire(capturedShip, battleShip, 0);
		if (battleShip.sunk()) {
			Ship.showDeathDialog();
		} else if (distance(battleShip, capturedShip) > ESCAPE_RANGE) {
			Ship.showEscapeDialog();
		} else {
			planTurn = 0;
			battlePhase = 0;
		}
	}

	/**
	 * Swaps the ships after a won boarding: the player sails on in the captured one.
	 */
	public static final void takeCapturedShip() {
		final Ship taken = capturedShip;
		capturedShip = battleShip;
		battleShip = taken;
	}

	public static final void finishLoot() {
		System.arraycopy(Ship.warehouseStockView(), 0, battleShip.cargo, 0, 7);
	}

	/**
	 * The player's ship takes the battle ship's state at its place at sea.
	 */
	public static final void endBattle() {
		Ship.player.copyFrom(battleShip, Ship.player.posX, Ship.player.posY);
	}

	/**
	 * The sea picture, both ships about their midpoint with a line to the bow, the planned course
	 * as dots and each ship's hull, crew and guns.
	 */
	private static void drawBattle(Graphics g) {
		drawSprite(loadSprite(2), g, 0, 0, 20);
		final int dx = 64 - Ship.toMapX((battleShip.posX + capturedShip.posX) / 2);
		final int dy = 56 - Ship.toMapY((battleShip.posY + capturedShip.posY) / 2);
		g.translate(dx, dy);
		drawBattleShip(g, capturedShip);
		drawBattleShip(g, battleShip);
		final int heading = Ship.clampAngle(battleShip.heading + planTurn * 11520);
		final int length = battleShip.speed * planSteps / 16;
		g.setColor(TEXT_COLOUR);
		for (int i = 1; i <= 4; i++) {
			g.fillRect(Ship.toMapX(battleShip.posX - fixedMul(length * i / 4, sinFixed(heading))) - 1,
					Ship.toMapY(battleShip.posY - fixedMul(length * i / 4, cosFixed(heading))) - 1, 2, 2);
		}
		g.translate(-dx, -dy);
		final int font = loadFont(22);
		drawText(font, g, formatText("%1 %2/%3/%4", new String[] { capturedShip.shortTypeName(),
			Integer.toString(capturedShip.hull), Integer.toString(capturedShip.crew),
			Integer.toString(capturedShip.cannons) }), 2, 1, 20);
		drawText(font, g, formatText("%1 %2/%3/%4", new String[] { battleShip.shortTypeName(),
			Integer.toString(battleShip.hull), Integer.toString(battleShip.crew),
			Integer.toString(battleShip.cannons) }), 2, 100, 20);
	}

	private static void drawBattleShip(Graphics g, Ship ship) {
		ship.draw(g);
		final int x = Ship.toMapX(ship.posX);
		final int y = Ship.toMapY(ship.posY);
		g.setColor(TEXT_COLOUR);
		g.drawLine(x, y, x - fixedMul(10, sinFixed(ship.heading)), y - fixedMul(10, cosFixed(ship.heading)));
	}
}
