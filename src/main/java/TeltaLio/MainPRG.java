package TeltaLio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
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
      this.canvas.setFullScreenMode(true);
      Thread.yield();

      // Full-screen mode is requested ten more times with 100 ms sleeps, about one second in all.
      // GraphicsService is only built after this loop, so the width and height it reads come after
      // the request has had time to take effect.
      for(int n = 0; n < 10; ++n) {
         this.canvas.setFullScreenMode(true);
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
      this.difficulty2 = this.scene.detailLevel;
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
      this.runMusicMenu();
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
            this.runCarMenu();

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
      this.canvas.setFullScreenMode(true);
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

	// Shows the pause menu while the canvas is paused, then repaints the screen.
	private void renderFrame() {
		if (this.canvas.paused && !drawDone) {
			// Set before the menu loop so the repaint call inside the loop re-enters this method
			// without opening a second menu.
			drawDone = true;
			if (!this.creditLoop) {
				int savedVolume;
				// savedVolume is the volume the sound row restores; a muted or unset volume falls back to
				// 50.
				if ((savedVolume = this.renderer.volume) <= 0) {
					savedVolume = 50;
				}
				this.keys.resetAll();
				this.screen.resetFrameTimer();
				
				if (this.renderer.isCurrentPlaying()) {
					this.renderer.stopSound(1);
          
					// On 208-pixel-wide screens the theme is released whenever it stops, so every
					// restart there calls loadSound first.
					if (this.screen.width == 208) {
						this.renderer.releaseSound(1);
					}
				}
				this.creditLoop = true;
				// creditPause is the highlighted row: 1 to 4 in the full menu, or 0 when only the
				// title shows, which draws no highlight.
				if (this.fadeIn) {
					this.creditPause = 1;
				}else{
          this.creditPause = 0;
        }
				boolean leaveMenu = false;
        
				while (!leaveMenu) {
					int highlightOffset = this.creditPause * this.screen.lineHeight;
					int rowY;
					if (this.screen.onSchedule) {
						this.screen.bufferGraphics.setColor(0);
						this.screen.bufferGraphics.fillRect(0, 0, this.screen.width, this.screen.height);
						if (this.screen.images[25] != null) {
							this.screen.drawImage(25, this.screen.halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
						}
						this.screen.pushClip();
						rowY = this.screen.imageHeight(25) - 5;
						this.screen.bufferGraphics.setColor(0);
						if ((this.creditPause > 0) && !this.exitRequested && this.fadeIn) {
							this.screen.bufferGraphics.fillRoundRect(5, rowY + this.screen.lineHeight + 5 + highlightOffset, this.screen.width - 9, this.screen.lineHeight, 8, 8);
							this.screen.bufferGraphics.setColor(this.colorHue,this.colorHue,255);
							this.screen.bufferGraphics.drawRoundRect(5, rowY + this.screen.lineHeight + 5 + highlightOffset, this.screen.width - 9, this.screen.lineHeight, 8, 8);
						}
						if (this.labels2[10] != null) {
							this.screen.drawText(this.labels2[10], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
						} else {
							this.screen.drawText("PAUSE", this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
						}
						if (this.screen.width >= 176){
							rowY += this.screen.lineHeight >> 1;
              
						}
						if (this.fadeIn) {
							rowY += this.screen.lineHeight;
              
							if (this.screen.width < 176){
								rowY += this.screen.lineHeight;
              }
              this.screen.drawText(this.labels2[6], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
							rowY += this.screen.lineHeight;
							String soundState;
							if (this.renderer.volume > 0) {
								soundState = ": " + this.labels2[56];
							} else {
								soundState = ": " + this.labels2[57];
							}
							String soundRow = this.labels2[8] + soundState;
							this.screen.drawText(soundRow, this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
							rowY += this.screen.lineHeight;
							this.screen.drawText(this.labels2[3], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
							rowY += this.screen.lineHeight;
							this.screen.drawText(this.labels2[5], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
						}
						// Cycles the border colour 20, 40 ... 200, then 220 wraps to 20, so the
						// outline pulses.
						this.colorHue += 20;
						if (this.colorHue > 200){
							this.colorHue -= 200;
            }
						this.screen.popClip();
						
						// drawDone is true here, so this call only repaints the frame drawn above.
						renderFrame();
					}
					if ((this.keys.getKeyState(Canvas.KEY_STAR) | this.keys.isSoftHeld())) {
						this.keys.releaseSoftKeys();
						this.keys.setKeyState(Canvas.KEY_NUM5, false);
						this.keys.setKeyState(Canvas.KEY_STAR, false);
						
						leaveMenu = true;
					}
					if (this.keys.handleKey(5,true) || this.keys.getKeyState(Canvas.KEY_NUM5)) {
						this.keys.setKeyState(Canvas.KEY_NUM5, false);
						if (!this.fadeIn) {
							leaveMenu = true;
						} else if (this.creditPause == 1) {
							this.keys.setKeyState(Canvas.KEY_STAR, false);
							leaveMenu = true;
						} else if ((this.creditPause == 2) && !this.exitRequested && this.fadeIn) {
							this.keys.setKeyState(Canvas.KEY_NUM1, false);
							this.toggleSound(savedVolume);
						} else if ((this.creditPause == 3) && !this.exitRequested && this.fadeIn) {
							showText("/help0" + this.helpPage + ".txt",68);
						} else if (this.creditPause == 4) {
							leaveMenu = true;
              
              // Row 4 ends the game and drops the full menu, so the next pause shows only the
              // title.
              endGame();
							
							this.fadeIn = false;
						}
					}
					// The cursor moves only in the full menu and stays within rows 1 to 4.
					if ((this.keys.handleKey(4, true) | this.keys.getKeyState(Canvas.KEY_NUM8)) && !this.exitRequested && this.fadeIn) {
						if (this.creditPause < 4) {
							this.creditPause += 1;
						}
					} else if ((this.keys.handleKey(3, true) | this.keys.getKeyState(Canvas.KEY_NUM2)) && !this.exitRequested && this.fadeIn && this.creditPause > 1) {
						this.creditPause -= 1;
					}
					// Throttles the menu loop to cursorX instead of spinning.
					this.screen.limitFrameRate(this.cursorX);
				}
				// Music resumes only if autoResume is set, volume is above 0 and channel 1 is not
				// already started.
				if ((!this.renderer.isStarted(1)) && this.autoResume && (this.renderer.volume > 0)) {
					if (this.screen.width == 208){
						this.renderer.loadSound(1, "/sound/theme.mid", 0);
          }
					this.renderer.playSound(1, this.renderer.volume, -1);
				}
				this.creditLoop = false;
			}
			// Cleared so the next pause opens the menu again. If creditLoop was already set, the
			// menu is skipped and only these flags reset.
			this.drawDone = false;
			this.canvas.paused = false;
		}
		this.canvas.repaint(0, 0, this.canvas.midlet.screen.width, this.canvas.midlet.screen.height);
		this.canvas.serviceRepaints();
		Thread.yield();
	}

  // Draws a rising text box at the left (-1), right (1) or centre (0) of the screen bottom.
  private void showPopup(String text, int side) {
		if ((this.screen.onSchedule) & (this.finished < 180)) {
			// finished grows by 6 per drawn frame. At 180 (30 frames) the popup stops drawing
			// until finished is lowered.
			this.finished += 6;
      
			int textWidth = this.screen.stringWidth(text);
			int lineHeight = this.screen.lineHeight;
			// The box slides up, capped at one line: with lineHeight 12 it rises 6, then 12
			// pixels, and stays there.
			int rise = this.finished;
			if (rise >= lineHeight){
				rise = lineHeight;
      }
			int narrowScreen = 0;
			// Narrow screens draw the text 2 pixels higher inside the box.
			if (this.screen.width < 176) {
				narrowScreen = 1;
      }
			int baseY = this.screen.height - (GraphicsService.sign(rise) * lineHeight >> 6) + lineHeight;
			if (side == -1) {
				this.screen.bufferGraphics.setColor(0);
				this.screen.bufferGraphics.fillRoundRect(1, baseY - lineHeight - 5 - rise, textWidth + 9,
						lineHeight + 6, 8, 8);
				this.screen.bufferGraphics.setColor(this.colorHue,this.colorHue,255);
				this.screen.bufferGraphics.drawRoundRect(1, baseY - lineHeight - 5 - rise, textWidth + 9,
						lineHeight + 6, 8, 8);
				if (narrowScreen != 0) {
					this.screen.drawText(text, 5, baseY - lineHeight - rise - 2, Graphics.TOP | Graphics.LEFT);
				} else {
					this.screen.drawText(text, 5, baseY - lineHeight - rise, Graphics.TOP | Graphics.LEFT);
				}
			} else if (side == 1) {
				this.screen.bufferGraphics.setColor(0);
				this.screen.bufferGraphics.fillRoundRect(this.screen.width - textWidth - 2, baseY - lineHeight - 5 - rise, textWidth + 9, lineHeight + 6, 8, 8);
				this.screen.bufferGraphics.setColor(this.colorHue,this.colorHue,255);
				this.screen.bufferGraphics.drawRoundRect(this.screen.width - textWidth - 2, baseY - lineHeight - 5 - rise, textWidth + 9, lineHeight + 6, 8, 8);
				if (narrowScreen != 0) {
					this.screen.drawText(text, this.screen.width - textWidth, baseY - lineHeight - rise - 2, Graphics.TOP | Graphics.LEFT);
				} else {
					this.screen.drawText(text, this.screen.width - textWidth, baseY - lineHeight - rise, Graphics.TOP | Graphics.LEFT);
				}
			} else if (side == 0) {
				this.screen.bufferGraphics.setColor(0);
				this.screen.bufferGraphics.fillRoundRect(this.screen.halfWidth - (textWidth / 2)
						- 2, baseY - lineHeight - 5 - rise, textWidth + 9, lineHeight + 6, 8, 8);
				this.screen.bufferGraphics.setColor(this.colorHue,this.colorHue,255);
				this.screen.bufferGraphics.drawRoundRect(this.screen.halfWidth - (textWidth / 2)
						- 2, baseY - lineHeight - 5 - rise, textWidth + 9, lineHeight + 6, 8, 8);
				if (narrowScreen != 0) {
					this.screen.drawText(text, this.screen.halfWidth + 3, baseY - lineHeight - rise - 2,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					this.screen.drawText(text, this.screen.halfWidth + 3, baseY - lineHeight - rise, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	// Restores the undamaged car shape and recomputes its bounds.
	private void resetCarVertices(int car) {
		int offset = 0;
		// Min and max sentinels for the second and third coordinates; with no vertices they stay
		// inverted at 1000 and -1000.
		carMinZ[car] = 1000;
		carMaxZ[car] = -1000;
		carMinX[car] = 1000;
		carMaxX[car] = -1000;
		for (int vertex = 0; vertex < carVertexCounts[car]; vertex++) {
			// Copies from the undamaged carVertices, discarding every dent in carTransformedVertices.
			carTransformedVertices[car][offset] = carVertices[car][offset];
			carTransformedVertices[car][offset + 1] = carVertices[car][offset + 1];
			carTransformedVertices[car][offset + 2] = carVertices[car][offset + 2];
			if (carMaxX[car] < carVertices[car][offset + 1]) {
				carMaxX[car] = carVertices[car][offset + 1];
			}
			if (carMinX[car] > carVertices[car][offset + 1]) {
				carMinX[car] = carVertices[car][offset + 1];
			}
			if (carMaxZ[car] < carVertices[car][offset + 2]) {
				carMaxZ[car] = carVertices[car][offset + 2];
			}
			if (carMinZ[car] > carVertices[car][offset + 2]) {
				carMinZ[car] = carVertices[car][offset + 2];
			}
			offset += 3;
		}
		carSmoke[car] = 0;
		carHitFlags[car] = 0;
		VertexBuffer vertexBuffer = scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		// Uploads the mesh's full vertexCount, so carTransformedVertices must hold at least 3 * vertexCount shorts
		// even when carVertexCounts is smaller.
		vertexBuffer.getPositions(new float[4]).set(0, vertexCount, carTransformedVertices[car]);
	}

	// Reads the car's vertex list and converts it into the mesh's position scale and bias.
	private void loadCarVertices(int car, String path) {
		this.screen.openResource(path + "/vertexarray.txt");
		int offset = 0;
		while (!this.screen.endOfInput) {
			String line = this.screen.readLine();
			int x = GraphicsService.parseIntSafe(GraphicsService.getField(line, 1, '\t'));
			int y = GraphicsService.parseIntSafe(GraphicsService.getField(line, 2, '\t'));
			int z = GraphicsService.parseIntSafe(GraphicsService.getField(line, 3, '\t'));
			// carScale scales file units per car. The cast to short wraps values outside
			// -32768..32767.
			carVertices[car][offset] = (short) (x * carScale[car]);
			carVertices[car][offset + 1] = (short) (y * carScale[car]);
			carVertices[car][offset + 2] = (short) (z * carScale[car]);
			offset += 3;
		}
		// Counts one vertex fewer than the lines read: 101 lines give offset = 303 and a count of 100.
		carVertexCounts[car] = (offset - 3) / 3;
		System.out.println("CarVertexCount[nCar]:" + carVertexCounts[car]);
		this.screen.closeResource();
		VertexBuffer vertexBuffer = this.scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		float[] scaleBias = new float[4];
		// In M3G, scaleBias[0] is the position scale and [1..3] the x, y, z bias, so position =
		// stored * scale + bias.
		vertexBuffer.getPositions(scaleBias);
		int vertexOffset = 0;
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			for (int axis = 0; axis < 3; axis++) {
				// Inverts that mapping into stored units; the 0.0001 keeps a zero scale from
				// dividing by zero. Covers the mesh's vertexCount, not carVertexCounts.
				carVertices[car][vertexOffset + axis] = (short) ((carVertices[car][vertexOffset + axis] - scaleBias[axis + 1]) / (scaleBias[0] + 0.0001));
			}
			vertexOffset += 3;
		}
		// Must run after the conversion so carTransformedVertices and the bounds are in stored units.
		resetCarVertices(car);
	}

	// Dents the car mesh around the hit point.
	private void deformCar(int car, int x, int z, int radius, int force) {
		// Hits are ignored while carCooldown is above 0; each accepted hit sets it to 10.
		if (carCooldown[car] > 0) {
			return;
		}
		carCooldown[car] = 10;
		if (force > 10) {
			force = 10;
		}
		// With force capped at 10, one hit adds at most 3 smoke, and smoke never exceeds 5.
		carSmoke[car] += force / 3;
		if (carSmoke[car] > 5) {
			carSmoke[car] = 5;
		}
		VertexBuffer vertexBuffer = scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		float[] scaleBias = new float[4];
		VertexArray positions = vertexBuffer.getPositions(scaleBias);
		// Rotates the hit point into the car's frame with carSin and carCos, then converts it to
		// stored mesh units.
		int hitX = (int) (x * carSin[car] + z * carCos[car]);
		int hitZ = (int) (x * carCos[car] - z * carSin[car] + scaleBias[3]);
		int storedHitX = (int) ((hitX - scaleBias[1]) / (scaleBias[0] + 0.0001));
		int storedHitZ = (int) ((hitZ - scaleBias[3]) / (scaleBias[0] + 0.0001));
		// Radius and distances are shifted right by 7, so squared differences of shorts (up to
		// 65534) stay inside int.
		int scaledRadius = (int) ((float) radius / (scaleBias[0] + 0.0001)) >> 7;
		int storedBiasZ = (int) (scaleBias[3] / (scaleBias[0] + 0.0001));
		int dentDepth = (int) (30.0 / (scaleBias[0] + 0.0001));
		// One vertical offset shared by all dented vertices: (randomInt(3) - 1) times a quarter of
		// dentDepth, where dentDepth is 30 world units in stored units.
		int verticalOffset = (this.screen.randomInt(3) - 1) * (dentDepth >> 2);
		int radiusSquared = scaledRadius * scaledRadius;
		int offset = 0;
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			// Dents start from the undamaged carVertices. A repeat hit on the same spot replaces
			// the earlier dent and does not push it deeper.
			short vx = carVertices[car][offset];
			short vz = carVertices[car][offset + 2];
			int dx = vx - storedHitX >> 7;
			int dz = vz - storedHitZ >> 7;
			if (dx * dx + dz * dz < radiusSquared) {
				// Side vertices within 8 * dentDepth in z move toward zero in x by dentDepth / 2. All others
				// move toward zero in z by dentDepth.
				if (GraphicsService.abs(vx) + storedBiasZ > GraphicsService.abs(vz) && GraphicsService.abs(vz) < dentDepth << 3) {
					carTransformedVertices[car][offset] = (short) ((GraphicsService.abs(vx) - (dentDepth >> 1)) * GraphicsService.sign(vx));
				} else {
					carTransformedVertices[car][offset + 2] = (short) ((GraphicsService.abs(vz) - dentDepth) * GraphicsService.sign(vz));
				}
				// The 20000 threshold for carHitFlags is in stored units, not world units.
				if (vz > 20000) {
					carHitFlags[car] = 1;
				}
				short vy = carVertices[car][offset + 1];
				carTransformedVertices[car][offset + 1] = (short) (vy + verticalOffset);
			}
			offset += 3;
		}
		positions.set(0, vertexCount, carTransformedVertices[car]);
	}

	/**
	 * Uses slot index itself at layer 10 and triples the size. Perspective correction is on only
	 * below detail level 2.
	 */
	private void loadOverlayPlane(int index, String path, int mode) {
		scene.blendMode = mode;
		int slot = index;
		scene.loadMesh(slot, 0, 0, "/data/acc/arrow/plane.m3g", path + "/T_64X64.png", true,
				true, false, null, null);
		scene.pModes[slot].setPerspectiveCorrectionEnable(difficulty2 < 2);
		scene.world.addChild(scene.meshes[slot]);
		scene.meshes[slot].setRenderingEnable(true);
		scene.meshes[slot].setScale(3.0F, 3.0F, 3.0F);
		scene.appearances[slot].setLayer(10);
	}

	// Loads the planes from slot 120 on; the first one is the model the others share.
	private void loadPlanes(String path) {
		scene.blendMode = 65;
		for (int i = 0; i < bulletCount; i++) {
			int slot;
			// Slot 120 loads the model and later slots reuse it, so 120 must load first.
			if ((slot = i + 120) == 120) {
				scene.loadMesh(120, 0, 0, "/data/acc/arrow/plane.m3g",
						path + "/T_64X64.png", true, false, false, null, null);
			} else {
				scene.loadMesh(slot, 120, 120, "/data/acc/arrow/plane.m3g",
						path + "/T_64X64.png", true, false, false, null, null);
			}
			scene.appearances[slot].setLayer(15);
			scene.pModes[slot].setPerspectiveCorrectionEnable(false);
			scene.world.addChild(scene.meshes[slot]);
			scene.meshes[slot].setRenderingEnable(true);
		}
		setSpriteColor(120, 250, 250, 250);
	}

	// Replaces the arrow plane in slot index + 100.
	private void loadPassengerSprite(int index, String path) {
		scene.blendMode = 68;
		int slot = index + 100;
		// Removes the previous arrow from the world first, so reloading a slot never leaves two
		// children for it.
		if (scene.meshes[slot] != null) {
			scene.meshes[slot].setRenderingEnable(false);
			scene.world.removeChild(scene.meshes[slot]);
			scene.appearances[slot] = null;
			scene.textures[slot] = null;
			scene.meshes[slot] = null;
		}
		scene.loadMesh(slot, 0, 0, "/data/acc/arrow/plane.m3g", path + "/T_64X64.png", true,
				true, false, null, null);
		scene.pModes[slot].setPerspectiveCorrectionEnable(false);
		scene.world.addChild(scene.meshes[slot]);
		scene.meshes[slot].setRenderingEnable(true);
		scene.appearances[slot].setLayer(11);
		carVertexBuffers[index] = scene.meshes[slot].getVertexBuffer();
		carTexCoords[index] = carVertexBuffers[index].getTexCoords(0, null);
		carTargetStates[index] = 1;
		carStates[index] = -1;
		carSpeeds[index] = 1000;
		setPassengerFrame(index, carTargetStates[index]);
	}

	// Picks the arrow's texture region and scale for the given frame (1 to 6).
	private void setPassengerFrame(int index, int frame) {
		// Compares the stored carTargetStates[index], not the argument. loadPassengerSprite sets carStates
		// to -1 to force the first upload.
		if (carStates[index] == carTargetStates[index]) {
			return;
		}
		// Four (s, t) pairs in texels. The 0.015625 (1/64) scale maps 64 to 1.0.
		short[] texCoords = new short[12];
		int slot = index + 100;
		carStates[index] = carTargetStates[index];
		// Frames outside 1 to 6 keep the previous scale and upload all-zero coordinates.
		if (frame != 1 && frame != 2) {
			if (frame != 3 && frame != 4) {
				if (frame == 5 || frame == 6) {
					scene.meshes[slot].setScale(0.2F, 0.2F, 0.65F);
					if (frame == 5) {
						texCoords[0] = 32;
						texCoords[2] = 32;
						texCoords[4] = 64;
						texCoords[6] = 64;
					} else {
						texCoords[0] = 64;
						texCoords[2] = 64;
						texCoords[4] = 32;
						texCoords[6] = 32;
					}
					texCoords[1] = 64;
					texCoords[3] = 0;
					texCoords[5] = 64;
					texCoords[7] = 0;
				}
			} else {
				scene.meshes[slot].setScale(0.2F, 0.2F, 0.35F);
				if (frame == 3) {
					texCoords[0] = 32;
					texCoords[2] = 32;
					texCoords[4] = 64;
					texCoords[6] = 64;
				} else {
					texCoords[0] = 64;
					texCoords[2] = 64;
					texCoords[4] = 32;
					texCoords[6] = 32;
				}
				texCoords[1] = 32;
				texCoords[3] = 0;
				texCoords[5] = 32;
				texCoords[7] = 0;
			}
		} else {
			scene.meshes[slot].setScale(0.2F, 0.2F, 0.65F);
			// The two frames of each pair swap their s columns, mirroring the arrow horizontally.
			if (frame == 1) {
				texCoords[0] = 0;
				texCoords[2] = 0;
				texCoords[4] = 32;
				texCoords[6] = 32;
			} else {
				texCoords[0] = 32;
				texCoords[2] = 32;
				texCoords[4] = 0;
				texCoords[6] = 0;
			}
			texCoords[1] = 64;
			texCoords[3] = 0;
			texCoords[5] = 64;
			texCoords[7] = 0;
		}
		carTexCoords[index].set(0, 4, texCoords);
		carVertexBuffers[index].setTexCoords(0, carTexCoords[index], 0.015625F, null);
	}

	// Loads trees and three randomly chosen kinds of street objects from slot 80 on.
	private void loadStreetObjects(String path) {
		String meshPath = "";
		String texturePath = "";
		// Trees get 5 - difficulty2 copies. Three distinct other types get 4 - difficulty2 each,
		// and the rest get none.
		objectCounts[1] = 5 - difficulty2;
		objectCounts[2] = 0;
		objectCounts[3] = 0;
		objectCounts[4] = 0;
		objectCounts[5] = 0;
		objectCounts[6] = 0;
		objectCounts[7] = 0;
		int firstType = this.screen.randomInt(6) + 2;
		int secondType;
		// These loops redraw until the three types differ.
		for (secondType = this.screen.randomInt(6) + 2; firstType == secondType; secondType = this.screen.randomInt(6) + 2) {}
		int thirdType;
		for (thirdType = this.screen.randomInt(6) + 2; firstType == thirdType || secondType == thirdType; thirdType = this.screen.randomInt(6) + 2) {}
		objectCounts[firstType] = 4 - difficulty2;
		objectCounts[secondType] = 4 - difficulty2;
		objectCounts[thirdType] = 4 - difficulty2;
		int itemIndex = 0;
		for (int group = 0; group <= groupCount; group++) {
			// Slots are contiguous from 80. With objectCounts[0] at 0 and difficulty2 1, 4 trees
			// and 3 x 3 objects fill slots 80 to 92.
			groupStart[group] = itemIndex + 80;
			for (int copy = 0; copy < objectCounts[group]; copy++) {
				int slot = groupStart[group] + copy;
				levelScore[itemIndex] = group;
				itemKinds[itemIndex] = 0;
				float widthScale = 1.0F;
				float heightScale = 1.0F;
				if (levelScore[itemIndex] == 1) {
					meshPath = "/data/city00/tree1.m3g";
					texturePath = path + "/tree1_32X32.png";
					// Tree size alternates by itemIndex parity: even is 3 wide and 1 tall, odd is 4 wide
					// and 2 tall.
					heightScale = GraphicsService.positiveMod(itemIndex, 2) + 1;
					widthScale = GraphicsService.positiveMod(itemIndex, 2) + 3;
					itemKinds[itemIndex] = 1;
				}
				if (levelScore[itemIndex] == 2) {
					meshPath = "/data/acc/street_objects/bidon.m3g";
					texturePath = "/data/acc/street_objects/bidon_16X16.png";
				}
				if (levelScore[itemIndex] == 3) {
					meshPath = "/data/acc/street_objects/mailbox.m3g";
					texturePath = "/data/acc/street_objects/mailbox_16X16.png";
				}
				if (levelScore[itemIndex] == 4) {
					meshPath = "/data/acc/street_objects/panchina.m3g";
					texturePath = "/data/acc/street_objects/panchina_16X16.png";
				}
				if (levelScore[itemIndex] == 5) {
					meshPath = "/data/acc/street_objects/telephonebox.m3g";
					texturePath = "/data/acc/street_objects/telephone_16X16.png";
				}
				if (levelScore[itemIndex] == 6) {
					meshPath = "/data/acc/street_objects/woodbox.m3g";
					texturePath = "/data/acc/street_objects/woodbox_16X16.png";
				}
				if (levelScore[itemIndex] == 7) {
					meshPath = "/data/acc/street_objects/idrante.m3g";
					texturePath = "/data/acc/street_objects/idrante_16X16.png";
				}
				scene.blendMode = 68;
				if (copy == 0) {
					scene.loadMesh(slot, groupStart[group], groupStart[group], meshPath, texturePath, true, false, false, null, scene.fog);
				} else {
					scene.loadMesh(slot, groupStart[group], groupStart[group], meshPath, texturePath, true, false, false, null, scene.fog);
				}
				scene.meshes[slot].setScale(widthScale, heightScale, widthScale);
				scene.meshes[slot].setTranslation(0.0F, 0.0F, 0.0F);
				scene.pModes[slot].setPerspectiveCorrectionEnable(false);
				if (scene.meshes[slot] != null) {
					// Objects start hidden, with itemHeights at 40.
					scene.meshes[slot].setRenderingEnable(false);
				}
				scene.appearances[slot].setLayer(12);
				scene.appearances[slot].setFog(scene.fog);
				scene.meshes[slot].setAppearance(0, scene.appearances[slot]);
				scene.world.addChild(scene.meshes[slot]);
				itemHeights[itemIndex] = 40;
				itemIndex++;
			}
		}
	}

    private void placeCar(int carIndex, int startX, int startY) {
        // each car owns nine consecutive scene slots starting at 150
        int base = 150 + carIndex * 9;
        // This is integer division, so a player speed of 10 gives 3.
        speed[carIndex] = speed[playerIndex] / 3;
        carRollAngle[carIndex] = 0;
        cellX2[carIndex] = startX;
        cellY[carIndex] = startY;
        carTimer[carIndex] = tileAt(cellX2[carIndex], cellY[carIndex]);
        carGrip[carIndex] = classifyTile(cellX2[carIndex], cellY[carIndex]);
        // Each tile class allows only certain headings. Classes 1, 3 and 5 pick 0 or 180 degrees,
        // 2, 4 and 6 pick 90 or 270, and 7 picks any of the four. A class outside 1..11 leaves
        // aimAngle as it was.
        if (carGrip[carIndex] == 1 || carGrip[carIndex] == 3 || carGrip[carIndex] == 5) {
            aimAngle[carIndex] = screen.randomInt(2) * 180;
        }
        if (carGrip[carIndex] == 2 || carGrip[carIndex] == 4 || carGrip[carIndex] == 6) {
            aimAngle[carIndex] = 90 + screen.randomInt(2) * 180;
        }
        if (carGrip[carIndex] == 7) {
            aimAngle[carIndex] = screen.randomInt(4) * 90;
        }
        // Classes 8 to 11 pick one of two adjacent quarter turns: 8 gives 270 or 360, 9 gives 0 or
        // 90, 10 gives 90 or 180, and 11 gives 180 or 270. Class 8 can yield 360 rather than 0.
        if (carGrip[carIndex] == 8) {
            aimAngle[carIndex] = 270 + screen.randomInt(2) * 90;
        }
        if (carGrip[carIndex] == 9) {
            aimAngle[carIndex] = 0 + screen.randomInt(2) * 90;
        }
        if (carGrip[carIndex] == 10) {
            aimAngle[carIndex] = 90 + screen.randomInt(2) * 90;
        }
        if (carGrip[carIndex] == 11) {
            aimAngle[carIndex] = 180 + screen.randomInt(2) * 90;
        }
        carVerticalOffset[carIndex] = aimAngle[carIndex];
        // 0.017444445 roughly converts degrees to radians. Multiplying by 10 before the int cast
        // truncates the tiny sin or cos residue at a quarter turn to 0, so sign yields exactly -1,
        // 0 or 1. For heading 90 at cell (5,7), prevCell becomes (6,7) and carPosZ/carSpeed
        // becomes (4,7).
        prevCellX[carIndex] = cellX2[carIndex] + GraphicsService.sign((int) (Math.sin((aimAngle[carIndex]) * 0.017444445F) * 10));
        prevCellY[carIndex] = cellY[carIndex] + GraphicsService.sign((int) (Math.cos((aimAngle[carIndex]) * 0.017444445F) * 10));
        // carPosZ and carSpeed hold the cell behind the car, on the opposite side from
        // prevCellX/prevCellY.
        carPosZ[carIndex] = cellX2[carIndex] - GraphicsService.sign((int) (Math.sin((aimAngle[carIndex]) * 0.017444445F) * 10));
        carSpeed[carIndex] = cellY[carIndex] - GraphicsService.sign((int) (Math.cos((aimAngle[carIndex]) * 0.017444445F) * 10));
        planMove(carIndex);
        // dx and dz are read after planMove, so they use whatever cell it leaves in carPosZ and
        // carSpeed.
        int dx = carPosZ[carIndex] - cellX2[carIndex];
        int dz = carSpeed[carIndex] - cellY[carIndex];
        // Cells are 1595 units apart, and the car is shifted 199 units perpendicular to the (dx,
        // dz) direction. Cell (5,7) with dx = -1 and dz = 0 gives carX 7975 and carWorldOffset
        // 10966.
        carX[carIndex] = cellX2[carIndex] * 1595 - dz * 199;
        carWorldOffset[carIndex] = (cellY[carIndex] * 1595) + dx * 199;
        baseHeights[carIndex] = 90;
        updateCarPhysics(carIndex);
        // Slots 7 and 8 are only loaded by buildCar at low enough detail and when running was set
        // or this is car 0, hence the null checks.
        if (scene.meshes[base + 7] != null) {
            scene.meshes[base + 7].setRenderingEnable(running);
        }
        if (scene.meshes[base + 8] != null) {
            scene.meshes[base + 8].setRenderingEnable(running);
        }
        computeTilt(carIndex);
        updateVehicleParts(carIndex, base);
        resetCarVertices(carIndex);
    }

    /**
     * Detaches this car's slots from its groups and the world, then clears them from the scene
     * arrays. It does nothing if bodyGroups holds no group for the car.
     */
    private void removeCar(int carIndex) {
        int base = 150 + carIndex * 9;
        if (bodyGroups[carIndex] != null) {
            bodyGroups[carIndex].setRenderingEnable(false);
            scene.world.removeChild(bodyGroups[carIndex]);
            if (scene.meshes[base + 1] != null) {
                bodyGroups[carIndex].removeChild(scene.meshes[base + 1]);
            }
            if (scene.meshes[base + 2] != null) {
                bodyGroups[carIndex].removeChild(scene.meshes[base + 2]);
            }
            if (scene.meshes[base + 3] != null) {
                bodyGroups[carIndex].removeChild(scene.meshes[base + 3]);
            }
            if (scene.meshes[base + 4] != null) {
                bodyGroups[carIndex].removeChild(scene.meshes[base + 4]);
            }
            if (extraGroups[carIndex] != null) {
                extraGroups[carIndex].setRenderingEnable(false);
                if (scene.meshes[base + 5] != null) {
                    extraGroups[carIndex].removeChild(scene.meshes[base + 5]);
                }
                bodyGroups[carIndex].removeChild(extraGroups[carIndex]);
            }
            if (carGroups[carIndex] != null) {
                carGroups[carIndex].setRenderingEnable(false);
                if (scene.meshes[base] != null) {
                    carGroups[carIndex].removeChild(scene.meshes[base]);
                }
                if (scene.meshes[base + 6] != null) {
                    carGroups[carIndex].removeChild(scene.meshes[base + 6]);
                }
                bodyGroups[carIndex].removeChild(carGroups[carIndex]);
            }

            // This covers all nine slots, including 7 and 8, which are not detached from their
            // groups above. Empty slots are skipped.
            for (int offset = 0; offset <= 8; offset++) {

                if (scene.meshes[base + offset] != null) {
                    scene.meshes[base + offset].setRenderingEnable(false);
                    if (scene.appearances[base + offset] != null) {
                        scene.appearances[base + offset] = null;
                    }
                    if (scene.materials[base + offset] != null) {
                        scene.materials[base + offset] = null;
                    }
                    if (scene.textures[base + offset] != null) {
                        scene.textures[base + offset] = null;
                    }
                    scene.meshes[base + offset] = null;
                }
            }
        }
    }

    /**
     * Loads and assembles car carIndex into slots base..base+8: 0 chassis, 1-4 wheels, 5 shadow
     * plane, 6 backlight, 7 front light, 8 front light on the ground. Which of slots 6-8 exist
     * depends on difficulty2, running and carIndex, so later code must null-check them.
     */
    private void buildCar(int carIndex, String carDir, int model) {
        System.out.println("nCar:" + carIndex);
        scene.blendMode = 68;
        int base = 150 + carIndex * 9;

        String wheelMesh = "/data/cars/car01/wheel.m3g";

        carDetail[carIndex] = model;
        // Both non-7 branches yield 0.98, so only model 7 gets full scale.
        carScale[carIndex] = carDetail[carIndex] == 2 || carDetail[carIndex] == 6 ? 0.98f : (carDetail[carIndex] == 7 ? 1.0f : 0.98f);

        // Special models share one texture and get a stretched chassis. At scale 0.98 that is
        // 1.225 x 1.176 x 0.9898.
        if (model >= lastFinishSlot && hasSave) {
            scene.loadMesh(base + 0, 0, 0, carDir + "/chassis.m3g", "/data/cars/telo.png", true, true, false, null, null);
            scene.meshes[base].setScale(carScale[carIndex] * 1.25f, carScale[carIndex] * 1.2f, carScale[carIndex] * 1.01f);
        } else {
            scene.loadMesh(base + 0, 0, 0, carDir + "/chassis.m3g", carDir + "/chassis_64X64.png", true, true, false, rawData, null);
            scene.meshes[base].setScale(carScale[carIndex], carScale[carIndex], carScale[carIndex]);
        }
        // M3G draws lower layers first: chassis 10, shadow 11, wheels 12, lights 14, backlight 15.
        scene.appearances[base + 0].setLayer(10);
        scene.pModes[base + 0].setPerspectiveCorrectionEnable(false);

        String wheelTexture = carDir + "/wheel_32X32.png";
        scene.loadMesh(base + 1, 151, 0, wheelMesh, wheelTexture, true, false, false, null, null);
        scene.loadMesh(base + 2, 151, base + 1, wheelMesh, wheelTexture, true, false, false, null, null);
        scene.loadMesh(base + 3, 151, base + 1, wheelMesh, wheelTexture, true, false, false, null, null);
        scene.loadMesh(base + 4, 151, base + 1, wheelMesh, wheelTexture, true, false, false, null, null);

        scene.pModes[base + 1].setPerspectiveCorrectionEnable(false);
        scene.pModes[base + 2].setPerspectiveCorrectionEnable(false);
        scene.pModes[base + 3].setPerspectiveCorrectionEnable(false);
        scene.pModes[base + 4].setPerspectiveCorrectionEnable(false);
        scene.appearances[base + 1].setLayer(12);
        scene.appearances[base + 2].setLayer(12);
        scene.appearances[base + 3].setLayer(12);
        scene.appearances[base + 4].setLayer(12);
        String texturePath;

        // Lower difficulty2 values load more. The shadow is always loaded with a texture chosen by
        // detail, the backlight needs difficulty2 below 3, and the front light needs it below 2.
        if (difficulty2 < 2) {
            scene.blendMode = 66;
            texturePath = "/data/acc/shadow/T_64X64.png";
            scene.loadMesh(base + 5, 155, 155, "/data/acc/arrow/plane.m3g", texturePath, true, false, false, null, null);
        } else {
            scene.blendMode = 68;
            texturePath = "/data/acc/shadow/T_64X64_b.png";
            scene.loadMesh(base + 5, 155, 155, "/data/acc/arrow/plane.m3g", texturePath, true, false, false, null, null);
        }
        scene.pModes[base + 5].setPerspectiveCorrectionEnable(false);
        scene.appearances[base + 5].setLayer(11);

        if (difficulty2 < 3) {
            scene.blendMode = 65;
            texturePath = "/data/acc/backlight/T_64X64.png";
            scene.loadMesh(base + 6, base + 6, base + 6, "/data/acc/arrow/plane.m3g", texturePath, true, true, false, null, null);
            scene.pModes[base + 6].setPerspectiveCorrectionEnable(false);
            scene.appearances[base + 6].setLayer(15);
        }
        setSpriteColor(base, 250, 250, 250);

        // bodyGroups holds the wheels, the shadow group, the chassis group and the ground light.
        // carGroups holds the chassis, backlight and front light, so these three move together.
        bodyGroups[carIndex] = new Group();
        carGroups[carIndex] = new Group();
        carGroups[carIndex].addChild(scene.meshes[base]);
        if (difficulty2 < 3) {
            carGroups[carIndex].addChild(scene.meshes[base + 6]);
            setSpriteColor(base + 6, 70, 20, 20);
            scene.meshes[base + 6].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
            scene.meshes[base + 6].postRotate(90.0f, 1.0f, 0.0f, 0.0f);
            scene.meshes[base + 6].setRenderingEnable(true);
        }

        extraGroups[carIndex] = new Group();
        extraGroups[carIndex].addChild(scene.meshes[base + 5]);
        bodyGroups[carIndex].addChild(extraGroups[carIndex]);
        scene.meshes[base + 5].setTranslation(0.0f, -50.0f, 75.0f);
        scene.meshes[base + 5].setScale(0.7f, 0.8f, 1.3f);
        scene.meshes[base + 5].setRenderingEnable(true);

        bodyGroups[carIndex].addChild(scene.meshes[base + 1]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 2]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 3]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 4]);
        bodyGroups[carIndex].addChild(carGroups[carIndex]);
        if (running || carIndex == 0) {
            System.out.println("FrontLight");
            if (difficulty2 < 2) {
                scene.loadMesh(base + 7, 157, 157, "/data/acc/arrow/plane.m3g", "/data/acc/frontlight/T_64X64.png", true, false, false, null, null);
                System.out.println("FrontLight_1");
                scene.pModes[base + 7].setPerspectiveCorrectionEnable(false);
                System.out.println("FrontLight_2");
                setSpriteColor(157, 100, 100, 100);
                System.out.println("FrontLight_3");
                scene.meshes[base + 7].setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
                scene.meshes[base + 7].postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                scene.meshes[base + 7].setScale(0.7f, 0.3f, 0.5f);
                scene.meshes[base + 7].setRenderingEnable(running);
                System.out.println("FrontLight_4");
                scene.appearances[base + 7].setLayer(14);
                carGroups[carIndex].addChild(scene.meshes[base + 7]);
                System.out.println("FrontLight_5");
            }
            System.out.println("FrontLightGround");
            if (difficulty2 < 3) {
                scene.loadMesh(base + 8, 158, 158, "/data/acc/arrow/plane.m3g", "/data/acc/frontlightground/T_64X64.png", true, false, false, null, null);
                scene.pModes[base + 8].setPerspectiveCorrectionEnable(false);
                setSpriteColor(158, 100, 100, 100);
                scene.meshes[base + 8].setTranslation(0.0f, -45.0f, -320.0f);
                scene.meshes[base + 8].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                scene.meshes[base + 8].setScale(1.0f, 1.0f, 1.4f);
                if (scene.meshes[base + 8] != null) {
                    scene.meshes[base + 8].setRenderingEnable(running);
                }
                scene.appearances[base + 8].setLayer(14);
                bodyGroups[carIndex].addChild(scene.meshes[base + 8]);
            }
        }
        scene.meshes[base + 1].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        scene.meshes[base + 2].setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
        scene.meshes[base + 3].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        scene.meshes[base + 4].setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
        scene.meshes[base + 0].setRenderingEnable(true);
        scene.meshes[base + 1].setRenderingEnable(true);
        scene.meshes[base + 2].setRenderingEnable(true);
        scene.meshes[base + 3].setRenderingEnable(true);
        scene.meshes[base + 4].setRenderingEnable(true);
        scene.world.addChild(bodyGroups[carIndex]);
        bodyGroups[carIndex].setRenderingEnable(true);
        updateVehicleParts(carIndex, base);

        // Places the backlight and front light per model; models outside 1..8 keep the transforms
        // set above. The guards mirror the load conditions, except that car 0 loaded while running
        // is false keeps the front light's scale and orientation from load time.
        if (carDetail[carIndex] == 1) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 275.0f);
                scene.meshes[base + 6].setScale(0.6f, 0.2f, 0.35f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -100.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 2) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 25.0f, 255.0f);
                scene.meshes[base + 6].setScale(0.8f, 0.2f, 0.45f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 15.0f, -110.0f);
                scene.meshes[base + 7].setScale(0.75f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 3) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, -5.0f, 280.0f);
                scene.meshes[base + 6].setScale(0.5f, 0.2f, 0.45f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 0.0f, -100.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 4) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 270.0f);
                scene.meshes[base + 6].setScale(0.65f, 0.2f, 0.45f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -110.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 5) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 0.0f, 210.0f);
                scene.meshes[base + 6].setScale(0.5f, 0.2f, 0.45f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -75.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 6) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 285.0f);
                scene.meshes[base + 6].setScale(0.7f, 0.3f, 0.45f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 20.0f, -95.0f);
                scene.meshes[base + 7].setScale(0.7f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 7) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 260.0f);
                scene.meshes[base + 6].setScale(0.65f, 0.3f, 0.45f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, -5.0f, -130.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 8) {
            if (difficulty2 < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 15.0f, 255.0f);
                scene.meshes[base + 6].setScale(0.65f, 0.2f, 0.45f);
            }
            if (running && difficulty2 < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -120.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        }
        loadCarVertices(carIndex, carDir);
    }

	private void showText(String text, int style) {

		lines = new String[100];
		keys.resetAll();

		// Right margin is width/32 plus a few pixels. For width 176, the non-"about" case gives
		// 176 - 5 - 8 = 163. The "about" test only matches past the first character.
		if (text.indexOf("about") > 0)
			screen.wrapText(text, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 10);
		else if (screen.width < 176)
			screen.wrapText(text, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 5);
		else
			screen.wrapText(text, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 8);

		// creditSpeed is the header height: the height of image 25 plus 10. Rows are drawn only
		// below it.
		creditSpeed = screen.imageHeight(25) + 10;
		// Starting at -5 leaves the first rows empty, so the text scrolls in from below.
		creditCount = -5;
		creditLine = 0;

		if (screen.width < 176)
			creditOffset = (screen.height - creditSpeed - screen.lineHeight)
					/ screen.lineHeight;
		else
			creditOffset = screen.height / screen.lineHeight;

		// At least 3 rows, so the loop below draws at least two lines.
		if (creditOffset < 3)
			creditOffset = 3;

		keys.resetAll();
		screen.resetFrameTimer();

		// the text is always laid out left-aligned on its baseline
		int align = Graphics.LEFT | Graphics.BASELINE;
		boolean exitMenu = false;
		int timerCount = 0;

		dirty = true;
		screen.resetFrameTimer();

		if (align == (Graphics.BASELINE | Graphics.HCENTER))
			columnX = screen.halfWidth;
		else
			columnX = screen.width >> 5;

		keys.resetAll();

		while (exitMenu == false) {

			if (screen.onSchedule) {
				drawFrame();
				screen.drawImage(25, screen.halfWidth, 0, Graphics.TOP
						| Graphics.HCENTER);
				screen.pushClip();

				int count = 0;

				if (screen.width < 176) {
					screen.bufferGraphics.setColor(0);
					screen.bufferGraphics
							.fillRoundRect(1, creditSpeed + 3, screen.width - 2,
									screen.height - creditSpeed
											- (screen.height >> 5), 8, 8);
					screen.bufferGraphics.setColor(colorHue, colorHue, 255);
					screen.bufferGraphics
							.drawRoundRect(1, creditSpeed + 3, screen.width - 2,
									screen.height - creditSpeed
											- (screen.height >> 5), 8, 8);
				}

				screen.bufferGraphics.setClip(0, 0, screen.width,
						screen.height);

				for (int index = (creditCount); index < (creditCount
						+ creditOffset - 1); index++) {
					count++;

					// A row is drawn only if its index is a real line and its y lies below the
					// header.
					if (((index >= 0) & (index < screen.lineCount))
							&& (((creditSpeed + count * screen.lineHeight) - creditLine) > creditSpeed)) {
						if (screen.width < 176)
							screen.drawText(lines[index], columnX - 1,
									(creditSpeed + 10 + count
											* screen.lineHeight)
											- creditLine, align);
						else
							screen.drawText(lines[index], columnX - 3,
									(creditSpeed + (count * screen.lineHeight))
											- creditLine, align);
					}
				}

				if (!creditDone)
					showPopup(labels2[6] + ": *", -1);

				screen.popClip();
				renderFrame();
			}

			timerCount++;

			// Scrolls every third pass by a quarter line plus one. A halfLineHeight of 8 gives 5
			// pixels.
			if (timerCount > 2) {
				timerCount = 0;
				creditLine += (screen.halfLineHeight >> 1) + 1;
			}

			// Keeps creditLine within one line height by advancing a whole line. Past the last
			// line plus two blank rows, the screen closes.
			if (creditLine > screen.lineHeight) {
				creditLine -= screen.lineHeight;
				creditCount++;
				if ((creditCount) > (screen.lineCount + 2))
					exitMenu = true;
			}

			if (!creditDone) {
				if (keys.handleKey(4, false) || keys.getKeyState(Canvas.KEY_NUM8)) {
					creditCount++;
					if ((creditCount) > (screen.lineCount + 2))
						exitMenu = true;
				}

				// Manual scroll back stops at -2.
				if ((keys.handleKey(3, false) || keys.getKeyState(Canvas.KEY_NUM2))
						&& (creditCount > -2))
					creditCount--;
			}

			// Clears the exit keys so the same press does not carry into the next screen.
			if (keys.handleKey(5, true) || keys.isSoftHeld()
					|| (keys.getKeyState(Canvas.KEY_STAR)) || (keys.getKeyState(Canvas.KEY_NUM5))) {
				keys.setKeyState(Canvas.KEY_STAR, false);
				keys.setKeyState(Canvas.KEY_NUM5, false);
				keys.releaseSoftKeys();
				exitMenu = true;
			}

			screen.limitFrameRate(cursorX);
		}

		finished = 0;
		// Drops the wrapped lines once the screen is closed.
		lines = null;
	}

	private void enterHighScore() {

		boolean entryDone = false;
		String name = "";
		String cursor = "";

		dirty = true;
		screen.resetFrameTimer();

		columnX = screen.width >> 5;

		int newEntry = -1;

		for (int index = 0; index < 10; index++)
			System.out.println(labels[index] + " " + scores[index]);

		for (int index = 0; index < 10; index++) {
			if (score > scores[index]) {

				// Shifts the entries below the new slot down by one. This writes index 10, so
				// labels and scores must hold at least 11 elements. The strict > in the test above
				// puts a tied score below the existing one.
				for (int index2 = 10; index2 > index; index2--) {
					labels[index2] = labels[index2 - 1];
					scores[index2] = scores[index2 - 1];
				}

				for (int index2 = 0; index2 < 10; index2++) {
					System.out.println("Updating" + labels[index2] + " "
							+ scores[index2]);
				}

				newEntry = index;
				break;
			}
		}

		if (newEntry < 0)
			return;

		while (entryDone == false) {

			if (screen.onSchedule) {
				drawFrame();
				screen.drawImage(25, screen.halfWidth, screen.halfHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
				screen.pushClip();

				// The blinking cursor alternates between "<" and " " on each drawn frame.
				// cursor only ever holds these literals, so the reference comparison holds.
				if (cursor == "<")
					cursor = " ";
				else
					cursor = "<";

				int titleY = screen.halfHeight;

				screen.drawText(labels2[47], screen.halfWidth, titleY,
						Graphics.VCENTER | Graphics.HCENTER);
				screen.bufferGraphics.setColor(0);
				screen.bufferGraphics.fillRoundRect(5, titleY
						+ screen.lineHeight - 5, screen.width - 9,
						screen.lineHeight + 6, 8, 8);
				screen.bufferGraphics.setColor(colorHue, colorHue, 255);
				screen.bufferGraphics.drawRoundRect(5, titleY
						+ screen.lineHeight - 5, screen.width - 9,
						screen.lineHeight + 6, 8, 8);

				screen.drawText((newEntry + 1) + ") ", 10, screen.halfHeight
						+ screen.lineHeight,
						Graphics.TOP | Graphics.LEFT);

				screen.drawText(name + cursor, screen.halfWidth
						- 25, screen.halfHeight + screen.lineHeight,
						Graphics.TOP | Graphics.LEFT);
				screen.drawText(score + "$", screen.width - 10,
						screen.halfHeight + screen.lineHeight,
						Graphics.TOP | Graphics.RIGHT);

				screen.popClip();
				renderFrame();
			}

			String prefix = "";
			String lastLetter = "";

			// Splits the name into everything but the last character and that character. Every key
			// branch rebuilds prefix from these parts, and a pass with no key restores the whole
			// name.
			if (name.length() > 0) {
				prefix = name.substring(0, name.length() - 1);
				lastLetter = name.substring(name.length() - 1, name.length());
			}

			// Counts down once per pass and stops at -10. Ten passes after the last key press,
			// repeatDelay becomes -1, so the next press of the same key starts a new character
			// instead of cycling.
			if (keys.repeatCount > -10) {
				keys.repeatCount--;
				if (keys.repeatCount == 0)
					keys.repeatDelay = -1;
			}

			// multi-tap entry: pressing the same key again cycles through its characters
			if (keys.getKeyState(Canvas.KEY_NUM0)) {
				keys.resetAll();
				keys.repeatCount = 10;
				// Multi-tap rule: a different key than last time commits the previous letter back
				// onto prefix and starts this key's first character. The same key replaces the
				// last letter with the next one in the key's cycle.
				if (keys.repeatDelay != 0) {
					keys.repeatDelay = 0;
					prefix += lastLetter;
					prefix += " ";
				} else {
					if (lastLetter.compareTo(" ") == 0)
						prefix += "0";
					else
						prefix += " ";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM1)) {
				keys.setKeyState(Canvas.KEY_NUM1, false);
				keys.repeatCount = 10;
				if (keys.repeatDelay != 1) {
					keys.repeatDelay = 1;
					prefix += lastLetter;
					prefix += ".";
				} else {
					if (lastLetter.compareTo(".") == 0)
						prefix += "1";
					else if (lastLetter.compareTo("1") == 0)
						prefix += " ";
					else
						prefix += ".";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM2)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 2) {
					keys.repeatDelay = 2;
					prefix += lastLetter;
					prefix += "A";
				} else {
					if (lastLetter.compareTo("A") == 0)
						prefix += "B";
					else if (lastLetter.compareTo("B") == 0)
						prefix += "C";
					else if (lastLetter.compareTo("C") == 0)
						prefix += "2";
					else if (lastLetter.compareTo("2") == 0)
						prefix += "\u00c7";
					else
						prefix += "A";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM3)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 3) {
					keys.repeatDelay = 3;
					prefix += lastLetter;
					prefix += "D";
				} else {
					if (lastLetter.compareTo("D") == 0)
						prefix += "E";
					else if (lastLetter.compareTo("E") == 0)
						prefix += "F";
					else if (lastLetter.compareTo("F") == 0)
						prefix += "3";
					else
						prefix += "D";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM4)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 4) {
					keys.repeatDelay = 4;
					prefix += lastLetter;
					prefix += "G";
				} else {
					if (lastLetter.compareTo("G") == 0)
						prefix += "H";
					else if (lastLetter.compareTo("H") == 0)
						prefix += "I";
					else if (lastLetter.compareTo("I") == 0)
						prefix += "4";
					else
						prefix += "G";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM5)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 5) {
					keys.repeatDelay = 5;
					prefix += lastLetter;
					prefix += "J";
				} else {
					if (lastLetter.compareTo("J") == 0)
						prefix += "K";
					else if (lastLetter.compareTo("K") == 0)
						prefix += "L";
					else if (lastLetter.compareTo("L") == 0)
						prefix += "5";
					else
						prefix += "J";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM6)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 6) {
					keys.repeatDelay = 6;
					prefix += lastLetter;
					prefix += "M";
				} else {
					if (lastLetter.compareTo("M") == 0)
						prefix += "N";
					else if (lastLetter.compareTo("N") == 0)
						prefix += "O";
					else if (lastLetter.compareTo("O") == 0)
						prefix += "6";
					else if (lastLetter.compareTo("6") == 0)
						prefix += "\u00d1";
					else
						prefix += "M";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM7)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 7) {
					keys.repeatDelay = 7;
					prefix += lastLetter;
					prefix += "P";
				} else {
					if (lastLetter.compareTo("P") == 0)
						prefix += "Q";
					else if (lastLetter.compareTo("Q") == 0)
						prefix += "R";
					else if (lastLetter.compareTo("R") == 0)
						prefix += "S";
					else if (lastLetter.compareTo("S") == 0)
						prefix += "7";
					else
						prefix += "P";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM8)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 8) {
					keys.repeatDelay = 8;
					prefix += lastLetter;
					prefix += "T";
				} else {
					if (lastLetter.compareTo("T") == 0)
						prefix += "U";
					else if (lastLetter.compareTo("U") == 0)
						prefix += "V";
					else if (lastLetter.compareTo("V") == 0)
						prefix += "8";
					else
						prefix += "T";
				}
			} else if (keys.getKeyState(Canvas.KEY_NUM9)) {
				keys.resetAll();
				keys.repeatCount = 10;
				if (keys.repeatDelay != 9) {
					keys.repeatDelay = 9;
					prefix += lastLetter;
					prefix += "W";
				} else {
					if (lastLetter.compareTo("W") == 0)
						prefix += "X";
					else if (lastLetter.compareTo("X") == 0)
						prefix += "Y";
					else if (lastLetter.compareTo("Y") == 0)
						prefix += "Z";
					else if (lastLetter.compareTo("Z") == 0)
						prefix += "9";
					else
						prefix += "W";
				}
			} else if (keys.getKeyState(-8) || keys.getKeyState(-3)
					|| keys.handleKey(1, true)) {
				keys.resetAll();
				keys.repeatDelay = -1;
				if (name.length() > 1) {
					prefix = name.substring(0, (name.length() - 1));
				} else {
					prefix = "";
				}
			} else
				prefix = name;

			name = prefix;

			if (!keys.getKeyState(Canvas.KEY_NUM5))
				if (keys.handleKey(5, true) || (keys.getKeyState(Canvas.KEY_NUM5))
						|| (name.length() > 3)) {
					keys.setKeyState(Canvas.KEY_NUM5, false);
					entryDone = true;
				}

			screen.limitFrameRate(cursorX);
		}

		// Pads and cuts the name to exactly three characters, so an empty entry saves as three
		// spaces and "A" saves as "A" plus two spaces. A fourth typed character ends entry and is
		// dropped here: "ABC" then key 3 gives "ABCD", saved as "ABC".
		name = (name + "    ").substring(0, 3);

		labels[newEntry] = name;
		scores[newEntry] = score;

		// Puts the idle counter at selectMenuItem's threshold, so its score table comes up on the
		// next pass.
		idleTicks = 100;
		lines = null;
	}

	private void showScores(int align) {

		boolean exitMenu = false;
		dirty = true;
		screen.resetFrameTimer();

		int timerCount = 0;
		int columnShift = 0;

		columnX = screen.width >> 5;

		keys.resetAll();

		while (exitMenu == false) {

			if (screen.onSchedule) {
				drawFrame();
				screen.drawImage(25, screen.halfWidth, 0, Graphics.TOP
						| Graphics.HCENTER);

				screen.pushClip();

				int count = 0;

				if (screen.width < 176) {
					screen.bufferGraphics.setColor(0);
					screen.bufferGraphics
							.fillRoundRect(2, creditSpeed + 3, screen.width - 4,
									screen.height - creditSpeed
											- (screen.height >> 5), 8, 8);
					screen.bufferGraphics.setColor(colorHue, colorHue, 255);
					screen.bufferGraphics
							.drawRoundRect(2, creditSpeed + 3, screen.width - 4,
									screen.height - creditSpeed
											- (screen.height >> 5), 8, 8);
					screen.bufferGraphics.setClip(0, 0, screen.width,
							screen.height);
					// On narrow screens the rank and name columns shift right by two line heights.
					columnShift = screen.lineHeight << 1;
				} else
					screen.bufferGraphics.setClip(0, 0, screen.width,
							screen.height);

				for (int index = (creditCount); index < (creditCount
						+ creditOffset - 1); index++) {
					count++;

					if (((index >= 0) & (index < screen.lineCount))
							&& (((creditSpeed + count * screen.lineHeight) - creditLine) > creditSpeed)) {

						if (screen.width > 300) {
							if (index <= 1)
								screen.drawText(lines[index], screen.halfWidth,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditLine, Graphics.HCENTER
												| Graphics.BASELINE);
							else if (screen.width > 300)
								screen.drawText(
										lines[index],
										(screen.halfWidth - (screen.halfWidth >> 1))
												- screen.lineHeight
												- columnShift,
										(creditSpeed + 10 + count * screen.lineHeight)
												- creditLine, Graphics.LEFT
												| Graphics.VCENTER);
							else
								screen.drawText(lines[index]
										, (screen.lineHeight)
												+ columnShift,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditLine, Graphics.LEFT
												| Graphics.VCENTER);

							// Rows from index 2 on show labels[index - 2] and scores[index - 2].
							if ((index > 1) && (index <= scores.length)) {
								screen.drawText(
										labels[index - 2],
										(screen.halfWidth - screen.lineHeight * 3)
												- columnShift,
										(creditSpeed + 10 + count * screen.lineHeight)
												- creditLine, Graphics.LEFT
												| Graphics.VCENTER);
								screen.drawText("$" + scores[index - 2],
										screen.halfWidth
												+ (screen.halfWidth >> 2),
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditLine, Graphics.LEFT
												| Graphics.VCENTER);
							}
						} else {
							if (index <= 1)
								screen.drawText(lines[index], screen.halfWidth,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditLine, Graphics.HCENTER
												| Graphics.BASELINE);
							else
								screen.drawText(lines[index]
										, (screen.lineHeight)
												+ columnShift,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditLine, Graphics.LEFT
												| Graphics.VCENTER);

							if ((index > 1) && (index <= scores.length)) {
								screen.drawText(labels[index - 2]
										, (screen.lineHeight * 3)
												+ columnShift,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditLine, Graphics.LEFT
												| Graphics.VCENTER);
								screen.drawText("$" + scores[index - 2],
										screen.halfWidth + screen.lineHeight,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditLine, Graphics.LEFT
												| Graphics.VCENTER);
							}
						}
					}
				}

				if (!creditDone)
					showPopup(labels2[6] + ": *", -1);

				screen.popClip();
				renderFrame();
			}

			timerCount++;

			if (timerCount > 2) {
				timerCount = 0;
				creditLine += (screen.halfLineHeight >> 1) + 1;
			}

			if (creditLine > screen.lineHeight) {
				creditLine -= screen.lineHeight;
				creditCount++;
				if ((creditCount) > (screen.lineCount + 2))
					exitMenu = true;
			}

			if (!creditDone) {
				if (keys.handleKey(4, false) || keys.getKeyState(Canvas.KEY_NUM8)) {
					creditCount++;
					if ((creditCount) > (screen.lineCount + 2))
						exitMenu = true;
				}

				if ((keys.handleKey(3, false) || keys.getKeyState(Canvas.KEY_NUM2))
						&& (creditCount > -2))
					creditCount--;
			}

			if (keys.handleKey(5, true) || keys.isSoftHeld()
					|| (keys.getKeyState(Canvas.KEY_STAR)) || (keys.getKeyState(Canvas.KEY_NUM5))) {
				keys.setKeyState(Canvas.KEY_STAR, false);
				keys.setKeyState(Canvas.KEY_NUM5, false);
				keys.releaseSoftKeys();
				exitMenu = true;
			}

			screen.limitFrameRate(cursorX);
		}

		finished = 0;
		lines = null;
	}

	private void drawFrame() {

		int drawMode = 0;

		updateCamera(drawMode);
		updateCameraTransform();

		if (screen.fpsValue > 7)
			creditVisible = true;

		if (screen.fpsValue < 3)
			creditVisible = false;

		updateView(anchorX, anchorY, dirty);

		// creditVisible has hysteresis: it turns on above 7 fps and off below 3, and between them
		// keeps its last value. While it is off, the scene is re-rendered into altBuffer only when
		// heading has moved more than 10 - fpsValue since the last render, for example 5 at 5 fps.
		// Otherwise the cached image is reused.
		if (!creditVisible) {
			if (Math.abs((lastFrameX) - (heading)) > (10 - screen.fpsValue)) {
				lastFrameX = heading;
				renderScene(screen.altBufferGraphics, true, drawMode);
			}

			scene.graphics.drawImage(screen.altBuffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			scene.graphics.drawImage(screen.altBuffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		renderScene(screen.bufferGraphics, true, drawMode);
	}

	private int selectMenuItem(int offset, int labelId, int count) {

		setupCamera();
		boolean exit = false;

		dirty = true;
		screen.resetFrameTimer();

		// The canvas is marked inactive while this loop owns input and drawing, and is restored
		// before returning.
		canvas.active = false;

		while (exit == false) {

			// After more than 100 passes with no key, and only when offset is 0, this shows the
			// score table. Any navigation key resets the count.
			if (idleTicks++ > 100) {
				idleTicks = 0;

				if (offset == 0) {
					lines = new String[100];

					keys.resetAll();

					lines[0] = labels2[46];
					lines[1] = "-----------------------";

					if (screen.width > 300)
						lines[1] += lines[1];

					for (int index = 0; index < 10; index++)
						lines[index + 2] = (index + 1) + ") ";

					// There are two header lines and ten rank lines. creditSpeed here is the
					// header height, 4/9 of the screen plus 10; for a height of 208 that gives
					// 102.
					screen.lineCount = 12;

					creditSpeed = ((screen.height << 2) / 9) + 10;
					creditCount = -5;
					creditLine = 0;

					if (screen.width < 176)
						creditOffset = (screen.height - creditSpeed - screen.lineHeight)
								/ screen.lineHeight;
					else
						creditOffset = screen.height / screen.lineHeight;

					if (creditOffset < 3)
						creditOffset = 3;

					keys.resetAll();
					screen.resetFrameTimer();

					// creditDone hides the key popup and turns off manual scrolling inside
					// showScores. It is cleared again afterwards.
					creditDone = true;
					showScores(Graphics.LEFT | Graphics.BASELINE);
					creditDone = false;
				}
			}

			// The single | evaluates both checks on every pass. currentLevel wraps within
			// 1..count.
			if (keys.handleKey(4, true) | keys.getKeyState(Canvas.KEY_NUM8)) {
				keys.setKeyState(Canvas.KEY_NUM8, false);
				idleTicks = 0;

				currentLevel++;
				if (currentLevel > count)
					currentLevel = 1;
			} else if (keys.handleKey(3, true) | keys.getKeyState(Canvas.KEY_NUM2)) {
				keys.setKeyState(Canvas.KEY_NUM2, false);
				idleTicks = 0;

				currentLevel--;
				if (currentLevel < 1)
					currentLevel = count;
			} else if ((keys.handleKey(5, true)) | (keys.getKeyState(Canvas.KEY_NUM5))) {
				keys.setKeyState(Canvas.KEY_NUM5, false);
				idleTicks = 0;
				exit = true;
			}

			// Pulses the highlight colour: 20, 40, … 200, then 220 wraps to 20.
			colorHue += 20;
			if (colorHue > 200)
				colorHue -= 200;

			if (screen.onSchedule) {
				drawFrame();
				screen.drawImage(25, screen.halfWidth, screen.halfHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
				int rowY = screen.lineHeight + 6;

				// Centres count + 2 row slots around three quarters of the screen height, and the
				// first row sits one slot lower. For halfHeight 104 and lineHeight 14, each slot
				// is 20 and count 3 gives 156 - 50 = 106, so the first row is at 126.
				rowY = screen.halfHeight + (screen.halfHeight >> 1)
						- ((rowY * (count + 2)) >> 1);

				for (int item = 1; item <= count; item++) {
					rowY += screen.lineHeight + 6;
					if (item == currentLevel) {
						screen.bufferGraphics.setColor(0);
						screen.bufferGraphics.fillRoundRect(1, rowY - 2,
								screen.width - 3, screen.lineHeight + 3, 8, 8);
						screen.bufferGraphics
								.setColor(colorHue, colorHue, 255);
						screen.bufferGraphics.drawRoundRect(1, rowY - 2,
								screen.width - 3, screen.lineHeight + 3, 8, 8);
						// The selected item eases half the remaining distance each frame toward
						// its right-aligned x, and the others ease back to 0. For a target of 100
						// the steps are 50, 75, 87 and so on. Items are indexed from 1, so scores2
						// and altTexts need count + 1 entries.
						scores2[item] += ((screen.width
								- 15
								- screen.stringWidth(labels2[labelId
										+ item - 1] + altTexts[item]) - scores2[item]) >> 1);
					} else
						scores2[item] += ((0 - scores2[item]) >> 1);

					screen.drawText(labels2[labelId + item - 1]
							+ altTexts[item], scores2[item] + 10, rowY,
							Graphics.TOP | Graphics.LEFT);
				}

				renderFrame(); 
			}

			screen.limitFrameRate(cursorX);
		}

		canvas.active = true;

		return currentLevel;
	}

    /**
     * Updates the camera according to the current camera mode.
     *
     * @param p unused
     */
    private void updateCamera(int p) {
        // Always follows car 0, whatever p is.
        playerIndex = 0;

        if (cameraMode == 1) {

            // Follow the blend of aim and car heading, turning at most 15 degrees per call
            int diff;
            // The shift binds after the sum, so this is (aim*10 + offset*6)/16, a 10:6 blend; e.g.
            // aim 100 and offset 20 give 1120 >> 4 = 70.
            int newCameraDirection = GraphicsService.positiveMod((aimAngle[playerIndex] * 10) + (carVerticalOffset[playerIndex] * 6) >> 4, 360);
            // Moving heading by a full turn makes the step take the short way round: target 350
            // from heading 10 gives diff 340, heading becomes 370, and the clamped step lands on
            // 355.
            if ((diff = newCameraDirection - heading) > 180) {
                heading += 360;
            } else if (diff < -180) {
                heading -= 360;
            }
            diff = newCameraDirection - heading;
            if (diff > 15) {
                diff = 15;
            } else if (diff < -15) {
                diff = -15;
            }
            // heading is never wrapped back into 0..359; it is only used through sine, cosine and
            // rotations, where extra turns make no difference.
            heading += diff;

            // 0.017444445 is 3.14/180, the degree-to-radian factor with pi taken as 3.14.
            sinAngle = (float) Math.sin(heading * 0.017444445F);
            cosAngle = (float) Math.cos(heading * 0.017444445F);

            bonus = cameraDist;

            // Closes 1/1.2, about 83%, of the gap per call; the compound assignment truncates the
            // float result back to int.
            anchorX += ((carX[playerIndex] + (sinAngle * cameraDistance2)) - anchorX) / 1.2f;
            anchorY += ((carWorldOffset[playerIndex] + (cosAngle * cameraDistance2)) - anchorY) / 1.2f;


        } else if (cameraMode == 2) {
            //Looking at car
            float carToCameraAngle = GraphicsService.angleOf(anchorY - carWorldOffset[playerIndex],
                    anchorX - carX[playerIndex]);

            if (carToCameraAngle > heading + 180) {
                heading += 360;
            }
            if (carToCameraAngle < heading - 180) {
                heading -= 360;
            }
            // Eases heading a third of the way toward the direction between car and camera.
            heading = (int) (heading + (carToCameraAngle - heading) / 3.0F);
            sinAngle = (float) Math.sin(heading * 0.017444445F);
            cosAngle = (float) Math.cos(heading * 0.017444445F);

            if (carPosY[playerIndex] > 5716881) {
                // Picks a direction 60 degrees to one side of the aim angle, the side chosen by
                // randomInt(2), and puts the camera 1595 * 0.65, about 1037 units, from the car
                // along it.
                float sideAngle = (aimAngle[playerIndex] + 60 - (60 * 2 * screen.randomInt(2))) * 0.017444445F;
                anchorX = carX[playerIndex] - (int) (Math.sin(sideAngle) * 1595.0 * 0.65);
                anchorY = carWorldOffset[playerIndex] - (int) (Math.cos(sideAngle) * 1595.0 * 0.65);
                heading = (int) carToCameraAngle;
            }

            bonus = cameraDist;

        } else if (cameraMode == 3) {

            //Top View
            heading = 0;
            sinAngle = (float) Math.sin(heading * 0.017444445F);
            cosAngle = (float) Math.cos(heading * 0.017444445F);

            // With heading 0 the sine is 0 and the cosine 1, so the camera sits 797 units, half a
            // tile, along z from the car.
            anchorX = carX[playerIndex] + (int) (sinAngle * 797.0F);
            anchorY = carWorldOffset[playerIndex] + (int) (cosAngle * 797.0F);
            bonus = cameraDist;

        } else if (cameraMode == 4) {

            // Circle around a fixed point of the map
            heading++;

            sinAngle = (float) Math.sin(heading * 0.017444445F);
            cosAngle = (float) Math.cos(heading * 0.017444445F);

            // Orbits at radius 797 around the centre of tile (4 + border, 4 + border), 100 units
            // higher than the other modes.
            anchorX = ((4 + border) * 1595) + (int) (sinAngle * 797.0F);
            anchorY = ((4 + border) * 1595) + (int) (cosAngle * 797.0F);
            bonus = 100 + cameraDist;
        } else if (cameraMode == 5) {

            // Circle around the car
            heading++;

            sinAngle = (float) Math.sin(heading * 0.017444445F);
            cosAngle = (float) Math.cos(heading * 0.017444445F);

            float newCameraDirection = (180 + heading) * 0.017444445F;
            // Closes a quarter of the gap per call; >> rounds a negative gap toward minus
            // infinity.
            anchorX += (carX[playerIndex] - (int) (Math.sin(newCameraDirection) * cameraDistance2) - anchorX) >> 2;
            anchorY += (carWorldOffset[playerIndex] - (int) (Math.cos(newCameraDirection) * cameraDistance2) - anchorY) >> 2;

            bonus = cameraDist;
        }

    }

	/**
	 * Both helpers set an absolute orientation about a fixed axis; if setOrientation throws
	 * ArithmeticException the node keeps its previous orientation.
	 */
	private static void rotateMeshAroundX( Mesh mesh, float xRotation, float x, float y, float z )
	{
		try
		{
			mesh.setOrientation( xRotation, 1, 0, 0 );
		}
		catch( ArithmeticException e )
		{
			// orientation is left unchanged
		}
	}

	private static void rotateGroupAroundY( Node node, float yRotation, float x, float y, float z )
	{
		try
		{
			node.setOrientation( yRotation, 0, 1, 0 );
		}
		catch( ArithmeticException e )
		{
			// orientation is left unchanged
		}
	}

    /**
     * Moves the camera node to the anchor position and heading and stores the anchor's grid cell.
     */
    private void updateCameraTransform() {
        // Same nearest-tile rounding as computeCollisionMask.
        cellIndexX = (797 + anchorX) / 1595;
        cellIndexZ = (797 + anchorY) / 1595;
        scene.camera.setTranslation(anchorX, bonus, anchorY);
        // setOrientation replaces rather than composes, so this sets the absolute heading each
        // frame; the trailing x, y, z arguments are not used.
        rotateGroupAroundY(scene.camera, heading, 0, 1, 0);
    }

    /**
     * Handles collisions between the front of the car and resting items: items of kind 0 are
     * pushed away, other items damage the car and bounce it back.
     *
     * @param p unused
     */
    private void handleItemCollisions(int p) {
        // Test point 80 units ahead of the car along its heading.
        int probeX = carX[0] + (int) (Math.sin(0.017444445F * carVerticalOffset[0]) * 80.0);
        int probeZ = carWorldOffset[0] + (int) (Math.cos(0.017444445F * carVerticalOffset[0]) * 80.0);

        for (int i = 0; i < itemCount; i++) {
            //Only active items that are nearly at rest
            if (animState[i] == 0 ||
                    animFrames[i] <= -5 || animFrames[i] >= 5) {
                continue;
            }
            int xAdjusted = itemX[i] - probeX;
            int yAdjusted = itemZ[i] - probeZ;


            // Quick 250-unit box reject before the finer bound test.
            if (xAdjusted > -250 && xAdjusted < 250 &&
                    yAdjusted > -250 && yAdjusted < 250) {

                // Centre of the tile holding the test point; the bound test below works in
                // coordinates relative to it.
                int tileCentreX = ((probeX + 797) / 1595) * 1595 + 797;
                int tileCentreZ = ((probeZ + 797) / 1595) * 1595 + 797;
                // A hit means the test point lies within 170 units of the item on both axes.
                collided = checkInsideBounds(itemX[i] - tileCentreX - 170, itemZ[i] - tileCentreZ - 170, itemX[i] - tileCentreX + 170, itemZ[i] - tileCentreZ + 170, probeX - tileCentreX, probeZ - tileCentreZ);

                if (collided) { // Check with the car
                    collided = false;

                    probeX = carX[0] + (int) (Math.sin(0.017444445F * carVerticalOffset[0]) * 80.0);
                    probeZ = carWorldOffset[0] + (int) (Math.cos(0.017444445F * carVerticalOffset[0]) * 80.0);

                    xAdjusted = itemX[i] - probeX;
                    yAdjusted = itemZ[i] - probeZ;


                    if (itemKinds[i] == 0) {

                        itemX[i] -= deltaX;
                        itemZ[i] -= deltaZ;

                        // The item takes half the car's speed and only hops when that exceeds 10
                        // either way; the car loses 1/32 of its speed, e.g. 320 gives the item 160
                        // and leaves the car at 310.
                        animFrames[i] = (speed[0] >> 1);
                        if (animFrames[i] < -10 || animFrames[i] > 10) {
                            animTimers[i] = animFrames[i];
                        }
                        itemAngles[i] = (int) GraphicsService.angleOf(
                                yAdjusted, xAdjusted) + 180;

                        speed[0] -= speed[0] >> 5;

                    }
                    else {
                        deformCar(0, xAdjusted, -yAdjusted, 100 + (speed[0] >> 4), (speed[0] >> 4));

                        carX[0] += deltaX;
                        carWorldOffset[0] += deltaZ;
                        if (speed[0] < -10 || speed[0] > 10) {
                            //Tilt the item away from the car
                            int id = i + 80;
                            itemAngles[i] = (int) GraphicsService.angleOf(
                                    yAdjusted, xAdjusted) + 180;
                            scene.meshes[id].setOrientation(0, 0, 1, 0);
                            scene.meshes[id].postRotate(10, (float) Math.cos(itemAngles[i] * 0.017444445F), 0, (float) Math.sin(itemAngles[i] * 0.017444445F));
                            // Reverses and quarters the car's speed, e.g. 200 becomes -50; tilt
                            // and bounce apply only above 10 either way.
                            speed[0] = -(speed[0] >> 2);

                            if (bounceCount > 1) {
                                bounceCount--;
                            }
                        }
                    }
                }//END COLLISION
            }
        }
    }

    /**
     * Advances item physics (motion, bouncing, spin) for all active items.
     */
    private void updateItemPhysics() {
        for (int i = 0; i < itemCount; i++) {
            if (animState[i] == 0) {
                continue;
            }
            int id = i + 80;
            // The compound assignment truncates each double step to int.
            if (animFrames[i] > 0 || animFrames[i] < 0) {
                itemX[i] += -animFrames[i] * Math.sin(itemAngles[i] * 0.017444445F);
                itemZ[i] += -animFrames[i] * Math.cos(itemAngles[i] * 0.017444445F);

                //Slow Down
                if (itemHeights[i] <= 40) {
                    // On the ground speed loses a quarter and then one more unit toward zero, so
                    // small values still reach 0: 20 becomes 14, 3 becomes 2.
                    animFrames[i] -= (animFrames[i] >> 2);
                    animFrames[i] -= GraphicsService.sign(animFrames[i]);
                }
            }

            // Height 40 is ground level. Landing reverses and halves the vertical speed, e.g. -30
            // becomes 15; under 8 either way the item settles.
            if (itemHeights[i] < 40) {
                animTimers[i] = -(animTimers[i] >> 1);

                //Make it sit
                if (animTimers[i] > -8 && animTimers[i] < 8) {
                    animTimers[i] = 0;
                }
                itemHeights[i] = 40;
                scene.meshes[id].setOrientation(0, 0, 1, 0);
            } else {
                // Gravity of 8 per update applies only while the item moves vertically or is off
                // the ground, so a resting item stays put.
                if (animTimers[i] != 0 || itemHeights[i] != 40) {
                    animTimers[i] -= 8;
                    itemHeights[i] += animTimers[i];
                }

                //Make it Spin
                if (animFrames[i] > 10 || animFrames[i] < -10) {
                    scene.meshes[id].postRotate(animFrames[i], 0, (float) Math.cos(0.1), (float) Math.sin(0.1));
                }

            }

        }
    }

    /**
     * Updates item node transforms and removes items that left the playable area.
     */
    private void updateItemNodes() {
        for (int i = 0; i < itemCount; i++) {
            if (animState[i] == 0) {
                continue;
            }

            int id = i + 80;
            scene.meshes[id].setTranslation(itemX[i], itemHeights[i], itemZ[i]);

            cellX[i] = (itemX[i] + 797) / 1595;
            cellZ[i] = (itemZ[i] + 797) / 1595;

            // An item is dropped once its cell leaves 0..mapSize or lands on a grid cell of 0.
            if (cellX[i] < 0 || cellX[i] > mapSize || cellZ[i] < 0 || cellZ[i] > mapSize || grid[cellX[i]][cellZ[i]] == 0) {
                scene.meshes[id].setRenderingEnable(false);
                animState[i] = 0;

            }
        }
    }

    //Fire a bullet from a given position, angle and initial speed.
    private void fireBullet(int x, int y, int z, int angle, int power) {
        //For effect, allow a delay between bullets
        if (cameraDistance3 < 2) {
            return;
        }
        // cameraDistance3 counts updateBullets calls since the last shot, so at most one bullet is
        // fired per two updates.
        cameraDistance3 = 0;

        // Ring buffer: the index advances before writing, so once all bulletCount slots are used
        // the oldest is overwritten.
        bulletIndex++;
        if (bulletIndex >= bulletCount) {
            bulletIndex = 0;
        }

        bulletX[bulletIndex] = x;
        bulletY[bulletIndex] = y;
        bulletZ[bulletIndex] = z;
        bulletAngles[bulletIndex] = angle;
        // Starts at half the given power.
        bulletSpeeds[bulletIndex] = power >> 1;
        bulletActive[bulletIndex] = true;

        int id = 120 + bulletIndex;
        scene.meshes[id].setRenderingEnable(true);
        updateBulletNode(bulletIndex);
    }

    /**
     * Positions a slot node at its stored position, turned against the camera heading and,
     * for standing or sitting slots, with the player car's heading.
     *
     * @param slotID slot index
     */
    private void updateSlotTransform(int slotID) {
        int id = slotID + 100;
        // Turning by minus the camera heading keeps the slot facing the view; standing and sitting
        // slots also take the player car's heading.
        int yRotation = 0 - heading;

        scene.meshes[id].setTranslation(passengerX[slotID], passengerHeight[slotID], passengerZ[slotID]);
        // After the 90 degree turn about x, the later turn about local z acts about the vertical.
        rotateMeshAroundX(scene.meshes[id], 90, 1, 0, 0);
        if (passengerMode[slotID] == MODE_STAND || passengerMode[slotID] == MODE_SIT) {
            yRotation += carVerticalOffset[playerIndex];
        }
        if (yRotation != 0) {
            scene.meshes[id].postRotate(yRotation, 0, 0, 1);
        }
    }

    /**
     * Advances all active bullets.
     */
    private void updateBullets() {
        cameraDistance3++;
        for (int i = 0; i < bulletCount; i++) {
            if (!bulletActive[i]) {
                continue;
            }
            // Nodes are refreshed only when blinkPhase is 0 and before the move, so a shown bullet
            // lags its stored position; expiry above height 300 is checked only in that refresh.
            if (blinkPhase == 0) {
                updateBulletNode(i);
            }
            // e.g. at height 100 it rises 4 + 3 = 7.
            bulletY[i] += 4 + (bulletY[i] >> 5);   //rises faster the higher it is
            bulletX[i] += (int) (Math.sin(bulletAngles[i] * 0.017444445F) * bulletSpeeds[i]);
            bulletZ[i] += (int) (Math.cos(bulletAngles[i] * 0.017444445F) * bulletSpeeds[i]);
            // Loses a quarter of its speed per update: 40, 30, 23.
            bulletSpeeds[i] -= bulletSpeeds[i] >> 2; //bullet Drag Factor

        }
    }

    /**
     * Updates a single bullet node: scale, transform and deactivation when expired.
     *
     * @param i bullet index
     */
    private void updateBulletNode(int i) {
        int id = 120 + i;
        // Size grows with height: 0.5 at 0, 1.0 at 100, 2.0 at 300.
        float scale = 1.0f + (bulletY[i] - 100) / 200.f;

        scene.meshes[id].setScale(scale, scale, scale);

        if (bulletY[i] > 300) {
            bulletActive[i] = false;
            scene.meshes[id].setRenderingEnable(false);
            scene.meshes[id].scale(scale, scale, scale);
        }

        scene.meshes[id].setTranslation(bulletX[i], bulletY[i], bulletZ[i]);

        rotateMeshAroundX(scene.meshes[id], 90, 1, 0, 0);

        if (heading != 0) {
            scene.meshes[id].postRotate(0 - heading, 0, 0, 1);
        }

        if (bulletY[i] != 0) {
            scene.meshes[id].postRotate(bulletY[i] + bulletX[i], 0, 1, 0);
        }
    }

    /**
     * Computes car tilt (roll/pitch/height) from the four wheel ground contacts.
     *
     * @param c car index
     */
    private void computeTilt(int c) {
        // A corner counts as touching the ground above 5.
        boolean wheel1Contact = carFrameB[c] > 5;
        boolean wheel2Contact = gearbox[c] > 5;
        boolean wheel3Contact = shield[c] > 5;
        boolean wheel4Contact = carAiSpeed[c] > 5;
        int wheelCont = 0;
        if (wheel1Contact) {
            wheelCont++;
        }
        if (wheel2Contact) {
            wheelCont++;
        }
        if (wheel3Contact) {
            wheelCont++;
        }
        if (wheel4Contact) {
            wheelCont++;
        }

        if (wheelCont > 2) {
            // With three or four contacts the height is the mean of all four, since + binds before
            // >>; e.g. 8, 8, 8, 0 gives 24 >> 2 = 6. Otherwise a fixed pitch and/or roll of 6 or 8
            // is set from the corners still touching, and whatever is not assigned keeps its
            // earlier value.
            averageHeight[c] = carFrameB[c] + gearbox[c] + shield[c] + carAiSpeed[c] >> 2;
        } else if (wheel1Contact && wheel2Contact) {
            carSlipAngle[c] = -6;
        } else if (wheel3Contact && wheel4Contact) {
            carSlipAngle[c] = 6;
        } else if (wheel1Contact && wheel3Contact) {
            bank[c] = -8;
        } else if (wheel1Contact && wheel4Contact) {
            bank[c] = 8;
        } else if (wheel1Contact) {
            carSlipAngle[c] = -6;
            bank[c] = -6;
        } else if (wheel2Contact) {
            carSlipAngle[c] = -6;
            bank[c] = 6;
        } else if (wheel3Contact) {
            carSlipAngle[c] = 6;
            bank[c] = -6;
        } else if (wheel4Contact) {
            carSlipAngle[c] = 6;
            bank[c] = 6;
        }
        // The 90 cancels in updateVehicleParts, where adjustment is averageHeight - 1 - airborne.
        baseHeights[c] = 90 + averageHeight[c];
    }

    /**
     * Sets the slot position from the car model and the given row.
     *
     * @param slotID slot index
     * @param c      car index
     * @param row    seat row
     */
    private void setSlotPosition(int slotID, int c, int row) {
        // Seats are row * 32 apart in x for models 1 and 2 and row * 30 for model 3; other models
        // keep the previous position.
        if (carDetail[c] == 1) {
            passengerX[slotID] = (row) * 32;
            passengerHeight[slotID] = 30;
            passengerZ[slotID] = 100;
            return;
        } else if (carDetail[c] == 2) {
            passengerX[slotID] = (row) * 32;
            passengerHeight[slotID] = 30;
            passengerZ[slotID] = 100;
            return;

        } else if (carDetail[c] == 3) {
            passengerX[slotID] = (row) * 30;
            passengerHeight[slotID] = 15;
            passengerZ[slotID] = 120;

        }

    }

    /**
     * Updates the four wheel mesh transforms from the per-corner ground heights.
     *
     * @param c     car index
     * @param carID node id of the car part tree
     */
    private void updateVehicleParts(int c, int carID) {
        // Each wheel's height is -25 plus its corner value minus the adjustment; e.g. corner 10,
        // averageHeight 6 and airborne 0 give adjustment 5 and height -20. Meshes carID+1 and +2
        // sit at positive z, +3 and +4 at negative z, odd offsets at negative x. Models outside
        // 1..8 leave the wheels where they were.
        int adjustment = baseHeights[c] - 91 - airborne[c];

        // wheel offsets differ per car model
        if (carDetail[c] == 1) {
            scene.meshes[carID + 1].setTranslation(-79, (-25) + carFrameB[c] - (adjustment), 186);
            scene.meshes[carID + 2].setTranslation(79, (-25) + gearbox[c] - (adjustment), 186);
            scene.meshes[carID + 3].setTranslation(-79, (-25) + shield[c] - (adjustment), -37);
            scene.meshes[carID + 4].setTranslation(79, (-25) + carAiSpeed[c] - (adjustment), -37);


        } else if (carDetail[c] == 2) {
            scene.meshes[carID + 1].setTranslation(-64, (-25) + carFrameB[c] - (adjustment), 173);
            scene.meshes[carID + 2].setTranslation(64, (-25) + gearbox[c] - (adjustment), 173);
            scene.meshes[carID + 3].setTranslation(-81, -25 + shield[c] - (adjustment), -47);
            scene.meshes[carID + 4].setTranslation(81, -25 + carAiSpeed[c] - (adjustment), -47);

        } else if (carDetail[c] == 3) {
            scene.meshes[carID + 1].setTranslation(-78, -25 + carFrameB[c] - (adjustment), 186);
            scene.meshes[carID + 2].setTranslation(78, -25 + gearbox[c] - (adjustment), 186);
            scene.meshes[carID + 3].setTranslation(-79, -25 + shield[c] - (adjustment), -34);
            scene.meshes[carID + 4].setTranslation(79, -25 + carAiSpeed[c] - (adjustment), -34);

        } else if (carDetail[c] == 4) {
            scene.meshes[carID + 1].setTranslation(-75, -25 + carFrameB[c] - (adjustment), 175);
            scene.meshes[carID + 2].setTranslation(75, -25 + gearbox[c] - (adjustment), 175);
            scene.meshes[carID + 3].setTranslation(-77, -25 + shield[c] - (adjustment), -44);
            scene.meshes[carID + 4].setTranslation(77, -25 + carAiSpeed[c] - (adjustment), -44);

        } else if (carDetail[c] == 5) {
            scene.meshes[carID + 1].setTranslation(-71, -25 + carFrameB[c] - (adjustment), 164);
            scene.meshes[carID + 2].setTranslation(71, -25 + gearbox[c] - (adjustment), 164);
            scene.meshes[carID + 3].setTranslation(-73, -25 + shield[c] - (adjustment), -39);
            scene.meshes[carID + 4].setTranslation(73, -25 + carAiSpeed[c] - (adjustment), -39);

        }
        else if (carDetail[c] == 6) {
            scene.meshes[carID + 1].setTranslation(-81, -25 + carFrameB[c] - (adjustment), 203);
            scene.meshes[carID + 2].setTranslation(81, -25 + gearbox[c] - (adjustment), 203);
            scene.meshes[carID + 3].setTranslation(-82, -25 + shield[c] - (adjustment), -24);
            scene.meshes[carID + 4].setTranslation(82, -25 + carAiSpeed[c] - (adjustment), -24);

        } else if (carDetail[c] == 7) {
            scene.meshes[carID + 1].setTranslation(-77, -25 + carFrameB[c] - (adjustment), 180);
            scene.meshes[carID + 2].setTranslation(77, -25 + gearbox[c] - (adjustment), 180);
            scene.meshes[carID + 3].setTranslation(-79, -25 + shield[c] - (adjustment), -39);
            scene.meshes[carID + 4].setTranslation(79, -25 + carAiSpeed[c] - (adjustment), -39);

        } else if (carDetail[c] == 8) {
            scene.meshes[carID + 1].setTranslation(-78, -25 + carFrameB[c] - (adjustment), 167);
            scene.meshes[carID + 2].setTranslation(78, -25 + gearbox[c] - (adjustment), 167);
            scene.meshes[carID + 3].setTranslation(-78, -25 + shield[c] - (adjustment), -49);
            scene.meshes[carID + 4].setTranslation(78, -25 + carAiSpeed[c] - (adjustment), -49);

        }
    }

    /**
     * Checks whether the given world position is blocked by the tile it lies in.
     *
     * @param x world x
     * @param z world z
     * @return 15 if the position is blocked, 0 if it is free
     */
    private int computeCollisionMask(int x, int z) {
        // Adding half a tile (797 of 1595) before dividing rounds to the nearest tile index, so
        // tile centres lie on multiples of 1595: x=796 gives 0, x=798 gives 1. Division truncates
        // toward zero, so x down to -2391 still gives 0.
        int tileX = (x + 797) / 1595;
        int tileZ = (z + 797) / 1595;
        // Shift to tile-local coordinates 0..1594 with the tile's low corner at 0; e.g. x=2000
        // gives tileX=1 and local x 1202.
        x = x - (tileX * 1595) + 797;
        z = z - (tileZ * 1595) + 797;

        //handle collision outside the border
        if (tileX < border || tileZ < border || tileX > (mapSize - border) - 1 || tileZ > (mapSize - border) - 1) {
            collided = checkInsideBounds(0, 0, 1595, 1595, x, z);
            return 1 | 2 | 4 | 8;
        }
        // Tile values 6, 7 and 8 are always solid and test collided against the tile grown by 50
        // units on every side.
        int currentTile = tileAt(tileX, tileZ);
        if (currentTile == 1) {
            int shape = classifyTile(tileX, tileZ);
            // Local 398..1194 is the middle half of the tile; each shape blocks some outer quarter
            // bands and corner squares, e.g. shape 1 leaves only that band of x open, shape 7
            // blocks only the four corners and shape 12 is fully solid.
            if (shape == 1) {
                return (x < 398 || x > 1194) ? 1 | 2 | 4 | 8 : 0;
            } else if (shape == 2) {
                return (z < 398 || z > 1194) ? 1 | 2 | 4 | 8 : 0;
            } else if (shape == 3) {
                return ((x < 398) || (x > 1194 && z < 398) || (x > 1194 && z > 1194)) ? 1 | 2 | 4 | 8 : 0;
            } else if (shape == 4) {
                return ((z > 1194) || (z < 398 && x < 398) || (z < 398 && x > 1194)) ? 1 | 2 | 4 | 8 : 0;
            } else if (shape == 5) {
                return ((x > 1194) || (x < 398 && z < 398) || (x < 398 && z > 1194)) ? 1 | 2 | 4 | 8 : 0;
            } else if (shape == 6) {
                return (z < 398 || (z > 1194 && (x < 398)) || (z > 1194 && (x > 1194)))
                        ? 1 | 2 | 4 | 8 : 0;
            } else if (shape == 7) {
                return (
                        (z < 398 && x < 398)
                                || (z > 1194 && x > 1194)
                                || (z < 398 && x > 1194)
                                || (z > 1194 && x < 398)
                ) ? 1 | 2 | 4 | 8 : 0;
            } else if (shape == 8) {
                return ((x > 1194) || (z < 398) || (x < 398 && z > 1194) ? 1 | 2 | 4 | 8 : 0);
            } else if (shape == 9) {
                return ((x < 398) || (z < 398) || (x > 1194 && z > 1194) ? 1 | 2 | 4 | 8 : 0);
            } else if (shape == 10) {
                return ((x < 398) || (z > 1194) || (x > 1194 && z < 398) ? 1 | 2 | 4 | 8 : 0);
            } else if (shape == 11) {
                return ((x > 1194) || (z > 1194) || (z < 398 && x < 398) ? 1 | 2 | 4 | 8 : 0);
            } else if (shape == 12) {
                return 1 | 2 | 4 | 8;
            }
        } else if (currentTile == 6 || currentTile == 7 || currentTile == 8)
        {
            //handle collision inside tile
            collided = checkInsideBounds(-50, -50, 1595 + 50, 1595 + 50, x, z);
            return 1 | 2 | 4 | 8;
        }
        // Other tile values, and shapes outside 1..12, are open.
        return 0;
    }

    private boolean checkInsideBounds(int left, int top, int right, int bottom, int px, int py)
    {
        // Uses strict comparisons, so a point on an edge counts as outside. On a hit, only one of
        // deltaX and deltaZ is set, to the distance from the point to the edge chosen by the
        // larger offset from the centre, and the other stays 0.
        if(px > left && py > top && px < right && py < bottom)
        {
            int offX = px - (left + right >> 1);
            int offY = py - (top + bottom >> 1);
            deltaX = 0;
            deltaZ = 0;
            if(Math.abs(offX) > Math.abs(offY))
            {
                if(offX > 0)
                    deltaX = right - px;
                else
                    deltaX = left - px;
            } else
            if(offY > 0)
                deltaZ = bottom - py;
            else
                deltaZ = top - py;
            return true;
        } else
        {
            return false;
        }
    }

    private void updateCarPhysics(int car)
    {
        if(carCooldown[car] > 0)
            carCooldown[car]--;
        // Steering input is clamped to ±25 before it feeds roll.
        if(carOffsetZ[car] > 25)
            carOffsetZ[car] = 25;
        else
        if(carOffsetZ[car] < -25)
            carOffsetZ[car] = -25;
        int slip;
        // Slip applies only when airborne is under 2, |speed| exceeds 1, and averageHeight or
        // carSmoke is over its threshold. Subtracting half of slip centres the random torque on
        // zero, and the torque scales with speed/128.
        if(airborne[car] < 2 && (speed[car] > 1 || speed[car] < -1) && (averageHeight[car] > 3 || carSmoke[car] > 5))
        {
            slip = averageHeight[car] + carSmoke[car];
            int torque = speed[car] * (screen.randomInt(slip) - (slip >> 1)) >> 7;
            // When carTimer is 1, the drag is four times weaker (>>9 instead of >>7) and roll is
            // left undisturbed.
            if(carTimer[car] == 1)
                speed[car] -= (speed[car] * averageHeight[car]) >> 9;
            else
            {
                carRollAngle[car] += torque >> 1;
                speed[car] -= (speed[car] * averageHeight[car]) >> 7;
            }
            carSlipAngle[car] += torque;
            bank[car] += torque;
        }
        // carBestLap moves one step toward zero on every tick.
        carBestLap[car] += -GraphicsService.sign(carBestLap[car]);
        // The steering factor comes from speed/8 plus carBestLap plus the direction of travel, and
        // is clamped to ±8.
        if((slip = (speed[car] >> 3) + carBestLap[car] + GraphicsService.sign(speed[car])) < -8)
            slip = -8;
        else
        if(slip > 8)
            slip = 8;
        // Roll follows steering times the factor. The damping term is divided by |speed|+32, so at
        // high speed roll fades more slowly.
        carRollAngle[car] += ((carOffsetZ[car] * slip) >> 4) - ((carRollAngle[car] << 6) / (Math.abs(speed[car]) + 32));
        carRollAngle[car] += -GraphicsService.sign(carRollAngle[car] >> 1);
        carVerticalOffset[car] += (carRollAngle[car] >> 2) + GraphicsService.sign(carOffsetZ[car] * speed[car]);
        // aimAngle eases toward carVerticalOffset by 1/(carSmoothing+1) of the gap. The next line
        // adds one more unit, so the gap still closes when the division rounds to zero.
        aimAngle[car] += (carVerticalOffset[car] - aimAngle[car]) / (carSmoothing[car] + 1);
        aimAngle[car] += GraphicsService.sign(carVerticalOffset[car] - aimAngle[car]);
        if(carBestLap[car] > 0)
            speed[car] -= (speed[car] >> 4 + carBestLap[car]) / (Math.abs(carVerticalOffset[car] - aimAngle[car] >> 2) + 1);
        else
            speed[car] -= (speed[car] >> 4);
        advancePosition(car);
        // Rounds a world position to the nearest grid cell. 1595 is the cell spacing and 797 is
        // about half of it, so x = 2400 gives (2400+797)/1595 = 2.
        cellX2[car] = (carX[car] + 797) / 1595;
        cellY[car] = (carWorldOffset[car] + 797) / 1595;
        carLapProgress[car] += speed[car];
        if(carLapProgress[car] > 360)
            carLapProgress[car] -= 360;
        int dirMul = GraphicsService.sign(speed[car]);
        bank[car] += ((dirMul * (aimAngle[car] - carVerticalOffset[car]) - bank[car]) >> 1) - GraphicsService.sign(bank[car]);
        // A bank beyond ±8 costs 1/32 of speed, and sign<<3 clamps it to exactly ±8.
        if(bank[car] > 8 || bank[car] < -8)
        {
            speed[car] -= speed[car] >> 5;
            bank[car] = GraphicsService.sign(bank[car]) << 3;
        }
        if(airborne[car] < 2)
            carSlipAngle[car] += (((speed[car] - playerTile) >> 1) - carSlipAngle[car] >> 1) - GraphicsService.sign(carSlipAngle[car]);
        if(carSlipAngle[car] > 20 || carSlipAngle[car] < -20)
            carSlipAngle[car] = 20 * GraphicsService.sign(carSlipAngle[car]);
    }

    private void attachPassengerModel(int passenger, boolean sit)
    {
        // Passenger meshes start at index 100 in scene.meshes.
        int idx = passenger + 100;
        // An M3G node can have only one parent, so the mesh is removed from the world before it
        // joins the car group and moves with the car.
        if(scene.meshes[idx] != null)
            scene.world.removeChild(scene.meshes[idx]);
        carGroups[playerIndex].addChild(scene.meshes[idx]);
        // Above carDetail 3 the passenger rides hidden.
        if(carDetail[playerIndex] > 3)
            scene.meshes[idx].setRenderingEnable(false);
        if(sit)
        {
            passengerState[passenger] = OPT_6;
            passengerMode[passenger] = MODE_SIT;
        } else
        {
            passengerState[passenger] = OPT_2;
            passengerMode[passenger] = MODE_STAND;
        }
    }

    private void updatePassenger(int passenger)
    {
        int distX = 0;
        int distZ = 0;
        // Converts degrees to radians (about pi/180).
        carSin2[playerIndex] = (float)Math.sin(carVerticalOffset[playerIndex] * 0.017444445F);
        carCos2[playerIndex] = (float)Math.cos(carVerticalOffset[playerIndex] * 0.017444445F);
        // side is the sign of the passenger's offset along the car's lateral axis, so side targets
        // stay on the passenger's side of the car.
        int side = GraphicsService.sign((int)((passengerX[passenger] - carX[playerIndex]) * carCos2[playerIndex] - (passengerZ[passenger] - carWorldOffset[playerIndex]) * carSin2[playerIndex]));
        if(passengerState[passenger] == OPT_9)
        {
            // OPT_9 sends the passenger 797 units to the side. OPT_3 and OPT_7 below use 150.
            passengerTargetX[passenger] = carX[playerIndex] + (int)(carCos2[playerIndex] * 797F) * side;
            passengerTargetZ[passenger] = carWorldOffset[playerIndex] - (int)(carSin2[playerIndex] * 797F) * side;
        } else
        if(passengerState[passenger] == OPT_3 || passengerState[passenger] == OPT_7)
        {
            passengerTargetX[passenger] = carX[playerIndex] + (int)(carCos2[playerIndex] * 150F) * side;
            passengerTargetZ[passenger] = carWorldOffset[playerIndex] - (int)(carSin2[playerIndex] * 150F) * side;
        } else
        if(passengerState[passenger] == OPT_1)
        {
            passengerTargetX[passenger] = carX[playerIndex] + (int)(carCos2[playerIndex] * 35F) + (int)(carSin2[playerIndex] * 100F);
            passengerTargetZ[passenger] = carWorldOffset[playerIndex] - (int)(carSin2[playerIndex] * 35F) + (int)(carCos2[playerIndex] * 100F);
        } else
        if(passengerState[passenger] == OPT_2 || passengerState[passenger] == OPT_8 || passengerState[passenger] == OPT_4 || passengerState[passenger] == 0 || passengerState[passenger] == OPT_5)
        {
            passengerTargetX[passenger] = targetX;
            passengerTargetZ[passenger] = holdFrames;
        }
        if(passengerState[passenger] != OPT_6)
        {
            if(passengerState[passenger] == OPT_2)
            {
                // While riding (OPT_2), distance is measured from the car to the target, because
                // the passenger moves with the car.
                distX = passengerTargetX[passenger] - carX[playerIndex];
                distZ = passengerTargetZ[passenger] - carWorldOffset[playerIndex];
            } else
            {
                distX = passengerTargetX[passenger] - passengerX[passenger];
                distZ = passengerTargetZ[passenger] - passengerZ[passenger];
            }
            distanceToPassenger = GraphicsService.isqrt(distX * distX + distZ * distZ);
        }
        if(passengerState[passenger] == OPT_7)
        {
            passengerMode[passenger] = MODE_WALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carWorldOffset[playerIndex];
            int dist = GraphicsService.isqrt(dx * dx + dz * dz);
            // Pickup is abandoned (OPT_4) if |speed| exceeds 10 or the car is more than 797 units
            // away.
            if(speed[playerIndex] > 10 || speed[playerIndex] < -10 || dist > 797)
                passengerState[passenger] = OPT_4;
            if(distanceToPassenger < 28)
            {
                passengerState[passenger] = OPT_1;
                passengerJumpVel[passenger] = 60;
                isHit = false;
                System.out.println("CalcNewDelivery");
                int cellCol = 0;
                int cellRow = 0;
                int deliveryDist;
                int offX;
                int offZ;
                // pick a random grid cell of type 1 far enough from the current target
                for(deliveryDist = 0; gridA[cellCol][cellRow] != 1 || deliveryDist < 3190; deliveryDist = GraphicsService.isqrt(offX * offX + offZ * offZ))
                {
                    System.out.println("Searching NewDelivery");
                    cellCol = screen.randomInt(cameraDistance) + 2;
                    cellRow = screen.randomInt(cameraDistance) + 2;
                    offX = targetX - cellCol * 1595;
                    offZ = holdFrames - cellRow * 1595;
                }

                // The stored target sits 398 units past the cell's grid point on both axes.
                targetX = cellCol * 1595 + 398;
                holdFrames = cellRow * 1595 + 398;
                scene.meshes[106].setTranslation(targetX, 46F, holdFrames);
                accelY = deliveryDist;
                // marginY is a running value that loses an eighth of itself on each update
                // and gains the trip length scaled down by cursorY and difficulty3. accelZ keeps a
                // copy so the drop-off grading can compare against it later.
                marginY += (accelY - (cursorY + 1) * 5) / (25 + difficulty3 * 10) - (marginY >> 3);
                accelZ = marginY;
                System.out.println("CalcNewDelivery:" + targetX + "," + holdFrames);
            }
        } else
        if(passengerState[passenger] == 0)
        {
            passengerMode[passenger] = MODE_WALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carWorldOffset[playerIndex];
            int dist = GraphicsService.isqrt(dx * dx + dz * dz);
            // Boarding starts only within 298 units. A car arriving faster sends the passenger
            // aside to OPT_9, and the current state is saved to return to.
            if(dist < 298)
                if(speed[playerIndex] < 10 && speed[playerIndex] > -10)
                    passengerState[passenger] = OPT_7;
                else
                {
                    passengerPrevState[passenger] = passengerState[passenger];
                    passengerState[passenger] = OPT_9;
                }
        } else
        if(passengerState[passenger] == OPT_4)
        {
            passengerMode[passenger] = MODE_WALK;
            if(distanceToPassenger < 25)
                passengerState[passenger] = 0;
        } else
        if(passengerState[passenger] == OPT_9)
        {
            passengerMode[passenger] = MODE_WALK;
            // Once more than 498 units from the dodge point, the passenger resumes the saved
            // state.
            if(distanceToPassenger > 498)
                passengerState[passenger] = passengerPrevState[passenger];
        } else
        if(passengerState[passenger] == OPT_8)
        {
            passengerMode[passenger] = MODE_WALK;
            if(distanceToPassenger < 25)
                passengerState[passenger] = OPT_5;
        } else
        if(passengerState[passenger] == OPT_1 || passengerState[passenger] == OPT_3)
        {
            passengerMode[passenger] = MODE_FLY;
            // 130 acts as the floor height. On landing, OPT_1 boards the car and OPT_3 switches to
            // walking toward the target (OPT_8).
            if(passengerHeight[passenger] < 130)
            {
                if(passengerState[passenger] == OPT_1)
                    attachPassengerModel(passenger, false);
                if(passengerState[passenger] == OPT_3)
                    passengerState[passenger] = OPT_8;
                passengerHeight[passenger] = 130;
                passengerJumpVel[passenger] = 0;
            }
        } else
        if(passengerState[passenger] == OPT_2)
        {
            passengerMode[passenger] = MODE_STAND;
            if(distanceToPassenger < 398 && speed[playerIndex] < 10 && speed[playerIndex] > -10)
            {
                // Compares how far marginY moved since pickup with the trip length. For
                // example, accelZ-marginY = 20 and accelY = 3200 give 2000/101 = 19,
                // which is below 65 and grades Good.
                int dClock = (100 * (accelZ - marginY)) / ((accelY >> 5) + 1);
                System.out.println("dClock:" + dClock + " / " + accelY);
                if(dClock < 65)
                {
                    System.out.println("Good!!");
                    showBanner(labels2[50], screen.width << 1);
                    // Every grade also adds trip length/32, so a 3200-unit trip adds 100.
                    score += 500 + (accelY >> 5);
                } else
                if(dClock < 80)
                {
                    System.out.println("Medium!!");
                    showBanner(labels2[51], screen.width << 1);
                    score += 250 + (accelY >> 5);
                } else
                {
                    System.out.println("Poor!!");
                    showBanner(labels2[52], screen.width << 1);
                    score += 125 + (accelY >> 5);
                }
                formatScore();
                accelX++;
                // The level ends after cursorY/4+2 deliveries: cursorY 0 needs 2 and cursorY 4 needs 3.
                if(accelX > cursorY / 4 + 1)
                {
                    showBanner(labels2[54], screen.width << 2);
                    levelComplete = true;
                }
                carGroups[playerIndex].removeChild(scene.meshes[passenger + 100]);
                scene.world.addChild(scene.meshes[passenger + 100]);
                scene.meshes[passenger + 100].setRenderingEnable(true);
                passengerMode[passenger] = MODE_FLY;
                passengerState[passenger] = OPT_3;
                passengerJumpVel[passenger] = 60;
                passengerX[passenger] = carX[playerIndex];
                passengerHeight[passenger] = 130;
                passengerZ[passenger] = carWorldOffset[playerIndex];
                passengerTargetX[passenger] = carX[playerIndex] + (int)(carCos2[playerIndex] * 150F) * side;
                passengerTargetZ[passenger] = carWorldOffset[playerIndex] - (int)(carSin2[playerIndex] * 150F) * side;
                distX = passengerTargetX[passenger] - passengerX[passenger];
                distZ = passengerTargetZ[passenger] - passengerZ[passenger];
            }
        } else
        if(passengerState[passenger] == OPT_5)
        {
            passengerMode[passenger] = MODE_TALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carWorldOffset[playerIndex];
            int dist = GraphicsService.isqrt(dx * dx + dz * dz);
            if(!isHit)
                placePassenger(passenger);
            // Once the car is more than a cell away, a new passenger model is created at the
            // target and the state resets to 0.
            if(dist > 1595)
            {
                loadPassengerSprite(1, "/data/acc/human/human_0" + (screen.randomInt(7) + 1));
                screen.resetFrameTimer();
                passengerState[passenger] = 0;
                passengerX[passenger] = targetX;
                passengerZ[passenger] = holdFrames;
            }
            if(dist < 398 && (speed[playerIndex] > 5 || speed[playerIndex] < -5))
            {
                passengerPrevState[passenger] = passengerState[passenger];
                passengerState[passenger] = OPT_9;
            }
        }
        if(passengerMode[passenger] == MODE_WALK)
        {
            // The heading is in degrees, taken from angleOf(distZ, distX); sin moves X and cos
            // moves Z to match that argument order.
            passengerHeadings[passenger] = (int)GraphicsService.angleOf(distZ, distX);
            // Walking speed is a quarter of the distance plus one, capped at 40, so the passenger
            // slows near the target.
            passengerSpeeds[passenger] = (distanceToPassenger >> 2) + 1;
            if(passengerSpeeds[passenger] > 40)
                passengerSpeeds[passenger] = 40;
            passengerX[passenger] += (int)(passengerSpeeds[passenger] * Math.sin(passengerHeadings[passenger] * 0.017444445F));
            passengerZ[passenger] += (int)(passengerSpeeds[passenger] * Math.cos(passengerHeadings[passenger] * 0.017444445F));
            passengerJumpVel[passenger] += -8;
            passengerHeight[passenger] += passengerJumpVel[passenger];
            if(passengerSpeeds[passenger] > 5)
            {
                // Each landing starts a hop of at most 15 and toggles the walk frame between 1 and
                // 2.
                if(passengerHeight[passenger] < 130)
                {
                    passengerHeight[passenger] = 130;
                    passengerJumpVel[passenger] = passengerSpeeds[passenger] << 1;
                    if(passengerJumpVel[passenger] > 15)
                        passengerJumpVel[passenger] = 15;
                    carTargetStates[passenger]++;
                    if(carTargetStates[passenger] > 2)
                        carTargetStates[passenger] = 1;
                    int dif = GraphicsService.positiveMod(heading, 360) - GraphicsService.positiveMod(passengerHeadings[passenger], 360);
                    if(dif > -90 || dif < -90)
                        setPassengerFrame(passenger, carTargetStates[passenger]);
                    else
                    if(dif <= -90 && dif >= -90)
                        setPassengerFrame(passenger, carTargetStates[passenger] + 4);
                }
            } else
            {
                // At speed 5 or less the passenger stays on the floor, and the frame advances each
                // time accumulated speed passes 20.
                carSpeeds[passenger] += passengerSpeeds[passenger];
                passengerHeight[passenger] = 130;
                if(carSpeeds[passenger] > 20)
                {
                    carSpeeds[passenger] = 0;
                    carTargetStates[passenger]++;
                    if(carTargetStates[passenger] > 2)
                        carTargetStates[passenger] = 1;
                    setPassengerFrame(passenger, carTargetStates[passenger]);
                }
            }
        } else
        if(passengerMode[passenger] == MODE_FLY)
        {
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] += -16;
            passengerHeight[passenger] += passengerJumpVel[passenger];
            passengerX[passenger] += distX >> 1;
            passengerZ[passenger] += distZ >> 1;
            carTargetStates[passenger] = 5;
            setPassengerFrame(passenger, carTargetStates[passenger]);
        }
        if(passengerMode[passenger] == MODE_STAND)
        {
            setSlotPosition(passenger, playerIndex, 1);
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] = 0;
            carTargetStates[passenger] = 3;
            setPassengerFrame(passenger, carTargetStates[passenger]);
        }
        if(passengerMode[passenger] == MODE_SIT)
        {
            setSlotPosition(passenger, playerIndex, -1);
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] = 0;
            if(carDetail[playerIndex] == 1)
            {
                // The seated frames (3 and 4) advance once per 200 units of accumulated |speed|.
                carSpeeds[passenger] += GraphicsService.abs(speed[playerIndex]);
                if(carSpeeds[passenger] > 200)
                {
                    carSpeeds[passenger] -= 200;
                    carTargetStates[passenger]++;
                    if(carTargetStates[passenger] > 2)
                        carTargetStates[passenger] = 1;
                    setPassengerFrame(passenger, carTargetStates[passenger] + 2);
                    return;
                }
            } else
            {
                carTargetStates[passenger] = 3;
                setPassengerFrame(passenger, carTargetStates[passenger]);
            }
        }
    }

    private void placePassenger(int passenger)
    {
        isHit = true;
        int spotX = 0;
        int spotZ = 0;
        int dist;
        int offX;
        int offZ;
        // pick a random grid cell of type 1 far enough from the current target
        for(dist = 0; gridA[spotX][spotZ] != 1 || dist < 6380; dist = GraphicsService.isqrt(offX * offX + offZ * offZ))
        {
            System.out.println("Searching NewPassenger");
            spotX = screen.randomInt(cameraDistance) + 2;
            spotZ = screen.randomInt(cameraDistance) + 2;
            offX = targetX - spotX * 1595;
            offZ = holdFrames - spotZ * 1595;
        }

        System.out.println("DistanceVal:" + dist);
        marginY += (dist - (cursorY + 1) * 5) / (25 + difficulty3 * 10) - (marginY >> 3);
        targetX = spotX * 1595 + 398;
        holdFrames = spotZ * 1595 + 398;
        scene.meshes[106].setTranslation(targetX, 46F, holdFrames);
        passengerState[passenger] = OPT_5;
    }

    private void updateCar(int car, boolean isAI)
    {
        if(isAI)
        {
            // Saves the speed from before this tick for updateCarPhysics.
            playerTile = speed[car];
            // The AI accelerates by 7 minus |steer|/8 once carStall has counted below zero.
            if(carStall[car] < 0)
                speed[car] += 7 - (Math.abs(carOffsetZ[car]) >> 3);
            else
                carStall[car]--;
            speed[car] -= speed[car] >> 4;
            carSmoothing[car] = Math.abs(speed[car]) / 30;
            updateCarPhysics(car);
            return;
        }
        playerTile = speed[car];
        // The non-short-circuit | queries all three key sources on every tick. Steering further
        // the same way adds 3; otherwise the value drops halfway toward zero and moves one step,
        // so a reversal is quick.
        if(keys.handleKey(1, false) | keys.getKeyState(2) | keys.getKeyState(Canvas.KEY_NUM4))
        {
            keys.setKeyState(2, false);
            if(carOffsetZ[car] > 0)
                carOffsetZ[car] += 3;
            else
                carOffsetZ[car] += -(carOffsetZ[car] >> 1) + 1;
        } else
        if(keys.handleKey(2, false) | keys.getKeyState(5) | keys.getKeyState(Canvas.KEY_NUM6))
        {
            keys.setKeyState(5, false);
            if(carOffsetZ[car] < 0)
                carOffsetZ[car] += -3;
            else
                carOffsetZ[car] += -(carOffsetZ[car] >> 1) + -1;
        } else
        {
            // With no steer key, the value halves and moves one step toward zero: 20 becomes 9, 4,
            // 1, then 0.
            carOffsetZ[car] += -(carOffsetZ[car] >> 1) + -GraphicsService.sign(carOffsetZ[car]);
        }
        if(lastTouchY > 0)
            lastTouchY--;
        int braking = 0;
        // exitRequested forces bounceCount to 0.
        if(exitRequested)
        {
            bounceCount = 0;
        } else
        if(keys.handleKey(3, false) | keys.getKeyState(1) | keys.getKeyState(Canvas.KEY_NUM2))
        {
            keys.setKeyState(1, false);
            if(speed[car] < 0)
                braking = 1;
            else
                carBestLap[car] = 0;
            // bounceCount steps between -1 and 3, at most once per 5 ticks while a key is held;
            // lastTouchY is the repeat delay.
            if(lastTouchY < 1 && bounceCount < 3)
            {
                bounceCount++;
                lastTouchY = 5;
            }
        } else
        if(keys.handleKey(4, false) | keys.getKeyState(6) | keys.getKeyState(Canvas.KEY_NUM8))
        {
            keys.setKeyState(6, false);
            if(speed[car] > 0)
                braking = 1;
            else
                carBestLap[car] = 0;
            if(lastTouchY < 1 && bounceCount > -1)
            {
                bounceCount--;
                lastTouchY = 5;
            }
        } else
        {
            lastTouchY = 0;
            carBestLap[car] = 0;
        }
        int dir = GraphicsService.sign(speed[car]);
        // Each step of bounceCount adds 50 forward or 150 in reverse, divided by 20+carSmoke.
        if(bounceCount > 0)
            speed[car] += (bounceCount * 50) / (20 + carSmoke[car]);
        else
        if(bounceCount < 0)
        {
            speed[car] += (bounceCount * 150) / (20 + carSmoke[car]);
            if(dir <= 0)
                carLastLap[car] = 30;
        }
        // In neutral, or with a key held against the motion, speed drops by 10 per tick. If that
        // flips the sign, speed stops at zero instead.
        if(bounceCount == 0 || braking != 0)
        {
            speed[car] -= dir * 10;
            if(carLastLap[car] < 15)
                carLastLap[car] = 15;
            if(carBestLap[car] < 5)
                carBestLap[car]++;
            if(GraphicsService.sign(speed[car]) == -dir)
                speed[car] = 0;
        }
        // carSmoothing grows with speed, so aimAngle follows more slowly when fast.
        carSmoothing[car] = GraphicsService.abs(speed[car]) >> 3;
        updateCarPhysics(car);
    }

	/**
	 * Per-update step for one car. AI cars steer, check for a car ahead and are moved when
	 * their grid cell is 0. Then every car gets distance-based drawing and bouncing, and the
	 * player car also gets ground probing.
	 */
	private void updateObject(int index, boolean isAI) {
		if (isAI) {

			// Tile data is refreshed and a new move planned only when the car changes cell.
			if (cellX2[index] != prevCellX[index] || cellY[index] != prevCellY[index]) {
				carTimer[index] = tileAt(cellX2[index], cellY[index]);
				planMove(index);
			}

			int diff;

			// normalise the heading difference to -180..180
			if ((diff = (int)GraphicsService.angleOf(carWorldOffset[index] - carPosX[index], carX[index]
					- carSlotA[index]) - GraphicsService.positiveMod(carVerticalOffset[index], 360)) < -180) {
				diff += 360;
			} else if (diff > 180) {
				diff -= 360;
			}

			carBestLap[index] = 1;
			// Small and positive differences scale by 4/5, negative ones by 6/5. From 10 degrees
			// out the result is clamped to ±35: 8 gives 6, -40 gives -48 then -35, and 50 gives 40
			// then 35.
			if (diff > -10 && diff < 10) {
				carOffsetZ[index] = (diff << 2) / 5;
			} else {
				if (diff > 0) {
					carOffsetZ[index] = (diff << 2) / 5;
				} else {
					carOffsetZ[index] = diff * 6 / 5;
				}

				if (carOffsetZ[index] < -35) {
					carOffsetZ[index] = -35;
				} else if (carOffsetZ[index] > 35) {
					carOffsetZ[index] = 35;
				}
			}

			// The probe point lies 398 units along the negative heading vector. A car within 250
			// units of it (62500 is 250²) counts as a hit, and the first one found is taken.
			int probeX = (int)(carX[index] - carCos[index] * 398.0F);
			int probeY = (int)(carWorldOffset[index] - carSin[index] * 398.0F);
			int other = 0;

			// look for another car close to the point ahead of this one
			int hit;
			while (true) {
				if (other >= groupCount2) {
					hit = -1;
					break;
				}

				if (index != other) {
					int dxp = carX[other] - probeX;
					int dyp = carWorldOffset[other] - probeY;

					if (dxp * dxp + dyp * dyp < 62500) {
						hit = other;
						break;
					}
				}

				other++;
			}

			// A hit cuts speed by an eighth, sets the flash to 15 and starts a 10-step blink
			// unless one is already running.
			if (hit > -1) {
				carBestLap[index] = 2;
				carLastLap[index] = 15;
				speed[index] -= speed[index] >> 3;
				if (boostTimer[index] < 1) {
					boostTimer[index] = 10;
				}
			}

			if (grid[cellX2[index]][cellY[index]] == 0) {
				int tries = 0;

				int placed;
				while (true) {
					if (tries >= 5) {
						placed = 0;
						break;
					}

					// Up to five tries. Each picks a point 2.5 cells (3987.5 units) from the
					// anchor, around the heading with a random spread. The +797 half-cell offset
					// rounds it to the nearest cell, so 2400 falls in cell 2.
					float angle = (heading + screen.randomInt(100) - 50) * 0.017444445F;
					int px = anchorX - (int)(Math.sin(angle) * 1595.0 * 2.5);
					int py = anchorY - (int)(Math.cos(angle) * 1595.0 * 2.5);
					int cx = (px + 797) / 1595;
					int cy = (py + 797) / 1595;
					if (grid[cx][cy] != 0 && tileAt(cx, cy) == 1
							&& (classifyTile(cx, cy) == 1 || classifyTile(cx, cy) == 2)) {
						int oldCellX = cellX2[index];
						int oldCellY = cellY[index];
						cellX2[index] = cx;
						cellY[index] = cy;
						int oldX = carX[index];
						int oldY = carWorldOffset[index];
						carX[index] = px;
						carWorldOffset[index] = py;
						if ((Math.abs(carX[2] - carX[1]) + Math.abs(carWorldOffset[2] - carWorldOffset[1]) < 797 ? 1
								: 0) == 0) {
							placeCar(index, cx, cy);
							placed = 1;
							break;
						}

						// When the overlap check fails, the old cell and position are restored
						// before the next try.
						System.out.println("Interference");
						cellX2[index] = oldCellX;
						cellY[index] = oldCellY;
						carX[index] = oldX;
						carWorldOffset[index] = oldY;
					}

					tries++;
				}

				// Only a placed car gets a new random tint. Each channel is 8 + 4 * value, so kind
				// 1 gives 56, 40 and 24.
				if (placed != 0) {
					int red = 0;
					int green = 0;
					int blue = 0;
					int spriteBase = 150 + index * 9;
					int kind = screen.randomInt(13);
					int grey = screen.randomInt(4) * 10 + 3;
					if (kind == 0) {
						red = grey;
						green = grey;
						blue = grey;
					}
					if (kind == 1) {
						red = 12;
						green = 8;
						blue = 4;
					}
					if (kind == 2) {
						red = 25;
						green = 18;
						blue = 1;
					}
					if (kind == 3) {
						red = 40;
						green = 0;
						blue = 0;
					}
					if (kind == 4) {
						red = 4;
						green = 15;
						blue = 1;
					}
					if (kind == 5) {
						red = 15;
						green = 10;
						blue = 20;
					}
					if (kind == 6) {
						red = 10;
						green = 15;
						blue = 70;
					}
					if (kind == 7) {
						red = 10;
						green = 30;
						blue = 25;
					}
					if (kind == 8) {
						red = 8;
						green = 24;
						blue = 16;
					}
					if (kind == 9) {
						red = 16;
						green = 8;
						blue = 24;
					}
					if (kind == 10) {
						red = 8;
						green = 16;
						blue = 24;
					}
					if (kind == 11) {
						red = 35;
						green = 25;
						blue = 25;
					}
					if (kind == 12) {
						red = 16;
						green = 24;
						blue = 8;
					}
					if (kind == 13) {
						red = 40;
						green = 30;
						blue = 16;
					}
					setSpriteColor(spriteBase, 8 + (red << 2), 8 + (green << 2), 8 + (blue << 2));
				}
			}
		} else {
			if (cellX2[index] != prevCellX[index] || cellY[index] != prevCellY[index]) {
				carTimer[index] = tileAt(cellX2[index], cellY[index]);
			}

			if (difficulty2 < 2 && blinkPhase == 0 && (speed[index] < -2 || speed[index] > 2)
					&& (bank[index] < -7 || bank[index] > 7 || carSlipAngle[index] < -3
					|| carSlipAngle[index] > 3 || bank[index] != 0 && carTimer[index] != 1)) {
				int offset = 50 * GraphicsService.sign(speed[index]);
				fireBullet((int)(carX[index] + carCos[index] * offset), baseHeights[index],
						(int)(carWorldOffset[index] + carSin[index] * offset), carVerticalOffset[index],
						speed[index] >> 1);
			}
		}

		int gapX = Math.abs(carX[index] - anchorX);
		int gapY = Math.abs(carWorldOffset[index] - anchorY);
		// Squared distance to the anchor, compared with squared radii so no root is needed.
		// 10176100 is 3190² (two 1595-unit cells), 5716881 is 2391² (about one and a half) and
		// 2544025 is 1595² (one). Each gap must stay under 46341 or its square overflows int.
		carPosY[index] = gapX * gapX + gapY * gapY;
		averageHeight[index] = 0;
		if (carPosY[index] < 10176100) {
			// Each car owns nine consecutive mesh slots from 150 + 9 * index, so car 2 uses 168 to
			// 176.
			int base = 150 + index * 9;
			// The flash fades by 4 per update and stops at 0: 15, 11, 7, 3, 0. Below 15 the tint
			// is red-heavy (11 gives 188, 44, 22); at 15 it is grey 120.
			if (carLastLap[index] > 0) {
				carLastLap[index] -= 4;
			}

			if (carLastLap[index] < 0) {
				carLastLap[index] = 0;
			}

			if (difficulty2 < 3) {
				scene.meshes[base + 6].setRenderingEnable((carLastLap[index] != 0 || running)
						&& carHitFlags[index] == 0);
				if (carLastLap[index] < 15) {
					setSpriteColor(base + 6, 100 + (carLastLap[index] << 3), carLastLap[index] << 2,
							carLastLap[index] << 1);
				} else {
					setSpriteColor(base + 6, carLastLap[index] << 3, carLastLap[index] << 3, carLastLap[index]
							<< 3);
				}
			}

			// Height gains the vertical speed, and that speed loses 10 each update. On touching
			// down the speed is negated and quartered, with >> flooring negatives. -40 becomes 10,
			// so there is another hop. -30 becomes 8, below 10, so the car settles at 0.
			if (airborne[index] > 0) {
				airborne[index] += carRaceDistance[index];
				carRaceDistance[index] -= 10;
				carSlipAngle[index] = GraphicsService.sign(carRaceDistance[index] >> 3) << 3;
			}

			if (airborne[index] <= 0) {
				carRaceDistance[index] = -(carRaceDistance[index] >> 2);
				if (GraphicsService.abs(carRaceDistance[index]) < 10) {
					airborne[index] = 0;
					carRaceDistance[index] = 0;
				} else {
					airborne[index] = 1;
				}
			}

			bodyGroups[index].setTranslation(carX[index], baseHeights[index], carWorldOffset[index]);
			rotateGroupAroundY(bodyGroups[index], carVerticalOffset[index], 0.0F, 1.0F, 0.0F);
			scene.meshes[base + 5].setTranslation(15.0F * carCos[index], -47 + averageHeight[index],
					75.0F + (float)(0.27 * carSin[index]));
			scene.meshes[base + 5].setScale(0.14F * (5.0F + Math.abs(carCos[index])), 0.9F,
					0.25F * (5.0F + Math.abs(carSin[index])));
			if (carPosY[index] < 5716881) {
				if (index == playerIndex) {
					// collided is cleared first so that only a hit reported during these probes
					// triggers the response below. Probing stops at the first collision, and that
					// corner sets the roll direction.
					collided = false;
					// probe the ground at the front-left, front-right, rear-right and rear-left corners
					int aimX = (int)(carX[index] + 250.0 * Math.sin((aimAngle[index] - 25) * 0.017444445F));
					int aimY = (int)(carWorldOffset[index] + 250.0 * Math.cos((aimAngle[index] - 25) * 0.017444445F));
					int groundA = computeCollisionMask(aimX, aimY);
					// A probe's ground value follows a rise at once but falls by half each update,
					// which smooths drops.
					if (carFrameB[index] <= groundA) {
						carFrameB[index] = groundA;
					} else {
						carFrameB[index] -= carFrameB[index] >> 1;
					}

					if (collided) {
						carRollAngle[index] = Math.abs(speed[index] >> 1) + 5;
					} else {
						aimX = (int)(carX[index] + 250.0 * Math.sin((aimAngle[index] + 25) * 0.017444445F));
						aimY = (int)(carWorldOffset[index] + 250.0 * Math.cos((aimAngle[index] + 25) * 0.017444445F));
						int groundB = computeCollisionMask(aimX, aimY);
						if (gearbox[index] <= groundB) {
							gearbox[index] = groundB;
						} else {
							gearbox[index] -= gearbox[index] >> 1;
						}

						if (collided) {
							carRollAngle[index] = -Math.abs(speed[index] >> 1) - 5;
						} else {
							aimX = (int)(carX[index] - 100.0 * Math.sin((aimAngle[index] + 30) * 0.017444445F));
							aimY = (int)(carWorldOffset[index] - 100.0 * Math.cos((aimAngle[index] + 30) * 0.017444445F));
							int groundC = computeCollisionMask(aimX, aimY);
							if (shield[index] <= groundC) {
								// Only the rear probes start a hop, and only while the vertical
								// speed is 0. The launch speed is a quarter of the road speed.
								if (shield[index] < groundC && carRaceDistance[index] == 0) {
									carRaceDistance[index] = GraphicsService.abs(speed[index]) >> 2;
									airborne[index] = 1;
								}

								shield[index] = groundC;
							} else {
								shield[index] -= shield[index] >> 1;
							}

							if (collided) {
								carRollAngle[index] = -Math.abs(speed[index] >> 1) - 5;
							} else {
								aimX = (int)(carX[index] - 100.0 * Math.sin((aimAngle[index] - 30) * 0.017444445F));
								aimY = (int)(carWorldOffset[index] - 100.0 * Math.cos((aimAngle[index] - 30) * 0.017444445F));
								int groundD = computeCollisionMask(aimX, aimY);
								if (carAiSpeed[index] <= groundD) {
									if (carAiSpeed[index] < groundD && carRaceDistance[index] == 0) {
										carRaceDistance[index] = GraphicsService.abs(speed[index]) >> 2;
										airborne[index] = 1;
									}

									carAiSpeed[index] = groundD;
								} else {
									carAiSpeed[index] -= carAiSpeed[index] >> 1;
								}

								if (collided) {
									carRollAngle[index] = Math.abs(speed[index] >> 1) + 5;
								}
							}
						}
					}

					// Push out by deltaX/deltaZ, pass deformCar an impulse from the last probe
					// point, lose a quarter of the speed, snap the aim to the body heading and
					// move bounceCount one step toward 0.
					if (collided) {
						collided = false;
						carX[index] += deltaX;
						carWorldOffset[index] += deltaZ;
						int passX = carX[index] + (int)(Math.sin(0.017444445F * carVerticalOffset[index]) * 80.0);
						int passY = carWorldOffset[index] + (int)(Math.cos(0.017444445F * carVerticalOffset[index]) * 80.0);
						deformCar(index, (aimX - passX << 2) / 3, (-(aimY - passY) << 2) / 3,
								(speed[index] >> 4) + 100, speed[index] >> 4);
						speed[index] -= speed[index] >> 2;
						aimAngle[index] = carVerticalOffset[index];
						if (bounceCount > 0) {
							bounceCount--;
						}

						if (bounceCount < 0) {
							bounceCount++;
						}
					}
				} else {
					// Other cars are not probed, so their ground values are held at 0.
					carFrameB[index] = 0;
					gearbox[index] = 0;
					shield[index] = 0;
					carAiSpeed[index] = 0;
				}

				scene.meshes[base + 1].setRenderingEnable(true);
				scene.meshes[base + 2].setRenderingEnable(true);
				scene.meshes[base + 3].setRenderingEnable(true);
				scene.meshes[base + 4].setRenderingEnable(true);
				// postRotate accumulates onto the current orientation, so each wheel is reset
				// first or it would turn further every update. Meshes +2 and +4 start turned 180
				// degrees and take the opposite spin sign.
				if (carPosY[index] < 2544025 && difficulty2 < 3) {
					scene.meshes[base + 1].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
					scene.meshes[base + 2].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
					scene.meshes[base + 3].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
					scene.meshes[base + 4].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
					if (carLapProgress[index] != 0) {
						scene.meshes[base + 1].postRotate(-carLapProgress[index], 1.0F, 0.0F, 0.0F);
						scene.meshes[base + 2].postRotate(carLapProgress[index], 1.0F, 0.0F, 0.0F);
						scene.meshes[base + 3].postRotate(-carLapProgress[index], 1.0F, 0.0F, 0.0F);
						scene.meshes[base + 4].postRotate(carLapProgress[index], 1.0F, 0.0F, 0.0F);
					}

					// Only meshes +3 and +4 take the steering angle, about an axis tilted by the
					// spin angle.
					if (carOffsetZ[index] != 0) {
						scene.meshes[base + 3].postRotate(carOffsetZ[index], 0.0F,
								(float)Math.cos(carLapProgress[index] * 0.017444445F),
								(float)Math.sin(carLapProgress[index] * 0.017444445F));
						scene.meshes[base + 4].postRotate(carOffsetZ[index], 0.0F,
								(float)Math.cos(carLapProgress[index] * 0.017444445F),
								-(float)Math.sin(carLapProgress[index] * 0.017444445F));
					}
				}

				if (index == playerIndex) {
					computeTilt(index);
					updateVehicleParts(index, base);
				}

				// The blink shows for two updates and hides for two. Its last step leaves both
				// meshes visible.
				if (difficulty2 < 3 && running && boostTimer[index] > 0) {
					boostTimer[index]--;
					if (boostTimer[index] > 1) {
						boolean lit = GraphicsService.positiveMod(boostTimer[index], 4) > 1;
						if (difficulty2 < 2) {
							scene.meshes[base + 7].setRenderingEnable(lit);
						}

						scene.meshes[base + 8].setRenderingEnable(lit);
					} else {
						if (difficulty2 < 2) {
							scene.meshes[base + 7].setRenderingEnable(true);
						}

						scene.meshes[base + 8].setRenderingEnable(true);
					}
				}
			} else {
				scene.meshes[base + 1].setRenderingEnable(false);
				scene.meshes[base + 2].setRenderingEnable(false);
				scene.meshes[base + 3].setRenderingEnable(false);
				scene.meshes[base + 4].setRenderingEnable(false);
			}

			carGroups[index].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
			carGroups[index].postRotate(bank[index], 0.0F, 0.0F, 1.0F);
			carGroups[index].postRotate(carSlipAngle[index] >> 1, 1.0F, 0.0F, 0.0F);
			carGroups[index].setTranslation(0.0F, airborne[index], 0.0F);
			bodyGroups[index].setRenderingEnable(true);
		} else {
			bodyGroups[index].setRenderingEnable(false);
		}
	}

	private String settingField(int index) {
		return GraphicsService.getField(settingsText, index, '#');
	}

	// overwrites part of the fixed-width settings record, padding it with spaces first if needed
	private void writeSetting(int pos, String value) {
		int length = settingsText.length();
		int end = pos + value.length();

		// A 40-character record that gets 3 characters at 44 grows to 47 before the splice.
		while (length < end) {
			settingsText = new StringBuffer().append(settingsText).append(" ").toString();
			length = settingsText.length();
			end = pos + value.length();
		}

		System.out.println(new StringBuffer().append("VALUE:>").append(value).append("<").toString());
		System.out.println(new StringBuffer().append("Pre CurrSettings:").append(settingsText).toString());
		settingsText = new StringBuffer().append(settingsText.substring(0, pos)).append(value).append(
				settingsText.substring(end, settingsText.length())).toString();
		System.out.println(new StringBuffer().append("Pos CurrSettings:").append(settingsText).toString());
	}

	private void buildSettings() {
		// Record layout: numbers at 0, 5, 10 and 15, "#F" flags at 20 to 35, then ten 11-character
		// score entries from 40 ("#", 3-character name, "#", 6 digits). The field numbers in
		// parseSettings (2 to 5, then 10 + 2i and 11 + 2i) must match these offsets.
		writeSetting(0, new StringBuffer().append("#").append(scene.detailLevel).append("  ").toString());
		writeSetting(5, new StringBuffer().append("#").append(difficulty3).append("  ").toString());
		writeSetting(10, new StringBuffer().append("#").append(renderer.volume).append("  ").toString());
		writeSetting(15, new StringBuffer().append("#").append(difficulty).append("  ").toString());
		writeSetting(20, "#F");
		writeSetting(25, "#F");
		writeSetting(30, "#F");
		writeSetting(35, "#F");

		// Names are space-padded then cut to 3 characters. Scores are zero-padded and only the
		// last six digits are kept, so 1234 is stored as 001234.
		for (int i = 0; i < 10; i++) {
			writeSetting(40 + i * 11, new StringBuffer().append("#").append(new StringBuffer().append(labels[i])
					.append("    ").toString().substring(0, 3)).toString());
			String text = new StringBuffer().append("000000").append(scores[i]).toString();
			writeSetting(44 + i * 11, new StringBuffer().append("#").append(text.substring(text.length() - 6,
					text.length())).toString());
		}

		syncSettings(true);
	}

	private void parseSettings() {
		syncSettings(false);
		System.out.println(new StringBuffer().append("Load CurrSettings:").append(settingsText).toString());
		scene.detailLevel = GraphicsService.parseIntSafe(settingField(2).trim());
		difficulty3 = GraphicsService.parseIntSafe(settingField(3).trim());
		renderer.volume = GraphicsService.parseIntSafe(settingField(4).trim());
		difficulty = GraphicsService.parseIntSafe(settingField(5).trim());
		System.out.println(new StringBuffer().append("lOpt.detailLevel:").append(scene.detailLevel).toString());
		System.out.println(new StringBuffer().append("Difficulty:").append(difficulty3).toString());
		System.out.println(new StringBuffer().append("lSnd.soundVol:").append(renderer.volume).toString());
		System.out.println(new StringBuffer().append("Unlocked:").append(difficulty).toString());

		for (int i = 0; i < 10; i++) {
			labels[i] = settingField(10 + (i << 1)).trim();
			scores[i] = GraphicsService.parseIntSafe(settingField(10 + (i << 1) + 1).trim());
			System.out.println(new StringBuffer().append("HighScoreName[").append(i).append("]:").append(labels[i])
					.append(scores[i]).toString());
		}
	}

	private void syncSettings(boolean save) {
		System.out.println(new StringBuffer().append("LoadSaveSettings:").append(save).toString());
		String loaded = settingsText;
		if (save) {
			// Saving deletes the store first, so the new settings become its single record, and
			// loading reads record 1.
			GraphicsService.deleteRecordStore("settings");
		}

		screen.openRecordStore("settings");
		if (save) {
			screen.addRecord(settingsText);
		} else {
			loaded = screen.readRecord(1);
		}

		screen.closeRecordStore();
		System.out.println(new StringBuffer().append("LocCurrSettings:").append(loaded).toString());
		if (!loaded.equals("null")) {
			settingsText = loaded;
		} else {
			settingsText = defaultSettings;
		}
	}

	private void updateLighting() {
		// Fog is dropped every call. It is only used again when difficulty2 < 2, the same
		// condition under which setFogColor runs.
		scene.fog = null;
		if (difficulty2 < 2) {
			scene.setFogColor(backTexRightColor);
		}

		// Paused and running share fog from a fifth to four fifths of the far plane, so 10000
		// gives 2000 to 8000. Otherwise light doubles and fog is fixed at 3988 to 5583, which is
		// 2.5 and 3.5 cells of 1595.
		if (paused) {
			scene.light.setIntensity(4.0F);
			if (difficulty2 < 2) {
				scene.fog.setLinear(scene.farPlane / 5.0F, scene.farPlane - scene.farPlane / 5.0F);
			}
		} else if (running) {
			scene.light.setIntensity(4.0F);
			if (difficulty2 < 2) {
				scene.fog.setLinear(scene.farPlane / 5.0F, scene.farPlane - scene.farPlane / 5.0F);
			}
		} else {
			scene.light.setIntensity(8.0F);
			if (difficulty2 < 2) {
				scene.fog.setLinear(3988.0F, 5583.0F);
			}
		}
	}

	private void setupCamera() {
		cursorX = 100;
		// difficulty2 1, 2 and 3 give 12, 8 and 4 items and a tolerance of 9, 11 and 13. The
		// camera fields below are set only for those three values; any other keeps the earlier
		// ones.
		itemCount = 16 - (difficulty2 << 2);
		cameraPhase = 0;
		screenWidth = screen.width;
		if (difficulty2 == 1) {
			scene.fieldOfView = 70.0F;
			cameraDist = 350;
			cameraOffset = 0;
			cameraDistance2 = 700;
			comboMax = cameraDist + 350;
		}

		if (difficulty2 == 2) {
			scene.fieldOfView = 65.0F;
			cameraDist = 325;
			cameraOffset = 0;
			cameraDistance2 = 675;
			comboMax = cameraDist + 300;
		}

		if (difficulty2 == 3) {
			scene.fieldOfView = 60.0F;
			cameraDist = 300;
			cameraOffset = 0;
			cameraDistance2 = 650;
			comboMax = cameraDist + 300;
		}

		rowCount = 0;
		angleTolerance = 7 + (difficulty2 << 1);
		screenHeight = screen.height;
		scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth / (float)screenHeight, scene.nearPlane,
				scene.farPlane);
		// A height of 208 with cameraDist 300 gives 104 + 10 - 2 = 112.
		hiTime = 0 + (screenHeight >> 1) + 10 - (350 - cameraDist) / 25;
	}

    private void runGameLoop() {
        difficulty2 = scene.detailLevel;
        setupCamera();

        if (firstRun) {
            marginY = 550;
            score = 0;
            formatScore();
            bounceCount = 0;
            accelX = 0;
            exitRequested = false;
            bannerTimer = 0;
            cursorY = 0;
        }

        // The setup table repeats every 15 levels. It is looked up before cursorY is incremented, so
        // the first level uses row 0.
        int lvlKey = GraphicsService.positiveMod(cursorY, 15);
        if (lvlKey ==  0) { cityIndex = 0; running = false; paused = false; level2 =  0; hasPending =  true; }
        if (lvlKey ==  1) { cityIndex = 1; running = false; paused = false; level2 =  1; hasPending = false; }
        if (lvlKey ==  2) { cityIndex = 0; running =  true; paused = false; level2 =  2; hasPending = false; }
        if (lvlKey ==  3) { cityIndex = 2; running = false; paused = false; level2 =  3; hasPending = false; }
        if (lvlKey ==  4) { cityIndex = 1; running = false; paused =  true; level2 =  4; hasPending = false; }
        if (lvlKey ==  5) { cityIndex = 2; running =  true; paused = false; level2 =  0; hasPending =  true; }
        if (lvlKey ==  6) { cityIndex = 1; running =  true; paused = false; level2 =  1; hasPending =  true; }
        if (lvlKey ==  7) { cityIndex = 3; running = false; paused = false; level2 =  2; hasPending =  true; }
        if (lvlKey ==  8) { cityIndex = 0; running = false; paused =  true; level2 =  3; hasPending =  true; }
        if (lvlKey ==  9) { cityIndex = 4; running = false; paused = false; level2 =  4; hasPending =  true; }
        if (lvlKey == 10) { cityIndex = 2; running = false; paused =  true; level2 =  0; hasPending = false; }
        if (lvlKey == 11) { cityIndex = 3; running =  true; paused = false; level2 =  1; hasPending =  true; }
        if (lvlKey == 12) { cityIndex = 4; running = false; paused =  true; level2 =  2; hasPending = false; }
        if (lvlKey == 13) { cityIndex = 3; running = false; paused =  true; level2 =  3; hasPending =  true; }
        if (lvlKey == 14) { cityIndex = 4; running =  true; paused = false; level2 =  4; hasPending = false; }

        bounceCount = 0;
        accelX = 0;
        exitRequested = false;
        levelComplete = false;

        cursorY++;
        // Example: after the increment to cursorY 6, targetDifficulty is 7. Difficulty only grows, and only
        // while it is still below tileCount.
        int targetDifficulty = 4 + (cursorY / 2);
        if (targetDifficulty > difficulty && difficulty < tileCount) {
            difficulty = targetDifficulty;
        }

        isHit = false;
        showBanner(labels2[55] + " " + cursorY, screen.width << 1);

        loadMap("/data/city00", "/data/city0" + cityIndex, true);

        anchorX = 1595;
        bonus = 1595;
        anchorY = 1595;

        drawProgress(1, 8);

        // These models persist in the scene, so they are built only on the first run.
        if (firstRun) {
            final String arrowPath = "/data/acc/arrow";
            scene.blendMode = 68;
            scene.loadMesh(105, 0, 0, "/data/acc/arrow/plane.m3g",
                    arrowPath + "/T_64X64.png", true, true, false, null, null);
            scene.pModes[105].setPerspectiveCorrectionEnable(false);
            scene.world.addChild(scene.meshes[105]);
            scene.meshes[105].setRenderingEnable(true);
            scene.meshes[105].setScale(0.4F, 0.8F, 0.8F);
            scene.appearances[105].setLayer(15);
            loadOverlayPlane(106, "/data/acc/disk", 65);
        }

        drawProgress(2, 8);

        hitState = 0;
        itemCount2 = 1;

        // pick random spawn tiles until one is a road tile
        boolean foundSpawn = false;
        // This repeats until a road tile whose classification is 1 or 2 is found in the window
        // starting at border. It ends only if such a tile exists there.
        while (!foundSpawn) {
            foundSpawn = true;
            int spawnTileX = this.screen.randomInt(20) + border;
            int spawnTileY = this.screen.randomInt(20) + border;

            if (this.tileAt(spawnTileX, spawnTileY) == 1
                    && (classifyTile(spawnTileX, spawnTileY) == 1
                        || classifyTile(spawnTileX, spawnTileY) == 2)) {
                this.placeCar(0, spawnTileX, spawnTileY);
            } else {
                foundSpawn = false;
            }
        }

        carDetail[0] = count;
        placePassenger(1);

        drawProgress(3, 8);

        // carDetail values below 4 mark a human model. These get a passenger model and passenger
        // updates instead of a car.
        if (firstRun && carDetail[0] < 4) {
            loadPassengerSprite(0, "/data/acc/human/human_0" + count);
            attachPassengerModel(0, true);
        }

        drawProgress(4, 8);
        carDetail[1] = 4 + this.screen.randomInt(tileCount - 3);
        // The opponent model must differ from the player's. Car 2 below must also differ from car
        // 1.
        while (carDetail[1] == carDetail[0]) {
            carDetail[1] = 4 + this.screen.randomInt(4);
        }
        this.screen.loadPalette("/data/cars/car0" + carDetail[1] + "/pal_02.act", rawData);
        buildCar(1, "/data/cars/car0" + carDetail[1], carDetail[1]);
        placeCar(1, border + 1, border + 1);

        drawProgress(5, 8);
        carDetail[2] = 4 + this.screen.randomInt(tileCount - 3);
        while (carDetail[2] == carDetail[1] || carDetail[2] == carDetail[0]) {
            carDetail[2] = 4 + this.screen.randomInt(4);
        }
        this.screen.loadPalette("/data/cars/car0" + carDetail[2] + "/pal_02.act", rawData);
        buildCar(2, "/data/cars/car0" + carDetail[2], carDetail[2]);
        placeCar(2, border + 1, border + 1);

        drawProgress(6, 8);

        if (firstRun && difficulty2 < 2) {
            loadPlanes("/data/acc/smoke");
        }

        drawProgress(7, 8);

        // firstRun is cleared only after all first-run loading, so the one-time models are created
        // exactly once.
        firstRun = false;
        dirty = true;

        // The loop starts with a fresh frame timer and with no key state left over from loading.
        this.screen.resetFrameTimer();
        boolean loopDone = false;
        keys.resetAll();
        fadeIn = true;

        while (!loopDone) {
            blinkPhase = 1 - blinkPhase;

            if (bannerTimer > 0) {
                // The banner timer decays by one sixteenth plus one per pass, so it slows near
                // zero and never goes negative. Example: 352 becomes 352 - 23 = 329, and 1 becomes
                // 0.
                bannerTimer -= (bannerTimer >> 4) + 1;
            }

            // After an exit or a completed level, the loop keeps running until the banner has
            // decayed below 100, so the banner is seen first.
            if (exitRequested) {
                if (bannerTimer < 100) {
                    loopDone = true;
                }
            } else if (levelComplete && bannerTimer < 100) {
                loopDone = true;
            }

            // Every pass longer than 372 ms after the last one removes 3 units of time. The > 0
            // guard means endGame runs only once, when the value first reaches zero or below.
            if (marginY > 0
                    && System.currentTimeMillis() - lastFrameTime > 372) {
                marginY -= 3;
                lastFrameTime = System.currentTimeMillis();
                if (marginY <= 0) {
                    endGame();
                }
            }

            updateCar(0, false);
            updateCar(1, true);
            updateCar(2, true);

            if (!exitRequested) {
                if (carDetail[playerIndex] < 4) {
                    updatePassenger(0);
                }
                updatePassenger(1);
            }

            updateItemPhysics();
            updateCamera(0);

            // Movement runs on every pass, but transforms, drawing and collisions run only on
            // scheduled passes.
            if (this.screen.onSchedule) {

                updateCameraTransform();
                if (difficulty2 < 2) { updateBullets(); }
                updateItemNodes();

                updateObject(0, false);
                updateObject(1, true);
                updateObject(2, true);

                if (carDetail[playerIndex] < 4) {
                    updateSlotTransform(0);
                }
                updateSlotTransform(1);

                int difx = targetX - carX[playerIndex];
                int difz = holdFrames - carWorldOffset[playerIndex];
                // Distance is in world units divided by 64. Example: dx=640 and dz=0 gives "10m."
                // The squares overflow an int once a difference exceeds 46340.
                distance = GraphicsService.isqrt(difx * difx + difz * difz) >> 6;
                heading2 = (int) GraphicsService.angleOf(difz, difx);

                // 0.017444445 converts degrees to radians. timeElapsed cycles 5, 10, ..., 30, 0,
                // which offsets the marker along heading2 in seven steps.
                scoreB = anchorX - (int) (sinAngle * timeMax - Math.sin(heading2 * 0.017444445F) * timeElapsed);
                comboCount = anchorY - (int) (cosAngle * timeMax - Math.cos(heading2 * 0.017444445F) * timeElapsed);

                timeElapsed += 5;
                if (timeElapsed > 30) {
                    timeElapsed = 0;
                }

                // hitState latches the current colour so the sprite colours are set only when
                // isHit changes, not every frame.
                if (isHit) {
                    if (hitState == 0) {
                        hitState = 1;
                        setSpriteColor(105, 255, 0, 0);
                        if (difficulty2 < 2) {
                            setSpriteColor(106, 128, 0, 0);
                        } else {
                            setSpriteColor(106, 255, 50, 50);
                        }
                    }
                } else if (hitState == 1) {
                    hitState = 0;
                    setSpriteColor(105, 0, 255, 0);
                    if (difficulty2 < 2) {
                        setSpriteColor(106, 0, 128, 0);
                    } else {
                        setSpriteColor(106, 50, 255, 50);
                    }
                }

                scene.meshes[105].setTranslation(scoreB, comboMax, comboCount);
                rotateMeshAroundX(scene.meshes[105], 180.0F, 1.0F, 0.0F, 0.0F);
                if (heading2 != 0) {
                    scene.meshes[105].postRotate(-heading2, 0.0F, 1.0F, 0.0F);
                }

                updateView(anchorX, anchorY, dirty);

                renderScene(scene.graphics, true, 0);

                this.screen.drawImage(21, hudOffsetA, hudOffsetB, Graphics.TOP | Graphics.LEFT);
                this.screen.selectFont(0);
                this.screen.drawText(scoreText, hudOffsetA + 12, hudOffsetB + 31, Graphics.VCENTER | Graphics.LEFT);
                if (this.screen.width < 176) {
                    this.screen.bufferGraphics.setColor(0);
                    this.screen.bufferGraphics.fillRoundRect(
                            barX - this.screen.lineHeight * 5,
                            barWidth - this.screen.lineHeight,
                            this.screen.lineHeight * 6,
                            this.screen.lineHeight + 3, 8, 8);
                    this.screen.bufferGraphics.setColor(colorHue, colorHue, 255);
                    this.screen.bufferGraphics.drawRoundRect(
                            barX - this.screen.lineHeight * 5,
                            barWidth - this.screen.lineHeight,
                            this.screen.lineHeight * 6,
                            this.screen.lineHeight + 3, 8, 8);
                }
                this.screen.drawText(distance + "m.", barX, barWidth, Graphics.VCENTER | Graphics.RIGHT);

                this.screen.drawImage(20, hudWidth, hudHeight, Graphics.BOTTOM | Graphics.RIGHT);
                // The clip limits the draw to an 8x10 window, so only the frame of image 23 chosen
                // by bounceCount*10 shows. The full-screen clip must be restored afterwards or
                // later HUD drawing would be cut off.
                this.screen.bufferGraphics.setClip(hudWidth - 70, hudHeight - 50, 8, 10);
                this.screen.drawImage(23, hudWidth - 67, hudHeight - 53 + (bounceCount * 10), Graphics.HCENTER | Graphics.VCENTER);
                this.screen.bufferGraphics.setClip(0, 0, this.screen.width, this.screen.height);

                this.screen.bufferGraphics.setColor(255, 0, 0);
                // blinkPhase toggles each pass, so the needle angle is recomputed on every other
                // pass. At zero speed the angle is 2.7 rad.
                if (blinkPhase == 1) {
                    angleRad = Math.abs(speed[playerIndex] * 0.017444445F * 1.5F) + 2.7F;
                    cosA = (float) Math.cos(angleRad);
                    bounce = (float) Math.sin(angleRad);
                }

                this.screen.bufferGraphics.drawLine(hudWidth - 28, hudHeight - 21,
                        hudWidth - 28 + (int) (cosA * 25.0F),
                        hudHeight - 21 + (int) (bounce * 25.0F));
                this.screen.bufferGraphics.drawLine(hudWidth - 75, hudHeight - 9,
                        hudWidth - 75 + (int) (cosA * 14.0F),
                        hudHeight - 9 + (int) (bounce * 14.0F));
                this.screen.drawImage(22, hudOffsetX, hudOffsetY, Graphics.BOTTOM | Graphics.LEFT);

                // shake the clock when time is nearly up
                if (marginY < 100 && marginY > 0) {
                    currentScreen = this.screen.randomInt(6) - 3;
                    previousScreen = this.screen.randomInt(6) - 3;
                } else {
                    previousScreen = 0;
                    currentScreen = 0;
                }

                // The remaining time is shown as m:ss of marginY >> 3. Example: the
                // starting 550 gives 68, shown as "1:08".
                listEnd = marginY >> 3;
                // The clock string is rebuilt only when the whole value changes, not on every
                // frame.
                if (lastSeconds != listEnd) {
                    lastSeconds = listEnd;
                    int minutes = listEnd / 60;
                    int seconds = listEnd - (minutes * 60);
                    // marginY can overshoot below zero. Example: 1 - 3 = -2 gives listEnd
                    // -1, minutes 0 and seconds -1, which is clamped so the clock reads "0:00".
                    if (seconds < 0) { seconds = 0; }
                    if (seconds < 10) {
                        defaultSuffix = minutes + ":0" + seconds;
                    } else {
                        defaultSuffix = minutes + ":" + seconds;
                    }
                }
                this.screen.drawText(defaultSuffix, currentScreen + hudOffsetX + 24,
                        previousScreen + hudOffsetY - 15, Graphics.HCENTER | Graphics.VCENTER);

                if (bannerTimer > 100 || exitRequested) {
                    // The banner text is drawn at halfWidth + bx. It starts bx pixels right of
                    // centre and settles at centre once bannerTimer drops to the screen width.
                    int bx = bannerTimer - this.screen.width;
                    int by = this.screen.halfHeight >> 1;
                    if (bx < 0) { bx = 0; }

                    this.screen.bufferGraphics.setColor(0);
                    this.screen.bufferGraphics.fillRoundRect(
                            5 - bx, (by - this.screen.halfLineHeight) - 2,
                            this.screen.width - 9, this.screen.lineHeight + 4, 8, 8);
                    this.screen.bufferGraphics.setColor(colorHue, colorHue, 255);
                    this.screen.bufferGraphics.drawRoundRect(
                            5 - (bx >> 1), (by - this.screen.halfLineHeight) - 2,
                            this.screen.width - 9, this.screen.lineHeight + 4, 8, 8);
                    this.screen.drawText(banner, this.screen.halfWidth + bx, by, Graphics.HCENTER | Graphics.VCENTER);
                }

                // Only the first colliding pair found is resolved in a frame. Item collisions are
                // checked only when no car pair collided.
                boolean isLevelPlaying = !exitRequested & !levelComplete;
                if (isLevelPlaying) {
                    if (!resolveCollision(0, 1, false)) {
                        if (!resolveCollision(0, 2, false)) {
                            if (!resolveCollision(1, 2, false)) {
                                handleItemCollisions(0);
                            }
                        }
                    }
                }

                renderFrame();
            }

            // The key state is cleared so one press pauses only once. Pausing is ignored while
            // exiting.
            if (keys.getKeyState(Canvas.KEY_STAR) && !exitRequested) {
                canvas.paused = true;
                drawDone = false;
                keys.setKeyState(Canvas.KEY_STAR, false);
            }

            this.screen.limitFrameRate(cursorX);
        }

        // The player car is removed and the high score entered only on a game over. The opponent
        // cars are removed in both cases.
        if (exitRequested) {
            if (scene.meshes[106] != null) {
                scene.meshes[106].setRenderingEnable(false);
            }
            if (scene.meshes[100] != null) {
                scene.meshes[100].setRenderingEnable(false);
            }
            if (scene.meshes[101] != null) {
                scene.meshes[101].setRenderingEnable(false);
            }
            System.out.println("Kill car");
            removeCar(0);
            enterHighScore();
            System.out.println("HighScoreEntry DOINE");
        }

        fadeIn = false;
        removeCar(1);
        System.out.println("KillCar_1 DOINE");
        removeCar(2);
        System.out.println("KillCar_2 GameLoop");
        buildSettings();
        System.out.println("SaveSettings SAVED");
    }

    private void renderScene(Graphics targetGraphics, boolean drawBackground, int renderHints) {
        if (drawBackground) {
            targetGraphics.setColor(backTexLeftColor);
            targetGraphics.fillRect(0, 0, screen.width,
                    hiTime - (screen.imageHeight(10) >> 1));
            targetGraphics.setColor(backTexRightColor);
            targetGraphics.fillRect(0, hiTime, screen.width, screen.height - hiTime);
            // The anchor is BOTTOM|RIGHT, so each copy of image 10 ends at drawX and sits on the
            // hiTime line. With drawX taken modulo the image width, the copies run from drawX up
            // to width plus one image width, covering the full screen width. The strip scrolls
            // three pixels per unit of heading.
            int drawX = GraphicsService.positiveMod(heading * 3, screen.imageWidth(10));
            for (int endX = screen.width + screen.imageWidth(10); drawX < endX; drawX += screen.imageWidth(10)) {
                targetGraphics.drawImage(screen.images[10], drawX, hiTime, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // The 3D target uses a depth buffer, and every bindTarget must be matched by
        // releaseTarget.
        scene.graphics3D.bindTarget(targetGraphics, true, renderHints);
        scene.graphics3D.setViewport(0, 0, screenWidth, screenHeight);
        scene.graphics3D.render(scene.world);
        scene.graphics3D.releaseTarget();
    }

    private void showBanner(String message, int width) {
        bannerTimer = width;
        banner = message;
    }

    private void endGame() {
        showBanner(labels2[11], screen.width << 1);
        exitRequested = true;
    }

    private void formatScore() {
        // The score is zero-padded to six digits, keeping only the last six. Example: 42 gives
        // "000042" and 1234567 gives "234567".
        scoreText = "000000" + score;
        scoreText = scoreText.substring(scoreText.length() - 6, scoreText.length());
    }

    private void clearTiles() {
        int meshIndex = 0;
        // Cache slots are numbered 1 to cacheSize inclusive. cacheKeys holds each slot's mesh
        // count and cacheValues its first mesh index.
        for (int meshActiveIdx = 1; meshActiveIdx <= cacheSize; meshActiveIdx++) {
            for (int meshActiveOffset = 0; meshActiveOffset < cacheKeys[meshActiveIdx]; meshActiveOffset++) {
                meshIndex = meshActiveOffset + cacheValues[meshActiveIdx];
                scene.meshes[meshIndex].setRenderingEnable(false);
                mapA[meshActiveIdx][meshActiveOffset] = 0;
            }
        }
        for (int tileX = 0; tileX < mapSize; tileX++) {
            for (int tileY = 0; tileY < mapSize; tileY++) {
                grid[tileX][tileY] = 0;
                gridC[tileX][tileY] = 0;
                gridD[tileX][tileY] = 0;
            }
        }
    }

    /**
     * Cells from border-1 up to mapSize-border-1 on both axes read gridA. The single row or column
     * at index mapSize-border reads as 2, and anything further out reads as 0. Example with border
     * 2 and mapSize 30: x=1 reads gridA, x=28 gives 2, and x=0 or x=29 give 0.
     */
    private int tileAt(int tx, int ty) {
        if (tx < border - 1 || tx >= mapSize - border || ty < border - 1
                || ty >= mapSize - border) {
            if (tx < border || tx >= mapSize - border + 1 || ty < border
                    || ty >= mapSize - border + 1) {
                return 0;
            }
            return 2;
        }
        return gridA[tx][ty];
    }

    private int findFreePickup(int minValue, int maxValue) {
        // This returns the first idle pickup whose value lies in [minValue, maxValue] inclusive,
        // or -1 if there is none.
        for (int idx = 0; idx < itemCount; idx++) {
            if (animState[idx] == 0 && levelScore[idx] >= minValue
                    && levelScore[idx] <= maxValue) {
                return idx;
            }
        }
        return -1;
    }

    private void updateView(int cx, int cy, boolean force) {
        // Skip the rebuild while the camera stays in the same tile and the heading is within
        // angleTolerance of the last rebuild; force overrides this.
        if (lastViewTileX == cellIndexX && animFrame == cellIndexZ && hoverIndex - heading <= angleTolerance && hoverIndex - heading >= -angleTolerance && !force) {
            return;
        }
        dirty = false;
        lastViewTileX = cellIndexX;
        animFrame = cellIndexZ;
        hoverIndex = heading;
        // lastTapIndex is a generation stamp for pool slots. It wraps from 100 back to 2 rather
        // than 0, because a 0 in mapA marks a free slot and must never be taken for the current
        // generation.
        lastTapIndex++;
        if (lastTapIndex > 100) {
            lastTapIndex = 2;
        }
        // Find the tile at the window centre, shifted 3000 units against the view direction and
        // rounded to the nearest 1595-unit tile by adding half a tile (797). Example: cx=4000 and
        // sinAngle=0 give 4797/1595 = 3.
        tapY = (cx + 797 - (int) (sinAngle * 3000.0F)) / 1595;
        holdTime = (cy + 797 - (int) (cosAngle * 3000.0F)) / 1595;
        int startX = tapY - 3;
        int endX = tapY + 3;
        int startY = holdTime - 3;
        int endY = holdTime + 3;
        boolean perspectiveCorrection = (difficulty2 < 2);
        // This is the squared tile-distance limit. difficulty2 0 gives 20, so dx*dx+dz*dz up to 19
        // passes (about 4 tiles); difficulty2 2 gives 16.
        int maxDistanceSq = 20 - (difficulty2 << 1);
        int bz2;
        int k;
        int j;
        float fy = 0;
        float fx = 0;
        int mmm;
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endX >= mapSize) {
            endX = mapSize - 1;
        }
        if (endY >= mapSize) {
            endY = mapSize - 1;
        }
        // Both loops use exclusive bounds, so the clamped window edges themselves are never
        // visited.
        for (int i = startX + 1; i < endX; i++) {
            int dx = cellIndexX - i;
            int signedDx = dx;
            dx *= dx;
            float dxSin = signedDx * sinAngle;
            float dxCos = signedDx * cosAngle;
            for (j = startY + 1; j < endY; j++) {
                boolean tileVisible = false;
                int dz = cellIndexZ - j;
                bz2 = dz;
                // only tiles inside the view cone and within draw distance
                if ((fy = dxSin + dz * cosAngle) > -1.7 && fy < 4.5) {
                    fx = (dxCos - dz * sinAngle) * 2.5f;
                    if (fx < fy + 3.6 && fx > -(fy) - 3.6) {
                        mmm = dx + bz2 * bz2;
                        if (mmm < maxDistanceSq) {
                            tileVisible = true;
                            // A grid value of 0 means no mesh is placed on this tile. A placed
                            // mesh index must therefore be nonzero and fit in a byte, 1..127, to
                            // be read back correctly.
                            if (grid[i][j] == 0) {
                                int tileType = tileAt(i, j);
                                int modelId = 0;
                                int rot = 0; // degree/90
                                if (tileType > 0) {
                                    if (tileType == 1) {
                                        // road shape picks the model and its quarter turns
                                        int kind = classifyTile(i, j);
                                        if (kind == 7) {
                                            modelId = 3;
                                            rot = 0;
                                        } else if (kind == 3) {
                                            modelId = 2;
                                            rot = 0;
                                        } else if (kind == 4) {
                                            modelId = 2;
                                            rot = 1;
                                        } else if (kind == 5) {
                                            modelId = 2;
                                            rot = 2;
                                        } else if (kind == 6) {
                                            modelId = 2;
                                            rot = 3;
                                        } else if (kind == 8) {
                                            modelId = 4;
                                            rot = 0;
                                        } else if (kind == 9) {
                                            modelId = 4;
                                            rot = 1;
                                        } else if (kind == 10) {
                                            modelId = 4;
                                            rot = 2;
                                        } else if (kind == 11) {
                                            modelId = 4;
                                            rot = 3;
                                        } else if (kind == 1) {
                                            modelId = 1;
                                            rot = 0;
                                        } else if (kind == 2) {
                                            modelId = 1;
                                            rot = 1;
                                        }
                                    } else if (tileType == 2) {
                                        modelId = 5;
                                        rot = 15;
                                    } else if (tileType == 6) {
                                        modelId = 6;
                                        rot = 13;
                                    } else if (tileType == 7) {
                                        modelId = 7;
                                        rot = 13;
                                    } else if (tileType == 8) {
                                        modelId = 8;
                                        rot = 13;
                                    }
                                    int foundIndex = -1;
                                    // cacheKeys[modelId] is the slot count for that model and
                                    // cacheValues[modelId] is its first mesh index. A mapA entry
                                    // of 0 marks a free slot.
                                    for (k = 0; k < cacheKeys[modelId]; k++) {
                                        if (mapA[modelId][k] == 0) {
                                            foundIndex = k;
                                            break;
                                        }
                                    }
                                    if (foundIndex != -1) {
                                        int worldX = i * 1595;
                                        int worldZ = j * 1595;
                                        mmm = foundIndex + cacheValues[modelId];
                                        scene.meshes[mmm].setTranslation(worldX, 0, worldZ);
                                        scene.pModes[mmm].setPerspectiveCorrectionEnable(perspectiveCorrection);
                                        if (scene.fog != null) {
                                            scene.appearances[mmm].setFog(scene.fog);
                                        }
                                        // rot 13 matches no branch, so these meshes keep their
                                        // current orientation here; they are turned toward the
                                        // camera further down.
                                        if (rot == 0) {
                                            scene.meshes[mmm].setOrientation(0, 0, 1, 0);
                                        } else if (rot == 1) {
                                            scene.meshes[mmm].setOrientation(90, 0, 1, 0);
                                        } else if (rot == 2) {
                                            scene.meshes[mmm].setOrientation(180, 0, 1,
                                                    0);
                                        } else if (rot == 3) {
                                            scene.meshes[mmm].setOrientation(270, 0, 1,
                                                    0);
                                        }
                                        scene.meshes[mmm].setRenderingEnable(true);
                                        mapB[modelId][foundIndex] = (byte) i;
                                        mapC[modelId][foundIndex] = (byte) j;
                                        // These back-references let the slot and the tile find
                                        // each other. Tile coordinates go through bytes, so i and
                                        // j must stay below 128.
                                        grid[i][j] = (byte) mmm;
                                        gridD[i][j] = (byte) modelId;
                                        gridC[i][j] = (byte) foundIndex;
                                        // additional objects
                                        int index = 0;
                                        if (modelId < 5) {
                                            index = findFreePickup(2, 7);
                                            if (index != -1) {
                                                int offsetChoice = screen.randomInt(2);
                                                // The pickup is offset diagonally by 90% of half a
                                                // tile or of one and a half tiles. Example: offsetChoice=0
                                                // gives (797)*9/10 = 717, and offsetChoice=1 gives 2152.
                                                itemX[index] = worldX - ((797 + offsetChoice * 1595) * 9)
                                                        / 10;
                                                itemZ[index] = worldZ - ((797 + offsetChoice * 1595) * 9)
                                                        / 10;
                                                if (rot == 1 || rot == 3) {
                                                    if (offsetChoice == 0) {
                                                        activateSprite(index, 0);
                                                    } else {
                                                        activateSprite(index, 180);
                                                    }
                                                } else {
                                                    if (offsetChoice == 0) {
                                                        activateSprite(index, 90);
                                                    } else {
                                                        activateSprite(index, 270);
                                                    }
                                                }
                                            }
                                        } else if (rot == 14) {
                                            index = findFreePickup(1, 1);
                                            if (index != -1) {
                                                itemX[index] = worldX;
                                                itemZ[index] = worldZ;
                                                activateSprite(index, 10);
                                            }
                                        } else if (rot == 15) {
                                            index = findFreePickup(1, 1);
                                            if (index != -1) {
                                                // Two pickups sit a quarter tile (398) to either
                                                // side of the tile origin.
                                                itemX[index] = worldX - 398;
                                                itemZ[index] = worldZ - 398;
                                                activateSprite(index, 20);
                                            }
                                            index = findFreePickup(1, 1);
                                            if (index != -1) {
                                                itemX[index] = worldX + 398;
                                                itemZ[index] = worldZ + 398;
                                                activateSprite(index, 30);
                                            }
                                        }
                                    } else {
                                        System.out.println("More needed:" + modelId + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                        // With no free slot the tile stays empty and is not
                                        // stamped, so it is tried again on the next rebuild.
                                        tileVisible = false;
                                    }
                                }
                            }
                        }
                    }
                }
                // Every tile that passed the cone and distance tests stamps its slot with the
                // current generation. Only stamped slots survive the sweep below.
                if (tileVisible && grid[i][j] != 0) {
                    k = grid[i][j];
                    mapA[gridD[i][j]][gridC[i][j]] = (byte) lastTapIndex;
                    if (gridD[i][j] >= 6 && gridD[i][j] <= 8) {
                        // Models 6..8 are turned to one of four quarter headings according to
                        // which side of the tile origin the camera lies.
                        int camOffsetX = cx - i * 1595;
                        int camOffsetZ = cy - j * 1595;
                        if (camOffsetX > 0) {
                            if (camOffsetZ > 0) {
                                scene.meshes[k].setOrientation(0, 0, 1, 0);
                            } else {
                                scene.meshes[k].setOrientation(90, 0, 1, 0);
                            }
                        } else if (camOffsetZ < 0) {
                            scene.meshes[grid[i][j]].setOrientation(180, 0, 1, 0);
                        } else {
                            scene.meshes[grid[i][j]].setOrientation(270, 0, 1, 0);
                        }
                        // fy runs from -1.7 to 4.5, so the layer runs from 10 down to 4. Nearer
                        // tiles get the higher layer.
                        scene.appearances[k].setLayer((int) (9 - fy));
                        // Perspective correction is kept only for tiles closer than 2 along the
                        // view direction.
                        scene.pModes[k].setPerspectiveCorrectionEnable(perspectiveCorrection && fy < 2);
                    }
                }
            }
            
        }
        for (bz2 = 1; bz2 <= cacheSize; bz2++) {
            for (k = 0; k < cacheKeys[bz2]; k++) {
                // disable what is not needed
                int meshIndex = cacheValues[bz2] + k;
                // A slot is freed only if its recorded tile still points at this exact mesh index.
                // A tile already handed to another slot is left alone.
                if (grid[mapB[bz2][k]][mapC[bz2][k]] == meshIndex) {
                    if (mapA[bz2][k] != lastTapIndex) {
                        mapA[bz2][k] = 0;
                        grid[mapB[bz2][k]][mapC[bz2][k]] = 0;
                        scene.meshes[meshIndex].setRenderingEnable(false);
                    }
                }
            }
        }
    }

    // shows pickup sprite at its stored position with the given heading
    private void activateSprite(int index, int rot) {
        // Pickup meshes start at mesh index 80, so pickup index n uses mesh 80+n.
        int id = index + 80;
        scene.meshes[id].setTranslation(itemX[index], itemHeights[index], itemZ[index]);
        scene.meshes[id].setRenderingEnable(true);
        scene.meshes[id].setOrientation(rot, 0, 1, 0);
        animState[index] = 1;
        animFrames[index] = 0;
        animTimers[index] = 0;
        // The height is reset after the translation is applied, so the next placement of this
        // pickup starts from 40.
        itemHeights[index] = 40;
    }

    private void setSpriteColor(int materialIndex, int r, int g, int b) {
        scene.materials[materialIndex].setColor(Material.AMBIENT, GraphicsService.packRgb(r, g, b));
    }

    private void planMove(int i) {
        int dx = cellX2[i] - prevCellX[i];
        int dy = cellY[i] - prevCellY[i];
        // The previous cell is updated on every call, even when no new target is chosen, so dx/dy
        // only cover the last step.
        prevCellX[i] = cellX2[i];
        prevCellY[i] = cellY[i];
        if (carTimer[i] != 1) {
            return;
        }
        carGrip[i] = classifyTile(cellX2[i], cellY[i]);
        boolean movedDecY = (dy < 0);
        boolean movedDecX = (dx < 0);
        boolean movedIncY = (dy > 0);
        boolean movedIncX = (dx > 0);
        boolean openDecY = false, openIncX = false, openIncY = false, openDecX = false;
        int nx = 0, ny = 0;
        // open exits of the current road shape
        if (carGrip[i] == 1) {
            openDecY = true;
            openIncY = true;
        }
        if (carGrip[i] == 2) {
            openIncX = true;
            openDecX = true;
        }
        if (carGrip[i] == 3) {
            openIncY = true;
            openIncX = true;
            openDecY = true;
        }
        if (carGrip[i] == 4) {
            openDecY = true;
            openIncX = true;
            openDecX = true;
        }
        if (carGrip[i] == 5) {
            openIncY = true;
            openDecX = true;
            openDecY = true;
        }
        if (carGrip[i] == 6) {
            openIncX = true;
            openDecX = true;
            openIncY = true;
        }
        if (carGrip[i] == 7) {
            openDecY = true;
            openIncY = true;
            openIncX = true;
            openDecX = true;
        }
        if (carGrip[i] == 8) {
            openIncY = true;
            openDecX = true;
        }
        if (carGrip[i] == 9) {
            openIncY = true;
            openIncX = true;
        }
        if (carGrip[i] == 10) {
            openDecY = true;
            openIncX = true;
        }
        if (carGrip[i] == 11) {
            openDecY = true;
            openDecX = true;
        }
        // exits that do not lead back the way the car came
        boolean canDecY = !movedIncY && openDecY;
        boolean canIncY = !movedDecY && openIncY;
        boolean canIncX = !movedDecX && openIncX;
        boolean canDecX = !movedIncX && openDecX;

        // For the first five trials each allowed exit is taken with probability 1/2, in the order
        // -y, +y, +x, -x. From trial 5 on, the first allowed exit is taken outright.
        for (int trial = 0; nx == 0 && ny == 0 && trial < 10; trial++) {
            if (canDecY && (screen.randomInt(2) == 1 || trial > 4)) {
                ny = -1;
            } else if (canIncY && (screen.randomInt(2) == 1 || trial > 4)) {
                ny = 1;
            } else if (canIncX && (screen.randomInt(2) == 1 || trial > 4)) {
                nx = 1;
            } else if (canDecX && (screen.randomInt(2) == 1 || trial > 4)) {
                nx = -1;
            }
        }
        if (nx == 0 && ny == 0) {
            if (canDecY) {
                ny = -1;
            } else if (canIncY) {
                ny = 1;
            } else if (canIncX) {
                nx = 1;
            } else if (canDecX) {
                nx = -1;
            }
        }
        // The target is the next tile origin, moved sideways by a quarter of half a tile across
        // the travel direction. Example: cellX2=3, nx=0, ny=1 gives 4785 - 199 = 4586. carPosZ and
        // carSpeed receive the target cell.
        carSlotA[i] = (cellX2[i] + nx) * 1595 - (ny * 797 >> 2);
        carPosX[i] = (cellY[i] + ny) * 1595 + (nx * 797 >> 2);
        carPosZ[i] = cellX2[i] + nx;
        carSpeed[i] = cellY[i] + ny;
        
    }

    /**
     * Determines track tile classification at grid coordinates (x, y).
     * Uses neighboring tile data to distinguish straights, corners, and junctions.
     * @param x - current tile X coordinate
     * @param y - current tile Y coordinate
     * @return tile shape code 1..11, or -1 if the tile is no road or lies on the map border
     */
    private int classifyTile(int x, int y) {
        if (gridA[x][y] != 1) {
            return -1;
        }
        // Border tiles are never classified as road, because the tests below read all four
        // neighbours.
        if (x <= 0 || y <= 0 || x >= mapSize - 1 || y >= mapSize - 1) {
            return -1;
        }
        // The order is significant. Each corner test is a subset of a junction test and each
        // straight is a subset of both, so the four-way case comes first, then the T-junctions,
        // then the corners, then the straights. A lone tile or a dead end falls through to -1.
        if (gridA[x - 1][y] == 1 && gridA[x + 1][y] == 1 && gridA[x][y - 1] == 1 && gridA[x][y + 1] == 1) {
            return 7;
        }
        if (gridA[x + 1][y] == 1 && gridA[x][y - 1] == 1 && gridA[x][y + 1] == 1) {
            return 3;
        }
        if (gridA[x - 1][y] == 1 && gridA[x][y - 1] == 1 && gridA[x + 1][y] == 1) {
            return 4;
        }
        if (gridA[x - 1][y] == 1 && gridA[x][y - 1] == 1 && gridA[x][y + 1] == 1) {
            return 5;
        }
        if (gridA[x - 1][y] == 1 && gridA[x][y + 1] == 1 && gridA[x + 1][y] == 1) {
            return 6;
        }
        if (gridA[x - 1][y] == 1 && gridA[x][y + 1] == 1) {
            return 8;
        }
        if (gridA[x + 1][y] == 1 && gridA[x][y + 1] == 1) {
            return 9;
        }
        if (gridA[x + 1][y] == 1 && gridA[x][y - 1] == 1) {
            return 10;
        }
        if (gridA[x - 1][y] == 1 && gridA[x][y - 1] == 1) {
            return 11;
        }
        if (gridA[x][y - 1] == 1 && gridA[x][y + 1] == 1) {
            return 1;
        }
        if (gridA[x - 1][y] == 1 && gridA[x + 1][y] == 1) {
            return 2;
        }
        return -1;
    }

    /**
     * Handles collision between two vehicles.
     * Calculates impact forces, applies damage, and adjusts velocities.
     * @param i - first vehicle index
     * @param j - second vehicle index
     * @param report - unused
     * @return true if collision occurred
     */
    private boolean resolveCollision(int i, int j, boolean report) {
        // Cheap reject: the cars must be within one cell of each other on both axes.
        if (GraphicsService.abs(cellX2[i] - cellX2[j]) >= 2 || GraphicsService.abs(cellY[i] - cellY[j]) >= 2) {
            return false;
        }

        // The test uses points 80 units ahead of each car along its heading in degrees.
        // 0.017444445 converts degrees to radians.
        int front1X = carX[i] + (int) (Math.sin(0.017444445F * carVerticalOffset[i]) * 80.0);
        int front1Z = carWorldOffset[i] + (int) (Math.cos(0.017444445F * carVerticalOffset[i]) * 80.0);
        int front2X = carX[j] + (int) (Math.sin(0.017444445F * carVerticalOffset[j]) * 80.0);
        int front2Z = carWorldOffset[j] + (int) (Math.cos(0.017444445F * carVerticalOffset[j]) * 80.0);

        int dx = front2X - front1X;
        int dz = front2Z - front1Z;
        int distSq = dx * dx + dz * dz;
        // 158404 is 398 squared, a looser bound than any overlap size below. The overlap size can
        // reach at most 80*80 + 350*350 = 128900.
        if (distSq < 158404) {
            int collisionAngle = (int) GraphicsService.angleOf(dz, dx);
            // The direction is taken relative to car i's heading, turned 180 because it points
            // away from i, and folded into -180..180.
            int angle1 = GraphicsService.positiveMod(collisionAngle - carVerticalOffset[i] - 180, 360);
            if (angle1 > 180) {
                angle1 -= 360;
            }
            if (angle1 < -180) {
                angle1 += 360;
            }
            int angle2 = GraphicsService.positiveMod(collisionAngle - carVerticalOffset[j], 360);
            if (angle2 > 180) {
                angle2 -= 360;
            }
            if (angle2 < -180) {
                angle2 += 360;
            }
            
            // Each car's extent grows from 25 to 40 sideways and from 25 to 175 lengthwise.
            // Example: a head-on hit (angle 0) gives w=25 and h=175.
            int w1 = 25 + (int) Math.abs(15.0 * Math.sin(0.017444445F * angle1));
            int h1 = 25 + (int) Math.abs(150.0 * Math.cos(0.017444445F * angle1));
            int w2 = 25 + (int) Math.abs(15.0 * Math.sin(0.017444445F * angle2));
            int h2 = 25 + (int) Math.abs(150.0 * Math.cos(0.017444445F * angle2));
            int totalW = w1 + w2;
            int totalH = h1 + h2;
            
            int minDistSq = totalW * totalW + totalH * totalH;
            if (distSq < minDistSq) {
                // The push uses the overlap size, not the actual distance. Example: minDistSq 5000
                // gives dist 70 and an eighth of about 8 per axis.
                int dist = GraphicsService.isqrt(minDistSq);
                int relAngle1 = aimAngle[i] - carVerticalOffset[i];
                // Headings are folded into 0..359 while keeping the aim offset relative to each
                // heading.
                carVerticalOffset[i] = GraphicsService.positiveMod(carVerticalOffset[i], 360);
                aimAngle[i] = carVerticalOffset[i] + relAngle1;
                int relAngle2 = aimAngle[j] - carVerticalOffset[j];
                carVerticalOffset[j] = GraphicsService.positiveMod(carVerticalOffset[j], 360);
                aimAngle[j] = carVerticalOffset[j] + relAngle2;
                
                carPitch[j] = 1;
                carPitch[i] = 1;
                int collisionX = carX[i] + carX[j] >> 1;
                int collisionZ = carWorldOffset[i] + carWorldOffset[j] >> 1;
                if (difficulty2 < 2 && (i == 0 || j == 0)) {
                    fireBullet(collisionX, 80, collisionZ, 0, 0);
                }
                
                int pushX = (int) (dist * Math.sin(0.017444445F * collisionAngle));
                int pushZ = (int) (dist * Math.cos(0.017444445F * collisionAngle));
                
                // Each car rolls back to the position saved by advancePosition, then both are
                // pushed apart by an eighth of dist along the contact axis, in opposite
                // directions.
                carX[i] = carFrameA[i] - (pushX >> 3);
                carWorldOffset[i] = carRank[i] - (pushZ >> 3);
                carX[j] = carFrameA[j] + (pushX >> 3);
                carWorldOffset[j] = carRank[j] + (pushZ >> 3);
                // The spin follows the sign of sin*cos of the contact angle. It is zero for square
                // front or side hits and opposite for the two glancing sides. Example: speeds 500
                // and 700 give 27.
                carRollAngle[i] -= ((speed[j] + speed[i]) / 100 + 15) * GraphicsService.sign((int) (100.0 * Math.sin(0.017444445F * angle1) * Math.cos(0.017444445F * angle1)));
                carRollAngle[j] -= ((speed[j] + speed[i]) / 100 + 15) * GraphicsService.sign((int) (100.0 * Math.sin(0.017444445F * angle2) * Math.cos(0.017444445F * angle2)));
                
                // Car i's speed and aim are saved before they are overwritten, because car j takes
                // them afterwards.
                int tmpSpeed1 = speed[i];
                int tmpAngle1 = aimAngle[i];
                
                int relativeAngle = GraphicsService.positiveMod(aimAngle[i] - aimAngle[j], 360);
                if (relativeAngle > 180) {
                    relativeAngle -= 360;
                }
                if (relativeAngle < -180) {
                    relativeAngle += 360;
                }
                
                // Within 60 degrees of each other the cars swap speed and aim. Otherwise each
                // bounces back at a third of the other's speed, reversed, and stalls for 30.
                if (GraphicsService.abs(relativeAngle) < 60) {
                    if (i == 0 || j == 0) {
                        deformCar(i, 2 * dx / 3, 2 * -dz / 3, 100 + (speed[i] >> 4), speed[i] >> 4);
                    }
                    speed[i] = speed[j];
                    aimAngle[i] = aimAngle[j];
                } else {
                    if (i == 0 || j == 0) {
                        deformCar(i, 2 * dx / 3, 2 * -dz / 3, 100 + (speed[i] >> 4), speed[i] >> 4);
                    }
                    if (i == 0) {
                        // A hard hit involving car 0 lowers bounceCount, but never below 1.
                        if (bounceCount > 1) {
                            bounceCount--;
                        }
                    }
                    speed[i] = -speed[j] / 3;
                    aimAngle[i] = aimAngle[j] + 180;
                    carStall[i] = 30;
                }
                
                if (GraphicsService.abs(relativeAngle) < 60) {
                    if (i == 0 || j == 0) {
                        deformCar(j, 2 * -dx / 3, 2 * dz / 3, 100 + (speed[j] >> 4), speed[j] >> 4);
                    }
                    speed[j] = tmpSpeed1;
                    aimAngle[j] = tmpAngle1;
                } else {
                    if (i == 0 || j == 0) {
                        deformCar(j, 2 * -dx / 3, 2 * dz / 3, 100 + (speed[j] >> 4), speed[j] >> 4);
                    }
                    if (j == 0) {
                        if (bounceCount > 1) {
                            bounceCount--;
                        }
                    }
                    speed[j] = -tmpSpeed1 / 3;
                    aimAngle[j] = tmpAngle1 + 180;
                    carStall[j] = 30;
                }
                
                advancePosition(i);
                advancePosition(j);
                return true;
            }
        } else {
            // The contact flag clears only beyond the 398 bound. Between that bound and the
            // overlap size it keeps its last value.
            carPitch[j] = 0;
            carPitch[i] = 0;
        }
        return false;
    }

    private void advancePosition(int i) {
        carCos[i] = (float) Math.sin(aimAngle[i] * 0.017444445F);
        carSin[i] = (float) Math.cos(aimAngle[i] * 0.017444445F);
        // The position before the move is saved here; resolveCollision rolls back to it.
        carFrameA[i] = carX[i];
        carRank[i] = carWorldOffset[i];
        // The car moves against (sin, cos) of aimAngle, so a negative speed after a bounce moves
        // it the other way.
        carX[i] = (int) (carX[i] - carCos[i] * speed[i]);
        carWorldOffset[i] = (int) (carWorldOffset[i] - carSin[i] * speed[i]);
    }

    /** Plays the animated splash and title intro until a key is pressed or it times out. */
    private void playIntro() {
    	difficulty2 = 1;
    	setupCamera();
        
		// determine the color of the top-left pixel for the
		// splash screen image fade out background color
		screen.loadImageAt(10, "/data/acc/splash/T_64X64.png");
		// getRGB copies one pixel at (0,0) into pixel[0]; slot 10 is then cleared so the image is
		// only held long enough to sample the fade color.
		int[] pixel = new int[10];
		screen.images[10].getRGB(pixel, 0, 1, 0,
				0, 1, 1);
		backTexLeftColor = pixel[0];
		screen.images[10] = null;
        
        this.loadOverlayPlane(106,"/data/acc/splash",68);
    	// Scales the splash with the aspect ratio, e.g. a 176x208 screen gives 7.6*176/208, about
    	// 6.43.
    	float scale = 7.6f * screen.width / screen.height;
    	scene.meshes[106].setScale(scale, scale, scale);
    	scene.appearances[106].setLayer(11);
        this.loadOverlayPlane(107,"/data/acc/title",68);
    	scene.appearances[107].setLayer(11);
        this.loadOverlayPlane(108,"/data/acc/micrologo",64);
    	scene.appearances[108].setLayer(11);
    	if( screen.width < 176 ) {
        	scene.meshes[107].setScale(3.2f, 4.2f, 0.9f);
        	scene.meshes[108].setScale(2.5f, 4.2f, 0.7f);
    	} else {
        	scene.meshes[107].setScale(3f, 4.2f, 1.1f);
        	scene.meshes[108].setScale(3f, 4.2f, 0.7f);
    	}
    	float slide = 0;
    	int spin = 1600;
    	heading = 0; anchorX = 0; bonus = 0; anchorY = 0;
    	scene.fieldOfView = 40f; scene.nearPlane = 10f; scene.farPlane = 7500f;
    	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
    			scene.nearPlane, scene.farPlane);
    	updateLighting();
    	boolean done = false;
    	keys.resetAll();
    	while(!done) {
            // heading is in degrees; the constant converts it to radians for Math.sin and
            // Math.cos.
            sinAngle = (float)Math.sin((float)heading * 0.01744444444444f);
            cosAngle = (float)Math.cos((float)heading * 0.01744444444444f);
    		if(screen.onSchedule) {
    	        updateCameraTransform();
    	        // slide moves a tenth of the way toward anchorY - 2700 on each scheduled frame.
    	        slide +=  (anchorY - 2700 - slide) / 10f;
    	        // spin decays by 1/16 per frame, 1600 to 1500 to 1407 and so on. Below 16 the shift
    	        // gives 0 and spin stops at 15, so the fade threshold must stay at 15 or more or the
    	        // fade never starts.
    	        spin -= (spin >> 4);
				// The fade start is stamped once; the 5000 ms timeout below counts from here.
				if( spin <= 20 && !fading ) { 
					fading = true;
					startTime = System.currentTimeMillis();
				}
    	        // draw the scene on double-buffered canvas
    	        screen.bufferGraphics.setColor(backTexLeftColor);
    	        screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
    	        rotateMeshAroundX(scene.meshes[106],90,1,0,0);
    	        scene.meshes[106].postRotate(-heading,0,0,1);
    	        scene.meshes[106].postRotate(-(spin >> 4),1,0,0);
    	        scene.meshes[106].setTranslation(anchorX,bonus-250, slide);
    	        rotateMeshAroundX(scene.meshes[107],90,1,0,0);
    	        scene.meshes[107].postRotate(-heading,0,0,1);
    	        scene.meshes[107].postRotate(spin >> 4,0,1,0);
    	        scene.meshes[107].setTranslation(anchorX+slide+2700,bonus+400,anchorY-1500);
    	        rotateMeshAroundX(scene.meshes[108],90,1,0,0);
    	        scene.meshes[108].postRotate(-heading,0,0,1);
    	        scene.meshes[108].postRotate(-(spin >> 4),0,1,0);
    	        scene.meshes[108].setTranslation(anchorX-slide-2700,bonus-450,anchorY-1500);
    	        // frame cycles through 0 to 11.
    	        if (frame++ > 10) frame = 0;
        		 renderScene(scene.graphics, false, 8);
        		 if( fading ) {
        			 showPopup("OK",0);
        		 }
        		 renderFrame();		  
    		}
	    	// Key code 53 is the number-5 key, so either path skips the intro.
	    	if( keys.handleKey(5,true) || keys.getKeyState(Canvas.KEY_NUM5)) done = true;
			if (fading && (System.currentTimeMillis() - startTime > 5000)) {

				done = true;
			}
    		screen.limitFrameRate(cursorX);
    	}
    	// The three intro meshes are released after the loop so their slots can be reused.
    	scene.unloadMesh(106);scene.unloadMesh(107);scene.unloadMesh(108);
		difficulty2 = scene.detailLevel;
    	finished = 0;
    }

    /** Show the scrolling credits screen. */
    private void showCredits(String path) {
    	// The running flag is forced on for the credits and restored at the end.
    	boolean wasRunning = running;
    	running = true;
    	setupCamera();
    	lines = new String[100];
    	keys.resetAll();
    	screen.wrapText(path, -1, -1, lines, 0, 1000);
    	// Assumes wrapText produced at least seven lines; if lines[6] is null the result starts
    	// with "null".
    	lines[6] += getAppProperty("MIDlet-Version");
    	boolean done = false;
    	// count = -1 guarantees the first pass through the loop sets up a car and a page.
    	firstLapFlag = true; int model = 1;
    	count = -1; dirty = true;
    	canvas.active = false;
    	screen.resetFrameTimer();
    	int shownFrames = 0, cameraGoalX=0, textSlide = 0, textX = 0, cameraGoalY = 0, cameraGoalZ = 0, pageStart = -5;
    	scene.fieldOfView = 40f; scene.nearPlane = 10f; scene.farPlane = 7500f;
    	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
    			scene.nearPlane, scene.farPlane);
    	updateLighting();
    	loadOverlayPlane(107,"/data/acc/splash",66);
    	scene.meshes[107].setScale(6, 6, 6);
    	scene.appearances[107].setLayer(11);
    	bonus = 50;
    	keys.resetAll();
        while(!done) {
        	playerIndex = 0;
        	// Every 52 frames the next car is shown, cycling model through 1 to difficulty-1.
        	if(shownFrames++ > 50) { shownFrames = 0; model++; if(model >= difficulty) model = 1; }
        	if(model != count) {
        		setCurrentCar(model);
                int cameraAngle = screen.randomInt(360);
                sinAngle = (float)Math.sin((float)cameraAngle * 0.01744444444444f);
                cosAngle = (float)Math.cos((float)cameraAngle * 0.01744444444444f);	
                // Camera distance is 650, 675 or 700.
                cameraDistance2 = screen.randomInt(3)*25 + 650;
                // Car positions land on a grid step of 1595, from 0 to 9570.
                carX[0] = screen.randomInt(7)*(319*5);
                carWorldOffset[0] = screen.randomInt(7)*(319*5);
                baseHeights[0] = 90 + averageHeight[playerIndex];
               	cameraGoalX = carX[0] + (int)(sinAngle*cameraDistance2);
                cameraGoalZ = carWorldOffset[0] + (int)(cosAngle*cameraDistance2);
                cameraGoalY = baseHeights[playerIndex] + 60+10;
                textX = screen.halfWidth * 11 / 9;
                textSlide = screen.width;
                // pageStart starts at -5 and becomes 0 on the first setup; each car change moves on one
                // page of five lines.
                pageStart += 5;
                screen.bufferGraphics.setColor(255, 255, 255);
                screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
                 // The two images appear only from the second and third pages on.
                 if(pageStart > 0)
             		screen.drawImage( 29, screen.halfWidth, (screen.height<<3)/10, Graphics.HCENTER | Graphics.VCENTER );
           	 if(pageStart > 5)
           		screen.drawImage( 24, screen.halfWidth, (screen.halfHeight>>1), Graphics.HCENTER | Graphics.VCENTER );
           	 screen.resetFrameTimer();
        	}
    	        // Camera position, height and heading ease toward their targets by 1/8 per frame
    	        // (1/4 for heading).
    	        anchorX += ((cameraGoalX - anchorX) >> 3);
        		anchorY += ((cameraGoalZ - anchorY) >> 3);
        		bonus += ((cameraGoalY - bonus) >> 3);
    	        float angle = GraphicsService.angleOf(anchorY - carWorldOffset[playerIndex],
    	        		anchorX - carX[playerIndex]);
    	        heading += ((int)(angle) - heading) / 4;
    	        
    	        // calculate the x and z components from the actual
    	        // angle and sin/cosine values
    	        sinAngle = (float)Math.sin((float)heading * 0.01744444444444f);
    	        cosAngle = (float)Math.cos((float)heading * 0.01744444444444f);
    	        playerTile = speed[playerIndex];
    	        bank[playerIndex] = 0;
    	        carSlipAngle[playerIndex] = 0;
    	        carFrameB[playerIndex] = 0;
    	        gearbox[playerIndex] = 0;
    	        shield[playerIndex] = 0;
    	        carAiSpeed[playerIndex] = 0;
    	        aimAngle[playerIndex] = shownFrames;
    	        carDetail[playerIndex] = model;
    	        // textSlide halves each frame, e.g. 176, 88, 44, down to 0, so the text slides in from
    	        // the right while textX drifts left by one pixel a frame.
    	        textSlide  -= (textSlide >> 1);
    	        textX--;
    	        int base = 150 + playerIndex*9;
                // handle car physics
            	updateCarPhysics(playerIndex);
            	updateVehicleParts(playerIndex, base);
            	if(screen.onSchedule) {
            		updateCameraTransform();
        			rotateGroupAroundY(carGroups[playerIndex], 0,0,1,0);
        			bodyGroups[playerIndex].setTranslation(carX[playerIndex],
        					baseHeights[playerIndex],carWorldOffset[playerIndex]);
        			rotateGroupAroundY(bodyGroups[playerIndex],shownFrames,0,1,0);
	            	rotateMeshAroundX(
	            			scene.meshes[107],90,1,0,0);
	             	scene.meshes[107].postRotate(-heading,0,0,1);
	            	scene.meshes[107].setTranslation(anchorX-(sinAngle*2000),bonus,anchorY-(cosAngle*2000));
	            	// draw the scene on back buffer 
	            	renderScene(scene.graphics, false, 8);
            	
	              screen.stringWidth(labels2[pageStart]);
                  screen.randomInt(screen.lineHeight);
                  screen.randomInt(screen.width);
                  int textY = screen.halfHeight >> 2;
                  screen.bufferGraphics.setColor(0, 0, 0);
                  // Each of the five visible lines is drawn only if it exists, on a black box
                  // centered on textX+textSlide.
                  if(pageStart < screen.lineCount) {
                      int lineWidth = screen.stringWidth(lines[pageStart]), lineHeight = screen.lineHeight;
                      screen.bufferGraphics.fillRect(textX+textSlide-(lineWidth>>1), textY-(lineHeight >> 1),
                    		  lineWidth, lineHeight);
                      screen.drawText(lines[pageStart], textX+textSlide, textY, Graphics.HCENTER | Graphics.VCENTER);
                  }
                  if(pageStart+1 < screen.lineCount) {
                      int lineWidth = screen.stringWidth(lines[pageStart+1]), lineHeight = screen.lineHeight;
                      screen.bufferGraphics.fillRect(textX+textSlide-(lineWidth>>1), textY-(lineHeight >> 1)+screen.lineHeight,
                    		  lineWidth, lineHeight);
                      screen.drawText(lines[pageStart+1], textX+textSlide, textY+screen.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
                  }
                  if(pageStart+2 < screen.lineCount) {
                      int lineWidth = screen.stringWidth(lines[pageStart+2]), lineHeight = screen.lineHeight;
                      screen.bufferGraphics.fillRect(textX+textSlide-(lineWidth>>1), textY-(lineHeight >> 1)+(screen.lineHeight<<1),
                    		  lineWidth, lineHeight);
                      screen.drawText(lines[pageStart+2], textX+textSlide, textY+(screen.lineHeight<<1), Graphics.HCENTER | Graphics.VCENTER);
                  }
                  if(pageStart+3 < screen.lineCount) {
                      int lineWidth = screen.stringWidth(lines[pageStart+3]), lineHeight = screen.lineHeight;
                      screen.bufferGraphics.fillRect(textX+textSlide-(lineWidth>>1), textY-(lineHeight >> 1)+(screen.lineHeight*3),
                    		  lineWidth, lineHeight);
                      screen.drawText(lines[pageStart+3], textX+textSlide, textY+(screen.lineHeight*3), Graphics.HCENTER | Graphics.VCENTER);
                  }
                  if(pageStart+4 < screen.lineCount) {
                      int lineWidth = screen.stringWidth(lines[pageStart+4]), lineHeight = screen.lineHeight;
                      screen.bufferGraphics.fillRect(textX+textSlide-(lineWidth>>1), textY-(lineHeight >> 1)+(screen.lineHeight<<2),
                    		  lineWidth, lineHeight);
                      screen.drawText(lines[pageStart+4], textX+textSlide, textY+(screen.lineHeight<<2), Graphics.HCENTER | Graphics.VCENTER);
                  }
                  showPopup(labels2[6]+": *",-1);
                  renderFrame();
            	}

    			// The credits also end once pageStart passes the last wrapped line.
    			if( keys.handleKey(5,true) || keys.isSoftHeld() ||
   					keys.getKeyState(Canvas.KEY_NUM5) ||
   					keys.getKeyState(Canvas.KEY_STAR) || pageStart > (screen.lineCount - 1)) {
   					done = true;
    	    	}
    			screen.limitFrameRate(cursorX);
    	    }
    	    // Star and soft-key state is cleared so the keys that closed the credits do not act on
    	    // the next screen.
    	    keys.setKeyState(Canvas.KEY_STAR, false);
        	keys.releaseSoftKeys();
        	scene.unloadMesh(107);
        	screen.onSchedule = true;
        	screen.bufferGraphics.setColor(0, 0, 0);
        	screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
        	renderFrame();
        	running = wasRunning;
        	// Restores the in-game projection that the credits replaced with the 40/10/7500 setup.
        	scene.fieldOfView = 65f; scene.nearPlane = 250f; scene.farPlane = 5500f;
        	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
        			scene.nearPlane, scene.farPlane);
    		canvas.active = true;
    		hasSave = false;
    		finished = 0;
    }

   /**
    * Loads a city: its map into gridA, the tile meshes of model ids 1..cacheSize (shared models
    * from commonDir, textures from cityDir), the horizon strip (image 10) with the sky and ground
    * colours read off it, then the lighting and the street objects. With reload set, the meshes of
    * the previous call are dropped first.
    */
   private void loadMap(String commonDir, String cityDir, boolean reload) {
      if(reload) {
         for(int modelId = 1; modelId <= this.cacheSize; ++modelId) {
            for(int k = 0; k < this.cacheKeys[modelId]; ++k) {
               this.scene.unloadMesh(this.cacheValues[modelId] + k);
            }
         }

         for(int group = 0; group <= this.groupCount; ++group) {
            for(int k = 0; k < this.objectCounts[group]; ++k) {
               this.scene.unloadMesh(this.groupStart[group] + k);
            }
         }
      }

      // 28 lines of 28 digits: line x holds gridA[x][0..27], the tile types along z.
      this.screen.openResource(cityDir + "/map.txt");
      for(int x = 0; x < this.mapSize; ++x) {
         String line = this.screen.readLine();
         for(int z = 0; z < this.mapSize; ++z) {
            this.gridA[x][z] = (byte)(line.charAt(z) - '0');
         }
      }

      this.screen.closeResource();
      // The sky takes the colour of the strip's top-left pixel, the ground (and fog) that of its
      // bottom-left pixel.
      this.screen.loadImageAt(10, cityDir + "/horizon.png");
      int[] pixel = new int[1];
      this.screen.images[10].getRGB(pixel, 0, 1, 0, 0, 1, 1);
      this.backTexLeftColor = pixel[0];
      this.screen.images[10].getRGB(pixel, 0, 1, 0, this.screen.imageHeight(10) - 1, 1, 1);
      this.backTexRightColor = pixel[0];
      // The fog is made here, before the meshes below are given it.
      this.updateLighting();
      // Pool sizes per model id: 1 straight road, 2 T junction, 3 crossing, 4 corner, 5 park,
      // 6 to 8 blocks. The pools fill slots 1 to 79, below the street objects at 80.
      this.cacheKeys[1] = 15;
      this.cacheKeys[2] = 4;
      this.cacheKeys[3] = 4;
      this.cacheKeys[4] = 3;
      this.cacheKeys[5] = 15;
      this.cacheKeys[6] = 13;
      this.cacheKeys[7] = 13;
      this.cacheKeys[8] = 12;
      int slot = 1;
      this.scene.blendMode = 68;

      for(int modelId = 1; modelId <= this.cacheSize; ++modelId) {
         this.cacheValues[modelId] = slot;
         // The first slot of a pool loads the model and its texture; the others copy it.
         for(int k = 0; k < this.cacheKeys[modelId]; ++k) {
            this.scene.loadMesh(slot, this.cacheValues[modelId], this.cacheValues[modelId], commonDir + "/tile" + modelId + ".m3g", cityDir + "/tile" + modelId + "_64X64.png", true, false, false, null, this.scene.fog);
            this.scene.world.addChild(this.scene.meshes[slot]);
            ++slot;
         }
      }

      // Hides the pool meshes and empties grid, gridC, gridD and mapA.
      this.clearTiles();
      this.loadStreetObjects(cityDir);
   }

   /**
    * Lets the player pick the language: helpPage 1 English, 2 Italiano.
    */
   private void selectLanguage() {
      this.cameraMode = 4;
      this.altTexts[1] = "";
      this.altTexts[2] = "";
      this.currentLevel = this.helpPage;
      this.helpPage = this.selectMenuItem(1, 58, 2);
   }

   /**
    * The one-time menu before the main menu: play with music or without. Only the first sets
    * autoResume, so the theme starts after it and resumes after a pause.
    */
   private void runMusicMenu() {
      this.altTexts[1] = "";
      this.altTexts[2] = "";
      this.currentLevel = 1;
      this.autoResume = this.selectMenuItem(1, 60, 2) == 1;
   }

   /**
    * Car choice before a race: row 1 steps through the unlocked models 1 to difficulty, row 2
    * starts. Car 0 is then built as that model at the current detail level, and the camera is
    * set to follow it.
    */
   private void runCarMenu() {
      int choice = 1;
      int model = this.count;
      if(model < 1 || model > this.difficulty) {
         model = 1;
      }

      while(choice != 2) {
         this.altTexts[1] = ": " + model;
         this.altTexts[2] = "";
         this.currentLevel = choice;
         choice = this.selectMenuItem(1, 72, 2);
         if(choice == 1) {
            ++model;
            if(model > this.difficulty) {
               model = 1;
            }
         }
      }

      // buildCar covers models from lastFinishSlot on with the tarp while hasSave is set; the
      // race cars are built without it.
      this.hasSave = false;
      // Cars 1 and 2 copy parts of car 0, so car 0 is built at the detail runGameLoop uses.
      this.difficulty2 = this.scene.detailLevel;
      this.setCurrentCar(model);
      this.cameraMode = 1;
   }

   /**
    * Options: graphics detail (1 high to 3 low), difficulty (1 easy to 3 hard) and sound, each
    * row stepping its value when chosen. Back saves the settings.
    */
   private void runOptionsMenu() {
      int choice = 1;
      // The volume the sound row restores, as in the pause menu: a muted volume falls back to 50.
      int volume = this.renderer.volume;
      if(volume <= 0) {
         volume = 50;
      }

      while(choice != 4) {
         this.altTexts[1] = ": " + this.labels2[65 + this.scene.detailLevel];
         this.altTexts[2] = ": " + this.labels2[68 + this.difficulty3];
         if(this.renderer.volume > 0) {
            this.altTexts[3] = ": " + this.labels2[56];
         } else {
            this.altTexts[3] = ": " + this.labels2[57];
         }

         this.altTexts[4] = "";
         this.currentLevel = choice;
         choice = this.selectMenuItem(1, 62, 4);
         if(choice == 1) {
            ++this.scene.detailLevel;
            if(this.scene.detailLevel > 3) {
               this.scene.detailLevel = 1;
            }
         }

         if(choice == 2) {
            ++this.difficulty3;
            if(this.difficulty3 > 3) {
               this.difficulty3 = 1;
            }
         }

         if(choice == 3) {
            this.toggleSound(volume);
         }
      }

      this.buildSettings();
   }

   /**
    * Sound on or off, from the pause menu and the options: restoreVolume is the volume that sound on restores.
    */
   private void toggleSound(int restoreVolume) {
      // Toggles sound with one addition. At restoreVolume = 50, volume 50 becomes 100,
      // which exceeds restoreVolume and mutes; volume 0 becomes 50 and plays.
      this.renderer.volume += restoreVolume;
      if (this.renderer.volume > restoreVolume) {
         this.renderer.volume = 0;
         this.renderer.stopSound(1);

         if (this.screen.width == 208) {
            this.renderer.releaseSound(1);
         }
      } else {
         if (this.screen.width == 208){
            this.renderer.loadSound(1, "/sound/theme.mid", 0);
         }
         this.renderer.playSound(1, this.renderer.volume, -1);
      }
   }

   /**
    * Rebuilds car 0 as the given model and records it in count.
    */
   private void setCurrentCar(int model) {
      this.count = model;
      this.removeCar(0);
      this.screen.loadPalette("/data/cars/car0" + model + "/pal_02.act", this.rawData);
      this.buildCar(0, "/data/cars/car0" + model, model);
   }

   /**
    * Loading screen between the steps of a level load: the plate, the level banner, the loading
    * label and a bar filled to step/total.
    */
   private void drawProgress(int step, int total) {
      int y = this.screen.halfHeight + (this.screen.halfHeight >> 1);
      int fullWidth = this.screen.width - 20;
      this.screen.bufferGraphics.setClip(0, 0, this.screen.width, this.screen.height);
      this.screen.bufferGraphics.setColor(0, 0, 0);
      this.screen.bufferGraphics.fillRect(0, 0, this.screen.width, this.screen.height);
      this.screen.drawImage(25, this.screen.halfWidth, this.screen.halfHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
      this.screen.drawText(this.banner, this.screen.halfWidth, y - (this.screen.lineHeight << 1) - 6, Graphics.TOP | Graphics.HCENTER);
      this.screen.drawText(this.labels2[74], this.screen.halfWidth, y - this.screen.lineHeight - 4, Graphics.TOP | Graphics.HCENTER);
      this.screen.bufferGraphics.setColor(this.colorHue, this.colorHue, 255);
      this.screen.bufferGraphics.drawRoundRect(8, y - 2, fullWidth + 3, this.screen.lineHeight + 3, 8, 8);
      this.screen.bufferGraphics.fillRect(10, y, fullWidth * step / total, this.screen.lineHeight);
      this.renderFrame();
   }
}
