package TeltaLio;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;
import unnamed.SceneRenderer;
import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.GraphicsService;
import unnamed.KeyHandler;

public class MainPRG extends MIDlet implements Runnable {
    public GraphicsService screen;
    public SoundPlayer renderer;

    private GameCanvas canvas;
    private SceneRenderer scene;
    private KeyHandler keys;

    private int playerIndex;
    private int count;

    private boolean firstRun;
    private boolean paused;
    private boolean running;
    private boolean hasPending;
    private boolean drawDone;
    private boolean dirty;
    private boolean isHit;
    private boolean fadeIn;
    private boolean levelComplete;
    private boolean exitRequested;

    private int difficulty;
    private int difficulty2;
    private int level;
    private int menuState;
    private int menuSelection;
    private int currentScreen;
    private int previousScreen;
    private int cursorPos;
    private int cityIndex;
    private int score;
    private int scoreB;
    private int bonus;
    private int comboCount;
    private int colorHue;
    private int blinkPhase;
    private int bannerTimer;
    private int hudOffsetA;
    private int hudOffsetB;
    private int hudOffsetX;
    private int hudOffsetY;
    private int listEnd;
    private int lastSeconds;
    private int resetCounter;
    private int hitState;
    private int raceState;
    private int holdFrames;
    private int bounceCount;
    private int barX;
    private int barWidth;
    private int hudWidth;
    private int hudHeight;
    private int backTexLeftColor;
    private int backTexRightColor;

    private int timeElapsed;
    private int timeMax;
    private int baseSpeed;
    private int averageDistance;
    private int mapSize;
    private int screenWidth;
    private int screenHeight;
    private int targetX;
    private int heading;
    private int anchorX;
    private int anchorY;
    private int anchorZ;
    private int distance;
    private int heading2;
    private int border;
    private int tileCount;
    private int itemCount;
    private int cacheSize;
    private int hiTime;
    private long lastFrameTime;

    private int[] carX;
    private int[] carWorldOffset;
    private int[] carDetail;
    private int[] speed;
    private int[] cacheKeys;
    private int[] cacheValues;
    private int[] configData;
    private int[] optionData;

    private int[] levelScore;
    private int[] animState;

    private String[] labels;
    private String[] altTexts;
    private String[] textLines;
    private String banner;
    private String scoreText;
    private String defaultSuffix;

    private byte[][] gridA;
    private byte[][] grid;
    private byte[][] gridC;
    private byte[][] gridD;
    private byte[][] mapA;

    private byte[] rawData;
    private Display display;

    private float angleRad;
    private float cosA;
    private float bounce;
    private float sinAngle;
    private float cosAngle;

