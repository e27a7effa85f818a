package unnamed;

/**
 * The game's global state and data tables. BattleGame extends it; every member is static.
 */
public class GameState
{
	/** Battle main mode and sub mode. */
	public static int mainState;
	public static int subState;

	/** The loaded level. */
	public static BaseFactory scene;

	/** The "ui" resource pack, set when the MenuScreen is built. */
	public static ResourceCache cache;

	/** Characters: {name string id, FrameSet id, hp, big portrait, lot colour, small portrait}. */
	public static int[][] unitDefs = {
		{1, 6, 3, 0, 0xE53935, 0}, {2, 7, 3, 1, 0x1E88E5, 1}, {3, 8, 3, 2, 0x43A047, 2},
		{4, 9, 3, 3, 0xFDD835, 3}, {5, 10, 3, 4, 0x8E24AA, 4}, {6, 11, 3, 5, 0xFB8C00, 5}};

	/** Achievements earned, ids 0..8. */
	public static boolean[] cleared = new boolean[9];
	/** Hints already shown. */
	public static boolean[] flags = new boolean[16];

	/** Levels unlocked; persisted in RICH.sav. */
	public static int unlockLevel = 1;
	/** Levels an activation unlocks once a story game is won. */
	public static int bonusLevel;

	/** Level resource ids, one per wedge of the wheel. */
	public static int[] levelTable = {17, 18, 19, 20, 21, 22};
	/** Per level, per unit: {character id (<0 random), col, row, money, isComputer}. */
	public static int[][] levelData = {
		{0, 5, 1, 10000, 0, -1, 5, 3, 10000, 1, -1, 5, 3, 10000, 1, -1, 5, 3, 10000, 1},
		{1, 5, 1, 10000, 0, -1, 5, 3, 12000, 1, -1, 5, 3, 12000, 1, -1, 5, 3, 12000, 1},
		{2, 5, 1, 10000, 0, -1, 5, 3, 14000, 1, -1, 5, 3, 14000, 1, -1, 5, 3, 14000, 1},
		{3, 5, 1, 10000, 0, -1, 5, 3, 16000, 1, -1, 5, 3, 16000, 1, -1, 5, 3, 16000, 1},
		{4, 5, 1, 10000, 0, -1, 5, 3, 18000, 1, -1, 5, 3, 18000, 1, -1, 5, 3, 18000, 1},
		{5, 5, 1, 10000, 0, -1, 5, 3, 20000, 1, -1, 5, 3, 20000, 1, -1, 5, 3, 20000, 1}};
	/**
	 * There is one sound per level, in the same order as levelTable.
	 */
	public static int[] soundIds = {28, 29, 30, 31, 32, 33};
	/**
	 * There is one name per level, in the same order as levelTable.
	 */
	public static String[] stageNames = {"第一关 小镇", "第二关 港口", "第三关 山城", "第四关 古都", "第五关 沙漠", "第六关 都会"};
	/** Codes: 1 level intro, 2 story win, 3 placement intro. */
	public static int[][] triggerCodes = {{1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}};
	/**
	 * Each row pairs with triggerCodes entry for entry. Only the level intro's value changes from
	 * level to level.
	 */
	public static int[][] triggerValues = {{0, 1, 2}, {3, 1, 2}, {4, 1, 2}, {5, 1, 2}, {6, 1, 2}, {7, 1, 2}};

	/** Sound effects: 0 dice, 1 money, 2 effect, 3 win. */
	public static int[] resourceIds = {23, 24, 25, 26};

