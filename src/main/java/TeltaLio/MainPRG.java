package TeltaLio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;
import unnamed.SceneRenderer;
import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.GraphicsService;
import unnamed.KeyHandler;

/**
 * A MIDlet that is also the Runnable for its own worker thread. run() drives start-up, the main
 * menu and shutdown.
 */
public class MainPRG extends MIDlet implements Runnable {
   private byte[] rawData;
   private String[] labels;
   private int[] scores;
   private Display display;
   private String[] labels2;
   private String[] altTexts;
   private int[] scores2;
   private GameCanvas canvas;
   public GraphicsService screen;
   private SceneRenderer scene;
   public SoundPlayer renderer;
   private KeyHandler keys;
   private int playerIndex;
   private int count;
   private int difficulty2;
   private int cameraDistance3;
   private int level2;
   private boolean running;
   private boolean paused;
   private boolean hasPending;
   private int cityIndex;
   private int blinkPhase;
   private int frame;
   private int lastViewTileX;
   private int animFrame;
   private int hoverIndex;
   private int angleTolerance;
   private int rowCount;
   private int heading;
   private int anchorX;
   private int bonus;
   private int anchorY;
   private float sinAngle;
   private float cosAngle;
   private int bounceCount;
   private int lastTouchY;
   private int hudWidth;
   private int hudHeight;
   private boolean firstRun;
   private int cursorX;
   private int cursorY;
   private int difficulty3;
   private int itemCount2;
   private int listEnd;
   private int lastSeconds;
   private int hudOffsetA;
   private int hudOffsetB;
   private int barX;
   private int barWidth;
   private int heading2;
   private int accelX;
   private int accelY;
   private int accelZ;
   private int marginY;
   private int hudOffsetX;
   private int hudOffsetY;
   private int itemCount;
   private int[] levelScore;
   private int[] itemAngles;
   private int[] animFrames;
   private int[] animTimers;
   private int[] itemX;
   private int[] cellX;
   private int[] cellZ;
   private int[] itemHeights;
   private int[] itemZ;
   private int[] itemKinds;
   private int[] animState;
   private int groupCount;
   private int[] objectCounts;
   private int[] groupStart;
   private int pathMax;
   private int[] passengerHeadings;
   private int[] passengerSpeeds;
   private int[] passengerJumpVel;
   private int[] passengerX;
   private int[] passengerHeight;
   private int[] passengerZ;
   private int[] passengerState;
   private int[] passengerPrevState;
   private int[] passengerTargetX;
   private int[] passengerTargetZ;
   private int[] carSpeeds;
   private int[] carTargetStates;
   private int[] carStates;
   private int[] passengerMode;
   private static int
           MODE_WALK = 1,
           MODE_FLY = 2,
           MODE_STAND = 3,
           MODE_TALK = 4,
           MODE_SIT = 5,
           OPT_0 = 0,
           OPT_1 = 1,
           OPT_2 = 2,
           OPT_3 = 3,
           OPT_4 = 4,
           OPT_5 = 5,
           OPT_6 = 6,
           OPT_7 = 7,
           OPT_8 = 8,
           OPT_9 = 9;
   private VertexBuffer[] carVertexBuffers;
   private VertexArray[] carTexCoords;
   private int bulletCount;
   private int bulletIndex;
   private int[] bulletAngles;
   private int[] bulletSpeeds;
   private int[] bulletX;
   private int[] bulletY;
   private int[] bulletZ;
   private boolean[] bulletActive;
   private int groupCount2;
   private int tileCount;
   private Group[] bodyGroups;
   private Group[] carGroups;
   private Group[] extraGroups;
   private short[][] carVertices;
   private short[][] carTransformedVertices;
   private int[] carVertexCounts;
   private int[] carSlotA;
   private int[] carSmoke;
   private int[] carHitFlags;
   private int[] carCooldown;
   private int[] carStall;
   private int[] carPosX;
   private int[] carPosY;
   private int[] carPosZ;
   private int[] carSpeed;
   private int[] cellX2;
   private int[] cellY;
   private int[] prevCellX;
   private int[] prevCellY;
   private int[] aimAngle;
   private int[] carVerticalOffset;
   private int[] carRollAngle;
   private int[] carPitch;
   private int[] speed;
   private float[] carScale;
   private int[] carLapProgress;
   private int[] carX;
   private int[] baseHeights;
   private int[] carRaceDistance;
   private int[] airborne;
   private int[] carWorldOffset;
   private int[] carMaxZ;
   private int[] carMinZ;
   private int[] carMaxX;
   private int[] carMinX;
   private int[] carFrameA;
   private int[] carFrameB;
   private int[] gearbox;
   private int[] carRank;
   private int[] shield;
   private int[] carBestLap;
   private int[] carLastLap;
   private int[] bank;
   private int[] carSlipAngle;
   private int[] carGrip;
   private int[] carTimer;
   private int[] carOffsetZ;
   private int[] carSmoothing;
   private int[] carDetail;
   private int[] boostTimer;
   private int[] carAiSpeed;
   private int[] averageHeight;
   private int[] averageDistance;
   private float[] carCos;
   private float[] carSin;
   private float[] carSin2;
   private float[] carCos2;
   private int border;
   private int cameraDistance;
   private int mapSize;
   private int cacheSize;
   private int[] cacheKeys;
   private int[] cacheValues;
   private Thread worker;
   private byte[][] gridA;
   private byte[][] grid;
   private byte[][] gridC;
   private byte[][] gridD;
   private byte[][] mapA;
   private byte[][] mapB;
   private byte[][] mapC;
   private boolean drawDone;
   private int finished;
   private int difficulty;
   private int lastFinishSlot;
   private boolean hasSave;
   private int helpPage;
   private boolean autoResume;
   private boolean firstRun2;
   private int idleTicks;
   private boolean legacyDisplay;
   private String[] lines;
   private int creditCount;
   private int columnX;
   private int creditLine;
   private int creditOffset;
   private int creditSpeed;
   private boolean creditDone;
   private boolean creditLoop;
   private int creditPause;
   private boolean creditActive;
   private boolean creditVisible;
   private int lastFrameX;
   private int currentLevel;
   private int timeElapsed;
   private int cameraMode;
   private int cameraDistance2;
   private int scoreB;
   private int comboCount;
   private int comboMax;
   private int hitState;
   private int colorHue;
   private int score;
   private int timeMax;
   private int holdFrames;
   private boolean collided;
   private int playerTile;
   private int deltaX;
   private int deltaZ;
   private int targetX;
   private boolean isHit;
   private int distanceToPassenger;
   private int distance;
   private String banner;
   private int bannerTimer;
   private int backTexLeftColor;
   private int backTexRightColor;
   private int hiTime;
   private int cameraDist;
   private String settingsText;
   private String defaultSettings;
   private int cameraPhase;
   private int cameraOffset;
   private int screenWidth;
   private int screenHeight;
   private boolean fadeIn;
   private long lastFrameTime;
   private boolean exitRequested;
   private boolean levelComplete;
   private int currentScreen;
   private int previousScreen;
   private String scoreText;
   private String defaultSuffix;
   private float angleRad;
   private float cosA;
   private float bounce;
   private int cellIndexX;
   private int cellIndexZ;
   private int tapY;
   private int holdTime;
   private int lastTapIndex;
   private boolean dirty;
   private boolean firstLapFlag;
   private long startTime;
   private boolean fading;

