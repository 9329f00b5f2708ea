/*
 * Runs a 128x128 crossroads game in which a traffic officer releases waiting cars with direction
 * keys on odd levels and points out violators on even levels. A thread from startGameLoop calls
 * run() about ten times a second to advance frameCounter, keep the tunes looping and force a
 * repaint. paint() then both draws and advances the current state. keyPressed switches states and
 * fills pressedLanes, alertLane and the tutorial counters. The shared arrays cars, sideCars,
 * safetyCar and pedestrian feed the spawn, move, collision and draw helpers; they and the sprite
 * table exist only after the press-any-key screen, and the record store keeps just the level.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

    /**
     * Extends the Nokia FullCanvas, so the soft keys reach keyPressed as -6 (left) and -7 (right).
     * Implements Runnable so this object is also the body of the loop thread.
     */
    class StreetAngelCanvas extends FullCanvas implements Runnable {
        /**
         * Owning MIDlet, used here only to call quit from the main menu and the in-game menu.
         */
        private final gameMIDlet midlet;
        /**
         * Loop ownership token. run() keeps going only while this names the running thread, so
         * stopGameLoop ends the loop after its current frame by setting it to null. volatile makes
         * that write visible to the loop thread.
         */
        private volatile Thread gameThread;
        private RecordStore recordStore;
        /**
         * Plain system fonts shared by all screens: small for almost all text, large for the
         * level-clear banner.
         */
        private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        private static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        private static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        /**
         * Fixed logical screen size; full-screen fills and clip resets use these values rather
         * than querying the canvas.
         */
        private static final int screenWidth = 128;
        private static final int screenHeight = 128;
        private Image[] sprites;
        private Image[] splashImages;
        private byte scrollSpeed = 10;
        private Image[] titleImages;
        /**
         * State codes read by run, paint and keyPressed. Startup goes -4 (load splash images),
         * then -3, -2 and -1 (one image each, ten ticks apiece), then 0 (loading bar), 16 (press
         * any key) and 20 (main menu). 56 and 57 are the live traffic and violator games, 58 and
         * 59 their tutorials, and 86 and 87 the story pages that lead into those tutorials.
         */
        private static final byte statePaused = -17;
        private static final byte stateSplashLoad = -4;
        private static final byte stateSplashCmcc = -3;
        private static final byte stateSplashMbox = -2;
        private static final byte stateSplashSplg = -1;
        private static final byte stateLoading = 0;
        private static final byte stateReserved5 = 5;
        private static final byte stateLevelStart = 10;
        private static final byte stateReserved15 = 15;
        private static final byte statePressAnyKey = 16;
        private static final byte stateMenu = 20;
        private static final byte stateReserved25 = 25;
        private static final byte stateReserved28 = 28;
        private static final byte stateHelp = 31;
        private static final byte stateSound = 34;
        private static final byte stateAbout = 37;
        private static final byte stateReserved40 = 40;
        private static final byte stateReserved55 = 55;
        private static final byte stateTrafficPlay = 56;
        private static final byte stateViolatorPlay = 57;
        private static final byte stateTrafficTutorial = 58;
        private static final byte stateViolatorTutorial = 59;
        private static final byte stateLevelClear = 70;
        private static final byte stateReserved75 = 75;
        private static final byte stateGameMenu = 80;
        private static final byte stateGameLost = 85;
        private static final byte stateTrafficIntro = 86;
        private static final byte stateViolatorIntro = 87;
        private static final byte stateSaveConfirm = 88;
        /**
         * Rows of the in-game menu (state 80); its cursor wraps over 0 to 3 only.
         */
        private static final byte optionResume = 0;
        private static final byte optionHelp = 1;
        private static final byte optionMenu = 2;
        private static final byte optionSave = 3;
        private static final byte optionQuit = 4;
        private static final byte optionReserved = 5;
        /**
         * Direction codes, also used as lane and signal indices. The car in cars[lane] enters from
         * side lane (0 top, 1 right, 2 bottom, 3 left) and heads (lane + 2) % 4. laneStates[d] is
         * the signal for traffic heading d.
         */
        private static final byte dirUp = 0;
        private static final byte dirRight = 1;
        private static final byte dirDown = 2;
        private static final byte dirLeft = 3;
        private static final byte dirNone = 4;
        /**
         * One generator shared by every random helper; its values are masked to non-negative
         * before any modulo.
         */
        private static final Random random = new Random();
        /**
         * Graphics of the paint call in progress, kept so the draw helpers need no parameter. It
         * is only meaningful while paint runs. Helpers narrow its clip to show one sprite frame
         * and then widen it to the full screen again.
         */
        private Graphics graphics;
        /**
         * Nokia extension of the same Graphics, used to draw 180-degree rotated copies of the road
         * markings and signal heads.
         */
        private DirectGraphics directGraphics;
        /**
         * Highlighted row of the in-game menu, 0 to 3.
         */
        private byte menuCursor;
        /**
         * Highlighted row of the main menu, 0 to 5; reset to 0 on most returns to the main menu.
         */
        private byte mainCursor;
        /**
         * Starts at -5 so hideNotify ignores visibility changes until the constructor has switched
         * to the first splash state.
         */
        private byte state = -5;
        /**
         * State to go back to when the right soft key is pressed on the pause screen.
         */
        private byte stateBeforePause;
        /**
         * Ticks spent on the splash images, advanced by run. The loading screen then reuses it as
         * the progress bar width, growing 4 per paint from 30 until it reaches 95.
         */
        private int splashTimer;
        /**
         * Decorative moving lines for the loading backdrop, four of each kind. Each holds x, y, an
         * active flag and a length. Both arrays are dropped when the title screen is left.
         */
        private int[][] verticalStreaks = new int[4][4];
        private int[][] horizontalStreaks = new int[4][4];
        private boolean upHeld;
        private boolean downHeld;
        private boolean leftHeld;
        private boolean rightHeld;
        private boolean flagSpare;
        /**
         * Game clock in ticks of about 100 ms. Light changes, feedback phases, the one-second
         * timer step every 10 ticks and animations are all measured as differences against it;
         * startLevel resets it to 0.
         */
        private int frameCounter;
        /**
         * Tick of the last light change or tutorial event. A light change becomes due once
         * frameCounter - lastEventFrame reaches lightInterval, and the new codes apply waveDelay
         * ticks after that.
         */
        private int lastEventFrame;
        /**
         * Reference tick for the level timer, so timeLeft drops on ticks where frameCounter -
         * lastTimerFrame is a multiple of 10.
         */
        private int lastTimerFrame;
        private int auxCounter;
        /**
         * Tick at which the current feedback phase (phase 1) started; drawWarningOverlay ends that
         * phase 12 ticks later.
         */
        private int phaseStartFrame;
        /**
         * Tick of the officer's latest gesture; drawPlayer times its three animation stages from
         * here.
         */
        private int playerMoveFrame;
        /**
         * Tick at which the safety-car alarm started. The countdown steps every 10 ticks from it.
         * On levels 5 and 7 both clocks hold for the first 30 ticks while a notice is shown.
         */
        private int timerStartFrame;
        private static final int TICK_LIMIT = 20;
        /**
         * Ticks a stopped car may wait under a signal that lets it go before the player is
         * penalised. startLevel sets 25, 18 or 10 depending on chapter and level.
         */
        private int waitLimit = 30;
        /**
         * Main menu rows; the index of each row is the mainCursor value handled in keyPressed.
         */
        private String[] menuItems = {"从头开始", "读取进度", "查看帮助", "游戏选项", "关于我们", "退出游戏"};
        /**
         * 1 when sound is on, 0 when off. It is flipped as 1 - soundOn and used directly as a
         * factor when the highlight is positioned.
         */
        private byte soundOn = 1;
        /**
         * Current level from 1 upward. Odd levels are the signal-directing game (state 56) and
         * even ones the violator-spotting game (state 57). It is the only value saved to the
         * record store.
         */
        private int level;
        /**
         * Derived as level / 12 + 1 in startLevel; it selects timer length, traffic density and
         * difficulty.
         */
        private byte chapter;
        private byte stageMarker;
        /**
         * Story text for the two intro screens, paged by drawWrappedText using pageIndex.
         */
        private String[] storyPages = {"第一关为了熟练操作请记住系统给你的操作提示。注意，有时候在游戏中会出现特殊情况，当红绿灯都熄灭了，交通警脚下的灯闪烁的时候表示有特殊情况发生。不要慌张，你所要做的就是让警车、救护车等这些优先行驶的车辆先行通过。当你错误操作的时候,左上方的槽会记录,到槽满将扣除你的右上方一个信誉度,信誉度用完游戏结束!左下方的时间倒数为零就是你过关的讯号。", "这一关你所要做的就是抓住违章者,用你日常的交通常识来判断违章吧！    操作方法:发现违章按5键,在跳出的窗口选择违章者出现的路口即可。    注意:没有违章或者判断违章失误,左上方的槽会记录你的失误,到槽满将扣除你的右上方一个信誉度,信誉度用完游戏结束!左下方的时间倒数为零就是你过关的讯号。", "这一关你所要做的就是抓住违章者,用你日常的交通常识来判断违章吧！操作方法: 发现违章按5键,在跳出的窗口选择违章者出现的路口即可。注意:没有违章或者判断违章失误,左上方的槽会记录你的失误,到槽满将扣除你的右上方一个信誉度,信誉度用完游戏结束!左下方的时间倒数为零就是你过关的讯号。"};
        /**
         * Page shown on an intro screen; 5 advances it and drawWrappedText clamps it to the last
         * page.
         */
        private byte pageIndex;
        /**
         * Officer's top-left corner, fixed at 57,57. The feedback mark and the foot light are
         * placed relative to it.
         */
        private int playerX;
        private int playerY;
        /**
         * Column of the officer sprite sheet (14 px per pose) shown after the first five ticks of
         * a gesture: 1 for straight, 2 or 3 for turns, 4 from startCarAnimation.
         */
        private int slideStep;
        /**
         * Row of the officer sprite sheet (17 px per facing), set to the direction of the gesture.
         */
        private int playerFrame;
        /**
         * True while a gesture animation plays; drawPlayer clears it once more than 20 ticks have
         * passed since playerMoveFrame.
         */
        private boolean playerMoving;
        /**
         * Duration of the last loop pass, recorded by run.
         */
        private long frameTimeMs;
        private static final byte STATE_DURATION = 30;
        /**
         * Seconds left to get the safety cars through: 30, or 35 in fire mode. Reaching 0 costs 10
         * strike points.
         */
        private int countdownSeconds;
        /**
         * Set when 5 is pressed with no violation on screen, so the feedback phase leaves out the
         * violation label.
         */
        private boolean falseCall;
        /**
         * After a wrong input, lets drawQueueSlots blink the pressed keys during the feedback
         * phase.
         */
        private boolean showHint;
        /**
         * X position of the scrolling hint on the intro screens; reset to the right edge whenever
         * an intro opens.
         */
        private int scrollX;
        /**
         * Save-dialog choice: 0 is yes, 1 is no. The dialog opens on no.
         */
        private byte confirmChoice;
        /**
         * Entry lane of every fire-mode safety car. The fire is drawn on the opposite side, (lane
         * + 2) % 4, and pressing that direction fails the alarm.
         */
        private byte fireSafetyLane;
        /**
         * True on odd levels from 7. The alarm then sends two safety cars down one lane, marks
         * each arrival, and blocks spawning into the burning road.
         */
        private boolean fireMode;
        /**
         * One flag per lane and safety-car kind (8 or 10) that reached the scene in fire mode;
         * drawCarSigns draws a parked icon for each set flag.
         */
        private byte[] clearedFlags = new byte[8];
        /**
         * Tick at which the fire-mode safety cars ran out; the alarm ends 50 ticks later.
         */
        private int lastSafetyCarFrame;
        /**
         * On even levels from 12, violations are held back until spawnedCars reaches carGoIndex, a
         * random count drawn again after each feedback phase.
         */
        private int spawnedCars;
        private int carGoIndex;
        /**
         * Index into the tutorial prompts. In the violator tutorial, even steps from 2 accompany a
         * violation and the odd step after it asks for the side. So 5 moves step 2 to 3, a right
         * side moves 3 to 4, and a wrong one goes back to 2.
         */
        private byte tutorialStep;
        /**
         * Set after a correct tutorial answer so the tutorial light advances once the delay has
         * passed; cleared when that advance happens.
         */
        private boolean pendingTutorialAdvance;
        /**
         * Traffic tutorial prompts, indexed by tutorialStep 0 to 3.
         */
        private String[] trafficTutorialTexts = {"左下是按键显示,#键取消输入，左键跳过", "对面绿灯直行，按目的方向键后再5键按确定", "对面转弯灯，根据转弯轨迹方向两次按键再确定", "对面转弯灯，转弯轨迹应该是右－>下，依次按键"};
        /**
         * Violator tutorial prompts, indexed by tutorialStep 0 to 9.
         */
        private String[] violatorTutorialTexts = {"找出画面中的违章车辆或者是行人", "发现错误时按5键指示，再按发生错误的初始方向键", "注意应该直行车辆转弯，5键调出菜单", "违章车辆来自左边，按左键指出", "注意有行人闯红灯", "行人来自右边，按右键指出", "注意自行车违章载人", "自行车来自左边，按左键指出", "注意车辆违章转弯", "违章车辆来自左边，按左键指出"};
        /**
         * Violation type expected at each tutorial question, indexed by (tutorialStep - 2) / 2.
         * Steps 2 and 3 use entry 0, steps 4 and 5 entry 1, and so on.
         */
        private byte[] tutorialAnswers = {0, 2, 3, 0};
        /**
         * True while a safety-car alarm runs on an odd level. It hides the signals, drives the
         * countdown and collision checks, and changes how 5 and the direction keys are judged.
         */
        private boolean alarmActive;
        /**
         * Lane the current safety car enters from.
         */
        private byte safetyLane;
        /**
         * Vehicle kind used for the safety car: 6 to 10 normally, alternating 8 and 10 in fire
         * mode.
         */
        private byte safetyKind;
        private byte lastActionType;
        /**
         * Safety cars still to come. nextSafetyCar decrements it first, so 1 means a single car,
         * and negative values end the alarm. In fire mode the alarm waits at -1 for 50 ticks
         * before ending.
         */
        private byte safetyCarsLeft;
        /**
         * timeLeft value at which the alarm starts. It is random between 20 and timeLeft - 30 from
         * level 5; otherwise it is -37, which the timer never reaches.
         */
        private int alarmTime;
        /**
         * True while an even-level violation is on screen and has not yet been judged.
         */
        private boolean alertActive;
        private int reservedCounter;
        /**
         * Side the current violator entered from; the correct answer is the direction key with
         * this value.
         */
        private byte alertLane;
        /**
         * True after 5 was pressed on a violation. It freezes movement and the clock until a
         * direction key picks the side.
         */
        private boolean pickingLane;
        /**
         * Kind of violation. 0 is a car taking a path its signal does not give. 1 is a side
         * vehicle going straight while its car turns. 2 is a pedestrian walking against code 4. 3
         * is a side vehicle of kind 14.
         */
        private byte alertType;
        /**
         * Percent chance that a candidate becomes a violation: 45, 65 or 75 by chapter.
         */
        private int alertChance;
        /**
         * Spawn attempts happen on ticks that are multiples of this value (8 or 10).
         */
        private int periodFrames;
        /**
         * Upper bound on lanes occupied by a car or side vehicle; spawnCar adds nothing beyond it.
         */
        private byte maxCarsPerWave;
        private long lastTimeMs;
        /**
         * Shown beside the medal icon; startLevel sets it to level - 1.
         */
        private int medalCount;
        /**
         * Lives for the current level. startLevel sets 2, and the game is lost at 0.
         */
        private byte livesLeft;
        private static final byte initialLives = 2;
        /**
         * Minimum ticks between light changes, set per chapter by startLevel and to 70 for the
         * tutorials.
         */
        private int lightInterval;
        /**
         * True between the moment a light change is decided and the moment the new codes apply,
         * waveDelay ticks later. Meanwhile drawLights shows a transition icon in highlighted
         * headings.
         */
        private boolean waitingForWave;
        private int waveDelay = 10;
        /**
         * Current signal code per heading. 2 is straight, and 0, 5, 1 and 6 turn the car to head
         * left, right, up and down. 3 and 4 never release a car.
         */
        private byte[] laneStates = new byte[4];
        /**
         * 1 where the coming change conflicts with the current code according to
         * isCrossingConflict, so the transition icon is shown there.
         */
        private byte[] laneHighlights = new byte[4];
        /**
         * Up to two queued direction presses, -1 when a slot is empty. One press means straight
         * on; two mean a turn from the first heading to the second.
         */
        private byte[] pressedLanes;
        /**
         * The single pedestrian: x, y, kind (1 to 3, 0 for none) and walking direction.
         */
        private int[] pedestrian;
        private static final byte laneNone = 4;
        /**
         * Verdict on the last judged input. It selects the feedback mark and decides whether cars
         * are cleared when phase 1 ends.
         */
        private boolean answerRight;
        /**
         * 0 while play runs; 1 during the feedback phase of about 12 ticks after any judged input
         * or failure.
         */
        private byte phase;
        /**
         * Strike points, 0 to 10; addStrikes trades each 11 of them for a life.
         */
        private byte strikes;
        /**
         * Six tutorial rows of four codes; the violator tutorial cycles only the first four.
         */
        private int[][] tutorialLightSequences = {{4, 2, 4, 4}, {4, 1, 4, 4}, {4, 6, 4, 4}, {4, 2, 4, 4}, {4, 1, 4, 4}, {4, 6, 4, 4}};
        /**
         * Signal rows of four codes, one per heading, in blocks of six. Odd levels cycle block
         * (level % 12 - 1) / 2, so level 5 uses rows 12 to 17. Even levels cycle rows 48 to 53, or
         * 54 to 59 when level % 4 == 0.
         */
        private int[][] lightSequences = {{4, 4, 2, 4}, {2, 4, 4, 4}, {4, 4, 4, 2}, {4, 2, 4, 4}, {4, 4, 5, 4}, {0, 4, 4, 4}, {4, 4, 4, 6}, {4, 1, 4, 4}, {4, 4, 0, 4}, {5, 4, 4, 4}, {4, 4, 4, 1}, {4, 6, 4, 4}, {4, 4, 2, 4}, {4, 4, 5, 4}, {4, 4, 0, 4}, {4, 2, 4, 4}, {4, 1, 4, 4}, {4, 6, 4, 4}, {2, 4, 4, 4}, {0, 4, 4, 4}, {5, 4, 4, 4}, {4, 4, 4, 2}, {4, 4, 4, 6}, {4, 4, 4, 1}, {2, 4, 2, 4}, {0, 4, 5, 4}, {5, 4, 0, 4}, {4, 2, 4, 2}, {4, 1, 4, 6}, {4, 6, 4, 1}, {0, 4, 5, 4}, {2, 4, 2, 4}, {5, 4, 0, 4}, {4, 1, 4, 6}, {4, 2, 4, 2}, {4, 1, 4, 6}, {0, 4, 2, 4}, {2, 4, 5, 4}, {5, 1, 0, 6}, {4, 2, 4, 6}, {4, 1, 4, 2}, {0, 6, 5, 1}, {4, 4, 2, 6}, {2, 1, 4, 4}, {5, 4, 0, 4}, {4, 6, 4, 1}, {4, 2, 5, 4}, {0, 4, 4, 2}, {2, 4, 2, 4}, {0, 4, 5, 4}, {5, 4, 0, 4}, {4, 2, 4, 2}, {4, 1, 4, 6}, {4, 6, 4, 1}, {0, 4, 5, 4}, {2, 4, 2, 4}, {5, 4, 0, 4}, {4, 1, 4, 6}, {4, 2, 4, 2}, {4, 6, 4, 1}};
        private static final byte laneCodeSix = 6;
        private static final byte laneCodeFour = 4;
        private static final byte laneCodeThree = 3;
        /**
         * Row of the active table that is in use or will be applied next.
         */
        private byte lightIndex;
        /**
         * Level seconds remaining; reaching 0 clears the level.
         */
        private int timeLeft;
        // per lane: x, y, kind, heading, move mode, stop-line flag, draw layer, wait ticks
        private int[][] cars;
        /**
         * Safety car, laid out like a cars row up to the draw layer. Entry 5 becomes 1 once it may
         * drive instead of waiting behind its lane's car.
         */
        private int[] safetyCar;
        /**
         * Smaller vehicle riding beside each lane's car, kind 11 to 15, laid out like cars but
         * without the wait counter.
         */
        private int[][] sideCars;
        private static final int screenExtent = 128;
        private static final int screenSide = 128;
        private int reservedValue;
        /**
         * 1 when help was opened from the in-game menu, so leaving help returns there instead of
         * to the main menu.
         */
        private int helpFromGame;
        /**
         * Help page shown; drawTextPage clamps it to the text.
         */
        private byte pageScroll = 0;
        private String gameTitle = "马路天使";
        private String controlsHelp = "游戏所用按键： 上下左右或2846键控制方向  5键是确定键  左软件键是信息键右软键是暂停键 #键取消先前输入赶快在游戏第一第二关里学习一下按键操作吧!记住所有的操作顺序,这是关键!加油,交通警同志!人民全靠你了!";
        /**
         * Byte tunes handed to the Sound objects below.
         */
        byte[] gameOverTune = {2, 74, 58, 64, 4, 0, 55, 34, 78, 5, -32, 78, 5, -32, -125, -116, 56, -61, -112, 57, 3, -112, 57, 4, -110, -127, 104, 18, -127, 104, 32, -37, 13, -79, 37, 88, -125, 104, 55, 3, 112, 54, -128, 0};
        byte[] ambientTune = {2, 74, 58, 64, 4, 0, 85, 28, -125, 12, 48, -61, -116, 56, -60, -109, 97, 52, 32, -36, 14, 64, -61, 12, 48, -29, 14, 49, 36, -40, 77, -88, 49, 3, -112, 73, 56, 32, -45, 13, 49, 36, -104, 73, -123, 88, 85, 4, 96, 74, 8, 52, -61, 76, 73, 38, 18, 97, 86, 21, 72, 0};
        byte[] loadingTune = {2, 74, 58, 64, 4, 0, -119, 28, -125, 80, 53, 4, -109, 98, 13, 49, 36, -40, 86, 5, 96, 86, 5, 80, 66, 8, 46, -60, -110, 98, 11, -64, -68, 18, 73, -124, -56, -125, 80, 53, 4, -109, 98, 13, 49, 36, -40, 86, 5, 96, 78, 4, -32, -125, -112, 57, 4, -110, 98, 11, -79, 36, -96, 74, 8, 47, 2, -16, 73, 38, 19, 66, 13, 33, 36, -48, -125, 72, 73, 54, 32, -45, 18, 77, -120, 52, -112, 0};
        byte[] alertTune = {2, 74, 58, 64, 4, 0, 51, 34, 78, 8, 57, 4, -110, -126, 13, -75, 37, 32, 70, 4, -32, -125, -115, 73, 88, 18, -127, 72, 17, 105, 120, 23, -127, 118, 23, -127, 120, 23, 64, 0};
        byte[] violatorTune = {2, 74, 58, 64, 4, 0, 67, 30, -125, -120, 73, 118, 32, -30, 18, 101, 40, 56, -124, -105, 98, 14, 33, 38, 82, -125, 72, 73, 86, 32, -46, 18, 93, 40, 52, -124, -107, 98, 13, 33, 37, -46, 0};
        byte[] levelClearTune = {2, 74, 58, 64, 4, 0, 39, 32, -125, -116, 48, -61, -116, 48, -60, -109, -127, 54, 19, -127, 52, 21, 97, 22, 19, 98, 14, 37, 36, -48, 76, -128, 0};
        /**
         * One Sound per tune. run restarts the looping ones whenever getState() returns 1, and
         * stopAllSounds halts them.
         */
        private Sound loadingSound = new Sound(loadingTune, 1);
        private Sound ambientSound = new Sound(ambientTune, 1);
        private Sound gameOverSound = new Sound(gameOverTune, 1);
        private Sound alertSound = new Sound(alertTune, 1);
        private Sound violatorSound = new Sound(violatorTune, 1);
        private Sound levelClearSound = new Sound(levelClearTune, 1);
        private int reservedTicks;
        /**
         * Loop index of the inner scan in checkCollisions.
         */
        private int scanIndex;
        private int reservedIndex;

        /**
         * Starts the splash sequence and gives every tune gain 255. No image is loaded here; that
         * happens on the first paint in state -4.
         */
        public StreetAngelCanvas(gameMIDlet midlet) {
            this.midlet = midlet;
            splashImages = new Image[4];
            state = stateSplashLoad;
            ambientSound.setGain(255);
            loadingSound.setGain(255);
            violatorSound.setGain(255);
            alertSound.setGain(255);
            gameOverSound.setGain(255);
            levelClearSound.setGain(255);
        }

        /**
         * Starts a fresh loop thread. Any earlier thread stops at its next check, because
         * gameThread no longer names it.
         */
        public final void startGameLoop() {
            gameThread = new Thread(this);
            gameThread.start();
        }

        /**
         * Ends the loop after its current frame; a wait already in progress still runs to its
         * timeout.
         */
        public final void stopGameLoop() {
            gameThread = null;
        }

        public final void run() {
            // Target frame period of 100 ms, so the game ticks about ten times a second.
            int waitMs = 100;
            try {
                while (gameThread == Thread.currentThread()) {
                    long startMs = System.currentTimeMillis();
                    // Only the three splash states count here; paint switches images when it sees
                    // 10, 20 and 30.
                    if (state == stateSplashCmcc || state == stateSplashMbox || state == stateSplashSplg) {
                        splashTimer++;
                    }
                    if (state != stateMenu && state != stateAbout && state != stateHelp && state == stateSound) {

                    }
                    // The clock stands still on the menu, help, pause and save screens, and on
                    // even levels while a side is being picked. Timers and animations therefore
                    // resume where they stopped.
                    if (state != stateGameMenu && state != stateHelp && state != statePaused && state != stateSaveConfirm) {
                        try {
                            if (level % 2 != 0 || !pickingLane) {
                                frameCounter++;
                            }
                        } catch (Exception e) {
                            frameCounter = 0;
                        }
                    }
                    // Each pass restarts the tune matching the state with play(0) whenever it
                    // reports state 1. During an alarm the traffic state switches to the alert
                    // tune.
                    if (soundOn == 1) {
                        if (state == stateTrafficPlay) {
                            if (!alarmActive) {
                                if (ambientSound.getState() == 1) {
                                    ambientSound.play(0);
                                }
                            } else if (alertSound.getState() == 1) {
                                alertSound.play(0);
                            }
                        } else if (state == stateViolatorPlay) {
                            if (violatorSound.getState() == 1) {
                                violatorSound.play(0);
                            }
                        } else if (state == stateGameLost && gameOverSound.getState() == 1) {
                            gameOverSound.play(0);
                        }
                    }
                    // Level start is the one state advanced here rather than in paint. startLevel
                    // runs once, then odd levels go to 56 and even ones to 57.
                    switch (state) {
                        case stateLevelStart:
                            startLevel();
                            if (level % 2 == 0) {
                                state = stateViolatorPlay;
                                break;
                            }
                            state = stateTrafficPlay;
                            break;
                        default:
                            break;
                    }
                    // repaint followed by serviceRepaints makes paint run during this pass, so
                    // each loop pass is one game step.
                    repaint();
                    serviceRepaints();
                    long elapsed = System.currentTimeMillis() - startMs;
                    frameTimeMs = elapsed;
                    // Sleeps for the rest of the 100 ms; a frame that took longer is followed by
                    // the next one at once.
                    if (waitMs > elapsed) {
                        synchronized (this) {
                            this.wait(waitMs - elapsed);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during the wait, ends the loop silently.
                return;
            }
        }

        /**
         * Called by the system when the canvas is hidden, and by keyPressed for the right soft key
         * during play. It remembers the state, switches to the pause screen and silences the
         * tunes. Calls while already paused keep the first saved state.
         */
        protected final void hideNotify() {
            if (state != -5 && state != statePaused) {
                stateBeforePause = state;
                state = statePaused;
                stopAllSounds();
            }
        }

        /**
         * Renders one state per call and, for play states, also runs one simulation step. The
         * order of helper calls below therefore decides both layering and the order of game
         * updates.
         */
        protected final void paint(Graphics graphics) {
            this.graphics = graphics;
            // Every frame starts from a full-screen clip; helpers narrow it to show single sprite
            // frames and widen it again afterwards.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            switch (state) {
                case statePaused:
                    graphics.setColor(18);
                    graphics.setFont(smallFont);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 255, 255);
                    drawOutlinedString(graphics, "游戏暂停中，按右", 60, 40, 20, 255, 255, 0, 0, 0, 0);
                    drawOutlinedString(graphics, "软键返回……", 60, 70, 20, 255, 255, 0, 0, 0, 0);
                    break;
                // Loads the four startup images in one frame, then moves on to the first splash.
                case stateSplashLoad:
                    splashImages[0] = loadImage("cmcc");
                    splashImages[1] = loadImage("mbox");
                    splashImages[2] = loadImage("splg");
                    splashImages[3] = loadImage("sflogo");
                    state = stateSplashCmcc;
                    break;
                case stateSplashCmcc:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImages[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    // run advances splashTimer by one per tick, so exact comparisons at 10, 20 and
                    // 30 hold each image for ten ticks.
                    if (splashTimer == 10) {
                        state = stateSplashMbox;
                        break;
                    }
                    break;
                case stateSplashMbox:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImages[1], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    if (splashTimer == 20) {
                        state = stateSplashSplg;
                        break;
                    }
                    break;
                case stateSplashSplg:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImages[2], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    if (splashTimer == 30) {
                        state = stateLoading;
                        break;
                    }
                    break;
                case stateLoading:
                    drawRoadBackground(graphics);
                    graphics.drawImage(splashImages[3], 64, 30, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(141, 203, 85);
                    graphics.setFont(smallFont);
                    graphics.drawString("载入中...", 64, 94, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawRect(16, 112, 95, 4);
                    graphics.setColor(255, 246, 0);
                    // The bar width is splashTimer itself. It continues from 30 after the splashes
                    // and grows 4 per frame, so the bar fills in about 17 frames.
                    graphics.fillRect(16, 112, splashTimer, 4);
                    splashTimer += 4;
                    if (splashTimer >= 95) {
                        // Splash images are dropped and collected before the title images load, so
                        // only one set is held in memory.
                        splashImages = null;
                        System.gc();
                        Thread.yield();
                        titleImages = new Image[4];
                        loadTitleImages();
                        state = statePressAnyKey;
                        break;
                    }
                    break;
                case statePressAnyKey:
                    // Tiles the 16-pixel-wide border image along a 6-pixel strip at the top and
                    // another at y 44. The second copy is drawn 6 px higher so its lower rows
                    // show.
                    for (int idx = 0; idx < screenWidth; idx += 16) {
                        graphics.setClip(idx, 0, 16, 6);
                        graphics.drawImage(titleImages[1], idx, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(idx, 44, 16, 6);
                        graphics.drawImage(titleImages[1], idx, 38, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 6, screenWidth, 38);
                    graphics.drawImage(titleImages[2], 17, 14, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(titleImages[0], 0, 50, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(titleImages[3], 10, 40, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0, 0, 0);
                    // The prompt is hidden on one tick in ten, which makes it blink briefly.
                    if (frameCounter % 10 != 0) {
                        graphics.setFont(smallFont);
                        graphics.drawString("按任意键继续", 30, 114, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    break;
                case stateMenu:
                    graphics.setColor(140, 140, 140);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    graphics.setColor(0);
                    graphics.drawRect(1, 1, 126, 126);
                    for (int idx = 0; idx < menuItems.length; idx++) {
                        // Rows are 16 px apart from y 10; the selected row is then redrawn in
                        // white over its black copy.
                        graphics.drawString(menuItems[idx], 64, 10 + (idx << 4), Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(menuItems[mainCursor], 64, 10 + (mainCursor << 4), Graphics.TOP | Graphics.HCENTER);
                    break;
                case stateHelp:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 255, 255);
                    drawTextPage(graphics, gameTitle, controlsHelp);
                    break;
                case stateSound:
                    graphics.setColor(0, 174, 9);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 255);
                    // soundOn 1 places the box at y 35, behind the on row; 0 moves it 40 px down,
                    // behind the off row.
                    graphics.fillRect(30, 35 + 40 * (1 - soundOn), 65, 25);
                    drawOutlinedString(graphics, "声音开启", 64, 40, 1, 0, 0, 0, 255, 255, 255);
                    drawOutlinedString(graphics, "声音关闭", 64, 80, 1, 0, 0, 0, 255, 255, 255);
                    break;
                case stateAbout:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    drawOutlinedString(graphics, "版本：1.0.0", 5, 10, 0, 255, 0, 0, 255, 255, 0);
                    drawOutlinedString(graphics, "详情请访问：", 5, 25, 0, 255, 0, 0, 255, 255, 0);
                    drawOutlinedString(graphics, "www.studio.example", 5, 40, 0, 255, 0, 0, 255, 255, 0);
                    drawOutlinedString(graphics, "客户服务：", 5, 55, 0, 255, 0, 0, 255, 255, 0);
                    drawOutlinedString(graphics, "致电：010-00000000", 5, 70, 0, 255, 0, 0, 255, 255, 0);
                    drawOutlinedString(graphics, "或：cs@studio.example", 5, 85, 0, 255, 0, 0, 255, 255, 0);
                    drawOutlinedString(graphics, "©GAMESTUDIO 2004", 5, 100, 0, 255, 0, 0, 255, 255, 0);
                    break;
                // One traffic tick. Background, cars, feedback mark, signals, strikes, timer and
                // queued keys are drawn in that order; then spawning, light changes, the timer and
                // the alarm advance.
                case stateTrafficPlay:
                    drawBackground();
                    updateAllCars();
                    // During an alarm this overlay is not drawn, so a phase 1 started then lasts
                    // until the alarm ends.
                    if (phase == 1 && !alarmActive) {
                        drawWarningOverlay();
                    }
                    drawLights();
                    drawPenalties();
                    drawTimer();
                    drawQueueSlots();
                    // New cars are tried every periodFrames ticks, but not during a feedback phase
                    // outside an alarm.
                    if (frameCounter % periodFrames == 0 && (phase == 0 || alarmActive)) {
                        spawnCar();
                    }
                    // A light change is due. It only goes ahead when no car is waiting or short of
                    // its stop line under a code other than 4, and no pedestrian is out.
                    if (!waitingForWave && frameCounter - lastEventFrame >= lightInterval) {
                        int clear = 1;
                        for (int idx = cars.length - 1; idx >= 0; idx--) {
                            if (cars[idx][2] != 0 && (cars[idx][4] == 1 || cars[idx][5] == 0) && laneStates[(idx + 2) % 4] != 4) {
                                clear = 0;
                                break;
                            }
                        }
                        if (pedestrian[2] != 0) {
                            clear = 0;
                        }
                        if (clear != 0) {
                            lastEventFrame = frameCounter;
                            waitingForWave = true;
                            advanceLightPhase();
                        } else if (lastEventFrame - 8 >= 0) {
                            lastEventFrame -= 8;
                        }
                    }
                    // The codes chosen by advanceLightPhase apply waveDelay ticks after the change
                    // was decided.
                    if (waitingForWave && frameCounter - lastEventFrame >= waveDelay) {
                        waitingForWave = false;
                        rollLightSignals();
                    }
                    drawHud();
                    // The level timer drops every 10 ticks, about once a second. On levels 5 and 7
                    // it holds during the first 30 ticks of an alarm while the notice shows.
                    if ((frameCounter - lastTimerFrame) % 10 == 0 && (level != 5 && level != 7 || !alarmActive || frameCounter - timerStartFrame >= 30)) {
                        timeLeft--;
                    }
                    if (livesLeft <= 0) {
                        state = stateGameLost;
                        strikes = 0;
                    }
                    // When the timer runs out the level is cleared, and the clear tune plays once
                    // with play(1).
                    if (timeLeft <= 0) {
                        state = stateLevelClear;
                        if (soundOn == 1) {
                            levelClearSound.play(1);
                        }
                    }
                    // The alarm starts on the tick at which timeLeft equals alarmTime.
                    // nextSafetyCar picks the first safety car's lane and kind before the
                    // countdown starts.
                    if (!alarmActive && timeLeft == alarmTime) {
                        nextSafetyCar();
                        if (fireMode) {
                            countdownSeconds = 35;
                        } else {
                            countdownSeconds = 30;
                        }
                        timerStartFrame = frameCounter;
                        alarmActive = true;
                    }
                    // While the alarm lasts: countdown, collision check, fire-mode markers, the
                    // countdown box, and on levels 5 and 7 a notice during the first 30 ticks.
                    if (alarmActive) {
                        tickCountdown();
                        // Any collision fails the alarm at once. Every car is removed, inputs are
                        // cleared and 10 strike points are charged.
                        if (checkCollisions()) {
                            answerRight = false;
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            clearCarOutcomes();
                            for (int idx = cars.length - 1; idx >= 0; idx--) {
                                cars[idx][2] = 0;
                            }
                            clearCarInputs();
                            alarmActive = false;
                            addStrikes(10);
                            stopAllSounds();
                        }
                        if (fireMode) {
                            for (int idx = clearedFlags.length - 1; idx >= 0; idx--) {
                                if (clearedFlags[idx] != 0) {
                                    drawCarSigns(idx);
                                }
                            }
                            // Fire mode ends 50 ticks after the last safety car arrived, when
                            // nextSafetyCar takes the count from -1 to -2.
                            if (safetyCarsLeft == -1 && frameCounter - lastSafetyCarFrame >= 50) {
                                nextSafetyCar();
                            }
                        }
                        if (alarmActive && fireMode) {
                            drawFire((safetyLane + 2) % 4);
                        }
                        drawCountdown();
                        // The notice panel is drawn only while countdownSeconds stays above 7 on
                        // level 5, or above 18 on level 7.
                        if (level == 5 && frameCounter - timerStartFrame < 30) {
                            int rowY = 23;
                            int colX = 14;
                            logDebug("timeRemainSave=" + countdownSeconds);
                            if (countdownSeconds > 7) {
                                drawPanel(colX - 4, rowY - 12, 108, 44);
                                drawWrappedText(graphics, colX, rowY - 6, 106, 40, Graphics.TOP | Graphics.LEFT, "安全车出现,限定时间确保路面通畅,不能相撞", 0, smallFont, 0, 0, 0);
                                break;
                            }
                        } else if (level == 7 && frameCounter - timerStartFrame < 30) {
                            int rowY = 23;
                            int colX = 14;
                            if (countdownSeconds > 18) {
                                drawPanel(colX - 4, rowY - 12, 108, 44);
                                drawWrappedText(graphics, colX, rowY - 6, 106, 40, Graphics.TOP | Graphics.LEFT, "火灾出现，限定时间保持路面通畅，火灾方向不得行驶", 0, smallFont, 0, 0, 0);
                                break;
                            }
                        }
                    }
                    break;
                // One violator tick. Cars move only in phase 0; otherwise just the officer is
                // drawn, and not even that on even levels while a side is being picked.
                case stateViolatorPlay:
                    drawBackground();
                    if (phase == 0) {
                        updateAllCars();
                    } else if (level % 2 != 0 || !pickingLane) {
                        drawPlayer();
                    }
                    if (phase == 1) {
                        drawWarningOverlay();
                    }
                    drawLights();
                    drawPenalties();
                    drawTimer();
                    if (frameCounter % periodFrames == 0 && phase == 0) {
                        spawnCar();
                    }
                    // New violations are sought every tick, except while a pedestrian violation is
                    // live with its pedestrian still on screen.
                    if (pedestrian[2] == 0 || !alertActive || alertType != 2) {
                        updateAlerts();
                    }
                    if (!waitingForWave && frameCounter - lastEventFrame >= lightInterval) {
                        int clear = 1;
                        for (int idx = cars.length - 1; idx >= 0; idx--) {
                            // Here only a car that is not stopped (mode other than 1) under a code
                            // other than 4 blocks the change; updateAlerts releases stopped cars
                            // on its own.
                            if (cars[idx][2] != 0 && cars[idx][4] != 1 && laneStates[(idx + 2) % 4] != 4) {
                                clear = 0;
                                break;
                            }
                        }
                        if (pedestrian[2] != 0) {
                            clear = 0;
                        }
                        if (clear != 0) {
                            lastEventFrame = frameCounter;
                            waitingForWave = true;
                            advanceLightStage();
                        } else if (lastEventFrame - 15 >= 0) {
                            lastEventFrame -= 15;
                        }
                    }
                    if (waitingForWave && frameCounter - lastEventFrame >= waveDelay) {
                        waitingForWave = false;
                        rollLightSignals();
                    }
                    drawHud();
                    // The black choice box covers the crossing while a side is being picked.
                    if (pickingLane) {
                        drawIntersectionBox();
                    }
                    // The timer is frozen while a side is being picked, matching the halted
                    // frameCounter.
                    if (!pickingLane && (frameCounter - lastTimerFrame) % 10 == 0) {
                        timeLeft--;
                    }
                    if (livesLeft <= 0) {
                        strikes = 0;
                        state = stateGameLost;
                    }
                    if (timeLeft <= 0) {
                        state = stateLevelClear;
                        if (soundOn == 1) {
                            levelClearSound.play(1);
                        }
                    }
                    break;
                // Traffic tutorial. One car at a time comes from the left lane, updateTurnWarning
                // shows key hints, and the light only advances after a right answer.
                case stateTrafficTutorial: {
                    drawBackground();
                    updateAllCars();
                    if (phase == 1 && !alarmActive) {
                        drawWarningOverlay();
                    }
                    drawLights();
                    drawQueueSlots();
                    // Step 0 is an intro prompt with no traffic; spawning starts at step 1.
                    if (phase == 0 && tutorialStep > 0) {
                        spawnCar();
                    }
                    updateTurnWarning();
                    // A right answer sets pendingTutorialAdvance. 20 ticks later the next tutorial
                    // row is chosen, and waveDelay ticks after that it is applied.
                    if (tutorialStep > 0 && !waitingForWave && pendingTutorialAdvance && frameCounter - lastEventFrame >= 20) {
                        lastEventFrame = frameCounter;
                        waitingForWave = true;
                        advanceTutorialLight();
                        pendingTutorialAdvance = false;
                    }
                    if (waitingForWave && frameCounter - lastEventFrame >= waveDelay && !pendingTutorialAdvance) {
                        waitingForWave = false;
                        rollLightSignals();
                    }
                    // The intro prompt moves on to step 1 after 30 ticks.
                    if (tutorialStep == 0 && frameCounter - lastEventFrame >= 30) {
                        tutorialStep++;
                    }
                    int rowY = 23;
                    int colX = 14;
                    // The prompt panel appears only while the left-lane car waits at its line, or
                    // during the intro.
                    if (cars[3][4] != 1 && tutorialStep != 0) {
                        break;
                    }
                    drawPanel(colX - 4, rowY - 12, 108, 44);
                    drawWrappedText(graphics, colX, rowY - 6, 106, 40, Graphics.TOP | Graphics.LEFT, trafficTutorialTexts[tutorialStep], 0, smallFont, 0, 0, 0);
                    break;
                }
                // Violator tutorial: scripted violations come from the left lane, each with the
                // prompt for its step.
                case stateViolatorTutorial:
                    drawBackground();
                    if (phase == 0) {
                        updateAllCars();
                    } else if (level % 2 != 0 || !pickingLane) {
                        drawPlayer();
                    }
                    if (phase == 1) {
                        drawWarningOverlay();
                    }
                    drawLights();
                    // Cars spawn from step 2 and not while a light advance is pending.
                    if (phase == 0 && tutorialStep > 1 && !pendingTutorialAdvance) {
                        spawnCar();
                    }
                    if (pickingLane) {
                        drawIntersectionBox();
                    }
                    // Shows the prompt while the violation type expected at this step is live in
                    // phase 0, and always during the two intro steps.
                    if (alertActive && phase == 0 && alertType == tutorialAnswers[(tutorialStep - 2) / 2] || tutorialStep <= 1) {
                        int rowY = 12;
                        int colX = 14;
                        drawPanel(colX - 4, rowY - 12, 108, 44);
                        drawWrappedText(this.graphics, colX, rowY - 6, 106, 40, Graphics.TOP | Graphics.LEFT, violatorTutorialTexts[tutorialStep], 0, smallFont, 0, 0, 0);
                    }
                    // Releases waiting cars by tutorial rules, scripting a turn on a straight
                    // light as the violation.
                    updateExtraAlerts();
                    if (tutorialStep > 1 && !waitingForWave && frameCounter - lastEventFrame >= 30 && pendingTutorialAdvance) {
                        lastEventFrame = frameCounter;
                        waitingForWave = true;
                        advanceTutorialLight();
                        pendingTutorialAdvance = false;
                    }
                    // Applies the new row and spawns at once, so the next scenario starts without
                    // waiting for the spawn period.
                    if (waitingForWave && frameCounter - lastEventFrame >= waveDelay && !pendingTutorialAdvance && tutorialStep > 1) {
                        waitingForWave = false;
                        rollLightSignals();
                        spawnCar();
                        logDebug("nono");
                    }
                    // Each of the two intro steps lasts 30 ticks.
                    if (tutorialStep == 0 && frameCounter - lastEventFrame >= 30) {
                        tutorialStep++;
                        lastEventFrame = frameCounter;
                    } else if (tutorialStep == 1 && frameCounter - lastEventFrame >= 30) {
                        tutorialStep++;
                    }
                    // At step 4, the pedestrian lesson, the lights are rolled again on every idle
                    // tick, which gives rollLightSignals repeated chances to send out the
                    // pedestrian.
                    if (!waitingForWave && !alertActive && tutorialStep == 4 && pedestrian[2] == 0 && phase == 0 && !pendingTutorialAdvance) {
                        rollLightSignals();
                    }
                    break;
                case stateLevelClear:
                    graphics.setColor(57, 60, 123);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 246, 0);
                    graphics.setFont(largeFont);
                    // Shows the finished level number; any key moves on from here.
                    graphics.drawString("第" + level + "关通过", 24, 64, Graphics.TOP | Graphics.LEFT);
                    break;
                case stateGameMenu:
                    graphics.setColor(140, 140, 140);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    graphics.setColor(0);
                    graphics.drawRect(1, 1, 126, 126);
                    graphics.drawString("返回游戏", 64, 20, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("查看帮助", 64, 40, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("返回菜单", 64, 60, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("存储游戏", 64, 80, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 255, 255);
                    // Redraws the selected row in white over its black copy.
                    switch (menuCursor) {
                        case optionResume:
                            graphics.drawString("返回游戏", 64, 20, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case optionHelp:
                            graphics.drawString("查看帮助", 64, 40, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case optionMenu:
                            graphics.drawString("返回菜单", 64, 60, Graphics.TOP | Graphics.HCENTER);
                            break;
                        case optionSave:
                            graphics.drawString("存储游戏", 64, 80, Graphics.TOP | Graphics.HCENTER);
                            break;
                        default:
                            break;
                    }
                    break;
                // Redraws the crossing without vehicles, with flames on all four sides, under the
                // loss message.
                case stateGameLost:
                    drawBackground();
                    drawPlayer();
                    drawLights();
                    if (phase == 1 && !alarmActive) {
                        drawWarningOverlay();
                    }
                    drawAllFires();
                    graphics.setFont(smallFont);
                    drawOutlinedString(graphics, "游戏失败", 60, 40, 20, 255, 0, 0, 0, 0, 0);
                    break;
                // Story page for the traffic game. 5 turns pages and the left soft key skips
                // straight to the tutorial.
                case stateTrafficIntro:
                    drawPanel(0, 0, 124, 124);
                    drawWrappedText(this.graphics, 9, 21, 110, 75, Graphics.TOP | Graphics.LEFT, storyPages[0], pageIndex, smallFont, 0, 0, 0);
                    drawScroller("左键跳过,5键翻页", 113);
                    break;
                case stateViolatorIntro:
                    drawPanel(0, 0, 124, 124);
                    drawWrappedText(this.graphics, 9, 21, 110, 75, Graphics.TOP | Graphics.LEFT, storyPages[1], pageIndex, smallFont, 0, 0, 0);
                    drawScroller("左键跳过,5键翻页", 113);
                    break;
                case stateSaveConfirm:
                    graphics.setColor(140, 140, 140);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    graphics.setColor(0);
                    graphics.drawRect(1, 1, 126, 126);
                    // Each line is centred by hand from the small font's string width.
                    graphics.drawString("您确定要保存进程吗？", 64 - (smallFont.stringWidth("您确定要保存进程吗？") >> 1), 40, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("将覆盖原有记录。", 64 - (smallFont.stringWidth("将覆盖原有记录。") >> 1), 58, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("按5键确定", 64 - (smallFont.stringWidth("按5键确定") >> 1), 107, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0, 0, 255);
                    // confirmChoice 0 puts the box under yes at x 34; 1 puts it under no at x 74.
                    graphics.fillRect(34 + 40 * confirmChoice, 77, 18, 23);
                    drawOutlinedString(graphics, "是", 44, 82, 1, 0, 0, 0, 255, 255, 255);
                    drawOutlinedString(graphics, "否", 84, 82, 1, 0, 0, 0, 255, 255, 255);
                    break;
                default:
                    break;
            }
        }

        /**
         * Clears the held flags for both arrow and keypad keys: -3/52 left, -4/54 right, -1/50 up,
         * -2/56 down.
         */
        protected final void keyReleased(int key) {
            if (key == -3 || key == 52) {
                leftHeld = false;
            }
            if (key == -4 || key == 54) {
                rightHeld = false;
            }
            if (key == -1 || key == 50) {
                upHeld = false;
            }
            if (key == -2 || key == 56) {
                downHeld = false;
            }
        }

        protected final void keyRepeated(int key) {
        }

        /**
         * Handles one key according to the state. Codes: -1, -2, -3 and -4 are the arrows; 50, 56,
         * 52 and 54 the digits 2, 8, 4 and 6; 53 is 5, 35 is #, -6 the left soft key and -7 the
         * right one.
         */
        protected final void keyPressed(int key) {
            switch (state) {
                case statePaused:
                    // Only the right soft key leaves the pause screen, returning to the saved
                    // state.
                    if (key == -7) {
                        state = stateBeforePause;
                        return;
                    }
                    return;
                // Leaving the title frees its images and the loading streaks, then creates the
                // game arrays and an empty sprite table. Play states use these arrays, and this is
                // the only place they are created.
                case statePressAnyKey:
                    titleImages = null;
                    verticalStreaks = null;
                    horizontalStreaks = null;
                    System.gc();
                    sprites = new Image[42];
                    cars = new int[4][8];
                    sideCars = new int[4][7];
                    safetyCar = new int[7];
                    pressedLanes = new byte[2];
                    pedestrian = new int[4];
                    loadingSound.stop();
                    state = stateMenu;
                    stopAllSounds();
                    return;
                case stateMenu:
                    // The left soft key confirms the highlighted row.
                    if (key == -6) {
                        switch (mainCursor) {
                            case 0:
                                // New game: loads any sprites not yet loaded, resets to level 1
                                // and opens the first story page.
                                loadMissingSprites();
                                resetGameState();
                                pageIndex = 0;
                                state = stateTrafficIntro;
                                scrollX = screenWidth;
                                break;
                            case 1:
                                // Continue: loadGame restores the level, or resets it on failure,
                                // and run then starts that level through state 10.
                                loadMissingSprites();
                                try {
                                    loadGame();
                                } catch (Exception e) {

                                }
                                state = stateLevelStart;
                                scrollX = screenWidth;
                                pageIndex = 0;
                                break;
                            case 2:
                                pageScroll = 0;
                                helpFromGame = 0;
                                state = stateHelp;
                                break;
                            case 3:
                                state = stateSound;
                                mainCursor = 0;
                                break;
                            case 4:
                                state = stateAbout;
                                break;
                            case 5:
                                midlet.quit();
                                break;
                            default:
                                break;
                        }
                    }
                    // Up and down wrap the cursor over the six rows.
                    if (key == -1) {
                        if (mainCursor == 0) {
                            mainCursor = 5;
                        } else {
                            mainCursor--;
                        }
                    }
                    if (key == -2) {
                        if (mainCursor == 5) {
                            mainCursor = 0;
                            return;
                        }
                        mainCursor++;
                        return;
                    }
                    return;
                case stateHelp:
                    // Up and down page the help text; drawTextPage clamps the value.
                    if (key == -1) {
                        pageScroll--;
                        return;
                    }
                    if (key == -2) {
                        pageScroll++;
                        return;
                    }
                    if (key == -6) {
                        // Returns to wherever help was opened from.
                        if (helpFromGame == 0) {
                            mainCursor = 0;
                            state = stateMenu;
                            return;
                        } else {
                            state = stateGameMenu;
                            repaint();
                            serviceRepaints();
                        }
                    }
                    return;
                case stateSound:
                    if (key == -6) {
                        state = stateMenu;
                        mainCursor = 0;
                        return;
                    } else if (key == -1 || key == -2) {
                        // Either vertical key toggles between on and off.
                        soundOn = (byte) (1 - soundOn);
                        return;
                    } else {
                        return;
                    }
                case stateAbout:
                    if (key == -6) {
                        state = stateMenu;
                        mainCursor = 0;
                        return;
                    }
                    return;
                case stateTrafficPlay:
                    // The right soft key pauses through hideNotify.
                    if (key == -7) {
                        hideNotify();
                        return;
                    } else if (key == 53) {
                        if (phase == 1 || alarmActive) {
                            if (alarmActive && ((level == 5 || level == 7) && frameCounter - timerStartFrame >= 30 || level > 7)) {
                                resolveInput();
                                if (answerRight && phase == 1 || alarmActive) {
                                    clearCarInputs();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        resolveInput();
                        // After a wrong answer outside an alarm the inputs are kept, so
                        // drawQueueSlots can blink them as a hint. # (35) clears them by hand.
                        if (answerRight && phase == 1 || alarmActive) {
                            clearCarInputs();
                            return;
                        }
                        return;
                    } else if (key == 35) {
                        clearCarInputs();
                        return;
                    } else if (key == -6) {
                        state = stateGameMenu;
                        if (soundOn == 1) {
                            stopAllSounds();
                            return;
                        }
                        return;
                    } else if ((key == -1 || key == 50) && !((phase == 1 || alarmActive) && !alarmActive)) {
                        queueLanePress(dirUp);
                        return;
                    } else if ((key == -2 || key == 56) && !((phase == 1 || alarmActive) && !alarmActive)) {
                        queueLanePress(dirDown);
                        return;
                    } else if ((key == -3 || key == 52) && !((phase == 1 || alarmActive) && !alarmActive)) {
                        queueLanePress(dirLeft);
                        return;
                    } else if (!(key == -4 || key == 54) || (phase == 1 || alarmActive) && !alarmActive) {
                        return;
                    } else {
                        queueLanePress(dirRight);
                        return;
                    }
                case stateViolatorPlay:
                    if (key == -7) {
                        hideNotify();
                        return;
                    } else if (key == 53) {
                        if (phase == 1) {
                            return;
                        } else if (pickingLane) {
                            return;
                        } else if (alertActive) {
                            pickingLane = true;
                            return;
                        } else {
                            answerRight = false;
                            falseCall = true;
                            addStrikes(4);
                            clearAllCars();
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            return;
                        }
                    } else if (key == -6) {
                        state = stateGameMenu;
                        if (soundOn == 1) {
                            stopAllSounds();
                            return;
                        }
                        return;
                    } else if (key == -1 || key == 50) {
                        // While picking, a direction equal to alertLane is correct. Either way
                        // picking ends and the feedback phase starts, and a wrong side costs 4
                        // points.
                        if (pickingLane && phase != 1) {
                            if (dirUp == alertLane) {
                                answerRight = true;
                            } else {
                                answerRight = false;
                            }
                            if (!answerRight) {
                                addStrikes(4);
                            }
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            pickingLane = false;
                            alertActive = false;
                            return;
                        }
                        return;
                    } else if (key == -2 || key == 56) {
                        if (pickingLane && phase != 1) {
                            if (dirDown == alertLane) {
                                answerRight = true;
                            } else {
                                answerRight = false;
                            }
                            if (!answerRight) {
                                addStrikes(4);
                            }
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            pickingLane = false;
                            alertActive = false;
                            return;
                        }
                        return;
                    } else if (key == -3 || key == 52) {
                        if (pickingLane && phase != 1) {
                            if (dirLeft == alertLane) {
                                answerRight = true;
                            } else {
                                answerRight = false;
                            }
                            if (!answerRight) {
                                addStrikes(4);
                            }
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            pickingLane = false;
                            alertActive = false;
                            return;
                        }
                        return;
                    } else if ((key == -4 || key == 54) && pickingLane && phase != 1) {
                        if (dirRight == alertLane) {
                            answerRight = true;
                        } else {
                            answerRight = false;
                        }
                        if (!answerRight) {
                            addStrikes(4);
                        }
                        phase = 1;
                        phaseStartFrame = frameCounter;
                        pickingLane = false;
                        alertActive = false;
                        return;
                    } else {
                        return;
                    }
                case stateTrafficTutorial:
                    if (key == -7) {
                        hideNotify();
                        return;
                    } else if (key == 53) {
                        // 5 is only taken while the tutorial car waits at its line, outside
                        // feedback and after the intro.
                        if (cars[3][4] != 1 || phase == 1 || tutorialStep == 0) {
                            return;
                        }
                        resolveInput();
                        // A right answer moves to the next prompt, wrapping from the last back to
                        // step 1, and flags the light to advance.
                        if (answerRight && phase == 1 || alarmActive) {
                            clearCarInputs();
                            tutorialStep++;
                            if (tutorialStep <= trafficTutorialTexts.length - 1) {
                                pendingTutorialAdvance = true;
                                lastEventFrame = frameCounter;
                                return;
                            }
                            tutorialStep = 1;
                            pendingTutorialAdvance = true;
                            lastEventFrame = frameCounter;
                            return;
                        }
                        return;
                    } else if (key == 35) {
                        clearCarInputs();
                        return;
                    } else if (key == -6) {
                        // The left soft key skips the tutorial and starts the current level for
                        // real.
                        state = stateLevelStart;
                        if (soundOn == 1) {
                            stopAllSounds();
                            return;
                        }
                        return;
                    } else if ((key == -1 || key == 50) && phase != 1) {
                        queueLanePress(dirUp);
                        return;
                    } else if ((key == -2 || key == 56) && phase != 1) {
                        queueLanePress(dirDown);
                        return;
                    } else if ((key == -3 || key == 52) && phase != 1) {
                        queueLanePress(dirLeft);
                        return;
                    } else if (!(key == -4 || key == 54) || phase == 1) {
                        return;
                    } else {
                        queueLanePress(dirRight);
                        return;
                    }
                case stateViolatorTutorial:
                    if (key == -7) {
                        hideNotify();
                        return;
                    } else if (key == 53) {
                        // 5 clears any queued keys. On a live violation it starts picking and
                        // advances to the question step; otherwise it is a false call.
                        if (phase == 1 || tutorialStep <= 1) {
                            return;
                        }
                        clearCarInputs();
                        if (pickingLane) {
                            return;
                        } else if (alertActive) {
                            pickingLane = true;
                            tutorialStep++;
                            return;
                        } else {
                            answerRight = false;
                            addStrikes(4);
                            clearAllCars();
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            return;
                        }
                    } else if (key == -6) {
                        state = stateLevelStart;
                        if (soundOn == 1) {
                            stopAllSounds();
                            return;
                        }
                        return;
                    } else if (key == -1 || key == 50) {
                        if (pickingLane && phase != 1) {
                            if (dirUp == alertLane) {
                                answerRight = true;
                            } else {
                                answerRight = false;
                            }
                            if (!answerRight) {
                                addStrikes(4);
                            }
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            pickingLane = false;
                            alertActive = false;
                            // A right side advances past the question, wrapping back to step 2
                            // after the last prompt; a wrong side steps back to the violation
                            // prompt.
                            if (answerRight) {
                                tutorialStep++;
                                if (tutorialStep <= violatorTutorialTexts.length - 1) {
                                    pendingTutorialAdvance = true;
                                    lastEventFrame = frameCounter;
                                    return;
                                }
                                tutorialStep = 2;
                                pendingTutorialAdvance = true;
                                lastEventFrame = frameCounter;
                                return;
                            }
                            tutorialStep--;
                            return;
                        }
                        return;
                    } else if (key == -2 || key == 56) {
                        if (pickingLane && phase != 1) {
                            if (dirDown == alertLane) {
                                answerRight = true;
                            } else {
                                answerRight = false;
                            }
                            if (!answerRight) {
                                addStrikes(4);
                            }
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            pickingLane = false;
                            alertActive = false;
                            if (answerRight) {
                                tutorialStep++;
                                if (tutorialStep <= violatorTutorialTexts.length - 1) {
                                    pendingTutorialAdvance = true;
                                    lastEventFrame = frameCounter;
                                    return;
                                }
                                tutorialStep = 2;
                                pendingTutorialAdvance = true;
                                lastEventFrame = frameCounter;
                                return;
                            }
                            tutorialStep--;
                            return;
                        }
                        return;
                    } else if (key == -3 || key == 52) {
                        if (pickingLane && phase != 1) {
                            if (dirLeft == alertLane) {
                                answerRight = true;
                            } else {
                                answerRight = false;
                            }
                            if (!answerRight) {
                                addStrikes(4);
                            }
                            phase = 1;
                            phaseStartFrame = frameCounter;
                            pickingLane = false;
                            alertActive = false;
                            if (answerRight) {
                                tutorialStep++;
                                if (tutorialStep <= violatorTutorialTexts.length - 1) {
                                    pendingTutorialAdvance = true;
                                    lastEventFrame = frameCounter;
                                    return;
                                }
                                tutorialStep = 2;
                                pendingTutorialAdvance = true;
                                lastEventFrame = frameCounter;
                                return;
                            }
                            tutorialStep--;
                            return;
                        }
                        return;
                    } else if ((key == -4 || key == 54) && pickingLane && phase != 1) {
                        if (dirRight == alertLane) {
                            answerRight = true;
                        } else {
                            answerRight = false;
                        }
                        if (!answerRight) {
                            addStrikes(4);
                        }
                        phase = 1;
                        phaseStartFrame = frameCounter;
                        pickingLane = false;
                        alertActive = false;
                        if (answerRight) {
                            tutorialStep++;
                            if (tutorialStep <= violatorTutorialTexts.length - 1) {
                                pendingTutorialAdvance = true;
                                lastEventFrame = frameCounter;
                                return;
                            }
                            tutorialStep = 2;
                            pendingTutorialAdvance = true;
                            lastEventFrame = frameCounter;
                            return;
                        }
                        tutorialStep--;
                        return;
                    } else {
                        return;
                    }
                // Any key leaves the clear screen with the next level. Level 2 first gets its
                // story page; other levels start directly.
                case stateLevelClear:
                    level++;
                    if (level == 2) {
                        state = stateViolatorIntro;
                        scrollX = screenWidth;
                        pageIndex = 0;
                        return;
                    }
                    state = stateLevelStart;
                    return;
                case stateGameMenu:
                    if (key == -6) {
                        switch (menuCursor) {
                            case optionResume:
                                // Resume chooses the play state from the parity of the level.
                                if (level % 2 != 0) {
                                    state = stateTrafficPlay;
                                    break;
                                } else {
                                    state = stateViolatorPlay;
                                    break;
                                }
                            case optionHelp:
                                helpFromGame = 1;
                                pageScroll = 0;
                                state = stateHelp;
                                break;
                            case optionMenu:
                                state = stateMenu;
                                break;
                            case optionSave:
                                // The save dialog opens on no.
                                confirmChoice = 1;
                                state = stateSaveConfirm;
                                break;
                            case optionQuit:
                                midlet.quit();
                                break;
                            default:
                                break;
                        }
                        menuCursor = 0;
                        return;
                    } else if (key == -2) {
                        // Down and up wrap the cursor over rows 0 to 3.
                        if (menuCursor == 3) {
                            menuCursor = 0;
                            return;
                        }
                        menuCursor++;
                        return;
                    } else if (key == -1) {
                        if (menuCursor == 0) {
                            menuCursor = 3;
                            return;
                        }
                        menuCursor--;
                        return;
                    } else {
                        return;
                    }
                case stateGameLost:
                    if (key == -6) {
                        stopAllSounds();
                        mainCursor = 0;
                        state = stateMenu;
                        return;
                    }
                    return;
                case stateTrafficIntro:
                    // The left soft key skips the story. The tutorial then runs as level 1 from
                    // tutorial row 0 with a 70-tick light interval.
                    if (key == -6) {
                        level = 1;
                        startLevel();
                        lightIndex = 0;
                        state = stateTrafficTutorial;
                        lightInterval = 70;
                        return;
                    } else if (key == 53) {
                        pageIndex++;
                        // The fourth press of 5 starts the tutorial. drawWrappedText clamps
                        // pageIndex, so presses beyond the last page keep showing it.
                        if (pageIndex >= 4) {
                            level = 1;
                            startLevel();
                            lightIndex = 0;
                            state = stateTrafficTutorial;
                            lightInterval = 70;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case stateViolatorIntro:
                    if (key == -6) {
                        level = 2;
                        startLevel();
                        lightIndex = 0;
                        state = stateViolatorTutorial;
                        lightInterval = 70;
                        return;
                    } else if (key == 53) {
                        pageIndex++;
                        // For the violator story, the third press of 5 leads into its tutorial.
                        if (pageIndex >= 3) {
                            level = 2;
                            startLevel();
                            lightIndex = 0;
                            state = stateViolatorTutorial;
                            lightInterval = 70;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case stateSaveConfirm:
                    // Left and right flip the choice. 5 saves only when yes is chosen and returns
                    // to the in-game menu either way.
                    if (key == -3 || key == -4) {
                        confirmChoice = (byte) (1 - confirmChoice);
                        return;
                    } else if (key == 53) {
                        if (confirmChoice == 0) {
                            saveGame();
                        }
                        state = stateGameMenu;
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }

        /**
         * Returns progress to the start of level 1; startLevel derives the other settings later.
         */
        private void resetGameState() {
            medalCount = 0;
            lightInterval = 50;
            chapter = 1;
            level = 1;
        }

        /**
         * Loads /name.png as a resource. If it is missing or unreadable, the name is printed and
         * null is returned.
         */
        private final Image loadImage(String name) {
            try {
                return Image.createImage("/" + name + ".png");
            } catch (Exception e) {
                System.out.println("image load error : " + name);
                return null;
            }
        }

        /**
         * Allocates a fresh table and fills entries from /0.png up to /count-1.png. The first
         * failure stops the loop, leaving that entry and all later ones null.
         */
        private void loadSprites(int count) {
            int idx = 0;
            sprites = new Image[count];
            try {
                for (idx = 0; idx < count; idx++) {
                    sprites[idx] = Image.createImage("/" + idx + ".png");
                }
            } catch (Exception e) {
                System.out.println("img load error :" + idx + ".png");
                sprites[idx] = null;
            }
        }

        /**
         * Shifting left and then unsigned right by one clears the sign bit, so the remainder lies
         * in 0 to bound - 1; bound must be positive.
         */
        private static int randomBelow(int bound) {
            return (random.nextInt() << 1 >>> 1) % bound;
        }

        /**
         * Draws body as pages of 6 lines of 8 characters, one character per drawString in 13-px
         * columns and 16-px rows. lastPage is (length - 1) / 48, so a 100-character text has pages
         * 0 to 2. pageScroll is clamped into that range first.
         */
        private void drawTextPage(Graphics graphics, String title, String body) {
            int col = 0;
            int row = 0;
            int lastPage = (body.length() - 1) / 8 / 6;
            if (pageScroll >= lastPage) {
                pageScroll = (byte) lastPage;
            }
            if (pageScroll <= 0) {
                pageScroll = 0;
            }
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            int margin = 5;
            int top = 20;
            // The frame is inset 5 px, leaving a 6-px column on the right for the page markers.
            graphics.drawRect(margin, top, screenWidth - margin * 2 - 6, screenHeight - top - margin);
            graphics.setFont(smallFont);
            graphics.drawString(title, 40, 5, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(smallFont);
            int firstChar = pageScroll * 6 * 8;
            int charIdx = firstChar;
            while (charIdx < body.length()) {
                // Line breaks fall on multiples of 8 of the absolute index; since firstChar is a
                // multiple of 48, they line up with the page start.
                if (charIdx % 8 == 0 && charIdx != firstChar) {
                    col = 0;
                    row++;
                }
                if (row == 6) {
                    break;
                }
                // Each character is drawn on its own, so the text wraps in fixed 13-px cells
                // whatever the glyph widths.
                graphics.drawString(body.substring(charIdx, charIdx + 1), 10 + col * 13, 23 + row * 16, Graphics.TOP | Graphics.LEFT);
                charIdx++;
                col++;
            }
            // Small squares show that more text lies below or above.
            if (pageScroll != lastPage) {
                graphics.fillRect(120, 118, 5, 5);
            }
            if (pageScroll != 0) {
                graphics.fillRect(120, 20, 5, 5);
            }
        }

        /**
         * Draws the text eight times in the outline colour, offset one pixel in every direction,
         * then once in the fill colour. align 0, 1 and 2 anchor left, centre and right at the top;
         * any other value, such as the 20 several callers pass, also centres.
         */
        private void drawOutlinedString(Graphics graphics, String text, int x, int y, int align, int outlineR, int outlineG, int outlineB, int fillR, int fillG, int fillB) {
            // Widens the clip of the stored paint Graphics, which is the same object the callers
            // in this class pass.
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            int anchor;
            switch (align) {
                case 0:
                    anchor = Graphics.TOP | Graphics.LEFT;
                    break;
                case 1:
                    anchor = Graphics.TOP | Graphics.HCENTER;
                    break;
                case 2:
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;
                default:
                    anchor = Graphics.TOP | Graphics.HCENTER;
                    break;
            }
            graphics.setColor(outlineR, outlineG, outlineB);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y - 1, anchor);
            graphics.drawString(text, x - 1, y + 1, anchor);
            graphics.drawString(text, x + 1, y - 1, anchor);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(fillR, fillG, fillB);
            graphics.drawString(text, x, y, anchor);
        }

        /**
         * Loading-screen backdrop: a 5-pixel grid with four horizontal and four vertical streaks
         * sliding across it.
         */
        private void drawRoadBackground(Graphics graphics) {
            updateStreaks();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(50, 100, 50);
            for (int pos = 0; pos < 129; pos += 5) {
                graphics.drawLine(0, pos, screenWidth, pos);
            }
            for (int pos = 0; pos < 129; pos += 5) {
                graphics.drawLine(pos, 0, pos, screenHeight);
            }
            graphics.setColor(100, 180, 100);
            for (int idx = 0; idx < 4; idx++) {
                graphics.drawLine(horizontalStreaks[idx][0], horizontalStreaks[idx][1], horizontalStreaks[idx][0] + horizontalStreaks[idx][3], horizontalStreaks[idx][1]);
                graphics.drawLine(verticalStreaks[idx][0], verticalStreaks[idx][1], verticalStreaks[idx][0], verticalStreaks[idx][1] + verticalStreaks[idx][3]);
            }
        }

        /**
         * An inactive streak gets a random start off-screen, a row or column on the 5-pixel grid,
         * and a length. An active one moves 10 px per frame and is reset once past the far edge.
         * Starting a vertical streak also overwrites the horizontal streak's length.
         */
        private void updateStreaks() {
            for (int idx = 0; idx < 4; idx++) {
                if (horizontalStreaks[idx][2] == 0) {
                    // Starts between -150 and -1 px left of the screen, so the streaks enter at
                    // staggered times.
                    horizontalStreaks[idx][0] = randomIndex(150) - 150;
                    horizontalStreaks[idx][1] = randomIndex(40) * 5;
                    horizontalStreaks[idx][2] = 1;
                    horizontalStreaks[idx][3] = randomIndex(80) + 20;
                } else {
                    horizontalStreaks[idx][0] += 10;
                    if (horizontalStreaks[idx][0] > screenWidth) {
                        horizontalStreaks[idx][2] = 0;
                        horizontalStreaks[idx][0] = -60;
                    }
                }
                if (verticalStreaks[idx][2] == 0) {
                    verticalStreaks[idx][0] = randomIndex(35) * 5;
                    verticalStreaks[idx][1] = randomIndex(150) - 150;
                    verticalStreaks[idx][2] = 1;
                    verticalStreaks[idx][3] = horizontalStreaks[idx][3] = randomIndex(80) + 30;
                } else {
                    verticalStreaks[idx][1] += 10;
                    if (verticalStreaks[idx][1] > screenHeight) {
                        verticalStreaks[idx][2] = 0;
                        verticalStreaks[idx][1] = -60;
                    }
                }
            }
        }

        /**
         * Same computation as randomBelow, as an instance method.
         */
        private int randomIndex(int bound) {
            return (random.nextInt() << 1 >>> 1) % bound;
        }

        private void loadTitleImages() {
            titleImages[0] = loadImage("back");
            titleImages[1] = loadImage("back2");
            titleImages[2] = loadImage("title");
            titleImages[3] = loadImage("back3");
        }

        private void logDebug(String message) {
            System.out.println(message);
        }

        private void logStat(long value) {
            System.out.println(value);
        }

        /**
         * Fills only the null entries, from /index.png, so calling it on each new game or continue
         * does not reload images already present.
         */
        private void loadMissingSprites() {
            for (int idx = sprites.length - 1; idx >= 0; idx--) {
                if (idx <= 41 && sprites[idx] == null) {
                    sprites[idx] = loadImage(Integer.toString(idx));
                }
            }
        }

        /**
         * The officer sheet has rows of 17 px per facing and columns of 14 px per pose. For five
         * ticks after a gesture pose 0 shows, from tick 6 the pose slideStep, and after tick 20
         * the gesture ends, so later frames show pose 0 again.
         */
        private void drawPlayer() {
            graphics.setClip(playerX, playerY, 14, 17);
            if (playerMoving) {
                if (frameCounter - playerMoveFrame >= 0 && frameCounter - playerMoveFrame <= 5) {
                    graphics.drawImage(sprites[5], playerX, playerY - playerFrame * 17, Graphics.TOP | Graphics.LEFT);
                } else if (frameCounter - playerMoveFrame > 5 && frameCounter - playerMoveFrame <= 20) {
                    graphics.drawImage(sprites[5], playerX - slideStep * 14, playerY - playerFrame * 17, Graphics.TOP | Graphics.LEFT);
                } else if (frameCounter - playerMoveFrame > 20) {
                    graphics.drawImage(sprites[5], playerX - slideStep * 14, playerY - playerFrame * 17, Graphics.TOP | Graphics.LEFT);
                    playerMoving = false;
                }
            } else {
                graphics.drawImage(sprites[5], playerX, playerY - playerFrame * 17, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Tests closed rectangles. The final interval test alone is true whenever any corner test
         * is, so the result is true exactly when the boxes overlap or touch. For example,
         * (0,0,10,10) and (10,5,4,4) share an edge and count.
         */
        private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
            boolean overlaps = false;
            if (x1 >= x2 && x1 <= x2 + w2 && y1 >= y2 && y1 <= y2 + h2) {
                overlaps = true;
            }
            if (x1 + w1 >= x2 && x1 + w1 <= x2 + w2 && y1 >= y2 && y1 <= y2 + h2) {
                overlaps = true;
            }
            if (x1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 + h1 <= y2 + h2) {
                overlaps = true;
            }
            if (x1 + w1 >= x2 && x1 + w1 <= x2 + w2 && y1 + h1 >= y2 && y1 + h1 <= y2 + h2) {
                overlaps = true;
            }
            if (x2 >= x1 && x2 <= x1 + w1 && y2 >= y1 && y2 <= y1 + h1) {
                overlaps = true;
            }
            if (x2 + w2 >= x1 && x2 + w2 <= x1 + w1 && y2 >= y1 && y2 <= y1 + h1) {
                overlaps = true;
            }
            if (x2 >= x1 && x2 <= x1 + w1 && y2 + h2 >= y1 && y2 + h2 <= y1 + h1) {
                overlaps = true;
            }
            if (x2 + w2 >= x1 && x2 + w2 <= x1 + w1 && y2 + h2 >= y1 && y2 + h2 <= y1 + h1) {
                overlaps = true;
            }
            if (x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1) {
                overlaps = true;
            }
            return overlaps;
        }

        /**
         * Draws a 2-pixel grey frame around a pale w by h fill, so the panel covers w + 4 by h + 4
         * from x, y.
         */
        private void drawPanel(int x, int y, int w, int h) {
            graphics.setColor(140, 140, 140);
            graphics.fillRect(x, y, w + 4, 2);
            graphics.fillRect(x, y + 2 + h, w + 4, 2);
            graphics.fillRect(x, y + 2, 2, h);
            graphics.fillRect(x + 2 + w, y + 2, 2, h);
            graphics.setColor(255, 255, 204);
            graphics.fillRect(x + 2, y + 2, w, h);
        }

        /**
         * Wraps by character count. The width of one CJK character sets characters per line, and
         * line height is the font height plus 1. With 12-pixel characters a 106-pixel width gives
         * 8 per line. startPage is clamped to 0 through (length - 1) / charsPerLine / linesPerBox.
         * w and h must hold at least one character and one line, or the divisions fail.
         */
        private void drawWrappedText(Graphics graphics, int x, int y, int w, int h, int anchor, String text, int startPage, Font font, int r, int g, int b) {
            graphics.setFont(font);
            graphics.setColor(r, g, b);
            int charWidth = font.charWidth('是');
            int lineHeight = font.getHeight() + 1;
            int charsPerLine = w / charWidth;
            int linesPerBox = h / lineHeight;
            int maxScroll = (text.length() - 1) / charsPerLine / linesPerBox;
            if (startPage < 0) {
                startPage = 0;
            }
            if (startPage > maxScroll) {
                startPage = maxScroll;
            }
            int startIndex = startPage * charsPerLine * linesPerBox;
            int col = 0;
            int row = 0;
            int charIdx = startIndex;
            while (charIdx < text.length()) {
                // Breaks at multiples of charsPerLine of the absolute index; these line up because
                // startIndex is a multiple of it.
                if (charIdx % charsPerLine == 0 && charIdx != startIndex) {
                    col = 0;
                    row++;
                }
                if (row == linesPerBox) {
                    break;
                }
                graphics.drawString(text.substring(charIdx, charIdx + 1), x + col * charWidth, y + row * lineHeight, anchor);
                charIdx++;
                col++;
            }
        }

        /**
         * Inclusive at both ends and order-free: (3, 8) and (8, 3) both give 3 to 8. Equal bounds
         * return that value without drawing a number.
         */
        private int randomBetween(int min, int max) {
            if (max == min) {
                return max;
            }
            if (max < min) {
                int swap = min;
                min = max;
                max = swap;
            }
            return (random.nextInt() << 1 >>> 1) % (max - min + 1) + min;
        }

        /**
         * Reads level as the first int of record 1 in store streetAngel. If the store cannot be
         * opened or read, progress resets to level 1. A bad record body only prints a message and
         * keeps the current level.
         */
        public void loadGame() {
            try {
                recordStore = RecordStore.openRecordStore("streetAngel", false);
                byte[] record = recordStore.getRecord(1);
                try {
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    level = dataIn.readInt();
                    byteIn.close();
                    dataIn.close();
                } catch (Exception e) {
                    System.out.println("read bias error");
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                System.out.print("load data error");
                resetGameState();
                logDebug("stage=" + level);
            }
        }

        /**
         * Writes the level as a 4-byte int into record 1. A missing store is first created with a
         * 2000-byte zero record; as the store's first record it gets ID 1, so setRecord has
         * something to replace. Errors are printed or ignored and never reach the caller.
         */
        public void saveGame() {
            try {
                try {
                    recordStore = RecordStore.openRecordStore("streetAngel", false);
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                    recordStore = RecordStore.openRecordStore("streetAngel", true);
                    byte[] blankRecord = new byte[2000];
                    for (int idx = 0; idx < blankRecord.length; idx++) {
                        blankRecord[idx] = 0;
                    }
                    recordStore.addRecord(blankRecord, 0, 2000);
                    recordStore.closeRecordStore();
                }
                try {
                    try {
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        DataOutputStream dataOut = new DataOutputStream(byteOut);
                        dataOut.writeInt(level);
                        byte[] record = byteOut.toByteArray();
                        byteOut.close();
                        dataOut.close();
                        recordStore = RecordStore.openRecordStore("streetAngel", false);
                        recordStore.setRecord(1, record, 0, record.length);
                        recordStore.closeRecordStore();
                        System.gc();
                    } catch (Exception e) {
                        System.out.print("save error" + e.getMessage());
                    }
                } catch (Exception e) {

                }
            } catch (Exception e) {

            }
        }

        /**
         * Fills the road grey and draws the four corner blocks from one sprite through 39x39 clip
         * windows. Then it draws the four road markings, the bottom and left ones as 180-degree
         * rotations of the top and right.
         */
        private void drawBackground() {
            graphics.setColor(123, 123, 123);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The sprite is drawn at offset 0 or 50, so each window shows the matching part of it.
            graphics.setClip(0, 0, 39, 39);
            graphics.drawImage(sprites[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(89, 0, 39, 39);
            graphics.drawImage(sprites[0], 50, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 89, 39, 39);
            graphics.drawImage(sprites[0], 0, 50, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(89, 89, 39, 39);
            graphics.drawImage(sprites[0], 50, 50, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(sprites[2], 39, 9, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[3], 89, 39, Graphics.TOP | Graphics.LEFT);
            directGraphics.drawImage(sprites[2], 39, 89, Graphics.TOP | Graphics.LEFT, 180);
            directGraphics.drawImage(sprites[3], 9, 39, Graphics.TOP | Graphics.LEFT, 180);
        }

        /**
         * Medal count at the bottom right and lives at the top right, each beside its icon.
         */
        private void drawHud() {
            graphics.setFont(smallFont);
            graphics.drawImage(sprites[4], 94, 109, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 255, 255);
            graphics.drawString("x" + medalCount, 107, 112, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[7], 94, 3, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 0);
            graphics.drawString("x" + livesLeft, 110, 2, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Counts lanes holding a car or a side vehicle, so a pair in one lane counts once.
         */
        private byte countCars() {
            byte count = 0;
            for (int idx = cars.length - 1; idx >= 0; idx--) {
                if (cars[idx][2] != 0 || sideCars[idx][2] != 0) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Tries to start one car, and possibly a side vehicle and the safety car. The chosen lane
         * is filled only if its car and side slots are both empty. New cars get heading (lane + 2)
         * % 4, move mode 2, stop flag 0, and the lane's entry position and layer.
         */
        private void spawnCar() {
            // Never spawns on the intro screens or beyond maxCarsPerWave. The violator tutorial,
            // and the traffic tutorial outside an alarm, allow only one occupied lane.
            if (state != stateTrafficIntro && state != stateViolatorIntro && countCars() < maxCarsPerWave && ((state != stateTrafficTutorial || alarmActive) && state != stateViolatorTutorial || countCars() < 1)) {
                int lane = 0;
                // Tutorial cars always come from the left, lane 3.
                if (state == stateTrafficTutorial && !alarmActive || state == stateViolatorTutorial) {
                    lane = 3;
                } else {
                    // In traffic play, or violator play with fewer than 3 lanes allowed, it scans
                    // for a heading whose code is neither 3 nor 4 and whose slot is empty, and
                    // uses lane (heading + 2) % 4. The scan runs from 3 down with a 2-in-6 chance,
                    // otherwise from 0 up. Reaching the last index with that slot occupied picks a
                    // random lane; without any match the lane stays 0.
                    if (state == stateTrafficPlay || state == stateViolatorPlay && maxCarsPerWave < 3) {
                        if (randomBetween(0, 5) < 2) {
                            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                                if (laneStates[idx] != 4 && laneStates[idx] != 3 && cars[idx][2] == 0) {
                                    lane = (idx + 2) % 4;
                                    break;
                                } else if (idx == 0 && cars[idx][2] != 0) {
                                    lane = randomBetween(0, 3);
                                }
                            }
                        } else {
                            for (int idx = 0; idx <= laneStates.length - 1; idx++) {
                                if (laneStates[idx] != 4 && laneStates[idx] != 3 && cars[idx][2] == 0) {
                                    lane = (idx + 2) % 4;
                                    break;
                                } else if (idx == laneStates.length - 1 && cars[idx][2] != 0) {
                                    lane = randomBetween(0, 3);
                                }
                            }
                        }
                    } else if (state == stateViolatorPlay) {
                        lane = randomBetween(0, 3);
                    }
                    // In fire mode no car enters the lane opposite the safety lane, where the fire
                    // burns.
                    if (state == stateTrafficPlay && alarmActive && fireMode && lane == (safetyLane + 2) % 4) {
                        return;
                    }
                }
                if (cars[lane][2] == 0 && sideCars[lane][2] == 0) {
                    // Vehicle kinds 1 to 5 on odd levels. Even levels widen the range with the
                    // level: 2 to 4 up to level 4, 1 to 5 up to 8, 1 to 8 up to 16, then 1 to 10.
                    if (level % 2 != 0) {
                        cars[lane][2] = randomBetween(1, 5);
                    } else if (level >= 1 && level <= 4) {
                        cars[lane][2] = randomBetween(2, 4);
                    } else if (level >= 5 && level <= 8) {
                        cars[lane][2] = randomBetween(1, 5);
                    } else if (level >= 9 && level <= 16) {
                        cars[lane][2] = randomBetween(1, 8);
                    } else if (level >= 17) {
                        cars[lane][2] = randomBetween(1, 10);
                    }
                    // A side vehicle joins with 40% chance on odd levels from 13 outside alarms
                    // and on even levels from 6. In the violator tutorial it joins only while this
                    // car's heading shows code 6.
                    if ((!alarmActive && level % 2 != 0 && level >= 13 || level % 2 == 0 && level >= 6 || state == stateViolatorTutorial && laneStates[(lane + 2) % 4] == 6) && (randomBetween(0, 100) <= 40 && state != stateTrafficTutorial && state != stateViolatorTutorial || state == stateViolatorTutorial && laneStates[(lane + 2) % 4] == 6)) {
                        if (level % 2 != 0) {
                            sideCars[lane][2] = randomBetween(11, 13);
                        } else if (!alertActive && (level >= 12 && spawnedCars >= carGoIndex || level < 12)) {
                            if (phase == 0 && (randomBetween(0, 100) <= alertChance && state != stateViolatorTutorial || state == stateViolatorTutorial && laneStates[(lane + 2) % 4] == 6 && tutorialStep == 6)) {
                                alertActive = true;
                                sideCars[lane][2] = 14;
                                alertLane = (byte) lane;
                                alertType = 3;
                                logDebug("33333");
                            } else {
                                sideCars[lane][2] = randomBetween(11, 13);
                            }
                        } else {
                            sideCars[lane][2] = randomBetween(11, 13);
                        }
                    }
                    cars[lane][3] = (lane + 2) % 4;
                    cars[lane][4] = 2;
                    cars[lane][5] = 0;
                    cars[lane][7] = 0;
                    if (sideCars[lane][2] != 0) {
                        sideCars[lane][3] = (lane + 2) % 4;
                        sideCars[lane][4] = 2;
                        sideCars[lane][5] = 0;
                    }
                    // Entry points lie off-screen: the top lane at 48,-20, right at 148,61, bottom
                    // at 64,148 and left at -70,80. The layer sets draw order relative to the
                    // officer at layer 3.
                    switch (lane) {
                        case 0:
                            cars[lane][0] = 48;
                            cars[lane][1] = -20;
                            cars[lane][6] = 0;
                            break;
                        case 1:
                            cars[lane][0] = 148;
                            cars[lane][1] = 61;
                            cars[lane][6] = 2;
                            break;
                        case 2:
                            cars[lane][0] = 64;
                            cars[lane][1] = 148;
                            cars[lane][6] = 6;
                            break;
                        case 3:
                            cars[lane][0] = -70;
                            cars[lane][1] = 80;
                            cars[lane][6] = 4;
                            break;
                        default:
                            break;
                    }
                    if (sideCars[lane][2] != 0) {
                        switch (lane) {
                            case 0:
                                sideCars[lane][0] = 36;
                                sideCars[lane][1] = -20;
                                sideCars[lane][6] = 0;
                                break;
                            case 1:
                                sideCars[lane][0] = 148;
                                // Side-vehicle y is its top edge, so subtracting its height puts
                                // its bottom at 47, beside the car.
                                sideCars[lane][1] = 47 - sideCarHeight(sideCars[lane][2]);
                                sideCars[lane][6] = 1;
                                break;
                            case 2:
                                sideCars[lane][0] = 74;
                                sideCars[lane][1] = screenHeight;
                                sideCars[lane][6] = 6;
                                break;
                            case 3:
                                sideCars[lane][0] = -15 - sideCarWidth(sideCars[lane][2]);
                                sideCars[lane][1] = 90 - sideCarHeight(sideCars[lane][2]);
                                sideCars[lane][6] = 5;
                                break;
                            default:
                                break;
                        }
                    }
                    // Even-level cars spawned while no alert is live count toward the violation
                    // gate.
                    if (level % 2 == 0 && !alertActive && cars[lane][2] != 0) {
                        spawnedCars++;
                    }
                }
                // The safety car enters only while the alarm has cars left and the crossing has no
                // pedestrian, no side vehicles and no other safety car.
                if (safetyCarsLeft >= 0 && alarmActive && pedestrian[2] == 0 && countSideCars() == 0 && safetyCar[2] == 0) {
                    safetyCar[2] = safetyKind;
                    safetyCar[3] = (safetyLane + 2) % 4;
                    safetyCar[4] = 2;
                    safetyCar[5] = 0;
                    // With its lane's car slot empty, it enters at the lane entry and may drive at
                    // once (flag 1).
                    if (cars[safetyLane][2] == 0) {
                        safetyCar[5] = 1;
                        switch (safetyLane) {
                            case 0:
                                safetyCar[0] = 48;
                                safetyCar[1] = -20;
                                safetyCar[6] = 0;
                                break;
                            case 1:
                                safetyCar[0] = 148;
                                safetyCar[1] = 61;
                                safetyCar[6] = 2;
                                break;
                            case 2:
                                safetyCar[0] = 64;
                                safetyCar[1] = 148;
                                safetyCar[6] = 6;
                                break;
                            case 3:
                                safetyCar[0] = -70;
                                safetyCar[1] = 80;
                                safetyCar[6] = 4;
                                break;
                            default:
                                break;
                        }
                    } else if (!isCarNearStop(safetyLane)) {
                        safetyCar[6] = cars[safetyLane][6];
                        safetyCar[0] = cars[safetyLane][0];
                        safetyCar[1] = cars[safetyLane][1];
                        switch (safetyLane) {
                            case 0:
                                safetyCar[1] = cars[safetyLane][1] - (carHeight(safetyCar[2]) + 20);
                                break;
                            case 1:
                                safetyCar[0] = cars[safetyLane][0] + (carLength(cars[safetyLane][2]) + 20);
                                break;
                            case 2:
                                safetyCar[1] = cars[safetyLane][1] + carHeight(cars[safetyLane][2]) + 20;
                                break;
                            case 3:
                                safetyCar[0] = cars[safetyLane][0] - (carLength(safetyCar[2]) + 20);
                                break;
                            default:
                                break;
                        }
                    } else {
                        safetyCar[2] = 0;
                    }
                }
            } else if (state == stateViolatorTutorial && cars[3][2] == 0) {
                logDebug("numOfCar()=" + countCars());
            }
        }

        /**
         * Number of lanes with a side vehicle; the safety car only enters when this is 0.
         */
        private byte countSideCars() {
            byte count = 0;
            for (int idx = sideCars.length - 1; idx >= 0; idx--) {
                if (sideCars[idx][2] != 0) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Draws the four signal heads and then, outside an alarm, each heading's code from the
         * 6-pixel icon strip. Codes 2 to 4 fill one of three slots 10 px apart. Turn codes show
         * their turn icon plus icon 4. While a change waits in a highlighted heading, the
         * transition icon 3 is shown instead.
         */
        private void drawLights() {
            graphics.drawImage(sprites[11], 39, 0, Graphics.TOP | Graphics.LEFT);
            directGraphics.drawImage(sprites[11], 39, 118, Graphics.TOP | Graphics.LEFT, 180);
            directGraphics.drawImage(sprites[12], 0, 39, Graphics.TOP | Graphics.LEFT, 180);
            graphics.drawImage(sprites[12], 118, 39, Graphics.TOP | Graphics.LEFT);
            if (!alarmActive) {
                for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                    if (idx == 0) {
                        if (waitingForWave && laneHighlights[0] == 1) {
                            drawLaneIcon(62, 1, 3);
                        } else if (laneStates[idx] >= 2 && laneStates[idx] <= 4) {
                            // For heading 0, code 2 sits at x 52, 3 at 62 and 4 at 72; the image
                            // is shifted by code * 6 so that icon lands in the clip.
                            graphics.setClip(52 + (laneStates[idx] - 2) * 10, 1, 6, 6);
                            graphics.drawImage(sprites[10], 52 + (laneStates[idx] - 2) * 10 - laneStates[idx] * 6, 1, Graphics.TOP | Graphics.LEFT);
                        } else if (laneStates[idx] == 0) {
                            drawLaneIcon(42, 1, 0);
                            drawLaneIcon(72, 1, 4);
                        } else if (laneStates[idx] == 5) {
                            drawLaneIcon(80, 1, 5);
                            drawLaneIcon(72, 1, 4);
                        }
                    } else if (idx == 2) {
                        if (waitingForWave && laneHighlights[2] == 1) {
                            drawLaneIcon(62, 120, 3);
                        } else if (laneStates[idx] >= 2 && laneStates[idx] <= 4) {
                            // Heading 2 mirrors the order: code 2 at x 72 and 4 at 52.
                            graphics.setClip(52 + (4 - laneStates[idx]) * 10, 120, 6, 6);
                            graphics.drawImage(sprites[10], 52 + (4 - laneStates[idx]) * 10 - laneStates[idx] * 6, 120, Graphics.TOP | Graphics.LEFT);
                        } else if (laneStates[idx] == 0) {
                            drawLaneIcon(42, 120, 0);
                            drawLaneIcon(52, 120, 4);
                        } else if (laneStates[idx] == 5) {
                            drawLaneIcon(80, 120, 5);
                            drawLaneIcon(52, 120, 4);
                        }
                    } else if (idx == 1) {
                        if (waitingForWave && laneHighlights[1] == 1) {
                            drawLaneIcon(120, 62, 3);
                        } else if (laneStates[idx] >= 2 && laneStates[idx] <= 4) {
                            graphics.setClip(120, 52 + (4 - laneStates[idx]) * 10, 6, 6);
                            graphics.drawImage(sprites[10], 120 - laneStates[idx] * 6, 52 + (4 - laneStates[idx]) * 10, Graphics.TOP | Graphics.LEFT);
                        } else if (laneStates[idx] == 1) {
                            drawLaneIcon(120, 42, 1);
                            drawLaneIcon(120, 52, 4);
                        } else if (laneStates[idx] == 6) {
                            drawLaneIcon(120, 80, 6);
                            drawLaneIcon(120, 52, 4);
                        }
                    } else if (idx == 3) {
                        if (waitingForWave && laneHighlights[3] == 1) {
                            drawLaneIcon(1, 62, 3);
                        } else if (laneStates[idx] >= 2 && laneStates[idx] <= 4) {
                            graphics.setClip(1, 52 + (laneStates[idx] - 2) * 10, 6, 6);
                            graphics.drawImage(sprites[10], 1 - laneStates[idx] * 6, 52 + (laneStates[idx] - 2) * 10, Graphics.TOP | Graphics.LEFT);
                        } else if (laneStates[idx] == 1) {
                            drawLaneIcon(1, 42, 1);
                            drawLaneIcon(1, 72, 4);
                        } else if (laneStates[idx] == 6) {
                            drawLaneIcon(1, 80, 6);
                            drawLaneIcon(1, 72, 4);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Shows frame kind of the 6-pixel icon strip at x, y by clipping to 6x6 and shifting the
         * image left by kind * 6.
         */
        private void drawLaneIcon(int x, int y, int kind) {
            graphics.setClip(x, y, 6, 6);
            graphics.drawImage(sprites[10], x - kind * 6, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Applies row lightIndex of the game or tutorial table to all four headings, and along the
         * way may send out a pedestrian. A pedestrian walking against code 4 either becomes the
         * pedestrian violation (type 2, alertLane opposite its heading) or is removed at once.
         */
        private void rollLightSignals() {
            for (int idx = 0; idx <= laneStates.length - 1; idx++) {
                if (state != stateTrafficTutorial && state != stateViolatorTutorial) {
                    laneStates[idx] = (byte) lightSequences[lightIndex][idx];
                } else {
                    laneStates[idx] = (byte) tutorialLightSequences[lightIndex][idx];
                }
                // Pedestrian gate, only when no pedestrian is out. Odd levels from 4 outside
                // alarms need a straight light and a coin flip. Even levels from 12 need code 2 or
                // 4 and a 35% roll. The violator tutorial passes only at step 4 when the opposite
                // heading shows code 1.
                if ((level % 2 != 0 && !alarmActive && level >= 4 || level % 2 == 0 && level >= 4 || state == stateViolatorTutorial && laneStates[(idx + 2) % 4] == 1 && tutorialStep == 4) && ((level % 2 != 0 && laneStates[idx] == 2 && randomBetween(1, 2) == 1 || level % 2 == 0 && level >= 12 && (laneStates[idx] == 2 || laneStates[idx] == 4) && randomBetween(0, 100) <= 35) && pedestrian[2] == 0 || state == stateViolatorTutorial)) {
                    int turn = 0;
                    // Kind 1 to 3 and direction idx; the path value then picks one of two crossing
                    // lines.
                    pedestrian[2] = randomBetween(1, 3);
                    pedestrian[3] = idx;
                    // Headings 0 and 2 take path 1 or 3, headings 1 and 3 path 0 or 2; the
                    // tutorial forces path 2 for heading 3.
                    switch (idx) {
                        case 0:
                            turn = randomChoice(1, 3);
                            break;
                        case 1:
                            turn = randomChoice(0, 2);
                            break;
                        case 2:
                            turn = randomChoice(1, 3);
                            break;
                        case 3:
                            if (state == stateViolatorTutorial) {
                                turn = 2;
                                break;
                            } else {
                                turn = randomChoice(0, 2);
                                break;
                            }
                        default:
                            break;
                    }
                    // Start points by path: heading 0 on path 1 starts at x 95 on the bottom edge,
                    // and on path 3 at x 28.
                    switch (turn) {
                        case 0:
                            if (pedestrian[3] == 1) {
                                pedestrian[0] = 0;
                                pedestrian[1] = 18;
                                break;
                            } else if (pedestrian[3] == 3) {
                                pedestrian[0] = 148;
                                pedestrian[1] = 18;
                                break;
                            } else {
                                break;
                            }
                        case 1:
                            if (pedestrian[3] == 0) {
                                pedestrian[0] = 95;
                                pedestrian[1] = screenHeight;
                                break;
                            } else if (pedestrian[3] == 2) {
                                pedestrian[0] = 90;
                                pedestrian[1] = -20;
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            if (pedestrian[3] == 1) {
                                pedestrian[0] = 0;
                                pedestrian[1] = 82;
                                break;
                            } else if (pedestrian[3] == 3) {
                                pedestrian[0] = 148;
                                pedestrian[1] = 82;
                                break;
                            } else {
                                break;
                            }
                        case 3:
                            if (pedestrian[3] == 0) {
                                pedestrian[0] = 28;
                                pedestrian[1] = screenHeight;
                                break;
                            } else if (pedestrian[3] == 2) {
                                pedestrian[0] = 26;
                                pedestrian[1] = -20;
                                break;
                            } else {
                                break;
                            }
                        default:
                            break;
                    }
                    if (laneStates[idx] == 4) {
                        // While another violation is live (outside tutorial step 4), the
                        // pedestrian is removed and the roll returns early, so headings after idx
                        // keep their previous codes.
                        if (alertActive && (state != stateViolatorTutorial || tutorialStep != 4)) {
                            pedestrian[2] = 0;
                            logStat(1L);
                            return;
                        } else if (phase == 0 && randomBetween(1, 100) < 45 && (level >= 12 && spawnedCars >= carGoIndex || level < 12) || state == stateViolatorTutorial) {
                            if (level % 2 == 0 && !alertActive && state != stateViolatorTutorial || state == stateViolatorTutorial && tutorialStep == 4) {
                                alertType = 2;
                                alertActive = true;
                                alertLane = (byte) ((idx + 2) % 4);
                                logDebug("22222");
                            } else {
                                pedestrian[2] = 0;
                                logStat(2L);
                            }
                        } else {
                            pedestrian[2] = 0;
                            logStat(3L);
                        }
                    }
                }
            }
        }

        /**
         * Resets all per-level state and derives difficulty from level and chapter. Level 1 gives
         * 90 s, 2 lanes and rows 0 to 5; level 13 (chapter 2) gives 150 s, 3 lanes and rows 0 to 5
         * again. It calls spawnCar and clearCarInputs, so the game arrays must already exist.
         */
        private void startLevel() {
            livesLeft = 2;
            tutorialStep = 0;
            pendingTutorialAdvance = false;
            // One medal per level already completed.
            medalCount = level - 1;
            logDebug("medal=" + medalCount);
            // Levels 1 to 11 form chapter 1, 12 to 23 chapter 2, and so on.
            chapter = (byte) (level / 12 + 1);
            // Odd levels start at the first row of their block. Even levels start at the block's
            // last row, 59 or 53, so their first advance wraps to its start, 54 or 48.
            if (level % 2 != 0) {
                lightIndex = (byte) ((level % 12 - 1) / 2 * 6);
            } else if (level % 4 == 0) {
                lightIndex = 59;
            } else {
                lightIndex = 53;
            }
            stageMarker = 0;
            // The first codes apply waveDelay ticks in; every heading is flagged meanwhile, so the
            // transition icon shows until then.
            waitingForWave = true;
            frameCounter = 0;
            lastEventFrame = 0;
            for (int idx = laneHighlights.length - 1; idx >= 0; idx--) {
                laneHighlights[idx] = 1;
            }
            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                laneStates[idx] = 3;
            }
            // 90 seconds in chapter 1, plus 60 for each later chapter.
            timeLeft = 90 + (chapter - 1) * 60;
            for (int idx = cars.length - 1; idx >= 0; idx--) {
                cars[idx][2] = 0;
                sideCars[idx][2] = 0;
            }
            safetyCar[2] = 0;
            pedestrian[2] = 0;
            clearCarInputs();
            spawnCar();
            playerX = 57;
            playerY = 57;
            playerFrame = 0;
            slideStep = 0;
            playerMoving = false;
            answerRight = false;
            phase = 0;
            strikes = 0;
            frameCounter = 0;
            alarmActive = false;
            lastTimerFrame = frameCounter;
            if (level % 2 != 0) {
                periodFrames = 8;
            }
            // Chapter 1 level 1 allows 2 occupied lanes, the rest of chapters 1 and 2 allow 3, and
            // chapter 3 onward allows 4.
            if (chapter == 1 && level == 1) {
                maxCarsPerWave = 2;
            } else if (chapter != 2 && (chapter != 1 || level <= 1)) {
                if (chapter >= 3) {
                    maxCarsPerWave = 4;
                }
            } else {
                maxCarsPerWave = 3;
            }
            if (level % 2 != 0) {
                // From level 5 the alarm starts at a random second between 20 and timeLeft - 30,
                // which is 20 to 60 in chapter 1. Before level 5 the value -37 is never reached.
                if (level >= 5) {
                    alarmTime = randomBetween(20, timeLeft - 30);
                } else {
                    alarmTime = -37;
                }
                // Chapter 1: one safety car, a 25-tick wait limit and a light change every 50
                // ticks. Chapters 2 and 3: one car (two or three from level 17, with an 18-tick
                // limit) and 35 ticks. Chapter 4 onward: four cars, 10 and 25.
                if (chapter == 1) {
                    safetyCarsLeft = 1;
                    waitLimit = 25;
                    lightInterval = 50;
                } else if (chapter != 2 && chapter != 3) {
                    if (chapter >= 4) {
                        safetyCarsLeft = 4;
                        waitLimit = 10;
                        lightInterval = 25;
                    }
                } else {
                    if (level >= 17) {
                        if (randomBetween(0, 1) == 0) {
                            safetyCarsLeft = 2;
                        } else {
                            safetyCarsLeft = 3;
                        }
                        waitLimit = 18;
                    } else {
                        safetyCarsLeft = 1;
                    }
                    lightInterval = 35;
                }
                fireMode = false;
                // From level 7 every odd level uses fire mode, with two safety cars of alternating
                // kind 8 and 10 and a random lane.
                if (level >= 7 || level > 7 && randomBetween(0, 100) <= 30) {
                    safetyCarsLeft = 2;
                    fireMode = true;
                    safetyKind = (byte) randomChoice(8, 10);
                    fireSafetyLane = (byte) randomBetween(0, 3);
                }
                clearCarOutcomes();
            }
            // Violator settings by chapter: occupied lanes 2, 3 or 4, alert chance 45, 65 or 75%,
            // light interval 60, 60 or 45, and spawn period 10, 10 or 8.
            if (level % 2 == 0 || state == stateViolatorTutorial) {
                falseCall = false;
                alertActive = false;
                pickingLane = false;
                if (chapter == 1) {
                    maxCarsPerWave = 2;
                    alertChance = 45;
                    lightInterval = 60;
                    periodFrames = 10;
                } else if (chapter == 2) {
                    maxCarsPerWave = 3;
                    alertChance = 65;
                    lightInterval = 60;
                    periodFrames = 10;
                } else if (chapter >= 3) {
                    maxCarsPerWave = 4;
                    alertChance = 75;
                    lightInterval = 45;
                    periodFrames = 8;
                }
                // From level 12 violations wait until 3 to 8 cars have spawned.
                if (level >= 12) {
                    spawnedCars = 0;
                    carGoIndex = randomBetween(3, 8);
                }
            }
        }

        /**
         * Moves to the next row of the level's block of six, wrapping from base + 5 back to base;
         * level 5 runs 12 to 17, then 12 again. Headings whose change crosses a straight code are
         * flagged for the transition icon.
         */
        private void advanceLightPhase() {
            if (lightIndex + 1 <= (level % 12 - 1) / 2 * 6 + 5) {
                lightIndex++;
            } else {
                lightIndex = (byte) ((level % 12 - 1) / 2 * 6);
            }
            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                byte code = (byte) lightSequences[lightIndex][idx];
                laneHighlights[idx] = 0;
                if (isCrossingConflict(laneStates[idx], code) || isCrossingConflict(code, laneStates[idx])) {
                    laneHighlights[idx] = 1;
                }
            }
        }

        /**
         * Cycles rows 0 to 5 in the traffic tutorial and 0 to 3 in the violator tutorial, flagging
         * conflicting changes the same way as advanceLightPhase.
         */
        private void advanceTutorialLight() {
            logDebug("lightIndex=" + lightIndex);
            if (state == stateTrafficTutorial) {
                if (lightIndex + 1 <= 5) {
                    lightIndex++;
                } else {
                    lightIndex = 0;
                }
            } else if (state == stateViolatorTutorial) {
                if (lightIndex + 1 <= 3) {
                    lightIndex++;
                } else {
                    lightIndex = 0;
                }
            }
            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                byte code = (byte) tutorialLightSequences[lightIndex][idx];
                laneHighlights[idx] = 0;
                if (isCrossingConflict(laneStates[idx], code) || isCrossingConflict(code, laneStates[idx])) {
                    laneHighlights[idx] = 1;
                }
            }
        }

        /**
         * Even-level counterpart of advanceLightPhase: cycles rows 48 to 53, or 54 to 59 when
         * level % 4 == 0.
         */
        private void advanceLightStage() {
            int lastIndex;
            if (level % 4 == 0) {
                lastIndex = 9;
            } else {
                lastIndex = 8;
            }
            if (lightIndex + 1 <= lastIndex * 6 + 5) {
                lightIndex++;
            } else {
                lightIndex = (byte) (lastIndex * 6);
            }
            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                byte code = (byte) lightSequences[lightIndex][idx];
                laneHighlights[idx] = 0;
                if (isCrossingConflict(laneStates[idx], code) || isCrossingConflict(code, laneStates[idx])) {
                    laneHighlights[idx] = 1;
                }
            }
        }

        /**
         * Draws timeLeft as m:ss from the digit strip, 10 px per digit, with the colon at x 100 of
         * the strip; 150 shows 2:30. There is only one minute digit, so values must stay below
         * 600.
         */
        private void drawTimer() {
            int minutes = timeLeft / 60;
            int tens = timeLeft % 60 / 10;
            int ones = timeLeft % 60 % 10;
            graphics.setClip(3, 113, 10, 15);
            graphics.drawImage(sprites[13], 3 - minutes * 10, 113, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(13, 113, 7, 15);
            graphics.drawImage(sprites[13], -87, 113, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(20, 113, 10, 15);
            graphics.drawImage(sprites[13], 20 - tens * 10, 113, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(30, 113, 10, 15);
            graphics.drawImage(sprites[13], 30 - ones * 10, 113, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * True when going from straight code 2 to a turn code or 4. Callers test both orders, so
         * any change between 2 and those codes is flagged.
         */
        private boolean isCrossingConflict(byte from, byte to) {
            return from == 2 && (to == 0 || to == 1 || to >= 4 && to <= 6);
        }

        /**
         * Draws and advances one lane's car. Mode 1 waits and mode 2 drives straight; the first
         * arrival in the stop zone halts the car (mode 1, flag 1). Turn modes 3 to 6 drive on
         * until the car reaches the target road, then switch to the new heading at that road's
         * fixed coordinate and drive straight.
         */
        private void updateCar(int lane) {
            if (cars[lane][2] != 0) {
                // Once a car has waited waitLimit ticks it blinks, hidden on two ticks out of
                // four.
                if (cars[lane][7] < waitLimit || frameCounter % 4 > 1) {
                    drawCar(lane);
                }
                if (cars[lane][4] <= 2) {
                    switch (cars[lane][4]) {
                        case 1:
                            // On odd levels outside alarms, a car held while its heading shows a
                            // go code counts waiting ticks, except in the traffic tutorial. At
                            // waitLimit in phase 0 it costs 4 points and starts a wrong-answer
                            // feedback phase.
                            if (level % 2 != 0 && !alarmActive && laneStates[(lane + 2) % 4] != 3 && laneStates[(lane + 2) % 4] != 4) {
                                if (phase == 0 && state != stateTrafficTutorial) {
                                    cars[lane][7]++;
                                }
                                if (cars[lane][7] >= waitLimit && phase == 0) {
                                    if (!alarmActive && phase == 0) {
                                        addStrikes(4);
                                    }
                                    phase = 1;
                                    answerRight = false;
                                    phaseStartFrame = frameCounter;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            moveCar(lane);
                            break;
                        default:
                            break;
                    }
                    // Flag 5 makes the stop happen only once; after the player releases the car it
                    // passes the zone without stopping again.
                    if (cars[lane][5] == 0 && isCarNearStop(lane)) {
                        cars[lane][4] = 1;
                        cars[lane][5] = 1;
                    }
                } else {
                    moveCar(lane);
                    switch (cars[lane][4]) {
                        case 3:
                            // Mode 3 from the top lane: once its bottom passes y 60, it becomes a
                            // left-heading car on y 61, with x moved back by length minus width
                            // for the new orientation.
                            if (lane == 0 && cars[lane][1] + carHeight(cars[lane][2]) > 60) {
                                cars[lane][0] -= carLength(cars[lane][2]) - carWidth(cars[lane][2]);
                                cars[lane][1] = 61;
                                cars[lane][3] = 3;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 2;
                                break;
                            } else if (lane == 1 && cars[lane][0] <= 42) {
                                cars[lane][0] = 48;
                                cars[lane][1] -= carDepth(cars[lane][2]);
                                cars[lane][3] = 2;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 0;
                                break;
                            } else {
                                break;
                            }
                        case 4:
                            if (lane == 2 && cars[lane][1] <= 68) {
                                cars[lane][1] = 80;
                                cars[lane][3] = 1;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 4;
                                break;
                            } else if (lane == 3 && cars[lane][0] + carLength(cars[lane][2]) >= 85) {
                                cars[lane][0] = 63;
                                cars[lane][1] -= carHeight(cars[lane][2]);
                                cars[lane][3] = 0;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 6;
                                break;
                            } else {
                                break;
                            }
                        case 5:
                            if (lane == 0 && cars[lane][1] + carHeight(cars[lane][2]) > 85) {
                                cars[lane][1] = 80;
                                cars[lane][3] = 1;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 4;
                                break;
                            } else if (lane == 3 && cars[lane][0] + carLength(cars[lane][2]) >= 62) {
                                cars[lane][0] = 48;
                                cars[lane][1] -= carHeight(cars[lane][2]) - carDepth(cars[lane][2]);
                                cars[lane][3] = 2;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 0;
                                break;
                            } else {
                                break;
                            }
                        case 6:
                            if (lane == 2 && cars[lane][1] < 45) {
                                cars[lane][0] -= carLength(cars[lane][2]) - carWidth(cars[lane][2]);
                                cars[lane][1] = 61;
                                cars[lane][3] = 3;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 2;
                                break;
                            } else if (lane == 1 && cars[lane][0] <= 70) {
                                cars[lane][0] = 64;
                                cars[lane][1] -= carHeight(cars[lane][2]);
                                cars[lane][3] = 0;
                                cars[lane][4] = 2;
                                cars[lane][5] = 1;
                                cars[lane][6] = 6;
                                break;
                            } else {
                                break;
                            }
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }

        /**
         * Box of a vertical vehicle of kind 1 to 10, 0 for other kinds: carWidth and carHeight
         * apply when heading up or down, carLength and carDepth when heading left or right.
         */
        private int carWidth(int kind) {
            int width = 0;
            switch (kind) {
                case 1:
                    width = 15;
                    break;
                case 2:
                    width = 12;
                    break;
                case 3:
                    width = 16;
                    break;
                case 4:
                    width = 12;
                    break;
                case 5:
                    width = 15;
                    break;
                case 6:
                    width = 14;
                    break;
                case 7:
                    width = 11;
                    break;
                case 8:
                    width = 15;
                    break;
                case 9:
                    width = 13;
                    break;
                case 10:
                    width = 18;
                    break;
                default:
                    break;
            }
            return width;
        }

        private int carHeight(int kind) {
            int height = 0;
            switch (kind) {
                case 1:
                    height = 35;
                    break;
                case 2:
                    height = 19;
                    break;
                case 3:
                    height = 25;
                    break;
                case 4:
                    height = 16;
                    break;
                case 5:
                    height = 26;
                    break;
                case 6:
                    height = 21;
                    break;
                case 7:
                    height = 19;
                    break;
                case 8:
                    height = 26;
                    break;
                case 9:
                    height = 26;
                    break;
                case 10:
                    height = 33;
                    break;
                default:
                    break;
            }
            return height;
        }

        private int carLength(int kind) {
            int length = 0;
            switch (kind) {
                case 1:
                    length = 60;
                    break;
                case 2:
                    length = 34;
                    break;
                case 3:
                    length = 33;
                    break;
                case 4:
                    length = 29;
                    break;
                case 5:
                    length = 39;
                    break;
                case 6:
                    length = 46;
                    break;
                case 7:
                    length = 34;
                    break;
                case 8:
                    length = 33;
                    break;
                case 9:
                    length = 43;
                    break;
                case 10:
                    length = 47;
                    break;
                default:
                    break;
            }
            return length;
        }

        private int carDepth(int kind) {
            int depth = 0;
            switch (kind) {
                case 1:
                    depth = 24;
                    break;
                case 2:
                    depth = 17;
                    break;
                case 3:
                    depth = 19;
                    break;
                case 4:
                    depth = 15;
                    break;
                case 5:
                    depth = 20;
                    break;
                case 6:
                    depth = 16;
                    break;
                case 7:
                    depth = 17;
                    break;
                case 8:
                    depth = 21;
                    break;
                case 9:
                    depth = 21;
                    break;
                case 10:
                    depth = 22;
                    break;
                default:
                    break;
            }
            return depth;
        }

        /**
         * Kinds 1 to 5 map to sprites 15 to 23 in steps of 2, kinds 6 to 10 to 31 to 39; kind 7
         * gives 33. horizontalSpriteIndex is the same sequence one lower.
         */
        private int verticalSpriteIndex(int kind) {
            if (kind < 6) {
                return 15 + (kind - 1) * 2;
            }
            return 31 + (kind - 6) * 2;
        }

        private int horizontalSpriteIndex(int kind) {
            if (kind < 6) {
                return 14 + (kind - 1) * 2;
            }
            return 30 + (kind - 6) * 2;
        }

        /**
         * Picks the frame by heading. Up shows the second frame of the vertical sprite and down
         * the first; right shows the second frame of the horizontal sprite and left the first. For
         * horizontal headings y is the bottom edge, so the clip starts at y - depth.
         */
        private void drawCar(int lane) {
            switch (cars[lane][3]) {
                case 0:
                    graphics.setClip(cars[lane][0], cars[lane][1], carWidth(cars[lane][2]), carHeight(cars[lane][2]));
                    graphics.drawImage(sprites[verticalSpriteIndex(cars[lane][2])], cars[lane][0] - carWidth(cars[lane][2]), cars[lane][1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    graphics.setClip(cars[lane][0], cars[lane][1] - carDepth(cars[lane][2]), carLength(cars[lane][2]), carDepth(cars[lane][2]));
                    graphics.drawImage(sprites[horizontalSpriteIndex(cars[lane][2])], cars[lane][0] - carLength(cars[lane][2]), cars[lane][1], Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 2:
                    graphics.setClip(cars[lane][0], cars[lane][1], carWidth(cars[lane][2]), carHeight(cars[lane][2]));
                    graphics.drawImage(sprites[verticalSpriteIndex(cars[lane][2])], cars[lane][0], cars[lane][1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    graphics.setClip(cars[lane][0], cars[lane][1] - carDepth(cars[lane][2]), carLength(cars[lane][2]), carDepth(cars[lane][2]));
                    graphics.drawImage(sprites[horizontalSpriteIndex(cars[lane][2])], cars[lane][0], cars[lane][1], Graphics.BOTTOM | Graphics.LEFT);
                    break;
                default:
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Moves 4 px per tick along the heading; a car fully off-screen frees its slot. Even
         * levels freeze movement during feedback and while picking. An unjudged type-0 violator
         * that crosses its escape line (bottom above 23, x or y beyond 105, or front at 23) or
         * leaves the screen triggers violatorEscaped.
         */
        private void moveCar(int lane) {
            if ((phase != 1 || level % 2 != 0) && (level % 2 != 0 || !pickingLane)) {
                switch (cars[lane][3]) {
                    case 0:
                        cars[lane][1] -= 4;
                        if (alertType == 0 && alertActive && alertLane == lane && cars[lane][1] + carHeight(cars[lane][2]) < 23) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (cars[lane][1] < -carHeight(cars[lane][2])) {
                            cars[lane][2] = 0;
                            break;
                        }
                        break;
                    case 1:
                        cars[lane][0] += 4;
                        if (alertType == 0 && alertActive && alertLane == lane && cars[lane][0] > 105) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (cars[lane][0] > screenWidth) {
                            cars[lane][2] = 0;
                            break;
                        }
                        break;
                    case 2:
                        cars[lane][1] += 4;
                        if (alertType == 0 && alertActive && alertLane == lane && cars[lane][1] > 105) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (cars[lane][1] > screenHeight) {
                            cars[lane][2] = 0;
                            break;
                        }
                        break;
                    case 3:
                        cars[lane][0] -= 4;
                        if (alertType == 0 && alertActive && alertLane == lane && cars[lane][0] + carLength(cars[lane][2]) <= 23) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (cars[lane][0] < -carLength(cars[lane][2])) {
                            cars[lane][2] = 0;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                if (level % 2 == 0 && cars[lane][2] == 0 && alertType == 0 && alertActive && alertLane == lane) {
                    alertActive = false;
                    violatorEscaped();
                }
            }
        }

        /**
         * Empties both input slots by setting them to -1.
         */
        private void clearCarInputs() {
            for (int idx = pressedLanes.length - 1; idx >= 0; idx--) {
                pressedLanes[idx] = -1;
            }
        }

        /**
         * Judges the queued presses against the signals. One press releases the car heading that
         * way straight on; two release it into the turn given by lightPairCode. With no press, no
         * car in that lane, or an invalid pair, nothing happens and the presses stay queued.
         */
        private void resolveInput() {
            int count = 0;
            for (int idx = pressedLanes.length - 1; idx >= 0; idx--) {
                if (pressedLanes[idx] != -1) {
                    count++;
                }
            }
            if (count == 0) {
                return;
            }
            if (count == 1) {
                // The car judged is the one heading the pressed way, found in lane (press + 2) %
                // 4: pressing up (0) addresses the bottom lane's car.
                if (cars[(pressedLanes[0] + 2) % 4][2] == 0) {
                    return;
                }
                // A waiting car is released straight on; the press is judged even when the car was
                // not waiting.
                if (cars[(pressedLanes[0] + 2) % 4][4] == 1) {
                    cars[(pressedLanes[0] + 2) % 4][4] = 2;
                    cars[(pressedLanes[0] + 2) % 4][3] = pressedLanes[0];
                    if (sideCars[(pressedLanes[0] + 2) % 4][2] != 0) {
                        sideCars[(pressedLanes[0] + 2) % 4][4] = 2;
                        sideCars[(pressedLanes[0] + 2) % 4][3] = pressedLanes[0];
                    }
                    // Releasing the car in the safety lane also lets a held safety car follow.
                    if (alarmActive && (pressedLanes[0] + 2) % 4 == safetyLane && safetyCar[2] != 0 && safetyCar[5] == 0) {
                        safetyCar[5] = 1;
                    }
                }
                startStraightAnimation(pressedLanes[0]);
                answerRight = checkGoodPress(1);
                // In fire mode a press toward the fire fails the alarm at once, for 10 points.
                if (fireMode && alarmActive && pressedLanes[0] == (fireSafetyLane + 2) % 4) {
                    answerRight = false;
                    alarmActive = false;
                    fireMode = false;
                    addStrikes(10);
                    phase = 1;
                    stopAllSounds();
                }
                // The ordinary 4-point charge applies only in phase 0 outside an alarm.
                if (!answerRight && !alarmActive && phase == 0) {
                    addStrikes(4);
                }
                phase = 1;
                phaseStartFrame = frameCounter;
                // A wrong answer removes all cars (outside an alarm) and arms the hint blink.
                if (!answerRight) {
                    showHint = true;
                    clearAllCars();
                } else {
                    showHint = false;
                }
            } else if (count == 2) {
                // Two presses of the same key while the lane of that number holds a car are
                // ignored.
                if (pressedLanes[0] == pressedLanes[1] && cars[pressedLanes[0]][2] != 0) {
                    return;
                }
                if (cars[(pressedLanes[0] + 2) % 4][2] == 0) {
                    return;
                }
                if (lightPairCode(pressedLanes[0], pressedLanes[1]) == -1) {
                    return;
                }
                if (cars[(pressedLanes[0] + 2) % 4][4] == 1) {
                    // The move mode is 3 plus the pair code, and the first press selects the car.
                    // Down then left (2, 3) gives mode 3 for the top-lane car, which updateCar
                    // turns to head left.
                    cars[(pressedLanes[0] + 2) % 4][4] = 3 + lightPairCode(pressedLanes[0], pressedLanes[1]);
                    if (sideCars[(pressedLanes[0] + 2) % 4][2] != 0) {
                        sideCars[(pressedLanes[0] + 2) % 4][4] = 3 + lightPairCode(pressedLanes[0], pressedLanes[1]);
                    }
                    if (alarmActive && (pressedLanes[0] + 2) % 4 == safetyLane && safetyCar[2] != 0 && safetyCar[5] == 0) {
                        safetyCar[5] = 1;
                    }
                    answerRight = checkGoodPress(2);
                    if (fireMode && alarmActive && pressedLanes[1] == (fireSafetyLane + 2) % 4) {
                        answerRight = false;
                        alarmActive = false;
                        fireMode = false;
                        addStrikes(10);
                        phase = 1;
                        stopAllSounds();
                    }
                    if (!answerRight && !alarmActive && phase == 0) {
                        addStrikes(4);
                    }
                    phase = 1;
                    startTurnAnimation(pressedLanes[0], pressedLanes[1]);
                    phaseStartFrame = frameCounter;
                    if (!answerRight) {
                        showHint = true;
                        clearAllCars();
                    } else {
                        showHint = false;
                    }
                }
            }
        }

        /**
         * Fills the first empty slot; once both are full, presses are ignored until the slots are
         * cleared.
         */
        private void queueLanePress(int lane) {
            if (pressedLanes[pressedLanes.length - 1] != -1) {
                return;
            }
            for (int idx = 0; idx <= pressedLanes.length - 1; idx++) {
                if (pressedLanes[idx] == -1) {
                    pressedLanes[idx] = (byte) lane;
                    return;
                }
            }
        }

        /**
         * True once the car has entered its approach zone: top lane when its bottom passes y 22,
         * right lane when x drops below 105, bottom lane when y drops below 107, left lane when
         * its front passes x 22. A top-lane car of height 19 entering at -20 stops after 6 ticks,
         * at y 4.
         */
        private boolean isCarNearStop(int lane) {
            boolean near = false;
            switch (lane) {
                case 0:
                    if (cars[lane][1] + carHeight(cars[lane][2]) > 22) {
                        near = true;
                        break;
                    }
                    break;
                case 1:
                    if (cars[lane][0] < 105) {
                        near = true;
                        break;
                    }
                    break;
                case 2:
                    if (cars[lane][1] < 107) {
                        near = true;
                        break;
                    }
                    break;
                case 3:
                    if (cars[lane][0] + carLength(cars[lane][2]) > 22) {
                        near = true;
                        break;
                    }
                    break;
                default:
                    break;
            }
            return near;
        }

        /**
         * Maps an unordered pair of perpendicular directions to 0 to 3: {2,3} gives 0, {0,1} gives
         * 1, {2,1} gives 2 and {0,3} gives 3. Any other pair, including parallel ones, gives -1.
         */
        private int lightPairCode(byte laneA, byte laneB) {
            if (laneA == 2 && laneB == 3 || laneA == 3 && laneB == 2) {
                return 0;
            }
            if (laneA == 0 && laneB == 1 || laneA == 1 && laneB == 0) {
                return 1;
            }
            if (laneA == 2 && laneB == 1 || laneA == 1 && laneB == 2) {
                return 2;
            }
            if (laneA == 0 && laneB == 3 || laneA == 3 && laneB == 0) {
                return 3;
            }
            return -1;
        }

        /**
         * Kind 1 is right when the pressed heading shows code 2. Kind 2 requires the first
         * heading's code to match the second press: 0 to turn to head left (3), 5 to head right
         * (1), 1 to head up (0), 6 to head down (2). Either kind also restarts the feedback clock.
         */
        private boolean checkGoodPress(int kind) {
            phaseStartFrame = frameCounter;
            if (kind == 1) {
                if (laneStates[pressedLanes[0]] == 2) {
                    return true;
                }
            } else if (kind == 2) {
                if (pressedLanes[0] == 0) {
                    if (pressedLanes[1] == 3 && laneStates[0] == 0 || pressedLanes[1] == 1 && laneStates[0] == 5) {
                        return true;
                    }
                } else if (pressedLanes[0] == 1) {
                    if (pressedLanes[1] == 2 && laneStates[1] == 6 || pressedLanes[1] == 0 && laneStates[1] == 1) {
                        return true;
                    }
                } else if (pressedLanes[0] == 2) {
                    if (pressedLanes[1] == 1 && laneStates[2] == 5 || pressedLanes[1] == 3 && laneStates[2] == 0) {
                        return true;
                    }
                } else if (pressedLanes[0] == 3 && (pressedLanes[1] == 0 && laneStates[3] == 1 || pressedLanes[1] == 2 && laneStates[3] == 6)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Feedback phase. On even ticks it flashes the right or wrong mark beside the officer and,
         * in violator modes, redraws the judged violator over the frozen scene; even levels
         * outside the tutorial also label the violation. 12 ticks after phaseStartFrame it ends
         * phase 1, clears inputs and the alert, and removes all cars after a wrong answer or in
         * violator modes.
         */
        private void drawWarningOverlay() {
            if (frameCounter % 2 == 0) {
                graphics.setClip(playerX - 4, playerY - 4, 20, 20);
                // The mark sprite holds two 20-pixel frames: the first for right, the second for
                // wrong.
                if (answerRight) {
                    graphics.drawImage(sprites[1], playerX - 4, playerY - 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(sprites[1], playerX - 4 - 20, playerY - 4, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (state == stateViolatorPlay || state == stateViolatorTutorial) {
                    switch (alertType) {
                        case 0:
                            updateCar(alertLane);
                            if (sideCars[alertLane][2] != 0) {
                                updateSideCar(alertLane);
                                break;
                            }
                            break;
                        case 1:
                            updateSideCar(alertLane);
                            break;
                        case 2:
                            drawFootLight();
                            break;
                        case 3:
                            updateSideCar(alertLane);
                            break;
                    }
                }
            }
            if (level % 2 == 0 && !falseCall && state != stateViolatorTutorial) {
                switch (alertType) {
                    case 0:
                    case 1:
                    case 2:
                        drawPanel(40, 33, 40, 16);
                        drawWrappedText(graphics, 44, 37, 40, 16, Graphics.TOP | Graphics.LEFT, "闯红灯", 0, smallFont, 0, 0, 0);
                        break;
                    case 3:
                        drawPanel(40, 33, 50, 16);
                        drawWrappedText(graphics, 44, 37, 50, 16, Graphics.TOP | Graphics.LEFT, "骑车带人", 0, smallFont, 0, 0, 0);
                        break;
                }
            }
            if (frameCounter - phaseStartFrame >= 12) {
                falseCall = false;
                phase = 0;
                clearCarInputs();
                alertActive = false;
                if (!answerRight || state == stateViolatorPlay || state == stateViolatorTutorial) {
                    clearAllCars();
                }
                // A new spawn gate of 3 to 10 cars is drawn for the next violation.
                if (level >= 12) {
                    spawnedCars = 0;
                    carGoIndex = randomBetween(3, 10);
                    logDebug("carGoIndex=" + carGoIndex);
                }
            }
        }

        /**
         * Empties every car and side slot unless an alarm runs, and always removes the pedestrian.
         */
        private void clearAllCars() {
            if (!alarmActive) {
                for (int idx = cars.length - 1; idx >= 0; idx--) {
                    cars[idx][2] = 0;
                    sideCars[idx][2] = 0;
                }
            }
            pedestrian[2] = 0;
            logStat(4L);
        }

        /**
         * Draws one 2x2 red dot per strike point, 3 px apart from x 5, over the gauge sprite.
         */
        private void drawPenalties() {
            graphics.drawImage(sprites[6], 2, 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 0, 0);
            for (int idx = 0; idx <= strikes - 1; idx++) {
                graphics.fillRect(5 + 3 * idx, 5, 2, 2);
            }
        }

        /**
         * Moves a lane's car one pixel toward its stop coordinate (bottom at 22, x 105, y 107,
         * front at 22). During an alarm it also snaps a safety car in that lane to 10 px behind
         * the car while the safety car is still near the entry edge. A side vehicle in the lane
         * moves one pixel as well.
         */
        private void nudgeCarTowardStop(int lane) {
            switch (lane) {
                case 0:
                    if (cars[lane][1] + carHeight(cars[lane][2]) > 22) {
                        cars[lane][1]--;
                        break;
                    } else if (cars[lane][1] + carHeight(cars[lane][2]) < 22) {
                        cars[lane][1]++;
                        break;
                    }
                    break;
                case 1:
                    if (cars[lane][0] < 105) {
                        cars[lane][0]++;
                        break;
                    } else if (cars[lane][0] > 105) {
                        cars[lane][0]--;
                        break;
                    }
                    break;
                case 2:
                    if (cars[lane][1] < 107) {
                        cars[lane][1]++;
                        break;
                    } else if (cars[lane][1] > 107) {
                        cars[lane][1]--;
                        break;
                    }
                    break;
                case 3:
                    if (cars[lane][0] + carLength(cars[lane][2]) > 22) {
                        cars[lane][0]--;
                        break;
                    } else if (cars[lane][0] + carLength(cars[lane][2]) < 22) {
                        cars[lane][0]++;
                        break;
                    }
                    break;
                default:
                    break;
            }
            if (alarmActive && safetyLane == lane) {
                switch (safetyLane) {
                    case 0:
                        if (safetyCar[1] + carHeight(safetyCar[2]) > 10) {
                            return;
                        }
                        break;
                    case 1:
                        if (safetyCar[0] < 118) {
                            return;
                        }
                        break;
                    case 2:
                        if (safetyCar[1] < 118) {
                            return;
                        }
                        break;
                    case 3:
                        if (safetyCar[0] + carLength(safetyCar[2]) > 10) {
                            return;
                        }
                        break;
                }
                switch (safetyLane) {
                    case 0:
                        safetyCar[1] = cars[safetyLane][1] - (carHeight(safetyCar[2]) + 10);
                        break;
                    case 1:
                        safetyCar[0] = cars[safetyLane][0] + (carWidth(cars[safetyLane][2]) + 10);
                        break;
                    case 2:
                        safetyCar[1] = cars[safetyLane][1] + carHeight(cars[safetyLane][2]) + 10;
                        break;
                    case 3:
                        safetyCar[0] = cars[safetyLane][0] - (carWidth(safetyCar[2]) + 10);
                        break;
                }
            }
            if (sideCars[lane][2] != 0) {
                switch (lane) {
                    case 0:
                        if (sideCars[lane][1] + sideCarHeight(sideCars[lane][2]) >= 22) {
                            sideCars[lane][1]--;
                            break;
                        }
                        break;
                    case 1:
                        if (sideCars[lane][0] <= 105) {
                            sideCars[lane][0]++;
                            break;
                        }
                        break;
                    case 2:
                        if (sideCars[lane][1] <= 107) {
                            sideCars[lane][1]++;
                            break;
                        }
                        break;
                    case 3:
                        if (sideCars[lane][0] + carLength(sideCars[lane][2]) >= 22) {
                            sideCars[lane][0]--;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Gesture facing the car's heading, using pose 4.
         */
        private void startCarAnimation(int lane) {
            playerMoving = true;
            playerMoveFrame = frameCounter;
            playerFrame = (lane + 2) % 4;
            slideStep = 4;
        }

        /**
         * Straight gesture: faces dir and uses pose 1.
         */
        private void startStraightAnimation(byte dir) {
            playerMoving = true;
            playerMoveFrame = frameCounter;
            playerFrame = dir;
            slideStep = 1;
        }

        /**
         * Turn gesture facing dir, with pose 3 or 2 depending on the side of the turn. Facing up
         * (0), turning left (3) uses 3 and turning right (1) uses 2.
         */
        private void startTurnAnimation(byte dir, byte turn) {
            playerMoving = true;
            playerMoveFrame = frameCounter;
            playerFrame = dir;
            switch (dir) {
                case 0:
                    if (turn == 3) {
                        slideStep = 3;
                        break;
                    } else if (turn == 1) {
                        slideStep = 2;
                        break;
                    }
                    break;
                case 1:
                    if (turn == 0) {
                        slideStep = 3;
                        break;
                    } else if (turn == 2) {
                        slideStep = 2;
                        break;
                    }
                    break;
                case 2:
                    if (turn == 3) {
                        slideStep = 2;
                        break;
                    } else if (turn == 1) {
                        slideStep = 3;
                        break;
                    }
                    break;
                case 3:
                    if (turn == 0) {
                        slideStep = 3;
                        break;
                    } else if (turn == 2) {
                        slideStep = 2;
                        break;
                    }
                    break;
            }
        }

        /**
         * Draws and moves everything in layer order 0 to 6. Each layer takes side vehicles, then
         * cars, then the safety car on odd levels during an alarm. Layer 3 is the officer, hidden
         * on even levels while picking, plus the foot light during an alarm. The pedestrian comes
         * last, on top.
         */
        private void updateAllCars() {
            for (int slot = 0; slot <= 6; slot++) {
                if (slot != 3) {
                    for (int idx = sideCars.length - 1; idx >= 0; idx--) {
                        if (sideCars[idx][6] == slot) {
                            updateSideCar(idx);
                        }
                    }
                    for (int idx = cars.length - 1; idx >= 0; idx--) {
                        if (cars[idx][6] == slot) {
                            updateCar(idx);
                        }
                    }
                    if (level % 2 != 0 && alarmActive && safetyCar[6] == slot) {
                        updateSafetyCar();
                    }
                } else {
                    if (level % 2 != 0 || !pickingLane) {
                        drawPlayer();
                    }
                    if (level % 2 != 0 && alarmActive) {
                        drawFootLight();
                    }
                }
            }
            if (pedestrian[2] != 0) {
                updatePedestrian();
            }
        }

        /**
         * Same scheme as updateCar for the side vehicle: straight driving, a one-time stop in the
         * approach zone, and turn modes 3 to 6 that switch to the new road's coordinates.
         */
        private void updateSideCar(int lane) {
            if (sideCars[lane][2] != 0) {
                drawSideCar(lane);
                if (sideCars[lane][4] <= 2) {
                    switch (sideCars[lane][4]) {
                        case 2:
                            moveSideCar(lane);
                            break;
                    }
                    if (sideCars[lane][5] == 0 && isSideCarNearStop(lane)) {
                        sideCars[lane][4] = 1;
                        sideCars[lane][5] = 1;
                    }
                } else {
                    moveSideCar(lane);
                    switch (sideCars[lane][4]) {
                        case 3:
                            if (lane == 0 && sideCars[lane][1] + sideCarHeight(sideCars[lane][2]) > 52) {
                                sideCars[lane][0] -= sideCarWidth(sideCars[lane][2]) - sideCarWidth(sideCars[lane][2]);
                                sideCars[lane][1] = 48 - sideCarHeight(sideCars[lane][2]);
                                sideCars[lane][3] = 3;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 1;
                                break;
                            } else if (lane == 1 && sideCars[lane][0] <= 42) {
                                sideCars[lane][0] = 36;
                                sideCars[lane][3] = 2;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 0;
                                break;
                            } else {
                                break;
                            }
                        case 4:
                            if (lane == 2 && sideCars[lane][1] <= 68) {
                                sideCars[lane][1] = 88 - sideCarHeight(sideCars[lane][2]);
                                sideCars[lane][3] = 1;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 4;
                                break;
                            } else if (lane == 3 && sideCars[lane][0] + sideCarWidth(sideCars[lane][2]) >= 85) {
                                sideCars[lane][0] = 90 - sideCarWidth(sideCars[lane][2]);
                                sideCars[lane][3] = 0;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 6;
                                break;
                            } else {
                                break;
                            }
                        case 5:
                            if (lane == 0 && sideCars[lane][1] + sideCarHeight(sideCars[lane][2]) > 85) {
                                sideCars[lane][1] = 88 - sideCarHeight(sideCars[lane][2]);
                                sideCars[lane][3] = 1;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 4;
                                break;
                            } else if (lane == 3 && sideCars[lane][0] + sideCarWidth(sideCars[lane][2]) >= 46) {
                                sideCars[lane][0] = 36;
                                sideCars[lane][1] -= sideCarHeight(sideCars[lane][2]) - sideCarHeight(sideCars[lane][2]);
                                sideCars[lane][3] = 2;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 0;
                                break;
                            } else {
                                break;
                            }
                        case 6:
                            if (lane == 2 && sideCars[lane][1] < 40) {
                                sideCars[lane][0] -= sideCarWidth(sideCars[lane][2]) - sideCarWidth(sideCars[lane][2]);
                                sideCars[lane][1] = 46 - sideCarHeight(sideCars[lane][2]);
                                sideCars[lane][3] = 3;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 2;
                                break;
                            } else if (lane == 1 && sideCars[lane][0] <= 70) {
                                sideCars[lane][0] = 74;
                                sideCars[lane][3] = 0;
                                sideCars[lane][4] = 2;
                                sideCars[lane][5] = 1;
                                sideCars[lane][6] = 6;
                                break;
                            } else {
                                break;
                            }
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }

        /**
         * Moves a side vehicle one pixel toward its stop coordinate. Unlike the car version it
         * always moves, so exactly on the line it steps one pixel onward.
         */
        private void nudgeSideCarTowardStop(int lane) {
            switch (lane) {
                case 0:
                    if (sideCars[lane][1] + sideCarHeight(sideCars[lane][2]) > 22) {
                        sideCars[lane][1]--;
                        return;
                    }
                    sideCars[lane][1]++;
                    return;
                case 1:
                    if (sideCars[lane][0] < 105) {
                        sideCars[lane][0]++;
                        return;
                    }
                    sideCars[lane][0]--;
                    return;
                case 2:
                    if (sideCars[lane][1] < 107) {
                        sideCars[lane][1]++;
                        return;
                    }
                    sideCars[lane][1]--;
                    return;
                case 3:
                    if (sideCars[lane][0] + sideCarWidth(sideCars[lane][2]) > 22) {
                        sideCars[lane][0]--;
                        return;
                    }
                    sideCars[lane][0]++;
                    return;
                default:
                    return;
            }
        }

        /**
         * Moves 3 px per tick, frozen under the same rules as moveCar. An unjudged type 1 or 3
         * violator escapes at the same lines, or on leaving the screen, and triggers
         * violatorEscaped.
         */
        private void moveSideCar(int lane) {
            if ((phase != 1 || level % 2 != 0) && (level % 2 != 0 || !pickingLane)) {
                switch (sideCars[lane][3]) {
                    case 0:
                        sideCars[lane][1] -= 3;
                        if (alertType != 1 && alertType != 3 || !alertActive || alertLane != lane || sideCars[lane][1] + sideCarHeight(sideCars[lane][2]) >= 23) {
                            if (sideCars[lane][1] < -sideCarHeight(sideCars[lane][2])) {
                                sideCars[lane][2] = 0;
                                break;
                            }
                        } else {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        }
                        break;
                    case 1:
                        sideCars[lane][0] += 3;
                        if (alertType != 1 && alertType != 3 || !alertActive || alertLane != lane || sideCars[lane][0] + sideCarWidth(sideCars[lane][2]) <= 105) {
                            if (sideCars[lane][0] > screenWidth) {
                                sideCars[lane][2] = 0;
                                break;
                            }
                        } else {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        }
                        break;
                    case 2:
                        sideCars[lane][1] += 3;
                        if (alertType != 1 && alertType != 3 || !alertActive || alertLane != lane || sideCars[lane][1] <= 105) {
                            if (sideCars[lane][1] > screenHeight) {
                                sideCars[lane][2] = 0;
                                break;
                            }
                        } else {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        }
                        break;
                    case 3:
                        sideCars[lane][0] -= 3;
                        if (alertType != 1 && alertType != 3 || !alertActive || alertLane != lane || sideCars[lane][0] + sideCarWidth(sideCars[lane][2]) >= 23) {
                            if (sideCars[lane][0] < -sideCarWidth(sideCars[lane][2])) {
                                sideCars[lane][2] = 0;
                                break;
                            }
                        } else {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                if (level % 2 == 0 && sideCars[lane][2] == 0 && (alertType == 1 || alertType == 3) && alertActive && alertLane == lane) {
                    alertActive = false;
                    violatorEscaped();
                }
            }
        }

        /**
         * Shows frame heading of the side-vehicle sprite, each frame one vehicle width wide.
         */
        private void drawSideCar(int lane) {
            graphics.setClip(sideCars[lane][0], sideCars[lane][1], sideCarWidth(sideCars[lane][2]), sideCarHeight(sideCars[lane][2]));
            graphics.drawImage(sprites[sideCarSpriteIndex(sideCars[lane][2])], sideCars[lane][0] - sideCars[lane][3] * sideCarWidth(sideCars[lane][2]), sideCars[lane][1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Sizes for side kinds 11 to 15, -1 for any other kind.
         */
        private int sideCarHeight(int kind) {
            int height = -1;
            switch (kind) {
                case 11:
                    height = 16;
                    break;
                case 12:
                    height = 17;
                    break;
                case 13:
                    height = 18;
                    break;
                case 14:
                    height = 17;
                    break;
                case 15:
                    height = 18;
                    break;
                default:
                    break;
            }
            return height;
        }

        private int sideCarWidth(int kind) {
            int width = -1;
            switch (kind) {
                case 11:
                    width = 16;
                    break;
                case 12:
                    width = 17;
                    break;
                case 13:
                    width = 18;
                    break;
                case 14:
                    width = 16;
                    break;
                case 15:
                    width = 18;
                    break;
                default:
                    break;
            }
            return width;
        }

        /**
         * Kinds 11 to 15 map to sprites 24 to 28.
         */
        private int sideCarSpriteIndex(int kind) {
            return kind - 11 + 24;
        }

        /**
         * Same approach zones as isCarNearStop, using the side vehicle's own size.
         */
        private boolean isSideCarNearStop(int lane) {
            boolean near = false;
            switch (lane) {
                case 0:
                    if (sideCars[lane][1] + sideCarHeight(sideCars[lane][2]) > 22) {
                        near = true;
                        break;
                    }
                    break;
                case 1:
                    if (sideCars[lane][0] < 105) {
                        near = true;
                        break;
                    }
                    break;
                case 2:
                    if (sideCars[lane][1] < 107) {
                        near = true;
                        break;
                    }
                    break;
                case 3:
                    if (sideCars[lane][0] + sideCarWidth(sideCars[lane][2]) > 22) {
                        near = true;
                        break;
                    }
                    break;
                default:
                    break;
            }
            return near;
        }

        /**
         * Returns either value with equal chance.
         */
        private int randomChoice(int first, int second) {
            if (randomBetween(0, 1) == 0) {
                return first;
            }
            return second;
        }

        /**
         * Walks 4 px per tick in its direction, frozen on even levels while picking; leaving the
         * screen removes it. An unjudged pedestrian violation escapes at 23 or 105, or on leaving,
         * and triggers violatorEscaped.
         */
        private void movePedestrian() {
            if (level % 2 != 0 || !pickingLane) {
                switch (pedestrian[3]) {
                    case 0:
                        pedestrian[1] -= 4;
                        if (alertType == 2 && alertActive && pedestrian[1] <= 23) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (pedestrian[1] <= -15) {
                            pedestrian[2] = 0;
                            logStat(6L);
                            break;
                        }
                        break;
                    case 1:
                        pedestrian[0] += 4;
                        if (alertType == 2 && alertActive && pedestrian[0] >= 105) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (pedestrian[0] >= 148) {
                            pedestrian[2] = 0;
                            logStat(7L);
                            break;
                        }
                        break;
                    case 2:
                        pedestrian[1] += 4;
                        if (alertType == 2 && alertActive && pedestrian[1] >= 105) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (pedestrian[1] >= screenHeight) {
                            pedestrian[2] = 0;
                            logStat(8L);
                            break;
                        }
                        break;
                    case 3:
                        pedestrian[0] -= 4;
                        if (alertType == 2 && alertActive && pedestrian[0] <= 23) {
                            alertActive = false;
                            violatorEscaped();
                            break;
                        } else if (pedestrian[0] <= -20) {
                            pedestrian[2] = 0;
                            logStat(9L);
                            break;
                        }
                        break;
                }
                if (level % 2 == 0 && pedestrian[2] == 0 && alertType == 2 && alertActive) {
                    alertActive = false;
                    violatorEscaped();
                }
            }
        }

        /**
         * Moves the alarm on to its next safety car. Normal mode draws a random lane and a kind
         * from 6 to 10, and ends the alarm as a success once the count goes negative. Fire mode
         * alternates kinds 8 and 10 in fireSafetyLane; at -1 it records the tick, and at -2 it
         * ends the alarm as a success.
         */
        private void nextSafetyCar() {
            safetyCarsLeft--;
            if (safetyCarsLeft < 0) {
                if (!fireMode) {
                    alarmActive = false;
                    answerRight = true;
                    phase = 1;
                    phaseStartFrame = frameCounter;
                    return;
                }
                if (safetyCarsLeft == -1) {
                    lastSafetyCarFrame = frameCounter;
                } else if (safetyCarsLeft == -2) {
                    fireMode = false;
                    alarmActive = false;
                    answerRight = true;
                    phase = 1;
                    phaseStartFrame = frameCounter;
                    return;
                }
            } else if (fireMode) {
                safetyKind = safetyKind == 8 ? (byte) 10 : (byte) 8;
                safetyLane = fireSafetyLane;
                lastActionType = 2;
            } else {
                safetyLane = (byte) randomBetween(0, 3);
                safetyKind = (byte) randomBetween(6, 10);
                lastActionType = 2;
            }
        }

        /**
         * Draws the safety car and moves it when its lane's car is gone or it has been released
         * (flag 1). In fire mode, reaching the fire scene removes it, marks the arrival and calls
         * for the next car.
         */
        private void updateSafetyCar() {
            if (safetyCar[2] != 0) {
                drawSafetyCar(safetyLane);
                if (cars[safetyLane][2] == 0) {
                    moveSafetyCar(safetyLane);
                } else if (safetyCar[5] != 1) {
                    for (int idx = safetyCar.length - 1; idx >= 0; idx--) {
                        logDebug("saveCar[" + idx + "]" + safetyCar[idx]);
                    }
                } else {
                    moveSafetyCar(safetyLane);
                }
                if (fireMode) {
                    // Arrival lines per lane: bottom reaching 95 from the top, x at 15 from the
                    // right, y at 15 from the bottom, front reaching 95 from the left. Kind 8 sets
                    // the even flag of the lane's pair and kind 10 the odd one; lane 2 uses flags
                    // 0 and 1, lane 3 2 and 3, lane 0 4 and 5, lane 1 6 and 7.
                    switch (safetyLane) {
                        case 0:
                            if (safetyCar[1] + carHeight(safetyCar[2]) >= 95) {
                                safetyCar[2] = 0;
                                if (safetyKind == 8) {
                                    clearedFlags[4] = 1;
                                } else if (safetyKind == 10) {
                                    clearedFlags[5] = 1;
                                }
                                nextSafetyCar();
                                break;
                            }
                            break;
                        case 1:
                            if (safetyCar[0] <= 15) {
                                safetyCar[2] = 0;
                                if (safetyKind == 8) {
                                    clearedFlags[6] = 1;
                                } else if (safetyKind == 10) {
                                    clearedFlags[7] = 1;
                                }
                                nextSafetyCar();
                                break;
                            }
                            break;
                        case 2:
                            if (safetyCar[1] <= 15) {
                                safetyCar[2] = 0;
                                if (safetyKind == 8) {
                                    clearedFlags[0] = 1;
                                } else if (safetyKind == 10) {
                                    clearedFlags[1] = 1;
                                }
                                nextSafetyCar();
                                break;
                            }
                            break;
                        case 3:
                            if (safetyCar[0] + carLength(safetyCar[2]) >= 95) {
                                safetyCar[2] = 0;
                                if (safetyKind == 8) {
                                    clearedFlags[2] = 1;
                                } else if (safetyKind == 10) {
                                    clearedFlags[3] = 1;
                                }
                                nextSafetyCar();
                                break;
                            }
                            break;
                    }
                }
            }
        }

        /**
         * Moves 4 px per tick along its heading. Once it is a full length beyond the screen edge
         * it is removed, and the next safety car is requested.
         */
        private void moveSafetyCar(int lane) {
            switch (safetyCar[3]) {
                case 0:
                    safetyCar[1] -= 4;
                    if (safetyCar[1] < -carHeight(safetyCar[2])) {
                        safetyCar[2] = 0;
                        break;
                    }
                    break;
                case 1:
                    safetyCar[0] += 4;
                    if (safetyCar[0] > screenWidth + carLength(safetyCar[2])) {
                        safetyCar[2] = 0;
                        break;
                    }
                    break;
                case 2:
                    safetyCar[1] += 4;
                    if (safetyCar[1] > screenHeight + carHeight(safetyCar[2])) {
                        safetyCar[2] = 0;
                        break;
                    }
                    break;
                case 3:
                    safetyCar[0] -= 4;
                    if (safetyCar[0] < -carLength(safetyCar[2])) {
                        safetyCar[2] = 0;
                        break;
                    }
                    break;
            }
            if (safetyCar[2] == 0) {
                nextSafetyCar();
            }
        }

        /**
         * Applies the frame and clip rules of drawCar to the safety car.
         */
        private void drawSafetyCar(int lane) {
            switch (safetyCar[3]) {
                case 0:
                    graphics.setClip(safetyCar[0], safetyCar[1], carWidth(safetyCar[2]), carHeight(safetyCar[2]));
                    graphics.drawImage(sprites[verticalSpriteIndex(safetyCar[2])], safetyCar[0] - carWidth(safetyCar[2]), safetyCar[1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    graphics.setClip(safetyCar[0], safetyCar[1] - carDepth(safetyCar[2]), carLength(safetyCar[2]), carDepth(safetyCar[2]));
                    graphics.drawImage(sprites[horizontalSpriteIndex(safetyCar[2])], safetyCar[0] - carLength(safetyCar[2]), safetyCar[1], Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 2:
                    graphics.setClip(safetyCar[0], safetyCar[1], carWidth(safetyCar[2]), carHeight(safetyCar[2]));
                    graphics.drawImage(sprites[verticalSpriteIndex(safetyCar[2])], safetyCar[0], safetyCar[1], Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    graphics.setClip(safetyCar[0], safetyCar[1] - carDepth(safetyCar[2]), carLength(safetyCar[2]), carDepth(safetyCar[2]));
                    graphics.drawImage(sprites[horizontalSpriteIndex(safetyCar[2])], safetyCar[0], safetyCar[1], Graphics.BOTTOM | Graphics.LEFT);
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Cycles three 13-pixel frames under the officer, each for 10 ticks.
         */
        private void drawFootLight() {
            graphics.setClip(playerX, playerY + 17, 13, 4);
            if (frameCounter % 30 < 10) {
                graphics.drawImage(sprites[9], playerX, playerY + 17, Graphics.TOP | Graphics.LEFT);
            } else if (frameCounter % 30 < 20) {
                graphics.drawImage(sprites[9], playerX - 13, playerY + 17, Graphics.TOP | Graphics.LEFT);
            } else if (frameCounter % 30 < 30) {
                graphics.drawImage(sprites[9], playerX - 26, playerY + 17, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Adds points. Reaching 11 or more costs a life and keeps the remainder mod 11, so 8 + 4 =
         * 12 leaves 1 and one life less, while a 10-point charge from 0 leaves 10 with no life
         * lost. At zero lives strikes reset to 0.
         */
        private void addStrikes(int amount) {
            if (strikes + amount >= 11) {
                strikes = (byte) ((strikes + amount) % 11);
                livesLeft--;
                if (livesLeft <= 0) {
                    strikes = 0;
                }
            } else {
                strikes += amount;
            }
        }

        /**
         * Tests every car against the safety car, and against each lower-indexed car whose heading
         * is perpendicular, using closed boxes; parallel headings never collide. Horizontal cars
         * store their bottom edge, so their box top is y - depth.
         */
        private boolean checkCollisions() {
            for (int carIdx = cars.length - 1; carIdx >= 0; carIdx--) {
                if (cars[carIdx][2] != 0) {
                    int carX = cars[carIdx][0];
                    int carY = cars[carIdx][1];
                    int carW = 0;
                    int carH = 0;
                    if (cars[carIdx][3] != 0 && cars[carIdx][3] != 2) {
                        if (cars[carIdx][3] == 1 || cars[carIdx][3] == 3) {
                            carW = carLength(cars[carIdx][2]);
                            carH = carDepth(cars[carIdx][2]);
                        }
                    } else {
                        carW = carWidth(cars[carIdx][2]);
                        carH = carHeight(cars[carIdx][2]);
                    }
                    switch (cars[carIdx][3]) {
                        case 1:
                        case 3:
                            carY = cars[carIdx][1] - carDepth(cars[carIdx][2]);
                            break;
                    }
                    // Only cars crossing the safety car's axis are tested against it.
                    if (safetyCar[2] != 0 && cars[carIdx][3] != safetyLane && cars[carIdx][3] != (safetyLane + 2) % 4) {
                        int saveX = safetyCar[0];
                        int saveY = safetyCar[1];
                        int saveH = 0;
                        int saveW = 0;
                        if (safetyLane != 0 && safetyLane != 2) {
                            if (safetyLane == 1 || safetyLane == 3) {
                                saveW = carLength(safetyCar[2]);
                                saveH = carDepth(safetyCar[2]);
                            }
                        } else {
                            saveW = carWidth(safetyCar[2]);
                            saveH = carHeight(safetyCar[2]);
                        }
                        switch (safetyCar[3]) {
                            case 1:
                            case 3:
                                saveY = safetyCar[1] - carDepth(safetyCar[2]);
                                break;
                        }
                        if (rectsOverlap(carX, carY, carW, carH, saveX, saveY, saveW, saveH)) {
                            logDebug("car[" + carIdx + "]AndSave");
                            logDebug("cx=" + carX + ",cy=" + carY + ",cw=" + carW + ",ch=" + carH + ",scx=" + saveX + ",scy=" + saveY + ",scw=" + saveW + ",sch=" + saveH);
                            return true;
                        }
                    }
                    scanIndex = carIdx - 1;
                    // scanIndex starts below carIdx, so each unordered pair is tested once.
                    while (scanIndex != carIdx && scanIndex >= 0) {
                        if (cars[scanIndex][2] != 0 && cars[carIdx][3] != cars[scanIndex][3] && cars[carIdx][3] != (cars[scanIndex][3] + 2) % 4) {
                            int otherX = cars[scanIndex][0];
                            int otherY = cars[scanIndex][1];
                            int otherW = 0;
                            int otherH = 0;
                            if (cars[scanIndex][3] != 0 && cars[scanIndex][3] != 2) {
                                if (cars[scanIndex][3] == 1 || cars[scanIndex][3] == 3) {
                                    otherW = carLength(cars[scanIndex][2]);
                                    otherH = carDepth(cars[scanIndex][2]);
                                }
                            } else {
                                otherW = carWidth(cars[scanIndex][2]);
                                otherH = carHeight(cars[scanIndex][2]);
                            }
                            switch (cars[scanIndex][3]) {
                                case 1:
                                case 3:
                                    otherY = cars[scanIndex][1] - carDepth(cars[scanIndex][2]);
                                    break;
                            }
                            if (rectsOverlap(carX, carY, carW, carH, otherX, otherY, otherW, otherH)) {
                                return true;
                            }
                        }
                        scanIndex--;
                    }
                }
            }
            return false;
        }

        /**
         * Releases each car waiting under a go signal in violator mode. A straight code sends it
         * straight. On a turn code it may instead go straight as a type-0 violation: in phase 0,
         * with no live alert, the spawn gate met and an alertChance roll; otherwise it turns as
         * signalled. Its side vehicle may likewise go straight while the car turns (type 1), or
         * else follows the car.
         */
        private void updateAlerts() {
            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                if (laneStates[idx] != 4 && laneStates[idx] != 3 && cars[(idx + 2) % 4][4] == 1 && cars[(idx + 2) % 4][2] != 0 && cars[(idx + 2) % 4][5] == 1) {
                    int otherLane = (idx + 2) % 4;
                    if (laneStates[idx] == 2) {
                        cars[otherLane][4] = 2;
                    } else if (!alertActive && (level >= 12 && spawnedCars >= carGoIndex || level < 12)) {
                        if (phase == 0 && randomBetween(0, 100) <= alertChance) {
                            cars[otherLane][4] = 2;
                            alertActive = true;
                            alertType = 0;
                            alertLane = (byte) otherLane;
                            logDebug("0000");
                        } else {
                            cars[otherLane][4] = moveModeForLight(otherLane, laneStates[idx]);
                        }
                    } else {
                        cars[otherLane][4] = moveModeForLight(otherLane, laneStates[idx]);
                    }
                    if (sideCars[otherLane][2] != 0) {
                        if (!alertActive && (level >= 12 && spawnedCars >= carGoIndex || level < 12)) {
                            if (phase == 0 && laneStates[idx] != 2 && randomBetween(0, 100) <= alertChance) {
                                sideCars[otherLane][4] = 2;
                                sideCars[otherLane][5] = 1;
                                if (cars[otherLane][4] != 2) {
                                    alertActive = true;
                                    alertType = 1;
                                    alertLane = (byte) otherLane;
                                    logDebug("111111");
                                    carGoIndex++;
                                }
                            } else {
                                sideCars[otherLane][4] = cars[otherLane][4];
                                sideCars[otherLane][5] = cars[otherLane][5];
                            }
                        } else {
                            sideCars[otherLane][4] = cars[otherLane][4];
                            sideCars[otherLane][5] = cars[otherLane][5];
                        }
                    }
                }
            }
        }

        /**
         * In the traffic tutorial, shows the key hint for any car waiting under a go signal; both
         * branches draw the same hint.
         */
        private void updateTurnWarning() {
            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                if (laneStates[idx] != 4 && laneStates[idx] != 3 && cars[(idx + 2) % 4][4] == 1 && cars[(idx + 2) % 4][2] != 0 && cars[(idx + 2) % 4][5] == 1) {
                    if (laneStates[idx] == 2) {
                        drawKeyHints(laneStates[idx]);
                    } else {
                        drawKeyHints(laneStates[idx]);
                    }
                }
            }
        }

        /**
         * Tutorial release: a car waiting under straight code 2 is sent into turn mode 4 as the
         * type-0 violation; otherwise it follows its signal. The left lane's side vehicle always
         * follows the signal.
         */
        private void updateExtraAlerts() {
            for (int idx = laneStates.length - 1; idx >= 0; idx--) {
                if (laneStates[idx] != 4 && laneStates[idx] != 3 && cars[(idx + 2) % 4][4] == 1 && cars[(idx + 2) % 4][2] != 0 && cars[(idx + 2) % 4][5] == 1) {
                    int otherLane = (idx + 2) % 4;
                    if (laneStates[idx] == 2 && !alertActive) {
                        cars[otherLane][4] = 4;
                        alertActive = true;
                        alertType = 0;
                        alertLane = (byte) otherLane;
                    } else {
                        cars[otherLane][4] = moveModeForLight(otherLane, laneStates[idx]);
                    }
                    if (sideCars[3][2] != 0) {
                        sideCars[3][4] = moveModeForLight(otherLane, laneStates[idx]);
                    }
                }
            }
        }

        /**
         * Converts a turn code into a lane's turn move mode. The code gives the new heading (0
         * left, 1 up, 5 right, 6 down), and each lane's two possible turns map to its mode pair;
         * the top lane (0) with code 5 gets mode 5. Straight or stop codes and impossible turns
         * give -1.
         */
        private int moveModeForLight(int lane, int code) {
            int signal = -1;
            int result = -1;
            switch (code) {
                case 0:
                    signal = 3;
                    break;
                case 1:
                    signal = 0;
                    break;
                case 5:
                    signal = 1;
                    break;
                case 6:
                    signal = 2;
                    break;
                default:
                    logDebug("yellowLight");
                    break;
            }
            if (lane == 0) {
                if (signal == 3) {
                    result = 3;
                } else if (signal == 1) {
                    result = 5;
                }
            } else if (lane == 1) {
                if (signal == 2) {
                    result = 3;
                } else if (signal == 0) {
                    result = 6;
                }
            } else if (lane == 2) {
                if (signal == 1) {
                    result = 4;
                } else if (signal == 3) {
                    result = 6;
                }
            } else if (lane == 3) {
                if (signal == 0) {
                    result = 4;
                } else if (signal == 2) {
                    result = 5;
                }
            }
            return result;
        }

        /**
         * Blacks out the crossing and draws the up, down, left and right frames of the 11-pixel
         * arrow strip around its centre as the side picker.
         */
        private void drawIntersectionBox() {
            fillArea(0, 0, 0, 45, 45, 38, 38);
            graphics.setClip(60, 49, 11, 11);
            graphics.drawImage(sprites[8], 60, 49, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(60, 70, 11, 11);
            graphics.drawImage(sprites[8], 38, 70, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(49, 59, 11, 11);
            graphics.drawImage(sprites[8], 16, 59, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(70, 59, 11, 11);
            graphics.drawImage(sprites[8], 59, 59, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        private void fillArea(int red, int green, int blue, int x, int y, int width, int height) {
            graphics.setColor(red, green, blue);
            graphics.fillRect(x, y, width, height);
        }

        /**
         * An unjudged violation got away: 4 points, wrong-answer feedback and the alert cleared.
         * phase is already 1 at the test, so cars are cleared only outside the violator states.
         */
        private void violatorEscaped() {
            answerRight = false;
            addStrikes(4);
            phase = 1;
            if (state != stateViolatorPlay && state != stateViolatorTutorial || phase != 1) {
                clearAllCars();
            }
            phaseStartFrame = frameCounter;
            alertActive = false;
        }

        /**
         * Stops five of the tunes; the level-clear tune is not among them.
         */
        private void stopAllSounds() {
            ambientSound.stop();
            alertSound.stop();
            violatorSound.stop();
            loadingSound.stop();
            gameOverSound.stop();
        }

        /**
         * Blinks the keys the tutorial car needs, alternating arrow and sprite-40 icons every 4
         * ticks, next to the 5 prompt. Code 2 shows right, code 1 right then up, code 6 right then
         * down.
         */
        private void drawKeyHints(int code) {
            if (frameCounter % 8 < 4) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(0, 0, 255);
            }
            switch (code) {
                case 1:
                    if (frameCounter % 8 < 4) {
                        graphics.setClip(40, 80, 11, 11);
                        graphics.drawImage(sprites[8], 29, 80, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(55, 80, 11, 11);
                        graphics.drawImage(sprites[8], 55, 80, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(40, 80, 9, 8);
                        graphics.drawImage(sprites[40], 31, 80, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(55, 80, 9, 8);
                        graphics.drawImage(sprites[40], 55, 80, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    drawOutlinedString(graphics, "5键确定", 100, 80, 20, 255, 255, 0, 0, 0, 0);
                    break;
                case 2:
                    if (frameCounter % 8 < 4) {
                        graphics.setClip(40, 80, 11, 11);
                        graphics.drawImage(sprites[8], 29, 80, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(40, 80, 9, 8);
                        graphics.drawImage(sprites[40], 31, 80, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    drawOutlinedString(graphics, "5键确定", 80, 80, 20, 255, 255, 0, 0, 0, 0);
                    break;
                case 6:
                    if (frameCounter % 8 < 4) {
                        graphics.setClip(40, 80, 11, 11);
                        graphics.drawImage(sprites[8], 29, 80, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(55, 80, 11, 11);
                        graphics.drawImage(sprites[8], 33, 80, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(40, 80, 9, 8);
                        graphics.drawImage(sprites[40], 31, 80, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(55, 80, 9, 8);
                        graphics.drawImage(sprites[40], 37, 80, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setFont(smallFont);
                    drawOutlinedString(graphics, "5键确定", 100, 80, 20, 255, 255, 0, 0, 0, 0);
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Draws a red prompt for the pedestrian (1), turning-car (2) or side-vehicle (6) lesson
         * while its alert is live, or the key icon with a confirm prompt while picking.
         */
        private void drawAlertMessage(int kind) {
            graphics.setColor(255, 0, 0);
            graphics.setFont(smallFont);
            switch (kind) {
                case 1:
                    if (alertActive && pedestrian[2] != 0) {
                        if (!pickingLane) {
                            drawOutlinedString(graphics, "行人闯红灯", 70, 80, 20, 255, 0, 0, 0, 0, 0);
                            drawOutlinedString(graphics, "5键调出菜单", 70, 100, 20, 255, 0, 0, 0, 0, 0);
                            break;
                        } else {
                            graphics.setClip(40, 90, 9, 8);
                            graphics.drawImage(sprites[40], 31, 90, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            drawOutlinedString(graphics, "键确定", 85, 85, 20, 255, 0, 0, 0, 0, 0);
                        }
                    }
                    break;
                case 2:
                    if (alertActive && cars[3][2] != 0 && cars[3][3] == 0) {
                        if (!pickingLane) {
                            drawOutlinedString(graphics, "注意转弯处", 70, 80, 20, 255, 0, 0, 0, 0, 0);
                            drawOutlinedString(graphics, "5键调出菜单", 70, 100, 20, 255, 0, 0, 0, 0, 0);
                            break;
                        } else {
                            graphics.setClip(40, 90, 9, 8);
                            graphics.drawImage(sprites[40], 13, 90, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            drawOutlinedString(graphics, "键确定", 85, 85, 20, 255, 0, 0, 0, 0, 0);
                        }
                    }
                    break;
                case 6:
                    if (alertActive && sideCars[3][2] != 0) {
                        if (!pickingLane) {
                            drawOutlinedString(graphics, "自行车载人违章", 70, 80, 20, 255, 0, 0, 0, 0, 0);
                            drawOutlinedString(graphics, "5键调出菜单", 70, 100, 20, 255, 0, 0, 0, 0, 0);
                            break;
                        } else {
                            graphics.setClip(40, 90, 9, 8);
                            graphics.drawImage(sprites[40], 13, 90, Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            drawOutlinedString(graphics, "键确定", 85, 85, 20, 255, 0, 0, 0, 0, 0);
                        }
                    }
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Draws three flames for the lane, alternating the two 16-pixel frames of sprite 41 every
         * 5 ticks.
         */
        private void drawFire(int lane) {
            if (frameCounter % 10 < 5) {
                switch (lane) {
                    case 0:
                        drawBlinkRight(45, 15);
                        drawBlinkRight(75, 10);
                        drawBlinkRight(57, 25);
                        break;
                    case 1:
                        drawBlinkRight(93, 40);
                        drawBlinkRight(88, 55);
                        drawBlinkRight(103, 65);
                        break;
                    case 2:
                        drawBlinkRight(45, 85);
                        drawBlinkRight(75, 80);
                        drawBlinkRight(57, 95);
                        break;
                    case 3:
                        drawBlinkRight(15, 40);
                        drawBlinkRight(10, 55);
                        drawBlinkRight(25, 65);
                        break;
                }
            } else {
                switch (lane) {
                    case 0:
                        drawBlinkLeft(45, 15);
                        drawBlinkLeft(75, 10);
                        drawBlinkLeft(57, 25);
                        break;
                    case 1:
                        drawBlinkLeft(93, 40);
                        drawBlinkLeft(88, 55);
                        drawBlinkLeft(103, 65);
                        break;
                    case 2:
                        drawBlinkLeft(45, 85);
                        drawBlinkLeft(75, 80);
                        drawBlinkLeft(57, 95);
                        break;
                    case 3:
                        drawBlinkLeft(15, 40);
                        drawBlinkLeft(10, 55);
                        drawBlinkLeft(25, 65);
                        break;
                }
            }
        }

        private void drawBlinkRight(int x, int y) {
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(sprites[41], x, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        private void drawBlinkLeft(int x, int y) {
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(sprites[41], x - 16, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Places a parked safety-car icon for each arrival flag: the small icon for even indices
         * (kind 8) and the large one for odd indices (kind 10).
         */
        private void drawCarSigns(int idx) {
            switch (idx) {
                case 0:
                    drawSmallCarIcon(40, 28, 1);
                    break;
                case 1:
                    drawLargeCarIcon(58, 20, 1);
                    break;
                case 2:
                    drawSmallCarIcon(98, 35, 2);
                    break;
                case 3:
                    drawLargeCarIcon(88, 55, 2);
                    break;
                case 4:
                    drawSmallCarIcon(40, 95, 3);
                    break;
                case 5:
                    drawLargeCarIcon(50, 85, 3);
                    break;
                case 6:
                    drawSmallCarIcon(20, 55, 0);
                    break;
                case 7:
                    drawLargeCarIcon(33, 45, 0);
                    break;
            }
        }

        /**
         * dir 1 and 3 use the horizontal sheet at 33x21 and dir 0 and 2 the vertical sheet at
         * 15x26. dir 1 or 0 shows the first frame, 3 or 2 the second.
         */
        private void drawSmallCarIcon(int x, int y, int dir) {
            int flip = -1;
            int iconW;
            int iconH;
            if (dir % 2 != 0) {
                iconW = 33;
                iconH = 21;
                if (dir == 1) {
                    flip = 0;
                } else if (dir == 3) {
                    flip = 1;
                }
            } else {
                iconW = 15;
                iconH = 26;
                if (dir == 0) {
                    flip = 0;
                } else if (dir == 2) {
                    flip = 1;
                }
            }
            graphics.setClip(x, y, iconW, iconH);
            if (dir % 2 != 0) {
                graphics.drawImage(sprites[34], x - iconW * flip, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(sprites[35], x - flip * iconW, y, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Same frame rule as drawSmallCarIcon for the larger sheets, at 47x22 horizontally and
         * 18x33 vertically.
         */
        private void drawLargeCarIcon(int x, int y, int dir) {
            int flip = -1;
            int iconW;
            int iconH;
            if (dir % 2 != 0) {
                iconW = 47;
                iconH = 22;
                if (dir == 1) {
                    flip = 0;
                } else if (dir == 3) {
                    flip = 1;
                }
            } else {
                iconW = 18;
                iconH = 33;
                if (dir == 0) {
                    flip = 0;
                } else if (dir == 2) {
                    flip = 1;
                }
            }
            graphics.setClip(x, y, iconW, iconH);
            if (dir % 2 != 0) {
                graphics.drawImage(sprites[38], x - iconW * flip, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(sprites[39], x - iconW * flip, y, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Clears every fire-mode arrival flag.
         */
        private void clearCarOutcomes() {
            for (int idx = clearedFlags.length - 1; idx >= 0; idx--) {
                clearedFlags[idx] = 0;
            }
        }

        private void drawAllFires() {
            for (int lane = 3; lane >= 0; lane--) {
                drawFire(lane);
            }
        }

        /**
         * Scrolls the text left 8 px per frame and restarts it at the right edge once it is fully
         * off the left.
         */
        private void drawScroller(String text, int y) {
            graphics.setFont(smallFont);
            graphics.setColor(82, 82, 161);
            graphics.drawString(text, scrollX, y, Graphics.TOP | Graphics.LEFT);
            if (scrollX + smallFont.stringWidth(text) < 0) {
                scrollX = screenWidth;
            } else {
                scrollX -= 8;
            }
        }

        /**
         * Shows each queued press as an arrow in a black box at x 8 and x 23: during play and
         * alarms, and blinking on two of every four ticks after a wrong answer.
         */
        private void drawQueueSlots() {
            graphics.setColor(0);
            if (pressedLanes[0] != -1 && (phase == 0 || phase == 1 && !answerRight && showHint && frameCounter % 4 <= 1 || alarmActive)) {
                graphics.fillRect(8, 96, 15, 15);
                graphics.setClip(10, 98, 11, 11);
                graphics.drawImage(sprites[8], 10 - pressedLanes[0] * 11, 98, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (pressedLanes[1] != -1 && (phase == 0 || phase == 1 && !answerRight && showHint && frameCounter % 4 <= 1 || alarmActive)) {
                graphics.fillRect(23, 96, 15, 15);
                graphics.setClip(25, 98, 11, 11);
                graphics.drawImage(sprites[8], 25 - pressedLanes[1] * 11, 98, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Sprite 29 holds four 10-pixel direction frames per kind, so the offset is direction * 10
         * + 40 * (kind - 1); kind 2 walking left uses 70. The pedestrian walks unless an
         * even-level feedback phase holds it.
         */
        private void updatePedestrian() {
            graphics.setClip(pedestrian[0], pedestrian[1], 10, 16);
            graphics.drawImage(sprites[29], pedestrian[0] - (pedestrian[3] * 10 + 10 * (pedestrian[2] - 1) * 4), pedestrian[1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (phase != 1 || level % 2 != 0) {
                movePedestrian();
            }
        }

        /**
         * Draws countdownSeconds as m:ss in a small panel at the top left, using the same digit
         * strip and colon offset as drawTimer.
         */
        private void drawCountdown() {
            int minutes = countdownSeconds / 60;
            int tens = countdownSeconds % 60 / 10;
            int ones = countdownSeconds % 60 % 10;
            int rowY = 15;
            int colX = 5;
            drawPanel(colX - 4, rowY - 4, 40, 20);
            graphics.setClip(colX, rowY, 10, 15);
            graphics.drawImage(sprites[13], colX - minutes * 10, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(colX + 10, rowY, 7, 15);
            graphics.drawImage(sprites[13], colX + 10 - 100, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(colX + 17, rowY, 10, 15);
            graphics.drawImage(sprites[13], colX + 17 - tens * 10, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(colX + 27, rowY, 10, 15);
            graphics.drawImage(sprites[13], colX + 27 - ones * 10, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Decrements the alarm countdown every 10 ticks from timerStartFrame, held for the first
         * 30 on levels 5 and 7. Reaching 0 fails the alarm: all cars go, inputs clear, 10 points
         * are charged and the tunes stop.
         */
        private void tickCountdown() {
            if (level != 5 && level != 7 || frameCounter - timerStartFrame >= 30) {
                if ((frameCounter - timerStartFrame) % 10 == 0) {
                    countdownSeconds--;
                    if (countdownSeconds == 0) {
                        answerRight = false;
                        phase = 1;
                        phaseStartFrame = frameCounter;
                        clearCarOutcomes();
                        for (int idx = cars.length - 1; idx >= 0; idx--) {
                            cars[idx][2] = 0;
                        }
                        clearCarInputs();
                        alarmActive = false;
                        addStrikes(10);
                        stopAllSounds();
                    }
                }
            }
        }
    }
