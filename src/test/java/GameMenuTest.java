/*
 * Drives the in-game menu and the record store. The tests save, go back, quit and continue, drink
 * potions with the 0 key or the menu, survive a MIDlet restart, and pause and resume. The soft key
 * opens the menu in gameState 10 and the game thread waits there, which is why the tests can set
 * fields between frames.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameMenuTest extends GameHarness {

	@Test
	public void saveBackQuitThenContinue() {
		this.newGame();
		this.walk(RIGHT);
		// The menu opens on selection 1, Back.
		this.key(SOFT_RIGHT);
		assertEquals(10, this.game.gameState);
		assertEquals(1, this.game.gameMenuSel);

		this.key(LEFT);
		this.key(FIRE);
		assertEquals(1, this.game.hasSave);
		this.key(RIGHT);
		assertEquals(0, this.game.gameMenuSel); // the key only dismissed the save message
		this.key(RIGHT);
		this.key(FIRE);
		assertEquals(1, this.game.gameState);

		this.quit();
		assertEquals(1, this.game.hasContinue);

		this.key(UP);
		this.key(UP);
		assertEquals(0, this.game.menuCursor);
		this.key(FIRE);
		this.waitFor(() -> this.game.gameState == 1, 5000);
		this.waitFor(() -> this.current() instanceof rpg.GameCanvas, 5000);
		assertEquals(4 * 22, this.game.playerX);
	}

	@Test
	public void keyZeroDrinksAPotion() {
		this.newGame();
		this.game.health = 5;
		// Key code 48 is the character '0'. The one starting potion takes health from 5 to 20, and
		// a press with none left changes nothing.
		this.key(48);
		assertEquals(20, this.game.health);
		assertEquals(0, this.game.potions);
		this.game.health = 5;
		this.key(48);
		assertEquals(5, this.game.health);
	}

	@Test
	public void theMenusPotionLineDrinksAPotion() {
		this.newGame();
		this.game.health = 5;
		this.key(SOFT_RIGHT);
		// Up from Back selects the potion line. Down then returns to Back, and select resumes
		// play.
		this.key(UP);
		this.key(FIRE);
		assertEquals(20, this.game.health);
		assertEquals(0, this.game.potions);
		this.key(DOWN);
		this.key(FIRE);
		assertEquals(1, this.game.gameState);
	}

	@Test
	public void aSaveOutlivesTheMidletAndLoadingRestoresIt() {
		this.newGame();
		// These talks take the story to stage 6. The last one is the stage-5 reward of 100 gold
		// that the comment below refers to.
		int[][] talks = { { 13, 39 }, { 20, 3 }, { 13, 39 }, { 43, 3 }, { 28, 25 }, { 52, 2 } };
		for (int[] person : talks) {
			this.bump(person[0], person[1]);
			this.pageThrough();
		}
		this.place(5, 12);
		this.key(SOFT_RIGHT);
		this.frameEnd();
		// These are set while the menu holds the game thread, so the save writes them.
		this.game.gold = 321;
		this.game.experience = 85;
		this.game.potions = 3;
		this.game.health = 17;
		this.game.defense = 2;
		this.key(LEFT);
		this.key(FIRE);

		this.restart();
		this.waitFor(() -> this.game.menuScreen == 100, 15000);
		assertEquals(1, this.game.hasSave);
		assertEquals(1, this.game.menuCursor);
		// A fresh world has object 4 at 10,28. After loading it is 0, so the save carries the
		// changed map as well as the hero's numbers.
		assertEquals(4, this.game.objectMap[10][28]);
		this.key(FIRE);
		this.waitFor(() -> this.game.gameState == 1, 5000);
		assertEquals(5 * 22, this.game.playerX);
		assertEquals(12 * 33, this.game.playerY);
		assertEquals(321, this.game.gold); // the 100 that stage 5 gave are in it, and not given again
		assertEquals(85, this.game.experience);
		assertEquals(3, this.game.potions);
		assertEquals(17, this.game.health);
		assertEquals(2, this.game.defense);
		assertEquals(22, this.game.maxHealth);
		assertEquals(6, this.game.stage);
		assertEquals(0, this.game.objectMap[10][28]);
	}

	@Test
	public void pausingShowsTheMenuOnReturn() throws Exception {
		this.newGame();
		MIDletBridge.getMIDletAccess(this.game).pauseApp();
		MIDletBridge.getMIDletAccess(this.game).startApp();
		assertEquals(10, this.game.gameState);
		// These keys land on Back, and the step after it still moves the hero, so pausing left
		// play intact.
		this.key(LEFT);
		this.key(LEFT);
		this.key(RIGHT);
		this.key(FIRE);
		assertEquals(1, this.game.gameState);
		this.walk(RIGHT);
		assertEquals(4 * 22, this.game.playerX);
	}
}