   public void run() {
      ((Canvas)this.canvas).setFullScreenMode(true);
      Thread.yield();

      // Full-screen mode is requested ten more times with 100 ms sleeps, about one second in all.
      // GraphicsService is only built after this loop, so the width and height it reads come after
      // the request has had time to take effect.
      for(int n = 0; n < 10; ++n) {
         ((Canvas)this.canvas).setFullScreenMode(true);
         Thread.yield();
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      this.screen = new GraphicsService(this.canvas);
      this.keys = new KeyHandler(this.canvas);
      // The clip is set to the whole screen so the black fill covers every pixel before the first
      // frame is shown.
      this.screen.bufferGraphics.setClip(0, 0, this.screen.width, this.screen.height);
      this.screen.bufferGraphics.setColor(0, 0, 0);
      this.screen.bufferGraphics.fillRect(0, 0, this.screen.width, this.screen.height);
      this.renderFrame();
      // The cut-off here is 172, while the image and font choices below use 176. A width of 172 to
      // 175 keeps legacyDisplay but still gets the small assets.
      if(this.screen.width < 172) {
         this.legacyDisplay = false;
      }

      // Screens narrower than 176 get the "b" variant of the 64x64 plate image.
      if(this.screen.width < 176) {
         this.screen.loadImageAt(25, "/data/acc/plate/T_64X64b.png");
      } else {
         this.screen.loadImageAt(25, "/data/acc/plate/T_64X64.png");
      }

      // The canvas gets the key handler as its input, and only after the screen assets above are
      // loaded.
      this.canvas.input = this.keys;
      this.renderer = new SoundPlayer();
      this.scene = new SceneRenderer(this.canvas, this.screen);
      this.scene.graphics = this.screen.bufferGraphics;
      // The scene renderer draws into the same back buffer and is attached as the screen overlay.
      // dispose() runs before initScene().
      this.screen.overlay = this.scene;
      this.scene.dispose();
      this.scene.initScene();
      // The font follows the same 176 threshold as the plate image, so small screens get matching
      // assets.
      if(this.screen.width < 176) {
         this.screen.loadFont(0, "/font/small.png");
      } else {
         this.screen.loadFont(0, "/font/large.png");
      }

      // Font slot 1 is derived from the font loaded into slot 0. Slot 0 is then made current.
      this.screen.createFont(1, 0, 1, 0);
      this.screen.selectFont(0);
      this.barX = this.screen.width - 10;
      this.barWidth = 20;
      this.hudWidth = this.screen.width;
      this.hudHeight = this.screen.height;
      this.hudOffsetA = 0;
      this.hudOffsetB = 0;
      this.hudOffsetX = 0;
      this.hudOffsetY = this.screen.height;
      // HUD layout is picked by screen width in three tiers. Width 176 gives hudWidth 236, barX
      // 176 and barWidth 10. Width 240 gives hudWidth 248, barX 235 and barWidth 15. Width 320
      // keeps the defaults above: barX 310 and barWidth 20.
      if(this.hudWidth < 180) {
         this.hudWidth = this.screen.width + 60;
         this.hudHeight = this.screen.height;
         this.hudOffsetA = -8;
         this.hudOffsetB = -20;
         this.barX = this.screen.width;
         this.barWidth = 10;
         this.hudOffsetX = -10;
         this.hudOffsetY = this.screen.height + 8;
      } else if(this.hudWidth < 260) {
         this.hudWidth = this.screen.width + 8;
         this.hudHeight = this.screen.height + 8;
         this.hudOffsetA = -4;
         this.hudOffsetB = -4;
         this.barX = this.screen.width - 5;
         this.barWidth = 15;
      }

      this.screen.loadImageAt(20, "/pics/gauges.png");
      this.screen.loadImageAt(21, "/pics/money.png");
      this.screen.loadImageAt(22, "/pics/clock.png");
      this.screen.loadImageAt(23, "/pics/gear.png");
      this.screen.loadImageAt(26, "/pics/disk.png");
      this.screen.loadImageAt(27, "/pics/arrow_dx.png");
      this.screen.loadImageAt(28, "/pics/arrow_sx.png");
      // labels2 holds up to 150 lines, read first from the default language file.
      this.labels2 = new String[150];
      this.altTexts = new String[10];
      this.scores2 = new int[10];
      this.screen.wrapText("/lang01.txt", -1, -1, this.labels2, 0, 3000);
      int choice = 1;
      // Eight fields of five characters each, "#" plus a value padded with spaces. The ten
      // high-score entries are then appended as "#XXX#NNNNNN".
      this.defaultSettings = "#1   #2   #50  #4   #F   #F   #F   #F   ";

      // Default high-score table: random initials with descending scores
      for(int n = 0; n < 10; ++n) {
         String initials;
         // The cases cover 0 to 10, so only a value outside that range reaches the default
         // initials.
         switch(this.screen.randomInt(11)) {
         case 0:
            initials = "FED";
            break;
         case 1:
            initials = "FAB";
            break;
         case 2:
            initials = "LUK";
            break;
         case 3:
            initials = "MAR";
            break;
         case 4:
            initials = "MAX";
            break;
         case 5:
            initials = "GIO";
            break;
         case 6:
            initials = "DAV";
            break;
         case 7:
            initials = "PIE";
            break;
         case 8:
            initials = "AND";
            break;
         case 9:
            initials = "MAT";
            break;
         case 10:
            initials = "ENR";
            break;
         default:
            initials = "MIC";
         }

         // Scores fall by 2000 per row, from 21000 at n = 0 down to 3000 at n = 9. 20000 * (10 -
         // n) is always a multiple of 10, so the integer division loses nothing.
         int points = 1000 + 20000 * (10 - n) / 10;
         // This left-pads to six digits: 3000 becomes "0000003000" and is cut to "003000". A value
         // of seven or more digits would be cut to its last six.
         String padded = "000000" + points;
         padded = padded.substring(padded.length() - 6, padded.length());
         this.defaultSettings = this.defaultSettings + "#" + initials + "#" + padded;
      }

      System.out.println("DefaultSettings:" + this.defaultSettings);
      // The default settings string must be fully built before these calls.
      this.parseSettings();
      this.buildSettings();
      // The theme is loaded, started and stopped at once. It stays silent until the check after
      // the money menu restarts it.
      this.renderer.loadSound(1, "/sound/theme.mid", 0);
      this.renderer.playSound(1, 0, -1);
      this.renderer.stopSound(1);
      this.difficulty2 = this.scene.lineSpacing;
      // lastFinishSlot starts from the current difficulty, which is 4 after initialize().
      this.lastFinishSlot = this.difficulty;
      this.playIntro();
      this.running = false;
      // firstRun2 starts true, so this first load passes false. It is cleared right after the
      // call.
      this.loadMap("/data/city00", "/data/city0" + this.cityIndex, !this.firstRun2);
      this.firstRun2 = false;
      this.selectLanguage();
      // The text table is reloaded in the language chosen above. The path assumes a single-digit
      // helpPage: a value of 10 would give "/lang010.txt".
      this.screen.wrapText("/lang0" + this.helpPage + ".txt", -1, -1, this.labels2, 0, 3000);
      this.runMoneyMenu();
      // Music restarts only when the volume is above zero, the theme is not already playing, and
      // autoResume is set.
      if(this.renderer.volume > 0 && !this.renderer.isStarted(1) && this.autoResume) {
         this.renderer.playSound(1, this.renderer.volume, -1);
      }

      // Clears key state so presses made during the intro and menus do not carry into the main
      // menu.
      this.keys.resetAll();

      // choice starts at 1, so the loop always runs at least once. Selecting 5 ends it and leads
      // to destroyApp.
      while(choice != 5) {
         this.cameraMode = 4;
         // Only slots 1 to 6 are cleared. Slot 0 and slots 7 to 9 keep their contents between menu
         // passes.
         this.scores2[1] = 0;
         this.scores2[2] = 0;
         this.scores2[3] = 0;
         this.scores2[4] = 0;
         this.scores2[5] = 0;
         this.scores2[6] = 0;
         this.altTexts[1] = "";
         this.altTexts[2] = "";
         this.altTexts[3] = "";
         this.altTexts[4] = "";
         this.altTexts[5] = "";
         this.altTexts[6] = "";
         // The previous selection is passed on as currentLevel before the menu is shown again. On
         // the first pass it is 1.
         this.currentLevel = choice;
         this.dirty = true;
         choice = this.selectMenuItem(0, 1, 5);
         if(choice == 1) {
            this.runRace();

            // firstRun is set true before the first game-loop pass. runGameLoop repeats until
            // exitRequested is set.
            for(this.firstRun = true; !this.exitRequested; this.runGameLoop()) {
               ;
            }

            // exitRequested is reset so the next race does not end at once.
            this.exitRequested = false;
         }

         if(choice == 2) {
            this.runOptionsMenu();
         }

         if(choice == 3) {
            // Help and about files share the language digit, helpPage, used for the text table.
            String path = "/help0" + this.helpPage + ".txt";
            this.showText(path, 68);
         }

         if(choice == 4) {
            String path = "/about0" + this.helpPage + ".txt";
            this.showCredits(path);
         }
      }

      this.destroyApp(false);
   }

   /**
    * Every per-object array gets count + 1 slots. The item arrays hold 13, the group arrays 8, the
    * path and bullet arrays 4, and the car arrays 3.
    */
   public final void initialize() {
      this.rawData = new byte[768];
      this.labels = new String[11];
      this.scores = new int[11];
      this.playerIndex = 0;
      this.count = 0;
      this.difficulty2 = 0;
      this.cameraDistance3 = 0;
      this.level2 = 0;
      this.running = false;
      this.paused = false;
      this.hasPending = false;
      this.cityIndex = 0;
      this.blinkPhase = 0;
      this.frame = 0;
      this.lastViewTileX = 0;
      this.animFrame = 0;
      this.hoverIndex = 0;
      this.angleTolerance = 0;
      this.rowCount = 0;
      this.heading = 0;
      this.anchorX = 0;
      this.bonus = 600;
      this.anchorY = 0;
      this.sinAngle = 0.0F;
      this.cosAngle = 0.0F;
      this.bounceCount = 0;
      this.lastTouchY = 0;
      this.firstRun = true;
      this.difficulty3 = 2;
      this.itemCount = 12;
      this.levelScore = new int[this.itemCount + 1];
      this.itemAngles = new int[this.itemCount + 1];
      this.animFrames = new int[this.itemCount + 1];
      this.animTimers = new int[this.itemCount + 1];
      this.itemX = new int[this.itemCount + 1];
      this.cellX = new int[this.itemCount + 1];
      this.cellZ = new int[this.itemCount + 1];
      this.itemHeights = new int[this.itemCount + 1];
      this.itemZ = new int[this.itemCount + 1];
      this.itemKinds = new int[this.itemCount + 1];
      this.animState = new int[this.itemCount + 1];
      this.groupCount = 7;
      this.objectCounts = new int[this.groupCount + 1];
      this.groupStart = new int[this.groupCount + 1];
      this.pathMax = 3;
      this.passengerHeadings = new int[this.pathMax + 1];
      this.passengerSpeeds = new int[this.pathMax + 1];
      this.passengerJumpVel = new int[this.pathMax + 1];
      this.passengerX = new int[this.pathMax + 1];
      this.passengerHeight = new int[this.pathMax + 1];
      this.passengerZ = new int[this.pathMax + 1];
      this.passengerState = new int[this.pathMax + 1];
      this.passengerPrevState = new int[this.pathMax + 1];
      this.passengerTargetX = new int[this.pathMax + 1];
      this.passengerTargetZ = new int[this.pathMax + 1];
      this.carSpeeds = new int[this.pathMax + 1];
      this.carTargetStates = new int[this.pathMax + 1];
      this.carStates = new int[this.pathMax + 1];
      this.passengerMode = new int[this.pathMax + 1];
      this.carVertexBuffers = new VertexBuffer[this.pathMax + 1];
      this.carTexCoords = new VertexArray[this.pathMax + 1];
      this.bulletCount = 3;
      this.bulletIndex = 0;
      this.bulletAngles = new int[this.bulletCount + 1];
      this.bulletSpeeds = new int[this.bulletCount + 1];
      this.bulletX = new int[this.bulletCount + 1];
      this.bulletY = new int[this.bulletCount + 1];
      this.bulletZ = new int[this.bulletCount + 1];
      this.bulletActive = new boolean[this.bulletCount + 1];
      this.groupCount2 = 2;
      this.tileCount = 8;
      this.bodyGroups = new Group[this.groupCount2 + 1];
      this.carGroups = new Group[this.groupCount2 + 1];
      this.extraGroups = new Group[this.groupCount2 + 1];
      // Each car slot has room for 680 shorts of vertex data, both raw and transformed.
      // carVertexCounts must stay within that.
      this.carVertices = new short[this.groupCount2 + 1][680];
      this.carTransformedVertices = new short[this.groupCount2 + 1][680];
      this.carVertexCounts = new int[this.groupCount2 + 1];
      this.carSlotA = new int[this.groupCount2 + 1];
      this.carSmoke = new int[this.groupCount2 + 1];
      this.carHitFlags = new int[this.groupCount2 + 1];
      this.carCooldown = new int[this.groupCount2 + 1];
      this.carStall = new int[this.groupCount2 + 1];
      this.carPosX = new int[this.groupCount2 + 1];
      this.carPosY = new int[this.groupCount2 + 1];
      this.carPosZ = new int[this.groupCount2 + 1];
      this.carSpeed = new int[this.groupCount2 + 1];
      this.cellX2 = new int[this.groupCount2 + 1];
      this.cellY = new int[this.groupCount2 + 1];
      this.prevCellX = new int[this.groupCount2 + 1];
      this.prevCellY = new int[this.groupCount2 + 1];
      this.aimAngle = new int[this.groupCount2 + 1];
      this.carVerticalOffset = new int[this.groupCount2 + 1];
      this.carRollAngle = new int[this.groupCount2 + 1];
      this.carPitch = new int[this.groupCount2 + 1];
      this.speed = new int[this.groupCount2 + 1];
      this.carScale = new float[this.groupCount2 + 1];
      this.carLapProgress = new int[this.groupCount2 + 1];
      this.carX = new int[this.groupCount2 + 1];
      this.baseHeights = new int[this.groupCount2 + 1];
      this.carRaceDistance = new int[this.groupCount2 + 1];
      this.airborne = new int[this.groupCount2 + 1];
      this.carWorldOffset = new int[this.groupCount2 + 1];
      this.carMaxZ = new int[this.groupCount2 + 1];
      this.carMinZ = new int[this.groupCount2 + 1];
      this.carMaxX = new int[this.groupCount2 + 1];
      this.carMinX = new int[this.groupCount2 + 1];
      this.carFrameA = new int[this.groupCount2 + 1];
      this.carFrameB = new int[this.groupCount2 + 1];
      this.gearbox = new int[this.groupCount2 + 1];
      this.carRank = new int[this.groupCount2 + 1];
      this.shield = new int[this.groupCount2 + 1];
      this.carBestLap = new int[this.groupCount2 + 1];
      this.carLastLap = new int[this.groupCount2 + 1];
      this.bank = new int[this.groupCount2 + 1];
      this.carSlipAngle = new int[this.groupCount2 + 1];
      this.carGrip = new int[this.groupCount2 + 1];
      this.carTimer = new int[this.groupCount2 + 1];
      this.carOffsetZ = new int[this.groupCount2 + 1];
      this.carSmoothing = new int[this.groupCount2 + 1];
      this.carDetail = new int[this.groupCount2 + 1];
      this.boostTimer = new int[this.groupCount2 + 1];
      this.carAiSpeed = new int[this.groupCount2 + 1];
      this.averageHeight = new int[this.groupCount2 + 1];
      this.averageDistance = new int[this.groupCount2 + 1];
      this.carCos = new float[this.groupCount2 + 1];
      this.carSin = new float[this.groupCount2 + 1];
      this.carSin2 = new float[this.groupCount2 + 1];
      this.carCos2 = new float[this.groupCount2 + 1];
      this.border = 0;
      this.cameraDistance = 20;
      this.mapSize = 28;
      this.cacheSize = 8;
      // The cache arrays also use the count + 1 sizing, giving 9 slots.
      this.cacheKeys = new int[this.cacheSize + 1];
      this.cacheValues = new int[this.cacheSize + 1];
      // A new Thread is made on every call but started only when the canvas is created below.
      this.worker = new Thread(this);
      // The four map grids are square, mapSize by mapSize, which is 28 by 28 cells.
      this.gridA = new byte[this.mapSize][this.mapSize];
      this.grid = new byte[this.mapSize][this.mapSize];
      this.gridC = new byte[this.mapSize][this.mapSize];
      this.gridD = new byte[this.mapSize][this.mapSize];
      // These three maps are fixed at 10 rows of 15 bytes each.
      this.mapA = new byte[10][15];
      this.mapB = new byte[10][15];
      this.mapC = new byte[10][15];
      this.drawDone = false;
      this.finished = 0;
      this.difficulty = 4;
      this.lastFinishSlot = 4;
      this.hasSave = false;
      this.helpPage = 1;
      this.autoResume = false;
      this.firstRun2 = true;
      this.idleTicks = 0;
      this.legacyDisplay = true;
      this.creditDone = false;
      this.creditLoop = false;
      this.creditPause = 0;
      this.creditActive = false;
      this.creditVisible = true;
      this.lastFrameX = -100;
      this.currentLevel = 1;
      this.timeElapsed = 0;
      this.cameraMode = 1;
      this.cameraDistance2 = 650;
      this.scoreB = 0;
      this.comboCount = 0;
      this.comboMax = 0;
      this.hitState = 0;
      this.colorHue = 0;
      this.score = 0;
      this.timeMax = 683;
      this.collided = false;
      this.playerTile = 0;
      this.deltaX = 0;
      this.deltaZ = 0;
      this.targetX = 0;
      this.isHit = false;
      this.distanceToPassenger = 0;
      this.distance = 0;
      this.banner = "";
      this.bannerTimer = 0;
      this.backTexLeftColor = 0;
      this.backTexRightColor = 0;
      this.hiTime = 0;
      this.cameraDist = 0;
      this.settingsText = "";
      this.defaultSettings = "";
      this.cameraPhase = 0;
      this.cameraOffset = 0;
      this.screenWidth = 0;
      this.screenHeight = 0;
      this.fadeIn = false;
      this.lastFrameTime = 0L;
      this.exitRequested = false;
      this.levelComplete = false;
      this.currentScreen = 0;
      this.previousScreen = 0;
      // The score text holds six digits followed by "$".
      this.scoreText = "000000$";
      this.defaultSuffix = "00";
      this.angleRad = 0.0F;
      this.cosA = 0.0F;
      this.bounce = 0.0F;
      this.lastTapIndex = 0;
      this.dirty = false;
      this.startTime = 0L;
      this.fading = false;
      System.out.println("abc");
      // The canvas, display and worker thread are set up only on the first call, while canvas is
      // still null. run() uses the canvas at once, so it must exist before worker.start().
      if(this.canvas == null) {
         this.canvas = new GameCanvas(this);
         this.display = Display.getDisplay(this);
         this.worker.start();
      }

   }

   /**
    * display is assigned only in initialize(), so this depends on initialize() having run first.
    */
   public void startApp() {
      ((Canvas)this.canvas).setFullScreenMode(true);
      this.display.setCurrent(this.canvas);
   }

   /**
    * The theme is stopped only if it is playing. drawDone is cleared and the canvas is flagged as
    * paused.
    */
   public void pauseApp() {
      if(this.renderer.isStarted(1)) {
         this.renderer.stopSound(1);
      }

      this.canvas.paused = true;
      this.drawDone = false;
   }

   /**
    * Sound slot 1 is stopped before it is released, then WRAPPER.terminate ends the MIDlet.
    */
   public void destroyApp(boolean unconditional) {
      this.renderer.stopSound(1);
      this.renderer.releaseSound(1);
      WRAPPER.terminate(this);
   }
}
