package app.board;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts ExtendTorpedoMidlet in MicroEmulator, in this JVM and without a window, and drives it
 * the way a player does: key presses and releases go through the emulator's display to the
 * screen that is shown.
 */
public class GameDriver {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int STAR = 42, POUND = 35;

	private static Common emulator;
	private static MIDlet last;

	GameHost midlet;
	BoardCanvas game;

	/** A fresh emulator with an empty record store. */
	static GameDriver start() throws Exception {
		emulator = null;
		return restart();
	}

	/** Starts the MIDlet again in the same emulator, so the record store is kept. */
	static GameDriver restart() throws Exception {
		if (emulator == null) {
			Headless headless = new Headless();
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(headless);
			List<String> params = new ArrayList<String>();
			params.add("--rms");
			params.add("memory");
			params.add("--appclassloader");
			params.add("system");
			params.add("ExtendTorpedoMidlet");
			emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
					J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		GameDriver driver = new GameDriver();
		driver.waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != last
				&& MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()) != null);
		driver.midlet = (GameHost) MIDletBridge.getCurrentMIDlet();
		last = driver.midlet;
		driver.waitFor("the advert", driver::onAdvert);
		return driver;
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	boolean onAdvert() {
		return current() != null && current().getClass().getName().equals("AdvertTorpedoLi");
	}

	boolean ended() {
		MIDlet now = MIDletBridge.getCurrentMIDlet();
		return now != midlet;
	}

