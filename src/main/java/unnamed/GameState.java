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
		{0, 0, 0, 0, 0, 0}, {0, 0, 0, 1, 0, 1}, {0, 0, 0, 2, 0, 2},
		{0, 0, 0, 3, 0, 3}, {0, 0, 0, 4, 0, 4}, {0, 0, 0, 5, 0, 5}};

	/** Achievements earned, ids 0..8. */
	public static boolean[] cleared = new boolean[9];
	/** Hints already shown. */
	public static boolean[] flags = new boolean[16];

	/** Levels unlocked; persisted in RICH.sav. */
	public static int unlockLevel = 1;
	/** Levels an activation unlocks once a story game is won. */
	public static int bonusLevel;

	/** Level resource ids, one per wedge of the wheel. */
	public static int[] levelTable = {0, 0, 0, 0, 0, 0};
	/** Per level, per unit: {character id (<0 random), col, row, money, isComputer}. */
	public static int[][] levelData = {{}, {}, {}, {}, {}, {}};
	public static int[] soundIds = {0, 0, 0, 0, 0, 0};
	public static String[] stageNames = {"", "", "", "", "", ""};
	public static int[][] triggerCodes = {{}, {}, {}, {}, {}, {}};
	public static int[][] triggerValues = {{}, {}, {}, {}, {}, {}};

	/** Sound effects: 0 dice, 1 money, 3 win. */
	public static int[] resourceIds = {0, 0, 0, 0};

	/** Cards. */
	public static int[] actionTypes = {};
	public static int[] actionArgs = {};
	public static int[] actionScopes = {};
	public static int[][][] groupTablesC = {};
	public static String[] unitNames = {};
	public static int[] unitAnimIds = {};
	public static int[] itemCosts = {};
	public static String[] itemDescs = {};
	/** The computer's shop tiers. */
	public static int[] costs = {0, 0, 0, 0, 0};

	/** Event deck A (square 18) and B (square 19). */
	public static int[] eventWeightsA = {};
	public static int[] eventCodesA = {};
	public static int[] eventArgsA1 = {};
	public static int[] eventArgsA2 = {};
	public static int[][][] groupTablesA = {};
	public static String[] groupNames = {};
	public static int moveRollMax;
	public static int[] eventWeightsB = {};
	public static int[] eventCodesB = {};
	public static int[] eventArgsB1 = {};
	public static int[] eventArgsB2 = {};
	public static int[][][] groupTablesB = {};
	public static String[] groupDescs = {};
	public static int attackRollMax;

	/** Placement tiles: id 0 free mode, id 1 computer. */
	public static int[] spriteIds = {0, 0};
	public static int[] slotVariants = {0, 1};
	public static String[] slotLabels = {"", ""};
	public static int[][][] handTables = {{}, {}};
	public static int slotImage;
	public static int animationId;

	/** Dialog sets: speaker per line (-2 narration) and the string ids shown. */
	public static int[][] sequences = {};
	public static int[][] textIdsA = {};
	public static int[][] textIdsB = {};
	public static int[] flagSounds = {};
	/** Per character, the dialog set of each event 0..21 (-1 none). */
	public static int[][] eventTable = new int[6][22];

	/** Achievements. */
	public static int[] rewardTypes = new int[9];
	public static String[] rewardNames = new String[9];
	public static String[] rewardDescs = new String[9];
	public static int[] rewardValues = new int[9];
	public static String[] bookNames = {};
	public static String[] bookDescs = {};

	public static int hudResource;
	/** Lot overlays per level (-1 none). */
	public static int[] childIds = {-1, -1, -1, -1};
	public static int[] childVariants = {0, 0, 0, 0};

	public static void resetState()
	{
		mainState = 0;
		subState = 0;
		scene = null;
		unlockLevel = 1;
		bonusLevel = 0;
		BattleGame.loadSettings();
	}
}
