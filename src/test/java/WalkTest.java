/*
 * Checks movement on the map: one-tile steps with arrows and digit keys, moves between screens,
 * the blocking outer ring, door tiles, pushing stone blocks, and switches that toggle doors.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WalkTest extends GameHarness {

	@Test
	public void stepsMoveATileAndWalkOntoTheNextScreen() {
		this.newGame();
		this.walk(RIGHT);
		assertEquals(4, this.game.playerX / 22);
		assertEquals(0, this.game.playerX % 22);
		// Codes 54, 56, 50 and 52 are the digits '6', '8', '2' and '4'. Here 6 moves right, 8
		// moves down, 2 moves up and 4 moves left. Tile 7 is still screen 0, and the step to tile
		// 8 makes chunkX 1.
		this.walk(54);
		this.walk(54);
		this.walk(RIGHT);
		assertEquals(0, this.game.chunkX);
		this.walk(RIGHT);
		assertEquals(8, this.game.tileX);
		assertEquals(1, this.game.chunkX);
		this.walk(56);
		assertEquals(10, this.game.playerY / 33);
		this.walk(50);
		this.walk(52);
		assertEquals(7, this.game.playerX / 22);
		assertEquals(9, this.game.playerY / 33);
	}

	@Test
	public void theOuterRingStopsTheHero() {
		this.newGame();
		// Tiles 1,1 and 94,58 are the farthest the hero can stand, and steps past them leave him
		// in place.
		this.place(1, 1);
		this.walk(LEFT);
		this.walk(UP);
		assertEquals(22, this.game.playerX);
		assertEquals(33, this.game.playerY);
		this.place(94, 58);
		this.walk(RIGHT);
		this.walk(DOWN);
		assertEquals(94 * 22, this.game.playerX);
		assertEquals(58 * 33, this.game.playerY);
		this.walk(LEFT);
		assertEquals(93 * 22, this.game.playerX);
	}

	@Test
	public void aDoorTilePutsTheHeroAtItsTarget() {
		this.newGame();
		// The door tile above 3,6 sends the hero to 11,10.
		this.place(3, 6);
		this.walk(UP);
		assertEquals(11 * 22, this.game.playerX);
		assertEquals(10 * 33, this.game.playerY);
	}

	@Test
	public void aStoneBlockIsPushedOntoFloor() {
		this.newGame();
		// Stepping right from 41 pushes the block (object 51) from 42 to 43. The tile under its
		// new place becomes 79, and the old place becomes tile 5.
		this.place(41, 20);
		this.walk(RIGHT);
		assertEquals(51, this.game.objectMap[43][20]);
		assertEquals(79, this.game.tileMap[43][20]);
		assertEquals(0, this.game.objectMap[42][20]);
		assertEquals(5, this.game.tileMap[42][20]);
	}

	@Test
	public void aSwitchShutsAndOpensItsDoors() {
		this.newGame();
		// Each pull of the switch at 42,33 toggles tiles 42,31 and 46,31 between 69 and 5.
		this.bump(42, 33);
		assertEquals(20, this.game.dialogId);
		this.pageThrough();
		assertEquals(69, this.game.tileMap[42][31]);
		assertEquals(69, this.game.tileMap[46][31]);
		this.bump(42, 33);
		this.pageThrough();
		assertEquals(5, this.game.tileMap[42][31]);
		assertEquals(5, this.game.tileMap[46][31]);

		// The free side of the switch at 42,6 is below it, so the hero is placed on 42,7. The pull
		// sets tile 41,9 to 70.
		this.bump(42, 6);
		assertEquals(20, this.game.dialogId);
		assertEquals(42 * 22, this.game.playerX);
		assertEquals(7 * 33, this.game.playerY);
		this.pageThrough();
		assertEquals(70, this.game.tileMap[41][9]);
	}
}
