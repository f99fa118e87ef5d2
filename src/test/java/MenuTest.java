/*
 * Covers the title side of the MIDlet: the splash sequence, starting a new game, restarting the
 * world after a late quit, the exit key, the cursor limits and the scrolling help.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameHarness {

	@Test
	public void startShowsTheThreeSplashScreensThenTheTitle() {
		this.start();
		// splashing stays true through splash steps 1 to 3, and the title then appears with
		// menuScreen 100.
		for (int step = 1; step <= 3; step++) {
			int shown = step;
			this.waitFor(() -> this.game.splashStep == shown, 6000);
			assertTrue(this.game.splashing);
		}
		this.waitFor(() -> this.game.menuScreen == 100, 6000);
		assertFalse(this.game.splashing);
		assertTrue(this.current() instanceof rpg.MenuCanvas);
		assertEquals(2, this.game.menuCursor);
	}

	@Test
	public void newGameStartsAFreshHeroOnTheGameCanvas() {
		this.startAtTitle();
		this.key(FIRE);
		this.waitFor(() -> this.game.gameState == 1, 5000);
		this.waitFor(() -> this.current() instanceof rpg.GameCanvas, 5000);
		assertEquals(15, this.game.gold);
		assertEquals(20, this.game.health);
		assertEquals(0, this.game.stage);
		// A new hero starts on tile 3,9 with 15 gold, 20 health and stage 0.
		assertEquals(3, this.game.playerX / 22);
		assertEquals(9, this.game.playerY / 33);
	}

	@Test
	public void newGameAfterQuittingPastStageElevenRebuildsTheWorld() {
		this.newGame();
		// With the stage past eleven, continuing keeps that world, and the master's tile 13,39 is
		// empty. Starting afresh after a second quit rebuilds it: the master is back, and talking
		// to him moves the stage to 1.
		this.game.stage = 12;
		this.quit();
		this.key(UP);
		this.key(FIRE);
		this.waitFor(() -> this.game.gameState == 1, 5000);
		assertEquals(0, this.game.objectMap[13][39]);
		this.quit();
		this.key(DOWN);
		this.key(FIRE);
		this.waitFor(() -> this.game.gameState == 1, 5000);
		this.bump(13, 39);
		this.pageThrough();
		assertEquals(1, this.game.stage);
	}

	@Test
	public void theRightSoftKeyDestroysTheMidlet() {
		this.startAtTitle();
		// Only a press is sent: once the MIDlet is destroyed there is no canvas left to wait on.
		this.display.keyPressed(SOFT_RIGHT);
		// the emulator goes back to its launcher once the MIDlet is destroyed
		this.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
		// Cleared so that stop() does not destroy the MIDlet a second time.
		this.game = null;
	}

	@Test
	public void theCursorStaysOnTheOfferedLines() {
		this.startAtTitle();
		this.key(UP);
		assertEquals(2, this.game.menuCursor);
		this.key(DOWN);
		this.key(DOWN);
		assertEquals(3, this.game.menuCursor);
		this.key(UP);
		// The left soft key starts a game from the New game line as select would.
		this.key(SOFT_LEFT);
		this.waitFor(() -> this.game.gameState == 1, 5000);
	}

	@Test
	public void helpScrollsNineLinesAtATimeAndReturns() {
		this.startAtTitle();
		this.key(DOWN);
		this.key(FIRE);
		assertEquals(1, this.game.menuScreen);
		this.key(UP);
		assertEquals(1, this.game.menuScreen);
		int last = GameStrings.helpLines.length - 9;
		// Two more presses than needed show that the top line stops at last.
		for (int i = 0; i < last + 2; i++) {
			this.key(DOWN);
		}
		assertEquals(last, this.game.menuScreen);
		this.key(UP);
		assertEquals(last - 1, this.game.menuScreen);
		// The right soft key leaves help for the title, menuScreen 100.
		this.key(SOFT_RIGHT);
		assertEquals(100, this.game.menuScreen);
		assertTrue(this.current() instanceof rpg.MenuCanvas);
	}
}
