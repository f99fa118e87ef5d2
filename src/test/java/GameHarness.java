import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts rpg in MicroEmulator's headless mode (record store in memory) and
 * drives it as the emulator does: keys go through the display to the current
 * canvas, and the game's own thread runs the world.
 */
public abstract class GameHarness {

	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	rpg game;
	DisplayAccess display;

	/** Starts a new emulator with an empty record store, and the MIDlet in it. */
	void start() {
		Headless.main(new String[] { "--appclassloader", "system", "rpg" });
		this.attach();
		this.showWindow();
	}

	/** Asks for the first paint, as the emulator's window does when it shows. */
	private void showWindow() {
		if (!this.waitUntil(() -> this.game.splashStep > 0, 500)) {
			this.display.repaint();
		}
	}

	/** Starts the MIDlet again in the same emulator, keeping its record store. */
	void restart() {
		this.game.destroyApp(true);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		this.attach();
		this.showWindow();
	}

	private void attach() {
		this.game = (rpg) MIDletBridge.getCurrentMIDlet();
		this.display = MIDletBridge.getMIDletAccess(this.game).getDisplayAccess();
	}

	void startAtTitle() {
		this.start();
		this.waitFor(() -> this.game.menuScreen == 100, 15000);
	}

	void newGame() {
		this.startAtTitle();
		this.key(FIRE);
		this.waitFor(() -> this.game.gameState == 1, 2000);
	}

	@After
	public void stop() {
		if (this.game != null) {
			this.game.destroyApp(true);
		}
	}

	void key(int code) {
		this.display.keyPressed(code);
		this.display.keyReleased(code);
		this.sleep(100);
	}

	Displayable current() {
		return this.display.getCurrent();
	}

	/** One step: holds the key until the hero starts moving, then lets it go. */
	void walk(int code) {
		int x = this.game.playerX, y = this.game.playerY;
		this.display.keyPressed(code);
		this.waitUntil(() -> this.game.playerX != x || this.game.playerY != y
				|| this.game.dialogLines > 0, 600);
		this.display.keyReleased(code);
		this.waitFor(() -> this.game.playerX % 22 == 0 && this.game.playerY % 33 == 0, 2000,
				"stage " + this.game.stage + ", step from " + this.game.playerX + "," + this.game.playerY);
		this.sleep(60);
	}

	/** Puts the hero on a tile while the game thread waits in the menu state. */
	void place(int tileX, int tileY) {
		this.game.gameState = 10;
		this.sleep(100);
		this.game.playerX = tileX * 22;
		this.game.playerY = tileY * 33;
		this.game.gameState = 1;
		this.sleep(100);
	}

	/** Walks into whatever stands on (x, y) from a free tile beside it. */
	void bump(int x, int y) {
		int[][] sides = { { 0, 1, UP }, { 0, -1, DOWN }, { -1, 0, RIGHT }, { 1, 0, LEFT } };
		for (int[] side : sides) {
			int sx = x + side[0], sy = y + side[1];
			if (this.game.tileMap[sx][sy] < 46 && this.game.objectMap[sx][sy] == 0) {
				this.place(sx, sy);
				this.display.keyPressed(side[2]);
				this.waitUntil(() -> this.game.dialogLines > 0 || this.game.animTimer > 0, 600);
				this.display.keyReleased(side[2]);
				this.sleep(60);
				return;
			}
		}
		throw new AssertionError("no free tile beside " + x + "," + y);
	}

	/** Pages through the open dialogue with select. */
	void pageThrough() {
		while (this.game.dialogLines > 0) {
			int pages = this.game.dialogLines;
			this.display.keyPressed(FIRE);
			this.display.keyReleased(FIRE);
			this.waitFor(() -> this.game.dialogLines < pages, 1000);
		}
	}

	void waitFor(BooleanSupplier condition, long millis) {
		this.waitFor(condition, millis, "timed out");
	}

	void waitFor(BooleanSupplier condition, long millis, String message) {
		assertTrue(message, this.waitUntil(condition, millis));
	}

	boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			this.sleep(20);
		}
		return true;
	}

	void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
