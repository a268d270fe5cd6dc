/*
 * Each test starts a fresh emulator and walks to the main menu with the sound off before acting.
 * The main menu leads to play (screen 30), options (8), help (5) and exit (27). The restart test
 * relies on the emulator keeping its in-memory record store between MIDlet runs.
 */
package app.board;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The main menu and what it leads to: options, help, play, exit; settings kept on a restart. */
public class MenuTest {

	private GameDriver d;

	@After
	public void stop() throws Exception {
		d.stop();
	}

	@Test
	public void menusOpenAndGoBack() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(false);
		// Pairs of main menu item and the screen it opens; the soft right key returns each to the
		// main menu (3).
		int[][] menus = { { 0, 30 }, { 2, 8 }, { 3, 5 } };
		for (int[] menu : menus) {
			d.choose(menu[0]);
			d.waitScreen(menu[1]);
			d.press(GameDriver.SOFT_RIGHT);
			d.waitScreen(3);
		}
	}

	@Test
	public void exitAsksFirstAndThenEndsTheMidlet() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(false);
		d.choose(4);
		d.waitScreen(27);
		// Item 0 of the exit question declines, so the menu comes back before item 1 ends the
		// MIDlet.
		d.choose(0);
		d.waitScreen(3);
		d.choose(4);
		d.waitScreen(27);
		d.choose(1);
		d.waitFor("the end", d::ended);
	}

	@Test
	public void helpShowsRulesAndHelpPagesAndAbout() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(false);
		d.choose(3);
		d.waitScreen(5);
		// Each entry holds the help item, the screen it opens and the string of its first page;
		// each page's heading is that string plus the page index, so item 0 shows strings 65583 to
		// 65585.
		int[][] pages = { { 0, 7, 65583 }, { 1, 6, 65579 } };
		for (int[] page : pages) {
			d.choose(page[0]);
			for (int i = 0; i < 3; i++) {
				d.waitScreen(page[1]);
				assertEquals(d.game.getString(page[2] + i).toString(), d.game.lines[0].toString());
				d.press(GameDriver.SOFT_LEFT);
			}
			d.waitScreen(5);
		}
		d.choose(2);
		// The about screen is waited for through its animation time rather than waitScreen.
		d.waitFor("about", () -> d.game.screen == 29 && d.game.animTime > 5);
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(4);
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(5);
	}

	@Test
	public void languageSoundAndHighScoreTablesAreKeptOverARestart() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(true);
		d.choose(2);
		d.waitScreen(8);
		d.choose(0);
		d.waitScreen(24);
		d.choose(2);
		d.waitScreen(8);
		// Language item 2 shows German from then on.
		assertEquals("Optionen", d.game.getString(d.game.getMenu(0)[2]).toString());
		d.choose(1);
		d.waitScreen(12);
		d.choose(0);
		d.waitScreen(8);
		assertEquals(0, d.game.soundVolume);
		d.choose(2);
		for (int table = 0; table < 3; table++) {
			d.waitScreen(20);
			assertEquals(d.game.getString(65564 + table).toString(), d.game.lines[0].toString());
			d.press(GameDriver.SOFT_LEFT);
		}
		d.waitScreen(8);

		d.stop();
		d = GameDriver.restart();
		d.startGame();
		d.waitScreen(25);
		// After the restart, the first-start questions open on the saved answers: language item 2,
		// then the sound item that was chosen.
		assertEquals(2, d.game.focusedItem);
		assertEquals("Optionen", d.game.getString(d.game.getMenu(0)[2]).toString());
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(11);
		assertEquals(1, d.game.focusedItem);
	}
}
