package TeltaLio;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.SceneRenderer;

public class MainPRG extends MIDlet implements Runnable {

    private byte[] rawData;
    private String[] sentence;
    private int[] start;
    private String[] texts;
    private GameCanvas canvas;
    public GraphicsService screen;
    private SceneRenderer scene;
    private int playerCar;
    private int trackIndex;
    private int detailLevel;
    private int raceMode;
    private boolean running;
    private Group[] bodyGroups;
    private Group[] carGroups;
    private Group[] extraGroups;
    private int[] carPosZ;
    private int[] carSpeed;
    private int[] cellX2;
    private int[] cellY;
    private int[] prevCellX;
    private int[] prevCellY;
    private int[] rotAngle;
    private int[] carVerticalOffset;
    private int[] tiltAngle;
    private int[] speed;
    private float[] carScale;
    private int[] carX;
    private int[] click2;
    private int[] carWorldOffset;
    private int[] carGrip;
    private int[] carTimer;
    private int[] carDetail;
    private int specialCarStart;
    private boolean specialCarsEnabled;

    private void placeCar(int carIndex, int startX, int startY) {
        // each car owns nine consecutive scene slots starting at 150
        int base = 150 + carIndex * 9;
        // This is integer division, so a player speed of 10 gives 3.
        speed[carIndex] = speed[playerCar] / 3;
        tiltAngle[carIndex] = 0;
        cellX2[carIndex] = startX;
        cellY[carIndex] = startY;
        carTimer[carIndex] = tileAt(cellX2[carIndex], cellY[carIndex]);
        carGrip[carIndex] = classifyTile(cellX2[carIndex], cellY[carIndex]);
        // Each tile class allows only certain headings. Classes 1, 3 and 5 pick 0 or 180 degrees,
        // 2, 4 and 6 pick 90 or 270, and 7 picks any of the four. A class outside 1..11 leaves
        // rotAngle as it was.
        if (carGrip[carIndex] == 1 || carGrip[carIndex] == 3 || carGrip[carIndex] == 5) {
            rotAngle[carIndex] = screen.randomInt(2) * 180;
        }
        if (carGrip[carIndex] == 2 || carGrip[carIndex] == 4 || carGrip[carIndex] == 6) {
            rotAngle[carIndex] = 90 + screen.randomInt(2) * 180;
        }
        if (carGrip[carIndex] == 7) {
            rotAngle[carIndex] = screen.randomInt(4) * 90;
        }
        // Classes 8 to 11 pick one of two adjacent quarter turns: 8 gives 270 or 360, 9 gives 0 or
        // 90, 10 gives 90 or 180, and 11 gives 180 or 270. Class 8 can yield 360 rather than 0.
        if (carGrip[carIndex] == 8) {
            rotAngle[carIndex] = 270 + screen.randomInt(2) * 90;
        }
        if (carGrip[carIndex] == 9) {
            rotAngle[carIndex] = 0 + screen.randomInt(2) * 90;
        }
        if (carGrip[carIndex] == 10) {
            rotAngle[carIndex] = 90 + screen.randomInt(2) * 90;
        }
        if (carGrip[carIndex] == 11) {
            rotAngle[carIndex] = 180 + screen.randomInt(2) * 90;
        }
        carVerticalOffset[carIndex] = rotAngle[carIndex];
        // 0.017444445 roughly converts degrees to radians. Multiplying by 10 before the int cast
        // truncates the tiny sin or cos residue at a quarter turn to 0, so sign yields exactly -1,
        // 0 or 1. For heading 90 at cell (5,7), prevCell becomes (6,7) and carPosZ/carSpeed
        // becomes (4,7).
        prevCellX[carIndex] = cellX2[carIndex] + GraphicsService.sign((int) (Math.sin((rotAngle[carIndex]) * 0.017444445F) * 10));
        prevCellY[carIndex] = cellY[carIndex] + GraphicsService.sign((int) (Math.cos((rotAngle[carIndex]) * 0.017444445F) * 10));
        // carPosZ and carSpeed hold the cell behind the car, on the opposite side from
        // prevCellX/prevCellY.
        carPosZ[carIndex] = cellX2[carIndex] - GraphicsService.sign((int) (Math.sin((rotAngle[carIndex]) * 0.017444445F) * 10));
        carSpeed[carIndex] = cellY[carIndex] - GraphicsService.sign((int) (Math.cos((rotAngle[carIndex]) * 0.017444445F) * 10));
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
        click2[carIndex] = 90;
        updateCarPhysics(carIndex);
        // Slots 7 and 8 are only loaded by buildCar at low enough detail and when running was set
        // or this is car 0, hence the null checks.
        if (scene.meshes[base + 7] != null) {
            ((Node) scene.meshes[base + 7]).setRenderingEnable(running);
        }
        if (scene.meshes[base + 8] != null) {
            ((Node) scene.meshes[base + 8]).setRenderingEnable(running);
        }
        computeTilt(carIndex);
        updateVehicleParts(carIndex, base);
        initCarBounds(carIndex);
    }

