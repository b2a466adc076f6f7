/*
 * Runs the game's screens as a state machine: currentState picks what paint draws each frame and
 * how keyPressed reacts to keys, and setState is the single way to switch between states. Most
 * drawing is queued in DrawQueue with a depth value rather than drawn at once; at the end of every
 * paint, flushSprites sorts the queue by depth, draws it and empties it. menuIndex is shared by
 * all states as their per-state counter (menu cursor, animation frame, loading step or help page),
 * and setState resets it to 0 and remembers the previous state so the sound, help and about
 * screens can return to whoever opened them. A dialog overlay drawn by drawDialog can sit on top
 * of any state; while it is open, keys only advance the text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that owns one GameWorld, does all per-frame drawing in paint and all input in
 * keyPressed and keyReleased; the constructor stores the new canvas in the static instance field.
 */
public final class GameCanvas extends Canvas {

    /**
     * While true, paint draws the dialog box and speaker icon over whatever the current state
     * drew, and keyPressed drops every key except fire and 5.
     */
    public static boolean inDialog = false;

    /**
     * Layout size the screens are built for; the halves, 88 and 102, are the centre point that the
     * panels are placed around, and fillBackground covers exactly this area.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 204;
    /**
     * Three plain system fonts; the panels switch between them with g.setFont before queuing their
     * text.
     */
    final protected static Font
            SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            MEDIUM_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Device key codes for the direction keys, soft keys and fire, compared directly against
     * keyCode; they are negative, so they cannot clash with the keypad character codes below.
     */
    public static final int
            KEY_UP = -1,
            KEY_DOWN = -6,
            KEY_LEFT = -2,
            KEY_RIGHT = -5,
            KEY_SOFT_LEFT = -21,
            KEY_SOFT_RIGHT = -22,
            KEY_FIRE = -20;

    /**
     * Keypad keys as their character codes, so KEY_5 is '5', the value that arrives as keyCode for
     * that key.
     */
    public static final byte
            KEY_0 = '0',
            KEY_1 = '1',
            KEY_2 = '2',
            KEY_3 = '3',
            KEY_4 = '4',
            KEY_5 = '5',
            KEY_6 = '6',
            KEY_7 = '7',
            KEY_8 = '8',
            KEY_9 = '9',
            KEY_STAR = '*',
            KEY_POUND = '#';
    /**
     * The three negative states are the startup image screens that paint hands to drawTransition;
     * the others select one case each in paint and keyPressed.
     */
    protected static final byte STATE_SPLASH = -3;
    protected static final byte
            STATE_LOGO = -2,
            STATE_INTRO = -1,
            STATE_MENU = 0,
            STATE_LOADING = 1,
            STATE_TITLE = 2,
            STATE_OPTIONS = 3,
            STATE_SOUND = 4,
            STATE_HELP = 5,
            STATE_ABOUT = 6,
            STATE_PLAY = 7,
            STATE_STATUS = 8,
            STATE_PAUSED = 9,
            STATE_CUTSCENE = 11,
            STATE_STAGE_SELECT = 12,
            STATE_OPENING = 14,
            STATE_CLOSING = 15,
            STATE_TASK = 17,
            STATE_CREDITS = 18,
            STATE_HERO_STATUS = 19,
            STATE_TASK_VIEW = 22,
            STATE_SMITHY = 23,
            STATE_BUN_SHOP = 24,
            STATE_END = 25;
    /**
     * Starts on the first startup screen, so the first paint shows the splash image; previousState
     * is what the sound, help and about screens return to.
     */
    static byte currentState = STATE_SPLASH;
    static byte previousState = STATE_SPLASH;

    /**
     * Per-state counter reset by every setState: cursor row in menus, frame count in transitions
     * and credits, loading step, or help page.
     */
    static int menuIndex = 0;

    MusicPlayer soundPlayer = new MusicPlayer();

    /**
     * Set by the constructor so code holding no reference can reach the canvas.
     */
    static GameCanvas instance;

    /**
     * Upgrade targets worked out each frame by drawEquipPanel and read by the smithy purchase in
     * keyPressed, so a purchase uses what was last drawn; nextItemB of 0 means the current weapon
     * has only one upgrade.
     */
    byte nextItemA = 0;
    byte nextItemB = 0;

    /**
     * Source rectangles {x, y, width, height} inside the menu image, all 51 pixels wide;
     * drawScroll reaches them through its order table and drawSystemMenu through its icons table.
     */
    short[][] frameRects = new short[][]{
            {0, 0, 51, 11},
            {0, 12, 51, 11},
            {0, 23, 51, 13},
            {0, 36, 51, 12},
            {0, 49, 51, 11},
            {0, 60, 51, 12},
            {0, 72, 51, 12}
    };
    String text = "";
    byte textStep = 0;
    /**
     * Source rectangles {x, y, width, height} as bytes; drawSpeakerIcon draws the first one.
     */
    byte[][] spriteRects = new byte[][]{{0, 0, 15, 13}, {15, 0, 5, 11}, {0, 13, 37, 10}};

