package app.board;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** A tournament: a save slot, its name, three rounds with their results, kept over a restart. */
public class TournamentTest {

	private GameDriver d;

	@After
	public void stop() throws Exception {
		d.stop();
	}

	private void toSlots() throws Exception {
		d.choose(0);
		d.waitScreen(30);
		d.choose(2);
		d.waitScreen(26);
	}

	@Test
	public void threeRoundsInASlotThatIsKeptOverARestart() throws Exception {
		d = GameDriver.start();
		d.toMainMenu(false);
		toSlots();
		d.choose(1);
		d.waitScreen(28);
		// Multi-tap: 2 twice is B, then 3 moves on to D, which up steps back to C.
		d.press('2', 2);
		d.press('3');
		d.press(GameDriver.UP);
		assertEquals("BCA", d.game.inputBuffer.toString());
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(14);
		d.press(GameDriver.SOFT_LEFT);
		d.waitScreen(15);
		for (int round = 1; round <= 3; round++) {
			d.press(GameDriver.SOFT_LEFT);
			d.waitScreen(16);
			assertEquals(d.game.getString(65556) + " " + round + "/3", d.game.lines[0].toString());
			d.press(GameDriver.SOFT_LEFT);
			d.waitScreen(23);
			d.press(GameDriver.SOFT_LEFT);
			d.playOut(18);
			d.waitScreen(18);
			d.press(GameDriver.SOFT_LEFT);
			d.waitScreen(19);
			// The table shows the rounds played so far, "---" for the others.
			assertEquals(round < 3 ? "---" : String.valueOf(d.game.roundScores[4]), d.game.lines[4].toString());
			assertEquals(round < 2 ? "---" : String.valueOf(d.game.roundScores[2]), d.game.lines[3].toString());
			// A score that enters the high-score table (the first always does) asks for its name
			// and shows the table; then comes the opponent of the next round.
			d.press(GameDriver.SOFT_LEFT);
			d.waitFor("the next round", () -> d.game.screen == 21 || d.game.screen == 15);
			if (round == 1 || d.game.screen == 21) {
				d.waitScreen(21);
				d.press(GameDriver.SOFT_LEFT);
				d.waitScreen(20);
				d.press(GameDriver.SOFT_LEFT);
			}
			d.waitScreen(15);
		}
		byte best = d.game.highScores[0];

		d.stop();
		d = GameDriver.restart();
		d.toMainMenu(false);
		toSlots();
		assertEquals("BCA", d.game.lines[1].toString());
		assertEquals(d.game.getString(65588).toString(), d.game.lines[0].toString());
		assertEquals(best, d.game.highScores[0]);
		d.choose(1);
		d.waitScreen(27);
		d.choose(0); // continue
		d.waitScreen(15);
		assertEquals("BCA", new String(d.game.currentName));
	}
}
