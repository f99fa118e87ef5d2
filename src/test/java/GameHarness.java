import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
		this.waitFor(() -> this.game.gameState == 1, 5000);
	}

	/** Quits from the in-game menu, opened with the left soft key, to the title. */
	void quit() {
		this.key(SOFT_LEFT);
		this.key(RIGHT);
		this.key(FIRE);
		this.waitFor(() -> this.current() instanceof rpg.MenuCanvas, 5000);
	}

	@After
	public void stop() {
		if (this.game != null) {
			this.game.destroyApp(true);
		}
	}

	/** Presses and lets go of a key, and waits until the canvas has handled both. */
	void key(int code) {
		this.display.keyPressed(code);
		this.display.keyReleased(code);
		this.handled();
	}

	/** Waits until the display has run every event queued before this call. */
	void handled() {
		CountDownLatch done = new CountDownLatch(1);
		this.display.getDisplay().callSerially(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the game thread has ended the frame it is in: it sleeps or waits for its paint. */
	void frameEnd() {
		this.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof rpg.GameThread && t.getState() == Thread.State.RUNNABLE), 5000);
	}

	Displayable current() {
		return this.display.getCurrent();
	}

	/**
	 * One step: holds the key until the hero starts moving, a dialogue opens, or
	 * a frame has walked on the spot (walkFrame turns), then lets it go.
	 */
	void walk(int code) {
		int x = this.game.playerX, y = this.game.playerY, frame = this.game.walkFrame;
		this.display.keyPressed(code);
		this.waitFor(() -> this.game.playerX != x || this.game.playerY != y
				|| this.game.pagesLeft > 0 || this.game.walkFrame != frame, 5000);
		this.display.keyReleased(code);
		this.handled();
		this.settle("stage " + this.game.stage + ", step from " + x + "," + y);
	}

	/** Waits until the hero stands on a tile that a frame of the game thread has taken up. */
	private void settle(String message) {
		this.waitFor(() -> this.game.playerX % 22 == 0 && this.game.playerY % 33 == 0
				&& this.game.tileX == this.game.playerX / 22 && this.game.tileY == this.game.playerY / 33,
				5000, message);
		this.frameEnd();
	}

	/** Puts the hero on a tile while the game thread waits in the menu state. */
	void place(int tileX, int tileY) {
		this.game.gameState = 10;
		this.frameEnd();
		this.game.playerX = tileX * 22;
		this.game.playerY = tileY * 33;
		this.game.gameState = 1;
		this.settle("placed on " + tileX + "," + tileY);
	}

	/** Walks into whatever stands on (x, y) from a free tile beside it. */
	void bump(int x, int y) {
		int[][] sides = { { 0, 1, UP }, { 0, -1, DOWN }, { -1, 0, RIGHT }, { 1, 0, LEFT } };
		for (int[] side : sides) {
			int sx = x + side[0], sy = y + side[1];
			if (this.game.tileMap[sx][sy] < 46 && this.game.objectMap[sx][sy] == 0) {
				this.place(sx, sy);
				this.display.keyPressed(side[2]);
				this.waitUntil(() -> this.game.pagesLeft > 0 || this.game.messageTimer > 0, 5000);
				this.frameEnd();
				this.display.keyReleased(side[2]);
				this.handled();
				return;
			}
		}
		throw new AssertionError("no free tile beside " + x + "," + y);
	}

	/** Pages through the open dialogue with select. */
	void pageThrough() {
		while (this.game.pagesLeft > 0) {
			this.key(FIRE);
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
