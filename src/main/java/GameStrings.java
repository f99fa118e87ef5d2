/**
 * The game's text: names, menus, help and dialogue. Dialogue lines are split
 * at '\n' and shown three lines a page; a choice puts its two answers on the
 * third line, under the arrow's two places.
 */
public class GameStrings {

	/**
	 * Three short hints, one per goal in the story: talk to everyone, find the sage, then go back
	 * to the hermit.
	 */
	static String[] tips = {
		"Talk to all",
		"Find the sage",
		"Back to hermit"
	};

	/**
	 * Indices 0 to 2 are empty, so the visible labels start at 3. The in-game menu's Save, Back
	 * and Quit lines are driven through gameMenuSel in the tests: selection 0 saves, 1 goes back
	 * to the game, and two steps right from the start quits. "HP " and "Gold " end in a space, so
	 * a number written right after them stays apart from the word.
	 */
	static String[] menuLabels = {
		"", "", "",
		"Tip:",
		"Potions:",
		"Save",
		"Back",
		"Quit",
		"HP ",
		"Gold "
	};

	/**
	 * Entries line up with menuCursor. A fresh title puts the cursor on 2, "New game". Up at 2
	 * stays there and down stops at 3, "Help". The empty entries 0 and 1 are where the cursor
	 * lands when a game can be continued (0, after quitting) or loaded (1, with a save in the
	 * record store).
	 */
	static String[] mainMenuOptions = {
		"", "",
		"New game",
		"Help"
	};

	/**
	 * Help shows nine of these lines at a time. menuScreen holds the index of the top line, which
	 * runs from 1 up to length - 9, so the empty first entry is never at the top. With 16 lines
	 * the last top line is 16 - 9 = 7, and MenuTest reads the length, so adding or removing lines
	 * moves that limit.
	 */
	static String[] helpLines = {
		"",
		"Monsters roam the land.",
		"Help its people, follow",
		"the master's words and",
		"drive the evil away.",
		"",
		"Arrows or 2 4 6 8: walk",
		"Walk into people: talk",
		"Select: next page",
		"Left/right: pick answer",
		"Select or 5: sword",
		"0: drink a potion",
		"Soft key: game menu",
		"Push stone blocks and",
		"pull switches to open",
		"the way."
	};

	/**
	 * speakerId indexes this table directly, and entry 0 is empty. For example, the person at tile
	 * 13,39 talks with speakerId 5, which names "Master" here, so reordering the entries renames
	 * speakers.
	 */
	static String[] characterNames = {
		"",
		"Hunter",
		"Villager",
		"Woman",
		"Old man",
		"Master",
		"Sage",
		"Knight",
		"Smith",
		"Hermit",
		"Traveller"
	};

