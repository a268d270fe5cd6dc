/*
 * One test enters both players' names by multi-tap, then plays four moves, finding each one for
 * whoever is on turn.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Two players on one phone: their names, then turns that alternate between them. */
public class TwoPlayerTest {

	private GameDriver d;

	@After
	public void stop() throws Exception {
		d.stop();
	}

	@Test
	public void namesThenAlternatingTurns() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(false);
		d.choose(1);
		d.waitScreen(28);
		// Back leaves the name entry without taking the typed name.
		d.press('9');
		d.press(GameDriver.SOFT_RIGHT);
		d.waitScreen(3);
		// The '9' typed before Back was dropped.
		assertEquals("AAA", new String(d.game.player1Name));
		d.choose(1);
		d.waitScreen(28);
		// One press of 5 gives J for the first name; three presses of 7 give R for the second.
		d.press('5');
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(14);
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(28);
		d.press('7', 3);
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(23);
		assertEquals("JAA " + d.game.getString(65548), d.game.lines[0].toString());
		assertEquals("RAA", new String(d.game.player2Name));
		d.press(GameDriver.SOFT_LEFT);
		d.waitFor("the board", () -> d.game.screen == 0);
		for (int turn = 0; turn < 4; turn++) {
			// Player 0 plays even turns, player 1 odd ones.
			int player = turn & 1;
			d.waitFor("player " + player, () -> d.game.playerIndex == player && d.game.dragging == 0);
			d.playMove(d.findMove(false));
		}
		d.waitFor("player 0", () -> d.game.playerIndex == 0);
		// Both colours have stones, so both players have laid pieces.
		assertTrue(d.stones(1, 11) > 0 && d.stones(3, 13) > 0);
	}
}
