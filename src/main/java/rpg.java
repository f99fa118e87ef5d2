/*
 * Runs a tile-based action RPG as a MIDlet. The world is 96x60 tiles, split into 8x6-tile screens
 * called chunks. The player walks from tile to tile, talks to or pushes objects, fights enemies
 * spawned per chunk, and advances a numbered story stage that rewrites the maps. All shared state
 * lives in rpg's fields: three canvases (menu, play, result) read and change it from key events,
 * and a GameThread ticks movement, enemies and collisions, then repaints every frameDelay ms.
 * Control runs from the constructor to the menu canvas (splash, then main menu), then to
 * startGame, which replays reached stages onto a freshly built world and starts the thread.
 * Progress persists as four packed ints in the record store "wcsave".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class rpg extends MIDlet {

	/**
	 * Milliseconds the game thread sleeps between ticks; the hold loop for gameState 20 sleeps
	 * five times this.
	 */
	long frameDelay;
	int screenWidth;
	int screenHeight;
	/**
	 * Pixel size of one tile; the conversions between pixels and tiles elsewhere multiply or
	 * divide by the literals 22 and 33 rather than reading these fields.
	 */
	final int tileWidth;
	final int tileHeight;
	/**
	 * Shared handle for the save store, opened and closed again within each loadGame and saveGame
	 * call.
	 */
	static RecordStore saveStore = null;
	/**
	 * Two-state counter flipped every second tick; picks between the two frames of animated tiles
	 * and enemies.
	 */
	int animFrame;
	/**
	 * Player walking frame, 0 or 1, applied as a 22-pixel column shift in the sprite sheet.
	 */
	int walkFrame;
	/**
	 * Flips every tick; other toggles that wait for it to be 0 change only every second tick, and
	 * the dying player and the menu arrow flicker with it.
	 */
	int tickParity;
	/**
	 * One-pixel blink offset for the choice arrow, toggled every second tick while a dialog is
	 * open.
	 */
	int blinkPhase;
	/**
	 * Held keypad direction per axis, -1, 0 or 1; keyPressed sets it and keyReleased clears it.
	 */
	int moveDirX;
	int moveDirY;
	/**
	 * Sword swing countdown; while above zero it indexes swordOffsets, and body contact kills
	 * enemies instead of hurting the player.
	 */
	int attackTimer;
	/**
	 * Last non-zero direction per axis; a tick uses it to finish a step between tiles after the
	 * key has been released.
	 */
	int lastMoveX;
	int lastMoveY;
	/**
	 * Above zero, the play canvas shows dialogueLines[dialogId] as a full-screen message. The
	 * thread counts it down only while a direction is held or a swing runs, so the message waits
	 * for input.
	 */
	int messageTimer;
	/**
	 * Set to 1 after saving from the in-game menu; while set, paint shows the save screen and the
	 * next key press does nothing but clear it.
	 */
	int skipKeyFlag;
	/**
	 * 1 once a save record exists or has been written in this run; unlocks the load entry on the
	 * main menu.
	 */
	int hasSave;
	/**
	 * 1 while a started session can be resumed from the main menu; dismissing the result screen
	 * clears it.
	 */
	int hasContinue;
	int attackPower;
	int defense;
	/**
	 * Total pages of the current dialog; together with pagesLeft it tells drawWrappedText which
	 * three lines to show.
	 */
	int dialogPages;
	/**
	 * Index into GameStrings.dialogueLines for the open dialog or message.
	 */
	int dialogId;
	/**
	 * Index into GameStrings.characterNames, drawn as the dialog's title.
	 */
	int speakerId;
	/**
	 * 1 when the dialog ends in a two-way choice. Left and right then flip choiceIndex instead of
	 * turning pages, and reading the last page runs handleDialogAction.
	 */
	int choiceEnabled;
	/**
	 * Set by checkCollisions when any living enemy touches the player on a tick without an active
	 * swing.
	 */
	int hitFlag;
	/**
	 * Keeps continuous contact from costing health every tick. Damage applies only while this is
	 * 0; a hit sets it to 1, and the first tick without contact resets it.
	 */
	int hitCooldown;
	/**
	 * Player position in world pixels; playerX / 22 and playerY / 33 give tileX and tileY.
	 */
	int playerX;
	int playerY;
	/**
	 * Player tile and chunk, recomputed from the pixel position at the start of every tick; a
	 * chunk is the 8x6-tile area one screen shows.
	 */
	int tileX;
	int tileY;
	int chunkX;
	int chunkY;
	/**
	 * Derived as 20 + experience / 40, so 85 experience gives 22. It is recomputed on load and
	 * after every collision check, and is not saved.
	 */
	int maxHealth;
	int gold;
	int potions;
	/**
	 * Four enemy slots for the current chunk, in world pixels. enemyKind picks a sprite group, and
	 * 100 marks an enemy just killed, which is removed on the next collision check.
	 */
	int[] enemyX;
	int[] enemyY;
	int[] enemyAlive;
	int[] enemyKind;
	int[] enemyDir;
	/**
	 * Slot 0 holds the sprite sheet of 22x33 cells, 1 the hit effect, 2 the arrow cursor, 3 a
	 * shared background that other screens replace, and 5 to 8 the stat icons.
	 */
	Image[] images;
	/**
	 * Player sprite used while facingAxis is 2, after vertical input.
	 */
	Image altPlayerImage;
	Random random;
	/**
	 * One character per 2x2-tile block, expanded into tileMap by buildWorld.
	 */
	String worldBlocks;
	/**
	 * One digit per chunk, 12 chunks per row and 10 rows, copied into chunkMonsters.
	 */
	String monsterMap;
	/**
	 * Pairs of (dx, dy) pixel offsets read at attackTimer * 2. Pairs 1 to 6 sweep from (-22, 0)
	 * round to (0, 33); pairs 7 to 12 sweep from (22, 0) round to (0, -33).
	 */
	int[] swordOffsets;
	/**
	 * Base tile layer indexed [x][y]. Codes 46 and above block walking for both the player and
	 * enemies, and negative codes draw as two-frame animated tiles. The world uses x 0..95 and y
	 * 0..59.
	 */
	byte[][] tileMap;
	/**
	 * Object layer over tileMap, indexed [x][y]. 0 is empty; 1 to 32 block movement, and 2 to 31
	 * are also drawn. 51 is a pushable block sitting on tile 79. Codes above 32 teleport the
	 * player on contact. pushObject also treats certain cells as talk and switch triggers.
	 */
	int[][] objectMap;
	/**
	 * Per-chunk enemy setting: value % 5 is the enemy count (0 to 4) and value / 5 the kind, so 22
	 * gives two enemies of kind 4.
	 */
	int[][] chunkMonsters;
	private GameCanvas gameCanvas;
	private MenuCanvas menuCanvas;
	private GameThread gameThread;
	/**
	 * True whenever no game tick should run. run loops only while it is false, and checkCollisions
	 * sets it once the death countdown ends.
	 */
	private boolean gameOver;
	private Display display;
	/**
	 * True while the menu canvas is still playing the splash sequence instead of showing the menu.
	 */
	boolean splashing;

	/**
	 * Sets defaults, loads images, builds the world and tries to load the save; the logical screen
	 * size is fixed at 176x204 afterwards.
	 */
	public rpg() {
		this.tileWidth = 22;
		this.tileHeight = 33;
		this.swordOffsets = new int[]{0, 0, -22, 0, -21, 10, -18, 19, -13, 27, -7, 31, 0, 33, 22, 0, 21, -10, 18, -19, 13, -27, 7, -31, 0, -33};
		// Raw key codes compared in the canvases' keyPressed methods, alongside the MIDP keypad
		// digit codes 48 to 57.
		this.keyUp = -1;
		this.keyDown = -6;
		this.keyLeft = -2;
		this.keyRight = -5;
		this.keyFire = -20;
		this.keySoftLeft = -21;
		this.keySoftRight = -22;
		this.splashing = true;
		// Horizontal facing, so the player is first drawn from the main sprite sheet.
		this.facingAxis = 1;
		this.frameDelay = 30;
		this.menuScreen = 0;
		// Main menu cursor: 0 resumes, 1 loads, 2 starts a new game, 3 opens help. The save check
		// below overwrites this default.
		this.menuCursor = 2;
		this.quitRequested = 0;
		this.gameState = 0;
		this.skipKeyFlag = 0;
		this.hasSave = 0;
		this.hasContinue = 0;
		this.attackPower = 1;
		this.defense = 1;
		this.stage = 0;
		this.gold = 15;
		this.experience = 0;
		this.gameMenuSel = 0;
		this.potions = 1;
		this.tipIndex = 0;
		this.enemyX = new int[4];
		this.enemyY = new int[4];
		this.enemyAlive = new int[4];
		this.enemyKind = new int[4];
		this.enemyDir = new int[4];
		this.images = new Image[10];
		this.random = new Random();
		// Four characters per block index; each character minus 32 gives one tile code (see
		// buildWorld).
		this.blockTiles = "%%%%NN%%%%NNN%N%%N%NNNN%NN%NN%NN%NNNc%%%";
		this.worldBlocks = "\5\1\1\1\3\0\0\0\3\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\1\0\0\0\0\0\0\0\0\1\1\1\6\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\11\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\0\0\0\4\0\0\0\4"
				+ "\3\0\0\0\3\0\0\0\7\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\0\0\0\0\0\2\2\2\2\0\0\0\4\0\0\0\4\2\2\2\10";
		this.monsterMap = "000010011000"
				+ "011011111110"
				+ "111111111111"
				+ "100111101111"
				+ "001011110101"
				+ "111111101000"
				+ "101111111101"
				+ "111111111111"
				+ "111110111011"
				+ "010111100011";
		// One spare row and one spare column beyond the 96x60 world.
		this.tileMap = new byte[97][61];
		this.objectMap = new int[97][61];
		// 12 chunks across and 10 down, matching monsterMap.
		this.chunkMonsters = new int[12][10];
		// No tick runs until startGame clears this.
		this.gameOver = true;
		this.display = Display.getDisplay(this);
		this.gameCanvas = new GameCanvas(this);
		this.menuCanvas = new MenuCanvas(this);
		this.resultCanvas = new InfoCanvas(this);
		try {
			this.images[0] = Image.createImage("/role.png");
			this.images[1] = Image.createImage("/kard.png");
			this.images[2] = Image.createImage("/arrow.png");
			this.images[5] = Image.createImage("/sword.png");
			this.images[6] = Image.createImage("/shield.png");
			this.images[7] = Image.createImage("/gold.png");
			this.images[8] = Image.createImage("/light.png");
			this.altPlayerImage = Image.createImage("/zj.png");
			
		} catch (Exception e) {
			System.out.println("can't load image");
		}
		// buildWorld fills the maps and loadGame restores only numbers; map changes for stages
		// already reached are reapplied later by replayStages in startGame.
		this.buildWorld();
		this.loadGame();
		// loadGame zeroes playerX first and sets it only after reading the record, so 0 here means
		// no save was read.
		if (this.playerX == 0) {
			this.playerX = 66;
			this.playerY = 297;
			this.tileX = 3;
			this.tileY = 9;
			// Unlike resetGame, which gives a new game 15 gold, this fallback starts with 0.
			this.gold = 0;
			this.experience = 0;
			this.stage = 0;
			this.menuCursor = 2;
		} else {
			this.hasSave = 1;
			this.menuCursor = 1;
		}

		this.screenWidth = 176;
		this.screenHeight = 204;
		this.display.setCurrent(this.menuCanvas);
	}

	/**
	 * Rebuilds chunkMonsters, tileMap and objectMap from scratch, then places fixed objects and
	 * tile overrides. It runs at startup, before a load and inside resetGame, so stage changes
	 * have to be reapplied afterwards.
	 */
	public void buildWorld() {
		int col;
		int k;
		int i;
		for (col = 0; col < 12; ++col) {
			for (i = 0; i < 10; ++i) {
				// A digit character minus 48 ('0') gives 0 to 9; monsterMap is row-major with 12
				// chunks per row.
				this.chunkMonsters[col][i] = this.monsterMap.charAt(i * 12 + col) - 48;
			}
		}
		// Clears only the 96x60 world area.
		for (col = 0; col < 96; ++col) {
			for (i = 0; i < 60; ++i) {
				this.tileMap[col][i] = 0;
				this.objectMap[col][i] = 0;
			}
		}
		// Where the same cell is assigned twice, the later value stands: objectMap[11][5] ends as
		// 3375, and objectMap[52][36] as 50.
		this.objectMap[3][5] = 1003;
		this.objectMap[11][9] = 419;
		this.objectMap[5][1] = 2;
		this.objectMap[19][20] = 1;
		this.objectMap[22][22] = 4;
		this.objectMap[10][28] = 4;
		this.objectMap[11][28] = 1;
		this.objectMap[13][21] = 3;
		this.objectMap[13][4] = 3;
		this.objectMap[11][5] = 1961;
		this.objectMap[9][19] = 427;
		this.objectMap[19][5] = 1577;
		this.objectMap[9][15] = 435;
		this.objectMap[27][5] = 1581;
		this.objectMap[13][15] = 443;
		this.objectMap[20][3] = 4;
		this.objectMap[28][3] = 2;
		this.objectMap[4][25] = 4;
		this.objectMap[4][15] = 3876;
		this.objectMap[4][41] = 1572;
		this.objectMap[3][15] = 3875;
		this.objectMap[3][41] = 1571;
		this.objectMap[13][39] = 4;
		this.objectMap[3][46] = 1;
		this.objectMap[3][21] = 451;
		this.objectMap[35][5] = 2052;
		this.objectMap[6][56] = 3;
		this.objectMap[3][57] = 461;
		this.objectMap[45][5] = 5603;
		this.objectMap[43][2] = 4;
		this.objectMap[41][2] = 4;
		this.objectMap[43][3] = 3;
		this.objectMap[7][51] = 427;
		this.objectMap[21][51] = 435;
		this.objectMap[18][57] = 2;
		this.objectMap[13][55] = 443;
		this.objectMap[43][50] = 3;
		this.objectMap[36][38] = 50;
		this.objectMap[34][34] = 50;
		this.objectMap[13][51] = 467;
		this.objectMap[51][5] = 5037;
		this.objectMap[28][25] = 2;
		this.objectMap[52][2] = 3;
		this.objectMap[85][38] = 3;
		this.objectMap[59][44] = 1;
		this.objectMap[77][40] = 1;
		this.objectMap[75][39] = 3371;
		this.objectMap[75][35] = 3947;
		this.objectMap[76][39] = 3372;
		this.objectMap[76][35] = 3948;
		this.objectMap[60][32] = 4;
		this.objectMap[79][33] = 427;
		this.objectMap[11][5] = 3375;
		this.objectMap[85][27] = 435;
		this.objectMap[19][5] = 2805;
		this.objectMap[73][27] = 443;
		this.objectMap[27][5] = 2697;
		this.objectMap[70][25] = 492;
		this.objectMap[76][5] = 2598;
		this.objectMap[69][25] = 491;
		this.objectMap[75][5] = 2597;
		this.objectMap[75][1] = 499;
		this.objectMap[83][5] = 299;
		this.objectMap[76][1] = 500;
		this.objectMap[84][5] = 300;
		this.objectMap[67][33] = 485;
		this.objectMap[69][5] = 3363;
		this.objectMap[79][25] = 475;
		this.objectMap[59][5] = 2607;
		this.objectMap[85][33] = 2;
		this.objectMap[85][32] = 2;
		this.objectMap[82][28] = 3;
		this.objectMap[74][33] = 3;
		this.objectMap[67][28] = 4;
		this.objectMap[67][27] = 4;
		this.objectMap[91][46] = 1;
		this.objectMap[74][2] = 4;
		this.objectMap[82][3] = 4;
		this.objectMap[85][3] = 4;
		this.objectMap[83][1] = 5;
		this.objectMap[36][54] = 5674;
		this.objectMap[74][59] = 5348;
		this.objectMap[72][56] = 3389;
		this.objectMap[93][35] = 5576;
		this.objectMap[76][56] = 3;
		this.objectMap[67][54] = 4;
		this.objectMap[76][49] = 4;
		this.objectMap[90][32] = 4;
		this.objectMap[75][59] = 5354;
		this.objectMap[42][54] = 5675;
		this.objectMap[53][57] = 443;
		this.objectMap[51][56] = 1;
		this.objectMap[61][57] = 507;
		this.objectMap[91][5] = 5661;
		this.objectMap[60][54] = 4498;
		this.objectMap[50][47] = 5372;
		this.objectMap[52][36] = 1;
		this.objectMap[52][36] = 50;
		this.objectMap[42][33] = 50;
		this.objectMap[44][33] = 50;
		this.objectMap[46][33] = 50;
		this.objectMap[52][24] = 50;
		this.objectMap[89][3] = 3;
		this.objectMap[90][2] = 2;
		this.objectMap[52][24] = 50;
		this.objectMap[42][20] = 51;
		this.objectMap[53][32] = 1;
		this.objectMap[58][55] = 4;
		this.objectMap[30][8] = 4;
		this.objectMap[60][12] = 1619;
		this.objectMap[51][17] = 1340;
		this.objectMap[61][21] = 4;
		this.objectMap[50][12] = 50;
		this.objectMap[42][6] = 50;
		this.objectMap[44][6] = 50;
		this.objectMap[43][6] = 50;
		this.objectMap[85][10] = 1;
		this.objectMap[59][15] = 1083;
		this.objectMap[91][11] = 1627;
		this.objectMap[90][7] = 2;
		this.objectMap[83][9] = 1051;
		this.objectMap[84][9] = 1051;
		this.objectMap[59][11] = 1075;
		this.objectMap[62][7] = 961;
		this.objectMap[65][10] = 862;
		this.objectMap[70][7] = 1561;
		this.objectMap[89][16] = 870;
		this.objectMap[59][9] = 764;
		this.objectMap[59][7] = 857;
		this.objectMap[58][8] = 859;
		this.objectMap[60][8] = 953;
		this.objectMap[61][7] = 1053;
		this.objectMap[61][9] = 857;
		this.objectMap[66][8] = 867;
		this.objectMap[67][7] = 964;
		this.objectMap[67][9] = 772;
		this.objectMap[66][10] = 770;
		this.objectMap[68][8] = 964;
		this.objectMap[68][10] = 869;
		this.objectMap[69][7] = 865;
		this.objectMap[69][9] = 772;
		this.objectMap[90][14] = 1372;
		this.objectMap[90][16] = 1564;
		this.objectMap[91][15] = 1372;
		this.objectMap[91][13] = 1562;
		this.objectMap[92][16] = 1662;
		this.objectMap[92][14] = 1465;
		this.objectMap[93][15] = 1659;
		this.objectMap[93][13] = 1467;
		this.objectMap[83][25] = 1;

		// Starting values chosen so that the first character lands at tile (0, 0) after the
		// adjustments below.
		int blockX = -2;
		int blockY = 4;

		// each character of worldBlocks selects a 2x2 block of tiles from blockTiles
		for (i = 0; i < this.worldBlocks.length(); ++i) {
			// Each character moves 2 tiles right. Every 4th starts a new block row 2 tiles down,
			// every 12th starts the next chunk 8 tiles right at that chunk's top, and every 144th
			// (12 chunks, 96 tiles) returns to x 0 six rows lower. Traced: i 0 lands at (0,0), i 4
			// at (0,2), i 12 at (8,0), i 144 at (0,6).
			if (i % 4 == 0) {
				blockX -= 6;
				blockY += 2;
			} else if (i != 0) {
				blockX += 2;
			}

			if (i % 12 == 0) {
				blockX += 8;
				blockY -= 6;
			}

			if (i % 144 == 0 && i != 0) {
				blockX -= 96;
				blockY += 6;
			}

			char block = this.worldBlocks.charAt(i);

			// k runs 0 to 3 for the top-left, top-right, bottom-left and bottom-right tiles of the
			// block.
			for (k = 0; k < 4; ++k) {
				this.tileMap[blockX + k % 2][blockY + k / 2] = (byte) this.blockTiles
						.charAt(block * 4 + k);
				this.tileMap[blockX + k % 2][blockY + k / 2] -= 32;
			}
		}

		// Fixed tile overrides applied on top of the block layout.
		this.tileMap[42][33] = 67;
		this.tileMap[44][33] = 67;
		this.tileMap[46][33] = 67;
		this.tileMap[44][38] = 6;
		this.tileMap[44][39] = 6;
		this.tileMap[44][40] = 6;
		this.tileMap[44][41] = 6;
		this.tileMap[42][20] = 79;
		this.tileMap[53][32] = 80;
		this.tileMap[40][9] = 71;
		this.tileMap[43][9] = 69;
		this.tileMap[40][11] = 71;
		this.tileMap[84][9] = 59;
		this.tileMap[83][9] = 59;
		this.tileMap[5][41] = 50;
		this.tileMap[14][23] = 50;
		this.tileMap[15][28] = 61;
		this.tileMap[15][11] = 61;
		this.tileMap[16][14] = 62;
		this.tileMap[16][15] = 64;
		this.tileMap[32][19] = 46;
		this.tileMap[24][18] = 46;
		this.tileMap[23][53] = 61;
		this.tileMap[8][57] = 0;
		this.tileMap[9][56] = 47;
		this.tileMap[40][51] = 46;
		this.tileMap[27][42] = 68;
		this.tileMap[31][44] = 5;
		this.tileMap[31][45] = 70;
		this.tileMap[32][41] = 70;
		this.tileMap[32][42] = 68;
		this.tileMap[34][42] = 5;
		this.tileMap[35][42] = 69;
		this.tileMap[38][35] = 5;
		this.tileMap[39][35] = 69;
		this.tileMap[12][53] = 61;
		this.tileMap[13][53] = 62;
		this.tileMap[91][31] = 18;
		this.tileMap[79][54] = 72;
		this.tileMap[82][59] = 76;
		this.tileMap[86][57] = 73;
		this.tileMap[85][58] = 76;
		this.tileMap[87][57] = 76;
		this.tileMap[63][43] = 47;
		this.tileMap[64][41] = 61;
		this.tileMap[65][41] = 62;
		this.tileMap[79][41] = 61;
		this.tileMap[91][41] = 1;
		this.tileMap[72][19] = 47;
		this.tileMap[78][11] = 61;
		this.tileMap[79][11] = 62;
		this.tileMap[84][17] = 46;
		this.tileMap[85][17] = 46;
		this.tileMap[65][17] = 61;
		this.tileMap[66][17] = 62;
		this.tileMap[67][17] = 46;
		this.tileMap[48][9] = 71;
		this.tileMap[47][41] = 70;
		this.tileMap[48][30] = 68;
		this.tileMap[48][29] = 70;
		this.tileMap[44][19] = 79;
		// This cell starts with a pushable block: object 51 over tile 79.
		this.objectMap[44][19] = 51;
		this.tileMap[46][6] = 68;
		this.tileMap[43][6] = 67;
		this.tileMap[46][55] = 76;
		this.tileMap[75][55] = 81;
		this.tileMap[81][57] = 81;
		this.tileMap[83][55] = 81;
		this.tileMap[85][55] = 81;
		this.tileMap[81][51] = 81;
		this.tileMap[75][51] = 81;
	}

	/**
	 * Draws the splash image chosen by splashStep, centred on a white 176x208 screen (anchor 3 is
	 * HCENTER|VCENTER). Any later step only clears splashing. Each call loads its image from the
	 * jar again.
	 */
	private void drawSplash(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 176, 208);
		if (this.splashStep == 0) {
			try {
				g.drawImage(Image.createImage("/mw.png"), 88, 104, 3);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (this.splashStep == 1) {
			try {
				g.drawImage(Image.createImage("/company.png"), 88, 104, 3);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else if (this.splashStep == 2) {
			try {
				g.drawImage(Image.createImage("/logo.png"), 88, 104, 3);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} else {
			this.splashing = false;
		}
	}

	/**
	 * Sleeps the calling thread; the menu canvas calls this from paint, so splash delays hold up
	 * painting.
	 */
	private void sleepMs(int duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected void startApp() {
	}

	/**
	 * Pausing switches to the in-game menu, where the game thread only repaints and waits.
	 */
	protected void pauseApp() {
		this.gameState = 10;
	}

	/**
	 * Setting gameOver makes a running game thread leave its loop before the MIDlet ends.
	 */
	protected void destroyApp(boolean unconditional) {
		this.gameOver = true;
		this.display.setCurrent(null);
		this.notifyDestroyed();
	}

	/**
	 * Reads record 1 of "wcsave" and unpacks the four ints written by saveGame. On any failure the
	 * fields read so far are kept, and playerX may remain 0, which the constructor treats as no
	 * save.
	 */
	public void loadGame() {
		this.playerX = 0;
		try {
			saveStore = RecordStore.openRecordStore("wcsave", false);
			byte[] record = saveStore.getRecord(1);
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(record));
			// The first int is x * 2048 + y: 135465 gives y = 135465 % 2048 = 297 and x = 66. The
			// split is exact while y stays within 0 to 2047, which covers the world's 60 * 33
			// pixels.
			this.playerX = stream.readInt();
			this.playerY = this.playerX % 2048;
			this.playerX /= 2048;
			// The second int is experience * 2048 + gold, so gold must stay within 0 to 2047 to
			// come back unchanged.
			this.experience = stream.readInt();
			this.gold = this.experience % 2048;
			this.experience /= 2048;
			// The third int is stage * 65536 + potions * 256 + entryDoor; each part is split off
			// with % 256, so each must stay within 0 to 255.
			this.stage = stream.readInt();
			this.entryDoor = this.stage % 256;
			this.stage /= 256;
			this.potions = this.stage % 256;
			this.stage /= 256;
			this.stage %= 256;
			// The fourth int is health * 2048 + defense.
			this.health = stream.readInt();
			this.defense = this.health % 2048;
			this.health /= 2048;
			this.maxHealth = 20 + this.experience / 40;
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Packs progress into four ints and writes them as record 1 of "wcsave", creating the store
	 * and the record on first use; errors are only printed.
	 */
	public void saveGame() {
		this.hasSave = 1;

		try {
			saveStore = RecordStore.openRecordStore("wcsave", true);
			int numRecords = saveStore.getNumRecords();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			int savedX = this.playerX;
			int savedY = this.playerY;
			// positions inside these areas are saved as fixed spots outside them
			if (savedX > 384 && savedX < 624 && savedY > 432 && savedY < 864) {
				savedX = 448;
				savedY = 882;
			}

			if (savedX > 640 && savedX < 880 && savedY > 324 && savedY < 846) {
				savedX = 960;
				savedY = 990;
			}

			if (savedX > 640 && savedX < 880 && savedY > 108 && savedY < 306) {
				savedX = 960;
				savedY = 234;
			}

			stream.writeInt(savedX * 2048 + savedY);
			stream.writeInt(this.experience * 2048 + this.gold);
			stream.writeInt(this.stage * 256 * 256 + this.potions * 256
					+ this.entryDoor);
			stream.writeInt(this.health * 2048 + this.defense);
			byte[] data = bytes.toByteArray();
			// The first record added to a new store gets ID 1, matching getRecord(1) and
			// setRecord(1, ...).
			if (numRecords == 0) {
				saveStore.addRecord(data, 0, data.length);
			} else {
				saveStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		} finally {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Starting values for a new game on a rebuilt world. Stage 0 means replayStages applies only
	 * stage -1, which changes no map.
	 */
	public void resetGame() {
		this.buildWorld();
		this.playerX = 66;
		this.playerY = 297;
		this.tileX = 3;
		this.tileY = 9;
		this.gold = 15;
		this.experience = 0;
		this.potions = 1;
		this.health = 20;
		this.stage = 0;
		this.attackPower = 1;
		this.defense = 1;
	}

	/**
	 * Each start creates a new thread and reapplies stage changes up to the current stage before
	 * showing the play canvas. gameOver must be false before start because run loops on it.
	 */
	public void startGame() {
		this.gameThread = new GameThread(this);
		this.hasContinue = 1;
		this.gameThread.replayStages();
		this.display.setCurrent(this.gameCanvas);
		this.gameOver = false;
		this.quitRequested = 0;
		this.gameThread.start();
	}

	private int keyUp;
	private int keyDown;
	private int keyLeft;
	private int keyRight;
	private int keyFire;
	private int keySoftLeft;
	private int keySoftRight;
	/**
	 * Shows images[3] full screen, holding the win or lose picture set by the game thread. Any key
	 * reloads the menu background into that same slot and returns to the main menu, which then no
	 * longer offers resume.
	 */
	static class InfoCanvas extends Canvas {

		private final rpg game;

		InfoCanvas(rpg owner) {
			this.game = owner;
			this.setFullScreenMode(true);
		}

		public void keyPressed(int keyCode) {
			if (keyCode != 0) {
				this.game.hasContinue = 0;
				// A 1x1 placeholder, so the slot does not keep the result picture if loading the
				// background fails.
				this.game.images[3] = Image.createImage(1, 1);

				try {
					this.game.images[3] = Image.createImage("/menubg.png");
				} catch (Exception e) {
				}

				this.game.display.setCurrent(this.game.menuCanvas);
			}

		}

		public void paint(Graphics g) {
			g.drawImage(this.game.images[3], 0, 0, 20);
		}
	}

	/**
	 * Draws the play screen and the in-game menu, and turns key presses into state changes the
	 * game thread acts on during its next tick.
	 */
	static class GameCanvas extends Canvas {

		private final rpg game;
		GameCanvas(rpg owner) {
			this.game = owner;
			this.setFullScreenMode(true);
		}

		/**
		 * In the in-game menu (gameState 10), fire acts on gameMenuSel and directions move it.
		 * With a dialog open, fire or a direction turns a page. Otherwise directions set
		 * moveDirX/moveDirY and fire starts a swing. Keypad 2, 4, 6, 8 and 5 mirror up, left,
		 * right, down and fire; 0 drinks a potion.
		 */
		public void keyPressed(int keyCode) {
			
			// dismiss the save message on the next key press
			if (this.game.skipKeyFlag == 1) {
				this.game.skipKeyFlag = 0;
				return;
			} else {
				// Keys are ignored during the death countdown.
				if (this.game.health < 1) {
					return;
				}
				if (keyCode == this.game.keyFire || keyCode == 53) {
					if (this.game.gameState == 10) {
						// gameMenuSel 0 saves, 1 resumes and 2 quits on the bottom row; 10 and
						// above is the potion row, handled by the default case.
						switch (this.game.gameMenuSel) {
						case 0:
							this.game.saveGame();
							this.game.skipKeyFlag = 1;
							break;
						case 1:
							this.game.gameState = 1;
							break;
						case 2:
							// run sees this, shows the main menu and ends the thread.
							this.game.quitRequested = 1;
							break;
						default:
							if (this.game.potions > 0) {
								--this.game.potions;
								this.game.health = this.game.maxHealth;
							}
						}
						return;
					}

					// Reading the last page of a choice dialog applies the chosen option.
					if (this.game.pagesLeft > 0) {
						--this.game.pagesLeft;
						if (this.game.pagesLeft == 0
								&& this.game.choiceEnabled == 1) {
							this.game.gameThread.handleDialogAction();
						}
						return;
					}

					// Swinging needs stage 2 or later. With facingOffset 0 the count starts at 12,
					// and run ends the swing when the count drops to 6, so pairs 12 down to 7 are
					// used. With facingOffset 44 it starts at 6 and runs down to 1.
					if (this.game.stage > 1) {
						if (this.game.facingOffset == 0) {
							this.game.attackTimer = 12;
						} else {
							this.game.attackTimer = 6;
						}
					}
				} else if (keyCode != this.game.keyRight
						&& keyCode != 54) {
					if (keyCode == this.game.keyLeft ||  keyCode==52) {
						this.game.facingAxis = 1;
						if (this.game.pagesLeft > 0
								&& this.game.choiceEnabled == 0) {
							--this.game.pagesLeft;
							return;
						}

						// Choice dialogs keep their page and only flip between the two options;
						// movement is still set, but the thread moves nobody while a dialog is
						// open.
						if (this.game.choiceEnabled == 1) {
							this.game.choiceIndex = (this.game.choiceIndex + 1)
									% 2;
						}

						this.game.moveDirX = -1;
						// Left stops at the leftmost item of each menu row, 0 and 10.
						if (this.game.gameMenuSel != 0
								&& this.game.gameMenuSel != 10) {
							--this.game.gameMenuSel;
						}
					} else if (keyCode != this.game.keyDown
							&& keyCode != 56) {
						if (keyCode == this.game.keyUp
								|| keyCode == 50) {
							this.game.facingAxis = 2;
							if (this.game.pagesLeft > 0
									&& this.game.choiceEnabled == 0) {
								--this.game.pagesLeft;
								return;
							}

							this.game.moveDirY = -1;
							// Up moves from the bottom menu row to the potion row.
							if (this.game.gameMenuSel < 10) {
								this.game.gameMenuSel += 10;
							}
						} else if ((keyCode == this.game.keySoftLeft
								|| keyCode == this.game.keyFire || keyCode == this.game.keySoftRight)
								&& this.game.gameState != 10
								&& this.game.pagesLeft == 0
								&& this.game.health > 0) {
							this.game.gameMenuSel = 1;
							this.game.gameState = 10;
						}
					} else {
						this.game.facingAxis = 2;
						if (this.game.pagesLeft > 0
								&& this.game.choiceEnabled == 0) {
							--this.game.pagesLeft;
							return;
						}

						this.game.moveDirY = 1;
						// Down returns to the bottom menu row.
						if (this.game.gameMenuSel > 9) {
							this.game.gameMenuSel -= 10;
						}
					}
				} else {
					this.game.facingAxis = 1;
					if (this.game.pagesLeft > 0
							&& this.game.choiceEnabled == 0) {
						--this.game.pagesLeft;
						return;
					}

					if (this.game.choiceEnabled == 1) {
						this.game.choiceIndex = (this.game.choiceIndex + 1) % 2;
					}

					this.game.moveDirX = 1;
					// Right stops at the rightmost item, 2 or 12.
					if (this.game.gameMenuSel != 2 && this.game.gameMenuSel != 12) {
						++this.game.gameMenuSel;
					}
				}
			}

			// Every branch that does not return reaches this check, so key 0 heals whether or not
			// the menu or a dialog is open.
			if (keyCode == 48 && this.game.potions > 0) {
				--this.game.potions;
				this.game.health = this.game.maxHealth;
			}

		}

		/**
		 * Releasing a horizontal key stops horizontal input, and a vertical key vertical input; a
		 * step already under way still finishes through lastMoveX/lastMoveY.
		 */
		public void keyReleased(int keyCode) {
			if (keyCode != this.game.keyRight && keyCode != this.game.keyLeft && keyCode != 52
					&& keyCode != 54) {
				if (keyCode == this.game.keyUp
						|| keyCode == this.game.keyDown || keyCode == 50 || keyCode == 56) {
					this.game.moveDirY = 0;
				}
			} else {
				this.game.moveDirX = 0;
			}
		}

		private void drawWrappedText(Graphics g, String text, int x, int y,
				int anchor, int lineHeight) {
			int lineNum = 0;
			int start = 0;

			while (start < text.length()) {
				++lineNum;
				int end = text.indexOf("\n", start);
				if (end < 0) {
					end = text.length();
				}

				if (lineNum > (this.game.dialogPages - this.game.pagesLeft) * 3
						&& lineNum < (this.game.dialogPages - this.game.pagesLeft)
								* 3 + 4) {
					g.drawSubstring(text, start, end - start, x, y, anchor);
					y += lineHeight;
				}

				start = end + 1;
			}

		}

		/**
		 * Three modes: the in-game menu, a full-screen message, or the play view of the current
		 * chunk with HUD and dialog box.
		 */
		public void paint(Graphics g) {
			// The in-game menu shows either the save screen or the stats, items and bottom menu
			// row, with an arrow at gameMenuSel.
			if (this.game.gameState == 10) {
				if (this.game.skipKeyFlag == 1) {
					// The background is drawn twice under different clips to extend the panel.
					g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					g.drawImage(this.game.images[3], 0, 0, 20);
					g.setClip(0, 85, this.game.screenWidth, 40);
					g.drawImage(this.game.images[3], 0, 35, 20);
					g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					g.setColor(115, 34, 0);
					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.drawString("", this.game.screenWidth / 2, 40, 17);
				} else {
					g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					g.drawImage(this.game.images[3], 0, 0, 20);
					g.setClip(0, 85, this.game.screenWidth, 40);
					g.drawImage(this.game.images[3], 0, 35, 20);
					g.setColor(0, 0, 64);
					g.setClip(6, 28, 22, 33);
					// The player portrait: the clip is one 22x33 cell, and the sheet is shifted
					// left 22 pixels per walkFrame.
					g.drawImage(this.game.images[0], 6 - 22
							* this.game.walkFrame, 28, 20);
					g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					g.drawImage(this.game.images[5],
							this.game.screenWidth / 3 - 10, 23, 20);
					g.drawImage(this.game.images[6],
							2 * this.game.screenWidth / 3 - 7, 23, 20);
					g.drawImage(this.game.images[7],
							this.game.screenWidth / 3 - 10, 49, 20);
					g.drawImage(this.game.images[8],
							2 * this.game.screenWidth / 3 - 7, 49, 20);
					g.setColor(0xFF8040);
					g.drawString("" + this.game.attackPower,
							this.game.screenWidth / 3 + 4, 21, 20);
					g.drawString("" + this.game.defense,
							2 * this.game.screenWidth / 3 + 8, 21, 20);
					g.drawString("" + this.game.gold,
							this.game.screenWidth / 3 + 4, 49, 20);
					g.drawString("" + this.game.experience,
							2 * this.game.screenWidth / 3 + 8, 49, 20);
					// tipIndex is chosen in advanceStage.
					g.drawString("" + GameStrings.tips[this.game.tipIndex],
							this.game.screenWidth / 3 + 8, 70, 20);
					g.drawString("" + this.game.potions,
							2 * this.game.screenWidth / 3, 88, 20);
					g.drawString(GameStrings.menuLabels[3], 8, 70, 20);
					g.drawString(GameStrings.menuLabels[4], 8, 88, 20);
					g.setClip(0, this.game.screenHeight - 20,
							this.game.screenWidth, 20);
					g.drawImage(this.game.images[3], 0,
							this.game.screenHeight - 20, 20);
					g.setColor(0, 0, 0);
					g.drawString(GameStrings.menuLabels[5], 8,
							this.game.screenHeight - 19, 20);
					g.drawString(GameStrings.menuLabels[6],
							this.game.screenWidth / 2, this.game.screenHeight - 19,
							17);
					g.drawString(GameStrings.menuLabels[7],
							this.game.screenWidth - 37, this.game.screenHeight - 19,
							20);
					// Bottom-row items sit 62 pixels apart, and the arrow jitters one pixel with
					// tickParity.
					if (this.game.gameMenuSel < 10) {
						g.drawImage(this.game.images[2], 2 + this.game.gameMenuSel
								* 62 - this.game.tickParity, this.game.screenHeight
								- 14, 20);
					} else {
						g.drawImage(this.game.images[2], 2 - this.game.tickParity,
								89, 20);
					}
				}
			} else {
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				int tile;
				int rowShift;
				// Full-screen message. pagesLeft is set to 1 only so that drawWrappedText shows
				// the first three lines, then reset to 0, which also closes any dialog.
				if (this.game.messageTimer > 0) {
					g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					g.drawImage(this.game.images[3], 0, 0, 20);
					g.setClip(0, 66, this.game.screenWidth, this.game.screenHeight);
					g.drawImage(this.game.images[3], 0, 52, 20);
					g.setClip(0, 73, this.game.screenWidth, this.game.screenHeight);
					g.drawImage(this.game.images[3], 0, 59, 20);
					g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					g.setColor(115, 34, 0);
					this.game.dialogPages = 1;
					this.game.pagesLeft = 1;
					this.drawWrappedText(g,
							GameStrings.dialogueLines[this.game.dialogId], 8, 28,
							20, 18);
					this.game.pagesLeft = 0;
					g.setColor(0, 0, 0);
				} else {
					int col;
					int row;
					// Tile layer for the 8x6 cells of the current chunk. Each cell clips to its
					// own 22x33 rectangle and draws the sheet offset so that the chosen sheet cell
					// lands inside it.
					for (col = 0; col < 8; ++col) {
						for (row = 0; row < 6; ++row) {
							tile = this.game.tileMap[this.game.chunkX * 8
									+ col][this.game.chunkY * 6 + row];
							g.setClip(col * 22, row * 33, 22, 33);
							// Tile 66 alternates with 77 according to animFrame.
							if (tile == 66 && this.game.animFrame == 0) {
								tile += 11;
							}

							// Codes 46 and above use sheet column code - 46 in sheet row 2, codes
							// 0 to 45 sheet row 1, and a negative code c uses column 4 * (-c - 1)
							// + animFrame in row 0. A column past 19 wraps back by 19 into the
							// next row. For example, 50 gives column 4 of row 2, and 70 gives 24,
							// which wraps to column 5 of row 3.
							if (tile > 45) {
								tile -= 46;
								rowShift = 1;
							} else if (tile < 0) {
								tile = (tile + 1) * -1 * 4 + this.game.animFrame;
								rowShift = -1;
							} else {
								rowShift = 0;
							}

							if (tile > 19) {
								tile -= 19;
								++rowShift;
							}

							g.drawImage(this.game.images[0],
									(col - tile) * 22, (row - 1 - rowShift) * 33,
									20);
						}
					}

					// Only object codes 2 to 31 are drawn. Each is negated so it takes the
					// animated path: object 3 alternates between columns 8 and 9 of sheet row 0.
					for (col = 0; col < 8; ++col) {
						for (row = 0; row < 6; ++row) {
							if (this.game.objectMap[this.game.chunkX * 8 + col][this.game.chunkY
									* 6 + row] > 1
									&& this.game.objectMap[this.game.chunkX * 8
											+ col][this.game.chunkY * 6 + row] < 32) {
								tile = -this.game.objectMap[this.game.chunkX * 8
										+ col][this.game.chunkY * 6 + row];
								g.setClip(col * 22, row * 33, 22, 33);
								if (tile == 66 && this.game.animFrame == 0) {
									tile += 11;
								}

								if (tile > 45) {
									tile -= 46;
									rowShift = 2;
								} else if (tile < 0) {
									tile = (tile + 1) * -1 * 4 + this.game.animFrame;
									rowShift = -1;
								} else {
									rowShift = 0;
								}

								if (tile > 19) {
									tile -= 19;
									++rowShift;
								}

								g.drawImage(this.game.images[0],
										(col - tile) * 22, (row - 1 - rowShift)
												* 33, 20);
							}
						}
					}

					// The count is the chunk's value % 5, the same count spawnEnemies placed.
					for (col = 0; col < this.game.chunkMonsters[this.game.chunkX][this.game.chunkY] % 5; ++col) {
						if (this.game.enemyAlive[col] == 1) {
							g.setClip(this.game.enemyX[col] - this.game.chunkX * 22
									* 8, this.game.enemyY[col] - this.game.chunkY
									* 33 * 6, 22, 33);
							// Living enemies come from sheet row 4 (the -132 offset), shifted by
							// kind * 4 columns plus the player's facingOffset and animFrame. Kind
							// 100 draws the hit effect instead.
							if (this.game.enemyKind[col] != 100) {
								g.drawImage(
										this.game.images[0],
										this.game.enemyX[col]
												- this.game.chunkX * 22 * 8
												- this.game.facingOffset - 22
												* this.game.animFrame
												- this.game.enemyKind[col] * 22 * 4,
										this.game.enemyY[col]
												- this.game.chunkY * 33 * 6 - 132,
										20);
							} else {
								g.drawImage(this.game.images[1],
										this.game.enemyX[col]
												- this.game.chunkX * 22 * 8 - 16,
										this.game.enemyY[col]
												- this.game.chunkY * 33 * 6 - 18,
										20);
							}
						}
					}

					// Screen position is the world pixel position minus the chunk origin, chunkX *
					// 176 and chunkY * 198.
					g.setClip(this.game.playerX - this.game.chunkX * 22 * 8,
							this.game.playerY - this.game.chunkY * 33 * 6, 22, 33);
					// While dead, the player is drawn only when tickParity is 0, so it flickers.
					if (this.game.health > 0 || this.game.health < 1
							&& this.game.tickParity == 0) {
						if (this.game.facingAxis == 1) {
							g.drawImage(this.game.images[0], this.game.playerX
									- this.game.chunkX * 22 * 8
									- this.game.facingOffset - 22 * this.game.walkFrame,
									this.game.playerY - this.game.chunkY * 33 * 6,
									20);
						} else if (this.game.facingAxis == 2) {
							g.drawImage(this.game.altPlayerImage,
									this.game.playerX - this.game.chunkX * 22 * 8
											- this.game.facingOffset - 22
											* this.game.walkFrame, this.game.playerY
											- this.game.chunkY * 33 * 6, 20);
						}
					}

					// The hit effect flashes over the player while contact damage is in effect.
					if (this.game.hitCooldown > 0 && this.game.animFrame == 0) {
						g.setClip(this.game.playerX - this.game.chunkX * 22 * 8,
								this.game.playerY - this.game.chunkY * 33 * 6, 22,
								33);
						g.drawImage(this.game.images[1], this.game.playerX - 16
								- this.game.chunkX * 22 * 8, this.game.playerY - 18
								- this.game.chunkY * 33 * 6, 20);
					}

					// The sword shows as a 22x33 window at the current swordOffsets pair, through
					// which the effect image, placed at the player's position minus (16, 18), is
					// seen.
					if (this.game.attackTimer > 0) {
						g.setClip(this.game.playerX
								+ this.game.swordOffsets[this.game.attackTimer * 2]
								- this.game.chunkX * 22 * 8, this.game.playerY
								+ this.game.swordOffsets[this.game.attackTimer * 2
										+ 1] - this.game.chunkY * 33 * 6, 22, 33);
						g.drawImage(this.game.images[1], this.game.playerX - 16
								- this.game.chunkX * 22 * 8, this.game.playerY - 18
								- this.game.chunkY * 33 * 6, 20);
					}

					g.setClip(0, this.game.screenHeight - 20, this.game.screenWidth,
							this.game.screenHeight);
					g.drawImage(this.game.images[3], 0, this.game.screenHeight, 36);
					g.drawImage(this.game.images[3], 0, this.game.screenHeight - 17,
							36);
					g.setColor(115, 34, 0);
					// Anchors 40 and 36 are BOTTOM|RIGHT and BOTTOM|LEFT.
					g.drawString(GameStrings.menuLabels[8] + this.game.health
							+ "/" + this.game.maxHealth, this.game.screenWidth - 10,
							this.game.screenHeight - 1, 40);
					g.drawString(GameStrings.menuLabels[9] + this.game.gold, 10,
							this.game.screenHeight - 1, 36);
					if (this.game.pagesLeft > 0) {
						int boxY;
						// keep the dialog box away from the player
						if (this.game.playerY - this.game.chunkY * 33 * 6 > 44) {
							boxY = 0;
						} else {
							boxY = 20;
						}

						g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
						g.drawImage(this.game.images[3], 0, boxY, 20);
						g.setColor(0x0A0554);
						g.drawString(GameStrings.characterNames[this.game.speakerId],
								10, boxY + 2, 20);
						g.setColor(0, 0, 0);
						this.drawWrappedText(
								g,
								GameStrings.dialogueLines[this.game.dialogId],
								6, boxY + 20, 20, 18);
						// The choice arrow shows only on the first page, with the two options 39
						// pixels apart.
						if (this.game.choiceEnabled == 1
								&& this.game.dialogPages == this.game.pagesLeft) {
							g.drawImage(this.game.images[2],
									6 + this.game.choiceIndex * 39
											- this.game.blinkPhase,
									boxY + 61, 20);
						}
					}

				}
			}
		}
	}

	/**
	 * Plays the splash sequence, then shows the main menu or a help page, and starts, loads or
	 * resets a game from the selected entry.
	 */
	static class MenuCanvas extends Canvas {

		private final rpg game;

		MenuCanvas(rpg owner) {
			this.game = owner;
			this.setFullScreenMode(true);
		}

		/**
		 * On the main menu (menuScreen 100), fire or the left soft key runs the entry under
		 * menuCursor, the right soft key quits, and up and down move the cursor. On help pages, up
		 * and down scroll and the right soft key returns to the menu.
		 */
		public void keyPressed(int keyCode) {
			if (this.game.menuScreen == 100) {
				if (keyCode == this.game.keyFire || keyCode == this.game.keySoftLeft) {
					if (this.game.menuCursor == 0) {
						this.game.startGame();
					}

					// Without a save, the load entry starts with whatever state is in memory.
					if (this.game.menuCursor == 1 && this.game.hasSave == 0) {
						this.game.startGame();
					}

					// The world is rebuilt first, so the stage changes replayed by startGame land
					// on fresh maps.
					if (this.game.menuCursor == 1 && this.game.hasSave == 1) {
						this.game.buildWorld();
						this.game.loadGame();
						this.game.startGame();
					}

					if (this.game.menuCursor == 2) {
						// resetGame rebuilds the world itself before startGame.
						this.game.resetGame();
						this.game.startGame();
					}

					if (this.game.menuCursor == 3) {
						this.game.menuScreen = 1;
						this.repaint();
					}

					return;
				}

				if (keyCode == this.game.keyFire
						|| keyCode == this.game.keySoftRight) {
					// The right soft key ends the MIDlet.
					this.game.destroyApp(true);
				}

				if (keyCode == this.game.keyDown && this.game.menuCursor < 3) {
					++this.game.menuCursor;
				}

				if (keyCode == this.game.keyUp && this.game.menuCursor > 0) {
					--this.game.menuCursor;
					// The cursor's floor is 2 when neither a save nor a session exists, 1 when
					// exactly one does, and 0 when both do; down is capped at 3.
					if (this.game.hasSave == 0 && this.game.hasContinue == 0
							&& this.game.menuCursor < 2) {
						this.game.menuCursor = 2;
					}

					if (this.game.hasContinue + this.game.hasSave > 0
							&& this.game.hasContinue + this.game.hasSave < 2
							&& this.game.menuCursor < 1) {
						this.game.menuCursor = 1;
					}
				}

				this.repaint();
			} else {
				if (keyCode == this.game.keyDown
						&& this.game.menuScreen + 9 < GameStrings.helpLines.length) {
					++this.game.menuScreen;
				} else if (keyCode == this.game.keyUp && this.game.menuScreen > 1) {
					--this.game.menuScreen;
				} else if (keyCode == this.game.keySoftRight) {
					this.game.menuScreen = 100;
				}

				this.repaint();
			}

		}

		public void paint(Graphics g) {
			int i;
			// Each paint shows one splash step and requests the next. The sleeps sit before the
			// later step checks, so the first screen stays about 2 s, the second 4 s and the third
			// 4.2 s before the menu appears.
			if (this.game.splashing) {
				if (this.game.splashStep == 0) {
					this.game.drawSplash(g);
					++this.game.splashStep;
					this.repaint();
					return;
				}

				this.game.sleepMs(2000);
				if (this.game.splashStep == 1) {
					this.game.drawSplash(g);
					++this.game.splashStep;
					this.repaint();
					return;
				}

				this.game.sleepMs(2000);
				if (this.game.splashStep == 2) {
					this.game.drawSplash(g);
					++this.game.splashStep;
					this.repaint();
					return;
				}

				this.game.sleepMs(200);
				// Slot 4 gets a 1x1 image.
				this.game.images[4] = Image.createImage(1, 1);

				try {
					// Loads the menu background into the shared slot 3; if loading fails, the slot
					// keeps its previous image.
					this.game.images[3] = Image.createImage("/menubg.png");
				} catch (Exception e) {
				}

				this.game.splashing = false;
				this.game.menuScreen = 100;
				this.repaint();
				return;
			}

			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
			g.setColor(0, 0, 0);
			switch (this.game.menuScreen) {
			case 100:
				g.drawImage(this.game.images[3], 0, 0, 20);
				g.setClip(0, 85, this.game.screenWidth, 70);
				g.drawImage(this.game.images[3], 0, 65, 20);
				g.setClip(0, 150, this.game.screenWidth, 70);
				g.drawImage(this.game.images[3], 0, 130, 20);
				g.setClip(0, this.game.screenHeight - 20,
						this.game.screenWidth, 20);
				g.drawImage(this.game.images[3], 0,
						this.game.screenHeight - 20, 20);
				g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				g.setColor(115, 34, 0);
				if (this.game.tickParity == 0) {
					this.game.animFrame = (this.game.animFrame + 1) % 2;
				}

				// Entries 2 and 3 of mainMenuOptions are drawn 18 pixels apart; their top position
				// depends on hasSave and hasContinue.
				if (this.game.hasSave == 0) {
					if (this.game.hasContinue == 0) {
						for (i = 1; i < 3; ++i) {
							g.drawString(GameStrings.mainMenuOptions[i + 1],
									this.game.screenWidth / 2, 35 + i * 18, 17);
						}
					} else {
						g.drawString("", this.game.screenWidth / 2, 53, 17);

						for (i = 1; i < 3; ++i) {
							g.drawString(GameStrings.mainMenuOptions[i + 1],
									this.game.screenWidth / 2, 53 + i * 18, 17);
						}
					}
				}

				if (this.game.hasSave == 1) {
					if (this.game.hasContinue == 1) {
						g.drawString("", this.game.screenWidth / 2, 35, 17);
					}

					g.drawString("", this.game.screenWidth / 2, 53, 17);

					for (i = 1; i < 3; ++i) {
						g.drawString(GameStrings.mainMenuOptions[i + 1],
								this.game.screenWidth / 2, 53 + i * 18, 17);
					}
				}

				g.setColor(115, 34, 0);
				g.drawString("", 5, this.game.screenHeight - 19, 20);
				g.drawString("", this.game.screenWidth - 37,
						this.game.screenHeight - 19, 20);
				// The arrow's y is 38 + 18 * menuCursor when a save or session exists, otherwise
				// 20 + 18 * menuCursor. With no save, cursor 2 gives 56, beside the first entry at
				// 53.
				if (this.game.hasSave == 1) {
					g.drawImage(this.game.images[2], 6,
							38 + this.game.menuCursor * 18, 20);
				} else if (this.game.hasContinue == 0) {
					g.drawImage(this.game.images[2], 6,
							20 + this.game.menuCursor * 18, 20);
				} else {
					g.drawImage(this.game.images[2], 6,
							38 + this.game.menuCursor * 18, 20);
				}
				break;
			default:
				g.drawImage(this.game.images[3], 0, 0, 20);
				g.setClip(0, 85, this.game.screenWidth, 70);
				g.drawImage(this.game.images[3], 0, 65, 20);
				g.setClip(0, 150, this.game.screenWidth, 70);
				g.drawImage(this.game.images[3], 0, 130, 20);
				g.setClip(0, this.game.screenHeight - 20,
						this.game.screenWidth, 20);
				g.drawImage(this.game.images[3], 0,
						this.game.screenHeight - 20, 20);
				g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				g.setColor(115, 34, 0);

				// Nine help lines from menuScreen, centred and 18 pixels apart.
				for (i = this.game.menuScreen; i < this.game.menuScreen + 9; ++i) {
					g.drawString(GameStrings.helpLines[i],
							this.game.screenWidth / 2, 20 + (i - this.game.menuScreen)
									* 18, 17);
				}

				// The scroll markers show only where scrolling is possible.
				if (this.game.menuScreen > 1) {
					g.drawString("/\\", this.game.screenWidth / 2 - 10,
							this.game.screenHeight - 16, 20);
				}

				if (this.game.menuScreen + 9 < GameStrings.helpLines.length) {
					g.drawString("\\/", this.game.screenWidth / 2 + 5,
							this.game.screenHeight - 16, 20);
				}

				g.setColor(115, 34, 0);
				g.drawString("", this.game.screenWidth - 37,
						this.game.screenHeight - 19, 20);
			}

		}
	}

	/**
	 * The game tick and the game rules: spawning, enemy movement, collisions, talking and pushing,
	 * choice results, stage changes and doors. All state lives in the owning rpg.
	 */
	static class GameThread extends Thread {

		private final rpg game;

		public GameThread(rpg owner) {
			this.game = owner;
		}

		/**
		 * Reapplies each stage's world change from -1 up to the saved stage onto freshly built
		 * maps, then restores gold. The replay runs advanceStage, so with a save past stage 26,
		 * stage 26's move of the player to (1104, 504) and its message also recur.
		 */
		void replayStages() {
			int reached = this.game.stage;
			// the gold already holds what the stages gave and took
			int gold = this.game.gold;

			// advanceStage(n) sets stage to n + 1, so after the last call stage equals reached
			// again; with reached 0 only stage -1 runs.
			for (int stageId = -1; stageId < reached; ++stageId) {
				this.advanceStage(stageId);
			}

			this.game.gold = gold;
		}

		/**
		 * Clears all four slots, then for each enemy the chunk asks for, tries up to five random
		 * inner tiles. An enemy goes on the first tile with a code below 45 other than 6; the slot
		 * stays empty if all five tries fail.
		 */
		void spawnEnemies(int chunkCol, int chunkRow) {
			int col = 0;
			int row = 0;

			for (int n = 0; n < 4; ++n) {
				this.game.enemyAlive[n] = 0;
			}

			for (int slot = 0; slot < this.game.chunkMonsters[chunkCol][chunkRow] % 5; ++slot) {
				boolean found = false;

				for (int attempt = 0; found == false && attempt < 5; ++attempt) {
					// abs(nextInt() % 6) is 0 to 5, so the +1 yields columns 1 to 6 of 0 to 7;
					// rows likewise come out as 1 to 4 of 0 to 5, keeping enemies off the chunk's
					// border.
					col = Math.abs(this.game.random.nextInt() % 6);
					++col;
					row = Math.abs(this.game.random.nextInt() % 4);
					++row;
					if (this.game.tileMap[col + chunkCol * 8][row + chunkRow * 6] < 45
							&& this.game.tileMap[col + chunkCol * 8][row + chunkRow
									* 6] != 6) {
						found = true;
					}
				}

				if (found) {
					this.game.enemyAlive[slot] = 1;
					this.game.enemyX[slot] = (col + chunkCol * 8) * 22;
					this.game.enemyY[slot] = (row + chunkRow * 6) * 33;
					this.game.enemyKind[slot] = this.game.chunkMonsters[chunkCol][chunkRow] / 5;
				} else {
					this.game.enemyAlive[slot] = 0;
				}
			}

		}

		/**
		 * Enemies pick a direction only when aligned on a tile, then keep moving until the next
		 * alignment. 2 - abs(r % 4) gives 2, 1, 0 or -1, and values below 1 drop by one more. That
		 * leaves 2, 1, -1 and -2: ±1 moves horizontally, ±2 moves vertically by dir / 2.
		 */
		void moveEnemies() {
			for (int i = 0; i < 4; ++i) {
				if (this.game.enemyAlive[i] == 1) {
					if (this.game.enemyX[i] % 22 == 0
							&& this.game.enemyY[i] % 33 == 0) {
						// Enemies in world tile column or row 0 or 1 always head down.
						if (this.game.enemyX[i] / 22 > 1
								&& this.game.enemyY[i] / 33 > 1) {
							this.game.enemyDir[i] = 2 - Math.abs(this.game.random
									.nextInt() % 4);
						} else {
							this.game.enemyDir[i] = 2;
						}

						if (this.game.enemyDir[i] < 1) {
							--this.game.enemyDir[i];
						}

						// A horizontal move starts only onto a tile with code below 46, the same
						// walking rule as the player's.
						if (Math.abs(this.game.enemyDir[i]) < 2
								&& this.game.tileMap[this.game.enemyX[i] / 22
										+ this.game.enemyDir[i]][this.game.enemyY[i]
										/ 33] < 46) {
							this.game.enemyX[i] += this.game.enemyDir[i];
						}

						if (this.game.tileMap[this.game.enemyX[i] / 22][this.game.enemyY[i]
								/ 33 + this.game.enemyDir[i] / 2] < 46
								&& (this.game.enemyDir[i] == 2 || this.game.enemyDir[i] == -2)) {
							this.game.enemyY[i] += this.game.enemyDir[i] / 2;
						}
					}

					// Between tiles the enemy continues. A horizontal move advances 2 pixels on
					// its first tick, because both this step and the starting step apply.
					if (this.game.enemyX[i] % 22 != 0) {
						this.game.enemyX[i] += this.game.enemyDir[i];
					}

					if (this.game.enemyY[i] % 33 != 0) {
						this.game.enemyY[i] += this.game.enemyDir[i] / 2;
					}

					// Enemies are held inside the chunk's left and top edges.
					if (this.game.enemyX[i] / 22 < this.game.chunkX * 8) {
						this.game.enemyX[i] = this.game.chunkX * 22 * 8;
					}

					if (this.game.enemyY[i] / 33 < this.game.chunkY * 6) {
						this.game.enemyY[i] = this.game.chunkY * 33 * 6;
					}
				}
			}

		}

		/**
		 * On each tick, removes enemies killed on the previous tick and tests body contact and
		 * sword reach for the living ones. It awards experience and gold for kills, recomputes
		 * maxHealth, then applies contact damage and the death countdown.
		 */
		void checkCollisions() {
			this.game.hitFlag = 0;

			for (int i = 0; i < 4; ++i) {
				// An enemy marked 100 was killed on the previous tick and has been drawn as the
				// hit effect in between; it is removed now.
				if (this.game.enemyKind[i] == 100) {
					this.game.enemyAlive[i] = 0;
				}

				if (this.game.enemyAlive[i] == 1) {
					// Contact means the enemy's top-left corner is less than one tile from the
					// player's on both axes.
					if (this.game.enemyX[i] > this.game.playerX - 22
							&& this.game.enemyX[i] < this.game.playerX + 22
							&& this.game.enemyY[i] > this.game.playerY - 33
							&& this.game.enemyY[i] < this.game.playerY + 33 - 1) {
						// Without a swing, contact hurts the player and turns the enemy back;
						// during a swing, contact kills the enemy.
						if (this.game.attackTimer == 0) {
							this.game.hitFlag = 1;
							this.game.enemyDir[i] = -1 * this.game.enemyDir[i];
						} else {
							// Kinds above 3 give 2 experience and 2 gold, others 1 of each.
							if (this.game.enemyKind[i] > 3) {
								this.game.experience += 2;
								this.game.gold += 2;
							} else {
								++this.game.experience;
								++this.game.gold;
							}

							this.game.enemyKind[i] = 100;
						}
					}

					// The sword test is the same overlap test, centred on the player's position
					// plus the current swordOffsets pair.
					if (this.game.attackTimer > 0
							&& this.game.enemyX[i] > this.game.playerX
									+ this.game.swordOffsets[this.game.attackTimer
											* 2] - 22
							&& this.game.enemyX[i] < this.game.playerX
									+ this.game.swordOffsets[this.game.attackTimer
											* 2] + 22
							&& this.game.enemyY[i] > this.game.playerY
									+ this.game.swordOffsets[this.game.attackTimer
											* 2 + 1] - 33
							&& this.game.enemyY[i] < this.game.playerY
									+ this.game.swordOffsets[this.game.attackTimer
											* 2 + 1] + 33) {
						if (this.game.enemyKind[i] > 3) {
							this.game.experience += 2;
							this.game.gold += 2;
						} else {
							++this.game.experience;
							++this.game.gold;
						}

						this.game.enemyKind[i] = 100;
					}
				}
			}

			this.game.maxHealth = 20 + this.game.experience / 40;
			// Damage depends on the chunk's kind and on defense. Kinds 0 and 1 cost 1 with defense
			// above 1, else 2. Kind 2 costs 2 or 3. Higher kinds cost 4 at defense 1, 3 at defense
			// 2 and 2 above that.
			if (this.game.hitFlag == 1 && this.game.hitCooldown == 0) {
				this.game.hitCooldown = 1;
				if (this.game.chunkMonsters[this.game.chunkX][this.game.chunkY] / 5 < 2) {
					if (this.game.defense > 1) {
						--this.game.health;
					} else {
						this.game.health -= 2;
					}
				} else if (this.game.chunkMonsters[this.game.chunkX][this.game.chunkY] / 5 < 3) {
					if (this.game.defense > 1) {
						this.game.health -= 2;
					} else {
						this.game.health -= 3;
					}
				} else if (this.game.defense < 2) {
					this.game.health -= 4;
				} else if (this.game.defense == 2) {
					this.game.health -= 3;
				} else {
					this.game.health -= 2;
				}
			}

			if (this.game.hitFlag == 0) {
				this.game.hitCooldown = 0;
			}

			// Death countdown: below 1, health drops by one per tick, and the game ends once it is
			// below -6. From 0 that takes 7 ticks, during which keys are ignored and the player
			// flickers.
			if (this.game.health < 1) {
				--this.game.health;
			}

			if (this.game.health < -6) {
				this.game.gameOver = true;
			}

		}
		
	

		/**
		 * Called when the player walks into a cell holding any object. Code 51 is a pushable
		 * block. It moves one cell away from the player when the cell beyond holds no object and
		 * has tile 5, and leaves tile 5 behind. Any other code starts the dialog or trigger for
		 * the cell's index x + 96 * y; 101, for example, is cell (5, 1).
		 */
		void pushObject(int objX, int objY) {
			if (this.game.objectMap[objX][objY] == 51) {
				if (this.game.tileX < objX
						&& this.game.objectMap[objX + 1][objY] == 0
						&& this.game.tileMap[objX + 1][objY] == 5) {
					this.game.objectMap[objX][objY] = 0;
					this.game.tileMap[objX][objY] = 5;
					this.game.tileMap[objX + 1][objY] = 79;
					this.game.objectMap[objX + 1][objY] = 51;
				} else if (this.game.tileX > objX
						&& this.game.objectMap[objX - 1][objY] == 0
						&& this.game.tileMap[objX - 1][objY] == 5) {
					this.game.objectMap[objX][objY] = 0;
					this.game.tileMap[objX][objY] = 5;
					this.game.tileMap[objX - 1][objY] = 79;
					this.game.objectMap[objX - 1][objY] = 51;
				} else if (this.game.tileY > objY
						&& this.game.objectMap[objX][objY - 1] == 0
						&& this.game.tileMap[objX][objY - 1] == 5) {
					this.game.objectMap[objX][objY] = 0;
					this.game.tileMap[objX][objY] = 5;
					this.game.tileMap[objX][objY - 1] = 79;
					this.game.objectMap[objX][objY - 1] = 51;
				} else if (this.game.tileY < objY
						&& this.game.objectMap[objX][objY + 1] == 0
						&& this.game.tileMap[objX][objY + 1] == 5) {
					this.game.objectMap[objX][objY] = 0;
					this.game.tileMap[objX][objY] = 5;
					this.game.tileMap[objX][objY + 1] = 79;
					this.game.objectMap[objX][objY + 1] = 51;
				}
			} else {
				// Reset first, so a cell without a case, or whose stage tests all fail, leaves no
				// dialog open.
				this.game.dialogId = 0;
				this.game.speakerId = 0;
				this.game.pagesLeft = 0;
				this.game.choiceEnabled = 0;
				// Most cases pick dialogue by story stage and call advanceStage(n) only when stage
				// equals n, which moves stage to n + 1; a few cases advance unconditionally.
				switch (objX + 96 * objY) {
				case 101:
					this.game.dialogId = 0;
					this.game.speakerId = 1;
					this.game.pagesLeft = 2;
					break;
				case 179:
					if (this.game.stage > 7 && this.game.stage < 10) {
						this.game.dialogId = 42;
						this.game.pagesLeft = 1;
					}

					if (this.game.stage == 7) {
						this.game.dialogId = 41;
						this.game.pagesLeft = 2;
						this.advanceStage(7);
					}

					// Speaker 7 unless a later branch overrides it.
					this.game.speakerId = 7;
					if (this.game.stage == 22) {
						this.game.dialogId = 90;
						this.game.pagesLeft = 1;
						this.game.speakerId = 5;
						this.advanceStage(22);
					}

					if (this.game.stage == 25) {
						this.game.dialogId = 93;
						this.game.pagesLeft = 3;
						this.game.speakerId = 5;
						this.advanceStage(25);
					}

					if (this.game.stage == 27) {
						this.game.dialogId = 95;
						this.game.pagesLeft = 3;
						this.game.speakerId = 7;
						this.advanceStage(27);
					}
					break;
				case 233:
					if (this.game.stage < 13) {
						this.game.dialogId = 17;
					} else {
						this.game.dialogId = 61;
					}

					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 235:
					this.game.dialogId = 15;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 244:
					if (this.game.stage < 5) {
						this.game.dialogId = 22;
						this.game.pagesLeft = 1;
					}

					if (this.game.stage > 5) {
						this.game.dialogId = 24;
						this.game.pagesLeft = 1;
					}

					if (this.game.stage == 5) {
						this.game.dialogId = 23;
						this.advanceStage(5);
						this.game.pagesLeft = 2;
					}

					this.game.speakerId = 3;
					break;
				case 245:
					this.game.dialogId = 24;
					this.game.speakerId = 10;
					this.game.pagesLeft = 1;
					break;
				case 266:
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					if (this.game.stage < 20) {
						this.game.dialogId = 39;
					} else if (this.game.stage < 26) {
						this.game.dialogId = 89;
					} else {
						this.game.dialogId = 100;
					}
					break;
				case 282:
					if (this.game.stage < 11) {
						this.game.dialogId = 53;
					}

					if (this.game.stage > 10) {
						this.game.dialogId = 56;
					}

					this.game.speakerId = 4;
					this.game.pagesLeft = 1;
					break;
				case 308:
					// Stage 1 advances here; otherwise this is choice dialog 7, for which
					// handleDialogAction sells a defense point for 30 gold.
					if (this.game.stage == 1) {
						this.game.dialogId = 11;
						this.advanceStage(1);
					} else {
						this.game.dialogId = 7;
						this.game.choiceEnabled = 1;
					}

					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 316:
					this.game.dialogId = 8;
					this.game.speakerId = 4;
					this.game.pagesLeft = 1;
					this.game.choiceEnabled = 1;
					break;
				case 331:
					if (this.game.stage > 3 && this.game.stage < 12) {
						this.game.dialogId = 25;
						this.game.pagesLeft = 2;
					}

					if (this.game.stage == 13) {
						this.game.dialogId = 65;
						this.game.pagesLeft = 4;
					}

					if (this.game.stage == 14) {
						this.advanceStage(14);
						this.game.dialogId = 67;
						this.game.pagesLeft = 3;
					}

					if (this.game.stage == 3) {
						this.game.dialogId = 16;
						this.game.pagesLeft = 2;
						this.advanceStage(3);
					}

					this.game.speakerId = 6;
					break;
				case 370:
				case 373:
					this.game.dialogId = 40;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 377:
					if (this.game.stage < 11) {
						this.game.dialogId = 52;
					}

					if (this.game.stage > 10) {
						this.game.dialogId = 56;
					}

					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 397:
					this.game.dialogId = 6;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					this.game.choiceEnabled = 1;
					break;
				case 465:
					if (this.game.stage == 23) {
						this.game.speakerId = 5;
						this.game.dialogId = 91;
						this.game.pagesLeft = 1;
						this.advanceStage(23);
					}
					break;
				case 467:
					if (this.game.stage == 26) {
						this.game.messageTimer = 1;
						this.game.dialogId = 95;
						this.advanceStage(26);
					}
					break;
				case 468:
					if (this.game.stage == 26) {
						this.game.messageTimer = 1;
						this.game.dialogId = 95;
						this.advanceStage(26);
					}
					break;
				case 470:
					if (this.game.stage == 24) {
						this.game.speakerId = 5;
						this.game.dialogId = 92;
						this.game.pagesLeft = 1;
						this.advanceStage(24);
					}
					break;
				case 618:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					// Switch cells toggle tile codes between 70, which blocks walking, and 5,
					// which is walkable.
					if (this.game.tileMap[41][9] == 70) {
						this.game.tileMap[41][9] = 5;
					} else {
						this.game.tileMap[41][9] = 70;
					}
					break;
				case 619:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					if (this.game.tileMap[41][11] == 70) {
						this.game.tileMap[41][11] = 5;
					} else {
						this.game.tileMap[41][11] = 70;
					}

					if (this.game.tileMap[41][9] == 70) {
						this.game.tileMap[41][9] = 5;
					} else {
						this.game.tileMap[41][9] = 70;
					}
					break;
				case 620:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.game.tileMap[41][9] = 70;
					this.game.tileMap[42][9] = 5;
					this.game.tileMap[41][11] = 70;
					break;
				case 762:
					this.game.speakerId = 9;
					this.game.pagesLeft = 2;
					if (this.game.stage == 17) {
						this.game.dialogId = 75;
						this.advanceStage(17);
					}

					if (this.game.stage == 16) {
						this.game.dialogId = 73;
					}

					if (this.game.stage == 15) {
						this.game.dialogId = 72;
						this.advanceStage(15);
					}
					break;
				case 798:
					this.game.dialogId = 66;
					this.game.speakerId = 8;
					this.game.pagesLeft = 3;
					// Moves stage to 14 and sets attackPower to 3, whatever the current stage.
					this.advanceStage(13);
					break;
				case 849:
					this.game.speakerId = 9;
					this.game.pagesLeft = 1;
					this.game.dialogId = 77;
					if (this.game.stage == 18) {
						this.game.dialogId = 76;
						this.game.pagesLeft = 2;
						this.advanceStage(18);
					}
					break;
				case 1045:
					this.game.dialogId = 71;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 1202:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.game.tileMap[54][12] = 5;
					this.game.tileMap[55][12] = 69;
					break;
				case 1292:
					this.game.dialogId = 74;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.advanceStage(16);
					break;
				case 1342:
					this.game.speakerId = 7;
					this.game.pagesLeft = 3;
					this.game.dialogId = 78;
					this.advanceStage(19);
					break;
				case 1939:
					this.game.dialogId = 1;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 1969:
				case 2636:
					this.game.dialogId = 55;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 2029:
					this.game.dialogId = 4;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 2077:
					this.game.dialogId = 70;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 2134:
					this.game.dialogId = 2;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 2356:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.game.tileMap[54][28] = 5;
					this.game.tileMap[55][28] = 69;
					break;
				case 2404:
					if (this.game.stage > 1) {
						this.game.dialogId = 10;
					} else {
						this.game.dialogId = 9;
					}

					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 2428:
					this.game.dialogId = 21;
					this.game.speakerId = 10;
					this.game.pagesLeft = 2;
					this.advanceStage(4);
					break;
				case 2483:
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.game.dialogId = 101;
					break;
				case 2563:
				case 2663:
				case 2854:
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					this.game.dialogId = 98;
					break;
				case 2567:
				case 2853:
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					this.game.dialogId = 96;
					break;
				case 2659:
					if (this.game.stage < 20) {
						this.game.dialogId = 37;
						this.game.speakerId = 2;
						this.game.pagesLeft = 1;
					} else if (this.game.stage < 27) {
						this.game.dialogId = 99;
						this.game.speakerId = 2;
						this.game.pagesLeft = 1;
					} else {
						this.game.dialogId = 96;
						this.game.speakerId = 2;
						this.game.pagesLeft = 1;
					}
					break;
				case 2698:
					this.game.dialogId = 3;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 2699:
					this.game.dialogId = 5;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 2755:
					if (this.game.stage < 27) {
						this.game.dialogId = 36;
						this.game.speakerId = 2;
						this.game.pagesLeft = 1;
					}

					if (this.game.stage == 27) {
						this.game.dialogId = 96;
						this.game.speakerId = 2;
						this.game.pagesLeft = 1;
					}
					break;
				case 2759:
				case 2852:
				case 2855:
					this.game.speakerId = 4;
					this.game.pagesLeft = 1;
					this.game.dialogId = 97;
					break;
				case 2770:
					this.game.dialogId = 34;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 3125:
					this.game.dialogId = 54;
					this.game.speakerId = 0;
					this.game.pagesLeft = 2;
					this.advanceStage(10);
					break;
				case 3132:
					this.game.dialogId = 30;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 3157:
					this.game.dialogId = 32;
					this.game.speakerId = 4;
					this.game.pagesLeft = 1;
					break;
				case 3162:
					if (this.game.stage < 9) {
						this.game.dialogId = 46;
						this.game.choiceEnabled = 1;
					}

					if (this.game.stage == 9) {
						this.game.dialogId = 47;
						this.game.choiceEnabled = 1;
					}

					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 3210:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					// These switches toggle between 5 and 69; 69 blocks walking.
					if (this.game.tileMap[42][31] == 5) {
						this.game.tileMap[42][31] = 69;
					} else {
						this.game.tileMap[42][31] = 5;
					}

					if (this.game.tileMap[46][31] == 5) {
						this.game.tileMap[46][31] = 69;
					} else {
						this.game.tileMap[46][31] = 5;
					}
					break;
				case 3212:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					if (this.game.tileMap[42][31] == 5) {
						this.game.tileMap[42][31] = 69;
					} else {
						this.game.tileMap[42][31] = 5;
					}

					if (this.game.tileMap[44][31] == 5) {
						this.game.tileMap[44][31] = 69;
					} else {
						this.game.tileMap[44][31] = 5;
					}
					break;
				case 3214:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					if (this.game.tileMap[44][31] == 5) {
						this.game.tileMap[44][31] = 69;
					} else {
						this.game.tileMap[44][31] = 5;
					}
					break;
				case 3242:
					this.game.dialogId = 35;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 3253:
					this.game.dialogId = 33;
					this.game.speakerId = 4;
					this.game.pagesLeft = 1;
					break;
				case 3298:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.game.tileMap[38][32] = 5;
					this.game.tileMap[39][32] = 69;
					break;
				case 3354:
					this.game.dialogId = 59;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					this.game.choiceEnabled = 1;
					break;
				case 3508:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.game.tileMap[50][38] = 5;
					this.game.tileMap[50][39] = 5;
					break;
				case 3684:
					this.game.dialogId = 20;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					this.game.tileMap[38][38] = 5;
					this.game.tileMap[39][38] = 69;
					break;
				case 3733:
					this.game.dialogId = 27;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					this.game.choiceEnabled = 1;
					break;
				case 3757:
					// The tests run top to bottom against the live stage, so a test placed after
					// an advanceStage call sees the new value. Testing for 3 before 2 keeps an
					// advance from 2 to 3 from matching a second time.
					if (this.game.stage == 3) {
						this.game.dialogId = 13;
					}

					if (this.game.stage == 1) {
						this.game.dialogId = 12;
					}

					if (this.game.stage == 2) {
						this.game.dialogId = 13;
						this.advanceStage(2);
					}

					if (this.game.stage == 0) {
						this.game.dialogId = 12;
						this.advanceStage(0);
					}

					if (this.game.stage > 3) {
						this.game.dialogId = 31;
					}

					this.game.speakerId = 5;
					this.game.pagesLeft = 2;
					break;
				case 3817:
					this.game.speakerId = 6;
					if (this.game.stage < 20) {
						this.game.dialogId = 69;
						this.game.speakerId = 6;
						this.game.pagesLeft = 2;
					}

					if (this.game.stage >= 20) {
						this.game.dialogId = 79;
						this.game.pagesLeft = 1;
					}
					break;
				case 3819:
					if (this.game.stage == 20 || this.game.stage == 21) {
						this.game.speakerId = 7;
						if (this.game.stage == 21) {
							this.game.dialogId = 81;
							this.game.pagesLeft = 1;
							this.game.choiceEnabled = 1;
						}

						if (this.game.stage < 21) {
							this.game.dialogId = 80;
							this.game.pagesLeft = 2;
							this.advanceStage(20);
						}
					}
					break;
				case 3820:
					if (this.game.stage == 20 || this.game.stage == 21) {
						this.game.speakerId = 2;
						this.game.dialogId = 83;
						this.game.pagesLeft = 1;
					}
					break;
				case 3917:
					this.game.dialogId = 29;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 3918:
					this.game.speakerId = 2;
					this.game.dialogId = 82;
					this.game.pagesLeft = 1;
					this.game.choiceEnabled = 1;
					break;
				case 4283:
					this.game.dialogId = 28;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 4419:
					this.game.dialogId = 14;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 4507:
					this.game.dialogId = 38;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 4780:
				case 5251:
					if (this.game.stage < 11) {
						this.game.dialogId = 45;
						this.game.speakerId = 2;
						this.game.pagesLeft = 1;
					} else {
						this.game.dialogId = 103;
						this.game.speakerId = 2;
						this.game.pagesLeft = 1;
					}
					break;
				case 4804:
					this.game.dialogId = 61;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 4843:
					if (this.game.stage < 6) {
						this.game.dialogId = 26;
					} else {
						this.game.dialogId = 19;
						this.game.choiceEnabled = 1;
					}

					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 4913:
					this.game.dialogId = 62;
					this.game.speakerId = 4;
					this.game.pagesLeft = 1;
					break;
				case 4914:
					this.game.dialogId = 63;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 5011:
				case 5493:
					this.game.dialogId = 43;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 5015:
					this.game.dialogId = 64;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					if (this.game.stage == 12) {
						this.advanceStage(12);
					}
					break;
				case 5338:
					this.game.dialogId = 58;
					this.game.speakerId = 2;
					this.game.pagesLeft = 1;
					break;
				case 5382:
					this.game.dialogId = 15;
					this.game.speakerId = 3;
					this.game.pagesLeft = 1;
					break;
				case 5388:
					this.game.dialogId = 63;
					this.game.speakerId = 4;
					this.game.pagesLeft = 1;
					break;
				case 5427:
					this.game.dialogId = 51;
					this.game.speakerId = 0;
					this.game.pagesLeft = 1;
					break;
				case 5452:
					if (this.game.stage < 9) {
						this.game.dialogId = 44;
					}

					if (this.game.stage == 9) {
						this.game.dialogId = 48;
					}

					if (this.game.stage == 10) {
						this.game.dialogId = 50;
					}

					if (this.game.stage == 11) {
						this.game.dialogId = 57;
					}

					if (this.game.stage == 12) {
						this.game.dialogId = 60;
					}

					this.game.speakerId = 6;
					this.game.pagesLeft = 2;
					break;
				case 5490:
					if (this.game.stage < 13) {
						this.game.dialogId = 18;
						this.game.speakerId = 4;
						this.game.pagesLeft = 1;
					} else {
						this.game.dialogId = 104;
						this.game.speakerId = 4;
						this.game.pagesLeft = 1;
					}
					break;
				// Advances the stage only, with no dialog.
				case 5590:
					this.advanceStage(12);
				}

				// Fixes the page total, so drawWrappedText can number the pages as they are read.
				this.game.dialogPages = this.game.pagesLeft;
			}

		}

		/**
		 * Applies the option chosen at the end of a choice dialog; choiceIndex 0 is the first
		 * option. Purchases check gold first: dialog 6 needs at least 6 gold, refills health and
		 * switches to message 68.
		 */
		public void handleDialogAction() {
			switch (this.game.dialogId) {
			case 6:
				if (this.game.choiceIndex == 0 && this.game.gold > 5) {
					this.game.gold -= 6;
					this.game.health = this.game.maxHealth;
					this.game.messageTimer = 1;
					this.game.dialogId = 68;
				}
				break;
			case 7:
				if (this.game.choiceIndex == 0 && this.game.gold > 29) {
					this.game.gold -= 30;
					this.game.messageTimer = 1;
					this.game.dialogId = 84;
					++this.game.defense;
				}
				break;
			case 8:
			case 82:
				if (this.game.choiceIndex == 0 && this.game.gold > 9) {
					this.game.gold -= 10;
					++this.game.potions;
					this.game.messageTimer = 1;
					this.game.dialogId = 85;
				}
				break;
			case 19:
				// The 100 gold is taken inside advanceStage(6), which also clears
				// objectMap[43][50].
				if (this.game.choiceIndex == 0 && this.game.gold > 99) {
					this.advanceStage(6);
				}
				break;
			case 27:
				if (this.game.choiceIndex == 0 && this.game.gold > 29) {
					this.game.gold -= 30;
					this.game.messageTimer = 1;
					this.game.dialogId = 88;
				}
				break;
			case 46:
				if (this.game.choiceIndex == 0) {
					this.game.messageTimer = 1;
					this.game.dialogId = 86;
					this.advanceStage(8);
				}
				break;
			case 47:
				if (this.game.choiceIndex == 0) {
					this.game.messageTimer = 1;
					this.game.dialogId = 87;
					this.advanceStage(9);
				}
				break;
			case 59:
				if (this.game.choiceIndex == 0) {
					this.game.messageTimer = 1;
					this.game.dialogId = 102;
					this.advanceStage(11);
				}
				break;
			case 81:
				if (this.game.choiceIndex == 0) {
					this.advanceStage(21);
				}
			}

		}

		/**
		 * Applies the world changes of story step stageId, chooses the stat-screen tip from the
		 * stage held before the call, and sets stage to stageId + 1. Besides dialogs and choices,
		 * replayStages runs every reached case again on a rebuilt world each time a game starts.
		 */
		public void advanceStage(int stageId) {
			switch (stageId) {
			default:
				break;
			case 1:
				this.game.chunkMonsters[0][4] = 1;
				break;
			case 2:
				this.game.objectMap[10][28] = 0;
				break;
			case 4:
				this.game.objectMap[28][25] = 0;
				this.game.objectMap[53][2] = 2;
				break;
			case 5:
				// Cases 5 and 6 change gold; replayStages restores gold afterwards, so a replay
				// does not count them again.
				this.game.gold += 100;
				break;
			case 6:
				this.game.gold -= 100;
				this.game.objectMap[43][50] = 0;
				break;
			case 7:
				this.game.tileMap[35][55] = 73;
				this.game.tileMap[35][54] = 73;
				this.game.tileMap[34][55] = 73;
				this.game.tileMap[34][54] = 73;
				this.game.tileMap[33][55] = 73;
				this.game.tileMap[33][54] = 73;
				this.game.tileMap[32][55] = 73;
				this.game.tileMap[32][54] = 73;
				this.game.tileMap[37][55] = 73;
				this.game.tileMap[37][54] = 73;
				this.game.tileMap[38][55] = 73;
				this.game.tileMap[38][54] = 73;
				this.game.tileMap[39][54] = 73;
				this.game.tileMap[39][55] = 73;
				this.game.tileMap[36][55] = 8;
				this.game.tileMap[36][54] = 8;
				this.game.objectMap[19][52] = 4;
				this.game.objectMap[21][57] = 4;
				this.game.objectMap[43][3] = 0;
				this.game.tileMap[31][55] = 73;
				this.game.tileMap[31][54] = 73;
				this.game.tileMap[30][55] = 73;
				this.game.tileMap[30][54] = 73;
				this.game.tileMap[29][54] = 73;
				this.game.tileMap[28][54] = 73;
				break;
			case 8:
				this.game.tileMap[74][59] = 73;
				break;
			case 9:
				this.game.tileMap[74][58] = 74;
				this.game.tileMap[75][58] = 8;
				this.game.tileMap[75][59] = 8;
				this.game.tileMap[43][54] = 73;
				this.game.objectMap[90][32] = 0;
				this.game.tileMap[44][43] = 79;
				this.game.tileMap[43][43] = 79;
				this.game.tileMap[42][44] = 79;
				this.game.tileMap[42][45] = 79;
				this.game.tileMap[41][46] = 79;
				this.game.tileMap[46][46] = 79;
				this.game.tileMap[45][45] = 79;
				this.game.tileMap[45][44] = 79;
				this.game.tileMap[45][46] = 79;
				this.game.tileMap[42][46] = 79;
				this.game.objectMap[44][43] = 51;
				this.game.objectMap[43][43] = 51;
				this.game.objectMap[42][44] = 51;
				this.game.objectMap[42][45] = 51;
				this.game.objectMap[41][46] = 51;
				this.game.objectMap[46][46] = 51;
				this.game.objectMap[45][45] = 51;
				this.game.objectMap[45][44] = 51;
				this.game.objectMap[45][46] = 51;
				this.game.objectMap[42][46] = 51;
				this.game.tileMap[29][55] = 75;
				this.game.tileMap[27][54] = 75;
				break;
			case 10:
				this.game.tileMap[53][32] = 5;
				this.game.objectMap[53][32] = 0;
				this.game.objectMap[49][20] = 4;
				this.game.objectMap[44][27] = 4;
				this.game.objectMap[58][55] = 0;
				this.game.objectMap[90][34] = 4;
				// 21 means one enemy of kind 4, and 0 means no enemies.
				this.game.chunkMonsters[6][3] = 21;
				this.game.chunkMonsters[5][3] = 21;
				this.game.chunkMonsters[5][4] = 0;
				this.game.chunkMonsters[6][4] = 0;
				break;
			case 11:
				this.game.objectMap[90][34] = 0;
				this.game.tileMap[75][58] = 74;
				this.game.tileMap[75][59] = 73;
				this.game.tileMap[74][58] = 8;
				this.game.tileMap[74][59] = 8;
				this.game.objectMap[19][52] = 0;
				this.game.objectMap[21][57] = 0;
				this.game.objectMap[13][39] = 0;
				this.game.objectMap[23][52] = 4;
				this.game.objectMap[18][51] = 3;
				this.game.objectMap[12][56] = 2;
				this.game.objectMap[4][50] = 3;
				this.game.objectMap[17][51] = 2;
				this.game.objectMap[22][58] = 1;
				break;
			case 12:
				this.game.objectMap[43][3] = 3;
				this.game.objectMap[76][56] = 0;
				this.game.objectMap[22][22] = 0;
				this.game.objectMap[22][58] = 0;
				break;
			case 13:
				this.game.objectMap[30][8] = 0;
				this.game.attackPower = 3;
				break;
			case 14:
				this.game.objectMap[23][52] = 0;
				this.game.objectMap[43][3] = 0;
				this.game.objectMap[73][39] = 3;
				this.game.tileMap[75][39] = 59;
				this.game.tileMap[76][39] = 59;
				this.game.objectMap[60][32] = 0;
				break;
			case 15:
				this.game.objectMap[44][13] = 1;
				this.game.tileMap[44][13] = 80;
				break;
			case 16:
				this.game.tileMap[44][13] = 5;
				this.game.objectMap[44][13] = 0;
				break;
			case 17:
				this.game.objectMap[90][7] = 0;
				this.game.objectMap[81][8] = 2;
				break;
			case 18:
				this.game.tileMap[83][9] = 6;
				this.game.tileMap[84][9] = 6;
				this.game.objectMap[94][13] = 5;
				break;
			case 19:
				this.game.objectMap[94][13] = 0;
				this.game.objectMap[75][39] = 5;
				this.game.objectMap[76][39] = 4;
				this.game.objectMap[78][40] = 4;
				break;
			case 21:
				this.game.objectMap[75][39] = 3371;
				this.game.objectMap[76][39] = 3372;
				this.game.tileMap[75][39] = 6;
				this.game.tileMap[76][39] = 6;
				this.game.objectMap[74][33] = 0;
				this.game.objectMap[85][32] = 0;
				this.game.objectMap[85][33] = 0;
				this.game.objectMap[82][28] = 0;
				this.game.objectMap[83][1] = 4;
				this.game.objectMap[67][28] = 0;
				this.game.objectMap[82][3] = 0;
				this.game.objectMap[85][3] = 0;
				// 22 means two enemies of kind 4.
				this.game.chunkMonsters[8][4] = 22;
				this.game.chunkMonsters[9][4] = 22;
				this.game.chunkMonsters[10][4] = 22;
				this.game.chunkMonsters[8][5] = 22;
				this.game.chunkMonsters[9][5] = 22;
				this.game.chunkMonsters[10][5] = 22;
				this.game.chunkMonsters[9][0] = 22;
				break;
			case 22:
				this.game.chunkMonsters[10][0] = 23;
				// Respawns at once, because run spawns only on a chunk change and the player may
				// already be in chunk (10, 0).
				this.spawnEnemies(10, 0);
				this.game.objectMap[83][1] = 0;
				this.game.objectMap[81][4] = 4;
				break;
			case 23:
				// 24 means four enemies of kind 4.
				this.game.chunkMonsters[10][0] = 24;
				this.spawnEnemies(10, 0);
				this.game.objectMap[81][4] = 0;
				this.game.objectMap[86][4] = 4;
				break;
			case 24:
				this.game.chunkMonsters[10][0] = 24;
				this.spawnEnemies(10, 0);
				this.game.objectMap[86][4] = 0;
				this.game.objectMap[83][1] = 4;
				break;
			case 25:
				this.game.objectMap[83][1] = 0;
				this.game.objectMap[83][4] = 1;
				this.game.objectMap[84][4] = 1;
				break;
			case 26:
				this.game.messageTimer = 1;
				this.game.moveDirX = 0;
				this.game.moveDirY = 0;
				this.game.dialogId = 94;
				this.game.objectMap[83][1] = 5;
				// Moves the player into tile (50, 15) of the world.
				this.game.playerX = 1104;
				this.game.playerY = 504;
				this.game.objectMap[68][29] = 2;
				this.game.objectMap[67][28] = 4;
				this.game.objectMap[67][26] = 3;
				this.game.objectMap[71][26] = 4;
				this.game.objectMap[71][27] = 3;
				this.game.objectMap[71][28] = 2;
				this.game.objectMap[71][29] = 2;
				this.game.objectMap[70][29] = 3;
				this.game.objectMap[69][29] = 4;
				this.game.objectMap[67][29] = 4;
				this.game.objectMap[82][3] = 4;
				this.game.objectMap[85][3] = 4;
				this.game.objectMap[83][4] = 0;
				this.game.objectMap[84][4] = 0;
				this.game.chunkMonsters[10][0] = 0;
				this.game.chunkMonsters[9][0] = 0;
				this.game.chunkMonsters[8][4] = 0;
			}

			// The tip comes from the stage as it was before this call.
			switch (this.game.stage) {
			case 2:
				this.game.tipIndex = 1;
				break;
			case 16:
				this.game.tipIndex = 2;
				break;
			default:
				this.game.tipIndex = 0;
			}

			this.game.stage = stageId + 1;
		}

		/**
		 * Given the object code under the player and its cell, returns where to send the player.
		 * Three cells (indices 491, 499 and 507) return to the door recorded in entryDoor and
		 * clear it; with entryDoor 0 the cell's own code passes through. Ten other cells record
		 * which entrance (1 to 4) was taken and pass the target through. Cell 491 is (11, 5); with
		 * entryDoor 1 it returns 5031, which run turns into tile (7, 52).
		 */
		public int resolveDoor(int target, int worldX, int worldY) {
			switch (worldX + 96 * worldY) {
			case 491:
				if (this.game.entryDoor == 1) {
					this.game.entryDoor = 0;
					return 5031;
				}

				if (this.game.entryDoor == 2) {
					this.game.entryDoor = 0;
					return 3375;
				}

				if (this.game.entryDoor == 3) {
					this.game.entryDoor = 0;
					return 1961;
				}
				break;
			case 499:
				if (this.game.entryDoor == 1) {
					this.game.entryDoor = 0;
					return 5045;
				}

				if (this.game.entryDoor == 2) {
					this.game.entryDoor = 0;
					return 2805;
				}

				if (this.game.entryDoor == 3) {
					this.game.entryDoor = 0;
					return 1577;
				}
				break;
			case 507:
				if (this.game.entryDoor == 1) {
					this.game.entryDoor = 0;
					return 5421;
				}

				if (this.game.entryDoor == 2) {
					this.game.entryDoor = 0;
					return 2793;
				}

				if (this.game.entryDoor == 3) {
					this.game.entryDoor = 0;
					return 5653;
				}

				if (this.game.entryDoor == 4) {
					this.game.entryDoor = 0;
					return 1581;
				}
				break;
			case 1449:
				this.game.entryDoor = 3;
				break;
			case 1453:
				this.game.entryDoor = 4;
				break;
			case 1833:
				this.game.entryDoor = 3;
				break;
			case 2665:
				this.game.entryDoor = 2;
				break;
			case 2677:
				this.game.entryDoor = 2;
				break;
			case 3247:
				this.game.entryDoor = 2;
				break;
			case 4903:
				this.game.entryDoor = 1;
				break;
			case 4917:
				this.game.entryDoor = 1;
				break;
			case 5293:
				this.game.entryDoor = 1;
				break;
			case 5525:
				this.game.entryDoor = 3;
			}

			return target;
		}

		/**
		 * Loops while gameOver is false. Each pass updates tile and chunk and spawns on a chunk
		 * change, then handles the in-game menu, a message, an open dialog or a play tick. A play
		 * tick moves the player, triggers doors, moves enemies, checks collisions, advances
		 * animation and checks for the end, then repaints and sleeps frameDelay ms.
		 */
		public void run() {
			// Starting from chunk (0, 0) means the first pass spawns enemies whenever the player
			// starts in any other chunk.
			int lastChunkX = 0;
			int lastChunkY = 0;
			this.game.animFrame = 0;
			this.game.walkFrame = 0;
			this.game.gameState = 1;

			while (!this.game.gameOver) {
				this.game.tileX = this.game.playerX / 22;
				this.game.tileY = this.game.playerY / 33;
				this.game.chunkX = this.game.tileX / 8;
				this.game.chunkY = this.game.tileY / 6;
				if (lastChunkX != this.game.chunkX || lastChunkY != this.game.chunkY) {
					this.spawnEnemies(this.game.chunkX, this.game.chunkY);
				}

				lastChunkX = this.game.chunkX;
				lastChunkY = this.game.chunkY;
				// In the menu the thread repaints and sleeps until quitRequested is set, then
				// shows the main menu and ends, leaving gameOver false.
				if (this.game.gameState == 10) {
					if (this.game.quitRequested == 0) {
						this.game.gameCanvas.repaint();
						this.game.gameCanvas.serviceRepaints();
					}

					if (this.game.quitRequested > 0) {
						this.game.display.setCurrent(this.game.menuCanvas);
					} else {
						try {
							Thread.sleep(this.game.frameDelay);
							continue;
						} catch (Exception e) {
						}
					}
					break;
				}

				// While a message shows, a held direction or a running swing counts the timer
				// down; play resumes after that.
				if (this.game.messageTimer > 0) {
					if (this.game.attackTimer > 0 || this.game.moveDirX != 0
							|| this.game.moveDirY != 0) {
						--this.game.messageTimer;
					}

					this.game.gameCanvas.repaint();
					this.game.gameCanvas.serviceRepaints();
				} else {
					if (this.game.pagesLeft > 0) {
						this.game.tickParity = (this.game.tickParity + 1) % 2;
						if (this.game.tickParity == 0) {
							this.game.blinkPhase = (this.game.blinkPhase + 1) % 2;
						}

						this.game.gameCanvas.repaint();
						this.game.gameCanvas.serviceRepaints();
					} else {
						// While gameState is 20 the thread waits here, polling at five times
						// frameDelay.
						while (this.game.gameState == 20) {
							try {
								Thread.sleep(this.game.frameDelay * 5L);
							} catch (Exception e) {
							}
						}

						if (this.game.attackTimer > 0) {
							--this.game.attackTimer;
						}

						// A swing started at 12 ends on reaching 6, so the two halves of
						// swordOffsets never mix.
						if (this.game.attackTimer == 6) {
							this.game.attackTimer = 0;
						}

						if (this.game.moveDirX != 0) {
							this.game.lastMoveX = this.game.moveDirX;
						}

						if (this.game.moveDirY != 0) {
							this.game.lastMoveY = this.game.moveDirY;
						}

						// facingOffset selects sheet columns 0 and 1 (right or up) or 2 and 3
						// (left or down); horizontal input is applied last, so it wins when both
						// axes are held.
						if (this.game.moveDirY == 1) {
							this.game.facingOffset = 44;
						}

						if (this.game.moveDirY == -1) {
							this.game.facingOffset = 0;
						}

						if (this.game.moveDirX == 1) {
							this.game.facingOffset = 0;
						}

						if (this.game.moveDirX == -1) {
							this.game.facingOffset = 44;
						}

						// A new step starts only from a tile-aligned position, onto a tile with
						// code below 46 and no object in 1 to 32. Any object ahead is also passed
						// to pushObject, which may open a dialog or move a block.
						if (this.game.moveDirX != 0 && this.game.playerY % 33 == 0
								&& this.game.playerX % 22 == 0) {
							if (this.game.moveDirX == 1
									&& this.game.tileMap[this.game.tileX + 1][this.game.tileY] < 46
									&& (this.game.objectMap[this.game.tileX + 1][this.game.tileY] > 32 || this.game.objectMap[this.game.tileX + 1][this.game.tileY] < 1)) {
								// moveDirX + 1 moves 2 pixels right, and the completion below
								// finishes the step.
								this.game.playerX += this.game.moveDirX + 1;
							}

							if (this.game.moveDirX == 1
									&& this.game.objectMap[this.game.tileX + 1][this.game.tileY] > 0) {
								this.pushObject(this.game.tileX + 1, this.game.tileY);
							}

							if (this.game.moveDirX == -1
									&& this.game.tileMap[this.game.tileX - 1][this.game.tileY] < 46
									&& (this.game.objectMap[this.game.tileX - 1][this.game.tileY] > 32 || this.game.objectMap[this.game.tileX - 1][this.game.tileY] < 1)) {
								this.game.playerX += this.game.moveDirX - 1;
							}

							if (this.game.moveDirX == -1
									&& this.game.objectMap[(this.game.playerX - 1)
											/ 22][this.game.tileY] > 0) {
								this.pushObject(this.game.tileX - 1, this.game.tileY);
							}
						}

						if (this.game.moveDirY != 0
								&& this.game.playerX % 22 == 0
								&& this.game.playerY % 33 == 0) {
							if (this.game.moveDirY == 1
									&& this.game.tileMap[this.game.tileX][this.game.tileY + 1] < 46
									&& (this.game.objectMap[this.game.tileX][this.game.tileY + 1] > 32 || this.game.objectMap[this.game.tileX][this.game.tileY + 1] < 1)) {
								this.game.playerY += this.game.moveDirY;
							}

							if (this.game.moveDirY == 1
									&& this.game.objectMap[this.game.tileX][this.game.tileY + 1] > 0) {
								this.pushObject(this.game.tileX, this.game.tileY + 1);
							}

							if (this.game.moveDirY == -1
									&& this.game.tileMap[this.game.tileX][this.game.tileY - 1] < 46
									&& (this.game.objectMap[this.game.tileX][this.game.tileY - 1] > 32 || this.game.objectMap[this.game.tileX][this.game.tileY - 1] < 1)) {
								this.game.playerY += this.game.moveDirY;
							}

							if (this.game.moveDirY == -1
									&& this.game.objectMap[this.game.tileX][(this.game.playerY - 1)
											/ 33] > 0) {
								this.pushObject(this.game.tileX, this.game.tileY - 1);
							}
						}

						// Steps finish using lastMoveY and lastMoveX. Down goes 0, 1, then +2 to
						// 3, then 8, 13 up to 33: seven ticks. Up goes 0 to -1 (32 in the tile),
						// then 27, 22, 17, then -2 to 15, then 10, 5, 0: also seven ticks. Right
						// goes 2 plus 4 to 6, then 10, 14, 18, 22: five ticks. Left mirrors it
						// through 20, 16, 12, 8, 4, 0.
						if (this.game.playerY % 33 != 1
								&& this.game.playerY % 33 != 17) {
							if (this.game.playerY % 33 != 0) {
								this.game.playerY += 5 * this.game.lastMoveY;
							}
						} else {
							this.game.playerY += 2 * this.game.lastMoveY;
						}

						if (this.game.playerX % 22 != 1
								&& this.game.playerX % 22 != 15) {
							if (this.game.playerX % 22 != 0) {
								this.game.playerX += 4 * this.game.lastMoveX;
							}
						} else {
							this.game.playerX += 3 * this.game.lastMoveX;
						}

						// Any object under the player goes to resolveDoor, even mid-step, because
						// tileX and tileY were computed at the top of the loop.
						if (this.game.objectMap[this.game.tileX][this.game.tileY] != 0) {
							int target = this.resolveDoor(
									this.game.objectMap[this.game.tileX][this.game.tileY],
									this.game.tileX, this.game.tileY);
							// codes above 32 encode a teleport target as 32 + x + 96 * y
							if (target > 32) {
								// For example, 229 gives 197, so tile y is 2 and x is 5, pixels
								// (110, 66).
								this.game.playerY = (target - 32) / 96 * 33;
								this.game.playerX = (target - 32) % 96 * 22;
							}
						}

						// pushObject may have opened a dialog during this tick; the enemies then
						// stay put.
						if (this.game.pagesLeft == 0) {
							this.moveEnemies();
						}

						this.checkCollisions();
						this.game.tickParity = (this.game.tickParity + 1) % 2;
						if (this.game.tickParity == 0) {
							this.game.animFrame = (this.game.animFrame + 1) % 2;
						}

						// && binds tighter than ||, so vertical movement flips walkFrame every
						// tick and horizontal movement every second tick.
						if (this.game.moveDirY != 0
								|| this.game.moveDirX != 0
								&& this.game.tickParity == 0) {
							this.game.walkFrame = (this.game.walkFrame + 1) % 2;
						}

						// Stage 28, reached once the final stage-27 dialog has been read, shows
						// the win picture; a finished death countdown shows the lose picture. The
						// thread then ends.
						if (this.game.pagesLeft == 0 && this.game.stage == 28
								|| this.game.gameOver) {
							this.game.images[3] = Image.createImage(1, 1);

							try {
								if (this.game.stage == 28) {
									this.game.images[3] = Image.createImage("/win.png");
								} else {
									this.game.images[3] = Image.createImage("/lose.png");
								}
							} catch (Exception e) {
							}

							this.game.display.setCurrent(this.game.resultCanvas);
							break;
						}

						this.game.gameCanvas.repaint();
						this.game.gameCanvas.serviceRepaints();

						try {
							Thread.sleep(this.game.frameDelay);
						} catch (Exception e) {
						}
					}
				}
			}

		}
	}
	
	/**
	 * Set by the in-game menu's quit entry; above zero, run leaves the game for the main menu.
	 */
	int quitRequested;
	
	/**
	 * 1 while playing, 10 for the in-game menu (also set by pauseApp); run holds while it is 20.
	 */
	int gameState;
	/**
	 * Drops below 1 at death, then counts down in checkCollisions until it passes -6.
	 */
	int health;
	int experience;
	/**
	 * Story progress: advanceStage(n) sets it to n + 1, and 28 ends the game with a win.
	 */
	int stage;
	/**
	 * Sprite sheet x offset for facing, 0 or 44 pixels; it also picks the swing half and shifts
	 * the enemy frames.
	 */
	int facingOffset;
	/**
	 * In-game menu selection: 0 to 2 on the bottom row, 10 to 12 on the potion row.
	 */
	int gameMenuSel;
	private InfoCanvas resultCanvas;
	/**
	 * Unread pages of the current dialog; above zero, movement and enemies pause.
	 */
	int pagesLeft;
	/**
	 * Selection in a choice dialog, 0 or 1, flipped by left or right.
	 */
	int choiceIndex;
	/**
	 * Index into GameStrings.tips for the stat screen.
	 */
	int tipIndex;
	/**
	 * Splash step counter, 0 to 3.
	 */
	int splashStep;
	String blockTiles;
	/**
	 * 1 after horizontal input, drawing from images[0]; 2 after vertical input, drawing
	 * altPlayerImage.
	 */
	int facingAxis;
	
	int menuCursor;
	/**
	 * 100 for the main menu; otherwise the first help line shown.
	 */
	int menuScreen;
	
	/**
	 * Which entrance, 0 to 4, led into an area; resolveDoor records and uses it, and it is saved
	 * in the third packed int.
	 */
	int entryDoor;
}