    private void runGameLoop() {
        difficulty2 = scene.lineSpacing;
        setupCamera();

        if (firstRun) {
            averageDistance = 550;
            score = 0;
            formatScore();
            bounceCount = 0;
            resetCounter = 0;
            exitRequested = false;
            bannerTimer = 0;
            level = 0;
        }

        // The setup table repeats every 15 levels. It is looked up before level is incremented, so
        // the first level uses row 0.
        int lvlKey = GraphicsService.positiveMod(level, 15);
        if (lvlKey ==  0) { cityIndex = 0; running = false; paused = false; cursorPos =  0; hasPending =  true; }
        if (lvlKey ==  1) { cityIndex = 1; running = false; paused = false; cursorPos =  1; hasPending = false; }
        if (lvlKey ==  2) { cityIndex = 0; running =  true; paused = false; cursorPos =  2; hasPending = false; }
        if (lvlKey ==  3) { cityIndex = 2; running = false; paused = false; cursorPos =  3; hasPending = false; }
        if (lvlKey ==  4) { cityIndex = 1; running = false; paused =  true; cursorPos =  4; hasPending = false; }
        if (lvlKey ==  5) { cityIndex = 2; running =  true; paused = false; cursorPos =  0; hasPending =  true; }
        if (lvlKey ==  6) { cityIndex = 1; running =  true; paused = false; cursorPos =  1; hasPending =  true; }
        if (lvlKey ==  7) { cityIndex = 3; running = false; paused = false; cursorPos =  2; hasPending =  true; }
        if (lvlKey ==  8) { cityIndex = 0; running = false; paused =  true; cursorPos =  3; hasPending =  true; }
        if (lvlKey ==  9) { cityIndex = 4; running = false; paused = false; cursorPos =  4; hasPending =  true; }
        if (lvlKey == 10) { cityIndex = 2; running = false; paused =  true; cursorPos =  0; hasPending = false; }
        if (lvlKey == 11) { cityIndex = 3; running =  true; paused = false; cursorPos =  1; hasPending =  true; }
        if (lvlKey == 12) { cityIndex = 4; running = false; paused =  true; cursorPos =  2; hasPending = false; }
        if (lvlKey == 13) { cityIndex = 3; running = false; paused =  true; cursorPos =  3; hasPending =  true; }
        if (lvlKey == 14) { cityIndex = 4; running =  true; paused = false; cursorPos =  4; hasPending = false; }

        bounceCount = 0;
        resetCounter = 0;
        exitRequested = false;
        levelComplete = false;

        level++;
        // Example: after the increment to level 6, recaClc is 7. Difficulty only grows, and only
        // while it is still below tileCount.
        int recaClc = 4 + (level / 2);
        if (recaClc > difficulty && difficulty < tileCount) {
            difficulty = recaClc;
        }

        isHit = false;
        showBanner(labels[55] + " " + level, screen.width << 1);

        loadMap("/data/city00", "/data/city0" + cityIndex, true);

        anchorX = 1595;
        anchorY = 1595;
        anchorZ = 1595;

        drawProgress(1, 8);

        // These models persist in the scene, so they are built only on the first run.
        if (firstRun) {
            final String arrowPath = "/data/acc/arrow";
            scene.textureFlags = 68;
            scene.loadModel(105, 0, 0, "/data/acc/arrow/plane.m3g",
                    arrowPath + "/T_64X64.png", true, true, false, null, null);
            scene.polygonModes[105].setPerspectiveCorrectionEnable(false);
            ((Group) scene.world).addChild(scene.meshes[105]);
            ((Node) scene.meshes[105]).setRenderingEnable(true);
            ((Transformable) scene.meshes[105]).setScale(0.4F, 0.8F, 0.8F);
            scene.appearances[105].setLayer(15);
            createArrow(106, "/data/acc/disk", 65);
        }

        drawProgress(2, 8);

        hitState = 0;
        raceState = 1;

        // pick random spawn tiles until one is a road tile
        boolean foundSpawn = false;
        // This repeats until a road tile whose classification is 1 or 2 is found in the window
        // starting at border. It ends only if such a tile exists there.
        while (!foundSpawn) {
            foundSpawn = true;
            int spwnTileX = this.screen.randomInt(20) + border;
            int spwnTileY = this.screen.randomInt(20) + border;

            if (this.tileAt(spwnTileX, spwnTileY) == 1
                    && (classifyTile(spwnTileX, spwnTileY) == 1
                        || classifyTile(spwnTileX, spwnTileY) == 2)) {
                this.placeCar(0, spwnTileX, spwnTileY);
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
            createCar(0, "/data/acc/human/human_0" + count);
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
            createPlanes("/data/acc/smoke");
        }

        drawProgress(7, 8);

        // firstRun is cleared only after all first-run loading, so the one-time models are created
        // exactly once.
        firstRun = false;
        dirty = true;

        // The loop starts with a fresh frame timer and with no key state left over from loading.
        this.screen.resetFrameTimer();
        boolean leDone = false;
        keys.resetAll();
        fadeIn = true;

        while (!leDone) {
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
                    leDone = true;
                }
            } else if (levelComplete && bannerTimer < 100) {
                leDone = true;
            }

            // Every pass longer than 372 ms after the last one removes 3 units of time. The > 0
            // guard means endGame runs only once, when the value first reaches zero or below.
            if (averageDistance > 0
                    && System.currentTimeMillis() - lastFrameTime > 372) {
                averageDistance -= 3;
                lastFrameTime = System.currentTimeMillis();
                if (averageDistance <= 0) {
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

                updatePlayerTransform();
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
                bonus = anchorZ - (int) (cosAngle * timeMax - Math.cos(heading2 * 0.017444445F) * timeElapsed);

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

                ((Transformable) scene.meshes[105]).setTranslation(scoreB, comboCount, bonus);
                rotateMeshAroundX(scene.meshes[105], 180.0F, 1.0F, 0.0F, 0.0F);
                if (heading2 != 0) {
                    ((Transformable) scene.meshes[105]).postRotate(-heading2, 0.0F, 1.0F, 0.0F);
                }

                updateView(anchorX, anchorZ, dirty);

                renderScene(scene.graphics, true, 0);

                this.screen.drawImage(21, hudOffsetA, hudOffsetB, 20);
                this.screen.selectFont(0);
                this.screen.drawText(scoreText, hudOffsetA + 12, hudOffsetB + 31, 6);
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
                this.screen.drawText(distance + "m.", barX, barWidth, 10);

                this.screen.drawImage(20, hudWidth, hudHeight, 40);
                // The clip limits the draw to an 8x10 window, so only the frame of image 23 chosen
                // by bounceCount*10 shows. The full-screen clip must be restored afterwards or
                // later HUD drawing would be cut off.
                this.screen.bufferGraphics.setClip(hudWidth - 70, hudHeight - 50, 8, 10);
                this.screen.drawImage(23, hudWidth - 67, hudHeight - 53 + (bounceCount * 10), 3);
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
                this.screen.drawImage(22, hudOffsetX, hudOffsetY, 36);

                // shake the clock when time is nearly up
                if (averageDistance < 100 && averageDistance > 0) {
                    currentScreen = this.screen.randomInt(6) - 3;
                    previousScreen = this.screen.randomInt(6) - 3;
                } else {
                    previousScreen = 0;
                    currentScreen = 0;
                }

                // The remaining time is shown as m:ss of averageDistance >> 3. Example: the
                // starting 550 gives 68, shown as "1:08".
                listEnd = averageDistance >> 3;
                // The clock string is rebuilt only when the whole value changes, not on every
                // frame.
                if (lastSeconds != listEnd) {
                    lastSeconds = listEnd;
                    int resultat = listEnd / 60;
                    int modulo = listEnd - (resultat * 60);
                    // averageDistance can overshoot below zero. Example: 1 - 3 = -2 gives listEnd
                    // -1, resultat 0 and modulo -1, which is clamped so the clock reads "0:00".
                    if (modulo < 0) { modulo = 0; }
                    if (modulo < 10) {
                        defaultSuffix = resultat + ":0" + modulo;
                    } else {
                        defaultSuffix = resultat + ":" + modulo;
                    }
                }
                this.screen.drawText(defaultSuffix, currentScreen + hudOffsetX + 24,
                        previousScreen + hudOffsetY - 15, 3);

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
                    this.screen.drawText(banner, this.screen.halfWidth + bx, by, 3);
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
            if (keys.getKeyState(42) && !exitRequested) {
                canvas.paused = true;
                drawDone = false;
                keys.setKeyState(42, false);
            }

            this.screen.limitFrameRate(baseSpeed);
        }

        // The player car is removed and the high score entered only on a game over. The opponent
        // cars are removed in both cases.
        if (exitRequested) {
            if (scene.meshes[106] != null) {
                ((Node) scene.meshes[106]).setRenderingEnable(false);
            }
            if (scene.meshes[100] != null) {
                ((Node) scene.meshes[100]).setRenderingEnable(false);
            }
            if (scene.meshes[101] != null) {
                ((Node) scene.meshes[101]).setRenderingEnable(false);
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

    private void renderScene(Graphics targetGraphics, boolean flagCls, int clsArgs) {
        if (flagCls) {
            Graphics g = targetGraphics;
            g.setColor(backTexLeftColor);
            g.fillRect(0, 0, screen.width,
                    hiTime - (screen.imageHeight(10) >> 1));
            g.setColor(backTexRightColor);
            g.fillRect(0, hiTime, screen.width, screen.height - hiTime);
            // Anchor 40 is BOTTOM|RIGHT, so each copy of image 10 ends at drawX and sits on the
            // hiTime line. With drawX taken modulo the image width, the copies run from drawX up
            // to width plus one image width, covering the full screen width. The strip scrolls
            // three pixels per unit of heading.
            int drawX = GraphicsService.positiveMod(heading * 3, screen.imageWidth(10));
            for (int tiledX = screen.width + screen.imageWidth(10); drawX < tiledX; drawX += screen.imageWidth(10)) {
                g.drawImage(screen.images[10], drawX, hiTime, 40);
            }
        }
        // The 3D target uses a depth buffer, and every bindTarget must be matched by
        // releaseTarget.
        scene.graphics3D.bindTarget(targetGraphics, true, clsArgs);
        scene.graphics3D.setViewport(0, 0, screenWidth, screenHeight);
        scene.graphics3D.render(scene.world);
        scene.graphics3D.releaseTarget();
    }

    private void showBanner(String message, int width) {
        bannerTimer = width;
        banner = message;
    }

    private void endGame() {
        showBanner(labels[11], screen.width << 1);
        exitRequested = true;
    }

    private void formatScore() {
        // The score is zero-padded to six digits, keeping only the last six. Example: 42 gives
        // "000042" and 1234567 gives "234567".
        scoreText = "000000" + score;
        scoreText = scoreText.substring(scoreText.length() - 6, scoreText.length());
    }

    private void clearCars() {
        int meshIndex = 0;
        // Cache slots are numbered 1 to cacheSize inclusive. cacheKeys holds each slot's mesh
        // count and cacheValues its first mesh index.
        for (int meshActiveIdx = 1; meshActiveIdx <= cacheSize; meshActiveIdx++) {
            for (int meshActiveOffset = 0; meshActiveOffset < cacheKeys[meshActiveIdx]; meshActiveOffset++) {
                meshIndex = meshActiveOffset + cacheValues[meshActiveIdx];
                ((Node) scene.meshes[meshIndex]).setRenderingEnable(false);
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
}