	/** Cards. */
	public static int[] actionTypes = {7, -9, -3, 8, 4, -7, -6, 10, -2, -5, -10, -11, -12};
	/**
	 * Entries line up with actionTypes by card index. For example, card 4 has 2000 and card 8 has
	 * 1500, as their descriptions say.
	 */
	public static int[] actionArgs = {3, 2, 1, 0, 2000, 0, 0, 0, 1500, 0, 0, 0, 0};
	/**
	 * Entries line up with actionTypes by card index.
	 */
	public static int[] actionScopes = {1, 5, 5, 2, 1, 8, -4, -1, 3, 7, 0, 0, 0};
	/**
	 * There is one group list per card, and the last three cards have none.
	 */
	public static int[][][] groupTablesC = {
		{{0, 0, 15, 0, 0, 0, 6, 1}}, {{1, 0, 15, 1, 0, 0, 6, 1}}, {{1, 0, 15, 2, 0, 0, 6, 1}},
		{{1, 0, 15, 3, 0, 0, 6, 1}}, {{1, 0, 15, 4, 0, 0, 6, 1}, {1, 3, -1, 1, 0, 0, 1, 0}},
		{{1, 0, 15, 1, 0, 0, 6, 1}}, {{1, 0, 15, 2, 0, 0, 6, 1}}, {{1, 0, 15, 4, 0, 0, 6, 1}},
		{{1, 0, 15, 3, 0, 0, 6, 2}}, {{1, 0, 15, 1, 0, 0, 6, 2}}, {}, {}, {}};
	/**
	 * There are 13 card names, indexed like actionTypes and itemCosts.
	 */
	public static String[] unitNames = {"遥控骰子", "乌龟卡", "停留卡", "均富卡", "财神卡", "抢夺卡", "拆除卡",
		"购地卡", "罚款卡", "送回卡", "免罪卡", "转嫁卡", "半价卡"};
	public static int[] unitAnimIds = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
	/**
	 * A card's price in mana. The shop takes itemCosts[card] from the buyer's mana.
	 */
	public static int[] itemCosts = {3, 2, 3, 5, 4, 4, 5, 6, 3, 3, 4, 4, 3};
	public static String[] itemDescs = {"下三回合可用方向键控制骰子点数", "让一名对手两回合内只走一步",
		"让一名对手停留一回合", "所有玩家平分现金", "获得2000元", "抢走身边对手的一张卡片",
		"拆除身边对手的一块地", "买下脚下对手的地", "所有对手各罚款1500元", "把身边的对手送回起点",
		"免除一次对手卡片的影响", "把对手卡片的影响转给别人", "买地时只需半价"};
	/** The computer's shop tiers. */
	public static int[] costs = {6, 5, 4, 3, 2};

	/** Event deck A (square 18) and B (square 19). */
	public static int[] eventWeightsA = {3, 3, 2, 2, 2};
	/**
	 * eventWeightsA, eventCodesA, both argument arrays, groupTablesA and groupNames are parallel,
	 * with 5 entries each. The weights total 12.
	 */
	public static int[] eventCodesA = {1, 1, 2, 3, 1};
	public static int[] eventArgsA1 = {4, -2, 5, -3, 3};
	public static int[] eventArgsA2 = {3000, 1000, 1, 1, 5};
	public static int[][][] groupTablesA = {
		{{1, 0, 15, 4, 0, 0, 6, 1}, {1, 3, -1, 1, 0, 0, 1, 0}}, {{1, 0, 15, 3, 0, 0, 6, 2}},
		{{1, 0, 15, 0, 0, 0, 6, 1}}, {{1, 0, 15, 1, 0, 0, 6, 2}}, {{1, 0, 15, 4, 0, 0, 6, 1}}};
	/**
	 * This is the chance text, indexed by BattleGame.groupIndex.
	 */
	public static String[] groupNames = {"中了彩票，获得3000元", "捐款给希望小学1000元", "每人获得一张卡片",
		"对手们下回合停留", "获得5点"};
	public static int moveRollMax = 12;
	/**
	 * The deck B arrays and groupDescs are parallel, with 4 entries each. The weights total 10.
	 */
	public static int[] eventWeightsB = {3, 3, 2, 2};
	public static int[] eventCodesB = {1, 1, 3, -3};
	public static int[] eventArgsB1 = {-2, -5, 4, 11};
	public static int[] eventArgsB2 = {2000, 0, 500, 0};
	public static int[][][] groupTablesB = {
		{{1, 0, 15, 3, 0, 0, 6, 2}}, {{1, 0, 15, 1, 0, 0, 6, 2}}, {{1, 0, 15, 4, 0, 0, 6, 1}},
		{{1, 0, 15, 2, 0, 0, 6, 2}}};
	public static String[] groupDescs = {"交通违规，罚款2000元", "迷路了，回到起点", "对手们各得500元",
		"一块地被征收，地主得到地价补偿"};
	public static int attackRollMax = 10;

