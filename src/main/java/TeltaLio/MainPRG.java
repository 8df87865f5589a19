package TeltaLio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;
import unnamed.SceneRenderer;
import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.GraphicsService;
import unnamed.KeyHandler;

public class MainPRG extends MIDlet implements Runnable {
   /**
    * Colour table of 768 bytes that loadPalette fills from a car's palette file before buildCar
    * passes it to the chassis mesh load.
    */
   private byte[] palette;
   /**
    * Eleven slots hold ten shown entries plus one spill slot that enterHighScore shifts the last
    * entry into.
    */
   private String[] highScoreNames;
   private int[] highScores;
   private Display display;
   /**
    * Language text table, read from the lang file at startup and again after selectLanguage; code
    * reads fixed indexes such as 6, 10, 11 and 46 to 74.
    */
   private String[] texts;
   /**
    * Text appended to each menu row, indexed from 1 like the rows of selectMenuItem; callers set
    * the entries before each call.
    */
   private String[] menuItemSuffixes;
   /**
    * Horizontal slide of each menu row in pixels, also indexed from 1; selectMenuItem eases it
    * each frame.
    */
   private int[] menuItemOffsets;
   /**
    * Created once in initialize; run, startApp and renderFrame all dereference it, so initialize
    * must run before them.
    */
   private GameCanvas canvas;
   public GraphicsService screen;
   private SceneRenderer scene;
   public SoundPlayer sound;
   private KeyHandler keys;
   /**
    * Index of the car the camera, passengers and HUD follow; updateCamera and showCredits force it
    * to 0.
    */
   private int playerIndex;
   /**
    * Model chosen in runCarMenu or shown in the credits; showCredits sets it to -1 so its first
    * pass builds a car.
    */
   private int playerModel;
   /**
    * Working copy of scene.detailLevel (1 is the richest, 3 the plainest); most optional meshes
    * are gated by tests such as detailLevel < 2 or < 3.
    */
   private int detailLevel;
   /**
    * Number of updateSmoke calls since the last puff, checked by emitSmoke to space puffs out.
    */
   private int ticksSinceSmoke;
   private int level2;
   /**
    * Night and dim come from the level table in runGameLoop and choose light intensity, fog range
    * and headlight meshes.
    */
   private boolean night;
   private boolean dim;
   private boolean hasPending;
   private int cityIndex;
   /**
    * Toggles between 0 and 1 on every game-loop pass, so work gated on one phase runs every second
    * pass.
    */
   private int blinkPhase;
   private int frame;
   /**
    * The view cell and heading at the last full updateView pass; a new pass runs only when these
    * change enough or a redraw is forced.
    */
   private int lastViewTileX;
   private int lastViewTileZ;
   private int lastViewHeading;
   /**
    * Degrees cameraHeading may drift from lastViewHeading before updateView rebuilds the visible
    * tiles; setupCamera sets it to 7 + 2 * detailLevel.
    */
   private int angleTolerance;
   private int rowCount;
   /**
    * Camera yaw in degrees, fed to sine, cosine and the camera node rotation; it is allowed to
    * grow past 360.
    */
   private int cameraHeading;
   private int cameraX;
   private int cameraY;
   private int cameraZ;
   /**
    * Sine and cosine of cameraHeading, cached by updateCamera and read by updateView, the arrow
    * placement and the credits.
    */
   private float sinAngle;
   private float cosAngle;
   /**
    * Player gear from -1 (reverse) to 3; 0 brakes, and collisions step it back toward 0 or 1.
    */
   private int gear;
   /**
    * Ticks left before a held up or down key may change gear again.
    */
   private int gearRepeatDelay;
   /**
    * Bottom-right anchor of the gauge image; the gear window, needles and other HUD anchors are
    * offsets from these per-width values.
    */
   private int gaugeX;
   private int gaugeY;
   private boolean firstRun;
   /**
    * Target frame time passed to limitFrameRate; setupCamera sets it to 100 ms.
    */
   private int frameMillis;
   /**
    * Completed level count for this run; reset on the first run and incremented as each level
    * starts, it picks the level row and scales deliveries and time.
    */
   private int levelNumber;
   /**
    * Difficulty 1 to 3 from the options; larger values shrink the time granted per trip.
    */
   private int difficulty;
   private int itemCount2;
   /**
    * Whole seconds shown on the clock (timeLeft >> 3); shownSeconds remembers the value already
    * formatted into clockText.
    */
   private int secondsLeft;
   private int shownSeconds;
   private int moneyX;
   private int moneyY;
   private int distanceX;
   private int distanceY;
   /**
    * Direction in degrees from the player car to the current target, used to turn and offset the
    * arrow.
    */
   private int targetHeading;
   /**
    * Deliveries completed in the current level, compared with levelNumber / 4 + 1 to end it.
    */
   private int deliveries;
   /**
    * Distance from pickup to drop-off chosen at pickup, used for the time grant, the grading and
    * the score bonus.
    */
   private int tripDistance;
   /**
    * timeLeft copied at pickup; the drop-off grade compares the time spent since then with
    * tripDistance.
    */
   private int pickupTimeLeft;
   /**
    * Race clock in eighths of a shown second: the game loop removes 3 every 372 ms and endGame
    * runs when it reaches 0.
    */
   private int timeLeft;
   private int clockX;
   private int clockY;
   /**
    * Number of item slots scanned each update; the item arrays have 13 entries, so it must stay at
    * 12 or below.
    */
   private int itemCount;
   /**
    * Group of each item: 1 trees, 2 to 7 street object kinds, assigned in loadStreetObjects.
    */
   private int[] itemTypes;
   private int[] itemAngles;
   private int[] itemSpeeds;
   private int[] itemVerticalSpeeds;
   private int[] itemX;
   private int[] itemCellX;
   private int[] itemCellZ;
   private int[] itemHeights;
   private int[] itemZ;
   /**
    * 1 for trees, 0 for movable street objects; handleItemCollisions knocks kind 0 away and dents
    * the car on kind 1.
    */
   private int[] itemKinds;
   /**
    * 1 while the item's mesh is placed in the world and simulated; updateItemNodes clears it when
    * the item leaves the drawn tiles.
    */
   private int[] itemActive;
   /**
    * Highest group index; groups run from 0 to groupCount inclusive, so the group arrays need
    * groupCount + 1 entries.
    */
   private int groupCount;
   /**
    * Meshes loaded per group; loadMap uses these counts to unload the same slots on the next load.
    */
   private int[] objectCounts;
   /**
    * First scene slot of each group, starting at 80.
    */
   private int[] groupStart;
   /**
    * Passenger index 0 is the rider shown in a human-model player car, index 1 the customer; each
    * uses scene slot 100 + index.
    */
   private int passengerCount;
   private int[] passengerHeadings;
   private int[] passengerSpeeds;
   private int[] passengerJumpVel;
   private int[] passengerX;
   private int[] passengerHeight;
   private int[] passengerZ;
   /**
    * Current STATE_ value of each passenger, advanced by updatePassenger.
    */
   private int[] passengerState;
   /**
    * State to return to when a STATE_DODGING passenger is far enough from the car again.
    */
   private int[] passengerPrevState;
   private int[] passengerTargetX;
   private int[] passengerTargetZ;
   /**
    * Distance walked since the last animation frame change; also counts car travel for a seated
    * rider.
    */
   private int[] passengerStepDistance;
   /**
    * Animation frame 1 to 6 requested for each passenger; passengerShownFrame is the one already
    * uploaded.
    */
   private int[] passengerFrame;
   private int[] passengerShownFrame;
   /**
    * MODE_ value chosen by the state machine, deciding how updatePassenger moves the model and
    * which frame it shows.
    */
   private int[] passengerMode;
   /**
    * Modes describe how a passenger is animated; states are the steps of a pickup and drop-off.
    * Both are compared only by value.
    */
   private static int
           MODE_WALK = 1,
           MODE_FLY = 2,
           MODE_STAND = 3,
           MODE_TALK = 4,
           MODE_SIT = 5,
           STATE_WAITING = 0,
           STATE_BOARDING = 1,
           STATE_RIDING = 2,
           STATE_ALIGHTING = 3,
           STATE_RETURNING = 4,
           STATE_ARRIVED = 5,
           STATE_SEATED = 6,
           STATE_APPROACHING = 7,
           STATE_LEAVING = 8,
           STATE_DODGING = 9;
   /**
    * Cached vertex buffer and texture coordinate array of each passenger plane, written by
    * setPassengerFrame.
    */
   private VertexBuffer[] passengerVertexBuffers;
   private VertexArray[] passengerTexCoords;
   /**
    * Number of smoke puffs; puff i uses scene slot 120 + i.
    */
   private int smokeCount;
   /**
    * Last written slot of the smoke ring buffer.
    */
   private int smokeIndex;
   private int[] smokeAngles;
   private int[] smokeSpeeds;
   private int[] smokeX;
   private int[] smokeY;
   private int[] smokeZ;
   private boolean[] smokeActive;
   /**
    * Car arrays are sized carCount + 1, giving indexes 0 (player), 1 and 2; car i owns slots 150 +
    * 9 * i to 158 + 9 * i.
    */
   private int carCount;
   /**
    * Highest car model number; models 4 to carModelCount are used for the other cars.
    */
   private int carModelCount;
   /**
    * Root node of each car, holding position and heading; it contains the wheels, shadow group,
    * ground light and carGroups.
    */
   private Group[] bodyGroups;
   /**
    * Inner node with chassis, backlight and front light, tilted by bank and pitch and lifted by
    * the hop height.
    */
   private Group[] carGroups;
   /**
    * Group holding only the shadow plane.
    */
   private Group[] shadowGroups;
   /**
    * Undamaged chassis vertices in stored mesh units, three shorts per vertex, 680 shorts per car.
    */
   private short[][] carVertices;
   /**
    * Current chassis vertices including dents; this is what is uploaded to the mesh.
    */
   private short[][] carDentedVertices;
   /**
    * Vertex count read from the car's vertex file.
    */
   private int[] carVertexCounts;
   /**
    * World point the car steers toward, set by planMove.
    */
   private int[] carTargetX;
   /**
    * Accumulated damage 0 to 5; it lowers acceleration and feeds the slip in updateCarPhysics.
    */
   private int[] carDamage;
   /**
    * Set to 1 when a dent reaches far in z; a car with it set never shows its backlight.
    */
   private int[] carHitFlags;
   /**
    * Updates left before deformCar accepts another hit; updateCarPhysics counts it down.
    */
   private int[] carCooldown;
   /**
    * Ticks without throttle after a head-on hit; updateCar only accelerates an AI car once it is
    * below 0.
    */
   private int[] carStall;
   private int[] carTargetZ;
   /**
    * Squared distance from camera to car, used to choose what is updated and drawn.
    */
   private int[] carCameraDistanceSq;
   /**
    * Cell the car is heading into, set by planMove.
    */
   private int[] carTargetCellX;
   private int[] carTargetCellZ;
   private int[] carCellX;
   private int[] carCellZ;
   /**
    * Cell the car was in at the last planMove; a change triggers a new plan for AI cars.
    */
   private int[] prevCarCellX;
   private int[] prevCarCellZ;
   /**
    * Direction of travel in degrees, which lags carHeading; advancePosition moves along it.
    */
   private int[] aimAngle;
   /**
    * Direction the body faces, in degrees, turned by carTurnRate.
    */
   private int[] carHeading;
   /**
    * Heading change rate, added to carHeading at a quarter per update.
    */
   private int[] carTurnRate;
   /**
    * 1 while resolveCollision sees the car overlapping another.
    */
   private int[] carInContact;
   /**
    * Signed speed in world units per update; advancePosition moves the car by this amount.
    */
   private int[] speed;
   private float[] carScale;
   /**
    * Wheel roll angle in degrees, grown by speed and used to rotate the wheel meshes.
    */
   private int[] wheelSpin;
   private int[] carX;
   private int[] carY;
   /**
    * Vertical speed and height of a hop, started when a rear wheel climbs a kerb.
    */
   private int[] carHopSpeed;
   private int[] carHopHeight;
   private int[] carZ;
   /**
    * Chassis bounds in stored units, recomputed by resetCarVertices.
    */
   private int[] carMaxZ;
   private int[] carMinZ;
   private int[] carMaxY;
   private int[] carMinY;
   /**
    * Position before the last advancePosition, restored and pushed out by resolveCollision.
    */
   private int[] prevCarX;
   /**
    * Ground height under each wheel probe (front left, front right, rear right, rear left), from
    * computeCollisionMask.
    */
   private int[] wheelGround1;
   private int[] wheelGround2;
   private int[] prevCarZ;
   private int[] wheelGround3;
   /**
    * Braking strength; sets extra drag and decays by one per update.
    */
   private int[] carBraking;
   /**
    * Brightness of the rear light, faded by 4 per update.
    */
   private int[] carTailLight;
   /**
    * Roll in degrees, limited to ±8.
    */
   private int[] bank;
   /**
    * Pitch, limited to ±20; half of it tilts carGroups.
    */
   private int[] carPitch;
   /**
    * Road shape code from classifyTile of the car's cell.
    */
   private int[] carTileShape;
   /**
    * Tile type of the car's cell from tileAt.
    */
   private int[] carTileType;
   /**
    * Steering input, limited to ±25 in updateCarPhysics.
    */
   private int[] carSteering;
   /**
    * How slowly aimAngle follows carHeading; larger values give more drift.
    */
   private int[] carSmoothing;
   private int[] carModel;
   /**
    * Countdown that blinks the headlights after an AI car finds another ahead.
    */
   private int[] headlightFlash;
   private int[] wheelGround4;
   /**
    * Mean wheel ground height when at least three wheels touch; updateObject zeroes it before
    * probing.
    */
   private int[] averageHeight;
   private int[] averageDistance;
   /**
    * Sine and cosine of aimAngle, cached by advancePosition.
    */
   private float[] carSin;
   private float[] carCos;
   /**
    * Sine and cosine of the player heading, cached by updatePassenger.
    */
   private float[] carHeadingSin;
   private float[] carHeadingCos;
   /**
    * Number of cells at each map edge treated as outside the playable area; 0 here.
    */
   private int border;
   /**
    * Range of the random cell pick for pickups and drop-offs, offset by 2.
    */
   private int spawnCellRange;
   /**
    * Width and depth of the map in cells, each cell 1595 world units.
    */
   private int mapSize;
   /**
    * Number of tile model pools, with ids 1 to poolCount.
    */
   private int poolCount;
   /**
    * Slot count and first scene slot of each tile model pool.
    */
   private int[] poolSizes;
   private int[] poolStarts;
   /**
    * Thread that runs run(), started once from initialize.
    */
   private Thread worker;
   /**
    * Tile type of each map cell, read from the city's map file.
    */
   private byte[][] tileTypes;
   /**
    * Scene slot showing each cell, or 0 when the cell has no mesh.
    */
   private byte[][] tileMesh;
   /**
    * Pool slot index used by each cell.
    */
   private byte[][] tileSlot;
   /**
    * Model id used by each cell.
    */
   private byte[][] tileModel;
   /**
    * Per pool slot: 0 when free, otherwise the viewGeneration that last saw it.
    */
   private byte[][] slotStamp;
   /**
    * Cell each pool slot was placed on, used when slots are released.
    */
   private byte[][] slotTileX;
   private byte[][] slotTileZ;
   /**
    * True once renderFrame has taken the current pause, so its own repaint call does not open a
    * second menu.
    */
   private boolean pauseHandled;
   /**
    * Height the popup box has risen, grown by showPopup and reset by callers when a screen closes.
    */
   private int popupRise;
   /**
    * Highest car model the player may choose; it grows with levels and is saved in the settings.
    */
   private int unlockedModels;
   /**
    * First model counted as locked, set at startup from unlockedModels.
    */
   private int firstLockedModel;
   /**
    * When set, buildCar draws locked models with the cover texture.
    */
   private boolean coverLockedModels;
   /**
    * Language digit used in the text, help and about file names.
    */
   private int language;
   /**
    * Whether the theme is played; chosen once in runMusicMenu.
    */
   private boolean musicOn;
   private boolean firstMapLoad;
   /**
    * Menu passes without a key; past 100 the main menu shows the score table.
    */
   private int idleTicks;
   private boolean legacyDisplay;
   /**
    * Wrapped text lines of the screen being shown; cleared afterwards.
    */
   private String[] lines;
   /**
    * Index of the first text row drawn; negative values leave empty rows at the top.
    */
   private int topLine;
   private int columnX;
   /**
    * Pixel offset within the current row, so the text scrolls smoothly.
    */
   private int scrollPixels;
   /**
    * Number of rows that fit below the header.
    */
   private int visibleRows;
   /**
    * Pixel height above which scrolling text is not drawn.
    */
   private int headerHeight;
   /**
    * When set, the scrolling screens ignore up and down keys and hide the key hint.
    */
   private boolean autoScroll;
   /**
    * True while the pause menu loop runs.
    */
   private boolean pauseMenuOpen;
   private int pauseMenuRow;
   private boolean creditActive;
   /**
    * Whether the 3D menu background is rendered every frame or reused from altBuffer.
    */
   private boolean liveRender;
   private int lastRenderHeading;
   /**
    * Selected row of the current menu, 1 to count.
    */
   private int menuSelection;
   /**
    * Arrow bob offset, cycling 0 to 30 in steps of 5.
    */
   private int arrowBob;
   /**
    * Camera behaviour: 1 chase, 2 watch from a fixed spot, 3 top view, 4 orbit a map point, 5
    * orbit the car.
    */
   private int cameraMode;
   /**
    * Camera distance behind the car in chase mode.
    */
   private int cameraFollowDistance;
   private int arrowX;
   private int arrowZ;
   private int arrowY;
   /**
    * 1 while the arrow and disk are tinted red for a pending pickup, 0 while green.
    */
   private int arrowRed;
   /**
    * Blue outline shade of boxes, cycling 0 to 200 by 20 per pass.
    */
   private int outlineShade;
   private int score;
   /**
    * Distance ahead of the camera at which the arrow floats.
    */
   private int arrowDistance;
   private int targetZ;
   /**
    * Set by checkInsideBounds through its callers; updateObject and handleItemCollisions read and
    * clear it.
    */
   private boolean collided;
   private int prevSpeed;
   /**
    * Push vector from the last checkInsideBounds hit, moving the point to the nearest box edge.
    */
   private int deltaX;
   private int deltaZ;
   /**
    * Current target point: the pickup spot, then the drop-off.
    */
   private int targetX;
   /**
    * True between placePassenger choosing a pickup and the passenger boarding.
    */
   private boolean pickupPending;
   /**
    * Distance from the passenger, or from the car while riding, to the passenger's target.
    */
   private int passengerTargetDistance;
   /**
    * Distance to the target shown on the HUD, in world units divided by 64.
    */
   private int distance;
   private String banner;
   /**
    * Banner countdown; values above 100 keep the banner on screen, and it also sets how far it
    * slides.
    */
   private int bannerTimer;
   /**
    * Colours read from the horizon image, used for the sky, the ground and the fog.
    */
   private int skyColor;
   private int groundColor;
   /**
    * Screen row where the sky meets the ground.
    */
   private int horizonY;
   /**
    * Camera height set by setupCamera per detail level.
    */
   private int cameraHeight;
   /**
    * Fixed-width settings record in memory; defaultSettings is used when nothing is stored.
    */
   private String settingsText;
   private String defaultSettings;
   private int cameraPhase;
   private int cameraOffset;
   /**
    * Viewport size used for rendering and the camera aspect ratio.
    */
   private int screenWidth;
   private int screenHeight;
   /**
    * True while runGameLoop's race loop runs; the pause menu shows its extra rows only then.
    */
   private boolean inRace;
   /**
    * Time of the last clock step in milliseconds.
    */
   private long lastClockTick;
   /**
    * Set by endGame; the race loop ends once the banner has shrunk.
    */
   private boolean gameOver;
   /**
    * Set when enough deliveries are done; the loop ends like gameOver but the next level follows.
    */
   private boolean levelComplete;
   private int clockShakeX;
   private int clockShakeY;
   private String scoreText;
   private String clockText;
   /**
    * Gauge needle angle in radians and its cosine and sine, refreshed on every second pass.
    */
   private float needleAngle;
   private float needleCos;
   private float needleSin;
   /**
    * Camera cell, rounded to the nearest cell centre.
    */
   private int cameraCellX;
   private int cameraCellZ;
   /**
    * Centre of the window of cells updateView examines.
    */
   private int viewCenterX;
   private int viewCenterZ;
   /**
    * Generation stamp of the latest updateView pass, 2 to 100.
    */
   private int viewGeneration;
   /**
    * Forces the next updateView to run even if the camera has not moved.
    */
   private boolean dirty;
   private boolean firstLapFlag;
   /**
    * Time the intro fade began and whether it has begun.
    */
   private long startTime;
   private boolean fading;