    /**
     * Detaches this car's slots from its groups and the world, then clears them from the scene
     * arrays. It does nothing if bodyGroups holds no group for the car.
     */
    private void removeCar(int carIndex) {
        int base = 150 + carIndex * 9;
        if (bodyGroups[carIndex] != null) {
            ((Node) bodyGroups[carIndex]).setRenderingEnable(false);
            ((Group) scene.world).removeChild(bodyGroups[carIndex]);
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
                ((Node) extraGroups[carIndex]).setRenderingEnable(false);
                if (scene.meshes[base + 5] != null) {
                    extraGroups[carIndex].removeChild(scene.meshes[base + 5]);
                }
                bodyGroups[carIndex].removeChild(extraGroups[carIndex]);
            }
            if (carGroups[carIndex] != null) {
                ((Node) carGroups[carIndex]).setRenderingEnable(false);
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
                    ((Node) scene.meshes[base + offset]).setRenderingEnable(false);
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
     * depends on detailLevel, running and carIndex, so later code must null-check them.
     */
    private void buildCar(int carIndex, String carDir, int detail) {
        System.out.println("nCar:" + carIndex);
        scene.blendMode = 68;
        int base = 150 + carIndex * 9;

        String wheelMesh;
        wheelMesh = "/data/cars/car01/wheel.m3g";

        carDetail[carIndex] = detail;
        // Both non-7 branches yield 0.98, so only model 7 gets full scale.
        carScale[carIndex] = carDetail[carIndex] == 2 || carDetail[carIndex] == 6 ? 0.98f : (carDetail[carIndex] == 7 ? 1.0f : 0.98f);

        // Special models share one texture and get a stretched chassis. At scale 0.98 that is
        // 1.225 x 1.176 x 0.9898.
        if (detail >= specialCarStart && specialCarsEnabled) {
            scene.loadMesh(base + 0, 0, 0, carDir + "/chassis.m3g", "/data/cars/telo.png", true, true, false, null, null);
            ((Transformable) scene.meshes[base]).setScale(carScale[carIndex] * 1.25f, carScale[carIndex] * 1.2f, carScale[carIndex] * 1.01f);
        } else {
            scene.loadMesh(base + 0, 0, 0, carDir + "/chassis.m3g", carDir + "/chassis_64X64.png", true, true, false, rawData, null);
            ((Transformable) scene.meshes[base]).setScale(carScale[carIndex], carScale[carIndex], carScale[carIndex]);
        }
        // M3G draws lower layers first: chassis 10, shadow 11, wheels 12, lights 14, backlight 15.
        scene.appearances[base + 0].setLayer(10);
        scene.polygonModes[base + 0].setPerspectiveCorrectionEnable(false);

        String texturePath1 = "";
        texturePath1 = carDir + "/wheel_32X32.png";
        scene.loadMesh(base + 1, 151, 0, wheelMesh, texturePath1, true, false, false, null, null);
        scene.loadMesh(base + 2, 151, base + 1, wheelMesh, texturePath1, true, false, false, null, null);
        scene.loadMesh(base + 3, 151, base + 1, wheelMesh, texturePath1, true, false, false, null, null);
        scene.loadMesh(base + 4, 151, base + 1, wheelMesh, texturePath1, true, false, false, null, null);

        scene.polygonModes[base + 1].setPerspectiveCorrectionEnable(false);
        scene.polygonModes[base + 2].setPerspectiveCorrectionEnable(false);
        scene.polygonModes[base + 3].setPerspectiveCorrectionEnable(false);
        scene.polygonModes[base + 4].setPerspectiveCorrectionEnable(false);
        scene.appearances[base + 1].setLayer(12);
        scene.appearances[base + 2].setLayer(12);
        scene.appearances[base + 3].setLayer(12);
        scene.appearances[base + 4].setLayer(12);
        String texturePath = "";

        // Lower detailLevel values load more. The shadow is always loaded with a texture chosen by
        // detail, the backlight needs detailLevel below 3, and the front light needs it below 2.
        if (detailLevel < 2) {
            scene.blendMode = 66;
            texturePath = "/data/acc/shadow/T_64X64.png";
            scene.loadMesh(base + 5, 155, 155, "/data/acc/arrow/plane.m3g", texturePath, true, false, false, null, null);
        } else {
            scene.blendMode = 68;
            texturePath = "/data/acc/shadow/T_64X64_b.png";
            scene.loadMesh(base + 5, 155, 155, "/data/acc/arrow/plane.m3g", texturePath, true, false, false, null, null);
        }
        scene.polygonModes[base + 5].setPerspectiveCorrectionEnable(false);
        scene.appearances[base + 5].setLayer(11);

        if (detailLevel < 3) {
            scene.blendMode = 65;
            texturePath = "/data/acc/backlight/T_64X64.png";
            scene.loadMesh(base + 6, base + 6, base + 6, "/data/acc/arrow/plane.m3g", texturePath, true, true, false, null, null);
            scene.polygonModes[base + 6].setPerspectiveCorrectionEnable(false);
            scene.appearances[base + 6].setLayer(15);
        }
        setSpriteColor(base, 250, 250, 250);

        // bodyGroups holds the wheels, the shadow group, the chassis group and the ground light.
        // carGroups holds the chassis, backlight and front light, so these three move together.
        bodyGroups[carIndex] = new Group();
        carGroups[carIndex] = new Group();
        carGroups[carIndex].addChild(scene.meshes[base]);
        if (detailLevel < 3) {
            carGroups[carIndex].addChild(scene.meshes[base + 6]);
            setSpriteColor(base + 6, 70, 20, 20);
            ((Transformable) scene.meshes[base + 6]).setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
            ((Transformable) scene.meshes[base + 6]).postRotate(90.0f, 1.0f, 0.0f, 0.0f);
            ((Node) scene.meshes[base + 6]).setRenderingEnable(true);
        }

        extraGroups[carIndex] = new Group();
        extraGroups[carIndex].addChild(scene.meshes[base + 5]);
        bodyGroups[carIndex].addChild(extraGroups[carIndex]);
        ((Transformable) scene.meshes[base + 5]).setTranslation(0.0f, -50.0f, 75.0f);
        ((Transformable) scene.meshes[base + 5]).setScale(0.7f, 0.8f, 1.3f);
        ((Node) scene.meshes[base + 5]).setRenderingEnable(true);

        bodyGroups[carIndex].addChild(scene.meshes[base + 1]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 2]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 3]);
        bodyGroups[carIndex].addChild(scene.meshes[base + 4]);
        bodyGroups[carIndex].addChild(carGroups[carIndex]);
        if (running || carIndex == 0) {
            System.out.println("FrontLight");
            if (detailLevel < 2) {
                scene.loadMesh(base + 7, 157, 157, "/data/acc/arrow/plane.m3g", "/data/acc/frontlight/T_64X64.png", true, false, false, null, null);
                System.out.println("FrontLight_1");
                scene.polygonModes[base + 7].setPerspectiveCorrectionEnable(false);
                System.out.println("FrontLight_2");
                setSpriteColor(157, 100, 100, 100);
                System.out.println("FrontLight_3");
                ((Transformable) scene.meshes[base + 7]).setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
                ((Transformable) scene.meshes[base + 7]).postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.7f, 0.3f, 0.5f);
                ((Node) scene.meshes[base + 7]).setRenderingEnable(running);
                System.out.println("FrontLight_4");
                scene.appearances[base + 7].setLayer(14);
                carGroups[carIndex].addChild(scene.meshes[base + 7]);
                System.out.println("FrontLight_5");
            }
            System.out.println("FrontLightGround");
            if (detailLevel < 3) {
                scene.loadMesh(base + 8, 158, 158, "/data/acc/arrow/plane.m3g", "/data/acc/frontlightground/T_64X64.png", true, false, false, null, null);
                scene.polygonModes[base + 8].setPerspectiveCorrectionEnable(false);
                setSpriteColor(158, 100, 100, 100);
                ((Transformable) scene.meshes[base + 8]).setTranslation(0.0f, -45.0f, -320.0f);
                ((Transformable) scene.meshes[base + 8]).setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                ((Transformable) scene.meshes[base + 8]).setScale(1.0f, 1.0f, 1.4f);
                if (scene.meshes[base + 8] != null) {
                    ((Node) scene.meshes[base + 8]).setRenderingEnable(running);
                }
                scene.appearances[base + 8].setLayer(14);
                bodyGroups[carIndex].addChild(scene.meshes[base + 8]);
            }
        }
        ((Transformable) scene.meshes[base + 1]).setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        ((Transformable) scene.meshes[base + 2]).setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
        ((Transformable) scene.meshes[base + 3]).setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        ((Transformable) scene.meshes[base + 4]).setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
        ((Node) scene.meshes[base + 0]).setRenderingEnable(true);
        ((Node) scene.meshes[base + 1]).setRenderingEnable(true);
        ((Node) scene.meshes[base + 2]).setRenderingEnable(true);
        ((Node) scene.meshes[base + 3]).setRenderingEnable(true);
        ((Node) scene.meshes[base + 4]).setRenderingEnable(true);
        ((Group) scene.world).addChild(bodyGroups[carIndex]);
        ((Node) bodyGroups[carIndex]).setRenderingEnable(true);
        updateVehicleParts(carIndex, base);