	void press(int key) throws Exception {
		// The display is held on to: a key that ends the MIDlet is still released.
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		pause(150);
		display.keyReleased(key);
		pause(120);
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Leaves the advert and waits until the game has loaded and shows its intro. */
	void startGame() throws Exception {
		press(SOFT_LEFT);
		waitFor("the game canvas", () -> current() instanceof BoardCanvas);
		game = (BoardCanvas) current();
		waitFor("loading", () -> game.flags == 7);
	}

	/** Waits until the screen is interactive: entered, with its items drawn. */
	void waitScreen(int screen) throws Exception {
		waitFor("screen " + screen, () -> game.screen == screen && game.nextScreen == screen
				&& game.prevScreen == screen && (screen == 0 || game.animMode == 1));
		pause(100);
	}

	/** Intro, first-start language (English) and sound questions, title: ends on the main menu. */
	void toMainMenu(boolean sound) throws Exception {
		toTitle(sound);
		press(SOFT_LEFT);
		waitScreen(3);
	}

	/** Intro, language (English) and sound questions: ends on the title. */
	void toTitle(boolean sound) throws Exception {
		startGame();
		waitScreen(25);
		press(SOFT_LEFT);
		waitScreen(11);
		// The sound question opens on "on".
		if (!sound) {
			press(UP);
		}
		press(SOFT_LEFT);
		waitScreen(2);
	}

	/** Main menu, play, single game at the first level, colour blue, opponent: ends on the board. */
	void startSingleGame() throws Exception {
		toMainMenu(false);
		choose(0);
		waitScreen(30);
		choose(1);
		waitScreen(13);
		choose(1);
		waitScreen(14);
		press(SOFT_LEFT);
		waitScreen(15);
		press(SOFT_LEFT);
		waitScreen(23);
		press(SOFT_LEFT);
		waitScreen(0);
		waitFor("the board", () -> game.loaded == 1);
	}

	/**
	 * Plays the moves of player 0 (the computer plays player 1 on its own) until the round ends
	 * on screen end; a pass message is acknowledged.
	 */
	void playOut(int end) throws Exception {
		long deadline = System.currentTimeMillis() + 240000;
		while (game.screen != end) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the game did not end (screen " + game.screen + ")");
			}
			if (game.screen == 34 && game.animMode == 1) {
				press(SOFT_LEFT);
			} else if (game.screen == 0 && game.dragging == 0 && game.playerIndex == 0) {
				int[] move = findMove(false);
				if (move != null) {
					playMove(move);
				}
			}
			pause(100);
		}
	}

	/** Ends the MIDlet as its exit does, and stops the solver thread, which loops for good. */
	@SuppressWarnings("deprecation")
	void stop() throws Exception {
		if (game != null) {
			game.gameThread.stop();
		}
		if (!ended()) {
			if (game == null) {
				press(SOFT_RIGHT);
			} else {
				midlet.runState = 0;
			}
			waitFor("the end", this::ended);
		}
	}

	/** Moves the focus of a menu to item and chooses it. */
	void choose(int item) throws Exception {
		int guard = 0;
		while (game.focusedItem != item && guard++ < 20) {
			press(DOWN);
		}
		press(SOFT_LEFT);
	}

	/**
	 * Finds a placement for the player on turn: the tray slot, the orientation block and the top
	 * left cell of the piece's box, on free cells and touching its own colour at a corner (the
	 * first piece on its start cell), along an edge too when edge is set. Null when none fits.
	 */
	int[] findMove(boolean edge) {
		int p = game.playerIndex;
		int own = game.myStone, corner = game.myMark, start = p == 0 ? 9 : 4;
		for (int slot = 0; slot < game.pieceCount[p]; slot++) {
			int piece = game.pieceIds[slot + 21 * p];
			for (int block = 0; block < 8; block++) {
				for (int top = 0; top < 14; top++) {
					for (int left = 0; left < 14; left++) {
						boolean fits = true, touches = false, edges = false;
						for (int k = 0; k < game.pieceSizes[piece] && fits; k++) {
							int x = left + game.pieceShapes[block * 210 + piece * 10 + 2 * k];
							int y = top + game.pieceShapes[block * 210 + piece * 10 + 2 * k + 1];
							fits = x < 14 && y < 14 && free(x, y);
							edges |= fits && (own(x + 1, y, own) || own(x - 1, y, own) || own(x, y + 1, own)
									|| own(x, y - 1, own));
							touches |= game.firstMove[p] == 1 ? x == start && y == start
									: fits && (game.board[y * 14 + x] == corner || game.board[y * 14 + x] == 6);
						}
						if (fits && touches && edges == edge) {
							return new int[] { slot, block, left, top };
						}
					}
				}
			}
		}
		return null;
	}

	private boolean free(int x, int y) {
		int cell = game.board[y * 14 + x];
		return cell != 1 && cell != 3 && cell != 11 && cell != 13;
	}

	private boolean own(int x, int y, int own) {
		return x >= 0 && y >= 0 && x < 14 && y < 14 && (game.board[y * 14 + x] == own || game.board[y * 14 + x] == own + 10);
	}

	/**
	 * Plays a move found by findMove: the select key picks the piece up, the piece is turned and
	 * carried as the keys would leave it, and the select key places it.
	 */
	void playMove(int[] move) throws Exception {
		synchronized (game) {
			game.selectedPiece[game.playerIndex] = move[0];
		}
		// A key is read only between the computer's moves, so the pick is pressed until it takes.
		for (int i = 0; i < 10 && game.dragging == 0; i++) {
			press(FIRE);
		}
		waitFor("a carried piece", () -> game.dragging == 1);
		synchronized (game) {
			game.mirrored = move[1] >> 2;
			game.quarterTurn = move[1] & 3;
			carryTo(move[2], move[3]);
		}
		pause(250);
		press(FIRE);
	}

	/** Moves the carried piece's box so that its top left cell is (left, top). */
	void carryTo(int left, int top) {
		synchronized (game) {
			game.cursorX = game.boardX + left * 10;
			game.cursorY = game.boardY + top * 10;
		}
	}

	/** The cells of the board that hold one of these codes. */
	int stones(int... codes) {
		int n = 0;
		for (byte cell : game.board) {
			for (int code : codes) {
				n += cell == code ? 1 : 0;
			}
		}
		return n;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what
						+ (game == null ? "" : " (screen " + game.screen + ", next " + game.nextScreen + ")"));
			}
			pause(20);
		}
	}

	static void pause(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}
}
