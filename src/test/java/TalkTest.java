/*
 * Exercises talking: walking into a person opens their dialogue, keys page through it, and choices
 * spend gold at the shops. One test runs the whole story person by person to the win screen. Tiles
 * come from the world map as the game builds it, so moving a character breaks these coordinates.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TalkTest extends GameHarness {

	@Test
	public void walkingIntoThePersonOpensTheirDialogueAndPagingClosesIt() {
		this.newGame();
		this.bump(13, 39);
		assertEquals(5, this.game.speakerId);
		assertEquals(12, this.game.dialogId);
		// The master's six lines make two pages. Select removes one, and down closes the last one
		// without moving the hero, who is still on 13,40, where bump placed him.
		assertEquals(2, this.game.pagesLeft);
		assertEquals("Master", GameStrings.characterNames[this.game.speakerId]);
		assertTrue(GameStrings.dialogueLines[12].split("\n").length > 3);
		this.key(FIRE);
		assertEquals(1, this.game.pagesLeft);
		this.key(DOWN);
		assertEquals(0, this.game.pagesLeft);
		assertEquals(1, this.game.stage);
		assertEquals(40, this.game.tileY);
	}

	@Test
	public void aShopTakesThePriceOnlyWhenYesIsChosenAndPaid() {
		this.newGame();
		// 15 gold buys one potion at 10, leaving 5. The message is dialogue 85, and the hero's
		// next step clears messageTimer. The second try has only 5 gold and takes nothing, and
		// choosing No with 50 gold takes nothing either.
		this.buyPotion(LEFT, LEFT);
		assertEquals(5, this.game.gold);
		assertEquals(2, this.game.potions);
		assertEquals(85, this.game.dialogId);
		assertEquals(1, this.game.messageTimer);
		this.walk(LEFT);
		assertEquals(0, this.game.messageTimer);

		this.buyPotion(LEFT, LEFT);
		assertEquals(5, this.game.gold);
		assertEquals(2, this.game.potions);

		this.game.gold = 50;
		this.buyPotion(RIGHT);
		assertEquals(50, this.game.gold);
		assertEquals(2, this.game.potions);
	}

	/** Talks to the potion seller, moves the arrow with two keys and confirms. */
	private void buyPotion(int... arrowKeys) {
		// The potion seller stands at 28,3.
		this.bump(28, 3);
		assertEquals(8, this.game.dialogId);
		assertEquals(1, this.game.choiceEnabled);
		this.pointAtYes();
		for (int arrowKey : arrowKeys) {
			this.key(arrowKey);
		}
		this.key(FIRE);
	}

	@Test
	public void theInnHealsAndArmourRaisesDefense() {
		this.newGame();
		this.game.gold = 40;
		this.game.health = 3;
		this.game.stage = 2;
		this.bump(13, 4);
		this.pointAtYes();
		this.key(FIRE);
		assertEquals(20, this.game.health);
		assertEquals(34, this.game.gold);
		this.walk(RIGHT);
		this.bump(20, 3);
		assertEquals(7, this.game.dialogId);
		this.pointAtYes();
		this.key(FIRE);
		assertEquals(2, this.game.defense);
		assertEquals(4, this.game.gold);
	}

	@Test
	public void talkingToTheRightPeopleInTurnReachesTheWinScreen() {
		this.newGame();
		// Each bump must raise the stage by exactly one. After 28 entries the story ends on the
		// win screen, and that clears hasContinue.
		int[][] story = { { 13, 39 }, { 20, 3 }, { 13, 39 }, { 43, 3 }, { 28, 25 }, { 52, 2 }, { 43, 50 },
				{ 83, 1 }, { 90, 32 }, { 90, 32 }, { 53, 32 }, { 90, 34 }, { 23, 52 }, { 30, 8 }, { 43, 3 },
				{ 90, 7 }, { 44, 13 }, { 90, 7 }, { 81, 8 }, { 94, 13 }, { 75, 39 }, { 75, 39 }, { 83, 1 },
				{ 81, 4 }, { 86, 4 }, { 83, 1 }, { 83, 4 }, { 83, 1 } };
		// a step across first: the stage-26 scene leaves the hero between tiles,
		// and the last sideways step is what walks him back onto one
		this.walk(RIGHT);
		for (int i = 0; i < story.length; i++) {
			assertEquals(i, this.game.stage);
			// Health is refilled each round, so monsters met on the way cannot end the run.
			this.game.health = this.game.maxHealth;
			this.bump(story[i][0], story[i][1]);
			if (this.game.choiceEnabled == 1) {
				this.pointAtYes();
			}
			this.pageThrough();
			// A message such as a purchase note stays until the hero takes a step.
			if (this.game.messageTimer > 0) {
				this.walk(DOWN);
			}
			assertEquals("after " + story[i][0] + "," + story[i][1], i + 1, this.game.stage);
		}
		this.waitFor(() -> this.current() instanceof rpg.InfoCanvas, 5000);
		this.key(FIRE);
		this.waitFor(() -> this.current() instanceof rpg.MenuCanvas, 5000);
		assertEquals(0, this.game.hasContinue);
	}

	/** The arrow stays where the last choice left it: the player moves it back. */
	private void pointAtYes() {
		// The arrow keeps the place the last choice left it in, so a press left is needed only
		// when it is off Yes.
		if (this.game.choiceIndex != 0) {
			this.key(LEFT);
		}
	}
}