	/** Placement tiles: id 0 free mode, id 1 computer. */
	public static int[] spriteIds = {0, 1};
	/**
	 * Entries line up with spriteIds and slotLabels.
	 */
	public static int[] slotVariants = {0, 1};
	public static String[] slotLabels = {"地雷", "路障"};
	/**
	 * There is one group list per placement tile.
	 */
	public static int[][][] handTables = {{{0, 0, 15, 2, 0, 0, 6, 1}}, {{0, 0, 15, 3, 0, 0, 6, 1}}};
	public static int slotImage = 14;
	public static int animationId = 14;

	/** Dialog sets: speaker per line (-2 narration) and the string ids shown. */
	public static int[][] sequences = {{-2, 0}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2}, {-2},
		{-2}, {-2}, {-2}, {-2}, {0}, {1}, {2}, {3}, {4}, {5}, {0}, {1}, {2}, {3}, {4}, {5}};
	/**
	 * Row for row and entry for entry, this matches the shape of sequences. Row 0 has two lines.
	 */
	public static int[][] textIdsA = {{19, 20}, {21}, {22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30},
		{31}, {32}, {33}, {34}, {35}, {35}, {35}, {35}, {35}, {35}, {36}, {36}, {36}, {36}, {36}, {36}};
	/**
	 * This has the same shape as sequences and textIdsA.
	 */
	public static int[][] textIdsB = {{0, 0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
		{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
	/** Hints by flag: 2 buy, 3 upgrade, 4 rent, 5 chance, 6 fate, 7 a six (one more roll), 8 first turn. */
	public static int[] flagSounds = {-1, -1, 8, 9, 10, 11, 12, 13, 14, -1, -1, -1, -1, -1, -1, -1};
	/** Per character, the dialog set of each event 0..21 (-1 none): 12 lucky, 17 sent back. */
	public static int[][] eventTable = {
		{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 15, -1, -1, -1, -1, 21, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, -1, -1, -1, -1, 22, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 17, -1, -1, -1, -1, 23, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 18, -1, -1, -1, -1, 24, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 19, -1, -1, -1, -1, 25, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 20, -1, -1, -1, -1, 26, -1, -1, -1, -1}};

	/** Achievements. */
	public static int[] rewardTypes = {30, 31, 32, 33, 34, 35, 36, 37, 38};
	/**
	 * Indexed by achievement id, the same as cleared. Id 0 is the one shown at 50000 cash.
	 */
	public static String[] rewardNames = {"小有积蓄", "腰缠万贯", "百万富翁", "半壁江山", "一统天下", "收租能手",
		"挥金如土", "卡片达人", "精益求精"};
	public static String[] rewardDescs = {"现金达到五万", "现金达到二十万", "现金达到一百万", "拥有一半的地",
		"拥有全部的地", "收过五十次过路费", "付过一万元过路费", "用过十张卡片", "升级过十次地"};
	/**
	 * There is one value per achievement, in rewardNames order.
	 */
	public static int[] rewardValues = {100, 200, 200, 300, 500, 300, 200, 200, 200};
	/**
	 * No book entries exist, so both book arrays stay empty.
	 */
	public static String[] bookNames = {};
	public static String[] bookDescs = {};

	public static int hudResource = 4;
	/** Lot overlays per level (-1 none). */
	public static int[] childIds = {-1, 13, 13, 13};
	/**
	 * Entries line up with childIds. Index 0 has no overlay.
	 */
	public static int[] childVariants = {0, 0, 1, 2};

	public static void resetState()
	{
		// The reset comes before loadSettings, so any value loadSettings sets is the one kept.
		unlockLevel = 1;
		BattleGame.loadSettings();
	}
}
