/**
 * Holds the fixed ids and data that GameCanvas reads: state ids for its state machine, the logical
 * key ids its key handlers produce, and the menu, help and closing strings, image names and screen
 * size its paint methods use.
 */
public final class GameConstants {

    // State machine
    public static final byte noChange = -1;
    /**
     * State ids are switch cases in GameCanvas; noChange (-1) differs from each of them, so tick
     * results equal to it mean stay.
     */
    public static final byte stateLogo = 0;
    public static final byte stateLoading = 1;
    public static final byte stateMenu = 3;
    public static final byte stateGame = 4;
    public static final byte stateHelp = 5;
    public static final byte stateSound = 6;
    public static final byte stateExitConfirm = 7;
    public static final byte stateExit = 8;

    // GameStage sub-states
    public static final byte stageFadeIn = 40;
    public static final byte stagePlay = 41;
    public static final byte keyStar = 42;
    public static final byte stageFadeOut = 43;
    public static final byte stageGameOver = 44;
    public static final byte stageEnd = 45;

    /**
     * Direction ids equal the keypad digits the help text pairs with each direction: 2, 4, 6 and
     * 8.
     */
    public static final int keyUp = 2;
    public static final int keyLeft = 4;
    public static final int keyRight = 6;
    public static final int keyDown = 8;
    public static final int keyConfirm = 10;

    public static final int keyBack = 3;    // 右软键
    public static final int keySelect = 5;
    public static final int keyShoot = 7;
    public static final int keyJump = 12;

    public static final int actionZero = 0;
    public static final int actionNone = 0;

    public static final byte optionOff = 0;
    public static final byte optionOn = 1;
    public static final byte optionOther = 2;

    // Logo images list
    public static final String[] logoImages = new String[]{
            "Logo2",
            "Logo3"
    };

    /**
     * Twenty kind numbers, the same count as spriteNames and maxSprites.
     */
    public static final short[] spriteKinds = new short[]{
            0, 1, 2, 3, 4, 20, 22, 23, 24, 50, 51, 52, 60, 61, 63, 70, 73, 80, 81, 82
    };

    public static final String[] spriteNames = new String[]{
            "hero",
            "worm",
            "beetle",
            "bee",
            "gras",
            "a",
            "c",
            "d",
            "e",
            "g",
            "t",
            "s",
            "j",
            "k",
            "m",
            "r",
            "o",
            "i",
            "u",
            "v",
    };

    public static final String[] actionNames = new String[]{
            "none",
            "move",
            "shot",
            "jump",
            "moveback",
    };

    public static final byte firstIndex = 0;
    public static final byte secondIndex = 1;
    public static final byte thirdIndex = 2;
    public static final byte fourthIndex = 3;
    public static final byte fifthIndex = 4;

    public static final int maxSprites = 20;
    public static final int maxFrames = 20;

    /**
     * menuItems has menuCount + 1 entries: indices 0 to 3 match selections 1 to 4, and index 4 is
     * the first row of the in-game menu.
     */
    public static final int menuCount = 4;
    public static final String[] menuItems = new String[]{
            "开始游戏",
            "帮助信息",
            "系统设置",
            "退出游戏",
            "返回游戏"
    };

    public static final String[] creditLines = new String[]{
            "感谢您使用了",
            "示例游戏工作室"
    };

    /**
     * Eight titles, one per help page; helpLines holds four lines for each, 32 in all, and
     * handleHelpInput wraps its page index modulo 8.
     */
    public static final String[] helpTitles = new String[]{
            "游戏背景",
            "游戏背景",
            "游戏操作",
            "游戏操作",
            "游戏操作",
            "版权所有",
            "版权所有",
            "内容提供"
    };

    public static final String[] helpLines = new String[]{
            "特种兵米勒得到一",
            "份重要的机密情报",
            "，急需送回盟军司",
            "令部，为了顺利返",
            "回盟军司令部，米",
            "勒踏上征程，为盟",
            "军的胜利必须突破",
            "德军重重防守。  ",

            "上/2键 向上",
            "下/8键 向下",
            "左/4键 向左",
            "右/6键 向右",
            "右软键 返回",
            "左软键 确定/菜单",
            "7键    开火/停火",
            "*键    跳跃",
            "0键    必杀技",
            "",
            "",
            "",
            "示例网络",
            "公司 ",
            "精彩游戏 尽在",
            "掌中",
            "客服电话:",
            "010-00000000",
            "service@demo",
            "game.example",
            "内容提供：",
            "示例游戏",
            "工作室",
            ""
    };

    // Level/stage names
    public static final String[] levelNames = new String[]{
            "lv1",
            "lv2",
            "lv3"
    };

    // Screen size
    public static final int screenWidth = 128;
    /**
     * Paint code assumes this 128 by 128 screen, for example the soft-key label drawn with its
     * bottom at y 126.
     */
    public static final int screenHeight = 128;

    /**
     * Scale for loading progress: advanceLoad computes a value out of this, which paintLoading
     * also uses as the bar's width in pixels.
     */
    public static final byte maxValue = 100;
    public static final byte loadSteps = 5;
    public static final int defaultDelay = 1;
}