    /**
     * Dialog text indexed as [storyStage][dialogIndex]; the groups hold between one and five
     * lines, and drawSpeakerIcon keeps a speaker table with exactly one entry per line of each
     * group.
     */
    static String[][] dialogLines = new String[][]{
            {
                    "\u62a5\uff0d\uff0d!\u9ec4\u5dfe\u8d3c\u88ad\u51fb\u4e86\u9896\u5ddd",
                    "\u6765\u7684\u597d\uff0c\u5f85\u6211\u51fa\u53bb\u706d\u4e86\u8fd9\u7fa4\u4e4c\u5408\u4e4b\u4f17!",
                    "\u5927\u4eba\u4e00\u5207\u5c0f\u5fc3!"
            },
            {
                    "\u5ba2\u5b98,\u6211\u4eec\u8fd9\u7684\u5305\u5b50\u53ef\u662f\u8fdc\u8fd1\u95fb\u540d\u54e6\uff0c\u60a8\u8981\u4e0d\u8981\u6765\u51e0\u4e2a?"
            },
            {
                    "\u5927\u4eba\uff0c\u6211\u53ef\u4ee5\u5e2e\u60a8\u5f3a\u5316\u60a8\u7684\u6b66\u5668\u88c5\u5907\uff0c\u4e0d\u8fc7\u6210\u672c\u9700\u8981\u60a8\u6765\u63d0\u4f9b"
            },
            {
                    "\u57ce\u897f\u7684\u5e97\u5c0f\u4e8c\u5356\u7684\u5305\u5b50\u771f\u9ed1,\u4f60\u53ef\u5343\u4e07\u4e0d\u8981\u4e70"
            },
            {
                    "\u5927\u4eba\uff0c\u60a8\u7684\u88c5\u5907\u5df2\u7ecf\u5f88\u597d\u4e86\u554a"
            },
            {
                    "\u5ba2\u5b98\uff0c\u5305\u5b50\u5403\u591a\u4e86\u4f1a\u53d1\u80d6\u7684"
            },
            {
                    "\u6076\u8d3c\u5f20\u5b9d,\u8fd8\u4e0d\u5feb\u6295\u964d,\u4ee5\u514d\u65e0\u8f9c\u6b7b\u4f24!",
                    "\u8981\u6211\u6295\u964d?\u600e\u4e48\u53ef\u80fd?\u770b\u5200!"
            },
            {
                    "\u66f9\u64cd\uff0c\u4f60\u5c45\u7136\u6562\u523a\u6740\u4e1e\u76f8\uff0c\u4eca\u5929\u6211\u4e00\u5b9a\u8981\u6349\u4f60\u56de\u53bb\u95ee\u7f6a!",
                    "\u6211\u597d\u5fc3\u732e\u5251\uff0c\u4e1e\u76f8\u5c45\u7136\u6000\u7591\u6211\u8981\u523a\u6740\u4ed6!",
                    "\u90a3\u4f60\u5c31\u548c\u6211\u56de\u53bb\u89e3\u91ca\u5427!",
                    "\u8bf7\u5c06\u519b\u81ea\u884c\u56de\u53bb\uff01\u660e\u65e5\u6211\u81ea\u4f1a\u5411\u4e1e\u76f8\u89e3\u91ca!",
                    "\u54fc\uff01\u60f3\u8d70\uff1f\u6ca1\u90a3\u4e48\u5bb9\u6613!"
            },
            {
                    "\u6211\u4e43\u534e\u96c4\uff0c\u6709\u8c01\u6562\u548c\u6211\u4e00\u6218\uff1f",
                    "\u5c06\u519b\u8fd8\u662f\u5feb\u5feb\u6295\u964d\u5427\uff01\u6211\u4eec\u5927\u519b\u52bf\u5fc5\u8981\u6d88\u706d\u8463\u5353\uff01",
                    "\u7b11\u8bdd\uff01\u5c31\u4f60\u4eec\u4e5f\u914d\u548c\u4e1e\u76f8\u4f5c\u5bf9!"
            },
            {
                    "\u66f9\u64cd\u5978\u8d3c\uff0c\u4f60\u7684\u6b7b\u671f\u5230\u4e86\uff01\u5feb\u5feb\u4e0b\u9a6c\u53d7\u6b7b\uff01",
                    "\u4f4f\u53e3\uff01\u770b\u5251\uff01"
            },
            {
                    "\u4f60\u5c45\u7136\u6253\u8d25\u4e86\u4e86\u989c\u826f\uff0c\u770b\u6211\u6765\u4e3a\u4ed6\u62a5\u4ec7\uff01",
                    "\u54fc\uff0c\u5c31\u770b\u4f60\u6709\u6ca1\u8fd9\u4efd\u80fd\u8010\u4e86"
            },
            {
                    "\u66f9\u8d3c\u6b62\u6b65\uff01\u770b\u6211\u6765\u4f1a\u4e00\u4f1a\u4f60\uff01",
                    "\u4f60\u5c31\u662f\u8881\u7ecd\u7684\u5927\u513f\u5b50\u8881\u6f6d\u5427\uff01\u6211\u6765\u548c\u4f60\u4e00\u6218\uff01"
            },
            {
                    "\u6211\u4e43\u8881\u7ecd\u6b21\u5b50\u8881\u5c1a\uff0c\u66f9\u8d3c\u901f\u6765\u53d7\u6b7b\uff01"
            },
            {
                    "\u66f9\u8d3c\uff0c\u4f60\u4f24\u6211\u5144\u957f\uff0c\u660e\u5e74\u7684\u4eca\u5929\u5c31\u662f\u4f60\u7684\u5fcc\u65e5\uff01",
                    "\u4f602\u4f4d\u5144\u957f\u5df2\u7ecf\u6218\u8d25\uff01\u4f60\u4e5f\u60f3\u5e03\u4ed6\u4eec\u7684\u540e\u5c18\u5417\uff1f\u4e0d\u5982\u901f\u901f\u9000\u4e0b\u5427\uff01"
            },
            {
                    "\u8881\u7ecd\uff0c\u7ec8\u4e8e\u5230\u4e86\u8fd9\u4e2a\u65f6\u523b\u4e86\uff01",
                    "\u4ec0\u4e48\u4e5f\u4e0d\u8981\u8bf4\u4e86\uff01\u5728\u8fd9\u79cd\u6218\u4e71\u7eb7\u98de\u7684\u5e74\u4ee3\uff01\u4f60\u6211\u7684\u5bf9\u51b3\u662f\u8fdf\u65e9\u7684\u4e8b!",
                    "\u3002\u3002\u3002\u90a3\u597d\u5427\uff01\u8881\u7ecd\uff0c\u8fd9\u91cc\u5c31\u662f\u4f60\u846c\u8eab\u4e4b\u5730\uff0c\u6765\u5427\uff01",
                    "\u6211\u8981\u4e3a\u6211\u7684\u5b69\u5b50\u62a5\u4ec7\uff01\u6765\u5427\uff01"
            }
    };
    static final byte MAX_STAGE = 8;
    static final byte MAX_DIALOG_LINE = 2;
    /**
     * Typewriter window over currentLine: charStart is the first character of the visible page and
     * charEnd is one past the last character revealed so far.
     */
    static String currentLine;
    static int charStart;
    static int charEnd;
    static int lineGap;
    /**
     * storyStage picks the group in dialogLines and dialogIndex the line within it; loadDialogLine
     * reads both, so they must be set before it is called.
     */
    static byte storyStage;
    static byte dialogIndex;
    private static final String[] aboutLines = {
            "\u6781\u54c1\u4e09\u56fd\u5fd7-\u67ad\u96c4\u66f9\u64cd",
            "示例工作室出品",
            "示例娱乐",
            "\u6e38\u620f\u5728\u60a8\u624b\u4e2d",
            "\u5ba2\u670d\u7535\u8bdd\uff1a",
            "10000000000",
            "\u5ba2\u670d\u90ae\u7bb1\uff1a",
            "help@studio.example"};
    /**
     * Nineteen entries, which drawHelp splits into pages of six, giving four pages.
     */
    static final String[] helpLines = {
            "\u64cd\u4f5c\u8bf4\u660e",
            "\u65b9\u5411\u952e\u5de6:\u5de6\u8d70",
            "\u65b9\u5411\u952e\u53f3:\u53f3\u8d70",
            "\u65b9\u5411\u952e\u4e0a:\u4e0a\u8d70",
            "\u65b9\u5411\u952e\u4e0b:\u4e0b\u8d70",
            "\u6570\u5b575\u952e:\u653b\u51fb/\u5bf9\u8bdd",
            "\u6570\u5b571\u952e:\u5fc5\u6740\u6280",
            "\u6570\u5b573\u952e:\u4f7f\u7528\u56de\u590d\u836f",
            "\u5de6\u8f6f\u952e:",
            "\u4eba\u7269\u72b6\u6001/\u8fd4\u56de",
            "\u53f3\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355",
            "*\u952e:\u4efb\u52a1\u67e5\u770b",
            "\u7ea2\u8272\u4e3a\u751f\u547d\u503c",
            "\u9ec4\u8272\u4e3a\u6012\u6c14\u503c",
            "\u5fc5\u6740\u6280\u9700\u6012\u6c14\u503c\u6ee1",
            "\u6b66\u5668\u548c\u76d4\u7532\u5728\u94c1\u5320",
            "\u5904\u53ef\u4ee5\u953b\u70bc\u5347\u7ea7",
            "\u5e97\u5c0f\u4e8c\u5904\u53ef\u8d2d\u4e70",
            "\u56de\u590d\u751f\u547d\u70b9\u7684\u5305\u5b50"
    };
    /**
     * Computed by drawHelp and read by the help key handling; it stays 0 until the help screen has
     * been drawn once.
     */
    private int helpPageCount;
    int lastKey;
    /**
     * Set when left or right is pressed in the system menu or the bun shop and cleared on any key
     * release; the panels use them to pick the pressed frame of each arrow clip (source x 10
     * instead of 0, 15 instead of 5).
     */
    boolean rightHeld = false, leftHeld = false;
    /**
     * Number of buns chosen in the bun shop, kept between 0 and 9 minus the potions already held,
     * and set back to 0 when the shop closes.
     */
    byte potionCount;
    /**
     * Title menu selection from 0 to 5, wrapping at both ends; it keeps its value between visits
     * because setState resets only menuIndex.
     */
    static byte menuCursor;
    /**
     * Selected place on the stage map, an index into the seven-entry coordinate and name tables in
     * drawMap and into the neighbour tables in keyPressed.
     */
    static byte mapIndex;
    GameWorld game;
    /**
     * Set by a fire or 5 press during dialog and consumed by the next drawDialog, so each press
     * advances the text exactly once, from inside paint.
     */
    boolean typeRequested = false;
    /**
     * Set by showNotify so that the next play frame still updates and draws once before switching
     * to the pause screen.
     */
    boolean paused = false;