	/**
	 * dialogId indexes this array, with a marker comment every fifth entry to keep the numbers
	 * readable. An entry is split at '\n' and shown three lines a page. Entry 12 has six lines, so
	 * it opens with pagesLeft 2, and each key then takes one page off. Every choice text ends in "
	 * Yes        No" as its third line, so its question must fit in two lines. The prices in the
	 * shop texts agree with what the tests see charged: inn 6 (40 to 34), armour 30 (34 to 4),
	 * potion 10 (15 to 5). Entries 20 and 85 are the messages for a pulled switch and a bought
	 * potion.
	 */
	static String[] dialogueLines = {
		// 0
		"Monsters come out of the\nwoods more every day.\nStay close to the houses.\nIf you get hurt, drink a\npotion: press 0.\nThe inn also heals you.",
		"Sign: the village lies\nsouth, the master's house\nsouth-west.",
		"Have you seen the master?\nHis house is south-west.",
		"The master asked me to\nkeep watch until he sends\nfor you.",
		"The woods are not safe\nwithout a sword.",
		// 5
		"Sign: the master's house\nis to the south.",
		"Rest at the inn?\nIt costs 6 gold.\n   Yes        No",
		"Armour, 30 gold.\nIt raises your defense.\n   Yes        No",
		"A potion, 10 gold.\nIt restores your health.\n   Yes        No",
		"The master is waiting for\nyou at his house in the\nsouth-west.",
		// 10
		"So the master gave you a\nsword? Then the woods are\nyours to clear.",
		"The master sent you? Then\ntake this sword. Go back\nand show it to him.",
		"At last you are awake.\nMonsters have come to our\nland, and you must help.\nFirst you need a sword.\nGo to the armourer in the\nfar north-west.",
		"A fine sword. Press select\nor 5 to swing it.\nNow go north and see the\nsage: he knows where the\nmonsters come from.",
		"Sign: beware of monsters\nin the south.",
		// 15
		"Fine weather today.",
		"The monsters come from\nthe east. A traveller saw\nthem on his way here.\nHe rests in the middle\nof the west. Ask him\nwhat he saw.",
		"The sage lives next door.\nHe reads the old books.",
		"Have you been to the\nnorth? The sage lives\nthere.",
		"Pay 100 gold and I will\nlet you through.\n   Yes        No",
		// 20
		"You pull the switch.\nSomewhere a door moved.",
		"The monsters? I ran from\nthem in the east.\nI'm going home now. See\nmy sister in the north:\nshe has a reward for you.",
		"My brother went west and\nhas not come back yet.",
		"You saved my brother!\nTake these 100 gold.\nThe gatekeeper in the\nsouth wants 100 gold to\nlet anyone pass east.",
		"Thank you for your help.",
		// 25
		"The way east is long.\nHelp the people you meet\nand they will help you.\nCome back to me when you\nhave grown stronger.",
		"No one passes without\npaying 100 gold.",
		"Shall I tell you a secret\nfor 30 gold?\n   Yes        No",
		"Sign: the old road east.",
		"Sign: the knight's camp.",
		// 30
		"The sage says the evil\nlives in the far east.",
		"The sage will guide you\nnow. Listen to him.\nHe lives in the north.\nCome and see me when you\nneed advice.",
		"Our town was safe until\nthe monsters came.",
		"Keep your potions for the\nhard fights.",
		"My husband went fishing\nand met a monster.",
		// 35
		"The knight keeps us safe.",
		"Welcome to our village.",
		"Nothing ever happens here.",
		"Sign: the coast.",
		"The north is cold.",
		// 40
		"The knight's house is\njust up there.",
		"You came through the gate?\nThen hear me: the evil\nhides across the water.\nThe boatman in the east\ncan take you there.",
		"The boatman is in the\neast. He can take you\nacross.",
		"The new road is open!\nNow we can trade again.",
		"The water stops anyone\nwho comes from the north.\nOnly the boatman crosses\nit.",
		// 45
		"Beware: monsters live\nin the caves nearby.",
		"Shall I row you to the\nsouth-west shore?\n   Yes        No",
		"Shall I take you over to\nthe island?\n   Yes        No",
		"The stone blocks on the\nisland hide a passage.\nPush them aside.\nThe boatman can take you\nthere.",
		"",
		// 50
		"There is a seal in the\nmiddle of the land.\nBreak it and the evil\nloses its strength.",
		"Sign: the southern road.",
		"Boats come and go here.",
		"The sea is calm today.",
		"You break the seal. The\nmonsters grow restless.\nA man by the east shore\nhas work for you. Go\nand talk to him.",
		// 55
		"Monsters! They came when\nthe seal was broken.",
		"The sea is rough now.",
		"You broke the seal? Then\nthe monsters are weaker.\nA woman in the south-west\nneeds someone brave. Go\nthere and ask.",
		"I have lost my way.",
		"Will you fetch my child\nfrom the south-west?\n   Yes        No",
		// 60
		"The child is home again.\nThe smith in the north-\nwest can make you a\nbetter sword now.",
		"The whole village talks\nabout you.",
		"My child is back, thanks\nto you.",
		"The monsters are fewer\nsince you came.",
		"Thank you for bringing my\nchild home. Go to the\nsmith in the north-west.",
		// 65
		"The seal is broken, but\nthe evil still lives.\nYou need a stronger\nsword. The smith in the\nnorth-west can forge it.\nGo to him first,\nthen come back to me.\nI will tell you where\nto go next.\nHe lives near the\narmourer.\nHurry.",
		"So the sage sent you. I\nwill forge you a sword.\nHere it is: a sharp\nblade, three times as\nstrong as the old one.\nYour attack is now 3.\nGo back to the sage:\nhe knows where the evil\nhides.",
		"What a sword! Now listen.\nThe evil hides beyond a\nlocked door in the east.\nA hermit in the north-\neast knows how to open\nit.\nGo and ask him for help.\nHe lives alone by the\nsea.",
		"You sleep well at the inn.\nYour health is full.",
		"I fought beside the\nknight once.\nHe is a brave man.\nIf you see him, tell him\nI am well.",
		// 70
		"Have you seen the sage?\nHe is looking for you.",
		"Sign: the hermit's hut.",
		"The locked door? Its key\nis a stone in the north.\nI have raised it from the\nground for you.\nWalk into it and come\nback to me.",
		"The stone is in the\nnorth. Walk into it, then\ncome back to me.\nWithout it the door stays\nlocked.",
		"You touch the stone. It\nsinks into the ground.\nGo back to the hermit.",
		// 75
		"The stone has sunk: the\ndoor's lock is loose.\nMeet me at the door,\nwest of here. I will\nopen it for you.",
		"Stand back!\nThe door opens.\nThe knight waits behind\nit, in the east.\nGo to him.",
		"The door is open. The\nknight waits in the east.",
		"You opened the door!\nThe evil is hiding in the\nsouth-east. I will go\nahead to the camp there.\nMeet me at the camp in the\nsouth-east.\nThe master is on his way\ntoo.\nHurry.",
		"The knight is ready for\nthe last fight.",
		// 80
		"You came. The evil lives\nnorth of the castle.\nIt waits for the brave.\nWhen you are ready, speak\nto me again.",
		"Are you ready to face\nthe evil?\n   Yes        No",
		"A potion, 10 gold.\nThe last fight is near.\n   Yes        No",
		"The knight is brave.\nListen to him.",
		"You put on the armour.\nYour defense is higher.",
		// 85
		"You buy a potion.\nYou have one more potion.",
		"The boat lands on the\nsouth-west shore. The\nroad there is open now.",
		"The boat lands on the\nisland. Stone blocks lie\nall around.",
		"The secret: the stone\nblocks hide a path on the\nisland.",
		"The monsters are many.\nStay out of the castle.",
		// 90
		"The evil's guards are in\nthe field. Find me in the\nwest of the field.",
		"Well fought. Now go to\nthe east of the field.",
		"The guards are gone. Go\nback to the castle and\nmeet me there.",
		"The evil is right here,\ninside the castle.\nIt sleeps below us.\nTwo stones in front of\nthe hall hold it.\nWalk into them and\nit will wake.\nThen strike!\nGo now.",
		"The evil wakes and flees.\nYou chase it out of the\ncastle. It is gone!",
		// 95
		"You did it! The evil is\ngone and the land is\nsafe again.\nThe people will never\nforget you.\nThank you, hero.\nGo in peace.\nThe land is yours.\nThe end.",
		"Hooray for the hero!",
		"The monsters are gone!",
		"Let's have a feast!",
		"The castle is in danger.",
		// 100
		"The monsters are gone!\nYou did it.",
		"Sign: the castle.",
		"You bring the child home\nsafely. Its mother is\nwaiting in the south-west.",
		"The monsters are weaker\nsince the seal broke.",
		"Thank you again, hero."
	};
}
