/*
 * Holds shared screen metrics, fonts, colours and interface text as static fields that other
 * classes read directly, such as centerX in GliderSprite. init must run before any of them is
 * read. It sets the fonts and colours, derives the layout values from a 240x320 screen, and then
 * has loadStrings read the text lines and split the list lines into arrays.
 */
import javax.microedition.lcdui.Font;

public final class Layout {

	public static int screenWidth;
	public static int screenHeight;

	public static int centerX;
	public static int centerY;
	public static int quarterWidth;
	public static int unit;

	public static int rowSpacing;
	public static int footerY;
	public static int boardHeight;
	public static int labelY;

	public static Font titleFont;
	public static Font bodyFont;
	public static Font smallFont;

	public static int bgColor;
	public static int textColor;
	public static int highlightColor;
	public static int shadowColor;

	public static String titleText;
	public static String subtitle;
	public static String[] mainMenu;
	public static String[] vibrationLabels;
	public static String[] musicLabels;
	public static String[] creditsMenu;
	public static String[] closingCredits;

	public static int musicFlag;
	public static int vibrationFlag;

	public static String[] levelNames;
	public static String[] difficultyNames;

	/**
	 * These two defaults are set when the class loads, so they hold even before init runs.
	 */
	public static String openTag = "<";
	public static String closeTag = ">";

	public static String playLabel;
	public static String courseClearText;
	public static String selectTitle;
	public static String loadingLabel;
	public static String gameOverText;
	public static String resumeLabel;

	public static String pausedLabel;
	public static String mainMenuLabel;

	public static String[] alphabet;
	public static String separator;
	public static String exitText;
	public static String exitHint;
	public static String trainingClearText;
	public static String continueHint;

	public static String storyLines[];
	public static String endingText;

	public static String[] helpTitles;
	public static String[][] tutorialPages;

	public static void init() {

		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Colours are 0xRRGGBB values, the form Graphics.setColor takes.
		bgColor = 0x66CC00;
		textColor = 0x000000;
		highlightColor = 0xFFFFFF;
		shadowColor = 0xFFFFFF;

		// The screen is fixed at 240x320, so unit is 240 >> 4 = 15, rowSpacing is 45 and centerX
		// is 120.
		screenWidth = 240;

		screenHeight = 320;

		unit = screenWidth >> 4;
		centerX = screenWidth >> 1;
		// With the fixed size, centerY is 160 and quarterWidth is 60.
		centerY = screenHeight >> 1;
		quarterWidth = screenWidth >> 2;

		// The board is a square as wide as the screen, 240 by 240.
		boardHeight = screenWidth;

		rowSpacing = unit * 3;

		// footerY = 45 + 240 = 285, leaving a 35-pixel footer; labelY = 45 + 120 = 165.
		footerY = rowSpacing + boardHeight;

		labelY = rowSpacing + (boardHeight >> 1);

		loadStrings();

	}