    /**
     * Full-screen mode gives the canvas the whole display, matching the fixed layout size used for
     * drawing.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        game = new GameWorld();
    }

    /**
     * Queues the bun shop panel at depth 2000, above the scene that paint draws first. The panel's
     * top-left sits 52 pixels left of and 54 above the screen centre, offset by x and y, so for a
     * zero offset it lands at (36, 48). It shows the item icon, the two arrows, the chosen count
     * and the total price; for potionCount 3 the price reads 150.
     */
    public void drawShopPanel(Graphics g, int x, int y) {
        x = ((SCREEN_WIDTH >> 1) - 52) + x;
        y = ((SCREEN_HEIGHT >> 1) - 54) + y;
        DrawQueue.drawImage(DrawQueue.sellImageId, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
        DrawQueue.addImageClip(DrawQueue.itemImageId, x + 15, y + 10, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
        DrawQueue.addImageClip(DrawQueue.selectImageId, x + 71, y + 13, leftHeld ? 10 : 0, 0, 5, 9, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
        DrawQueue.addImageClip(DrawQueue.selectImageId, x + 86, y + 13, rightHeld ? 15 : 5, 0, 5, 9, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, potionCount, x + 85, y + 21, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        DrawQueue.drawRect((byte) 1, x + 15, y + 60, 30, 15, true, Graphics.TOP | Graphics.LEFT, 3231854, 2000);
        // each potion costs 50
        GameWorld.drawNumber(DrawQueue.numImageId, potionCount * 50, x + 79, y + 88, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
    }

    /**
     * Queues the smithy panel with three rows 17 pixels apart: row 0 is the first weapon upgrade,
     * row 1 the second (only when the weapon has two choices) and row 2 the next armor. Each row
     * shows the current item at x + 15 and the target at x + 55, with a small tier number that is
     * level % 3 + 1, so weapon level 4 shows 2. The name and price at the bottom follow the row
     * under the cursor.
     */
    public void drawEquipPanel(Graphics g, int x, int y) {
        x = ((SCREEN_WIDTH >> 1) - 52) + x;
        y = ((SCREEN_HEIGHT >> 1) - 54) + y;
        DrawQueue.drawImage(DrawQueue.sellImageId, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
        DrawQueue.drawRect((byte) 1, x + 30, y + 13, 25, 9, true, Graphics.TOP | Graphics.LEFT, 3231854, 2000);
        // Keeps the cursor off rows that cannot be bought: a maxed weapon forces the armor row,
        // and a maxed armor forces the first weapon row.
        if (game.player.weaponLevel >= 9) {
            menuIndex = 2;
        } else if (game.player.armorLevel >= 6) {
            menuIndex = 0;
        }
        // From weapon level 9 on, both weapon rows are left blank and nextItemA and nextItemB keep
        // the values from the last frame that computed them.
        if (game.player.weaponLevel < 9) {
            // upgrade paths: some tiers branch into two choices
            switch (game.player.weaponLevel) {
                case 2: {
                    nextItemA = 3;
                    nextItemB = 6;
                }
                break;
                case 5: {
                    nextItemA = 9;
                    nextItemB = 10;
                }
                break;
                case 8: {
                    nextItemA = 11;
                    nextItemB = 10;
                }
                break;
                default: {
                    nextItemA = (byte) (game.player.weaponLevel + 1);
                    nextItemB = 0;
                }
                break;
            }
            // Icon index comes from swordIcons for the current level, then the rectangle for that
            // icon from hudIconRects.
            DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 15, y + 10, game.hudIconRects[game.swordIcons[game.player.weaponLevel]], Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
            GameWorld.drawNumber(DrawQueue.numImageId, game.player.weaponLevel % 3 + 1, x + 15 + 13, y + 10 + 16, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);

            DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 55, y + 10, game.hudIconRects[game.swordIcons[nextItemA]], Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
            // Targets of level 9 and above are drawn without a tier number.
            if (nextItemA < 9) {
                GameWorld.drawNumber(DrawQueue.numImageId, nextItemA % 3 + 1, x + 55 + 13, y + 10 + 16, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
            }
            // The second row repeats the current weapon next to the second upgrade target, one row
            // (17 pixels) lower.
            if (nextItemB != 0) {
                DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 15, y + 10 + 17, game.hudIconRects[game.swordIcons[game.player.weaponLevel]], Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
                GameWorld.drawNumber(DrawQueue.numImageId, game.player.weaponLevel % 3 + 1, x + 15 + 13, y + 10 + 17 + 16, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);

                DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 55, y + 10 + 17, game.hudIconRects[game.swordIcons[nextItemB]], Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
                if (nextItemA < 9) {
                    GameWorld.drawNumber(DrawQueue.numImageId, nextItemA % 3 + 1, x + 55 + 13, y + 10 + 17 + 16, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
                }
            }
        }
        // Armor row: current armor next to armorLevel + 1, with no tier number once the target
        // reaches 6.
        if (game.player.armorLevel < 6) {
            DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 15, y + 10 + 34, game.hudIconRects[game.armorIcons[game.player.armorLevel]], Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
            GameWorld.drawNumber(DrawQueue.numImageId, game.player.armorLevel % 3 + 1, x + 15 + 13, y + 10 + 34 + 16, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);

            DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 55, y + 10 + 34, game.hudIconRects[game.armorIcons[game.player.armorLevel + 1]], Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
            if (game.player.armorLevel + 1 < 6) {
                GameWorld.drawNumber(DrawQueue.numImageId, (game.player.armorLevel + 1) % 3 + 1, x + 55 + 13, y + 10 + 34 + 16, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
            }
        }
        // Cursor image moves 17 pixels per row, matching the row spacing above.
        DrawQueue.drawImage(DrawQueue.toImageId, x + 37, y + 13 + 17 * menuIndex, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
        g.setFont(SMALL_FONT);
        // Row 0 names nextItemA, row 1 nextItemB and row 2 the next armor, drawn in red.
        DrawQueue.drawText((byte) 4, menuIndex < 2 ? game.swordNames[menuIndex == 0 ? nextItemA : nextItemB] : game.armorNames[game.player.armorLevel + 1], x + 50, y + 77, Graphics.BASELINE | Graphics.LEFT, 16711680, 2000);
        // Price uses the same row choice as the name, so the shown price is the one the smithy
        // purchase in keyPressed checks.
        GameWorld.drawNumber(DrawQueue.numImageId, menuIndex < 2 ? game.swordPrices[menuIndex == 0 ? nextItemA : nextItemB] : game.armorPrices[game.player.armorLevel + 1], x + 79, y + 88, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
    }

    /**
     * Queues a 100 by 60 box centred on the screen plus x and y: a black fill and two nested
     * borders, the title centred near its top and the current task name below. The task is chosen
     * by game.progress - 1, so this expects progress between 1 and 6.
     */
    public void drawTaskPanel(Graphics g, int x, int y) {
        String[] tasks = {"\u524d\u5f80\u988d\u5ddd!", "\u6f5c\u5165\u6d1b\u9633!", "\u864e\u7262\u5173\u4e4b\u6218!",
                "\u767d\u9a6c\u6218\u573a!", "\u5b98\u6e21\u4e4b\u6218!", "\u51b3\u6218\u4ed3\u4ead!"};
        DrawQueue.drawRect((byte) 1, x + (SCREEN_WIDTH >> 1) - 50, y + (SCREEN_HEIGHT >> 1) - 30, 100, 60, true, Graphics.TOP | Graphics.LEFT, 0, 0);
        DrawQueue.drawRect((byte) 1, x + (SCREEN_WIDTH >> 1) - 50, y + (SCREEN_HEIGHT >> 1) - 30, 100, 60, false, Graphics.TOP | Graphics.LEFT, 13295076, 0);
        DrawQueue.drawRect((byte) 1, x + (SCREEN_WIDTH >> 1) - 50 + 1, y + (SCREEN_HEIGHT >> 1) - 30 + 1, 98, 58, false, Graphics.TOP | Graphics.LEFT, 6386561, 0);
        g.setFont(LARGE_FONT);
        DrawQueue.drawText((byte) 4, "\u5f53\u524d\u4efb\u52a1", x + (SCREEN_WIDTH >> 1), y + (SCREEN_HEIGHT >> 1) - 30 + 8, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
        g.setFont(SMALL_FONT);
        DrawQueue.drawText((byte) 4, tasks[game.progress - 1], x + (SCREEN_WIDTH >> 1) - 50 + 5, y + (SCREEN_HEIGHT >> 1) - 30 + 28, Graphics.TOP | Graphics.LEFT, 16777215, 0);
    }

    /**
     * Draws the stage-select map: a black background, the map image 15 pixels down, an animated
     * marker on each unlocked place, a cursor on the place at mapIndex and that place's name in
     * the bottom frame. Places 0 to game.progress count as unlocked, so progress must not exceed 6
     * for the seven-entry tables.
     */
    public void drawMap(Graphics g) {
        fillBackground(g, 0);
        DrawQueue.drawImage(DrawQueue.countryImageId, 0, 15, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        String[] texts = {"\u8bb8\u660c", "\u988d\u5ddd", "\u6d1b\u9633", "\u864e\u7262\u5173", "\u767d\u9a6c",
                "\u5b98\u6e21", "\u4ed3\u4ead"};
        byte[][] rects = {{0, 0, 9, 10}, {9, 0, 7, 10}, {16, 0, 1, 10}};
        byte frames[] = {0, 1, 2, 1};
        byte offsets[] = {0, 1, 4, 1};
        short[][] xy = {{103, 57}, {17, 88}, {55, 57}, {28, 32}, {133, 3}, {103, 26}, {124, 72}};
        // animated markers on every unlocked place
        for (int i = 0; i < game.progress + 1; i++) {
            // (frameTick % 8) / 2 steps 0 to 3, holding each step for two ticks; frames and
            // offsets turn that into a source rectangle and an x shift, so tick 5 gives step 2,
            // the third rectangle and a 4-pixel shift. The + 15 matches the map image's top edge.
            DrawQueue.addImageBytes(DrawQueue.rotateImageId, xy[i][0] - 4 + offsets[(GameMIDlet.frameTick % 8) / 2], xy[i][1] + 15, rects[frames[(GameMIDlet.frameTick % 8) / 2]], Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        }
        // Same clip as the moving marker on the loading bar, placed over the selected place.
        DrawQueue.addImageClip(DrawQueue.loadingImageId, xy[mapIndex][0] - 7, xy[mapIndex][1] + 15, 135, 0, 14, 19, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        DrawQueue.drawImage(DrawQueue.frameImageId, 0, SCREEN_HEIGHT - 53, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        g.setFont(LARGE_FONT);
        DrawQueue.drawText((byte) 4, texts[mapIndex], 12, SCREEN_HEIGHT - 45, Graphics.TOP | Graphics.LEFT, 16777215, 0);
    }

    /**
     * Queues the hero status sheet at depth 2000 with values drawn in right- and left-aligned
     * pairs around a shared column. The value at x + 81 is the experience still needed for the
     * next level, level * (level + 1) * 5 minus experience, so level 3 with 45 experience shows
     * 15. The weapon and armor icons get tier numbers only below the maximum levels, 9 and 6, and
     * their names are drawn in yellow.
     */
    public void drawStatusInfo(Graphics g, int x, int y) {
        DrawQueue.drawImage(DrawQueue.rolebgImageId, x, y, Graphics.LEFT | Graphics.TOP, (byte) 0, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.hp, x + 53, y + 13, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.maxHp, x + 60, y + 13, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.rage, x + 53, y + 25, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.rageMax, x + 60, y + 25, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.attack, x + 46, y + 38, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.power, x + 53, y + 38, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.defense, x + 46, y + 50, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.armorTier, x + 53, y + 50, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.level, x + 46, y + 61, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.level * (game.player.level + 1) * 5 - game.player.experience, x + 81, y + 61, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.powerShotChance, x + 48, y + 112, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        GameWorld.drawNumber(DrawQueue.numImageId, game.player.critChance, x + 108, y + 112, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
        DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 9, y + 84, game.hudIconRects[game.swordIcons[game.player.weaponLevel]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000);
        if (game.player.weaponLevel < 9) {
            GameWorld.drawNumber(DrawQueue.numImageId, game.player.weaponLevel % 3 + 1, x + 9 + 13, y + 84, 1, Graphics.BOTTOM | Graphics.LEFT, 2000);
        }
        g.setFont(MEDIUM_FONT);
        DrawQueue.drawText((byte) 4, game.swordNames[game.player.weaponLevel], x + 39, y + 67, Graphics.TOP | Graphics.LEFT, 16776960, 2000);

        DrawQueue.drawImageShorts(DrawQueue.itemIconImageId, x + 9, y + 101, game.hudIconRects[game.armorIcons[game.player.armorLevel]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000);
        if (game.player.armorLevel < 6) {
            GameWorld.drawNumber(DrawQueue.numImageId, game.player.armorLevel % 3 + 1, x + 9 + 13, y + 101, 1, Graphics.BOTTOM | Graphics.LEFT, 2000);
        }
        DrawQueue.drawText((byte) 4, game.armorNames[game.player.armorLevel], x + 39, y + 85, Graphics.TOP | Graphics.LEFT, 16776960, 2000);
    }

    /**
     * Every state change goes through here, so every state starts with menuIndex at 0; switching
     * to the same state still overwrites previousState with that state.
     */
    public static void setState(byte stateId) {
        menuIndex = 0;
        previousState = currentState;
        currentState = stateId;
    }

    /**
     * Two options 30 pixels apart with a marker at 62 + 30 * menuIndex; keyPressed treats index 1
     * as stopping the music and index 0 as restarting it. The back label sits in the bottom-left
     * corner of the view.
     */
    private void drawSoundMenu(Graphics g, int x, int y) {
        DrawQueue.drawText((byte) 4, "\u58f0\u97f3\u8bbe\u7f6e", 89 + x, 30 + y, Graphics.TOP | Graphics.HCENTER, 15790335, 1);
        DrawQueue.drawText(g, "\u58f0\u97f3\u5f00", 88 + x, 60 + y, Graphics.TOP | Graphics.HCENTER, 15790335);
        DrawQueue.drawText(g, "\u58f0\u97f3\u5173", 88 + x, 90 + y, Graphics.TOP | Graphics.HCENTER, 15790335);
        DrawQueue.drawImage(DrawQueue.musicImageId, 20 + x, 62 + 30 * menuIndex + y, Graphics.TOP | Graphics.LEFT, (byte) 0, 10);
        DrawQueue.drawText((byte) 4, "\u8fd4\u56de", 1 + LevelMap.viewX, SCREEN_HEIGHT - 1 + LevelMap.viewY, Graphics.BOTTOM | Graphics.LEFT, 15790335, 10);
    }

    /**
     * Title menu: six scrolls, one per menuCursor option, slide in from the left while menuIndex
     * counts frames. Scroll i starts once menuIndex exceeds i, moves 10 pixels per frame from -103
     * and stops at -8, or at 0 for the selected one, so by the frame where menuIndex is 16 every
     * scroll, the selected one included, is at rest; that is also when keyPressed starts accepting
     * keys. Shadows are queued at depth 100 and labels at 101, so each label lies on top.
     */
    private void drawScroll(Graphics g) {
        byte order[] = {0, 1, 4, 2, 3, 5};
        drawBlackout(g);
        // the scrolls slide in from the left; the selected one sticks out further
        for (int i = 0; i < Math.min(6, menuIndex); i++) {
            // Rows are 19 pixels apart starting 92 above the screen centre, and order maps row i
            // to its label rectangle in frameRects.
            DrawQueue.drawImage(DrawQueue.menuShadowImageId, Math.min(-8 + (menuCursor == i ? 8 : 0), -103 + 10 * (menuIndex - i)), (SCREEN_HEIGHT >> 1) - 92 + 19 * i, Graphics.TOP | Graphics.LEFT, (byte) 0, 100);
            DrawQueue.drawImageShorts(DrawQueue.menuImageId, Math.min(-8 + (menuCursor == i ? 8 : 0), -103 + 10 * (menuIndex - i)) + 27, (SCREEN_HEIGHT >> 1) - 92 + 19 * i + 4, frameRects[order[i]], Graphics.TOP | Graphics.LEFT, (byte) 0, 101);
        }
        // The counter stops at 50 (88 - 38); every scroll has long reached its resting x by then.
        if (menuIndex < (SCREEN_WIDTH >> 1) - 38) {
            menuIndex++;
        }
    }

    /**
     * In-game system menu bar centred on the screen, with left and right arrows and one label
     * picked by menuIndex through icons; keyPressed maps index 0 to resume, 1 to sound, 2 to help
     * and 3 to ending the game.
     */
    private void drawSystemMenu(Graphics g, int x, int y) {
        x += (SCREEN_WIDTH >> 1) - 45;
        y += (SCREEN_HEIGHT >> 1) - 11;
        DrawQueue.drawImage(DrawQueue.midmenuImageId, x, y, Graphics.LEFT | Graphics.TOP, (byte) 0, 2001);
        DrawQueue.addImageClip(DrawQueue.selectImageId, x + 11, y + 6, leftHeld ? 10 : 0, 0, 5, 9, Graphics.TOP | Graphics.LEFT, (byte) 0, 2001);
        DrawQueue.addImageClip(DrawQueue.selectImageId, x + 75, y + 6, rightHeld ? 15 : 5, 0, 5, 9, Graphics.TOP | Graphics.LEFT, (byte) 0, 2001);
        byte icons[] = {1, 4, 2, 6};
        DrawQueue.drawImageShorts(DrawQueue.menuImageId, x + 20, y + 5, frameRects[icons[menuIndex]], Graphics.TOP | Graphics.LEFT, (byte) 0, 2001);
    }

    /**
     * Draws at once instead of queuing, so it always ends up beneath everything queued in the same
     * frame, which is drawn later by flushSprites.
     */
    public void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(LevelMap.viewX, LevelMap.viewY, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Six lines scroll up together: their top is SCREEN_HEIGHT - 6 * menuIndex but never less than
     * 30, so frame 10 puts it at 144 and from frame 29 on it stays at 30. Lines are 20 pixels
     * apart. After 50 frames the state switches to the title.
     */
    private void drawCredits(Graphics g) {
        String[] texts = new String[]{
                "\u7ecf\u8fc7\u957f\u65f6\u95f4\u7684\u8270\u82e6",
                "\u6218\u6597,\u66f9\u64cd\u5728\u6d88\u706d\u4e86",
                "\u8463\u5353\u548c\u8881\u7ecd\u540e\u7ec8\u4e8e",
                "\u6210\u4e3a\u4e86\u6700\u6709\u52bf\u529b\u7684",
                "\u541b\u4e3b.\u4e3a\u4ee5\u540e\u7684\u9738\u4e1a",
                "\u5960\u5b9a\u4e86\u7a33\u56fa\u7684\u57fa\u7840"
        };
        if (++menuIndex <= 50) {
            g.setFont(SMALL_FONT);
            int start = Math.max(SCREEN_HEIGHT - menuIndex * 6, 30);
            for (int i = 0; i < texts.length; i++) {
                DrawQueue.drawText((byte) 4, texts[i], 88, start + i * 20, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
            }
        } else {
            setState(STATE_TITLE);
        }
    }

    /**
     * Queues the full menu background at the origin and at depth 0, beneath everything else queued
     * that frame.
     */
    public final void drawBlackout(Graphics g) {
        DrawQueue.drawImage(DrawQueue.menubgImageId, 0, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
    }

    /**
     * Shows the image for one startup screen centred on white for nine frames (menuIndex 1 to 9),
     * then calls keyPressed('0') so the screen moves on exactly as if a key had been pressed. A
     * real key press before then moves on sooner.
     */
    private void drawTransition(Graphics g, int stateId) {
        Image img = null;
        switch (stateId) {
            case STATE_SPLASH:
                img = DrawQueue.getImage(DrawQueue.monternetImageId);
                break;
            case STATE_LOGO:
                img = DrawQueue.getImage(DrawQueue.spImageId);
                break;
            case STATE_INTRO:
                img = DrawQueue.getImage(DrawQueue.cpImageId);
                break;
        }
        if (++menuIndex < 10) {
            fillBackground(g, 16777215);
            g.drawImage(img, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            keyPressed('0');
        }
    }

    /**
     * Runs every frame while the state is STATE_END; either outcome changes the state, so it saves
     * once per visit. A failed save returns to play instead of the title.
     */
    public void finishGame() {
        try {
            game.saveGame();
        } catch (Exception e) {
            setState(STATE_PLAY);
            return;
        }
        setState(STATE_TITLE);
    }

    /**
     * Per-frame dispatcher. Each state first draws its screen, some parts at once and most through
     * the queue; then the dialog overlay is queued on top when open; finally flushSprites draws
     * the queue in depth order. Only STATE_PLAY calls game.update, so the world stays frozen while
     * the system menu, status sheet or shops are drawn over the scene.
     */
    protected
    void paint(Graphics g) {
        switch (currentState) {
            case STATE_SPLASH:
            case STATE_LOGO:
            case STATE_INTRO:
                drawTransition(g, currentState);
                break;
            case STATE_MENU:
                drawBlackout(g);
                break;
            case STATE_LOADING:
                drawLoading(g);
                break;
            case STATE_TITLE:
                fillBackground(g, 0);
                drawScroll(g);
                break;
            case STATE_OPTIONS:
                game.paintScene(g, true);
                drawSystemMenu(g, LevelMap.viewX, LevelMap.viewY);
                break;
            case STATE_SOUND:
                // Translating by minus the view offset and then drawing at the view offset plus
                // screen positions keeps these panels at fixed screen positions whatever the map
                // scroll is.
                g.translate(-LevelMap.viewX, -LevelMap.viewY);
                fillBackground(g, 0);
                drawSoundMenu(g, LevelMap.viewX, LevelMap.viewY);
                break;
            case STATE_HELP:
                g.translate(-LevelMap.viewX, -LevelMap.viewY);
                fillBackground(g, 0);
                drawHelp(g);
                break;
            case STATE_ABOUT:
                fillBackground(g, 0);
                drawAbout(g);
                break;
            case STATE_PLAY:
                game.update();
                game.paintScene(g, true);
                // A pause requested by showNotify takes effect only after this frame has updated
                // and drawn once.
                if (paused) {
                    setState(STATE_PAUSED);
                }
                break;
            case STATE_PAUSED:
                // Draws the pause text at once and clears the flag, so resuming with the left soft
                // key does not pause again.
                g.setColor(16776960);
                g.drawString("\u6682\u505c", 88, 102, Graphics.TOP | Graphics.HCENTER);
                paused = false;
                break;
            case STATE_CUTSCENE:
                // Cutscene and map screens are laid out in screen coordinates, so the view offset
                // is set back to the origin first.
                LevelMap.setViewOffset(0, 0);
                drawSceneStart(g);
                break;
            case STATE_STAGE_SELECT:
                LevelMap.setViewOffset(0, 0);
                drawMap(g);
                break;
            case STATE_OPENING:
                game.paintScene(g, true);
                drawSplitTransition(g, LevelMap.viewX, LevelMap.viewY);
                break;
            case STATE_CLOSING:
                drawClosingTransition(g);
                break;
            case STATE_CREDITS:
                fillBackground(g, 0);
                drawCredits(g);
                break;
            case STATE_HERO_STATUS:
                game.paintScene(g, true);
                drawStatusInfo(g, LevelMap.viewX + 24, LevelMap.viewY + 38);
                break;
            case STATE_TASK_VIEW:
                g.translate(-LevelMap.viewX, -LevelMap.viewY);
                drawTaskPanel(g, LevelMap.viewX, LevelMap.viewY);
                break;
            case STATE_SMITHY:
                game.paintScene(g, true);
                drawEquipPanel(g, LevelMap.viewX, LevelMap.viewY);
                break;
            case STATE_BUN_SHOP:
                game.paintScene(g, true);
                drawShopPanel(g, LevelMap.viewX, LevelMap.viewY);
                break;
            // Called every frame while in this state; finishGame itself moves to another state.
            case STATE_END:
                finishGame();
                break;
        }
        // Comes after the state drawing so the dialog box is queued above the scene, at depths
        // 1002 and 1003.
        if (inDialog) {
            drawDialog(g, LevelMap.viewX, LevelMap.viewY);
            drawSpeakerIcon();
        }
        // Must run last in paint, since everything queued above is drawn only here.
        flushSprites(g);
    }

    /**
     * Loading runs one step per frame, driven by menuIndex: frame 0 only draws the bar, frames 1
     * to 3 run game.loadStep 0 to 2 before drawing, and at 4 the state switches to the opening
     * transition without drawing. The bar grows 39 pixels per step and the marker moves along with
     * it, so on step 3 the fill is 117 pixels wide.
     */
    private void drawLoading(Graphics g) {
        short parts[][] = {{0, 0, 135, 12}, {135, 0, 14, 19}};

        // loading happens in steps, one per frame
        switch (menuIndex) {
            case 1:
                game.loadStep((byte) 0);
                break;
            case 2:
                game.loadStep((byte) 1);
                break;
            case 3:
                game.loadStep((byte) 2);
                break;
            case 4:
                setState(STATE_OPENING);
                return;
        }
        g.translate(-LevelMap.viewX, -LevelMap.viewY);
        fillBackground(g, 0);
        // Fill and frame share depth 200; the depth sort never reorders equal depths, so the frame
        // queued next lies over the fill.
        DrawQueue.drawRect((byte) 1, LevelMap.viewX + (SCREEN_WIDTH >> 1) - 67 + 3, LevelMap.viewY + SCREEN_HEIGHT - 40 + 3, menuIndex * 39, 6, true, Graphics.TOP | Graphics.LEFT, 54015, 200);
        DrawQueue.drawImageShorts(DrawQueue.loadingImageId, LevelMap.viewX + (SCREEN_WIDTH >> 1) - 67, LevelMap.viewY + SCREEN_HEIGHT - 40, parts[0], Graphics.TOP | Graphics.LEFT, (byte) 0, 200);
        DrawQueue.drawImageShorts(DrawQueue.loadingImageId, LevelMap.viewX + (SCREEN_WIDTH >> 1) - 67 + 39 * menuIndex + 3, LevelMap.viewY + SCREEN_HEIGHT - 40 - 5, parts[1], Graphics.TOP | Graphics.LEFT, (byte) 0, 200);
        DrawQueue.drawText((byte) 4, "\u52a0\u8f7d\u4e2d", LevelMap.viewX + (SCREEN_WIDTH >> 1), LevelMap.viewY + (SCREEN_HEIGHT >> 1), Graphics.TOP | Graphics.HCENTER, 16777215, 200);
        menuIndex++;
    }

    /**
     * Puts an icon 15 pixels right of and 32 pixels above whoever speaks the current line. Each
     * stage's targets array has one entry per line in dialogLines for that stage: -1 shows no
     * icon, 0 is the player, 1 and 2 are the first two rows of scene.actors (x, y) and 3 is the
     * first enemy. storyStage must lie between 0 and 14, the stages with a table.
     */
    public void drawSpeakerIcon() {
        byte[] targets = null;
        int index = -1;
        // who speaks each line of the current dialog
        switch (storyStage) {
            case 0: {
                targets = new byte[]{2, 1, 2};
            }
            break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                targets = new byte[]{-1};
            }
            break;
            case 6: {
                targets = new byte[]{0, 3};
            }
            break;
            case 7:
                targets = new byte[]{3, 0, 3, 0, 3};
                break;
            case 8:
                targets = new byte[]{3, 0, 3};
                break;
            case 9:
                targets = new byte[]{3, 0};
                break;
            case 10:
                targets = new byte[]{3, 0};
                break;
            case 11:
                targets = new byte[]{3, 0};
                break;
            case 12:
                targets = new byte[]{3};
                break;
            case 13:
                targets = new byte[]{3, 0};
                break;
            case 14:
                targets = new byte[]{0, 3, 0, 3};
                break;
        }
        byte target = targets[dialogIndex];
        int px = 0, py = 0;
        switch (target) {
            case -1:
                return;
            case 0:
                px = game.player.x;
                py = game.player.y;
                break;
            case 1:
                px = game.scene.actors[0][0];
                py = game.scene.actors[0][1];
                break;
            case 2:
                px = game.scene.actors[1][0];
                py = game.scene.actors[1][1];
                break;
            case 3:
                px = game.enemies[0].x;
                py = game.enemies[0].y;
                break;
        }
        DrawQueue.addImageBytes(DrawQueue.statusIconImageId, px + 15, py - 32, spriteRects[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000);
    }

    /**
     * Starts the typewriter on a new line with nothing revealed; storyStage and dialogIndex must
     * already point at a line.
     */
    static void loadDialogLine() {
        currentLine = dialogLines[storyStage][dialogIndex];
        charStart = 0;
        charEnd = 0;
    }

    /**
     * Draws the dialog box and reveals currentLine like a typewriter, one character per frame, in
     * pages of at most 16 characters shown as two rows of eight. A requested step first either
     * moves to the next line, ends the dialog on the last line, reveals the rest of the page at
     * once, or turns the page. For a 20-character line: characters 0 to 15 appear over 16 frames,
     * a press turns the page so characters 16 to 19 appear, and a further press moves on.
     */
    public void drawDialog(Graphics g, int x, int y) {
        if (typeRequested) {
            typeRequested = false;
            int size = currentLine.length();
            // The whole line is shown, so a press goes to the next line, or ends the dialog when
            // this was the last line of the stage.
            if (charEnd >= size) {
                if (dialogIndex >= dialogLines[storyStage].length - 1) {
                    endDialog();
                    return;
                } else {
                    dialogIndex++;
                    loadDialogLine();
                }
            } else if (charEnd < charStart + 16) {
                charEnd = Math.min(charStart + 16, size);
            } else {
                // The page is full, so the next page starts empty where this one ended.
                charStart = charEnd;
            }
        }
        drawPanelBackground(g, x, y + SCREEN_HEIGHT - 45);
        // up to 16 characters per page, 8 per row
        int start = charStart;
        int row = 0;
        int line;
        // A do-while draws at least one row, even right after a reset when no character is shown
        // yet; rows are 18 pixels apart.
        do {
            line = Math.min(start + 8, charEnd);
            DrawQueue.drawText((byte) 4, currentLine.substring(start, line), x + 20, y + SCREEN_HEIGHT - 40 + 18 * row, Graphics.TOP | Graphics.LEFT, 0, 1003);
            start = line;
            row++;
        } while (line < charEnd);
        // Typing stops at the end of the page or the end of the line, whichever comes first, and
        // waits for a press.
        if (charEnd < Math.min(charStart + 16, currentLine.length())) {
            charEnd++;
        }
    }

    /**
     * Closes the dialog according to the stage that was running: stage 0 sets scene 0 and starts
     * the closing transition, stage 1 opens the bun shop, stage 2 the smithy, and stages 3 to 14
     * only hide the overlay and leave the state as it was.
     */
    public void endDialog() {
        switch (storyStage) {
            case 0: {
                inDialog = false;
                setState(STATE_CLOSING);
                game.sceneId = 0;
            }
            break;
            case 1: {
                inDialog = false;
                setState(STATE_BUN_SHOP);
            }
            break;
            case 2: {
                inDialog = false;
                setState(STATE_SMITHY);
            }
            break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                inDialog = false;
            }
            break;
        }
    }

    /**
     * Black bars grow in from all four edges, 4 pixels per frame from the sides and 5 from top and
     * bottom, for 24 frames; by frame 23 each side bar is 92 wide, together more than the
     * 176-pixel width. Afterwards a scene id of -1 leads to the credits, a dead player is revived
     * at full health at the first place, and any other case loads the scene.
     */
    private void drawClosingTransition(Graphics g) {
        LevelMap.setViewOffset(0, 0);
        if (menuIndex < 24) {
            DrawQueue.drawRect((byte) 1, LevelMap.viewX, LevelMap.viewY, menuIndex << 2, SCREEN_HEIGHT, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            DrawQueue.drawRect((byte) 1, LevelMap.viewX + SCREEN_WIDTH - (menuIndex << 2), LevelMap.viewY, menuIndex << 2, SCREEN_HEIGHT, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            DrawQueue.drawRect((byte) 1, LevelMap.viewX, LevelMap.viewY, SCREEN_WIDTH, 5 * menuIndex, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            DrawQueue.drawRect((byte) 1, LevelMap.viewX, LevelMap.viewY + SCREEN_HEIGHT - 5 * menuIndex, SCREEN_WIDTH, 5 * menuIndex, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            menuIndex++;
        } else {
            if (game.sceneId == -1) {
                setState(STATE_CREDITS);
            } else if (game.player.hp <= 0) {
                // defeated: restart at the first place with full health
                game.sceneId = 0;
                setState(STATE_LOADING);
                game.player.x = 397;
                game.player.y = 40;
                game.player.hp = game.player.maxHp;
                mapIndex = 0;
            } else {
                setState(STATE_LOADING);
            }
        }
    }

    /**
     * Reverse of the closing transition: at frame 0 the side bars are 92 wide and the top and
     * bottom bars 115 high, and both shrink until frame 23, where they are 0. Then enterScene
     * picks the next state from the scene id.
     */
    private void drawSplitTransition(Graphics g, int x, int y) {
        if (menuIndex < 24) {
            DrawQueue.drawRect((byte) 1, LevelMap.viewX, LevelMap.viewY, (SCREEN_WIDTH >> 1) - ((menuIndex - 1) << 2), SCREEN_HEIGHT + 16, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            DrawQueue.drawRect((byte) 1, LevelMap.viewX + (SCREEN_WIDTH >> 1) + ((menuIndex - 1) << 2), LevelMap.viewY, (SCREEN_WIDTH >> 1) - ((menuIndex - 1) << 2), SCREEN_HEIGHT + 16, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            DrawQueue.drawRect((byte) 1, LevelMap.viewX, LevelMap.viewY, SCREEN_WIDTH, 5 * (23 - menuIndex), true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            DrawQueue.drawRect((byte) 1, LevelMap.viewX, LevelMap.viewY + SCREEN_HEIGHT - 5 * (23 - menuIndex), SCREEN_WIDTH, 5 * (23 - menuIndex), true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            menuIndex++;
        } else {
            enterScene();
        }
    }

    /**
     * Scene ids below 100 are playable scenes, 100 is the stage map, and ids above 100 start a
     * cutscene whose dialog number is the id minus 110, so the new-game scene 110 starts dialog 0.
     */
    public void enterScene() {
        if (game.sceneId < 100) {
            setState(STATE_PLAY);
        } else if (game.sceneId == 100) {
            setState(STATE_STAGE_SELECT);
        } else {
            setState(STATE_CUTSCENE);
            game.startDialog(game.sceneId - 110);
        }
    }

    /**
     * Title, then aboutLines centred 18 pixels apart from y 25, with the back label in the
     * bottom-left corner.
     */
    private void drawAbout(Graphics g) {
        DrawQueue.drawText((byte) 4, "\u5173      \u4e8e", SCREEN_WIDTH >> 1, 5, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
        g.setFont(SMALL_FONT);
        for (int i = 0; i < aboutLines.length; i++) {
            DrawQueue.drawText((byte) 4, aboutLines[i], SCREEN_WIDTH >> 1, 25 + i * 18, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
        }
        DrawQueue.drawText((byte) 4, "\u8fd4\u56de", 1 + LevelMap.viewX, SCREEN_HEIGHT - 1 + LevelMap.viewY, Graphics.BOTTOM | Graphics.LEFT, 15790335, 1);
    }

    private void drawHelp(Graphics g) {
        int PER_PAGE = 6;
        helpPageCount = (helpLines.length - 1) / PER_PAGE + 1;
        // Wraps an out-of-range page back in, so -1 becomes the last page (3) and 4 becomes page
        // 0.
        if (menuIndex >= helpPageCount || menuIndex < 0) {
            menuIndex = (menuIndex + helpPageCount) % helpPageCount;
        }
        int first = menuIndex * PER_PAGE;
        DrawQueue.drawText((byte) 4, "\u6e38\u620f\u5e2e\u52a9", 89 + LevelMap.viewX, 30 + LevelMap.viewY, Graphics.TOP | Graphics.HCENTER, 15790335, 111);
        for (int i = 0; i < PER_PAGE && first + i < helpLines.length; i++) {
            DrawQueue.drawText((byte) 4, helpLines[first + i], LevelMap.viewX + (SCREEN_WIDTH >> 1), 55 + i * (18 + 2) + LevelMap.viewY, Graphics.TOP | Graphics.HCENTER, 15790335, 111);
        }
        if (menuIndex != 0) {
            DrawQueue.drawText((byte) 4, "<<", 87 + LevelMap.viewX, 174 + LevelMap.viewY, Graphics.TOP | Graphics.RIGHT, 15790335, 111);
        }
        if (menuIndex != helpPageCount - 1) {
            DrawQueue.drawText((byte) 4, ">>", 89 + LevelMap.viewX, 174 + LevelMap.viewY, Graphics.TOP | Graphics.LEFT, 15790335, 111);
        }
        DrawQueue.drawText((byte) 4, "\u8fd4\u56de", 1 + LevelMap.viewX, SCREEN_HEIGHT - 1 + LevelMap.viewY, Graphics.BOTTOM | Graphics.LEFT, 15790335, 111);
    }

    /**
     * Saves the key in lastKey, then acts according to currentState; drawTransition also calls
     * this with '0' to move on from the startup screens. During dialog, keys only request the next
     * typewriter step.
     */
    public
    void keyPressed(int keyCode) {
        lastKey = keyCode;
        if (inDialog) {
            switch (lastKey) {
                case KEY_FIRE:
                case KEY_5: {
                    typeRequested = true;
                }
                break;
            }
            return;
        }
        switch (currentState) {
            // Each startup screen frees its image once it is left; the title starts music track 0.
            case STATE_SPLASH:
                DrawQueue.clearImage(DrawQueue.monternetImageId);
                setState(STATE_LOGO);
                break;
            case STATE_LOGO:
                DrawQueue.clearImage(DrawQueue.spImageId);
                setState(STATE_TITLE);
                MusicPlayer.play(0);
                break;
            case STATE_TITLE:
                // ignore keys until the scrolls have slid in
                if (menuIndex < 16) {
                    return;
                }
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE: {
                        // Option 0 starts a new game: it frees the title images, resets the player
                        // and sets scene 110, so loading and then the opening transition run
                        // dialog 0 through enterScene. Option 1 loads the saved game and goes
                        // through the same loading path; options 2 to 4 open the sound, help and
                        // about screens, and option 5 stops the music and exits.
                        switch (menuCursor) {
                            case 0: {
                                DrawQueue.clearImage(DrawQueue.menubgImageId);
                                DrawQueue.clearImage(DrawQueue.menuShadowImageId);
                                game.player.init();
                                game.sceneId = (byte) 110;
                                setState(STATE_LOADING);
                            }
                            break;
                            case 1: {
                                game.loadGame();
                                setState(STATE_LOADING);
                            }
                            break;
                            case 2: {
                                setState(STATE_SOUND);
                            }
                            break;
                            case 3: {
                                setState(STATE_HELP);
                            }
                            break;
                            case 4: {
                                setState(STATE_ABOUT);
                            }
                            break;
                            case 5:
                                MusicPlayer.stopAll();
                                GameMIDlet.exitGame();
                                break;
                        }
                    }
                    break;
                    case KEY_DOWN:
                    case KEY_8: {
                        // Cursor wraps from 5 to 0 and from 0 to 5, matching the six scrolls.
                        menuCursor = (byte) (menuCursor + 1 > 5 ? 0 : menuCursor + 1);
                    }
                    break;
                    case KEY_UP:
                    case KEY_2: {
                        menuCursor = (byte) (menuCursor - 1 < 0 ? 5 : menuCursor - 1);
                    }
                    break;
                }
                break;
            // System menu: confirm acts on menuIndex (0 resume, 1 sound, 2 help, 3 end the game,
            // which saves through finishGame), the left soft key resumes, and left or right cycle
            // through the four options with wrap-around while lighting the matching arrow.
            case STATE_OPTIONS: {
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE: {
                        switch (menuIndex) {
                            case 0: {
                                setState(STATE_PLAY);
                            }
                            break;
                            case 1: {
                                setState(STATE_SOUND);
                            }
                            break;
                            case 2: {
                                setState(STATE_HELP);
                            }
                            break;
                            case 3: {
                                setState(STATE_END);
                                LevelMap.setViewOffset(0, 0);
                            }
                            break;
                        }
                    }
                    break;
                    case KEY_SOFT_LEFT: {
                        setState(STATE_PLAY);
                    }
                    break;
                    case KEY_LEFT: {
                        leftHeld = true;
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 3;
                        }
                    }
                    break;
                    case KEY_RIGHT: {
                        rightHeld = true;
                        if (menuIndex < 3) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }
                    break;
                }
            }
            break;
            case STATE_SOUND:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE: {
                        // Confirming either option returns to the opening state; index 1 only
                        // stops the music, while index 0 stops it and restarts track 0, so the
                        // music never plays twice.
                        if (menuIndex == 1) {
                            MusicPlayer.stopAll();
                        } else {
                            MusicPlayer.stopAll();
                            MusicPlayer.play(0);
                        }
                        setState(previousState);
                    }
                    break;
                    case KEY_SOFT_LEFT:
                        setState(previousState);
                        break;
                    case KEY_DOWN:
                        menuIndex = 1;
                        break;
                    case KEY_UP:
                        menuIndex = 0;
                        break;
                }
                break;
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_SOFT_LEFT: {
                        menuIndex = 0;
                        setState(previousState);
                    }
                    break;
                    // Help paging stops at the first and last page here instead of wrapping.
                    case KEY_RIGHT: {
                        if (menuIndex < helpPageCount - 1) {
                            menuIndex++;
                        }
                    }
                    break;
                    case KEY_LEFT: {
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                    }
                    break;
                }
                break;
            case STATE_ABOUT:
                switch (keyCode) {
                    case KEY_SOFT_LEFT: {
                        setState(previousState);
                    }
                    break;
                }
                break;
            case STATE_PLAY: {
                // Every key reaches the game first, including the soft keys that then open the
                // system menu or the status sheet.
                game.playerAction(keyCode);
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_OPTIONS);
                        break;
                    case KEY_SOFT_LEFT: {
                        setState(STATE_HERO_STATUS);
                    }
                    break;
                }
            }
            break;
            case STATE_PAUSED: {
                switch (keyCode) {
                    case KEY_SOFT_LEFT: {
                        setState(STATE_PLAY);
                    }
                    break;
                }
            }
            break;
            // Any key closes the task view.
            case STATE_TASK_VIEW: {
                setState(STATE_PLAY);
            }
            break;
            // Confirm buys the item under the cursor only if gold covers its price, then returns
            // to play whether or not it bought. A weapon purchase jumps straight to the target
            // level, which can skip levels at the branch points, while armor goes up one level.
            case STATE_SMITHY: {
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE: {
                        switch (menuIndex) {
                            case 0: {
                                if (game.player.gold >= game.swordPrices[nextItemA]) {
                                    game.player.gold -= game.swordPrices[nextItemA];
                                    game.player.weaponLevel = nextItemA;
                                }
                            }
                            break;
                            case 1: {
                                if (game.player.gold >= game.swordPrices[nextItemB]) {
                                    game.player.gold -= game.swordPrices[nextItemB];
                                    game.player.weaponLevel = nextItemB;
                                }
                            }
                            break;
                            case 2:
                                if (game.player.gold >= game.armorPrices[game.player.armorLevel + 1]) {
                                    game.player.gold -= game.armorPrices[game.player.armorLevel + 1];
                                    game.player.armorLevel++;
                                }
                                break;
                        }
                        setState(STATE_PLAY);
                    }
                    break;
                    case KEY_SOFT_LEFT: {
                        setState(STATE_PLAY);
                    }
                    break;
                    case KEY_UP:
                        // Moving up skips the empty second weapon row when there is no branch,
                        // landing on row 0, or on row 2 when the weapon is maxed.
                        menuIndex = (byte) Math.max(--menuIndex, 0);
                        if (nextItemB == 0 && menuIndex == 1) {
                            menuIndex = 0;
                            if (game.player.weaponLevel >= 9) {
                                menuIndex = 2;
                            }
                        }
                        break;
                    case KEY_DOWN: {
                        // Moving down past an empty second weapon row lands on the armor row, or
                        // on row 0 when the armor is maxed; for example, with no branch, row 0
                        // goes to 1 and then to 2.
                        menuIndex = (byte) Math.min(++menuIndex, 2);
                        if (nextItemB == 0 && menuIndex == 1) {
                            menuIndex = 2;
                            if (game.player.armorLevel >= 6) {
                                menuIndex = 0;
                            }
                        }
                    }
                    break;
                }
            }
            break;
            case STATE_HERO_STATUS: {
                switch (keyCode) {
                    case KEY_SOFT_LEFT: {
                        setState(STATE_PLAY);
                    }
                    break;
                }
            }
            break;
            case STATE_BUN_SHOP: {
                switch (keyCode) {
                    case KEY_SOFT_RIGHT: {
                        setState(STATE_PLAY);
                        // Pays 50 per bun only when gold covers the whole amount; the count goes
                        // back to 0 either way, so an order that cannot be paid is dropped.
                        if (game.player.gold >= potionCount * 50) {
                            game.player.gold -= potionCount * 50;
                            game.potions += potionCount;
                        }
                        potionCount = 0;
                    }
                    break;
                    case KEY_RIGHT: {
                        // Caps the order so held potions plus the order never exceed 9; holding 6
                        // allows at most 3.
                        potionCount = (byte) Math.min(++potionCount, 9 - game.potions);
                        rightHeld = true;
                    }
                    break;
                    case KEY_LEFT: {
                        potionCount = (byte) Math.max(--potionCount, 0);
                        leftHeld = true;
                    }
                    break;
                    case KEY_SOFT_LEFT: {
                        setState(STATE_PLAY);
                        potionCount = 0;
                    }
                    break;
                }
            }
            break;
            case STATE_STAGE_SELECT: {
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // The map place picks scene mapIndex * 10 and a start position for it, so
                        // place 3 starts scene 30 at (556, 631); the closing transition then loads
                        // that scene.
                        game.sceneId = (byte) (mapIndex * 10);
                        switch (game.sceneId) {
                            case 0: {
                                game.player.x = 397;
                                game.player.y = 40;
                            }
                            break;
                            case 10: {
                                game.player.x = 15;
                                game.player.y = 540;
                            }
                            break;
                            case 20: {
                                game.player.x = 329;
                                game.player.y = 285;
                            }
                            break;
                            case 30: {
                                game.player.x = 556;
                                game.player.y = 631;
                            }
                            break;
                            case 40: {
                                game.player.x = 21;
                                game.player.y = 565;
                            }
                            break;
                            case 50: {
                                game.player.x = 20;
                                game.player.y = 694;
                            }
                            break;
                            case 60: {
                                game.player.x = 409;
                                game.player.y = 72;
                            }
                            break;
                        }
                        setState(STATE_CLOSING);
                    }
                    break;
                    // neighbour tables: skip one place further if the direct neighbour is still locked
                    case KEY_RIGHT: {
                        // A place counts as unlocked when its index is at most game.progress. For
                        // example, moving left from place 4 with progress 4 finds place 5 locked
                        // and goes on to left[5], place 0; when the skip target is locked too, the
                        // cursor stays put.
                        byte[] right = {6, 2, 0, 2, 4, 4, 6};
                        if (right[mapIndex] <= game.progress) {
                            mapIndex = right[mapIndex];
                        } else if (right[right[mapIndex]] <= game.progress) {
                            mapIndex = right[right[mapIndex]];
                        }
                    }
                    break;
                    case KEY_LEFT: {
                        byte[] left = {2, 1, 1, 3, 5, 0, 0};
                        if (left[mapIndex] <= game.progress) {
                            mapIndex = left[mapIndex];
                        } else if (left[left[mapIndex]] <= game.progress) {
                            mapIndex = left[left[mapIndex]];
                        }
                    }
                    break;
                    case KEY_DOWN: {
                        byte[] down = {6, 1, 1, 2, 5, 0, 6};
                        if (down[mapIndex] <= game.progress) {
                            mapIndex = down[mapIndex];
                        } else if (down[down[mapIndex]] <= game.progress) {
                            mapIndex = down[down[mapIndex]];
                        }
                    }
                    break;
                    case KEY_UP: {
                        byte[] up = {5, 2, 3, 3, 4, 4, 0};
                        if (up[mapIndex] <= game.progress) {
                            mapIndex = up[mapIndex];
                        } else if (up[up[mapIndex]] <= game.progress) {
                            mapIndex = up[up[mapIndex]];
                        }
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Any release clears both arrow highlights, and in play it also stops the player's movement.
     */
    public
    void keyReleased(int keyCode) {
        leftHeld = false;
        rightHeld = false;
        if (currentState == STATE_PLAY) {
            game.stopPlayer();
        }
    }

    /**
     * Cutscene backdrop: black fill, the interlude image centred, then the scene's actors drawn
     * over it.
     */
    public void drawSceneStart(Graphics g) {
        fillBackground(g, 0);
        DrawQueue.drawImage(DrawQueue.interludeImageId, (SCREEN_WIDTH >> 1), (SCREEN_HEIGHT >> 1), Graphics.VCENTER | Graphics.HCENTER, (byte) 0, 1);
        game.scene.drawActors(g, game.scene.actors);
    }

    /**
     * Depth 1002 keeps the frame just under the dialog text, which drawDialog queues at 1003.
     */
    public void drawPanelBackground(Graphics g, int x, int y) {
        DrawQueue.drawImage(DrawQueue.frameImageId, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 1002);
    }

    /**
     * Entries are drawn in sorted order, and resetting queueTail empties the queue so the next
     * frame starts fresh.
     */
    private void flushSprites(Graphics g) {
        sortSprites();
        for (int i = 0; i < DrawQueue.queueTail; i++) {
            DrawQueue.drawEntry(g, DrawQueue.orderQueue[i]);
        }
        DrawQueue.queueTail = 0;
    }

    // insertion sort of the queued entries by depth
    private void sortSprites() {
        // Sorts the entry ids in orderQueue by their depthValue, lowest first, so deeper numbers
        // are drawn later and appear on top. An entry moves only when its depth is strictly
        // smaller than the one before it, so entries of equal depth keep the order they were
        // queued in; depths 5, 2, 5 become 2, 5, 5.
        int index = 0;
        for (int i = 1; i < DrawQueue.queueTail; i++) {
            if (DrawQueue.depthValue[DrawQueue.orderQueue[i]] < DrawQueue.depthValue[DrawQueue.orderQueue[i - 1]]) {
                index = DrawQueue.orderQueue[i];
                int j = i - 1;
                do {
                    DrawQueue.orderQueue[j + 1] = DrawQueue.orderQueue[j];
                } while (--j >= 0 && DrawQueue.depthValue[index] < DrawQueue.depthValue[DrawQueue.orderQueue[j]]);
                DrawQueue.orderQueue[j + 1] = index;
            }
        }
    }

    /**
     * Coming back while paused resumes play with the paused flag set, so one play frame runs and
     * then the pause screen shows until the left soft key is pressed.
     */
    public void showNotify() {
        if (currentState == STATE_PAUSED) {
            setState(STATE_PLAY);
            paused = true;
            repaint();
        }
    }

    /**
     * Only play is paused when the canvas is hidden; every other state keeps its place.
     */
    public void hideNotify() {
        if (currentState == STATE_PLAY) {
            setState(STATE_PAUSED);
        }
    }

}
