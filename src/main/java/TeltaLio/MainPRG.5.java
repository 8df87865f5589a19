package TeltaLio;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.KeyHandler;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

/**
 * MIDlet entry point and main game controller for the driving game.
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
    /** Array id of the current player. */
    private int playerIndex;
    private int cameraDistance3;
    private int blinkPhase;
    private int frame;
    private int heading;
    private int anchorX;
    private int bonus;
    private int anchorY;
    private float sinAngle;
    private float cosAngle;
    private int bounceCount;
    private int itemCount;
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
    private int[] passengerX;
    private int[] passengerHeight;
    private int[] passengerZ;
    private int[] passengerMode;

    private static int MODE_STAND = 3;
    private static int MODE_SIT = 5;

    private int bulletCount;
    private int bulletIndex;

    private int[] bulletAngles;
    private int[] bulletSpeeds;
    private int[] bulletX;
    private int[] bulletY;
    private int[] bulletZ;
    private boolean[] bulletActive;

    private int[] carPosY;
    private int[] aimAngle;
    private int[] carVerticalOffset;
    private int[] speed;
    private int[] carX;
    private int[] baseHeights;
    private int[] airborne;
    private int[] carWorldOffset;
    private int[] bank;
    private int[] carSlipAngle;
    private int[] carDetail;
    private int[] averageHeight;
    private int[] accelX;
    private int[] accelY;
    private int[] accelZ;
    private int[] carAiSpeed;
    private int border;
    private int mapSize;
    private byte[][] grid;

    private int cameraMode;

    private int cameraDistance2;

    private boolean collided;
    private int deltaX;
    private int deltaZ;
    private int cameraDist;
    private int cellIndexX;
    private int cellIndexZ;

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
            float da = GraphicsService.angleOf(anchorY - carWorldOffset[playerIndex],
                    anchorX - carX[playerIndex]);

            if (da > heading + 180) {
                heading += 360;
            }
            if (da < heading - 180) {
                heading -= 360;
            }
            // Eases heading a third of the way toward the direction between car and camera.
            heading = (int) (heading + (da - heading) / 3.0F);
            sinAngle = (float) Math.sin(heading * 0.017444445F);
            cosAngle = (float) Math.cos(heading * 0.017444445F);

            if (carPosY[playerIndex] > 5716881) {
                // Picks a direction 60 degrees to one side of the aim angle, the side chosen by
                // randomInt(2), and puts the camera 1595 * 0.65, about 1037 units, from the car
                // along it.
                float newPos = (aimAngle[playerIndex] + 60 - (60 * 2 * screen.randomInt(2))) * 0.017444445F;
                anchorX = carX[playerIndex] - (int) (Math.sin(newPos) * 1595.0 * 0.65);
                anchorY = carWorldOffset[playerIndex] - (int) (Math.cos(newPos) * 1595.0 * 0.65);
                heading = (int) da;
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
	private static void rotateMeshAroundX( Mesh m3G, float yRotation, float x, float y, float z )
	{
		try
		{
			((Transformable) m3G).setOrientation( yRotation, 1, 0, 0 );
		}
		catch( ArithmeticException eA )
		{
			// orientation is left unchanged
		}
	}

	private static void rotateGroupAroundY( Group m3G, float yRotation, float x, float y, float z )
	{
		try
		{
			((Transformable) m3G).setOrientation( yRotation, 0, 1, 0 );
		}
		catch( ArithmeticException eA )
		{
			// orientation is left unchanged
		}
	}

    /**
     * Moves the camera node to the anchor position and heading and stores the anchor's grid cell.
     */
    private void updatePlayerTransform() {
        // Same nearest-tile rounding as computeCollisionMask.
        cellIndexX = (797 + anchorX) / 1595;
        cellIndexZ = (797 + anchorY) / 1595;
        ((Transformable) scene.camera).setTranslation(anchorX, bonus, anchorY);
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
        int carX2 = carX[0] + (int) (Math.sin(0.017444445F * carVerticalOffset[0]) * 80.0);
        int carY2 = carWorldOffset[0] + (int) (Math.cos(0.017444445F * carVerticalOffset[0]) * 80.0);

        for (int i = 0; i < itemCount; i++) {
            //Only active items that are nearly at rest
            if (animState[i] == 0 ||
                    animFrames[i] <= -5 || animFrames[i] >= 5) {
                continue;
            }
            int xAdjusted = itemX[i] - carX2;
            int yAdjusted = itemZ[i] - carY2;


            // Quick 250-unit box reject before the finer bound test.
            if (xAdjusted > -250 && xAdjusted < 250 &&
                    yAdjusted > -250 && yAdjusted < 250) {

                // Centre of the tile holding the test point; the bound test below works in
                // coordinates relative to it.
                int cdx = ((carX2 + 797) / 1595) * 1595 + 797;
                int cdy = ((carY2 + 797) / 1595) * 1595 + 797;
                // A hit means the test point lies within 170 units of the item on both axes.
                collided = checkInsideBounds(itemX[i] - cdx - 170, itemZ[i] - cdy - 170, itemX[i] - cdx + 170, itemZ[i] - cdy + 170, carX2 - cdx, carY2 - cdy);

                if (collided) { // Check with the car
                    collided = false;

                    carX2 = carX[0] + (int) (Math.sin(0.017444445F * carVerticalOffset[0]) * 80.0);
                    carY2 = carWorldOffset[0] + (int) (Math.cos(0.017444445F * carVerticalOffset[0]) * 80.0);

                    xAdjusted = itemX[i] - carX2;
                    yAdjusted = itemZ[i] - carY2;


                    if (itemKinds[i] == 0) {

                        itemX[0] -= deltaX;
                        itemZ[0] -= deltaZ;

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
                        damageCar(0, xAdjusted, -yAdjusted, 100 + (speed[0] >> 4), (speed[0] >> 4));

                        carX[0] += deltaX;
                        carWorldOffset[0] += deltaZ;
                        if (speed[0] < -10 || speed[0] > 10) {
                            //Tilt the item away from the car
                            int id = i + 80;
                            itemAngles[i] = (int) GraphicsService.angleOf(
                                    yAdjusted, xAdjusted) + 180;
                            ((Transformable) scene.meshes[id]).setOrientation(0, 0, 1, 0);
                            ((Transformable) scene.meshes[id]).postRotate(10, (float) Math.cos(itemAngles[i] * 0.017444445F), 0, (float) Math.sin(itemAngles[i] * 0.017444445F));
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
                ((Transformable) scene.meshes[id]).setOrientation(0, 0, 1, 0);
            } else {
                // Gravity of 8 per update applies only while the item moves vertically or is off
                // the ground, so a resting item stays put.
                if (animTimers[i] != 0 || itemHeights[i] != 40) {
                    animTimers[i] -= 8;
                    itemHeights[i] += animTimers[i];
                }

                //Make it Spin
                if (animFrames[i] > 10 || animFrames[i] < -10) {
                    ((Transformable) scene.meshes[id]).postRotate(animFrames[i], 0, (float) Math.cos(0.1), (float) Math.sin(0.1));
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
            ((Transformable) scene.meshes[id]).setTranslation(itemX[i], itemHeights[i], itemZ[i]);

            cellX[i] = (itemX[i] + 797) / 1595;
            cellZ[i] = (itemZ[i] + 797) / 1595;

            // An item is dropped once its cell leaves 0..mapSize or lands on a grid cell of 0.
            if (cellX[i] < 0 || cellX[i] > mapSize || cellZ[i] < 0 || cellZ[i] > mapSize || grid[cellX[i]][cellZ[i]] == 0) {
                ((Node) scene.meshes[id]).setRenderingEnable(false);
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
        ((Node) scene.meshes[id]).setRenderingEnable(true);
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

        ((Transformable) scene.meshes[id]).setTranslation(passengerX[slotID], passengerHeight[slotID], passengerZ[slotID]);
        // After the 90 degree turn about x, the later turn about local z acts about the vertical.
        rotateMeshAroundX(scene.meshes[id], 90, 1, 0, 0);
        if (passengerMode[slotID] == MODE_STAND || passengerMode[slotID] == MODE_SIT) {
            yRotation += carVerticalOffset[playerIndex];
        }
        if (yRotation != 0) {
            ((Transformable) scene.meshes[id]).postRotate(yRotation, 0, 0, 1);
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

        ((Transformable) scene.meshes[id]).setScale(scale, scale, scale);

        if (bulletY[i] > 300) {
            bulletActive[i] = false;
            ((Node) scene.meshes[id]).setRenderingEnable(false);
            ((Transformable) scene.meshes[id]).scale(scale, scale, scale);
        }

        ((Transformable) scene.meshes[id]).setTranslation(bulletX[i], bulletY[i], bulletZ[i]);

        rotateMeshAroundX(scene.meshes[id], 90, 1, 0, 0);

        if (heading != 0) {
            ((Transformable) scene.meshes[id]).postRotate(0 - heading, 0, 0, 1);
        }

        if (bulletY[i] != 0) {
            ((Transformable) scene.meshes[id]).postRotate(bulletY[i] + bulletX[i], 0, 1, 0);
        }
    }

    /**
     * Computes car tilt (roll/pitch/height) from the four wheel ground contacts.
     *
     * @param c car index
     */
    private void computeTilt(int c) {
        // A corner counts as touching the ground above 5.
        boolean a = accelX[c] > 5;
        boolean b = accelY[c] > 5;
        boolean d = accelZ[c] > 5;
        boolean e = carAiSpeed[c] > 5;
        int wheelCont = 0;
        if (a) {
            wheelCont++;
        }
        if (b) {
            wheelCont++;
        }
        if (d) {
            wheelCont++;
        }
        if (e) {
            wheelCont++;
        }

        if (wheelCont > 2) {
            // With three or four contacts the height is the mean of all four, since + binds before
            // >>; e.g. 8, 8, 8, 0 gives 24 >> 2 = 6. Otherwise a fixed pitch and/or roll of 6 or 8
            // is set from the corners still touching, and whatever is not assigned keeps its
            // earlier value.
            averageHeight[c] = accelX[c] + accelY[c] + accelZ[c] + carAiSpeed[c] >> 2;
        } else if (a && b) {
            carSlipAngle[c] = -6;
        } else if (d && e) {
            carSlipAngle[c] = 6;
        } else if (a && d) {
            bank[c] = -8;
        } else if (a && e) {
            bank[c] = 8;
        } else if (a) {
            carSlipAngle[c] = -6;
            bank[c] = -6;
        } else if (b) {
            carSlipAngle[c] = -6;
            bank[c] = 6;
        } else if (d) {
            carSlipAngle[c] = 6;
            bank[c] = -6;
        } else if (e) {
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
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-79, (-25) + accelX[c] - (adjustment), 186);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(79, (-25) + accelY[c] - (adjustment), 186);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-79, (-25) + accelZ[c] - (adjustment), -37);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(79, (-25) + carAiSpeed[c] - (adjustment), -37);


        } else if (carDetail[c] == 2) {
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-64, (-25) + accelX[c] - (adjustment), 173);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(64, (-25) + accelY[c] - (adjustment), 173);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-81, -25 + accelZ[c] - (adjustment), -47);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(81, -25 + carAiSpeed[c] - (adjustment), -47);

        } else if (carDetail[c] == 3) {
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-78, -25 + accelX[c] - (adjustment), 186);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(78, -25 + accelY[c] - (adjustment), 186);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-79, -25 + accelZ[c] - (adjustment), -34);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(79, -25 + carAiSpeed[c] - (adjustment), -34);

        } else if (carDetail[c] == 4) {
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-75, -25 + accelX[c] - (adjustment), 175);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(75, -25 + accelY[c] - (adjustment), 175);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-77, -25 + accelZ[c] - (adjustment), -44);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(77, -25 + carAiSpeed[c] - (adjustment), -44);

        } else if (carDetail[c] == 5) {
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-71, -25 + accelX[c] - (adjustment), 164);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(71, -25 + accelY[c] - (adjustment), 164);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-73, -25 + accelZ[c] - (adjustment), -39);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(73, -25 + carAiSpeed[c] - (adjustment), -39);

        }
        else if (carDetail[c] == 6) {
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-81, -25 + accelX[c] - (adjustment), 203);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(81, -25 + accelY[c] - (adjustment), 203);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-82, -25 + accelZ[c] - (adjustment), -24);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(82, -25 + carAiSpeed[c] - (adjustment), -24);

        } else if (carDetail[c] == 7) {
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-77, -25 + accelX[c] - (adjustment), 180);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(77, -25 + accelY[c] - (adjustment), 180);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-79, -25 + accelZ[c] - (adjustment), -39);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(79, -25 + carAiSpeed[c] - (adjustment), -39);

        } else if (carDetail[c] == 8) {
            ((Transformable) scene.meshes[carID + 1]).setTranslation(-78, -25 + accelX[c] - (adjustment), 167);
            ((Transformable) scene.meshes[carID + 2]).setTranslation(78, -25 + accelY[c] - (adjustment), 167);
            ((Transformable) scene.meshes[carID + 3]).setTranslation(-78, -25 + accelZ[c] - (adjustment), -49);
            ((Transformable) scene.meshes[carID + 4]).setTranslation(78, -25 + carAiSpeed[c] - (adjustment), -49);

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
        int cx1 = (x + 797) / 1595;
        int cz1 = (z + 797) / 1595;
        // Shift to tile-local coordinates 0..1594 with the tile's low corner at 0; e.g. x=2000
        // gives cx1=1 and local x 1202.
        x = x - (cx1 * 1595) + 797;
        z = z - (cz1 * 1595) + 797;

        //handle collision outside the border
        if (cx1 < border || cz1 < border || cx1 > (mapSize - border) - 1 || cz1 > (mapSize - border) - 1) {
            collided = checkInsideBounds(0, 0, 1595, 1595, x, z);
            return 1 | 2 | 4 | 8;
        }
        // Tile values 6, 7 and 8 are always solid and test collided against the tile grown by 50
        // units on every side.
        int currentTile = tileAt(cx1, cz1);
        if (currentTile == 1) {
            int d2 = classifyTile(cx1, cz1);
            // Local 398..1194 is the middle half of the tile; each shape blocks some outer quarter
            // bands and corner squares, e.g. shape 1 leaves only that band of x open, shape 7
            // blocks only the four corners and shape 12 is fully solid.
            if (d2 == 1) {
                return (x < 398 || x > 1194) ? 1 | 2 | 4 | 8 : 0;
            } else if (d2 == 2) {
                return (z < 398 || z > 1194) ? 1 | 2 | 4 | 8 : 0;
            } else if (d2 == 3) {
                return ((x < 398) || (x > 1194 && z < 398) || (x > 1194 && z > 1194)) ? 1 | 2 | 4 | 8 : 0;
            } else if (d2 == 4) {
                return ((z > 1194) || (z < 398 && x < 398) || (z < 398 && x > 1194)) ? 1 | 2 | 4 | 8 : 0;
            } else if (d2 == 5) {
                return ((x > 1194) || (x < 398 && z < 398) || (x < 398 && z > 1194)) ? 1 | 2 | 4 | 8 : 0;
            } else if (d2 == 6) {
                return (z < 398 || (z > 1194 && (x < 398)) || (z > 1194 && (x > 1194)))
                        ? 1 | 2 | 4 | 8 : 0;
            } else if (d2 == 7) {
                return (
                        (z < 398 && x < 398)
                                || (z > 1194 && x > 1194)
                                || (z < 398 && x > 1194)
                                || (z > 1194 && x < 398)
                ) ? 1 | 2 | 4 | 8 : 0;
            } else if (d2 == 8) {
                return ((x > 1194) || (z < 398) || (x < 398 && z > 1194) ? 1 | 2 | 4 | 8 : 0);
            } else if (d2 == 9) {
                return ((x < 398) || (z < 398) || (x > 1194 && z > 1194) ? 1 | 2 | 4 | 8 : 0);
            } else if (d2 == 10) {
                return ((x < 398) || (z > 1194) || (x > 1194 && z < 398) ? 1 | 2 | 4 | 8 : 0);
            } else if (d2 == 11) {
                return ((x > 1194) || (z > 1194) || (z < 398 && x < 398) ? 1 | 2 | 4 | 8 : 0);
            } else if (d2 == 12) {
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

}