	// list entries within a line are separated by '|'
	private static void loadStrings() {

		// Entries 0 to 28 of data are read below; an array shorter than 29 throws
		// ArrayIndexOutOfBoundsException.
		String data[] = GameCanvas.readLines("/gui", 29, 0);

		titleText = data[0];
		subtitle = data[1];

		mainMenu = new String[7];

		int index = 0;

		// The loop cuts six pieces at each '|' and the remainder becomes the seventh entry, so
		// splitting "A|B|C" into three slots gives A, B, C. With too few separators, indexOf
		// returns -1 and substring throws. Any extra separators stay inside the last entry.
		for (; index < mainMenu.length - 1; index++) {
			int pos = data[2].indexOf("|");
			mainMenu[index] = data[2].substring(0, pos);
			data[2] = data[2].substring(pos + 1);
		}

		mainMenu[index] = data[2];

		vibrationLabels = new String[9];

		for (index = 0; index < vibrationLabels.length - 1; index++) {
			int pos = data[3].indexOf("|");
			vibrationLabels[index] = data[3].substring(0, pos);
			data[3] = data[3].substring(pos + 1);
		}

		vibrationLabels[index] = data[3];

		musicLabels = new String[5];

		for (index = 0; index < musicLabels.length - 1; index++) {
			int pos = data[4].indexOf("|");
			musicLabels[index] = data[4].substring(0, pos);
			data[4] = data[4].substring(pos + 1);
		}

		musicLabels[index] = data[4];

		creditsMenu = new String[2];

		for (index = 0; index < creditsMenu.length - 1; index++) {
			int pos = data[5].indexOf("|");
			creditsMenu[index] = data[5].substring(0, pos);
			data[5] = data[5].substring(pos + 1);
		}

		creditsMenu[index] = data[5];
		// musicFlag and vibrationFlag start at 0 and 1 here, whatever text was read.
		musicFlag = 0;

		closingCredits = new String[2];

		for (index = 0; index < closingCredits.length - 1; index++) {
			int pos = data[6].indexOf("|");
			closingCredits[index] = data[6].substring(0, pos);
			data[6] = data[6].substring(pos + 1);
		}

		closingCredits[index] = data[6];
		vibrationFlag = 1;

		levelNames = new String[8];

		for (index = 0; index < levelNames.length - 1; index++) {
			int pos = data[7].indexOf("|");
			levelNames[index] = data[7].substring(0, pos);
			data[7] = data[7].substring(pos + 1);
		}

		levelNames[index] = data[7];

		difficultyNames = new String[2];

		for (index = 0; index < difficultyNames.length - 1; index++) {
			int pos = data[8].indexOf("|");
			difficultyNames[index] = data[8].substring(0, pos);
			data[8] = data[8].substring(pos + 1);
		}

		difficultyNames[index] = data[8];

		// Single-line values are taken as read, with no splitting.
		playLabel = data[9];
		courseClearText = data[10];
		selectTitle = data[11];
		loadingLabel = data[12];
		gameOverText = data[13];
		resumeLabel = data[14];

		pausedLabel = data[16];
		mainMenuLabel = data[17];

		exitText = data[18];
		exitHint = data[19];

		// Line 20 must hold 20 separators to fill 21 story lines.
		storyLines = new String[21];

		for (index = 0; index < storyLines.length - 1; index++) {
			int pos = data[20].indexOf("|");
			storyLines[index] = data[20].substring(0, pos);
			data[20] = data[20].substring(pos + 1);
		}

		storyLines[index] = data[20];

		trainingClearText = data[21];

		continueHint = data[22];

		endingText = data[23];

		helpTitles = new String[4];

		for (index = 1; index < helpTitles.length - 1; index++) {
			int pos = data[24].indexOf("|");
			helpTitles[index] = data[24].substring(0, pos);
			data[24] = data[24].substring(pos + 1);
		}

		helpTitles[index] = data[24];

		helpTitles[0] = helpTitles[1];

		tutorialPages = new String[4][];

		tutorialPages[0] = new String[6];

		for (index = 0; index < tutorialPages[0].length - 1; index++) {
			int pos = data[25].indexOf("|");
			tutorialPages[0][index] = data[25].substring(0, pos);
			data[25] = data[25].substring(pos + 1);
		}

		tutorialPages[0][index] = data[25];

		tutorialPages[1] = new String[5];

		for (index = 0; index < tutorialPages[1].length - 1; index++) {
			int pos = data[26].indexOf("|");
			tutorialPages[1][index] = data[26].substring(0, pos);
			data[26] = data[26].substring(pos + 1);
		}

		tutorialPages[1][index] = data[26];

		tutorialPages[2] = new String[4];

		for (index = 0; index < tutorialPages[2].length - 1; index++) {
			int pos = data[27].indexOf("|");
			tutorialPages[2][index] = data[27].substring(0, pos);
			data[27] = data[27].substring(pos + 1);
		}

		tutorialPages[2][index] = data[27];

		tutorialPages[3] = new String[6];

		for (index = 0; index < tutorialPages[3].length - 1; index++) {
			int pos = data[28].indexOf("|");
			tutorialPages[3][index] = data[28].substring(0, pos);
			data[28] = data[28].substring(pos + 1);
		}

		tutorialPages[3][index] = data[28];

		// The 26 letters are followed by the ten digits, 36 entries in all.
		alphabet = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
				"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

		separator = "_";

	}

}
