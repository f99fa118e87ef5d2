/*
 * Exercises combat in the running game. Monsters are written straight into the enemy arrays, the
 * sword is swung with select, and health, gold, experience and the shown screen are read back.
 * Each test starts from a new game through GameHarness.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightTest extends GameHarness {

	/**
	 * Puts a monster of a kind at a tile of the hero's screen; a step of 1 or -1
	 * sets it walking right or left, so that it cannot wander into the hero.
	 */
	private void monster(int slot, int tileX, int tileY, int kind, int step) {
		this.game.enemyDir[slot] = step;
		// Tiles are 22 by 33 pixels, and x is shifted by the step, e.g. tile 5 with step 1 gives x
		// 111.
		this.game.enemyX[slot] = tileX * 22 + step;
		this.game.enemyY[slot] = tileY * 33;
		this.game.enemyKind[slot] = kind;
		this.game.enemyAlive[slot] = 1;
	}

	private void swing() {
		this.key(FIRE);
		// The swing is over when attackTimer is back at 0. frameEnd then lets the game thread
		// finish the frame that applied its hits before anything is read.
		this.waitFor(() -> this.game.attackTimer == 0, 5000);
		this.frameEnd();
	}

	@Test
	public void aSwingKillsTheMonsterInItsReachForGoldAndExperience() {
		this.newGame();
		this.game.stage = 2;
		this.walk(RIGHT);
		// After one step right the hero is on tile 4, facing right. The kind-4 monster at 5 is in
		// reach and the one at 2 is behind him. Kind 4 pays 2 gold and 2 experience (15 to 17, 0
		// to 2), and kind 3 then pays 1 and 1.
		this.monster(0, 5, 9, 4, 1);
		this.monster(1, 2, 9, 0, -1);
		this.swing();
		assertEquals(0, this.game.enemyAlive[0]);
		assertEquals(1, this.game.enemyAlive[1]);
		assertEquals(17, this.game.gold);
		assertEquals(2, this.game.experience);

		this.monster(0, 5, 9, 3, 1);
		this.swing();
		assertEquals(0, this.game.enemyAlive[0]);
		assertEquals(1, this.game.enemyAlive[1]);
		assertEquals(18, this.game.gold);
		assertEquals(3, this.game.experience);
	}

	@Test
	public void facingLeftTheSwingSweepsTheOtherSide() {
		this.newGame();
		this.game.stage = 2;
		this.walk(RIGHT);
		this.walk(LEFT);
		// Walking right then left leaves the hero back on tile 3, facing left, so 2 is hit and 4
		// is not.
		this.monster(0, 2, 9, 0, -1);
		this.monster(1, 4, 9, 0, 1);
		this.swing();
		assertEquals(0, this.game.enemyAlive[0]);
		assertEquals(1, this.game.enemyAlive[1]);
	}

	@Test
	public void noSwordBeforeStageTwo() {
		this.newGame();
		this.key(FIRE);
		assertEquals(0, this.game.attackTimer);
	}

	@Test
	public void aTouchCostsHealthByTheScreensTierAndDefense() {
		this.newGame();
		int[] kinds = { 0, 2, 4 };
		// Health lost per touch, in rows by kind and columns by defense 1 to 3, e.g. kind 4 at
		// defense 3 costs 2.
		int[][] damage = { { 2, 1, 1 }, { 3, 2, 2 }, { 4, 3, 2 } };
		for (int k = 0; k < kinds.length; k++) {
			this.game.chunkMonsters[0][1] = kinds[k] * 5;
			for (int defense = 1; defense <= 3; defense++) {
				this.game.defense = defense;
				this.game.health = 20;
				this.monster(0, 3, 9, kinds[k], 0);
				this.waitFor(() -> this.game.health < 20, 5000);
				this.game.enemyAlive[0] = 0;
				assertEquals("kind " + kinds[k] + ", defense " + defense, 20 - damage[k][defense - 1], this.game.health);
				// Each round waits for hitCooldown to reach 0, so the next monster's touch is
				// counted.
				this.waitFor(() -> this.game.hitCooldown == 0, 5000);
			}
		}
	}

	@Test
	public void noHealthEndsOnTheLoseScreenAndAKeyReturnsToTheTitle() {
		this.newGame();
		this.game.health = 1;
		this.monster(0, 3, 9, 0, 0);
		this.waitFor(() -> this.current() instanceof rpg.InfoCanvas, 5000);
		assertTrue(this.game.health < -6);
		this.key(FIRE);
		this.waitFor(() -> this.current() instanceof rpg.MenuCanvas, 5000);
		// Losing clears hasContinue, so the title offers no continue.
		assertEquals(0, this.game.hasContinue);
	}
}