   /**
    * Every screen of the game runs on this thread; the MIDlet callbacks only set flags and show
    * the canvas.
    */
   public void run() {
      this.canvas.setFullScreenMode(true);
      Thread.yield();

      // The GraphicsService is created only after full-screen mode has been requested eleven times
      // over about a second, so it reads the canvas after those requests.
      for(int n = 0; n < 10; ++n) {
         this.canvas.setFullScreenMode(true);
         Thread.yield();
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      // The screen object wraps the canvas and owns the back buffer; the key handler is attached
      // to the same canvas.
      this.screen = new GraphicsService(this.canvas);
      this.keys = new KeyHandler(this.canvas);
      // The buffer is cleared to black and shown once before any images load.
      this.screen.bufferGraphics.setClip(0, 0, this.screen.width, this.screen.height);
      this.screen.bufferGraphics.setColor(0, 0, 0);
      this.screen.bufferGraphics.fillRect(0, 0, this.screen.width, this.screen.height);
      this.renderFrame();
      // legacyDisplay is cleared only on screens narrower than 172 pixels.
      if(this.screen.width < 172) {
         this.legacyDisplay = false;
      }

      // Image slot 25 is the header plate drawn by the menus; narrow screens load the smaller
      // version.
      if(this.screen.width < 176) {
         this.screen.loadImageAt(25, "/data/acc/plate/T_64X64b.png");
      } else {
         this.screen.loadImageAt(25, "/data/acc/plate/T_64X64.png");
      }

      // The scene renderer draws into the same back buffer as the 2D code and is set as the
      // screen's overlay.
      this.canvas.input = this.keys;
      this.sound = new SoundPlayer();
      this.scene = new SceneRenderer(this.canvas, this.screen);
      this.scene.graphics = this.screen.bufferGraphics;
      this.screen.overlay = this.scene;
      this.scene.dispose();
      this.scene.initScene();
      if(this.screen.width < 176) {
         this.screen.loadFont(0, "/font/small.png");
      } else {
         this.screen.loadFont(0, "/font/large.png");
      }

      // Font slot 1 gets a bold system font of medium size. Slot 0 is then made current.
      this.screen.createFont(1, 0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.screen.selectFont(0);
      // Defaults are the layout of the widest screens; the branches below move the HUD for
      // narrower ones.
      this.distanceX = this.screen.width - 10;
      this.distanceY = 20;
      this.gaugeX = this.screen.width;
      this.gaugeY = this.screen.height;
      this.moneyX = 0;
      this.moneyY = 0;
      this.clockX = 0;
      this.clockY = this.screen.height;
      // HUD layout is picked by screen width in three tiers. Width 176 gives gaugeX 236, distanceX
      // 176 and distanceY 10. Width 240 gives gaugeX 248, distanceX 235 and distanceY 15. Width 320
      // keeps the defaults above: distanceX 310 and distanceY 20.
      if(this.gaugeX < 180) {
         this.gaugeX = this.screen.width + 60;
         this.gaugeY = this.screen.height;
         this.moneyX = -8;
         this.moneyY = -20;
         this.distanceX = this.screen.width;
         this.distanceY = 10;
         this.clockX = -10;
         this.clockY = this.screen.height + 8;
      } else if(this.gaugeX < 260) {
         this.gaugeX = this.screen.width + 8;
         this.gaugeY = this.screen.height + 8;
         this.moneyX = -4;
         this.moneyY = -4;
         this.distanceX = this.screen.width - 5;
         this.distanceY = 15;
      }

      // Image slots 20 to 28: gauges, money, clock, gear strip, disk and two arrows, all drawn by
      // the HUD.
      this.screen.loadImageAt(20, "/pics/gauges.png");
      this.screen.loadImageAt(21, "/pics/money.png");
      this.screen.loadImageAt(22, "/pics/clock.png");
      this.screen.loadImageAt(23, "/pics/gear.png");
      this.screen.loadImageAt(26, "/pics/disk.png");
      this.screen.loadImageAt(27, "/pics/arrow_dx.png");
      this.screen.loadImageAt(28, "/pics/arrow_sx.png");
      // texts holds up to 150 lines, read first from the default language file.
      this.texts = new String[150];
      // Menus use rows 1 to count, so both arrays of ten cover menus of up to nine rows.
      this.menuItemSuffixes = new String[10];
      this.menuItemOffsets = new int[10];
      // The last argument is the wrap width in every wrapText call; 3000 pixels is much wider than
      // any screen.
      this.screen.wrapText("/lang01.txt", -1, -1, this.texts, 0, 3000);
      int choice = 1;
      // Eight five-character fields come first: detail 1, difficulty 2, volume 50, unlocked models
      // 4 and four F flags at offsets 0 to 35.
      this.defaultSettings = "#1   #2   #50  #4   #F   #F   #F   #F   ";

      // Default high-score table: random initials with descending scores
      for(int n = 0; n < 10; ++n) {
         String initials;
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

         // Entries fall evenly from 21000 for the first to 3000 for the tenth.
         int points = 1000 + 20000 * (10 - n) / 10;
         String padded = "000000" + points;
         // Keeps the last six characters, so 3000 becomes "003000".
         padded = padded.substring(padded.length() - 6, padded.length());
         this.defaultSettings = this.defaultSettings + "#" + initials + "#" + padded;
      }

      System.out.println("DefaultSettings:" + this.defaultSettings);
      // Reads the stored record (or the defaults when none is stored) into the fields, then
      // rewrites and saves the record in normalised form.
      this.parseSettings();
      this.buildSettings();
      // The theme is loaded and started at volume 0, then stopped; it is only played later from
      // the music menu.
      this.sound.loadSound(1, "/sound/theme.mid", 0);
      this.sound.playSound(1, 0, -1);
      this.sound.stopSound(1);
      // parseSettings has just set scene.detailLevel, so the working copy follows the saved
      // option.
      this.detailLevel = this.scene.detailLevel;
      // firstLockedModel starts from the current unlockedModels, which is 4 after initialize().
      this.firstLockedModel = this.unlockedModels;
      this.playIntro();
      this.night = false;
      // firstMapLoad starts true, so this first load passes false. It is cleared right after the
      // call.
      this.loadMap("/data/city00", "/data/city0" + this.cityIndex, !this.firstMapLoad);
      this.firstMapLoad = false;
      this.selectLanguage();
      // The text table is reloaded in the language chosen above. The path assumes a single-digit
      // language: a value of 10 would give "/lang010.txt".
      this.screen.wrapText("/lang0" + this.language + ".txt", -1, -1, this.texts, 0, 3000);
      // runMusicMenu sets musicOn, which gates every later restart of the theme.
      this.runMusicMenu();
      // Music restarts only when the volume is above zero, the theme is not already playing, and
      // musicOn is set.
      if(this.sound.volume > 0 && !this.sound.isStarted(1) && this.musicOn) {
         this.sound.playSound(1, this.sound.volume, -1);
      }

      // Keys pressed during the setup menus are dropped before the main menu.
      this.keys.resetAll();

      // Item 5 of the main menu leaves the loop and ends the application.
      while(choice != 5) {
         // The menu backdrop orbits a fixed map point.
         this.cameraMode = 4;
         this.menuItemOffsets[1] = 0;
         this.menuItemOffsets[2] = 0;
         this.menuItemOffsets[3] = 0;
         this.menuItemOffsets[4] = 0;
         this.menuItemOffsets[5] = 0;
         this.menuItemOffsets[6] = 0;
         this.menuItemSuffixes[1] = "";
         this.menuItemSuffixes[2] = "";
         this.menuItemSuffixes[3] = "";
         this.menuItemSuffixes[4] = "";
         this.menuItemSuffixes[5] = "";
         this.menuItemSuffixes[6] = "";
         // The previous selection is passed on as menuSelection before the menu is shown again. On
         // the first pass it is 1.
         this.menuSelection = choice;
         this.dirty = true;
         // Offset 0 lets the main menu show the high-score table when idle; labels come from
         // texts[1] to texts[5].
         choice = this.selectMenuItem(0, 1, 5);
         if(choice == 1) {
            this.runCarMenu();

            // firstRun is set true before the first game-loop pass. runGameLoop repeats until
            // gameOver is set.
            for(this.firstRun = true; !this.gameOver; this.runGameLoop()) {
               ;
            }

            // gameOver is reset so the next race does not end at once.
            this.gameOver = false;
         }

         // The options menu writes the settings before it returns.
         if(choice == 2) {
            this.runOptionsMenu();
         }

         if(choice == 3) {
            // Help and about files share the language digit used for the text table.
            String path = "/help0" + this.language + ".txt";
            this.showText(path, 68);
         }

         if(choice == 4) {
            String path = "/about0" + this.language + ".txt";
            this.showCredits(path);
         }
      }

      // Reached only when the main menu returns 5.
      this.destroyApp(false);
   }

   /**
    * Every per-object array gets count + 1 slots. The item arrays hold 13, the group arrays 8, the
    * passenger and smoke arrays 4, and the car arrays 3.
    */
   public final void initialize() {
      // 768 bytes hold the colour table filled by loadPalette.
      this.palette = new byte[768];
      // Eleven slots leave room for the entry pushed off the table by enterHighScore.
      this.highScoreNames = new String[11];
      this.highScores = new int[11];
      this.playerIndex = 0;
      this.playerModel = 0;
      this.detailLevel = 0;
      this.ticksSinceSmoke = 0;
      this.level2 = 0;
      this.night = false;
      this.dim = false;
      this.hasPending = false;
      this.cityIndex = 0;
      this.blinkPhase = 0;
      this.frame = 0;
      this.lastViewTileX = 0;
      this.lastViewTileZ = 0;
      this.lastViewHeading = 0;
      this.angleTolerance = 0;
      this.rowCount = 0;
      this.cameraHeading = 0;
      this.cameraX = 0;
      // Start height of the camera before setupCamera and updateCamera take over.
      this.cameraY = 600;
      this.cameraZ = 0;
      this.sinAngle = 0.0F;
      this.cosAngle = 0.0F;
      this.gear = 0;
      this.gearRepeatDelay = 0;
      this.firstRun = true;
      this.difficulty = 2;
      // The item arrays get 13 slots; setupCamera later sets itemCount to 16 - 4 * detailLevel,
      // which is 12 at detail 1.
      this.itemCount = 12;
      this.itemTypes = new int[this.itemCount + 1];
      this.itemAngles = new int[this.itemCount + 1];
      this.itemSpeeds = new int[this.itemCount + 1];
      this.itemVerticalSpeeds = new int[this.itemCount + 1];
      this.itemX = new int[this.itemCount + 1];
      this.itemCellX = new int[this.itemCount + 1];
      this.itemCellZ = new int[this.itemCount + 1];
      this.itemHeights = new int[this.itemCount + 1];
      this.itemZ = new int[this.itemCount + 1];
      this.itemKinds = new int[this.itemCount + 1];
      this.itemActive = new int[this.itemCount + 1];
      // Groups 0 to 7: group 1 holds trees, 2 to 7 street object kinds, group 0 stays empty.
      this.groupCount = 7;
      this.objectCounts = new int[this.groupCount + 1];
      this.groupStart = new int[this.groupCount + 1];
      // Three passenger slots are reserved; slots 100 to 103 hold passengers, arrow and disk sit
      // at 105 and 106.
      this.passengerCount = 3;
      this.passengerHeadings = new int[this.passengerCount + 1];
      this.passengerSpeeds = new int[this.passengerCount + 1];
      this.passengerJumpVel = new int[this.passengerCount + 1];
      this.passengerX = new int[this.passengerCount + 1];
      this.passengerHeight = new int[this.passengerCount + 1];
      this.passengerZ = new int[this.passengerCount + 1];
      this.passengerState = new int[this.passengerCount + 1];
      this.passengerPrevState = new int[this.passengerCount + 1];
      this.passengerTargetX = new int[this.passengerCount + 1];
      this.passengerTargetZ = new int[this.passengerCount + 1];
      this.passengerStepDistance = new int[this.passengerCount + 1];
      this.passengerFrame = new int[this.passengerCount + 1];
      this.passengerShownFrame = new int[this.passengerCount + 1];
      this.passengerMode = new int[this.passengerCount + 1];
      this.passengerVertexBuffers = new VertexBuffer[this.passengerCount + 1];
      this.passengerTexCoords = new VertexArray[this.passengerCount + 1];
      // Three puffs use slots 120 to 122.
      this.smokeCount = 3;
      this.smokeIndex = 0;
      this.smokeAngles = new int[this.smokeCount + 1];
      this.smokeSpeeds = new int[this.smokeCount + 1];
      this.smokeX = new int[this.smokeCount + 1];
      this.smokeY = new int[this.smokeCount + 1];
      this.smokeZ = new int[this.smokeCount + 1];
      this.smokeActive = new boolean[this.smokeCount + 1];
      // With carCount 2 the car arrays hold cars 0, 1 and 2; runGameLoop uses all three.
      this.carCount = 2;
      this.carModelCount = 8;
      this.bodyGroups = new Group[this.carCount + 1];
      this.carGroups = new Group[this.carCount + 1];
      this.shadowGroups = new Group[this.carCount + 1];
      // 680 shorts per car hold up to 226 vertices of x, y and z.
      this.carVertices = new short[this.carCount + 1][680];
      this.carDentedVertices = new short[this.carCount + 1][680];
      this.carVertexCounts = new int[this.carCount + 1];
      this.carTargetX = new int[this.carCount + 1];
      this.carDamage = new int[this.carCount + 1];
      this.carHitFlags = new int[this.carCount + 1];
      this.carCooldown = new int[this.carCount + 1];
      this.carStall = new int[this.carCount + 1];
      this.carTargetZ = new int[this.carCount + 1];
      this.carCameraDistanceSq = new int[this.carCount + 1];
      this.carTargetCellX = new int[this.carCount + 1];
      this.carTargetCellZ = new int[this.carCount + 1];
      this.carCellX = new int[this.carCount + 1];
      this.carCellZ = new int[this.carCount + 1];
      this.prevCarCellX = new int[this.carCount + 1];
      this.prevCarCellZ = new int[this.carCount + 1];
      this.aimAngle = new int[this.carCount + 1];
      this.carHeading = new int[this.carCount + 1];
      this.carTurnRate = new int[this.carCount + 1];
      this.carInContact = new int[this.carCount + 1];
      this.speed = new int[this.carCount + 1];
      this.carScale = new float[this.carCount + 1];
      this.wheelSpin = new int[this.carCount + 1];
      this.carX = new int[this.carCount + 1];
      this.carY = new int[this.carCount + 1];
      this.carHopSpeed = new int[this.carCount + 1];
      this.carHopHeight = new int[this.carCount + 1];
      this.carZ = new int[this.carCount + 1];
      this.carMaxZ = new int[this.carCount + 1];
      this.carMinZ = new int[this.carCount + 1];
      this.carMaxY = new int[this.carCount + 1];
      this.carMinY = new int[this.carCount + 1];
      this.prevCarX = new int[this.carCount + 1];
      this.wheelGround1 = new int[this.carCount + 1];
      this.wheelGround2 = new int[this.carCount + 1];
      this.prevCarZ = new int[this.carCount + 1];
      this.wheelGround3 = new int[this.carCount + 1];
      this.carBraking = new int[this.carCount + 1];
      this.carTailLight = new int[this.carCount + 1];
      this.bank = new int[this.carCount + 1];
      this.carPitch = new int[this.carCount + 1];
      this.carTileShape = new int[this.carCount + 1];
      this.carTileType = new int[this.carCount + 1];
      this.carSteering = new int[this.carCount + 1];
      this.carSmoothing = new int[this.carCount + 1];
      this.carModel = new int[this.carCount + 1];
      this.headlightFlash = new int[this.carCount + 1];
      this.wheelGround4 = new int[this.carCount + 1];
      this.averageHeight = new int[this.carCount + 1];
      this.averageDistance = new int[this.carCount + 1];
      this.carSin = new float[this.carCount + 1];
      this.carCos = new float[this.carCount + 1];
      this.carHeadingSin = new float[this.carCount + 1];
      this.carHeadingCos = new float[this.carCount + 1];
      this.border = 0;
      // Random cells for pickups and drop-offs are picked from 2 to 21 on each axis.
      this.spawnCellRange = 20;
      this.mapSize = 28;
      // Pool ids 1 to 8 match the tile model files tile1 to tile8.
      this.poolCount = 8;
      this.poolSizes = new int[this.poolCount + 1];
      this.poolStarts = new int[this.poolCount + 1];
      // The thread is created on every call but started only on the first, when the canvas is
      // still null.
      this.worker = new Thread(this);
      this.tileTypes = new byte[this.mapSize][this.mapSize];
      this.tileMesh = new byte[this.mapSize][this.mapSize];
      this.tileSlot = new byte[this.mapSize][this.mapSize];
      this.tileModel = new byte[this.mapSize][this.mapSize];
      // Ten rows cover pool ids up to 8, fifteen columns the largest pool size.
      this.slotStamp = new byte[10][15];
      this.slotTileX = new byte[10][15];
      this.slotTileZ = new byte[10][15];
      this.pauseHandled = false;
      this.popupRise = 0;
      // Models 1 to 4 start unlocked.
      this.unlockedModels = 4;
      this.firstLockedModel = 4;
      this.coverLockedModels = false;
      this.language = 1;
      this.musicOn = false;
      this.firstMapLoad = true;
      this.idleTicks = 0;
      this.legacyDisplay = true;
      this.autoScroll = false;
      this.pauseMenuOpen = false;
      this.pauseMenuRow = 0;
      this.creditActive = false;
      this.liveRender = true;
      // -100 makes the first cached render in drawFrame run, since the heading gap is far above 10
      // - fps.
      this.lastRenderHeading = -100;
      this.menuSelection = 1;
      this.arrowBob = 0;
      this.cameraMode = 1;
      this.cameraFollowDistance = 650;
      this.arrowX = 0;
      this.arrowZ = 0;
      this.arrowY = 0;
      this.arrowRed = 0;
      this.outlineShade = 0;
      this.score = 0;
      // Arrow distance in front of the camera.
      this.arrowDistance = 683;
      this.collided = false;
      this.prevSpeed = 0;
      this.deltaX = 0;
      this.deltaZ = 0;
      this.targetX = 0;
      this.pickupPending = false;
      this.passengerTargetDistance = 0;
      this.distance = 0;
      this.banner = "";
      this.bannerTimer = 0;
      this.skyColor = 0;
      this.groundColor = 0;
      this.horizonY = 0;
      this.cameraHeight = 0;
      this.settingsText = "";
      this.defaultSettings = "";
      this.cameraPhase = 0;
      this.cameraOffset = 0;
      this.screenWidth = 0;
      this.screenHeight = 0;
      this.inRace = false;
      this.lastClockTick = 0L;
      this.gameOver = false;
      this.levelComplete = false;
      this.clockShakeX = 0;
      this.clockShakeY = 0;
      // Six-digit score with a dollar sign until formatScore rewrites it.
      this.scoreText = "000000$";
      this.clockText = "00";
      this.needleAngle = 0.0F;
      this.needleCos = 0.0F;
      this.needleSin = 0.0F;
      this.viewGeneration = 0;
      this.dirty = false;
      this.startTime = 0L;
      this.fading = false;
      System.out.println("abc");
      // Only the first call creates the canvas and display and starts the worker; later calls only
      // reset fields.
      if(this.canvas == null) {
         this.canvas = new GameCanvas(this);
         this.display = Display.getDisplay(this);
         this.worker.start();
      }

   }

   public void startApp() {
      // Depends on initialize having created the canvas and display.
      this.canvas.setFullScreenMode(true);
      this.display.setCurrent(this.canvas);
   }

   /**
    * The theme is stopped only if it is playing. pauseHandled is cleared and the canvas is flagged
    * as paused.
    */
   public void pauseApp() {
      if(this.sound.isStarted(1)) {
         this.sound.stopSound(1);
      }

      this.canvas.paused = true;
      this.pauseHandled = false;
   }

   public void destroyApp(boolean unconditional) {
      // The theme is stopped and released before the wrapper terminates the MIDlet.
      this.sound.stopSound(1);
      this.sound.releaseSound(1);
      WRAPPER.terminate(this);
   }

	// Shows the pause menu while the canvas is paused, then repaints the screen.
	private void renderFrame() {
		// Opens the menu at most once per pause request; a repaint from inside the menu finds
		// pauseHandled set and skips this block.
		if (this.canvas.paused && !pauseHandled) {
			pauseHandled = true;
			if (!this.pauseMenuOpen) {
				int savedVolume;
				// savedVolume is the volume the sound row restores; a muted or unset volume falls
				// back to 50.
				if ((savedVolume = this.sound.volume) <= 0) {
					savedVolume = 50;
				}
				// Keys held when the pause came are dropped and the frame timer restarts so the
				// menu loop starts on schedule.
				this.keys.resetAll();
				this.screen.resetFrameTimer();
				
				if (this.sound.isCurrentPlaying()) {
					this.sound.stopSound(1);
          
					// On 208-pixel-wide screens the theme is released whenever it stops, so every
					// restart there calls loadSound first.
					if (this.screen.width == 208) {
						this.sound.releaseSound(1);
					}
				}
				// Marks the menu open so a nested renderFrame does not try to open it again.
				this.pauseMenuOpen = true;
				// pauseMenuRow is the highlighted row: 1 to 4 in the full menu, or 0 when only the
				// title shows, which draws no highlight.
				if (this.inRace) {
					this.pauseMenuRow = 1;
				}else{
          this.pauseMenuRow = 0;
        }
				boolean leaveMenu = false;
        
				// Each pass draws the menu on scheduled frames, then reads keys and moves or acts
				// on the highlight.
				while (!leaveMenu) {
					int highlightOffset = this.pauseMenuRow * this.screen.lineHeight;
					int rowY;
					// Drawing only happens on frames the screen marks as on schedule; keys are
					// read on every pass.
					if (this.screen.onSchedule) {
						this.screen.bufferGraphics.setColor(0);
						this.screen.bufferGraphics.fillRect(0, 0, this.screen.width, this.screen.height);
						if (this.screen.images[25] != null) {
							this.screen.drawImage(25, this.screen.halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
						}
						this.screen.pushClip();
						// Rows are placed from just above the bottom of the header plate.
						rowY = this.screen.imageHeight(25) - 5;
						this.screen.bufferGraphics.setColor(0);
						// The highlight box is drawn only in a running race, so outside a race
						// only the title shows.
						if ((this.pauseMenuRow > 0) && !this.gameOver && this.inRace) {
							this.screen.bufferGraphics.fillRoundRect(5, rowY + this.screen.lineHeight + 5 + highlightOffset, this.screen.width - 9, this.screen.lineHeight, 8, 8);
							this.screen.bufferGraphics.setColor(this.outlineShade,this.outlineShade,255);
							this.screen.bufferGraphics.drawRoundRect(5, rowY + this.screen.lineHeight + 5 + highlightOffset, this.screen.width - 9, this.screen.lineHeight, 8, 8);
						}
						if (this.texts[10] != null) {
							this.screen.drawText(this.texts[10], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
						} else {
							this.screen.drawText("PAUSE", this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
						}
						// Larger screens put half a line of extra space under the title.
						if (this.screen.width >= 176){
							rowY += this.screen.lineHeight >> 1;
              
						}
						// In a race four rows follow: resume (texts[6]), sound on or off, help
						// (texts[3]) and end game (texts[5]), matching pauseMenuRow 1 to 4.
						if (this.inRace) {
							rowY += this.screen.lineHeight;
              
							if (this.screen.width < 176){
								rowY += this.screen.lineHeight;
              }
              this.screen.drawText(this.texts[6], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
							rowY += this.screen.lineHeight;
							String soundState;
							if (this.sound.volume > 0) {
								soundState = ": " + this.texts[56];
							} else {
								soundState = ": " + this.texts[57];
							}
							String soundRow = this.texts[8] + soundState;
							this.screen.drawText(soundRow, this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
							rowY += this.screen.lineHeight;
							this.screen.drawText(this.texts[3], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
							rowY += this.screen.lineHeight;
							this.screen.drawText(this.texts[5], this.screen.halfWidth, rowY + this.screen.lineHeight, Graphics.TOP | Graphics.HCENTER);
						}
						// The outline shade climbs by 20 and wraps past 200, which makes the box
						// outline pulse.
						this.outlineShade += 20;
						if (this.outlineShade > 200){
							this.outlineShade -= 200;
            }
						this.screen.popClip();
						
						// pauseHandled is true here, so this call only repaints the frame drawn
						// above.
						renderFrame();
					}
					// Star or a held soft key closes the menu, and the keys are cleared so the
					// race loop does not pause again at once.
					if ((this.keys.getKeyState(Canvas.KEY_STAR) | this.keys.isSoftHeld())) {
						this.keys.releaseSoftKeys();
						this.keys.setKeyState(Canvas.KEY_NUM5, false);
						this.keys.setKeyState(Canvas.KEY_STAR, false);
						
						leaveMenu = true;
					}
					// Fire or 5 acts on the highlighted row; outside a race it just closes the
					// menu.
					if (this.keys.handleKey(5,true) || this.keys.getKeyState(Canvas.KEY_NUM5)) {
						this.keys.setKeyState(Canvas.KEY_NUM5, false);
						if (!this.inRace) {
							leaveMenu = true;
						} else if (this.pauseMenuRow == 1) {
							this.keys.setKeyState(Canvas.KEY_STAR, false);
							leaveMenu = true;
						} else if ((this.pauseMenuRow == 2) && !this.gameOver && this.inRace) {
							this.keys.setKeyState(Canvas.KEY_NUM1, false);
							this.toggleSound(savedVolume);
						} else if ((this.pauseMenuRow == 3) && !this.gameOver && this.inRace) {
							showText("/help0" + this.language + ".txt",68);
						} else if (this.pauseMenuRow == 4) {
							leaveMenu = true;
              
              endGame();
							
							this.inRace = false;
						}
					}
					// Down and up move the highlight within rows 1 to 4, and only while racing.
					if ((this.keys.handleKey(4, true) | this.keys.getKeyState(Canvas.KEY_NUM8)) && !this.gameOver && this.inRace) {
						if (this.pauseMenuRow < 4) {
							this.pauseMenuRow += 1;
						}
					} else if ((this.keys.handleKey(3, true) | this.keys.getKeyState(Canvas.KEY_NUM2)) && !this.gameOver && this.inRace && this.pauseMenuRow > 1) {
						this.pauseMenuRow -= 1;
					}
					// Throttles the menu loop to frameMillis instead of spinning.
					this.screen.limitFrameRate(this.frameMillis);
				}
				// Music resumes only if musicOn is set, volume is above 0 and channel 1 is not
				// already started.
				if ((!this.sound.isStarted(1)) && this.musicOn && (this.sound.volume > 0)) {
					if (this.screen.width == 208){
						this.sound.loadSound(1, "/sound/theme.mid", 0);
          }
					this.sound.playSound(1, this.sound.volume, -1);
				}
				// Cleared before returning so the next pause can open the menu.
				this.pauseMenuOpen = false;
			}
			// Cleared so the next pause opens the menu again. If pauseMenuOpen was already set, the
			// menu is skipped and only these flags reset.
			this.pauseHandled = false;
			this.canvas.paused = false;
		}
		// The whole canvas is repainted and serviceRepaints waits for that paint before the thread
		// yields.
		this.canvas.repaint(0, 0, this.canvas.midlet.screen.width, this.canvas.midlet.screen.height);
		this.canvas.serviceRepaints();
		Thread.yield();
	}

  // Draws a rising text box at the left (-1), right (1) or centre (0) of the screen bottom.
  private void showPopup(String text, int side) {
		// The single & evaluates both tests; drawing happens only on scheduled frames and while
		// the popup is still rising.
		if ((this.screen.onSchedule) & (this.popupRise < 180)) {
			// popupRise grows by 6 per drawn frame. At 180 (30 frames) the popup stops drawing
			// until popupRise is lowered.
			this.popupRise += 6;
      
			int textWidth = this.screen.stringWidth(text);
			int lineHeight = this.screen.lineHeight;
			// The popup rises with popupRise but never more than one line height above its rest
			// position.
			int rise = this.popupRise;
			if (rise >= lineHeight){
				rise = lineHeight;
      }
			// On narrow screens the text is raised two pixels inside its box.
			int narrowScreen = 0;
			if (this.screen.width < 176) {
				narrowScreen = 1;
      }
			// For screen height 208 and line height 16 the shift term is 0, so baseY is 224 and
			// the box top is 224 - 21 - rise.
			int baseY = this.screen.height - (GraphicsService.sign(rise) * lineHeight >> 6) + lineHeight;
			// Side -1 anchors the box at x = 1, side 1 against the right edge, side 0 centred on
			// the screen.
			if (side == -1) {
				this.screen.bufferGraphics.setColor(0);
				this.screen.bufferGraphics.fillRoundRect(1, baseY - lineHeight - 5 - rise, textWidth + 9,
						lineHeight + 6, 8, 8);
				this.screen.bufferGraphics.setColor(this.outlineShade,this.outlineShade,255);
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
				this.screen.bufferGraphics.setColor(this.outlineShade,this.outlineShade,255);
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
				this.screen.bufferGraphics.setColor(this.outlineShade,this.outlineShade,255);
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
		// Bounds start from ±1000 so the first vertex replaces both ends of each range.
		carMinZ[car] = 1000;
		carMaxZ[car] = -1000;
		carMinY[car] = 1000;
		carMaxY[car] = -1000;
		for (int vertex = 0; vertex < carVertexCounts[car]; vertex++) {
			// Copies from the undamaged carVertices, discarding every dent in carDentedVertices.
			carDentedVertices[car][offset] = carVertices[car][offset];
			carDentedVertices[car][offset + 1] = carVertices[car][offset + 1];
			carDentedVertices[car][offset + 2] = carVertices[car][offset + 2];
			if (carMaxY[car] < carVertices[car][offset + 1]) {
				carMaxY[car] = carVertices[car][offset + 1];
			}
			if (carMinY[car] > carVertices[car][offset + 1]) {
				carMinY[car] = carVertices[car][offset + 1];
			}
			if (carMaxZ[car] < carVertices[car][offset + 2]) {
				carMaxZ[car] = carVertices[car][offset + 2];
			}
			if (carMinZ[car] > carVertices[car][offset + 2]) {
				carMinZ[car] = carVertices[car][offset + 2];
			}
			offset += 3;
		}
		// Damage and the hit flag are cleared along with the dents.
		carDamage[car] = 0;
		carHitFlags[car] = 0;
		// Slot 150 + 9 * car is the chassis mesh loaded by buildCar.
		VertexBuffer vertexBuffer = scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		// Uploads the mesh's full vertexCount, so carDentedVertices must hold at least 3 *
		// vertexCount shorts even when carVertexCounts is smaller.
		vertexBuffer.getPositions(new float[4]).set(0, vertexCount, carDentedVertices[car]);
	}

	// Reads the car's vertex list and converts it into the mesh's position scale and bias.
	private void loadCarVertices(int car, String path) {
		// Each line of the vertex file carries x, y and z in tab-separated fields 1 to 3;
		// parseIntSafe handles the conversion.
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
		// Counts one vertex fewer than the lines read: 101 lines give offset = 303 and a count of
		// 100.
		carVertexCounts[car] = (offset - 3) / 3;
		System.out.println("CarVertexCount[nCar]:" + carVertexCounts[car]);
		this.screen.closeResource();
		VertexBuffer vertexBuffer = this.scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		float[] scaleBias = new float[4];
		// getPositions fills scaleBias with the position scale in [0] and the x, y and z bias in
		// [1] to [3].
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
		// Must run after the conversion so carDentedVertices and the bounds are in stored units.
		resetCarVertices(car);
	}

	// Dents the car mesh around the hit point.
	private void deformCar(int car, int x, int z, int radius, int force) {
		// Hits are ignored while carCooldown is above 0; each accepted hit sets it to 10.
		if (carCooldown[car] > 0) {
			return;
		}
		carCooldown[car] = 10;
		// Force is capped at 10, so one hit adds at most 3 to carDamage, and carDamage itself is
		// capped at 5.
		if (force > 10) {
			force = 10;
		}
		carDamage[car] += force / 3;
		if (carDamage[car] > 5) {
			carDamage[car] = 5;
		}
		VertexBuffer vertexBuffer = scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		float[] scaleBias = new float[4];
		VertexArray positions = vertexBuffer.getPositions(scaleBias);
		// Rotates the hit point into the car's frame with carSin and carCos, then converts it to
		// stored mesh units.
		int hitX = (int) (x * carCos[car] + z * carSin[car]);
		int hitZ = (int) (x * carSin[car] - z * carCos[car] + scaleBias[3]);
		int storedHitX = (int) ((hitX - scaleBias[1]) / (scaleBias[0] + 0.0001));
		int storedHitZ = (int) ((hitZ - scaleBias[3]) / (scaleBias[0] + 0.0001));
		// Radius and vertex offsets are both shifted right by 7, so the squared distance test
		// works in steps of 128 stored units and stays within int range.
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
				// Side vertices within 8 * dentDepth in z move toward zero in x by dentDepth / 2.
				// All others move toward zero in z by dentDepth.
				if (GraphicsService.abs(vx) + storedBiasZ > GraphicsService.abs(vz) && GraphicsService.abs(vz) < dentDepth << 3) {
					carDentedVertices[car][offset] = (short) ((GraphicsService.abs(vx) - (dentDepth >> 1)) * GraphicsService.sign(vx));
				} else {
					carDentedVertices[car][offset + 2] = (short) ((GraphicsService.abs(vz) - dentDepth) * GraphicsService.sign(vz));
				}
				// The 20000 threshold for carHitFlags is in stored units, not world units.
				if (vz > 20000) {
					carHitFlags[car] = 1;
				}
				short vy = carVertices[car][offset + 1];
				carDentedVertices[car][offset + 1] = (short) (vy + verticalOffset);
			}
			offset += 3;
		}
		// Uploads the whole dented array for the mesh's vertex count.
		positions.set(0, vertexCount, carDentedVertices[car]);
	}

	/**
	 * Uses the given slot itself at layer 10 and triples the size. Perspective correction is on
	 * only below detail level 2.
	 */
	private void loadOverlayPlane(int slot, String path, int mode) {
		scene.blendMode = mode;
		scene.loadMesh(slot, 0, 0, "/data/acc/arrow/plane.m3g", path + "/T_64X64.png", true,
				true, false, null, null);
		// Perspective correction only at detail 0 or 1.
		scene.pModes[slot].setPerspectiveCorrectionEnable(detailLevel < 2);
		scene.world.addChild(scene.meshes[slot]);
		scene.meshes[slot].setRenderingEnable(true);
		scene.meshes[slot].setScale(3.0F, 3.0F, 3.0F);
		// Layer 10 sorts the plane with the chassis layer.
		scene.appearances[slot].setLayer(10);
	}

	// Loads the planes from slot 120 on; the first one is the model the others share.
	private void loadPlanes(String path) {
		scene.blendMode = CompositingMode.ALPHA_ADD;
		// One plane per smoke puff, slots 120 to 119 + smokeCount.
		for (int i = 0; i < smokeCount; i++) {
			int slot;
			if ((slot = i + 120) == 120) {
				scene.loadMesh(120, 0, 0, "/data/acc/arrow/plane.m3g",
						path + "/T_64X64.png", true, false, false, null, null);
			} else {
				scene.loadMesh(slot, 120, 120, "/data/acc/arrow/plane.m3g",
						path + "/T_64X64.png", true, false, false, null, null);
			}
			// Layer 15 sorts the smoke with the backlight layer.
			scene.appearances[slot].setLayer(15);
			scene.pModes[slot].setPerspectiveCorrectionEnable(false);
			scene.world.addChild(scene.meshes[slot]);
			scene.meshes[slot].setRenderingEnable(true);
		}
		// Only the material of slot 120 is tinted here.
		setSpriteColor(120, 250, 250, 250);
	}

	// Replaces the arrow plane in slot index + 100.
	private void loadPassengerSprite(int index, String path) {
		scene.blendMode = CompositingMode.REPLACE;
		int slot = index + 100;
		// Any earlier plane in the slot is detached and dropped so that only one mesh is in the
		// world per slot.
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
		// The vertex buffer and texture coordinates are cached so frame changes only rewrite four
		// texture coordinate pairs.
		passengerVertexBuffers[index] = scene.meshes[slot].getVertexBuffer();
		passengerTexCoords[index] = passengerVertexBuffers[index].getTexCoords(0, null);
		// Frame 1 with a shown frame of -1 makes setPassengerFrame upload at once; step distance
		// 1000 makes the next walking step advance the frame.
		passengerFrame[index] = 1;
		passengerShownFrame[index] = -1;
		passengerStepDistance[index] = 1000;
		setPassengerFrame(index, passengerFrame[index]);
	}

	// Picks the arrow's texture region and scale for the given frame (1 to 6).
	private void setPassengerFrame(int index, int frame) {
		// Compares the stored passengerFrame[index], not the argument. loadPassengerSprite sets
		// passengerShownFrame to -1 to force the first upload.
		if (passengerShownFrame[index] == passengerFrame[index]) {
			return;
		}
		// Texture coordinates run 0 to 64 and the scale of 1/64 (0.015625) maps them onto the
		// texture: frames 1 and 2 use the left half at full height, 3 and 4 the upper right
		// quarter, 5 and 6 the right half at full height.
		short[] texCoords = new short[12];
		int slot = index + 100;
		passengerShownFrame[index] = passengerFrame[index];
		// Odd frames and even frames show the same region mirrored left to right; frames 3 and 4
		// are also drawn shorter (0.35 in z instead of 0.65).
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
		// Frame values outside 1 to 6 leave all coordinates at 0.
		passengerTexCoords[index].set(0, 4, texCoords);
		passengerVertexBuffers[index].setTexCoords(0, passengerTexCoords[index], 0.015625F, null);
	}

	// Loads trees and three randomly chosen kinds of street objects from slot 80 on.
	private void loadStreetObjects(String path) {
		// Trees get 5 - detailLevel copies and each of the three chosen kinds 4 - detailLevel, so
		// richer detail loads more meshes.
		String meshPath = "";
		String texturePath = "";
		objectCounts[1] = 5 - detailLevel;
		objectCounts[2] = 0;
		objectCounts[3] = 0;
		objectCounts[4] = 0;
		objectCounts[5] = 0;
		objectCounts[6] = 0;
		objectCounts[7] = 0;
		// Three different street object kinds are drawn from randomInt(6) + 2, repeating the draw
		// while one matches an earlier pick.
		int firstType = this.screen.randomInt(6) + 2;
		int secondType;
		for (secondType = this.screen.randomInt(6) + 2; firstType == secondType; secondType = this.screen.randomInt(6) + 2) {}
		int thirdType;
		for (thirdType = this.screen.randomInt(6) + 2; firstType == thirdType || secondType == thirdType; thirdType = this.screen.randomInt(6) + 2) {}
		objectCounts[firstType] = 4 - detailLevel;
		objectCounts[secondType] = 4 - detailLevel;
		objectCounts[thirdType] = 4 - detailLevel;
		// itemIndex runs across all groups, so item i always lives in scene slot 80 + i.
		int itemIndex = 0;
		for (int group = 0; group <= groupCount; group++) {
			// Slots are contiguous from 80. With objectCounts[0] at 0 and detailLevel 1, 4 trees
			// and 3 x 3 objects fill slots 80 to 92.
			groupStart[group] = itemIndex + 80;
			for (int copy = 0; copy < objectCounts[group]; copy++) {
				int slot = groupStart[group] + copy;
				itemTypes[itemIndex] = group;
				itemKinds[itemIndex] = 0;
				float widthScale = 1.0F;
				float heightScale = 1.0F;
				if (itemTypes[itemIndex] == 1) {
					meshPath = "/data/city00/tree1.m3g";
					texturePath = path + "/tree1_32X32.png";
					// Tree size alternates by itemIndex parity: even is 3 wide and 1 tall, odd is 4
					// wide and 2 tall.
					heightScale = GraphicsService.positiveMod(itemIndex, 2) + 1;
					widthScale = GraphicsService.positiveMod(itemIndex, 2) + 3;
					itemKinds[itemIndex] = 1;
				}
				if (itemTypes[itemIndex] == 2) {
					meshPath = "/data/acc/street_objects/bidon.m3g";
					texturePath = "/data/acc/street_objects/bidon_16X16.png";
				}
				if (itemTypes[itemIndex] == 3) {
					meshPath = "/data/acc/street_objects/mailbox.m3g";
					texturePath = "/data/acc/street_objects/mailbox_16X16.png";
				}
				if (itemTypes[itemIndex] == 4) {
					meshPath = "/data/acc/street_objects/panchina.m3g";
					texturePath = "/data/acc/street_objects/panchina_16X16.png";
				}
				if (itemTypes[itemIndex] == 5) {
					meshPath = "/data/acc/street_objects/telephonebox.m3g";
					texturePath = "/data/acc/street_objects/telephone_16X16.png";
				}
				if (itemTypes[itemIndex] == 6) {
					meshPath = "/data/acc/street_objects/woodbox.m3g";
					texturePath = "/data/acc/street_objects/woodbox_16X16.png";
				}
				if (itemTypes[itemIndex] == 7) {
					meshPath = "/data/acc/street_objects/idrante.m3g";
					texturePath = "/data/acc/street_objects/idrante_16X16.png";
				}
				scene.blendMode = CompositingMode.REPLACE;
				if (copy == 0) {
					scene.loadMesh(slot, groupStart[group], groupStart[group], meshPath, texturePath, true, false, false, null, scene.fog);
				} else {
					scene.loadMesh(slot, groupStart[group], groupStart[group], meshPath, texturePath, true, false, false, null, scene.fog);
				}
				// Trees are scaled by widthScale on x and z and heightScale on y; street objects
				// keep 1.
				scene.meshes[slot].setScale(widthScale, heightScale, widthScale);
				scene.meshes[slot].setTranslation(0.0F, 0.0F, 0.0F);
				scene.pModes[slot].setPerspectiveCorrectionEnable(false);
				if (scene.meshes[slot] != null) {
					// Objects start hidden, with itemHeights at 40.
					scene.meshes[slot].setRenderingEnable(false);
				}
				// Layer 12 sorts the objects with the wheels.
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
        // A placed car starts at a third of the player's current speed.
        speed[carIndex] = speed[playerIndex] / 3;
        carTurnRate[carIndex] = 0;
        carCellX[carIndex] = startX;
        carCellZ[carIndex] = startY;
        // Tile type and road shape of the start cell decide the allowed start headings below.
        carTileType[carIndex] = tileAt(carCellX[carIndex], carCellZ[carIndex]);
        carTileShape[carIndex] = classifyTile(carCellX[carIndex], carCellZ[carIndex]);
        // Each tile class allows only certain headings. Classes 1, 3 and 5 pick 0 or 180 degrees,
        // 2, 4 and 6 pick 90 or 270, and 7 picks any of the four. A class outside 1..11 leaves
        // aimAngle as it was.
        if (carTileShape[carIndex] == 1 || carTileShape[carIndex] == 3 || carTileShape[carIndex] == 5) {
            aimAngle[carIndex] = screen.randomInt(2) * 180;
        }
        if (carTileShape[carIndex] == 2 || carTileShape[carIndex] == 4 || carTileShape[carIndex] == 6) {
            aimAngle[carIndex] = 90 + screen.randomInt(2) * 180;
        }
        if (carTileShape[carIndex] == 7) {
            aimAngle[carIndex] = screen.randomInt(4) * 90;
        }
        if (carTileShape[carIndex] == 8) {
            aimAngle[carIndex] = 270 + screen.randomInt(2) * 90;
        }
        if (carTileShape[carIndex] == 9) {
            aimAngle[carIndex] = 0 + screen.randomInt(2) * 90;
        }
        if (carTileShape[carIndex] == 10) {
            aimAngle[carIndex] = 90 + screen.randomInt(2) * 90;
        }
        if (carTileShape[carIndex] == 11) {
            aimAngle[carIndex] = 180 + screen.randomInt(2) * 90;
        }
        carHeading[carIndex] = aimAngle[carIndex];
        // 0.017444445 roughly converts degrees to radians. Multiplying by 10 before the int cast
        // truncates the tiny sin or cos residue at a quarter turn to 0, so sign yields exactly -1,
        // 0 or 1. For heading 90 at cell (5,7), prevCell becomes (6,7) and
        // carTargetCellX/carTargetCellZ becomes (4,7).
        prevCarCellX[carIndex] = carCellX[carIndex] + GraphicsService.sign((int) (Math.sin((aimAngle[carIndex]) * 0.017444445F) * 10));
        prevCarCellZ[carIndex] = carCellZ[carIndex] + GraphicsService.sign((int) (Math.cos((aimAngle[carIndex]) * 0.017444445F) * 10));
        // carTargetCellX and carTargetCellZ hold the cell behind the car, on the opposite side from
        // prevCarCellX/prevCarCellZ.
        carTargetCellX[carIndex] = carCellX[carIndex] - GraphicsService.sign((int) (Math.sin((aimAngle[carIndex]) * 0.017444445F) * 10));
        carTargetCellZ[carIndex] = carCellZ[carIndex] - GraphicsService.sign((int) (Math.cos((aimAngle[carIndex]) * 0.017444445F) * 10));
        // planMove then picks the next cell from the road shape, avoiding the cell in prevCarCellX
        // and prevCarCellZ.
        planMove(carIndex);
        // dx and dz are read after planMove, so they use whatever cell it leaves in carTargetCellX
        // and carTargetCellZ.
        int dx = carTargetCellX[carIndex] - carCellX[carIndex];
        int dz = carTargetCellZ[carIndex] - carCellZ[carIndex];
        // Cells are 1595 units apart, and the car is shifted 199 units perpendicular to the (dx,
        // dz) direction. Cell (5,7) with dx = -1 and dz = 0 gives carX 7975 and carZ
        // 10966.
        carX[carIndex] = carCellX[carIndex] * 1595 - dz * 199;
        carZ[carIndex] = (carCellZ[carIndex] * 1595) + dx * 199;
        // 90 is the base height computeTilt also adds.
        carY[carIndex] = 90;
        // One physics step moves the car from its placed point and sets carSin and carCos.
        updateCarPhysics(carIndex);
        // Slots 7 and 8 are only loaded by buildCar at low enough detail and when night was set
        // or this is car 0, hence the null checks.
        if (scene.meshes[base + 7] != null) {
            scene.meshes[base + 7].setRenderingEnable(night);
        }
        if (scene.meshes[base + 8] != null) {
            scene.meshes[base + 8].setRenderingEnable(night);
        }
        computeTilt(carIndex);
        updateVehicleParts(carIndex, base);
        // Any dents from an earlier life of this car slot are removed.
        resetCarVertices(carIndex);
    }

    /**
     * Detaches car carIndex from the world and clears its nine scene slots so buildCar can load
     * them again.
     */
    private void removeCar(int carIndex) {
        int base = 150 + carIndex * 9;
        // Nothing is done for a car that was never built.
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
            if (shadowGroups[carIndex] != null) {
                shadowGroups[carIndex].setRenderingEnable(false);
                if (scene.meshes[base + 5] != null) {
                    shadowGroups[carIndex].removeChild(scene.meshes[base + 5]);
                }
                bodyGroups[carIndex].removeChild(shadowGroups[carIndex]);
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

            // Nulling the scene arrays drops the car's meshes, appearances, materials and
            // textures.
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
     * depends on detailLevel, night and carIndex, so later code must null-check them.
     */
    private void buildCar(int carIndex, String carDir, int model) {
        System.out.println("nCar:" + carIndex);
        scene.blendMode = CompositingMode.REPLACE;
        int base = 150 + carIndex * 9;

        // Every model uses the wheel mesh of car01 with its own wheel texture.
        String wheelMesh = "/data/cars/car01/wheel.m3g";

        carModel[carIndex] = model;
        // Only model 7 keeps scale 1.0; every other model is scaled to 0.98.
        carScale[carIndex] = carModel[carIndex] == 2 || carModel[carIndex] == 6 ? 0.98f : (carModel[carIndex] == 7 ? 1.0f : 0.98f);

        // Locked models under cover get the cover texture and a slightly larger chassis; others
        // load their own texture with the palette.
        if (model >= firstLockedModel && coverLockedModels) {
            scene.loadMesh(base + 0, 0, 0, carDir + "/chassis.m3g", "/data/cars/telo.png", true, true, false, null, null);
            scene.meshes[base].setScale(carScale[carIndex] * 1.25f, carScale[carIndex] * 1.2f, carScale[carIndex] * 1.01f);
        } else {
            scene.loadMesh(base + 0, 0, 0, carDir + "/chassis.m3g", carDir + "/chassis_64X64.png", true, true, false, palette, null);
            scene.meshes[base].setScale(carScale[carIndex], carScale[carIndex], carScale[carIndex]);
        }
        scene.appearances[base + 0].setLayer(10);
        scene.pModes[base + 0].setPerspectiveCorrectionEnable(false);

        String wheelTexture = carDir + "/wheel_32X32.png";
        // Wheel loads name slot 151, the first wheel of car 0, and slots 2 to 4 of each car also
        // name its own first wheel.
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

        // At detail 0 and 1 the shadow is blended with MODULATE, at lower detail it is drawn with
        // REPLACE using the _b texture.
        if (detailLevel < 2) {
            scene.blendMode = CompositingMode.MODULATE;
            texturePath = "/data/acc/shadow/T_64X64.png";
            scene.loadMesh(base + 5, 155, 155, "/data/acc/arrow/plane.m3g", texturePath, true, false, false, null, null);
        } else {
            scene.blendMode = CompositingMode.REPLACE;
            texturePath = "/data/acc/shadow/T_64X64_b.png";
            scene.loadMesh(base + 5, 155, 155, "/data/acc/arrow/plane.m3g", texturePath, true, false, false, null, null);
        }
        scene.pModes[base + 5].setPerspectiveCorrectionEnable(false);
        scene.appearances[base + 5].setLayer(11);

        // The backlight exists only below detail 3; later code tests the same condition before
        // using it.
        if (detailLevel < 3) {
            scene.blendMode = CompositingMode.ALPHA_ADD;
            texturePath = "/data/acc/backlight/T_64X64.png";
            scene.loadMesh(base + 6, base + 6, base + 6, "/data/acc/arrow/plane.m3g", texturePath, true, true, false, null, null);
            scene.pModes[base + 6].setPerspectiveCorrectionEnable(false);
            scene.appearances[base + 6].setLayer(15);
        }
        setSpriteColor(base, 250, 250, 250);

        // bodyGroups holds position and heading, carGroups the tilt and hop; the shadow, wheels
        // and ground light stay level.
        bodyGroups[carIndex] = new Group();
        carGroups[carIndex] = new Group();
        carGroups[carIndex].addChild(scene.meshes[base]);
        if (detailLevel < 3) {
            carGroups[carIndex].addChild(scene.meshes[base + 6]);
            setSpriteColor(base + 6, 70, 20, 20);
            // The backlight plane is laid flat by the 90 degree turn about x.
            scene.meshes[base + 6].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
            scene.meshes[base + 6].postRotate(90.0f, 1.0f, 0.0f, 0.0f);
            scene.meshes[base + 6].setRenderingEnable(true);
        }

        shadowGroups[carIndex] = new Group();
        shadowGroups[carIndex].addChild(scene.meshes[base + 5]);
        bodyGroups[carIndex].addChild(shadowGroups[carIndex]);
        // Shadow sits 50 below the body and 75 along z, stretched along the car.
        scene.meshes[base + 5].setTranslation(0.0f, -50.0f, 75.0f);
        scene.meshes[base + 5].setScale(0.7f, 0.8f, 1.3f);
        scene.meshes[base + 5].setRenderingEnable(true);

        bodyGroups[carIndex].addChild(scene.meshes[base + 1]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 2]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 3]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 4]);
        bodyGroups[carIndex].addChild(carGroups[carIndex]);
        // Front lights are loaded for car 0 always and for other cars only at night; at day they
        // are loaded but hidden.
        if (night || carIndex == 0) {
            System.out.println("FrontLight");
            if (detailLevel < 2) {
                scene.loadMesh(base + 7, 157, 157, "/data/acc/arrow/plane.m3g", "/data/acc/frontlight/T_64X64.png", true, false, false, null, null);
                System.out.println("FrontLight_1");
                scene.pModes[base + 7].setPerspectiveCorrectionEnable(false);
                System.out.println("FrontLight_2");
                setSpriteColor(157, 100, 100, 100);
                System.out.println("FrontLight_3");
                // The front light plane is turned to face the other way and laid flat.
                scene.meshes[base + 7].setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
                scene.meshes[base + 7].postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                scene.meshes[base + 7].setScale(0.7f, 0.3f, 0.5f);
                scene.meshes[base + 7].setRenderingEnable(night);
                System.out.println("FrontLight_4");
                scene.appearances[base + 7].setLayer(14);
                carGroups[carIndex].addChild(scene.meshes[base + 7]);
                System.out.println("FrontLight_5");
            }
            System.out.println("FrontLightGround");
            if (detailLevel < 3) {
                scene.loadMesh(base + 8, 158, 158, "/data/acc/arrow/plane.m3g", "/data/acc/frontlightground/T_64X64.png", true, false, false, null, null);
                scene.pModes[base + 8].setPerspectiveCorrectionEnable(false);
                setSpriteColor(158, 100, 100, 100);
                // The ground light sits 45 below the body and 320 along -z.
                scene.meshes[base + 8].setTranslation(0.0f, -45.0f, -320.0f);
                scene.meshes[base + 8].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                scene.meshes[base + 8].setScale(1.0f, 1.0f, 1.4f);
                if (scene.meshes[base + 8] != null) {
                    scene.meshes[base + 8].setRenderingEnable(night);
                }
                scene.appearances[base + 8].setLayer(14);
                bodyGroups[carIndex].addChild(scene.meshes[base + 8]);
            }
        }
        // Wheels 2 and 4 are turned 180 degrees about y relative to 1 and 3.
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
        // Wheels are placed from the current wheel ground heights before the per-model light
        // placement.
        updateVehicleParts(carIndex, base);

        // Places the backlight and front light per model; models outside 1..8 keep the transforms
        // set above. The guards mirror the load conditions, except that car 0 loaded while night
        // is false keeps the front light's scale and orientation from load time.
        if (carModel[carIndex] == 1) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 275.0f);
                scene.meshes[base + 6].setScale(0.6f, 0.2f, 0.35f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -100.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carModel[carIndex] == 2) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 25.0f, 255.0f);
                scene.meshes[base + 6].setScale(0.8f, 0.2f, 0.45f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 15.0f, -110.0f);
                scene.meshes[base + 7].setScale(0.75f, 0.4f, 0.45f);
            }
        } else if (carModel[carIndex] == 3) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, -5.0f, 280.0f);
                scene.meshes[base + 6].setScale(0.5f, 0.2f, 0.45f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 0.0f, -100.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carModel[carIndex] == 4) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 270.0f);
                scene.meshes[base + 6].setScale(0.65f, 0.2f, 0.45f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -110.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carModel[carIndex] == 5) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 0.0f, 210.0f);
                scene.meshes[base + 6].setScale(0.5f, 0.2f, 0.45f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -75.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carModel[carIndex] == 6) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 285.0f);
                scene.meshes[base + 6].setScale(0.7f, 0.3f, 0.45f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 20.0f, -95.0f);
                scene.meshes[base + 7].setScale(0.7f, 0.4f, 0.45f);
            }
        } else if (carModel[carIndex] == 7) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 20.0f, 260.0f);
                scene.meshes[base + 6].setScale(0.65f, 0.3f, 0.45f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, -5.0f, -130.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carModel[carIndex] == 8) {
            if (detailLevel < 3) {
                scene.meshes[base + 6].setTranslation(0.0f, 15.0f, 255.0f);
                scene.meshes[base + 6].setScale(0.65f, 0.2f, 0.45f);
            }
            if (night && detailLevel < 2) {
                scene.meshes[base + 7].setTranslation(0.0f, 5.0f, -120.0f);
                scene.meshes[base + 7].setScale(0.65f, 0.4f, 0.45f);
            }
        }
        // Loaded last because it reads the vertex buffer of the chassis mesh loaded above.
        loadCarVertices(carIndex, carDir);
    }

	/**
	 * Shows a text file as a screen that scrolls up on its own, with manual up and down scrolling
	 * and fire, 5, star or a soft key to close.
	 */
	private void showText(String text, int style) {

		lines = new String[100];
		keys.resetAll();

		// About files wrap 10 pixels short of the width minus a 1/32 margin; other files 5 or 8
		// depending on width.
		if (text.indexOf("about") > 0)
			screen.wrapText(text, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 10);
		else if (screen.width < 176)
			screen.wrapText(text, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 5);
		else
			screen.wrapText(text, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 8);

		// headerHeight is the header height: the height of image 25 plus 10. Rows are drawn only
		// below it.
		headerHeight = screen.imageHeight(25) + 10;
		// topLine -5 starts with five empty rows, so the text scrolls in from below.
		topLine = -5;
		scrollPixels = 0;

		// Narrow screens fit rows below the header and one line; wider screens use the full
		// height.
		if (screen.width < 176)
			visibleRows = (screen.height - headerHeight - screen.lineHeight)
					/ screen.lineHeight;
		else
			visibleRows = screen.height / screen.lineHeight;

		if (visibleRows < 3)
			visibleRows = 3;

		keys.resetAll();
		screen.resetFrameTimer();

		// the text is always laid out left-aligned on its baseline
		int align = Graphics.LEFT | Graphics.BASELINE;
		boolean exitMenu = false;
		int timerCount = 0;

		dirty = true;
		screen.resetFrameTimer();

		// align is fixed, so columnX is always the 1/32 margin.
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
							.fillRoundRect(1, headerHeight + 3, screen.width - 2,
									screen.height - headerHeight
											- (screen.height >> 5), 8, 8);
					screen.bufferGraphics.setColor(outlineShade, outlineShade, 255);
					screen.bufferGraphics
							.drawRoundRect(1, headerHeight + 3, screen.width - 2,
									screen.height - headerHeight
											- (screen.height >> 5), 8, 8);
				}

				screen.bufferGraphics.setClip(0, 0, screen.width,
						screen.height);

				// visibleRows - 1 rows are drawn from topLine; rows with negative or past-the-end
				// indexes are skipped.
				for (int index = (topLine); index < (topLine
						+ visibleRows - 1); index++) {
					count++;

					// A row is drawn only while its scrolled y is still below the header.
					if (((index >= 0) & (index < screen.lineCount))
							&& (((headerHeight + count * screen.lineHeight) - scrollPixels) > headerHeight)) {
						if (screen.width < 176)
							screen.drawText(lines[index], columnX - 1,
									(headerHeight + 10 + count
											* screen.lineHeight)
											- scrollPixels, align);
						else
							screen.drawText(lines[index], columnX - 3,
									(headerHeight + (count * screen.lineHeight))
											- scrollPixels, align);
					}
				}

				// The key hint popup is shown unless the screen scrolls on its own.
				if (!autoScroll)
					showPopup(texts[6] + ": *", -1);

				screen.popClip();
				renderFrame();
			}

			// Every third pass the text moves up by a quarter line plus one pixel; for
			// halfLineHeight 8 that is 3 pixels.
			timerCount++;

			if (timerCount > 2) {
				timerCount = 0;
				scrollPixels += (screen.halfLineHeight >> 1) + 1;
			}

			// Keeps scrollPixels within one line height by advancing a whole line. Past the last
			// line plus two blank rows, the screen closes.
			if (scrollPixels > screen.lineHeight) {
				scrollPixels -= screen.lineHeight;
				topLine++;
				if ((topLine) > (screen.lineCount + 2))
					exitMenu = true;
			}

			if (!autoScroll) {
				// Down skips a line at once and can also end the screen; up goes back as far as
				// topLine -2.
				if (keys.handleKey(4, false) || keys.getKeyState(Canvas.KEY_NUM8)) {
					topLine++;
					if ((topLine) > (screen.lineCount + 2))
						exitMenu = true;
				}

				if ((keys.handleKey(3, false) || keys.getKeyState(Canvas.KEY_NUM2))
						&& (topLine > -2))
					topLine--;
			}

			// Any closing key is cleared so it does not also act on the screen shown next.
			if (keys.handleKey(5, true) || keys.isSoftHeld()
					|| (keys.getKeyState(Canvas.KEY_STAR)) || (keys.getKeyState(Canvas.KEY_NUM5))) {
				keys.setKeyState(Canvas.KEY_STAR, false);
				keys.setKeyState(Canvas.KEY_NUM5, false);
				keys.releaseSoftKeys();
				exitMenu = true;
			}

			screen.limitFrameRate(frameMillis);
		}

		// Resets the popup so the next screen's popup rises again.
		popupRise = 0;
		lines = null;
	}

	/**
	 * Inserts the current score into the table if it beats an entry, then lets the player type a
	 * name of up to three characters with multi-tap keys.
	 */
	private void enterHighScore() {

		boolean entryDone = false;
		String name = "";
		String cursor = "";

		dirty = true;
		screen.resetFrameTimer();

		columnX = screen.width >> 5;

		int newEntry = -1;

		for (int index = 0; index < 10; index++)
			System.out.println(highScoreNames[index] + " " + highScores[index]);

		// The first entry the score beats becomes the new entry's slot.
		for (int index = 0; index < 10; index++) {
			if (score > highScores[index]) {

				// Shifts the entries below the new slot down by one. This writes index 10, so
				// highScoreNames and highScores must hold at least 11 elements. The strict > in the
				// test above puts a tied score below the existing one.
				for (int index2 = 10; index2 > index; index2--) {
					highScoreNames[index2] = highScoreNames[index2 - 1];
					highScores[index2] = highScores[index2 - 1];
				}

				for (int index2 = 0; index2 < 10; index2++) {
					System.out.println("Updating" + highScoreNames[index2] + " "
							+ highScores[index2]);
				}

				newEntry = index;
				break;
			}
		}

		// A score below every entry adds nothing and skips name entry.
		if (newEntry < 0)
			return;

		// Each pass draws the entry line on scheduled frames, then applies at most one key to the
		// name.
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

				screen.drawText(texts[47], screen.halfWidth, titleY,
						Graphics.VCENTER | Graphics.HCENTER);
				screen.bufferGraphics.setColor(0);
				screen.bufferGraphics.fillRoundRect(5, titleY
						+ screen.lineHeight - 5, screen.width - 9,
						screen.lineHeight + 6, 8, 8);
				screen.bufferGraphics.setColor(outlineShade, outlineShade, 255);
				screen.bufferGraphics.drawRoundRect(5, titleY
						+ screen.lineHeight - 5, screen.width - 9,
						screen.lineHeight + 6, 8, 8);

				// The row shows the rank, the name with its blinking cursor and the score.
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

			// prefix is the name without its last character, so a repeated key can replace that
			// character instead of adding one.
			String prefix = "";
			String lastLetter = "";

			if (name.length() > 0) {
				prefix = name.substring(0, name.length() - 1);
				lastLetter = name.substring(name.length() - 1, name.length());
			}

			// repeatCount counts down ten passes after a key; at 0 repeatDelay becomes -1, so the
			// next press of the same key starts a new character.
			if (keys.repeatCount > -10) {
				keys.repeatCount--;
				if (keys.repeatCount == 0)
					keys.repeatDelay = -1;
			}

			// multi-tap entry: pressing the same key again cycles through its characters
			if (keys.getKeyState(Canvas.KEY_NUM0)) {
				keys.resetAll();
				keys.repeatCount = 10;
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
				// repeatDelay holds the last key's digit: a different key keeps the last character
				// and adds its first letter; the same key replaces it with the next letter.
				// Pressing 2 twice quickly gives "B", waiting in between gives "AA".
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

			// Fire ends entry, and so does a fourth character: "ABC" plus any letter becomes
			// "ABCD", which is cut back to "ABC" below.
			if (!keys.getKeyState(Canvas.KEY_NUM5))
				if (keys.handleKey(5, true) || (keys.getKeyState(Canvas.KEY_NUM5))
						|| (name.length() > 3)) {
					keys.setKeyState(Canvas.KEY_NUM5, false);
					entryDone = true;
				}

			screen.limitFrameRate(frameMillis);
		}

		// Padding then cutting to three characters gives names like "AB " for short input.
		name = (name + "    ").substring(0, 3);

		highScoreNames[newEntry] = name;
		highScores[newEntry] = score;

		// idleTicks 100 makes the next menu pass show the score table.
		idleTicks = 100;
		lines = null;
	}

	/**
	 * Same scrolling screen as showText, but rows 2 to 11 show the rank labels from lines with the
	 * name and score of each entry; the caller sets lines, lineCount and the layout fields first.
	 */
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
							.fillRoundRect(2, headerHeight + 3, screen.width - 4,
									screen.height - headerHeight
											- (screen.height >> 5), 8, 8);
					screen.bufferGraphics.setColor(outlineShade, outlineShade, 255);
					screen.bufferGraphics
							.drawRoundRect(2, headerHeight + 3, screen.width - 4,
									screen.height - headerHeight
											- (screen.height >> 5), 8, 8);
					screen.bufferGraphics.setClip(0, 0, screen.width,
							screen.height);
					// On narrow screens the columns move two line heights to fit inside the box.
					columnShift = screen.lineHeight << 1;
				} else
					screen.bufferGraphics.setClip(0, 0, screen.width,
							screen.height);

				for (int index = (topLine); index < (topLine
						+ visibleRows - 1); index++) {
					count++;

					if (((index >= 0) & (index < screen.lineCount))
							&& (((headerHeight + count * screen.lineHeight) - scrollPixels) > headerHeight)) {

						// Wide screens centre the first two rows and spread ranks, names and
						// scores across the width; others use fixed columns from the left.
						if (screen.width > 300) {
							if (index <= 1)
								screen.drawText(lines[index], screen.halfWidth,
										(headerHeight + 10 + count
												* screen.lineHeight)
												- scrollPixels, Graphics.HCENTER
												| Graphics.BASELINE);
							else if (screen.width > 300)
								screen.drawText(
										lines[index],
										(screen.halfWidth - (screen.halfWidth >> 1))
												- screen.lineHeight
												- columnShift,
										(headerHeight + 10 + count * screen.lineHeight)
												- scrollPixels, Graphics.LEFT
												| Graphics.VCENTER);
							else
								screen.drawText(lines[index]
										, (screen.lineHeight)
												+ columnShift,
										(headerHeight + 10 + count
												* screen.lineHeight)
												- scrollPixels, Graphics.LEFT
												| Graphics.VCENTER);

							// Rows from index 2 on show highScoreNames[index - 2] and
							// highScores[index - 2].
							if ((index > 1) && (index <= highScores.length)) {
								screen.drawText(
										highScoreNames[index - 2],
										(screen.halfWidth - screen.lineHeight * 3)
												- columnShift,
										(headerHeight + 10 + count * screen.lineHeight)
												- scrollPixels, Graphics.LEFT
												| Graphics.VCENTER);
								screen.drawText("$" + highScores[index - 2],
										screen.halfWidth
												+ (screen.halfWidth >> 2),
										(headerHeight + 10 + count
												* screen.lineHeight)
												- scrollPixels, Graphics.LEFT
												| Graphics.VCENTER);
							}
						} else {
							if (index <= 1)
								screen.drawText(lines[index], screen.halfWidth,
										(headerHeight + 10 + count
												* screen.lineHeight)
												- scrollPixels, Graphics.HCENTER
												| Graphics.BASELINE);
							else
								screen.drawText(lines[index]
										, (screen.lineHeight)
												+ columnShift,
										(headerHeight + 10 + count
												* screen.lineHeight)
												- scrollPixels, Graphics.LEFT
												| Graphics.VCENTER);

							if ((index > 1) && (index <= highScores.length)) {
								screen.drawText(highScoreNames[index - 2]
										, (screen.lineHeight * 3)
												+ columnShift,
										(headerHeight + 10 + count
												* screen.lineHeight)
												- scrollPixels, Graphics.LEFT
												| Graphics.VCENTER);
								screen.drawText("$" + highScores[index - 2],
										screen.halfWidth + screen.lineHeight,
										(headerHeight + 10 + count
												* screen.lineHeight)
												- scrollPixels, Graphics.LEFT
												| Graphics.VCENTER);
							}
						}
					}
				}

				if (!autoScroll)
					showPopup(texts[6] + ": *", -1);

				screen.popClip();
				renderFrame();
			}

			timerCount++;

			if (timerCount > 2) {
				timerCount = 0;
				scrollPixels += (screen.halfLineHeight >> 1) + 1;
			}

			if (scrollPixels > screen.lineHeight) {
				scrollPixels -= screen.lineHeight;
				topLine++;
				if ((topLine) > (screen.lineCount + 2))
					exitMenu = true;
			}

			if (!autoScroll) {
				if (keys.handleKey(4, false) || keys.getKeyState(Canvas.KEY_NUM8)) {
					topLine++;
					if ((topLine) > (screen.lineCount + 2))
						exitMenu = true;
				}

				if ((keys.handleKey(3, false) || keys.getKeyState(Canvas.KEY_NUM2))
						&& (topLine > -2))
					topLine--;
			}

			if (keys.handleKey(5, true) || keys.isSoftHeld()
					|| (keys.getKeyState(Canvas.KEY_STAR)) || (keys.getKeyState(Canvas.KEY_NUM5))) {
				keys.setKeyState(Canvas.KEY_STAR, false);
				keys.setKeyState(Canvas.KEY_NUM5, false);
				keys.releaseSoftKeys();
				exitMenu = true;
			}

			screen.limitFrameRate(frameMillis);
		}

		popupRise = 0;
		lines = null;
	}

	/**
	 * Updates the camera, brings the visible tiles up to date and renders the 3D backdrop for the
	 * menu screens.
	 */
	private void drawFrame() {

		// Render hint 0 is passed through to renderScene.
		int drawMode = 0;

		updateCamera(drawMode);
		updateCameraTransform();

		if (screen.fpsValue > 7)
			liveRender = true;

		if (screen.fpsValue < 3)
			liveRender = false;

		updateView(cameraX, cameraZ, dirty);

		// liveRender has hysteresis: it turns on above 7 fps and off below 3, and between them
		// keeps its last value. While it is off, the scene is re-rendered into altBuffer only when
		// cameraHeading has moved more than 10 - fpsValue since the last render, for example 5 at 5
		// fps. Otherwise the cached image is reused.
		if (!liveRender) {
			if (Math.abs((lastRenderHeading) - (cameraHeading)) > (10 - screen.fpsValue)) {
				lastRenderHeading = cameraHeading;
				renderScene(screen.altBufferGraphics, true, drawMode);
			}

			scene.graphics.drawImage(screen.altBuffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			scene.graphics.drawImage(screen.altBuffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		// At a steady frame rate the scene renders straight into the back buffer.
		renderScene(screen.bufferGraphics, true, drawMode);
	}

	/**
	 * Runs one menu: count rows whose labels are texts[labelId] to texts[labelId + count - 1] plus
	 * menuItemSuffixes, over the 3D backdrop; returns the chosen row 1 to count, starting from
	 * menuSelection.
	 */
	private int selectMenuItem(int offset, int labelId, int count) {

		// setupCamera resets the camera and perspective for the current detail level each time a
		// menu opens.
		setupCamera();
		boolean exit = false;

		dirty = true;
		screen.resetFrameTimer();

		canvas.active = false;

		while (exit == false) {

			// After about 100 passes without a key, the main menu (offset 0) shows the high-score
			// table once and resets the count.
			if (idleTicks++ > 100) {
				idleTicks = 0;

				if (offset == 0) {
					lines = new String[100];

					keys.resetAll();

					// lines gets the title from texts[46], a dashed rule (doubled on wide screens)
					// and rank labels "1) " to "10) ".
					lines[0] = texts[46];
					lines[1] = "-----------------------";

					if (screen.width > 300)
						lines[1] += lines[1];

					for (int index = 0; index < 10; index++)
						lines[index + 2] = (index + 1) + ") ";

					// There are two header lines and ten rank lines. headerHeight here is the
					// header height, 4/9 of the screen plus 10; for a height of 208 that gives
					// 102.
					screen.lineCount = 12;

					headerHeight = ((screen.height << 2) / 9) + 10;
					topLine = -5;
					scrollPixels = 0;

					if (screen.width < 176)
						visibleRows = (screen.height - headerHeight - screen.lineHeight)
								/ screen.lineHeight;
					else
						visibleRows = screen.height / screen.lineHeight;

					if (visibleRows < 3)
						visibleRows = 3;

					keys.resetAll();
					screen.resetFrameTimer();

					// autoScroll hides the key popup and turns off manual scrolling inside
					// showScores. It is cleared again afterwards.
					autoScroll = true;
					showScores(Graphics.LEFT | Graphics.BASELINE);
					autoScroll = false;
				}
			}

			// The single | evaluates both checks on every pass. menuSelection wraps within
			// 1..count.
			if (keys.handleKey(4, true) | keys.getKeyState(Canvas.KEY_NUM8)) {
				keys.setKeyState(Canvas.KEY_NUM8, false);
				idleTicks = 0;

				menuSelection++;
				if (menuSelection > count)
					menuSelection = 1;
			} else if (keys.handleKey(3, true) | keys.getKeyState(Canvas.KEY_NUM2)) {
				keys.setKeyState(Canvas.KEY_NUM2, false);
				idleTicks = 0;

				menuSelection--;
				if (menuSelection < 1)
					menuSelection = count;
			} else if ((keys.handleKey(5, true)) | (keys.getKeyState(Canvas.KEY_NUM5))) {
				// Fire or 5 confirms the highlighted row.
				keys.setKeyState(Canvas.KEY_NUM5, false);
				idleTicks = 0;
				exit = true;
			}

			outlineShade += 20;
			if (outlineShade > 200)
				outlineShade -= 200;

			if (screen.onSchedule) {
				drawFrame();
				screen.drawImage(25, screen.halfWidth, screen.halfHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
				int rowY = screen.lineHeight + 6;

				// Rows are spaced lineHeight + 6 and the block is centred near three quarters of
				// the height; halfHeight 104, lineHeight 16 and 5 rows give 79, so the first row
				// sits at 101.
				rowY = screen.halfHeight + (screen.halfHeight >> 1)
						- ((rowY * (count + 2)) >> 1);

				for (int item = 1; item <= count; item++) {
					rowY += screen.lineHeight + 6;
					if (item == menuSelection) {
						screen.bufferGraphics.setColor(0);
						screen.bufferGraphics.fillRoundRect(1, rowY - 2,
								screen.width - 3, screen.lineHeight + 3, 8, 8);
						screen.bufferGraphics
								.setColor(outlineShade, outlineShade, 255);
						screen.bufferGraphics.drawRoundRect(1, rowY - 2,
								screen.width - 3, screen.lineHeight + 3, 8, 8);
						// The selected item eases half the remaining distance each frame toward its
						// right-aligned x, and the others ease back to 0. For a target of 100 the
						// steps are 50, 75, 87 and so on. Items are indexed from 1, so
						// menuItemOffsets and menuItemSuffixes need count + 1 entries.
						menuItemOffsets[item] += ((screen.width
								- 15
								- screen.stringWidth(texts[labelId
										+ item - 1] + menuItemSuffixes[item]) - menuItemOffsets[item]) >> 1);
					} else
						menuItemOffsets[item] += ((0 - menuItemOffsets[item]) >> 1);

					screen.drawText(texts[labelId + item - 1]
							+ menuItemSuffixes[item], menuItemOffsets[item] + 10, rowY,
							Graphics.TOP | Graphics.LEFT);
				}

				renderFrame(); 
			}

			screen.limitFrameRate(frameMillis);
		}

		canvas.active = true;

		// The selection is also kept in menuSelection, so reopening a menu starts on the row last
		// chosen unless the caller changes it.
		return menuSelection;
	}

    /**
     * Updates the camera according to the current camera mode.
     *
     * @param p unused
     */
    private void updateCamera(int p) {
        // The camera always follows car 0.
        playerIndex = 0;

        if (cameraMode == 1) {

            // Follow the blend of aim and car heading, turning at most 15 degrees per call
            int diff;
            // The target mixes aimAngle and carHeading in a 10 to 6 ratio: aim 100 and heading 80
            // give (1000 + 480) >> 4 = 92.
            int newCameraDirection = GraphicsService.positiveMod((aimAngle[playerIndex] * 10) + (carHeading[playerIndex] * 6) >> 4, 360);
            // Moving cameraHeading by a full turn makes the step take the short way round: target
            // 350 from cameraHeading 10 gives diff 340, cameraHeading becomes 370, and the clamped
            // step lands on 355.
            if ((diff = newCameraDirection - cameraHeading) > 180) {
                cameraHeading += 360;
            } else if (diff < -180) {
                cameraHeading -= 360;
            }
            diff = newCameraDirection - cameraHeading;
            if (diff > 15) {
                diff = 15;
            } else if (diff < -15) {
                diff = -15;
            }
            // cameraHeading is never wrapped back into 0..359; it is only used through sine, cosine
            // and rotations, where extra turns make no difference.
            cameraHeading += diff;

            sinAngle = (float) Math.sin(cameraHeading * 0.017444445F);
            cosAngle = (float) Math.cos(cameraHeading * 0.017444445F);

            cameraY = cameraHeight;

            // The camera eases most of the way (1/1.2 of the gap) to a point cameraFollowDistance
            // along +sin and +cos; cars move along -sin and -cos, so this point is behind the car.
            cameraX += ((carX[playerIndex] + (sinAngle * cameraFollowDistance)) - cameraX) / 1.2f;
            cameraZ += ((carZ[playerIndex] + (cosAngle * cameraFollowDistance)) - cameraZ) / 1.2f;


        } else if (cameraMode == 2) {
            //Looking at car
            float carToCameraAngle = GraphicsService.angleOf(cameraZ - carZ[playerIndex],
                    cameraX - carX[playerIndex]);

            if (carToCameraAngle > cameraHeading + 180) {
                cameraHeading += 360;
            }
            if (carToCameraAngle < cameraHeading - 180) {
                cameraHeading -= 360;
            }
            // Eases cameraHeading a third of the way toward the direction between car and camera.
            cameraHeading = (int) (cameraHeading + (carToCameraAngle - cameraHeading) / 3.0F);
            sinAngle = (float) Math.sin(cameraHeading * 0.017444445F);
            cosAngle = (float) Math.cos(cameraHeading * 0.017444445F);

            // 5716881 is 2391 squared; past that distance the camera jumps to 0.65 of a cell from
            // the car, 60 degrees to one side of its aim.
            if (carCameraDistanceSq[playerIndex] > 5716881) {
                float sideAngle = (aimAngle[playerIndex] + 60 - (60 * 2 * screen.randomInt(2))) * 0.017444445F;
                cameraX = carX[playerIndex] - (int) (Math.sin(sideAngle) * 1595.0 * 0.65);
                cameraZ = carZ[playerIndex] - (int) (Math.cos(sideAngle) * 1595.0 * 0.65);
                cameraHeading = (int) carToCameraAngle;
            }

            cameraY = cameraHeight;

        } else if (cameraMode == 3) {

            //Top View
            cameraHeading = 0;
            sinAngle = (float) Math.sin(cameraHeading * 0.017444445F);
            cosAngle = (float) Math.cos(cameraHeading * 0.017444445F);

            cameraX = carX[playerIndex] + (int) (sinAngle * 797.0F);
            cameraZ = carZ[playerIndex] + (int) (cosAngle * 797.0F);
            cameraY = cameraHeight;

        } else if (cameraMode == 4) {

            // Circle around a fixed point of the map
            cameraHeading++;

            sinAngle = (float) Math.sin(cameraHeading * 0.017444445F);
            cosAngle = (float) Math.cos(cameraHeading * 0.017444445F);

            cameraX = ((4 + border) * 1595) + (int) (sinAngle * 797.0F);
            cameraZ = ((4 + border) * 1595) + (int) (cosAngle * 797.0F);
            cameraY = 100 + cameraHeight;
        } else if (cameraMode == 5) {

            // Circle around the car
            cameraHeading++;

            sinAngle = (float) Math.sin(cameraHeading * 0.017444445F);
            cosAngle = (float) Math.cos(cameraHeading * 0.017444445F);

            float newCameraDirection = (180 + cameraHeading) * 0.017444445F;
            cameraX += (carX[playerIndex] - (int) (Math.sin(newCameraDirection) * cameraFollowDistance) - cameraX) >> 2;
            cameraZ += (carZ[playerIndex] - (int) (Math.cos(newCameraDirection) * cameraFollowDistance) - cameraZ) >> 2;

            cameraY = cameraHeight;
        }

    }

	/**
	 * Replaces the mesh orientation with a turn of xRotation degrees about the x axis; an
	 * ArithmeticException from setOrientation leaves the orientation as it was.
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

	/**
	 * Replaces the node orientation with a turn of yRotation degrees about the y axis, ignoring an
	 * ArithmeticException the same way.
	 */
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
        // Adding 797 rounds to the nearest cell: x 2400 gives 3197 / 1595 = 2.
        cameraCellX = (797 + cameraX) / 1595;
        cameraCellZ = (797 + cameraZ) / 1595;
        scene.camera.setTranslation(cameraX, cameraY, cameraZ);
        // M3G cameras look along -z, so after this turn the view runs along -sin and -cos of
        // cameraHeading.
        rotateGroupAroundY(scene.camera, cameraHeading, 0, 1, 0);
    }

    /**
     * Handles collisions between the front of the car and resting items: items of kind 0 are
     * pushed away, other items damage the car and bounce it back.
     *
     * @param p unused
     */
    private void handleItemCollisions(int p) {
        // The probe is 80 units from the car centre along the sine and cosine of carHeading.
        int probeX = carX[0] + (int) (Math.sin(0.017444445F * carHeading[0]) * 80.0);
        int probeZ = carZ[0] + (int) (Math.cos(0.017444445F * carHeading[0]) * 80.0);

        // Items moving faster than 4 either way are skipped, so a knocked object is not hit again
        // while it flies.
        for (int i = 0; i < itemCount; i++) {
            //Only active items that are nearly at rest
            if (itemActive[i] == 0 ||
                    itemSpeeds[i] <= -5 || itemSpeeds[i] >= 5) {
                continue;
            }
            int xAdjusted = itemX[i] - probeX;
            int yAdjusted = itemZ[i] - probeZ;


            // A 500-unit square around the probe filters items before the exact box test.
            if (xAdjusted > -250 && xAdjusted < 250 &&
                    yAdjusted > -250 && yAdjusted < 250) {

                // Item box and probe are both measured from the same reference point, so only
                // their difference decides the hit and the push in deltaX and deltaZ.
                int tileCentreX = ((probeX + 797) / 1595) * 1595 + 797;
                int tileCentreZ = ((probeZ + 797) / 1595) * 1595 + 797;
                // Each item is a 340-unit square around its position.
                collided = checkInsideBounds(itemX[i] - tileCentreX - 170, itemZ[i] - tileCentreZ - 170, itemX[i] - tileCentreX + 170, itemZ[i] - tileCentreZ + 170, probeX - tileCentreX, probeZ - tileCentreZ);

                if (collided) { // Check with the car
                    collided = false;

                    probeX = carX[0] + (int) (Math.sin(0.017444445F * carHeading[0]) * 80.0);
                    probeZ = carZ[0] + (int) (Math.cos(0.017444445F * carHeading[0]) * 80.0);

                    xAdjusted = itemX[i] - probeX;
                    yAdjusted = itemZ[i] - probeZ;


                    // Street objects are pushed back out by the push vector and launched at half
                    // the car's speed, upward too if that exceeds 10, away from the car; the car
                    // loses 1/32 of its speed.
                    if (itemKinds[i] == 0) {

                        itemX[i] -= deltaX;
                        itemZ[i] -= deltaZ;

                        itemSpeeds[i] = (speed[0] >> 1);
                        if (itemSpeeds[i] < -10 || itemSpeeds[i] > 10) {
                            itemVerticalSpeeds[i] = itemSpeeds[i];
                        }
                        itemAngles[i] = (int) GraphicsService.angleOf(
                                yAdjusted, xAdjusted) + 180;

                        speed[0] -= speed[0] >> 5;

                    }
                    else {
                        // Trees dent the car with force speed / 16 at the item's offset and push
                        // the car out instead of the item.
                        deformCar(0, xAdjusted, -yAdjusted, 100 + (speed[0] >> 4), (speed[0] >> 4));

                        carX[0] += deltaX;
                        carZ[0] += deltaZ;
                        // At speeds above 10 the tree tilts 10 degrees away, the car rebounds at a
                        // quarter of its speed and gear drops one step, but not below 1.
                        if (speed[0] < -10 || speed[0] > 10) {
                            //Tilt the item away from the car
                            int id = i + 80;
                            itemAngles[i] = (int) GraphicsService.angleOf(
                                    yAdjusted, xAdjusted) + 180;
                            scene.meshes[id].setOrientation(0, 0, 1, 0);
                            scene.meshes[id].postRotate(10, (float) Math.cos(itemAngles[i] * 0.017444445F), 0, (float) Math.sin(itemAngles[i] * 0.017444445F));
                            speed[0] = -(speed[0] >> 2);

                            if (gear > 1) {
                                gear--;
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
        // Items move, fall and bounce with the same heading convention as cars: motion along -sin
        // and -cos of itemAngles.
        for (int i = 0; i < itemCount; i++) {
            if (itemActive[i] == 0) {
                continue;
            }
            int id = i + 80;
            if (itemSpeeds[i] > 0 || itemSpeeds[i] < 0) {
                itemX[i] += -itemSpeeds[i] * Math.sin(itemAngles[i] * 0.017444445F);
                itemZ[i] += -itemSpeeds[i] * Math.cos(itemAngles[i] * 0.017444445F);

                //Slow Down
                if (itemHeights[i] <= 40) {
                    itemSpeeds[i] -= (itemSpeeds[i] >> 2);
                    itemSpeeds[i] -= GraphicsService.sign(itemSpeeds[i]);
                }
            }

            // Below ground height 40 the item bounces with half its vertical speed reversed; under
            // 8 it stops and is set upright.
            if (itemHeights[i] < 40) {
                itemVerticalSpeeds[i] = -(itemVerticalSpeeds[i] >> 1);

                //Make it sit
                if (itemVerticalSpeeds[i] > -8 && itemVerticalSpeeds[i] < 8) {
                    itemVerticalSpeeds[i] = 0;
                }
                itemHeights[i] = 40;
                scene.meshes[id].setOrientation(0, 0, 1, 0);
            } else {
                // In the air, gravity takes 8 per update from the vertical speed.
                if (itemVerticalSpeeds[i] != 0 || itemHeights[i] != 40) {
                    itemVerticalSpeeds[i] -= 8;
                    itemHeights[i] += itemVerticalSpeeds[i];
                }

                //Make it Spin
                if (itemSpeeds[i] > 10 || itemSpeeds[i] < -10) {
                    scene.meshes[id].postRotate(itemSpeeds[i], 0, (float) Math.cos(0.1), (float) Math.sin(0.1));
                }

            }

        }
    }

    /**
     * Updates item node transforms and removes items that left the playable area.
     */
    private void updateItemNodes() {
        for (int i = 0; i < itemCount; i++) {
            if (itemActive[i] == 0) {
                continue;
            }

            int id = i + 80;
            // The mesh follows the simulated position every drawn frame.
            scene.meshes[id].setTranslation(itemX[i], itemHeights[i], itemZ[i]);

            itemCellX[i] = (itemX[i] + 797) / 1595;
            itemCellZ[i] = (itemZ[i] + 797) / 1595;

            // An item off the map or on a cell with no tile mesh, meaning outside the tiles
            // updateView shows, is hidden and freed for reuse.
            if (itemCellX[i] < 0 || itemCellX[i] > mapSize || itemCellZ[i] < 0 || itemCellZ[i] > mapSize || tileMesh[itemCellX[i]][itemCellZ[i]] == 0) {
                scene.meshes[id].setRenderingEnable(false);
                itemActive[i] = 0;

            }
        }
    }

    //Emit a smoke puff from a given position, angle and initial speed.
    private void emitSmoke(int x, int y, int z, int angle, int power) {
        //For effect, allow a delay between puffs
        if (ticksSinceSmoke < 2) {
            return;
        }
        // ticksSinceSmoke counts updateSmoke calls since the last puff, so at most one puff is
        // emitted per two updates.
        ticksSinceSmoke = 0;

        // Ring buffer: the index advances before writing, so once all smokeCount slots are used
        // the oldest is overwritten.
        smokeIndex++;
        if (smokeIndex >= smokeCount) {
            smokeIndex = 0;
        }

        smokeX[smokeIndex] = x;
        smokeY[smokeIndex] = y;
        smokeZ[smokeIndex] = z;
        smokeAngles[smokeIndex] = angle;
        // A puff starts at half the given power.
        smokeSpeeds[smokeIndex] = power >> 1;
        smokeActive[smokeIndex] = true;

        int id = 120 + smokeIndex;
        // The mesh is shown and placed at once rather than on the next refresh.
        scene.meshes[id].setRenderingEnable(true);
        updateSmokeNode(smokeIndex);
    }

    /**
     * Positions a slot node at its stored position, turned against the camera heading and,
     * for standing or sitting slots, with the player car's heading.
     *
     * @param slotID slot index
     */
    private void updateSlotTransform(int slotID) {
        int id = slotID + 100;
        // Turning by -cameraHeading keeps the plane facing the camera.
        int yRotation = 0 - cameraHeading;

        scene.meshes[id].setTranslation(passengerX[slotID], passengerHeight[slotID], passengerZ[slotID]);
        // The plane is stood upright by the 90 degree turn about x before the yaw.
        rotateMeshAroundX(scene.meshes[id], 90, 1, 0, 0);
        // A standing or seated rider turns with the car heading as well.
        if (passengerMode[slotID] == MODE_STAND || passengerMode[slotID] == MODE_SIT) {
            yRotation += carHeading[playerIndex];
        }
        if (yRotation != 0) {
            scene.meshes[id].postRotate(yRotation, 0, 0, 1);
        }
    }

    /**
     * Advances all active smoke puffs.
     */
    private void updateSmoke() {
        ticksSinceSmoke++;
        for (int i = 0; i < smokeCount; i++) {
            if (!smokeActive[i]) {
                continue;
            }
            // Nodes are refreshed only when blinkPhase is 0 and before the move, so a shown puff
            // lags its stored position; expiry above height 300 is checked only in that refresh.
            if (blinkPhase == 0) {
                updateSmokeNode(i);
            }
            // At height 100 a puff rises 7 units per update; the rise grows with height.
            smokeY[i] += 4 + (smokeY[i] >> 5);   //rises faster the higher it is
            smokeX[i] += (int) (Math.sin(smokeAngles[i] * 0.017444445F) * smokeSpeeds[i]);
            smokeZ[i] += (int) (Math.cos(smokeAngles[i] * 0.017444445F) * smokeSpeeds[i]);
            // Drag removes a quarter of the spread speed each update.
            smokeSpeeds[i] -= smokeSpeeds[i] >> 2; //smoke Drag Factor

        }
    }

    /**
     * Updates a single smoke node: scale, transform and deactivation when expired.
     *
     * @param i smoke index
     */
    private void updateSmokeNode(int i) {
        int id = 120 + i;
        // Scale grows with height: 1 at height 100 and 2 at height 300.
        float scale = 1.0f + (smokeY[i] - 100) / 200.f;

        scene.meshes[id].setScale(scale, scale, scale);

        // Past height 300 the puff is freed and hidden.
        if (smokeY[i] > 300) {
            smokeActive[i] = false;
            scene.meshes[id].setRenderingEnable(false);
            scene.meshes[id].scale(scale, scale, scale);
        }

        scene.meshes[id].setTranslation(smokeX[i], smokeY[i], smokeZ[i]);

        rotateMeshAroundX(scene.meshes[id], 90, 1, 0, 0);

        // The plane faces the camera like the passenger planes.
        if (cameraHeading != 0) {
            scene.meshes[id].postRotate(0 - cameraHeading, 0, 0, 1);
        }

        if (smokeY[i] != 0) {
            // Spinning by height plus x gives each puff a changing twist.
            scene.meshes[id].postRotate(smokeY[i] + smokeX[i], 0, 1, 0);
        }
    }

    /**
     * Computes car tilt (roll/pitch/height) from the four wheel ground contacts.
     *
     * @param c car index
     */
    private void computeTilt(int c) {
        // A probe reading above 5 counts as touching ground.
        boolean wheel1Contact = wheelGround1[c] > 5;
        boolean wheel2Contact = wheelGround2[c] > 5;
        boolean wheel3Contact = wheelGround3[c] > 5;
        boolean wheel4Contact = wheelGround4[c] > 5;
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

        // With three or four contacts the average height lifts the body; with fewer, fixed pitch
        // or roll values tip it toward the touching wheels and averageHeight keeps its value.
        if (wheelCont > 2) {
            averageHeight[c] = wheelGround1[c] + wheelGround2[c] + wheelGround3[c] + wheelGround4[c] >> 2;
        } else if (wheel1Contact && wheel2Contact) {
            carPitch[c] = -6;
        } else if (wheel3Contact && wheel4Contact) {
            carPitch[c] = 6;
        } else if (wheel1Contact && wheel3Contact) {
            bank[c] = -8;
        } else if (wheel1Contact && wheel4Contact) {
            bank[c] = 8;
        } else if (wheel1Contact) {
            carPitch[c] = -6;
            bank[c] = -6;
        } else if (wheel2Contact) {
            carPitch[c] = -6;
            bank[c] = 6;
        } else if (wheel3Contact) {
            carPitch[c] = 6;
            bank[c] = -6;
        } else if (wheel4Contact) {
            carPitch[c] = 6;
            bank[c] = 6;
        }
        // The 90 cancels in updateVehicleParts, where adjustment is averageHeight - 1 -
        // carHopHeight.
        carY[c] = 90 + averageHeight[c];
    }

    /**
     * Sets the slot position from the car model and the given row.
     *
     * @param slotID slot index
     * @param c      car index
     * @param row    seat row
     */
    private void setSlotPosition(int slotID, int c, int row) {
        // Seat offsets exist only for the human models 1 to 3; row 1 is used standing and -1
        // seated.
        if (carModel[c] == 1) {
            passengerX[slotID] = (row) * 32;
            passengerHeight[slotID] = 30;
            passengerZ[slotID] = 100;
            return;
        } else if (carModel[c] == 2) {
            passengerX[slotID] = (row) * 32;
            passengerHeight[slotID] = 30;
            passengerZ[slotID] = 100;
            return;

        } else if (carModel[c] == 3) {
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
        // averageHeight 6 and carHopHeight 0 give adjustment 5 and height -20. Meshes carID+1 and
        // +2 sit at positive z, +3 and +4 at negative z, odd offsets at negative x. Models outside
        // 1..8 leave the wheels where they were.
        int adjustment = carY[c] - 91 - carHopHeight[c];

        // wheel offsets differ per car model
        if (carModel[c] == 1) {
            scene.meshes[carID + 1].setTranslation(-79, (-25) + wheelGround1[c] - (adjustment), 186);
            scene.meshes[carID + 2].setTranslation(79, (-25) + wheelGround2[c] - (adjustment), 186);
            scene.meshes[carID + 3].setTranslation(-79, (-25) + wheelGround3[c] - (adjustment), -37);
            scene.meshes[carID + 4].setTranslation(79, (-25) + wheelGround4[c] - (adjustment), -37);


        } else if (carModel[c] == 2) {
            scene.meshes[carID + 1].setTranslation(-64, (-25) + wheelGround1[c] - (adjustment), 173);
            scene.meshes[carID + 2].setTranslation(64, (-25) + wheelGround2[c] - (adjustment), 173);
            scene.meshes[carID + 3].setTranslation(-81, -25 + wheelGround3[c] - (adjustment), -47);
            scene.meshes[carID + 4].setTranslation(81, -25 + wheelGround4[c] - (adjustment), -47);

        } else if (carModel[c] == 3) {
            scene.meshes[carID + 1].setTranslation(-78, -25 + wheelGround1[c] - (adjustment), 186);
            scene.meshes[carID + 2].setTranslation(78, -25 + wheelGround2[c] - (adjustment), 186);
            scene.meshes[carID + 3].setTranslation(-79, -25 + wheelGround3[c] - (adjustment), -34);
            scene.meshes[carID + 4].setTranslation(79, -25 + wheelGround4[c] - (adjustment), -34);

        } else if (carModel[c] == 4) {
            scene.meshes[carID + 1].setTranslation(-75, -25 + wheelGround1[c] - (adjustment), 175);
            scene.meshes[carID + 2].setTranslation(75, -25 + wheelGround2[c] - (adjustment), 175);
            scene.meshes[carID + 3].setTranslation(-77, -25 + wheelGround3[c] - (adjustment), -44);
            scene.meshes[carID + 4].setTranslation(77, -25 + wheelGround4[c] - (adjustment), -44);

        } else if (carModel[c] == 5) {
            scene.meshes[carID + 1].setTranslation(-71, -25 + wheelGround1[c] - (adjustment), 164);
            scene.meshes[carID + 2].setTranslation(71, -25 + wheelGround2[c] - (adjustment), 164);
            scene.meshes[carID + 3].setTranslation(-73, -25 + wheelGround3[c] - (adjustment), -39);
            scene.meshes[carID + 4].setTranslation(73, -25 + wheelGround4[c] - (adjustment), -39);

        }
        else if (carModel[c] == 6) {
            scene.meshes[carID + 1].setTranslation(-81, -25 + wheelGround1[c] - (adjustment), 203);
            scene.meshes[carID + 2].setTranslation(81, -25 + wheelGround2[c] - (adjustment), 203);
            scene.meshes[carID + 3].setTranslation(-82, -25 + wheelGround3[c] - (adjustment), -24);
            scene.meshes[carID + 4].setTranslation(82, -25 + wheelGround4[c] - (adjustment), -24);

        } else if (carModel[c] == 7) {
            scene.meshes[carID + 1].setTranslation(-77, -25 + wheelGround1[c] - (adjustment), 180);
            scene.meshes[carID + 2].setTranslation(77, -25 + wheelGround2[c] - (adjustment), 180);
            scene.meshes[carID + 3].setTranslation(-79, -25 + wheelGround3[c] - (adjustment), -39);
            scene.meshes[carID + 4].setTranslation(79, -25 + wheelGround4[c] - (adjustment), -39);

        } else if (carModel[c] == 8) {
            scene.meshes[carID + 1].setTranslation(-78, -25 + wheelGround1[c] - (adjustment), 167);
            scene.meshes[carID + 2].setTranslation(78, -25 + wheelGround2[c] - (adjustment), 167);
            scene.meshes[carID + 3].setTranslation(-78, -25 + wheelGround3[c] - (adjustment), -49);
            scene.meshes[carID + 4].setTranslation(78, -25 + wheelGround4[c] - (adjustment), -49);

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
        // Cells are centred on multiples of 1595, as in updateCameraTransform.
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
        int currentTile = tileAt(tileX, tileZ);
        // Road cells block a 398-unit strip (a quarter of a cell) along each side that has no road
        // exit, and the corners between exits; shape codes come from classifyTile.
        if (currentTile == 1) {
            int shape = classifyTile(tileX, tileZ);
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
        // Other tile types, and road cells whose shape is -1, read 0.
        return 0;
    }

    private boolean checkInsideBounds(int left, int top, int right, int bottom, int px, int py)
    {
        // Uses strict comparisons, so a point on an edge counts as outside. On a hit, only one of
        // deltaX and deltaZ is set, to the distance from the point to the edge chosen by the
        // larger offset from the centre, and the other stays 0.
        if(px > left && py > top && px < right && py < bottom)
        {
            // Example: box 0 to 1595 and point (1500, 800) give offX 703 and offY 3, so deltaX
            // becomes 95 and the point is pushed to the right edge.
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
        // Hits can dent the car again once the cooldown has counted down.
        if(carCooldown[car] > 0)
            carCooldown[car]--;
        // Steering from input or AI is limited to ±25 before use.
        if(carSteering[car] > 25)
            carSteering[car] = 25;
        else
        if(carSteering[car] < -25)
            carSteering[car] = -25;
        int slip;
        // Slip applies only when carHopHeight is under 2, |speed| exceeds 1, and averageHeight or
        // carDamage is over its threshold. Subtracting half of slip centres the random torque on
        // zero, and the torque scales with speed/128.
        if(carHopHeight[car] < 2 && (speed[car] > 1 || speed[car] < -1) && (averageHeight[car] > 3 || carDamage[car] > 5))
        {
            // Slip grows with ground roughness and damage.
            slip = averageHeight[car] + carDamage[car];
            int torque = speed[car] * (screen.randomInt(slip) - (slip >> 1)) >> 7;
            // When carTileType is 1, the drag is four times weaker (>>9 instead of >>7) and roll is
            // left undisturbed.
            if(carTileType[car] == 1)
                speed[car] -= (speed[car] * averageHeight[car]) >> 9;
            else
            {
                carTurnRate[car] += torque >> 1;
                speed[car] -= (speed[car] * averageHeight[car]) >> 7;
            }
            carPitch[car] += torque;
            bank[car] += torque;
        }
        // carBraking moves one step toward zero on every tick.
        carBraking[car] += -GraphicsService.sign(carBraking[car]);
        // The steering factor comes from speed/8 plus carBraking plus the direction of travel, and
        // is clamped to ±8.
        if((slip = (speed[car] >> 3) + carBraking[car] + GraphicsService.sign(speed[car])) < -8)
            slip = -8;
        else
        if(slip > 8)
            slip = 8;
        // Turn rate gains steering times the factor over 16 and loses turnRate * 64 / (|speed| +
        // 32): steering 25 at speed 64 gives factor 9 clamped to 8, so 12 is added.
        carTurnRate[car] += ((carSteering[car] * slip) >> 4) - ((carTurnRate[car] << 6) / (Math.abs(speed[car]) + 32));
        carTurnRate[car] += -GraphicsService.sign(carTurnRate[car] >> 1);
        // The sign term turns one more degree toward the steering direction whenever the car
        // moves.
        carHeading[car] += (carTurnRate[car] >> 2) + GraphicsService.sign(carSteering[car] * speed[car]);
        // aimAngle eases toward carHeading by 1/(carSmoothing+1) of the gap. The next line
        // adds one more unit, so the gap still closes when the division rounds to zero.
        aimAngle[car] += (carHeading[car] - aimAngle[car]) / (carSmoothing[car] + 1);
        aimAngle[car] += GraphicsService.sign(carHeading[car] - aimAngle[car]);
        // While braking, speed loses speed >> (4 + carBraking), divided by one plus a quarter of
        // the drift; otherwise a flat sixteenth.
        if(carBraking[car] > 0)
            speed[car] -= (speed[car] >> 4 + carBraking[car]) / (Math.abs(carHeading[car] - aimAngle[car] >> 2) + 1);
        else
            speed[car] -= (speed[car] >> 4);
        // The car moves along aimAngle, and its cell is recomputed with the same rounding as the
        // camera.
        advancePosition(car);
        carCellX[car] = (carX[car] + 797) / 1595;
        carCellZ[car] = (carZ[car] + 797) / 1595;
        // Wheel spin grows by speed, so faster cars roll their wheels faster.
        wheelSpin[car] += speed[car];
        if(wheelSpin[car] > 360)
            wheelSpin[car] -= 360;
        int dirMul = GraphicsService.sign(speed[car]);
        // Roll eases toward the drift angle, signed by direction; past ±8 it is capped and speed
        // loses 1/32.
        bank[car] += ((dirMul * (aimAngle[car] - carHeading[car]) - bank[car]) >> 1) - GraphicsService.sign(bank[car]);
        if(bank[car] > 8 || bank[car] < -8)
        {
            speed[car] -= speed[car] >> 5;
            bank[car] = GraphicsService.sign(bank[car]) << 3;
        }
        // On the ground, pitch eases toward half the speed change since updateCar stored
        // prevSpeed.
        if(carHopHeight[car] < 2)
            carPitch[car] += (((speed[car] - prevSpeed) >> 1) - carPitch[car] >> 1) - GraphicsService.sign(carPitch[car]);
        if(carPitch[car] > 20 || carPitch[car] < -20)
            carPitch[car] = 20 * GraphicsService.sign(carPitch[car]);
    }

    /**
     * Moves a passenger's plane from the world into the player car's tilted group, so it rides
     * with the car, and sets it seated or standing.
     */
    private void attachPassengerModel(int passenger, boolean sit)
    {
        int idx = passenger + 100;
        // The plane is taken out of the world first, since a node sits under one parent.
        if(scene.meshes[idx] != null)
            scene.world.removeChild(scene.meshes[idx]);
        carGroups[playerIndex].addChild(scene.meshes[idx]);
        // Above carModel 3 the passenger rides hidden.
        if(carModel[playerIndex] > 3)
            scene.meshes[idx].setRenderingEnable(false);
        if(sit)
        {
            passengerState[passenger] = STATE_SEATED;
            passengerMode[passenger] = MODE_SIT;
        } else
        {
            passengerState[passenger] = STATE_RIDING;
            passengerMode[passenger] = MODE_STAND;
        }
    }

    /**
     * Advances one passenger's state machine against the player car and targetX and targetZ, then
     * moves and animates the plane by its mode.
     */
    private void updatePassenger(int passenger)
    {
        int distX = 0;
        int distZ = 0;
        carHeadingSin[playerIndex] = (float)Math.sin(carHeading[playerIndex] * 0.017444445F);
        carHeadingCos[playerIndex] = (float)Math.cos(carHeading[playerIndex] * 0.017444445F);
        // side is the sign of the passenger's offset across the car's heading, so targets beside
        // the car stay on the passenger's side.
        int side = GraphicsService.sign((int)((passengerX[passenger] - carX[playerIndex]) * carHeadingCos[playerIndex] - (passengerZ[passenger] - carZ[playerIndex]) * carHeadingSin[playerIndex]));
        if(passengerState[passenger] == STATE_DODGING)
        {
            // STATE_DODGING sends the passenger 797 units to the side. STATE_ALIGHTING and
            // STATE_APPROACHING below use 150.
            passengerTargetX[passenger] = carX[playerIndex] + (int)(carHeadingCos[playerIndex] * 797F) * side;
            passengerTargetZ[passenger] = carZ[playerIndex] - (int)(carHeadingSin[playerIndex] * 797F) * side;
        } else
        if(passengerState[passenger] == STATE_ALIGHTING || passengerState[passenger] == STATE_APPROACHING)
        {
            passengerTargetX[passenger] = carX[playerIndex] + (int)(carHeadingCos[playerIndex] * 150F) * side;
            passengerTargetZ[passenger] = carZ[playerIndex] - (int)(carHeadingSin[playerIndex] * 150F) * side;
        } else
        if(passengerState[passenger] == STATE_BOARDING)
        {
            // Boarding aims 35 units across and 100 along the heading from the car centre.
            passengerTargetX[passenger] = carX[playerIndex] + (int)(carHeadingCos[playerIndex] * 35F) + (int)(carHeadingSin[playerIndex] * 100F);
            passengerTargetZ[passenger] = carZ[playerIndex] - (int)(carHeadingSin[playerIndex] * 35F) + (int)(carHeadingCos[playerIndex] * 100F);
        } else
        if(passengerState[passenger] == STATE_RIDING || passengerState[passenger] == STATE_LEAVING || passengerState[passenger] == STATE_RETURNING || passengerState[passenger] == STATE_WAITING || passengerState[passenger] == STATE_ARRIVED)
        {
            // These states walk toward the shared target point.
            passengerTargetX[passenger] = targetX;
            passengerTargetZ[passenger] = targetZ;
        }
        // A seated rider has no target distance.
        if(passengerState[passenger] != STATE_SEATED)
        {
            if(passengerState[passenger] == STATE_RIDING)
            {
                // While riding (STATE_RIDING), distance is measured from the car to the target,
                // because the passenger moves with the car.
                distX = passengerTargetX[passenger] - carX[playerIndex];
                distZ = passengerTargetZ[passenger] - carZ[playerIndex];
            } else
            {
                distX = passengerTargetX[passenger] - passengerX[passenger];
                distZ = passengerTargetZ[passenger] - passengerZ[passenger];
            }
            passengerTargetDistance = GraphicsService.isqrt(distX * distX + distZ * distZ);
        }
        if(passengerState[passenger] == STATE_APPROACHING)
        {
            passengerMode[passenger] = MODE_WALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carZ[playerIndex];
            int dist = GraphicsService.isqrt(dx * dx + dz * dz);
            // Pickup is abandoned (STATE_RETURNING) if |speed| exceeds 10 or the car is more than
            // 797 units away.
            if(speed[playerIndex] > 10 || speed[playerIndex] < -10 || dist > 797)
                passengerState[passenger] = STATE_RETURNING;
            if(passengerTargetDistance < 28)
            {
                passengerState[passenger] = STATE_BOARDING;
                passengerJumpVel[passenger] = 60;
                pickupPending = false;
                System.out.println("CalcNewDelivery");
                int cellCol = 0;
                int cellRow = 0;
                int deliveryDist;
                int offX;
                int offZ;
                // pick a random grid cell of type 1 far enough from the current target
                for(deliveryDist = 0; tileTypes[cellCol][cellRow] != 1 || deliveryDist < 3190; deliveryDist = GraphicsService.isqrt(offX * offX + offZ * offZ))
                {
                    // The loop starts with cell (0, 0) and repeats until it finds a type-1 cell at
                    // least 3190 units (two cells) from the old target.
                    System.out.println("Searching NewDelivery");
                    cellCol = screen.randomInt(spawnCellRange) + 2;
                    cellRow = screen.randomInt(spawnCellRange) + 2;
                    offX = targetX - cellCol * 1595;
                    offZ = targetZ - cellRow * 1595;
                }

                // Targets sit 398 units past the cell origin on both axes.
                targetX = cellCol * 1595 + 398;
                targetZ = cellRow * 1595 + 398;
                // Slot 106 is the disk marking the target.
                scene.meshes[106].setTranslation(targetX, 46F, targetZ);
                // Example: the shortest trip of 3190 at level 0 and difficulty 2 adds (3190 - 5) /
                // 45 = 70 before the eighth of timeLeft is taken away.
                tripDistance = deliveryDist;
                // timeLeft is a running value that loses an eighth of itself on each update and
                // gains the trip length scaled down by levelNumber and difficulty. pickupTimeLeft
                // keeps a copy so the drop-off grading can compare against it later.
                timeLeft += (tripDistance - (levelNumber + 1) * 5) / (25 + difficulty * 10) - (timeLeft >> 3);
                pickupTimeLeft = timeLeft;
                System.out.println("CalcNewDelivery:" + targetX + "," + targetZ);
            }
        } else
        if(passengerState[passenger] == STATE_WAITING)
        {
            // A waiting passenger walks to the target point.
            passengerMode[passenger] = MODE_WALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carZ[playerIndex];
            int dist = GraphicsService.isqrt(dx * dx + dz * dz);
            // Boarding starts only within 298 units. A car arriving faster sends the passenger
            // aside to STATE_DODGING, and the current state is saved to return to.
            if(dist < 298)
                if(speed[playerIndex] < 10 && speed[playerIndex] > -10)
                    passengerState[passenger] = STATE_APPROACHING;
                else
                {
                    passengerPrevState[passenger] = passengerState[passenger];
                    passengerState[passenger] = STATE_DODGING;
                }
        } else
        if(passengerState[passenger] == STATE_RETURNING)
        {
            // A passenger sent back walks to the target and waits there again.
            passengerMode[passenger] = MODE_WALK;
            if(passengerTargetDistance < 25)
                passengerState[passenger] = STATE_WAITING;
        } else
        if(passengerState[passenger] == STATE_DODGING)
        {
            // A dodging passenger walks out of the way until more than 498 units from the target,
            // then resumes its saved state.
            passengerMode[passenger] = MODE_WALK;
            if(passengerTargetDistance > 498)
                passengerState[passenger] = passengerPrevState[passenger];
        } else
        if(passengerState[passenger] == STATE_LEAVING)
        {
            // After alighting the passenger walks off and is marked arrived within 25 units.
            passengerMode[passenger] = MODE_WALK;
            if(passengerTargetDistance < 25)
                passengerState[passenger] = STATE_ARRIVED;
        } else
        if(passengerState[passenger] == STATE_BOARDING || passengerState[passenger] == STATE_ALIGHTING)
        {
            passengerMode[passenger] = MODE_FLY;
            // 130 acts as the floor height. On landing, STATE_BOARDING boards the car and
            // STATE_ALIGHTING switches to walking toward the target (STATE_LEAVING).
            if(passengerHeight[passenger] < 130)
            {
                if(passengerState[passenger] == STATE_BOARDING)
                    attachPassengerModel(passenger, false);
                if(passengerState[passenger] == STATE_ALIGHTING)
                    passengerState[passenger] = STATE_LEAVING;
                passengerHeight[passenger] = 130;
                passengerJumpVel[passenger] = 0;
            }
        } else
        if(passengerState[passenger] == STATE_RIDING)
        {
            passengerMode[passenger] = MODE_STAND;
            if(passengerTargetDistance < 398 && speed[playerIndex] < 10 && speed[playerIndex] > -10)
            {
                // Compares how far timeLeft moved since pickup with the trip length. For
                // example, pickupTimeLeft-timeLeft = 20 and tripDistance = 3200 give 2000/101 = 19,
                // which is below 65 and grades Good.
                int dClock = (100 * (pickupTimeLeft - timeLeft)) / ((tripDistance >> 5) + 1);
                System.out.println("dClock:" + dClock + " / " + tripDistance);
                if(dClock < 65)
                {
                    System.out.println("Good!!");
                    // Good, medium and poor pay 500, 250 and 125, each plus tripDistance / 32;
                    // banners use texts[50] to texts[52].
                    showBanner(texts[50], screen.width << 1);
                    score += 500 + (tripDistance >> 5);
                } else
                if(dClock < 80)
                {
                    System.out.println("Medium!!");
                    showBanner(texts[51], screen.width << 1);
                    score += 250 + (tripDistance >> 5);
                } else
                {
                    System.out.println("Poor!!");
                    showBanner(texts[52], screen.width << 1);
                    score += 125 + (tripDistance >> 5);
                }
                formatScore();
                deliveries++;
                // The level ends after levelNumber/4+2 deliveries: levelNumber 0 needs 2 and
                // levelNumber 4 needs 3.
                if(deliveries > levelNumber / 4 + 1)
                {
                    showBanner(texts[54], screen.width << 2);
                    levelComplete = true;
                }
                // The rider's plane returns from the car group to the world before it jumps off.
                carGroups[playerIndex].removeChild(scene.meshes[passenger + 100]);
                scene.world.addChild(scene.meshes[passenger + 100]);
                scene.meshes[passenger + 100].setRenderingEnable(true);
                passengerMode[passenger] = MODE_FLY;
                passengerState[passenger] = STATE_ALIGHTING;
                // Jump velocity 60 with height 130 starts the hop out of the car.
                passengerJumpVel[passenger] = 60;
                passengerX[passenger] = carX[playerIndex];
                passengerHeight[passenger] = 130;
                passengerZ[passenger] = carZ[playerIndex];
                passengerTargetX[passenger] = carX[playerIndex] + (int)(carHeadingCos[playerIndex] * 150F) * side;
                passengerTargetZ[passenger] = carZ[playerIndex] - (int)(carHeadingSin[playerIndex] * 150F) * side;
                distX = passengerTargetX[passenger] - passengerX[passenger];
                distZ = passengerTargetZ[passenger] - passengerZ[passenger];
            }
        } else
        if(passengerState[passenger] == STATE_ARRIVED)
        {
            // An arrived passenger stands talking; the first update here calls placePassenger to
            // choose the next pickup.
            passengerMode[passenger] = MODE_TALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carZ[playerIndex];
            int dist = GraphicsService.isqrt(dx * dx + dz * dz);
            if(!pickupPending)
                placePassenger(passenger);
            // Once the car is more than a cell away, a new passenger model is created at the
            // target and the state resets to STATE_WAITING.
            if(dist > 1595)
            {
                // A fresh human sprite is loaded into slot 101 for the next customer.
                loadPassengerSprite(1, "/data/acc/human/human_0" + (screen.randomInt(7) + 1));
                screen.resetFrameTimer();
                passengerState[passenger] = STATE_WAITING;
                passengerX[passenger] = targetX;
                passengerZ[passenger] = targetZ;
            }
            // A car near the arrived passenger at speed above 5 sends them aside.
            if(dist < 398 && (speed[playerIndex] > 5 || speed[playerIndex] < -5))
            {
                passengerPrevState[passenger] = passengerState[passenger];
                passengerState[passenger] = STATE_DODGING;
            }
        }
        if(passengerMode[passenger] == MODE_WALK)
        {
            // Walking speed is a quarter of the remaining distance plus one, capped at 40.
            passengerHeadings[passenger] = (int)GraphicsService.angleOf(distZ, distX);
            passengerSpeeds[passenger] = (passengerTargetDistance >> 2) + 1;
            if(passengerSpeeds[passenger] > 40)
                passengerSpeeds[passenger] = 40;
            passengerX[passenger] += (int)(passengerSpeeds[passenger] * Math.sin(passengerHeadings[passenger] * 0.017444445F));
            passengerZ[passenger] += (int)(passengerSpeeds[passenger] * Math.cos(passengerHeadings[passenger] * 0.017444445F));
            // Gravity of 8 acts on every walking update; below height 130 the model lands.
            passengerJumpVel[passenger] += -8;
            passengerHeight[passenger] += passengerJumpVel[passenger];
            if(passengerSpeeds[passenger] > 5)
            {
                // At speeds above 5 each landing starts a new hop of twice the speed (at most 15)
                // and advances the step frame.
                if(passengerHeight[passenger] < 130)
                {
                    passengerHeight[passenger] = 130;
                    passengerJumpVel[passenger] = passengerSpeeds[passenger] << 1;
                    if(passengerJumpVel[passenger] > 15)
                        passengerJumpVel[passenger] = 15;
                    passengerFrame[passenger]++;
                    if(passengerFrame[passenger] > 2)
                        passengerFrame[passenger] = 1;
                    int dif = GraphicsService.positiveMod(cameraHeading, 360) - GraphicsService.positiveMod(passengerHeadings[passenger], 360);
                    // Frames 5 and 6 are chosen only when dif is exactly -90; any other value
                    // shows frame 1 or 2.
                    if(dif > -90 || dif < -90)
                        setPassengerFrame(passenger, passengerFrame[passenger]);
                    else
                    if(dif <= -90 && dif >= -90)
                        setPassengerFrame(passenger, passengerFrame[passenger] + 4);
                }
            } else
            {
                // At low speed the model stays on the ground and changes frame every 20 units
                // walked.
                passengerStepDistance[passenger] += passengerSpeeds[passenger];
                passengerHeight[passenger] = 130;
                if(passengerStepDistance[passenger] > 20)
                {
                    passengerStepDistance[passenger] = 0;
                    passengerFrame[passenger]++;
                    if(passengerFrame[passenger] > 2)
                        passengerFrame[passenger] = 1;
                    setPassengerFrame(passenger, passengerFrame[passenger]);
                }
            }
        } else
        if(passengerMode[passenger] == MODE_FLY)
        {
            // In flight gravity is 16 and half the remaining horizontal gap is closed each update.
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] += -16;
            passengerHeight[passenger] += passengerJumpVel[passenger];
            passengerX[passenger] += distX >> 1;
            passengerZ[passenger] += distZ >> 1;
            passengerFrame[passenger] = 5;
            setPassengerFrame(passenger, passengerFrame[passenger]);
        }
        // A standing rider sits at row 1 of the model's seat offsets with frame 3.
        if(passengerMode[passenger] == MODE_STAND)
        {
            setSlotPosition(passenger, playerIndex, 1);
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] = 0;
            passengerFrame[passenger] = 3;
            setPassengerFrame(passenger, passengerFrame[passenger]);
        }
        if(passengerMode[passenger] == MODE_SIT)
        {
            setSlotPosition(passenger, playerIndex, -1);
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] = 0;
            // In model 1 the seated rider's frame follows the car's travel, changing every 200
            // units.
            if(carModel[playerIndex] == 1)
            {
                passengerStepDistance[passenger] += GraphicsService.abs(speed[playerIndex]);
                if(passengerStepDistance[passenger] > 200)
                {
                    passengerStepDistance[passenger] -= 200;
                    passengerFrame[passenger]++;
                    if(passengerFrame[passenger] > 2)
                        passengerFrame[passenger] = 1;
                    setPassengerFrame(passenger, passengerFrame[passenger] + 2);
                    return;
                }
            } else
            {
                passengerFrame[passenger] = 3;
                setPassengerFrame(passenger, passengerFrame[passenger]);
            }
        }
    }

    /**
     * Picks the next pickup cell at least 6380 units (four cells) from the current target, grants
     * time for it, moves the target there and marks the passenger arrived.
     */
    private void placePassenger(int passenger)
    {
        // pickupPending stops the arrived state from calling this again until the passenger
        // boards.
        pickupPending = true;
        int spotX = 0;
        int spotZ = 0;
        int dist;
        int offX;
        int offZ;
        // pick a random grid cell of type 1 far enough from the current target
        for(dist = 0; tileTypes[spotX][spotZ] != 1 || dist < 6380; dist = GraphicsService.isqrt(offX * offX + offZ * offZ))
        {
            // The first pass tests cell (0, 0) with distance 0, so at least one random pick is
            // always made.
            System.out.println("Searching NewPassenger");
            spotX = screen.randomInt(spawnCellRange) + 2;
            spotZ = screen.randomInt(spawnCellRange) + 2;
            offX = targetX - spotX * 1595;
            offZ = targetZ - spotZ * 1595;
        }

        System.out.println("DistanceVal:" + dist);
        timeLeft += (dist - (levelNumber + 1) * 5) / (25 + difficulty * 10) - (timeLeft >> 3);
        targetX = spotX * 1595 + 398;
        targetZ = spotZ * 1595 + 398;
        scene.meshes[106].setTranslation(targetX, 46F, targetZ);
        // The passenger now waits at ARRIVED, so updatePassenger applies the arrived rules.
        passengerState[passenger] = STATE_ARRIVED;
    }

    /**
     * Applies throttle, steering and gear for one car, then one physics step; AI cars use a fixed
     * throttle, car 0 reads the keys.
     */
    private void updateCar(int car, boolean isAI)
    {
        if(isAI)
        {
            // prevSpeed is shared; updateCarPhysics reads it for this car's pitch right after.
            prevSpeed = speed[car];
            // After a head-on hit an AI car coasts while carStall counts down, then throttles by 7
            // less an eighth of its steering.
            if(carStall[car] < 0)
                speed[car] += 7 - (Math.abs(carSteering[car]) >> 3);
            else
                carStall[car]--;
            speed[car] -= speed[car] >> 4;
            // Faster AI cars get more drift: speed 90 gives carSmoothing 3.
            carSmoothing[car] = Math.abs(speed[car]) / 30;
            updateCarPhysics(car);
            return;
        }
        prevSpeed = speed[car];
        // Steering left adds 3 when already left, or halves the opposite lock and adds 1: -10 goes
        // to -4, -1, then 1.
        if(keys.handleKey(1, false) | keys.getKeyState(2) | keys.getKeyState(Canvas.KEY_NUM4))
        {
            keys.setKeyState(2, false);
            if(carSteering[car] > 0)
                carSteering[car] += 3;
            else
                carSteering[car] += -(carSteering[car] >> 1) + 1;
        } else
        if(keys.handleKey(2, false) | keys.getKeyState(5) | keys.getKeyState(Canvas.KEY_NUM6))
        {
            keys.setKeyState(5, false);
            if(carSteering[car] < 0)
                carSteering[car] += -3;
            else
                carSteering[car] += -(carSteering[car] >> 1) + -1;
        } else
        {
            // With no steering key the lock halves and steps one more toward 0.
            carSteering[car] += -(carSteering[car] >> 1) + -GraphicsService.sign(carSteering[car]);
        }
        if(gearRepeatDelay > 0)
            gearRepeatDelay--;
        int braking = 0;
        // gameOver forces gear to 0.
        if(gameOver)
        {
            gear = 0;
        } else
        if(keys.handleKey(3, false) | keys.getKeyState(1) | keys.getKeyState(Canvas.KEY_NUM2))
        {
            keys.setKeyState(1, false);
            if(speed[car] < 0)
                braking = 1;
            else
                carBraking[car] = 0;
            // gear steps between -1 and 3, at most once per 5 ticks while a key is held;
            // gearRepeatDelay is the repeat delay.
            if(gearRepeatDelay < 1 && gear < 3)
            {
                gear++;
                gearRepeatDelay = 5;
            }
        } else
        if(keys.handleKey(4, false) | keys.getKeyState(6) | keys.getKeyState(Canvas.KEY_NUM8))
        {
            keys.setKeyState(6, false);
            if(speed[car] > 0)
                braking = 1;
            else
                carBraking[car] = 0;
            if(gearRepeatDelay < 1 && gear > -1)
            {
                gear--;
                gearRepeatDelay = 5;
            }
        } else
        {
            // With neither key, repeats and braking reset.
            gearRepeatDelay = 0;
            carBraking[car] = 0;
        }
        // dir is the travel direction before the throttle is applied.
        int dir = GraphicsService.sign(speed[car]);
        // Each step of gear adds 50 forward or 150 in reverse, divided by 20+carDamage.
        if(gear > 0)
            speed[car] += (gear * 50) / (20 + carDamage[car]);
        else
        if(gear < 0)
        {
            // Reverse pulls 150 per gear step, so gear -1 gives -7; the tail light shows while not
            // moving forward.
            speed[car] += (gear * 150) / (20 + carDamage[car]);
            if(dir <= 0)
                carTailLight[car] = 30;
        }
        // Neutral or braking takes 10 per update toward zero, lights the tail light and raises
        // carBraking up to 5.
        if(gear == 0 || braking != 0)
        {
            speed[car] -= dir * 10;
            if(carTailLight[car] < 15)
                carTailLight[car] = 15;
            if(carBraking[car] < 5)
                carBraking[car]++;
            // When the step crosses zero the car stops instead of reversing.
            if(GraphicsService.sign(speed[car]) == -dir)
                speed[car] = 0;
        }
        // The player's drift follows speed / 8.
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

			// A new cell means a new target; the tile type is refreshed first because planMove
			// reads it.
			if (carCellX[index] != prevCarCellX[index] || carCellZ[index] != prevCarCellZ[index]) {
				carTileType[index] = tileAt(carCellX[index], carCellZ[index]);
				planMove(index);
			}

			int diff;

			// normalise the heading difference to -180..180
			if ((diff = (int)GraphicsService.angleOf(carZ[index] - carTargetZ[index], carX[index]
					- carTargetX[index]) - GraphicsService.positiveMod(carHeading[index], 360)) < -180) {
				diff += 360;
			} else if (diff > 180) {
				diff -= 360;
			}

			// AI cars always brake lightly so they slow in turns.
			carBraking[index] = 1;
			// Small heading errors steer by four fifths; larger errors steer four fifths to one
			// side and six fifths to the other, capped at ±35.
			if (diff > -10 && diff < 10) {
				carSteering[index] = (diff << 2) / 5;
			} else {
				if (diff > 0) {
					carSteering[index] = (diff << 2) / 5;
				} else {
					carSteering[index] = diff * 6 / 5;
				}

				if (carSteering[index] < -35) {
					carSteering[index] = -35;
				} else if (carSteering[index] > 35) {
					carSteering[index] = 35;
				}
			}

			// The probe point is 398 units along -carSin and -carCos, the way the car moves at
			// positive speed.
			int probeX = (int)(carX[index] - carSin[index] * 398.0F);
			int probeY = (int)(carZ[index] - carCos[index] * 398.0F);
			int other = 0;

			// look for another car close to the point ahead of this one
			int hit;
			while (true) {
				if (other >= carCount) {
					hit = -1;
					break;
				}

				if (index != other) {
					int dxp = carX[other] - probeX;
					int dyp = carZ[other] - probeY;

					// 62500 is 250 squared.
					if (dxp * dxp + dyp * dyp < 62500) {
						hit = other;
						break;
					}
				}

				other++;
			}

			// A car ahead makes the AI brake harder, light its tail light, lose an eighth of its
			// speed and start a headlight flash.
			if (hit > -1) {
				carBraking[index] = 2;
				carTailLight[index] = 15;
				speed[index] -= speed[index] >> 3;
				if (headlightFlash[index] < 1) {
					headlightFlash[index] = 10;
				}
			}

			// A car on a cell without a tile mesh is outside the drawn area and is moved near the
			// camera.
			if (tileMesh[carCellX[index]][carCellZ[index]] == 0) {
				int tries = 0;

				int placed;
				while (true) {
					if (tries >= 5) {
						placed = 0;
						break;
					}

					// Each try picks a point 2.5 cells from the camera, along the view direction
					// within about 50 degrees, and keeps it only on a straight road cell with a
					// mesh.
					float angle = (cameraHeading + screen.randomInt(100) - 50) * 0.017444445F;
					int px = cameraX - (int)(Math.sin(angle) * 1595.0 * 2.5);
					int py = cameraZ - (int)(Math.cos(angle) * 1595.0 * 2.5);
					int cx = (px + 797) / 1595;
					int cy = (py + 797) / 1595;
					if (tileMesh[cx][cy] != 0 && tileAt(cx, cy) == 1
							&& (classifyTile(cx, cy) == 1 || classifyTile(cx, cy) == 2)) {
						int oldCellX = carCellX[index];
						int oldCellY = carCellZ[index];
						carCellX[index] = cx;
						carCellZ[index] = cy;
						int oldX = carX[index];
						int oldY = carZ[index];
						carX[index] = px;
						carZ[index] = py;
						// If cars 1 and 2 end up within 797 units (sum of axis gaps) the move is
						// undone and another spot is tried.
						if ((Math.abs(carX[2] - carX[1]) + Math.abs(carZ[2] - carZ[1]) < 797 ? 1
								: 0) == 0) {
							placeCar(index, cx, cy);
							placed = 1;
							break;
						}

						System.out.println("Interference");
						carCellX[index] = oldCellX;
						carCellZ[index] = oldCellY;
						carX[index] = oldX;
						carZ[index] = oldY;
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
			if (carCellX[index] != prevCarCellX[index] || carCellZ[index] != prevCarCellZ[index]) {
				carTileType[index] = tileAt(carCellX[index], carCellZ[index]);
			}

			// At detail 0 and 1 the player car smokes on every second pass while moving and
			// sliding, tilting hard, or leaning on a non-road cell.
			if (detailLevel < 2 && blinkPhase == 0 && (speed[index] < -2 || speed[index] > 2)
					&& (bank[index] < -7 || bank[index] > 7 || carPitch[index] < -3
					|| carPitch[index] > 3 || bank[index] != 0 && carTileType[index] != 1)) {
				// Puffs start 50 units from the centre along the direction of motion.
				int offset = 50 * GraphicsService.sign(speed[index]);
				emitSmoke((int)(carX[index] + carSin[index] * offset), carY[index],
						(int)(carZ[index] + carCos[index] * offset), carHeading[index],
						speed[index] >> 1);
			}
		}

		// 10176100 is 3190 squared, two cells; cars farther away are hidden and skip all node
		// updates.
		int gapX = Math.abs(carX[index] - cameraX);
		int gapY = Math.abs(carZ[index] - cameraZ);
		carCameraDistanceSq[index] = gapX * gapX + gapY * gapY;
		averageHeight[index] = 0;
		if (carCameraDistanceSq[index] < 10176100) {
			int base = 150 + index * 9;
			// The tail light fades by 4 per update down to 0.
			if (carTailLight[index] > 0) {
				carTailLight[index] -= 4;
			}

			if (carTailLight[index] < 0) {
				carTailLight[index] = 0;
			}

			if (detailLevel < 3) {
				scene.meshes[base + 6].setRenderingEnable((carTailLight[index] != 0 || night)
						&& carHitFlags[index] == 0);
				// A faint tail light is tinted red; from 15 up it is a grey that brightens with
				// the value.
				if (carTailLight[index] < 15) {
					setSpriteColor(base + 6, 100 + (carTailLight[index] << 3), carTailLight[index] << 2,
							carTailLight[index] << 1);
				} else {
					setSpriteColor(base + 6, carTailLight[index] << 3, carTailLight[index] << 3, carTailLight[index]
							<< 3);
				}
			}

			// A hop rises by carHopSpeed with gravity 10, and pitch is forced to ±8 by its
			// direction.
			if (carHopHeight[index] > 0) {
				carHopHeight[index] += carHopSpeed[index];
				carHopSpeed[index] -= 10;
				carPitch[index] = GraphicsService.sign(carHopSpeed[index] >> 3) << 3;
			}

			// On landing the hop bounces back at a quarter of its speed and stops once that falls
			// under 10.
			if (carHopHeight[index] <= 0) {
				carHopSpeed[index] = -(carHopSpeed[index] >> 2);
				if (GraphicsService.abs(carHopSpeed[index]) < 10) {
					carHopHeight[index] = 0;
					carHopSpeed[index] = 0;
				} else {
					carHopHeight[index] = 1;
				}
			}

			bodyGroups[index].setTranslation(carX[index], carY[index], carZ[index]);
			rotateGroupAroundY(bodyGroups[index], carHeading[index], 0.0F, 1.0F, 0.0F);
			// The shadow shifts and stretches slightly with the car's direction.
			scene.meshes[base + 5].setTranslation(15.0F * carSin[index], -47 + averageHeight[index],
					75.0F + (float)(0.27 * carCos[index]));
			scene.meshes[base + 5].setScale(0.14F * (5.0F + Math.abs(carSin[index])), 0.9F,
					0.25F * (5.0F + Math.abs(carCos[index])));
			// Within 2391 units the wheels are shown and, for the player, the ground is probed at
			// four points.
			if (carCameraDistanceSq[index] < 5716881) {
				if (index == playerIndex) {
					collided = false;
					// probe the ground at the front-left, front-right, rear-right and rear-left corners
					int aimX = (int)(carX[index] + 250.0 * Math.sin((aimAngle[index] - 25) * 0.017444445F));
					int aimY = (int)(carZ[index] + 250.0 * Math.cos((aimAngle[index] - 25) * 0.017444445F));
					int groundA = computeCollisionMask(aimX, aimY);
					// A higher reading is taken at once; a lower one halves the stored height each
					// update.
					if (wheelGround1[index] <= groundA) {
						wheelGround1[index] = groundA;
					} else {
						wheelGround1[index] -= wheelGround1[index] >> 1;
					}

					// If a probe point hit a block, the remaining probes are skipped and the turn
					// rate kicks the car away from that side.
					if (collided) {
						carTurnRate[index] = Math.abs(speed[index] >> 1) + 5;
					} else {
						aimX = (int)(carX[index] + 250.0 * Math.sin((aimAngle[index] + 25) * 0.017444445F));
						aimY = (int)(carZ[index] + 250.0 * Math.cos((aimAngle[index] + 25) * 0.017444445F));
						int groundB = computeCollisionMask(aimX, aimY);
						if (wheelGround2[index] <= groundB) {
							wheelGround2[index] = groundB;
						} else {
							wheelGround2[index] -= wheelGround2[index] >> 1;
						}

						if (collided) {
							carTurnRate[index] = -Math.abs(speed[index] >> 1) - 5;
						} else {
							aimX = (int)(carX[index] - 100.0 * Math.sin((aimAngle[index] + 30) * 0.017444445F));
							aimY = (int)(carZ[index] - 100.0 * Math.cos((aimAngle[index] + 30) * 0.017444445F));
							int groundC = computeCollisionMask(aimX, aimY);
							if (wheelGround3[index] <= groundC) {
								// A rear wheel climbing higher ground starts a hop at a quarter of
								// the speed.
								if (wheelGround3[index] < groundC && carHopSpeed[index] == 0) {
									carHopSpeed[index] = GraphicsService.abs(speed[index]) >> 2;
									carHopHeight[index] = 1;
								}

								wheelGround3[index] = groundC;
							} else {
								wheelGround3[index] -= wheelGround3[index] >> 1;
							}

							if (collided) {
								carTurnRate[index] = -Math.abs(speed[index] >> 1) - 5;
							} else {
								aimX = (int)(carX[index] - 100.0 * Math.sin((aimAngle[index] - 30) * 0.017444445F));
								aimY = (int)(carZ[index] - 100.0 * Math.cos((aimAngle[index] - 30) * 0.017444445F));
								int groundD = computeCollisionMask(aimX, aimY);
								if (wheelGround4[index] <= groundD) {
									if (wheelGround4[index] < groundD && carHopSpeed[index] == 0) {
										carHopSpeed[index] = GraphicsService.abs(speed[index]) >> 2;
										carHopHeight[index] = 1;
									}

									wheelGround4[index] = groundD;
								} else {
									wheelGround4[index] -= wheelGround4[index] >> 1;
								}

								if (collided) {
									carTurnRate[index] = Math.abs(speed[index] >> 1) + 5;
								}
							}
						}
					}

					// Push out by deltaX/deltaZ, pass deformCar an impulse from the last probe
					// point, lose a quarter of the speed, snap the aim to the body heading and
					// move gear one step toward 0.
					if (collided) {
						collided = false;
						carX[index] += deltaX;
						carZ[index] += deltaZ;
						int passX = carX[index] + (int)(Math.sin(0.017444445F * carHeading[index]) * 80.0);
						int passY = carZ[index] + (int)(Math.cos(0.017444445F * carHeading[index]) * 80.0);
						deformCar(index, (aimX - passX << 2) / 3, (-(aimY - passY) << 2) / 3,
								(speed[index] >> 4) + 100, speed[index] >> 4);
						speed[index] -= speed[index] >> 2;
						aimAngle[index] = carHeading[index];
						if (gear > 0) {
							gear--;
						}

						if (gear < 0) {
							gear++;
						}
					}
				} else {
					// Other cars drive on flat ground.
					wheelGround1[index] = 0;
					wheelGround2[index] = 0;
					wheelGround3[index] = 0;
					wheelGround4[index] = 0;
				}

				scene.meshes[base + 1].setRenderingEnable(true);
				scene.meshes[base + 2].setRenderingEnable(true);
				scene.meshes[base + 3].setRenderingEnable(true);
				scene.meshes[base + 4].setRenderingEnable(true);
				// 2544025 is 1595 squared; within one cell, and below detail 3, wheels are reset,
				// rolled by wheelSpin and the rear pair steered.
				if (carCameraDistanceSq[index] < 2544025 && detailLevel < 3) {
					scene.meshes[base + 1].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
					scene.meshes[base + 2].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
					scene.meshes[base + 3].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
					scene.meshes[base + 4].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
					if (wheelSpin[index] != 0) {
						scene.meshes[base + 1].postRotate(-wheelSpin[index], 1.0F, 0.0F, 0.0F);
						scene.meshes[base + 2].postRotate(wheelSpin[index], 1.0F, 0.0F, 0.0F);
						scene.meshes[base + 3].postRotate(-wheelSpin[index], 1.0F, 0.0F, 0.0F);
						scene.meshes[base + 4].postRotate(wheelSpin[index], 1.0F, 0.0F, 0.0F);
					}

					if (carSteering[index] != 0) {
						scene.meshes[base + 3].postRotate(carSteering[index], 0.0F,
								(float)Math.cos(wheelSpin[index] * 0.017444445F),
								(float)Math.sin(wheelSpin[index] * 0.017444445F));
						scene.meshes[base + 4].postRotate(carSteering[index], 0.0F,
								(float)Math.cos(wheelSpin[index] * 0.017444445F),
								-(float)Math.sin(wheelSpin[index] * 0.017444445F));
					}
				}

				// Only the player car gets tilt and wheel heights from the probes.
				if (index == playerIndex) {
					computeTilt(index);
					updateVehicleParts(index, base);
				}

				// Headlights blink while headlightFlash counts down: lit when the count mod 4 is 2
				// or 3, then left on.
				if (detailLevel < 3 && night && headlightFlash[index] > 0) {
					headlightFlash[index]--;
					if (headlightFlash[index] > 1) {
						boolean lit = GraphicsService.positiveMod(headlightFlash[index], 4) > 1;
						if (detailLevel < 2) {
							scene.meshes[base + 7].setRenderingEnable(lit);
						}

						scene.meshes[base + 8].setRenderingEnable(lit);
					} else {
						if (detailLevel < 2) {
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

			// Roll and half the pitch tilt the inner group, and the hop lifts it.
			carGroups[index].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
			carGroups[index].postRotate(bank[index], 0.0F, 0.0F, 1.0F);
			carGroups[index].postRotate(carPitch[index] >> 1, 1.0F, 0.0F, 0.0F);
			carGroups[index].setTranslation(0.0F, carHopHeight[index], 0.0F);
			bodyGroups[index].setRenderingEnable(true);
		} else {
			bodyGroups[index].setRenderingEnable(false);
		}
	}

	/**
	 * parseSettings reads options from fields 2 to 5 and entry i from fields 10 + 2i and 11 + 2i.
	 */
	private String settingField(int index) {
		return GraphicsService.getField(settingsText, index, '#');
	}

	// overwrites part of the fixed-width settings record, padding it with spaces first if needed
	private void writeSetting(int pos, String value) {
		// The record is padded with spaces until the write fits, so a short or empty record can
		// still take a write at any offset.
		int length = settingsText.length();
		int end = pos + value.length();

		while (length < end) {
			settingsText = new StringBuffer().append(settingsText).append(" ").toString();
			length = settingsText.length();
			end = pos + value.length();
		}

		System.out.println(new StringBuffer().append("VALUE:>").append(value).append("<").toString());
		System.out.println(new StringBuffer().append("Pre CurrSettings:").append(settingsText).toString());
		// Example: pos 40 and "#ABC" replace characters 40 to 43 and leave the rest of the record.
		settingsText = new StringBuffer().append(settingsText.substring(0, pos)).append(value).append(
				settingsText.substring(end, settingsText.length())).toString();
		System.out.println(new StringBuffer().append("Pos CurrSettings:").append(settingsText).toString());
	}

	private void buildSettings() {
		// Writes run in ascending offset, so a value longer than its five-character field (volume
		// 100 gives "#100  ") has its overflow replaced by the next field.
		writeSetting(0, new StringBuffer().append("#").append(scene.detailLevel).append("  ").toString());
		writeSetting(5, new StringBuffer().append("#").append(difficulty).append("  ").toString());
		writeSetting(10, new StringBuffer().append("#").append(sound.volume).append("  ").toString());
		writeSetting(15, new StringBuffer().append("#").append(unlockedModels).append("  ").toString());
		writeSetting(20, "#F");
		writeSetting(25, "#F");
		writeSetting(30, "#F");
		writeSetting(35, "#F");

		// Names are padded to three characters and scores to six digits, matching the defaults
		// record.
		for (int i = 0; i < 10; i++) {
			writeSetting(40 + i * 11, new StringBuffer().append("#").append(new StringBuffer().append(highScoreNames[i])
					.append("    ").toString().substring(0, 3)).toString());
			String text = new StringBuffer().append("000000").append(highScores[i]).toString();
			writeSetting(44 + i * 11, new StringBuffer().append("#").append(text.substring(text.length() - 6,
					text.length())).toString());
		}

		// The rebuilt record replaces the stored one.
		syncSettings(true);
	}

	private void parseSettings() {
		// Loads settingsText first; every field below is parsed from it.
		syncSettings(false);
		System.out.println(new StringBuffer().append("Load CurrSettings:").append(settingsText).toString());
		scene.detailLevel = GraphicsService.parseIntSafe(settingField(2).trim());
		difficulty = GraphicsService.parseIntSafe(settingField(3).trim());
		sound.volume = GraphicsService.parseIntSafe(settingField(4).trim());
		unlockedModels = GraphicsService.parseIntSafe(settingField(5).trim());
		System.out.println(new StringBuffer().append("lOpt.detailLevel:").append(scene.detailLevel).toString());
		System.out.println(new StringBuffer().append("Difficulty:").append(difficulty).toString());
		System.out.println(new StringBuffer().append("lSnd.soundVol:").append(sound.volume).toString());
		System.out.println(new StringBuffer().append("Unlocked:").append(unlockedModels).toString());

		for (int i = 0; i < 10; i++) {
			// Names are trimmed, so a padded "AB " is read back as "AB".
			highScoreNames[i] = settingField(10 + (i << 1)).trim();
			highScores[i] = GraphicsService.parseIntSafe(settingField(10 + (i << 1) + 1).trim());
			System.out.println(new StringBuffer().append("HighScoreName[").append(i).append("]:").append(highScoreNames[i])
					.append(highScores[i]).toString());
		}
	}

	private void syncSettings(boolean save) {
		System.out.println(new StringBuffer().append("LoadSaveSettings:").append(save).toString());
		String loaded = settingsText;
		if (save) {
			// The store is deleted before saving, so the record just added is the only one and is
			// read back as record 1.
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
		// A read that yields the text "null" falls back to defaultSettings.
		if (!loaded.equals("null")) {
			settingsText = loaded;
		} else {
			settingsText = defaultSettings;
		}
	}

	private void updateLighting() {
		// Fog is dropped every call. It is only used again when detailLevel < 2, the same
		// condition under which setFogColor runs.
		scene.fog = null;
		if (detailLevel < 2) {
			scene.setFogColor(groundColor);
		}

		// Dim and night share fog from a fifth to four fifths of the far plane, so 10000
		// gives 2000 to 8000. Otherwise light doubles and fog is fixed at 3988 to 5583, which is
		// 2.5 and 3.5 cells of 1595.
		if (dim) {
			scene.light.setIntensity(4.0F);
			if (detailLevel < 2) {
				scene.fog.setLinear(scene.farPlane / 5.0F, scene.farPlane - scene.farPlane / 5.0F);
			}
		} else if (night) {
			scene.light.setIntensity(4.0F);
			if (detailLevel < 2) {
				scene.fog.setLinear(scene.farPlane / 5.0F, scene.farPlane - scene.farPlane / 5.0F);
			}
		} else {
			scene.light.setIntensity(8.0F);
			if (detailLevel < 2) {
				scene.fog.setLinear(3988.0F, 5583.0F);
			}
		}
	}

	private void setupCamera() {
		// Every menu and race runs at a target of 100 ms per frame.
		frameMillis = 100;
		// detailLevel 1, 2 and 3 give 12, 8 and 4 items and a tolerance of 9, 11 and 13. The
		// camera fields below are set only for those three values; any other keeps the earlier
		// ones.
		itemCount = 16 - (detailLevel << 2);
		cameraPhase = 0;
		screenWidth = screen.width;
		if (detailLevel == 1) {
			scene.fieldOfView = 70.0F;
			cameraHeight = 350;
			cameraOffset = 0;
			cameraFollowDistance = 700;
			arrowY = cameraHeight + 350;
		}

		if (detailLevel == 2) {
			scene.fieldOfView = 65.0F;
			cameraHeight = 325;
			cameraOffset = 0;
			cameraFollowDistance = 675;
			arrowY = cameraHeight + 300;
		}

		if (detailLevel == 3) {
			scene.fieldOfView = 60.0F;
			cameraHeight = 300;
			cameraOffset = 0;
			cameraFollowDistance = 650;
			arrowY = cameraHeight + 300;
		}

		rowCount = 0;
		angleTolerance = 7 + (detailLevel << 1);
		screenHeight = screen.height;
		// The perspective is reset with the current field of view, aspect and clip planes.
		scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth / (float)screenHeight, scene.nearPlane,
				scene.farPlane);
		// A height of 208 with cameraHeight 300 gives 104 + 10 - 2 = 112.
		horizonY = 0 + (screenHeight >> 1) + 10 - (350 - cameraHeight) / 25;
	}

    /**
     * Sets up and runs one level: table row, map, player, two other cars and the pickup, then the
     * race loop until the level ends or the clock runs out, and finally cleanup and saving.
     */
    private void runGameLoop() {
        // The detail option is read again so changes from the options menu apply.
        detailLevel = scene.detailLevel;
        setupCamera();

        if (firstRun) {
            // A new run starts with 550 on the clock, no score and level 0.
            timeLeft = 550;
            score = 0;
            formatScore();
            gear = 0;
            deliveries = 0;
            gameOver = false;
            bannerTimer = 0;
            levelNumber = 0;
        }

        // The setup table repeats every 15 levels. It is looked up before levelNumber is
        // incremented, so the first level uses row 0.
        int lvlKey = GraphicsService.positiveMod(levelNumber, 15);
        if (lvlKey ==  0) { cityIndex = 0; night = false; dim = false; level2 =  0; hasPending =  true; }
        if (lvlKey ==  1) { cityIndex = 1; night = false; dim = false; level2 =  1; hasPending = false; }
        if (lvlKey ==  2) { cityIndex = 0; night =  true; dim = false; level2 =  2; hasPending = false; }
        if (lvlKey ==  3) { cityIndex = 2; night = false; dim = false; level2 =  3; hasPending = false; }
        if (lvlKey ==  4) { cityIndex = 1; night = false; dim =  true; level2 =  4; hasPending = false; }
        if (lvlKey ==  5) { cityIndex = 2; night =  true; dim = false; level2 =  0; hasPending =  true; }
        if (lvlKey ==  6) { cityIndex = 1; night =  true; dim = false; level2 =  1; hasPending =  true; }
        if (lvlKey ==  7) { cityIndex = 3; night = false; dim = false; level2 =  2; hasPending =  true; }
        if (lvlKey ==  8) { cityIndex = 0; night = false; dim =  true; level2 =  3; hasPending =  true; }
        if (lvlKey ==  9) { cityIndex = 4; night = false; dim = false; level2 =  4; hasPending =  true; }
        if (lvlKey == 10) { cityIndex = 2; night = false; dim =  true; level2 =  0; hasPending = false; }
        if (lvlKey == 11) { cityIndex = 3; night =  true; dim = false; level2 =  1; hasPending =  true; }
        if (lvlKey == 12) { cityIndex = 4; night = false; dim =  true; level2 =  2; hasPending = false; }
        if (lvlKey == 13) { cityIndex = 3; night = false; dim =  true; level2 =  3; hasPending =  true; }
        if (lvlKey == 14) { cityIndex = 4; night =  true; dim = false; level2 =  4; hasPending = false; }

        // These reset on every level, not only on the first.
        gear = 0;
        deliveries = 0;
        gameOver = false;
        levelComplete = false;

        levelNumber++;
        // Example: after the increment to levelNumber 6, levelUnlocks is 7. unlockedModels only
        // grows, and only while it is still below carModelCount.
        int levelUnlocks = 4 + (levelNumber / 2);
        if (levelUnlocks > unlockedModels && unlockedModels < carModelCount) {
            unlockedModels = levelUnlocks;
        }

        pickupPending = false;
        // The level banner also shows on the loading screens drawn by drawProgress.
        showBanner(texts[55] + " " + levelNumber, screen.width << 1);

        // The previous level's tile and object meshes are unloaded before the new city loads.
        loadMap("/data/city00", "/data/city0" + cityIndex, true);

        cameraX = 1595;
        cameraY = 1595;
        cameraZ = 1595;

        drawProgress(1, 8);

        // Arrow (slot 105) and disk (slot 106) are created once and reused by later levels.
        if (firstRun) {
            final String arrowPath = "/data/acc/arrow";
            scene.blendMode = CompositingMode.REPLACE;
            scene.loadMesh(105, 0, 0, "/data/acc/arrow/plane.m3g",
                    arrowPath + "/T_64X64.png", true, true, false, null, null);
            scene.pModes[105].setPerspectiveCorrectionEnable(false);
            scene.world.addChild(scene.meshes[105]);
            scene.meshes[105].setRenderingEnable(true);
            scene.meshes[105].setScale(0.4F, 0.8F, 0.8F);
            scene.appearances[105].setLayer(15);
            loadOverlayPlane(106, "/data/acc/disk", CompositingMode.ALPHA_ADD);
        }

        drawProgress(2, 8);

        arrowRed = 0;
        itemCount2 = 1;

        // pick random spawn tiles until one is a road tile
        boolean foundSpawn = false;
        // Random cells from border to border + 19 are tried until one is a straight road.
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

        // carModel[0] is set after placeCar, so placement used the value from the last buildCar.
        carModel[0] = playerModel;
        // placePassenger chooses the first pickup and sets targetX and targetZ.
        placePassenger(1);

        drawProgress(3, 8);

        // carModel values below 4 mark a human model. These get a passenger model and passenger
        // updates instead of a car.
        if (firstRun && carModel[0] < 4) {
            loadPassengerSprite(0, "/data/acc/human/human_0" + playerModel);
            attachPassengerModel(0, true);
        }

        drawProgress(4, 8);
        // Other cars use models 4 and up, different from car 0 and from each other.
        carModel[1] = 4 + this.screen.randomInt(carModelCount - 3);
        while (carModel[1] == carModel[0]) {
            carModel[1] = 4 + this.screen.randomInt(4);
        }
        // The palette must be loaded before buildCar so the chassis uses it.
        this.screen.loadPalette("/data/cars/car0" + carModel[1] + "/pal_02.act", palette);
        buildCar(1, "/data/cars/car0" + carModel[1], carModel[1]);
        // Both other cars start at cell border + 1; updateObject moves a car near the camera once
        // it is outside the drawn tiles.
        placeCar(1, border + 1, border + 1);

        drawProgress(5, 8);
        carModel[2] = 4 + this.screen.randomInt(carModelCount - 3);
        while (carModel[2] == carModel[1] || carModel[2] == carModel[0]) {
            carModel[2] = 4 + this.screen.randomInt(4);
        }
        this.screen.loadPalette("/data/cars/car0" + carModel[2] + "/pal_02.act", palette);
        buildCar(2, "/data/cars/car0" + carModel[2], carModel[2]);
        placeCar(2, border + 1, border + 1);

        drawProgress(6, 8);

        // Smoke planes are loaded once per run at detail 0 and 1.
        if (firstRun && detailLevel < 2) {
            loadPlanes("/data/acc/smoke");
        }

        drawProgress(7, 8);

        firstRun = false;
        dirty = true;

        this.screen.resetFrameTimer();
        boolean loopDone = false;
        keys.resetAll();
        inRace = true;

        // Simulation runs on every pass; drawing, tile streaming and collisions run only on
        // scheduled frames.
        while (!loopDone) {
            blinkPhase = 1 - blinkPhase;

            // The banner timer shrinks by a sixteenth plus one per pass.
            if (bannerTimer > 0) {
                bannerTimer -= (bannerTimer >> 4) + 1;
            }

            // After game over or level completion the loop runs on until the banner timer falls
            // under 100.
            if (gameOver) {
                if (bannerTimer < 100) {
                    loopDone = true;
                }
            } else if (levelComplete && bannerTimer < 100) {
                loopDone = true;
            }

            // Three units every 372 ms means one shown second (8 units) takes about 992 ms.
            if (timeLeft > 0
                    && System.currentTimeMillis() - lastClockTick > 372) {
                timeLeft -= 3;
                lastClockTick = System.currentTimeMillis();
                if (timeLeft <= 0) {
                    endGame();
                }
            }

            // Car 0 reads keys; cars 1 and 2 use the AI path.
            updateCar(0, false);
            updateCar(1, true);
            updateCar(2, true);

            // A human player model also updates its rider; the customer updates while the game
            // runs.
            if (!gameOver) {
                if (carModel[playerIndex] < 4) {
                    updatePassenger(0);
                }
                updatePassenger(1);
            }

            updateItemPhysics();
            updateCamera(0);

            if (this.screen.onSchedule) {

                updateCameraTransform();
                if (detailLevel < 2) { updateSmoke(); }
                updateItemNodes();

                updateObject(0, false);
                updateObject(1, true);
                updateObject(2, true);

                if (carModel[playerIndex] < 4) {
                    updateSlotTransform(0);
                }
                updateSlotTransform(1);

                // Distance is shown in units of 64: 6400 units reads "100m.".
                int difx = targetX - carX[playerIndex];
                int difz = targetZ - carZ[playerIndex];
                distance = GraphicsService.isqrt(difx * difx + difz * difz) >> 6;
                targetHeading = (int) GraphicsService.angleOf(difz, difx);

                // 0.017444445 converts degrees to radians. arrowBob cycles 5, 10, ..., 30, 0,
                // which offsets the marker along targetHeading in seven steps.
                arrowX = cameraX - (int) (sinAngle * arrowDistance - Math.sin(targetHeading * 0.017444445F) * arrowBob);
                arrowZ = cameraZ - (int) (cosAngle * arrowDistance - Math.cos(targetHeading * 0.017444445F) * arrowBob);

                arrowBob += 5;
                if (arrowBob > 30) {
                    arrowBob = 0;
                }

                // arrowRed latches the current colour so the sprite colours are set only when
                // pickupPending changes, not every frame.
                if (pickupPending) {
                    if (arrowRed == 0) {
                        arrowRed = 1;
                        setSpriteColor(105, 255, 0, 0);
                        if (detailLevel < 2) {
                            setSpriteColor(106, 128, 0, 0);
                        } else {
                            setSpriteColor(106, 255, 50, 50);
                        }
                    }
                } else if (arrowRed == 1) {
                    arrowRed = 0;
                    setSpriteColor(105, 0, 255, 0);
                    if (detailLevel < 2) {
                        setSpriteColor(106, 0, 128, 0);
                    } else {
                        setSpriteColor(106, 50, 255, 50);
                    }
                }

                // The arrow is laid flat by a half turn about x, then turned to point at the
                // target.
                scene.meshes[105].setTranslation(arrowX, arrowY, arrowZ);
                rotateMeshAroundX(scene.meshes[105], 180.0F, 1.0F, 0.0F, 0.0F);
                if (targetHeading != 0) {
                    scene.meshes[105].postRotate(-targetHeading, 0.0F, 1.0F, 0.0F);
                }

                // Runs after the camera and cars are placed, so the tiles match this frame's view.
                updateView(cameraX, cameraZ, dirty);

                renderScene(scene.graphics, true, 0);

                // Score, distance box (boxed on narrow screens), gauges, gear, needles and clock
                // are drawn over the 3D frame.
                this.screen.drawImage(21, moneyX, moneyY, Graphics.TOP | Graphics.LEFT);
                this.screen.selectFont(0);
                this.screen.drawText(scoreText, moneyX + 12, moneyY + 31, Graphics.VCENTER | Graphics.LEFT);
                if (this.screen.width < 176) {
                    this.screen.bufferGraphics.setColor(0);
                    this.screen.bufferGraphics.fillRoundRect(
                            distanceX - this.screen.lineHeight * 5,
                            distanceY - this.screen.lineHeight,
                            this.screen.lineHeight * 6,
                            this.screen.lineHeight + 3, 8, 8);
                    this.screen.bufferGraphics.setColor(outlineShade, outlineShade, 255);
                    this.screen.bufferGraphics.drawRoundRect(
                            distanceX - this.screen.lineHeight * 5,
                            distanceY - this.screen.lineHeight,
                            this.screen.lineHeight * 6,
                            this.screen.lineHeight + 3, 8, 8);
                }
                this.screen.drawText(distance + "m.", distanceX, distanceY, Graphics.VCENTER | Graphics.RIGHT);

                this.screen.drawImage(20, gaugeX, gaugeY, Graphics.BOTTOM | Graphics.RIGHT);
                // The clip limits the draw to an 8x10 window, so only the frame of image 23 chosen
                // by gear*10 shows. The full-screen clip must be restored afterwards or
                // later HUD drawing would be cut off.
                this.screen.bufferGraphics.setClip(gaugeX - 70, gaugeY - 50, 8, 10);
                this.screen.drawImage(23, gaugeX - 67, gaugeY - 53 + (gear * 10), Graphics.HCENTER | Graphics.VCENTER);
                this.screen.bufferGraphics.setClip(0, 0, this.screen.width, this.screen.height);

                // Both needles share the red colour and one angle.
                this.screen.bufferGraphics.setColor(255, 0, 0);
                if (blinkPhase == 1) {
                    // Speed 0 gives 2.7 radians; each unit of speed adds 1.5 degrees.
                    needleAngle = Math.abs(speed[playerIndex] * 0.017444445F * 1.5F) + 2.7F;
                    needleCos = (float) Math.cos(needleAngle);
                    needleSin = (float) Math.sin(needleAngle);
                }

                this.screen.bufferGraphics.drawLine(gaugeX - 28, gaugeY - 21,
                        gaugeX - 28 + (int) (needleCos * 25.0F),
                        gaugeY - 21 + (int) (needleSin * 25.0F));
                this.screen.bufferGraphics.drawLine(gaugeX - 75, gaugeY - 9,
                        gaugeX - 75 + (int) (needleCos * 14.0F),
                        gaugeY - 9 + (int) (needleSin * 14.0F));
                this.screen.drawImage(22, clockX, clockY, Graphics.BOTTOM | Graphics.LEFT);

                // shake the clock when time is nearly up
                if (timeLeft < 100 && timeLeft > 0) {
                    clockShakeX = this.screen.randomInt(6) - 3;
                    clockShakeY = this.screen.randomInt(6) - 3;
                } else {
                    clockShakeY = 0;
                    clockShakeX = 0;
                }

                // The remaining time is shown as m:ss of timeLeft >> 3. Example: the
                // starting 550 gives 68, shown as "1:08".
                secondsLeft = timeLeft >> 3;
                if (shownSeconds != secondsLeft) {
                    shownSeconds = secondsLeft;
                    int minutes = secondsLeft / 60;
                    int seconds = secondsLeft - (minutes * 60);
                    // timeLeft can overshoot below zero. Example: 1 - 3 = -2 gives secondsLeft
                    // -1, minutes 0 and seconds -1, which is clamped so the clock reads "0:00".
                    if (seconds < 0) { seconds = 0; }
                    if (seconds < 10) {
                        clockText = minutes + ":0" + seconds;
                    } else {
                        clockText = minutes + ":" + seconds;
                    }
                }
                this.screen.drawText(clockText, clockShakeX + clockX + 24,
                        clockShakeY + clockY - 15, Graphics.HCENTER | Graphics.VCENTER);

                // The banner slides in: its offset is the timer minus the screen width, so a timer
                // of twice a 176 width starts 176 pixels to the right and reaches centre at 176.
                if (bannerTimer > 100 || gameOver) {
                    int bx = bannerTimer - this.screen.width;
                    int by = this.screen.halfHeight >> 1;
                    if (bx < 0) { bx = 0; }

                    this.screen.bufferGraphics.setColor(0);
                    this.screen.bufferGraphics.fillRoundRect(
                            5 - bx, (by - this.screen.halfLineHeight) - 2,
                            this.screen.width - 9, this.screen.lineHeight + 4, 8, 8);
                    this.screen.bufferGraphics.setColor(outlineShade, outlineShade, 255);
                    this.screen.bufferGraphics.drawRoundRect(
                            5 - (bx >> 1), (by - this.screen.halfLineHeight) - 2,
                            this.screen.width - 9, this.screen.lineHeight + 4, 8, 8);
                    this.screen.drawText(banner, this.screen.halfWidth + bx, by, Graphics.HCENTER | Graphics.VCENTER);
                }

                // Only the first colliding pair is resolved in a frame, and item collisions are
                // checked only when no pair collided.
                boolean isLevelPlaying = !gameOver & !levelComplete;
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

            // Star pauses the race: the next renderFrame call sees the flag and opens the pause
            // menu.
            if (keys.getKeyState(Canvas.KEY_STAR) && !gameOver) {
                canvas.paused = true;
                pauseHandled = false;
                keys.setKeyState(Canvas.KEY_STAR, false);
            }

            this.screen.limitFrameRate(frameMillis);
        }

        // At game over the disk and passenger planes are hidden, the player car removed and the
        // score offered to the table.
        if (gameOver) {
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

        // The other cars are removed after every level, and the settings are saved so new unlocks
        // and scores persist.
        inRace = false;
        removeCar(1);
        System.out.println("KillCar_1 DOINE");
        removeCar(2);
        System.out.println("KillCar_2 GameLoop");
        buildSettings();
        System.out.println("SaveSettings SAVED");
    }

    /**
     * Draws the sky and ground fill and the horizon strip into targetGraphics if asked, then
     * renders the M3G world over it with the given hints.
     */
    private void renderScene(Graphics targetGraphics, boolean drawBackground, int renderHints) {
        if (drawBackground) {
            targetGraphics.setColor(skyColor);
            targetGraphics.fillRect(0, 0, screen.width,
                    horizonY - (screen.imageHeight(10) >> 1));
            targetGraphics.setColor(groundColor);
            targetGraphics.fillRect(0, horizonY, screen.width, screen.height - horizonY);
            // The anchor is BOTTOM|RIGHT, so each copy of image 10 ends at drawX and sits on the
            // horizonY line. With drawX taken modulo the image width, the copies run from drawX up
            // to width plus one image width, covering the full screen width. The strip scrolls
            // three pixels per unit of cameraHeading.
            int drawX = GraphicsService.positiveMod(cameraHeading * 3, screen.imageWidth(10));
            for (int endX = screen.width + screen.imageWidth(10); drawX < endX; drawX += screen.imageWidth(10)) {
                targetGraphics.drawImage(screen.images[10], drawX, horizonY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // Render target bound, viewport set, world drawn and target released in the order M3G
        // requires.
        scene.graphics3D.bindTarget(targetGraphics, true, renderHints);
        scene.graphics3D.setViewport(0, 0, screenWidth, screenHeight);
        scene.graphics3D.render(scene.world);
        scene.graphics3D.releaseTarget();
    }

    /**
     * bannerTimer is both the countdown and the slide distance in pixels.
     */
    private void showBanner(String message, int width) {
        bannerTimer = width;
        banner = message;
    }

    /**
     * Shows the game-over banner from texts[11] and ends the race loop once it has shrunk.
     */
    private void endGame() {
        showBanner(texts[11], screen.width << 1);
        gameOver = true;
    }

    private void formatScore() {
        // The score is padded to six digits; a longer score keeps only its last six.
        scoreText = "000000" + score;
        scoreText = scoreText.substring(scoreText.length() - 6, scoreText.length());
    }

    private void clearTiles() {
        int meshIndex = 0;
        // Cache slots are numbered 1 to poolCount inclusive. poolSizes holds each slot's mesh
        // count and poolStarts its first mesh index.
        for (int meshActiveIdx = 1; meshActiveIdx <= poolCount; meshActiveIdx++) {
            for (int meshActiveOffset = 0; meshActiveOffset < poolSizes[meshActiveIdx]; meshActiveOffset++) {
                // Pool slot k of model m is scene slot poolStarts[m] + k.
                meshIndex = meshActiveOffset + poolStarts[meshActiveIdx];
                scene.meshes[meshIndex].setRenderingEnable(false);
                slotStamp[meshActiveIdx][meshActiveOffset] = 0;
            }
        }
        // Every cell is marked as having no mesh, so updateView places all tiles anew.
        for (int tileX = 0; tileX < mapSize; tileX++) {
            for (int tileY = 0; tileY < mapSize; tileY++) {
                tileMesh[tileX][tileY] = 0;
                tileSlot[tileX][tileY] = 0;
                tileModel[tileX][tileY] = 0;
            }
        }
    }

    /**
     * Cells from border-1 up to mapSize-border-1 on both axes read tileTypes. The single row or
     * column at index mapSize-border reads as 2, and anything further out reads as 0. Example with
     * border 2 and mapSize 30: x=1 reads tileTypes, x=28 gives 2, and x=0 or x=29 give 0.
     */
    private int tileAt(int tx, int ty) {
        // Cells inside the ring read the map; the ring's outer part reads 0.
        if (tx < border - 1 || tx >= mapSize - border || ty < border - 1
                || ty >= mapSize - border) {
            if (tx < border || tx >= mapSize - border + 1 || ty < border
                    || ty >= mapSize - border + 1) {
                return 0;
            }
            return 2;
        }
        return tileTypes[tx][ty];
    }

    private int findFreeItem(int minType, int maxType) {
        // This returns the first idle item whose type lies in [minType, maxType] inclusive, or -1
        // if there is none.
        for (int idx = 0; idx < itemCount; idx++) {
            if (itemActive[idx] == 0 && itemTypes[idx] >= minType
                    && itemTypes[idx] <= maxType) {
                return idx;
            }
        }
        return -1;
    }

    private void updateView(int cx, int cy, boolean force) {
        // Skips the work while the camera stays in the same cell, turns less than angleTolerance
        // and no redraw is forced.
        if (lastViewTileX == cameraCellX && lastViewTileZ == cameraCellZ && lastViewHeading - cameraHeading <= angleTolerance && lastViewHeading - cameraHeading >= -angleTolerance && !force) {
            return;
        }
        dirty = false;
        lastViewTileX = cameraCellX;
        lastViewTileZ = cameraCellZ;
        lastViewHeading = cameraHeading;
        // viewGeneration is a generation stamp for pool slots. It wraps from 100 back to 2 rather
        // than 0, because a 0 in slotStamp marks a free slot and must never be taken for the
        // current generation.
        viewGeneration++;
        if (viewGeneration > 100) {
            viewGeneration = 2;
        }
        // The window centre lies 3000 units (almost two cells) along the view direction.
        viewCenterX = (cx + 797 - (int) (sinAngle * 3000.0F)) / 1595;
        viewCenterZ = (cy + 797 - (int) (cosAngle * 3000.0F)) / 1595;
        // The window spans ±3 cells, clamped to the map; the loops skip its first and last row and
        // column.
        int startX = viewCenterX - 3;
        int endX = viewCenterX + 3;
        int startY = viewCenterZ - 3;
        int endY = viewCenterZ + 3;
        boolean perspectiveCorrection = (detailLevel < 2);
        // This is the squared tile-distance limit. detailLevel 0 gives 20, so dx*dx+dz*dz up to 19
        // passes (about 4 tiles); detailLevel 2 gives 16.
        int maxDistanceSq = 20 - (detailLevel << 1);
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
        for (int i = startX + 1; i < endX; i++) {
            int dx = cameraCellX - i;
            int signedDx = dx;
            dx *= dx;
            float dxSin = signedDx * sinAngle;
            float dxCos = signedDx * cosAngle;
            for (j = startY + 1; j < endY; j++) {
                boolean tileVisible = false;
                int dz = cameraCellZ - j;
                bz2 = dz;
                // only tiles inside the view cone and within draw distance
                if ((fy = dxSin + dz * cosAngle) > -1.7 && fy < 4.5) {
                    // fx is the sideways offset times 2.5; tiles are kept inside a cone that
                    // widens by one per cell ahead: two ahead and one aside gives 2.5 < 5.6.
                    fx = (dxCos - dz * sinAngle) * 2.5f;
                    if (fx < fy + 3.6 && fx > -(fy) - 3.6) {
                        mmm = dx + bz2 * bz2;
                        if (mmm < maxDistanceSq) {
                            tileVisible = true;
                            // A cell already holding a mesh only has its stamp refreshed below.
                            if (tileMesh[i][j] == 0) {
                                int tileType = tileAt(i, j);
                                int modelId = 0;
                                int rot = 0; // degree/90
                                // Road shapes choose the straight, T junction, crossing or corner
                                // model and its quarter turn; parks get model 5 and blocks models
                                // 6 to 8.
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
                                    // poolSizes[modelId] is the slot count for that model and
                                    // poolStarts[modelId] is its first mesh index. A slotStamp
                                    // entry of 0 marks a free slot.
                                    for (k = 0; k < poolSizes[modelId]; k++) {
                                        if (slotStamp[modelId][k] == 0) {
                                            foundIndex = k;
                                            break;
                                        }
                                    }
                                    if (foundIndex != -1) {
                                        int worldX = i * 1595;
                                        int worldZ = j * 1595;
                                        mmm = foundIndex + poolStarts[modelId];
                                        scene.meshes[mmm].setTranslation(worldX, 0, worldZ);
                                        scene.pModes[mmm].setPerspectiveCorrectionEnable(perspectiveCorrection);
                                        if (scene.fog != null) {
                                            scene.appearances[mmm].setFog(scene.fog);
                                        }
                                        // Rot values above 3 leave the mesh orientation as it was.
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
                                        slotTileX[modelId][foundIndex] = (byte) i;
                                        slotTileZ[modelId][foundIndex] = (byte) j;
                                        tileMesh[i][j] = (byte) mmm;
                                        tileModel[i][j] = (byte) modelId;
                                        tileSlot[i][j] = (byte) foundIndex;
                                        // additional objects
                                        int index = 0;
                                        // Road tiles may get a free street object beside them,
                                        // facing along the road.
                                        if (modelId < 5) {
                                            index = findFreeItem(2, 7);
                                            if (index != -1) {
                                                int offsetChoice = screen.randomInt(2);
                                                // The object is offset diagonally by 90% of half a
                                                // tile or of one and a half tiles. Example:
                                                // offsetChoice=0 gives (797)*9/10 = 717, and
                                                // offsetChoice=1 gives 2152.
                                                itemX[index] = worldX - ((797 + offsetChoice * 1595) * 9)
                                                        / 10;
                                                itemZ[index] = worldZ - ((797 + offsetChoice * 1595) * 9)
                                                        / 10;
                                                // Roads turned a quarter turn face objects at 0 or
                                                // 180 degrees, others at 90 or 270.
                                                if (rot == 1 || rot == 3) {
                                                    if (offsetChoice == 0) {
                                                        activateItem(index, 0);
                                                    } else {
                                                        activateItem(index, 180);
                                                    }
                                                } else {
                                                    if (offsetChoice == 0) {
                                                        activateItem(index, 90);
                                                    } else {
                                                        activateItem(index, 270);
                                                    }
                                                }
                                            }
                                        } else if (rot == 14) {
                                            index = findFreeItem(1, 1);
                                            if (index != -1) {
                                                itemX[index] = worldX;
                                                itemZ[index] = worldZ;
                                                activateItem(index, 10);
                                            }
                                        } else if (rot == 15) {
                                            index = findFreeItem(1, 1);
                                            if (index != -1) {
                                                // Two trees sit a quarter tile (398) to either
                                                // side of the tile origin.
                                                itemX[index] = worldX - 398;
                                                itemZ[index] = worldZ - 398;
                                                activateItem(index, 20);
                                            }
                                            index = findFreeItem(1, 1);
                                            if (index != -1) {
                                                itemX[index] = worldX + 398;
                                                itemZ[index] = worldZ + 398;
                                                activateItem(index, 30);
                                            }
                                        }
                                    } else {
                                        // With the pool full the tile stays empty this pass and is
                                        // tried again on the next.
                                        System.out.println("More needed:" + modelId + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                        tileVisible = false;
                                    }
                                }
                            }
                        }
                    }
                }
                // Every visible tile with a mesh is stamped with this pass's generation.
                if (tileVisible && tileMesh[i][j] != 0) {
                    k = tileMesh[i][j];
                    slotStamp[tileModel[i][j]][tileSlot[i][j]] = (byte) viewGeneration;
                    // Blocks turn to face the camera's quadrant and are layered by depth: fy 2
                    // gives layer 7, and only tiles under two cells ahead get perspective
                    // correction.
                    if (tileModel[i][j] >= 6 && tileModel[i][j] <= 8) {
                        int camOffsetX = cx - i * 1595;
                        int camOffsetZ = cy - j * 1595;
                        if (camOffsetX > 0) {
                            if (camOffsetZ > 0) {
                                scene.meshes[k].setOrientation(0, 0, 1, 0);
                            } else {
                                scene.meshes[k].setOrientation(90, 0, 1, 0);
                            }
                        } else if (camOffsetZ < 0) {
                            scene.meshes[tileMesh[i][j]].setOrientation(180, 0, 1, 0);
                        } else {
                            scene.meshes[tileMesh[i][j]].setOrientation(270, 0, 1, 0);
                        }
                        scene.appearances[k].setLayer((int) (9 - fy));
                        scene.pModes[k].setPerspectiveCorrectionEnable(perspectiveCorrection && fy < 2);
                    }
                }
            }
            
        }
        // Slots still owned by their cell but not stamped this pass are released and hidden.
        for (bz2 = 1; bz2 <= poolCount; bz2++) {
            for (k = 0; k < poolSizes[bz2]; k++) {
                // disable what is not needed
                int meshIndex = poolStarts[bz2] + k;
                // The ownership check leaves alone slots whose cell now uses a different mesh.
                if (tileMesh[slotTileX[bz2][k]][slotTileZ[bz2][k]] == meshIndex) {
                    if (slotStamp[bz2][k] != viewGeneration) {
                        slotStamp[bz2][k] = 0;
                        tileMesh[slotTileX[bz2][k]][slotTileZ[bz2][k]] = 0;
                        scene.meshes[meshIndex].setRenderingEnable(false);
                    }
                }
            }
        }
    }

    // shows the item at its stored position with the given heading
    private void activateItem(int index, int rot) {
        // Item meshes start at mesh index 80, so item index n uses mesh 80+n.
        int id = index + 80;
        scene.meshes[id].setTranslation(itemX[index], itemHeights[index], itemZ[index]);
        scene.meshes[id].setRenderingEnable(true);
        scene.meshes[id].setOrientation(rot, 0, 1, 0);
        itemActive[index] = 1;
        itemSpeeds[index] = 0;
        itemVerticalSpeeds[index] = 0;
        // The height is reset after the translation is applied, so the next placement of this
        // item starts from 40.
        itemHeights[index] = 40;
    }

    private void setSpriteColor(int materialIndex, int r, int g, int b) {
        // Sets the ambient colour of the slot's material, which tints the sprite or mesh.
        scene.materials[materialIndex].setColor(Material.AMBIENT, GraphicsService.packRgb(r, g, b));
    }

    /**
     * Picks the next cell for car i from the road shape of its current cell, never straight back
     * the way it came, and sets carTargetX, carTargetZ and the target cell.
     */
    private void planMove(int i) {
        // The move direction is the change from the cell stored by the previous call.
        int dx = carCellX[i] - prevCarCellX[i];
        int dy = carCellZ[i] - prevCarCellZ[i];
        prevCarCellX[i] = carCellX[i];
        prevCarCellZ[i] = carCellZ[i];
        // Off-road cells keep the old target.
        if (carTileType[i] != 1) {
            return;
        }
        carTileShape[i] = classifyTile(carCellX[i], carCellZ[i]);
        boolean movedDecY = (dy < 0);
        boolean movedDecX = (dx < 0);
        boolean movedIncY = (dy > 0);
        boolean movedIncX = (dx > 0);
        boolean openDecY = false, openIncX = false, openIncY = false, openDecX = false;
        int nx = 0, ny = 0;
        // open exits of the current road shape
        if (carTileShape[i] == 1) {
            openDecY = true;
            openIncY = true;
        }
        if (carTileShape[i] == 2) {
            openIncX = true;
            openDecX = true;
        }
        if (carTileShape[i] == 3) {
            openIncY = true;
            openIncX = true;
            openDecY = true;
        }
        if (carTileShape[i] == 4) {
            openDecY = true;
            openIncX = true;
            openDecX = true;
        }
        if (carTileShape[i] == 5) {
            openIncY = true;
            openDecX = true;
            openDecY = true;
        }
        if (carTileShape[i] == 6) {
            openIncX = true;
            openDecX = true;
            openIncY = true;
        }
        if (carTileShape[i] == 7) {
            openDecY = true;
            openIncY = true;
            openIncX = true;
            openDecX = true;
        }
        if (carTileShape[i] == 8) {
            openIncY = true;
            openDecX = true;
        }
        if (carTileShape[i] == 9) {
            openIncY = true;
            openIncX = true;
        }
        if (carTileShape[i] == 10) {
            openDecY = true;
            openIncX = true;
        }
        if (carTileShape[i] == 11) {
            openDecY = true;
            openDecX = true;
        }
        // exits that do not lead back the way the car came
        boolean canDecY = !movedIncY && openDecY;
        boolean canIncY = !movedDecY && openIncY;
        boolean canIncX = !movedDecX && openIncX;
        boolean canDecX = !movedIncX && openDecX;

        // Exits are tried in a fixed order with a coin flip each; from trial 5 on the first
        // allowed exit is taken outright.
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
        // If every flip failed, the first allowed exit is used; a dead end leaves the car
        // targeting its own cell.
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
        // The target is the next tile origin, moved sideways by a quarter of half a tile across the
        // travel direction. Example: carCellX=3, nx=0, ny=1 gives 4785 - 199 = 4586. carTargetCellX
        // and carTargetCellZ receive the target cell.
        carTargetX[i] = (carCellX[i] + nx) * 1595 - (ny * 797 >> 2);
        carTargetZ[i] = (carCellZ[i] + ny) * 1595 + (nx * 797 >> 2);
        carTargetCellX[i] = carCellX[i] + nx;
        carTargetCellZ[i] = carCellZ[i] + ny;
        
    }

    /**
     * Determines track tile classification at grid coordinates (x, y).
     * Uses neighboring tile data to distinguish straights, corners, and junctions.
     * @param x - current tile X coordinate
     * @param y - current tile Y coordinate
     * @return tile shape code 1..11, or -1 if the tile is no road or lies on the map border
     */
    private int classifyTile(int x, int y) {
        // Only road cells away from the map edge get a shape, so the neighbour reads below stay
        // inside the map.
        if (tileTypes[x][y] != 1) {
            return -1;
        }
        if (x <= 0 || y <= 0 || x >= mapSize - 1 || y >= mapSize - 1) {
            return -1;
        }
        // Tests run from most exits to fewest: crossing, T junctions, corners, then straights; the
        // first match wins.
        if (tileTypes[x - 1][y] == 1 && tileTypes[x + 1][y] == 1 && tileTypes[x][y - 1] == 1 && tileTypes[x][y + 1] == 1) {
            return 7;
        }
        if (tileTypes[x + 1][y] == 1 && tileTypes[x][y - 1] == 1 && tileTypes[x][y + 1] == 1) {
            return 3;
        }
        if (tileTypes[x - 1][y] == 1 && tileTypes[x][y - 1] == 1 && tileTypes[x + 1][y] == 1) {
            return 4;
        }
        if (tileTypes[x - 1][y] == 1 && tileTypes[x][y - 1] == 1 && tileTypes[x][y + 1] == 1) {
            return 5;
        }
        if (tileTypes[x - 1][y] == 1 && tileTypes[x][y + 1] == 1 && tileTypes[x + 1][y] == 1) {
            return 6;
        }
        if (tileTypes[x - 1][y] == 1 && tileTypes[x][y + 1] == 1) {
            return 8;
        }
        if (tileTypes[x + 1][y] == 1 && tileTypes[x][y + 1] == 1) {
            return 9;
        }
        if (tileTypes[x + 1][y] == 1 && tileTypes[x][y - 1] == 1) {
            return 10;
        }
        if (tileTypes[x - 1][y] == 1 && tileTypes[x][y - 1] == 1) {
            return 11;
        }
        if (tileTypes[x][y - 1] == 1 && tileTypes[x][y + 1] == 1) {
            return 1;
        }
        if (tileTypes[x - 1][y] == 1 && tileTypes[x + 1][y] == 1) {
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
        // Cars more than one cell apart on either axis are skipped.
        if (GraphicsService.abs(carCellX[i] - carCellX[j]) >= 2 || GraphicsService.abs(carCellZ[i] - carCellZ[j]) >= 2) {
            return false;
        }

        int front1X = carX[i] + (int) (Math.sin(0.017444445F * carHeading[i]) * 80.0);
        int front1Z = carZ[i] + (int) (Math.cos(0.017444445F * carHeading[i]) * 80.0);
        int front2X = carX[j] + (int) (Math.sin(0.017444445F * carHeading[j]) * 80.0);
        int front2Z = carZ[j] + (int) (Math.cos(0.017444445F * carHeading[j]) * 80.0);

        int dx = front2X - front1X;
        int dz = front2Z - front1Z;
        int distSq = dx * dx + dz * dz;
        // 158404 is 398 squared; beyond that the cars are marked apart.
        if (distSq < 158404) {
            int collisionAngle = (int) GraphicsService.angleOf(dz, dx);
            // angle1 and angle2 are the hit directions relative to each car's heading, folded into
            // -180 to 180.
            int angle1 = GraphicsService.positiveMod(collisionAngle - carHeading[i] - 180, 360);
            if (angle1 > 180) {
                angle1 -= 360;
            }
            if (angle1 < -180) {
                angle1 += 360;
            }
            int angle2 = GraphicsService.positiveMod(collisionAngle - carHeading[j], 360);
            if (angle2 > 180) {
                angle2 -= 360;
            }
            if (angle2 < -180) {
                angle2 += 360;
            }
            
            // Each car is treated as an oval of half-width 25 to 40 and half-length 25 to 175
            // along the hit direction: angle 0 gives 25 and 175.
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
                // Headings are wrapped to 0 to 359 while keeping each aim's offset from its
                // heading.
                int relAngle1 = aimAngle[i] - carHeading[i];
                carHeading[i] = GraphicsService.positiveMod(carHeading[i], 360);
                aimAngle[i] = carHeading[i] + relAngle1;
                int relAngle2 = aimAngle[j] - carHeading[j];
                carHeading[j] = GraphicsService.positiveMod(carHeading[j], 360);
                aimAngle[j] = carHeading[j] + relAngle2;
                
                carInContact[j] = 1;
                carInContact[i] = 1;
                int collisionX = carX[i] + carX[j] >> 1;
                int collisionZ = carZ[i] + carZ[j] >> 1;
                // At detail 0 and 1 a crash involving the player puffs smoke at the midpoint.
                if (detailLevel < 2 && (i == 0 || j == 0)) {
                    emitSmoke(collisionX, 80, collisionZ, 0, 0);
                }
                
                int pushX = (int) (dist * Math.sin(0.017444445F * collisionAngle));
                int pushZ = (int) (dist * Math.cos(0.017444445F * collisionAngle));
                
                // Both cars go back to their previous positions and are pushed apart by an eighth
                // of the overlap along the hit direction.
                carX[i] = prevCarX[i] - (pushX >> 3);
                carZ[i] = prevCarZ[i] - (pushZ >> 3);
                carX[j] = prevCarX[j] + (pushX >> 3);
                carZ[j] = prevCarZ[j] + (pushZ >> 3);
                // Each car gets a spin kick of 15 plus the summed speed / 100, signed by where the
                // hit landed.
                carTurnRate[i] -= ((speed[j] + speed[i]) / 100 + 15) * GraphicsService.sign((int) (100.0 * Math.sin(0.017444445F * angle1) * Math.cos(0.017444445F * angle1)));
                carTurnRate[j] -= ((speed[j] + speed[i]) / 100 + 15) * GraphicsService.sign((int) (100.0 * Math.sin(0.017444445F * angle2) * Math.cos(0.017444445F * angle2)));
                
                int tmpSpeed1 = speed[i];
                int tmpAngle1 = aimAngle[i];
                
                int relativeAngle = GraphicsService.positiveMod(aimAngle[i] - aimAngle[j], 360);
                if (relativeAngle > 180) {
                    relativeAngle -= 360;
                }
                if (relativeAngle < -180) {
                    relativeAngle += 360;
                }
                
                // Cars going the same way (within 60 degrees) swap speed and aim; others rebound
                // at a third of the other car's speed, face back and stall for 30 updates.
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
                        // A hard hit involving car 0 lowers gear, but never below 1.
                        if (gear > 1) {
                            gear--;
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
                        if (gear > 1) {
                            gear--;
                        }
                    }
                    speed[j] = -tmpSpeed1 / 3;
                    aimAngle[j] = tmpAngle1 + 180;
                    carStall[j] = 30;
                }
                
                // Both cars move once more with their new speeds and aims.
                advancePosition(i);
                advancePosition(j);
                return true;
            }
        } else {
            carInContact[j] = 0;
            carInContact[i] = 0;
        }
        return false;
    }

    /**
     * Moves car i by speed along -sin and -cos of aimAngle and stores where it was for
     * resolveCollision.
     */
    private void advancePosition(int i) {
        carSin[i] = (float) Math.sin(aimAngle[i] * 0.017444445F);
        carCos[i] = (float) Math.cos(aimAngle[i] * 0.017444445F);
        prevCarX[i] = carX[i];
        prevCarZ[i] = carZ[i];
        carX[i] = (int) (carX[i] - carSin[i] * speed[i]);
        carZ[i] = (int) (carZ[i] - carCos[i] * speed[i]);
    }

    /** Plays the animated splash and title intro until a key is pressed or it times out. */
    private void playIntro() {
    	// The intro runs at detail 1 whatever the option says; the option is restored at the end.
    	detailLevel = 1;
    	setupCamera();
        
		// determine the color of the top-left pixel for the
		// splash screen image fade out background color
		screen.loadImageAt(10, "/data/acc/splash/T_64X64.png");
		// The splash image is loaded into slot 10 only to read a pixel, then dropped.
		int[] pixel = new int[10];
		screen.images[10].getRGB(pixel, 0, 1, 0,
				0, 1, 1);
		skyColor = pixel[0];
		screen.images[10] = null;
        
        // Slots 106 to 108 hold the splash, title and logo planes, all in layer 11.
        this.loadOverlayPlane(106,"/data/acc/splash",CompositingMode.REPLACE);
    	// Scale follows the screen aspect: 176 by 208 gives about 6.43.
    	float scale = 7.6f * screen.width / screen.height;
    	scene.meshes[106].setScale(scale, scale, scale);
    	scene.appearances[106].setLayer(11);
        this.loadOverlayPlane(107,"/data/acc/title",CompositingMode.REPLACE);
    	scene.appearances[107].setLayer(11);
        this.loadOverlayPlane(108,"/data/acc/micrologo",CompositingMode.ALPHA);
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
    	cameraHeading = 0; cameraX = 0; cameraY = 0; cameraZ = 0;
    	// A narrow field of view with a far plane of 7500 frames the planes.
    	scene.fieldOfView = 40f; scene.nearPlane = 10f; scene.farPlane = 7500f;
    	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
    			scene.nearPlane, scene.farPlane);
    	updateLighting();
    	boolean done = false;
    	keys.resetAll();
    	while(!done) {
            // cameraHeading is in degrees; the constant converts it to radians for Math.sin and
            // Math.cos.
            sinAngle = (float)Math.sin((float)cameraHeading * 0.01744444444444f);
            cosAngle = (float)Math.cos((float)cameraHeading * 0.01744444444444f);
    		if(screen.onSchedule) {
    	        updateCameraTransform();
    	        // slide moves a tenth of the way toward cameraZ - 2700 on each scheduled frame.
    	        slide +=  (cameraZ - 2700 - slide) / 10f;
    	        // spin decays by 1/16 per frame, 1600 to 1500 to 1407 and so on. Below 16 the shift
    	        // gives 0 and spin stops at 15, so the fade threshold must stay at 15 or more or
    	        // the fade never starts.
    	        spin -= (spin >> 4);
				if( spin <= 20 && !fading ) { 
					fading = true;
					startTime = System.currentTimeMillis();
				}
    	        // draw the scene on double-buffered canvas
    	        screen.bufferGraphics.setColor(skyColor);
    	        screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
    	        // Each plane stands up, faces the camera and turns by a shrinking spin angle.
    	        rotateMeshAroundX(scene.meshes[106],90,1,0,0);
    	        scene.meshes[106].postRotate(-cameraHeading,0,0,1);
    	        scene.meshes[106].postRotate(-(spin >> 4),1,0,0);
    	        scene.meshes[106].setTranslation(cameraX,cameraY-250, slide);
    	        rotateMeshAroundX(scene.meshes[107],90,1,0,0);
    	        scene.meshes[107].postRotate(-cameraHeading,0,0,1);
    	        scene.meshes[107].postRotate(spin >> 4,0,1,0);
    	        scene.meshes[107].setTranslation(cameraX+slide+2700,cameraY+400,cameraZ-1500);
    	        rotateMeshAroundX(scene.meshes[108],90,1,0,0);
    	        scene.meshes[108].postRotate(-cameraHeading,0,0,1);
    	        scene.meshes[108].postRotate(-(spin >> 4),0,1,0);
    	        scene.meshes[108].setTranslation(cameraX-slide-2700,cameraY-450,cameraZ-1500);
    	        if (frame++ > 10) frame = 0;
        		 renderScene(scene.graphics, false, Graphics3D.TRUE_COLOR);
        		 if( fading ) {
        			 showPopup("OK",0);
        		 }
        		 renderFrame();		  
    		}
	    	// Fire or the 5 key skips the intro.
	    	if( keys.handleKey(5,true) || keys.getKeyState(Canvas.KEY_NUM5)) done = true;
			// Once the fade has started the intro ends by itself after 5 seconds.
			if (fading && (System.currentTimeMillis() - startTime > 5000)) {

				done = true;
			}
    		screen.limitFrameRate(frameMillis);
    	}
    	// Planes 106 to 108 are unloaded, so runGameLoop creates its own disk in slot 106.
    	scene.unloadMesh(106);scene.unloadMesh(107);scene.unloadMesh(108);
		detailLevel = scene.detailLevel;
    	popupRise = 0;
    }

    /** Show the scrolling credits screen. */
    private void showCredits(String path) {
    	// The night flag is forced on for the credits and restored at the end.
    	boolean wasNight = night;
    	night = true;
    	setupCamera();
    	lines = new String[100];
    	keys.resetAll();
    	// Wrap width 1000 keeps most credit lines whole.
    	screen.wrapText(path, -1, -1, lines, 0, 1000);
    	lines[6] += getAppProperty("MIDlet-Version");
    	boolean done = false;
    	// playerModel = -1 guarantees the first pass through the loop sets up a car and a page.
    	firstLapFlag = true; int model = 1;
    	playerModel = -1; dirty = true;
    	canvas.active = false;
    	screen.resetFrameTimer();
    	// The camera goal, text position and slide are reset for each car shown.
    	int shownFrames = 0, cameraGoalX=0, textSlide = 0, textX = 0, cameraGoalY = 0, cameraGoalZ = 0, pageStart = -5;
    	// Same narrow camera as the intro; the end of the method sets 65, 250 and 5500.
    	scene.fieldOfView = 40f; scene.nearPlane = 10f; scene.farPlane = 7500f;
    	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
    			scene.nearPlane, scene.farPlane);
    	updateLighting();
    	loadOverlayPlane(107,"/data/acc/splash",CompositingMode.MODULATE);
    	scene.meshes[107].setScale(6, 6, 6);
    	scene.appearances[107].setLayer(11);
    	cameraY = 50;
    	keys.resetAll();
        while(!done) {
        	playerIndex = 0;
        	// Every 52 frames the next car is shown, cycling model through 1 to unlockedModels-1.
        	if(shownFrames++ > 50) { shownFrames = 0; model++; if(model >= unlockedModels) model = 1; }
        	if(model != playerModel) {
        		setCurrentCar(model);
                int cameraAngle = screen.randomInt(360);
                sinAngle = (float)Math.sin((float)cameraAngle * 0.01744444444444f);
                cosAngle = (float)Math.cos((float)cameraAngle * 0.01744444444444f);	
                cameraFollowDistance = screen.randomInt(3)*25 + 650;
                // The car is placed on a random cell corner from 0 to 6 on each axis (319 * 5 =
                // 1595).
                carX[0] = screen.randomInt(7)*(319*5);
                carZ[0] = screen.randomInt(7)*(319*5);
                carY[0] = 90 + averageHeight[playerIndex];
               	cameraGoalX = carX[0] + (int)(sinAngle*cameraFollowDistance);
                cameraGoalZ = carZ[0] + (int)(cosAngle*cameraFollowDistance);
                cameraGoalY = carY[playerIndex] + 60+10;
                textX = screen.halfWidth * 11 / 9;
                textSlide = screen.width;
                // pageStart starts at -5 and becomes 0 on the first setup; each car change moves on
                // one page of five lines.
                pageStart += 5;
                screen.bufferGraphics.setColor(255, 255, 255);
                screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
                 if(pageStart > 0)
             		screen.drawImage( 29, screen.halfWidth, (screen.height<<3)/10, Graphics.HCENTER | Graphics.VCENTER );
           	 if(pageStart > 5)
           		screen.drawImage( 24, screen.halfWidth, (screen.halfHeight>>1), Graphics.HCENTER | Graphics.VCENTER );
           	 screen.resetFrameTimer();
        	}
    	        // The camera eases an eighth of the way to its goal and a quarter toward facing
    	        // the car.
    	        cameraX += ((cameraGoalX - cameraX) >> 3);
        		cameraZ += ((cameraGoalZ - cameraZ) >> 3);
        		cameraY += ((cameraGoalY - cameraY) >> 3);
    	        float angle = GraphicsService.angleOf(cameraZ - carZ[playerIndex],
    	        		cameraX - carX[playerIndex]);
    	        cameraHeading += ((int)(angle) - cameraHeading) / 4;
    	        
    	        // calculate the x and z components from the actual
    	        // angle and sin/cosine values
    	        sinAngle = (float)Math.sin((float)cameraHeading * 0.01744444444444f);
    	        cosAngle = (float)Math.cos((float)cameraHeading * 0.01744444444444f);
    	        // The car is kept flat and level each pass, with its aim set to the frame count.
    	        prevSpeed = speed[playerIndex];
    	        bank[playerIndex] = 0;
    	        carPitch[playerIndex] = 0;
    	        wheelGround1[playerIndex] = 0;
    	        wheelGround2[playerIndex] = 0;
    	        wheelGround3[playerIndex] = 0;
    	        wheelGround4[playerIndex] = 0;
    	        aimAngle[playerIndex] = shownFrames;
    	        carModel[playerIndex] = model;
    	        // textSlide halves each frame, e.g. 176, 88, 44, down to 0, so the text slides in
    	        // from the right while textX drifts left by one pixel a frame.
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
        					carY[playerIndex],carZ[playerIndex]);
        			rotateGroupAroundY(bodyGroups[playerIndex],shownFrames,0,1,0);
	            	rotateMeshAroundX(
	            			scene.meshes[107],90,1,0,0);
	             	scene.meshes[107].postRotate(-cameraHeading,0,0,1);
	            	// The splash plane stands 2000 units along the view direction as a backdrop.
	            	scene.meshes[107].setTranslation(cameraX-(sinAngle*2000),cameraY,cameraZ-(cosAngle*2000));
	            	// draw the scene on back buffer 
	            	renderScene(scene.graphics, false, Graphics3D.TRUE_COLOR);
            	
	              screen.stringWidth(texts[pageStart]);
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
                  showPopup(texts[6]+": *",-1);
                  renderFrame();
            	}

    			// The credits also end once pageStart passes the last wrapped line.
    			if( keys.handleKey(5,true) || keys.isSoftHeld() ||
   					keys.getKeyState(Canvas.KEY_NUM5) ||
   					keys.getKeyState(Canvas.KEY_STAR) || pageStart > (screen.lineCount - 1)) {
   					done = true;
    	    	}
    			screen.limitFrameRate(frameMillis);
    	    }
    	    // The closing key is cleared so the main menu does not act on it.
    	    keys.setKeyState(Canvas.KEY_STAR, false);
        	keys.releaseSoftKeys();
        	scene.unloadMesh(107);
        	// The screen is cleared to black and shown before returning to the menu.
        	screen.onSchedule = true;
        	screen.bufferGraphics.setColor(0, 0, 0);
        	screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
        	renderFrame();
        	night = wasNight;
        	scene.fieldOfView = 65f; scene.nearPlane = 250f; scene.farPlane = 5500f;
        	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
        			scene.nearPlane, scene.farPlane);
    		canvas.active = true;
    		// Credits leave locked models uncovered for later builds.
    		coverLockedModels = false;
    		popupRise = 0;
    }

   /**
    * Loads a city: its map into tileTypes, the tile meshes of model ids 1..poolCount (shared models
    * from commonDir, textures from cityDir), the horizon strip (image 10) with the sky and ground
    * colours read off it, then the lighting and the street objects. With reload set, the meshes of
    * the previous call are dropped first.
    */
   private void loadMap(String commonDir, String cityDir, boolean reload) {
      if(reload) {
         // Reloading unloads every pool and street object slot loaded by the previous call.
         for(int modelId = 1; modelId <= this.poolCount; ++modelId) {
            for(int k = 0; k < this.poolSizes[modelId]; ++k) {
               this.scene.unloadMesh(this.poolStarts[modelId] + k);
            }
         }

         for(int group = 0; group <= this.groupCount; ++group) {
            for(int k = 0; k < this.objectCounts[group]; ++k) {
               this.scene.unloadMesh(this.groupStart[group] + k);
            }
         }
      }

      // 28 lines of 28 digits: line x holds tileTypes[x][0..27], the tile types along z.
      this.screen.openResource(cityDir + "/map.txt");
      for(int x = 0; x < this.mapSize; ++x) {
         String line = this.screen.readLine();
         for(int z = 0; z < this.mapSize; ++z) {
            // Each map character is a digit converted to its value.
            this.tileTypes[x][z] = (byte)(line.charAt(z) - '0');
         }
      }

      this.screen.closeResource();
      // The sky takes the colour of the strip's top-left pixel, the ground (and fog) that of its
      // bottom-left pixel.
      this.screen.loadImageAt(10, cityDir + "/horizon.png");
      int[] pixel = new int[1];
      this.screen.images[10].getRGB(pixel, 0, 1, 0, 0, 1, 1);
      // Sky and ground colours are read before updateLighting, which takes the ground colour for
      // the fog.
      this.skyColor = pixel[0];
      this.screen.images[10].getRGB(pixel, 0, 1, 0, this.screen.imageHeight(10) - 1, 1, 1);
      this.groundColor = pixel[0];
      // The fog is made here, before the meshes below are given it.
      this.updateLighting();
      // Pool sizes per model id: 1 straight road, 2 T junction, 3 crossing, 4 corner, 5 park,
      // 6 to 8 blocks. The pools fill slots 1 to 79, below the street objects at 80.
      this.poolSizes[1] = 15;
      this.poolSizes[2] = 4;
      this.poolSizes[3] = 4;
      this.poolSizes[4] = 3;
      this.poolSizes[5] = 15;
      this.poolSizes[6] = 13;
      this.poolSizes[7] = 13;
      this.poolSizes[8] = 12;
      // Pool slots are handed out from 1, in model id order.
      int slot = 1;
      this.scene.blendMode = CompositingMode.REPLACE;

      for(int modelId = 1; modelId <= this.poolCount; ++modelId) {
         this.poolStarts[modelId] = slot;
         // The first slot of a pool loads the model and its texture; the others copy it.
         for(int k = 0; k < this.poolSizes[modelId]; ++k) {
            this.scene.loadMesh(slot, this.poolStarts[modelId], this.poolStarts[modelId], commonDir + "/tile" + modelId + ".m3g", cityDir + "/tile" + modelId + "_64X64.png", true, false, false, null, this.scene.fog);
            this.scene.world.addChild(this.scene.meshes[slot]);
            ++slot;
         }
      }

      // Hides the pool meshes and empties tileMesh, tileSlot, tileModel and slotStamp.
      this.clearTiles();
      this.loadStreetObjects(cityDir);
   }

   /**
    * Lets the player pick the language: language 1 English, 2 Italiano.
    */
   private void selectLanguage() {
      this.cameraMode = 4;
      this.menuItemSuffixes[1] = "";
      this.menuItemSuffixes[2] = "";
      // The menu opens on the current language; labels are texts[58] and texts[59].
      this.menuSelection = this.language;
      this.language = this.selectMenuItem(1, 58, 2);
   }

   /**
    * The one-time menu before the main menu: play with music or without. Only the first sets
    * musicOn, so the theme starts after it and resumes after a pause.
    */
   private void runMusicMenu() {
      this.menuItemSuffixes[1] = "";
      this.menuItemSuffixes[2] = "";
      this.menuSelection = 1;
      // Labels are texts[60] and texts[61]; row 1 turns music on.
      this.musicOn = this.selectMenuItem(1, 60, 2) == 1;
   }

   /**
    * Car choice before a race: row 1 steps through the unlocked models 1 to unlockedModels, row 2
    * starts. Car 0 is then built as that model at the current detail level, and the camera is
    * set to follow it.
    */
   private void runCarMenu() {
      int choice = 1;
      // A saved model outside the unlocked range starts at model 1.
      int model = this.playerModel;
      if(model < 1 || model > this.unlockedModels) {
         model = 1;
      }

      while(choice != 2) {
         this.menuItemSuffixes[1] = ": " + model;
         this.menuItemSuffixes[2] = "";
         this.menuSelection = choice;
         // Row 1 (texts[72]) cycles the model, whose number shows in the suffix; row 2 (texts[73])
         // starts.
         choice = this.selectMenuItem(1, 72, 2);
         if(choice == 1) {
            ++model;
            if(model > this.unlockedModels) {
               model = 1;
            }
         }
      }

      // buildCar covers models from firstLockedModel on with the tarp while coverLockedModels is
      // set; the race cars are built without it.
      this.coverLockedModels = false;
      // Cars 1 and 2 copy parts of car 0, so car 0 is built at the detail runGameLoop uses.
      this.detailLevel = this.scene.detailLevel;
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
      int volume = this.sound.volume;
      if(volume <= 0) {
         volume = 50;
      }

      while(choice != 4) {
         // Suffixes show the option values: detail 1 to 3 from texts[66] to texts[68], difficulty
         // from texts[69] to texts[71], sound from texts[56] or texts[57].
         this.menuItemSuffixes[1] = ": " + this.texts[65 + this.scene.detailLevel];
         this.menuItemSuffixes[2] = ": " + this.texts[68 + this.difficulty];
         if(this.sound.volume > 0) {
            this.menuItemSuffixes[3] = ": " + this.texts[56];
         } else {
            this.menuItemSuffixes[3] = ": " + this.texts[57];
         }

         this.menuItemSuffixes[4] = "";
         this.menuSelection = choice;
         // Labels are texts[62] to texts[65]; row 4 goes back.
         choice = this.selectMenuItem(1, 62, 4);
         if(choice == 1) {
            // Detail cycles 1, 2, 3 and back to 1; difficulty cycles the same way.
            ++this.scene.detailLevel;
            if(this.scene.detailLevel > 3) {
               this.scene.detailLevel = 1;
            }
         }

         if(choice == 2) {
            ++this.difficulty;
            if(this.difficulty > 3) {
               this.difficulty = 1;
            }
         }

         if(choice == 3) {
            this.toggleSound(volume);
         }
      }

      this.buildSettings();
   }

   /**
    * Sound on or off, from the pause menu and the options: restoreVolume is the volume that sound
    * on restores.
    */
   private void toggleSound(int restoreVolume) {
      // Toggles sound with one addition. At restoreVolume = 50, volume 50 becomes 100,
      // which exceeds restoreVolume and mutes; volume 0 becomes 50 and plays.
      this.sound.volume += restoreVolume;
      if (this.sound.volume > restoreVolume) {
         this.sound.volume = 0;
         this.sound.stopSound(1);

         if (this.screen.width == 208) {
            this.sound.releaseSound(1);
         }
      } else {
         if (this.screen.width == 208){
            this.sound.loadSound(1, "/sound/theme.mid", 0);
         }
         this.sound.playSound(1, this.sound.volume, -1);
      }
   }

   /**
    * Rebuilds car 0 as the given model and records it in playerModel.
    */
   private void setCurrentCar(int model) {
      this.playerModel = model;
      // The old car 0 is removed before its slots are loaded again.
      this.removeCar(0);
      this.screen.loadPalette("/data/cars/car0" + model + "/pal_02.act", this.palette);
      this.buildCar(0, "/data/cars/car0" + model, model);
   }

   /**
    * Loading screen between the steps of a level load: the plate, the level banner, the loading
    * label and a bar filled to step/total.
    */
   private void drawProgress(int step, int total) {
      // The bar sits at three quarters of the screen height.
      int y = this.screen.halfHeight + (this.screen.halfHeight >> 1);
      int fullWidth = this.screen.width - 20;
      this.screen.bufferGraphics.setClip(0, 0, this.screen.width, this.screen.height);
      this.screen.bufferGraphics.setColor(0, 0, 0);
      this.screen.bufferGraphics.fillRect(0, 0, this.screen.width, this.screen.height);
      this.screen.drawImage(25, this.screen.halfWidth, this.screen.halfHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
      this.screen.drawText(this.banner, this.screen.halfWidth, y - (this.screen.lineHeight << 1) - 6, Graphics.TOP | Graphics.HCENTER);
      this.screen.drawText(this.texts[74], this.screen.halfWidth, y - this.screen.lineHeight - 4, Graphics.TOP | Graphics.HCENTER);
      this.screen.bufferGraphics.setColor(this.outlineShade, this.outlineShade, 255);
      this.screen.bufferGraphics.drawRoundRect(8, y - 2, fullWidth + 3, this.screen.lineHeight + 3, 8, 8);
      // The bar fills in proportion to step: width 176 gives 156 * 4 / 8 = 78 pixels at step 4.
      this.screen.bufferGraphics.fillRect(10, y, fullWidth * step / total, this.screen.lineHeight);
      this.renderFrame();
   }
}
