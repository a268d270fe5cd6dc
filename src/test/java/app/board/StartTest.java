/*
 * Each test starts a fresh emulator; the MIDlet shows the advert first, and the game canvas is
 * reached through it.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Starting the MIDlet: the advert, loading, the first questions, pausing and the title music. */
public class StartTest {

	private GameDriver d;

	@After
	public void stop() throws Exception {
		d.stop();
	}

	@Test
	public void advertThenLoadingIntroQuestionsTitleAndMainMenu() throws Exception {
		d = GameDriver.start();
		assertTrue(d.onAdvert());
		d.toMainMenu(true);
		assertEquals("Play", d.game.getString(d.game.getMenu(0)[0]).toString());
	}

	@Test
	public void backOnTheAdvertEndsTheMidlet() throws Exception {
		d = GameDriver.start();
		d.press(GameDriver.SOFT_RIGHT);
		d.waitFor("the end", d::ended);
	}

	@Test
	public void pauseAndResumeShowTheAdvertThenTheSameScreen() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(false);
		d.choose(3);
		d.waitScreen(5);
		// Pausing and restarting through the emulator brings the advert back in front of the
		// canvas already shown.
		MIDletAccess access = MIDletBridge.getMIDletAccess(d.midlet);
		access.pauseApp();
		access.startApp();
		d.waitFor("the advert", d::onAdvert);
		d.press(GameDriver.SOFT_LEFT);
		// Leaving the advert returns the same canvas, still on the help screen.
		d.waitFor("the game", () -> d.current() == d.game);
		d.waitScreen(5);
	}

	@Test
	public void titleMusicPlaysOnlyWithTheSoundOn() throws Exception {
		d = GameDriver.start();
		d.toTitle(true);
		// With the sound on, the title starts player 0.
		d.waitFor("the title music", () -> d.game.playingPlayer == 0 && d.game.players[0].getState() == Player.STARTED);
		d.stop();
		d = GameDriver.start();
		d.toTitle(false);
		// With the sound off, no player starts even after half a second.
		GameDriver.pause(500);
		assertEquals(-1, d.game.playingPlayer);
	}
}