        // Places the backlight and front light per model; models outside 1..8 keep the transforms
        // set above. The guards mirror the load conditions, except that car 0 loaded while running
        // is false keeps the front light's scale and orientation from load time.
        if (carDetail[carIndex] == 1) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, 20.0f, 275.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.6f, 0.2f, 0.35f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, 5.0f, -100.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 2) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, 25.0f, 255.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.8f, 0.2f, 0.45f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, 15.0f, -110.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.75f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 3) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, -5.0f, 280.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.5f, 0.2f, 0.45f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, 0.0f, -100.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 4) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, 20.0f, 270.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.65f, 0.2f, 0.45f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, 5.0f, -110.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 5) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, 0.0f, 210.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.5f, 0.2f, 0.45f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, 5.0f, -75.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 6) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, 20.0f, 285.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.7f, 0.3f, 0.45f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, 20.0f, -95.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.7f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 7) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, 20.0f, 260.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.65f, 0.3f, 0.45f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, -5.0f, -130.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.65f, 0.4f, 0.45f);
            }
        } else if (carDetail[carIndex] == 8) {
            if (detailLevel < 3) {
                ((Transformable) scene.meshes[base + 6]).setTranslation(0.0f, 15.0f, 255.0f);
                ((Transformable) scene.meshes[base + 6]).setScale(0.65f, 0.2f, 0.45f);
            }
            if (running && detailLevel < 2) {
                ((Transformable) scene.meshes[base + 7]).setTranslation(0.0f, 5.0f, -120.0f);
                ((Transformable) scene.meshes[base + 7]).setScale(0.65f, 0.4f, 0.45f);
            }
        }
        loadCarVertices(carIndex, carDir);
    }

}
