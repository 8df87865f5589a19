package TeltaLio;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.KeyHandler;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

public class MainPRG extends MIDlet
    implements Runnable
{

    private byte rawData[];
    private String labels[];
    private int scores[];
    private Display display;
    private String labels2[];
    public GameCanvas screen;
    private SceneRenderer scene;
    public SoundPlayer sound;
    private KeyHandler keys;
    private int playerIndex;
    private boolean running;
    private boolean paused;
    private int frame;
    private int heading;
    private int bounceCount;
    private int lastTouchY;
    private int level;
    private int difficulty3;
    private int optionValue;
    private int deliveries;
    private int score;
    private int cursorX;
    private int cursorY;
    private int averageDistance;
    private int passengerHeadings[];
    private int passengerSpeeds[];
    private int passengerJumpVel[];
    private int passengerX[];
    private int passengerHeight[];
    private int passengerZ[];
    private int passengerState[];
    private int passengerPrevState[];
    private int passengerTargetX[];
    private int passengerTargetZ[];
    private int carSpeeds[];
    private int passengerFrame[];
    private int passengerMode[];

    private static int MODE_WALK = 1;
    private static int MODE_FLY = 2;
    private static int MODE_STAND = 3;
    private static int MODE_TALK = 4;
    private static int MODE_SIT = 5;
    private static int OPT_1 = 1;
    private static int OPT_2 = 2;
    private static int OPT_3 = 3;
    private static int OPT_4 = 4;
    private static int OPT_5 = 5;
    private static int OPT_6 = 6;
    private static int OPT_7 = 7;
    private static int OPT_8 = 8;
    private static int OPT_9 = 9;

    private Group carGroups[];
    private int carSmoke[];
    private int carCooldown[];
    private int carStall[];
    private int cellX2[];
    private int cellY[];
    private int aimAngle[];
    private int carVerticalOffset[];
    private int carRollAngle[];
    private int speed[];
    private int carLapProgress[];
    private int carX[];
    private int airborne[];
    private int carWorldOffset[];
    private int carBestLap[];
    private int carLastLap[];
    private int bank[];
    private int carSlipAngle[];
    private int carTimer[];
    private int carOffsetZ[];
    private int carSmoothing[];
    private int carDetail[];
    private int averageHeight[];
    private float carSin2[];
    private float carCos2[];
    private int cameraDistance;
    private byte gridA[][];
    private int playerTile;
    private int deltaX;
    private int deltaZ;
    private int targetX;
    private int holdFrames;
    private boolean isHit;
    private int distanceToPassenger;
    private boolean exitRequested;
    private boolean levelComplete;


    private boolean checkInsideBounds(int left, int top, int right, int bottom, int px, int py)
    {
        // Uses strict comparisons, so a point on an edge counts as outside. On a hit, only one of
        // deltaX and deltaZ is set, to the distance from the point to the edge chosen by the
        // larger offset, and the other stays 0.
        if(px > left && py > top && px < right && py < bottom)
        {
            int offX = px - (right - left >> 1);
            int offY = py - (bottom - top >> 1);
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
        carBestLap[car] += -GameCanvas.sign(carBestLap[car]);
        // The steering factor comes from speed/8 plus carBestLap plus the direction of travel, and
        // is clamped to ±8.
        if((slip = (speed[car] >> 3) + carBestLap[car] + GameCanvas.sign(speed[car])) < -8)
            slip = -8;
        else
        if(slip > 8)
            slip = 8;
        // Roll follows steering times the factor. The damping term is divided by |speed|+32, so at
        // high speed roll fades more slowly.
        carRollAngle[car] += ((carOffsetZ[car] * slip) >> 4) - ((carRollAngle[car] << 6) / (Math.abs(speed[car]) + 32));
        carRollAngle[car] += -GameCanvas.sign(carRollAngle[car] >> 1);
        carVerticalOffset[car] += (carRollAngle[car] >> 2) + GameCanvas.sign(carOffsetZ[car] * speed[car]);
        // aimAngle eases toward carVerticalOffset by 1/(carSmoothing+1) of the gap. The next line
        // adds one more unit, so the gap still closes when the division rounds to zero.
        aimAngle[car] += (carVerticalOffset[car] - aimAngle[car]) / (carSmoothing[car] + 1);
        aimAngle[car] += GameCanvas.sign(carVerticalOffset[car] - aimAngle[car]);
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
        int dirMul = GameCanvas.sign(speed[car]);
        bank[car] += ((dirMul * (aimAngle[car] - carVerticalOffset[car]) - bank[car]) >> 1) - GameCanvas.sign(bank[car]);
        // A bank beyond ±8 costs 1/32 of speed, and sign<<3 clamps it to exactly ±8.
        if(bank[car] > 8 || bank[car] < -8)
        {
            speed[car] -= speed[car] >> 5;
            bank[car] = GameCanvas.sign(bank[car]) << 3;
        }
        if(airborne[car] < 2)
            carSlipAngle[car] += (((speed[car] - playerTile) >> 1) - carSlipAngle[car] >> 1) - GameCanvas.sign(carSlipAngle[car]);
        if(carSlipAngle[car] > 20 || carSlipAngle[car] < -20)
            carSlipAngle[car] = 20 * GameCanvas.sign(carSlipAngle[car]);
    }

    private void attachPassengerModel(int passenger, boolean sit)
    {
        // Passenger meshes start at index 100 in scene.meshes.
        int idx = passenger + 100;
        // An M3G node can have only one parent, so the mesh is removed from the world before it
        // joins the car group and moves with the car.
        if(scene.meshes[idx] != null)
            ((Group)scene.world).removeChild(scene.meshes[idx]);
        carGroups[playerIndex].addChild(scene.meshes[idx]);
        // Above carDetail 3 the passenger rides hidden.
        if(carDetail[playerIndex] > 3)
            ((Node)scene.meshes[idx]).setRenderingEnable(false);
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
        int side = GameCanvas.sign((int)((passengerX[passenger] - carX[playerIndex]) * carCos2[playerIndex] - (passengerZ[passenger] - carWorldOffset[playerIndex]) * carSin2[playerIndex]));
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
            distanceToPassenger = GameCanvas.sqrt(distX * distX + distZ * distZ);
        }
        if(passengerState[passenger] == OPT_7)
        {
            passengerMode[passenger] = MODE_WALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carWorldOffset[playerIndex];
            int dist = GameCanvas.sqrt(dx * dx + dz * dz);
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
                for(deliveryDist = 0; gridA[cellCol][cellRow] != 1 || deliveryDist < 3190; deliveryDist = GameCanvas.sqrt(offX * offX + offZ * offZ))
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
                ((Transformable)scene.meshes[106]).setTranslation(targetX, 46F, holdFrames);
                cursorX = deliveryDist;
                // averageDistance is a running value that loses an eighth of itself on each update
                // and gains the trip length scaled down by level and difficulty3. cursorY keeps a
                // copy so the drop-off grading can compare against it later.
                averageDistance += (cursorX - (level + 1) * 5) / (25 + difficulty3 * 10) - (averageDistance >> 3);
                cursorY = averageDistance;
                System.out.println("CalcNewDelivery:" + targetX + "," + holdFrames);
            }
        } else
        if(passengerState[passenger] == 0)
        {
            passengerMode[passenger] = MODE_WALK;
            int dx = passengerX[passenger] - carX[playerIndex];
            int dz = passengerZ[passenger] - carWorldOffset[playerIndex];
            int dist = GameCanvas.sqrt(dx * dx + dz * dz);
            int count = 0;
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
                // Compares how far averageDistance moved since pickup with the trip length. For
                // example, cursorY-averageDistance = 20 and cursorX = 3200 give 2000/101 = 19,
                // which is below 65 and grades Good.
                int dClock = (100 * (cursorY - averageDistance)) / ((cursorX >> 5) + 1);
                System.out.println("dClock:" + dClock + " / " + cursorX);
                if(dClock < 65)
                {
                    System.out.println("Good!!");
                    showBanner(labels2[50], screen.width << 1);
                    // Every grade also adds trip length/32, so a 3200-unit trip adds 100.
                    score += 500 + (cursorX >> 5);
                } else
                if(dClock < 80)
                {
                    System.out.println("Medium!!");
                    showBanner(labels2[51], screen.width << 1);
                    score += 250 + (cursorX >> 5);
                } else
                {
                    System.out.println("Poor!!");
                    showBanner(labels2[52], screen.width << 1);
                    score += 125 + (cursorX >> 5);
                }
                formatScore();
                deliveries++;
                // The level ends after level/4+2 deliveries: level 0 needs 2 and level 4 needs 3.
                if(deliveries > level / 4 + 1)
                {
                    showBanner(labels2[54], screen.width << 2);
                    levelComplete = true;
                }
                carGroups[playerIndex].removeChild(scene.meshes[passenger + 100]);
                ((Group)scene.world).addChild(scene.meshes[passenger + 100]);
                ((Node)scene.meshes[passenger + 100]).setRenderingEnable(true);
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
            int dist = GameCanvas.sqrt(dx * dx + dz * dz);
            if(!isHit)
                placePassenger(passenger);
            // Once the car is more than a cell away, a new passenger model is created at the
            // target and the state resets to 0.
            if(dist > 1595)
            {
                createCar(1, "/data/acc/human/human_0" + (screen.randomInt(7) + 1));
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
            passengerHeadings[passenger] = (int)GameCanvas.angleOf(distZ, distX);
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
                    passengerFrame[passenger]++;
                    if(passengerFrame[passenger] > 2)
                        passengerFrame[passenger] = 1;
                    int dif = GameCanvas.posRemainder(heading, 360) - GameCanvas.posRemainder(passengerHeadings[passenger], 360);
                    if(dif > -90 || dif < -90)
                        setCarFrame(passenger, passengerFrame[passenger]);
                    else
                    if(dif <= -90 && dif >= -90)
                        setCarFrame(passenger, passengerFrame[passenger] + 4);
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
                    passengerFrame[passenger]++;
                    if(passengerFrame[passenger] > 2)
                        passengerFrame[passenger] = 1;
                    setCarFrame(passenger, passengerFrame[passenger]);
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
            passengerFrame[passenger] = 5;
            setCarFrame(passenger, passengerFrame[passenger]);
        }
        if(passengerMode[passenger] == MODE_STAND)
        {
            setSlotPosition(passenger, playerIndex, 1);
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] = 0;
            passengerFrame[passenger] = 3;
            setCarFrame(passenger, passengerFrame[passenger]);
        }
        if(passengerMode[passenger] == MODE_SIT)
        {
            setSlotPosition(passenger, playerIndex, -1);
            passengerSpeeds[passenger] = 0;
            passengerJumpVel[passenger] = 0;
            if(carDetail[playerIndex] == 1)
            {
                // The seated frames (3 and 4) advance once per 200 units of accumulated |speed|.
                carSpeeds[passenger] += GameCanvas.abs(speed[playerIndex]);
                if(carSpeeds[passenger] > 200)
                {
                    carSpeeds[passenger] -= 200;
                    passengerFrame[passenger]++;
                    if(passengerFrame[passenger] > 2)
                        passengerFrame[passenger] = 1;
                    setCarFrame(passenger, passengerFrame[passenger] + 2);
                    return;
                }
            } else
            {
                passengerFrame[passenger] = 3;
                setCarFrame(passenger, passengerFrame[passenger]);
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
        for(dist = 0; gridA[spotX][spotZ] != 1 || dist < 6380; dist = GameCanvas.sqrt(offX * offX + offZ * offZ))
        {
            System.out.println("Searching NewPassenger");
            spotX = screen.randomInt(cameraDistance) + 2;
            spotZ = screen.randomInt(cameraDistance) + 2;
            offX = targetX - spotX * 1595;
            offZ = holdFrames - spotZ * 1595;
        }

        System.out.println("DistanceVal:" + dist);
        averageDistance += (dist - (level + 1) * 5) / (25 + difficulty3 * 10) - (averageDistance >> 3);
        targetX = spotX * 1595 + 398;
        holdFrames = spotZ * 1595 + 398;
        ((Transformable)scene.meshes[106]).setTranslation(targetX, 46F, holdFrames);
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
        if(keys.handleKey(1, false) | keys.getKeyState(2) | keys.getKeyState(52))
        {
            keys.setKeyState(2, false);
            if(carOffsetZ[car] > 0)
                carOffsetZ[car] += 3;
            else
                carOffsetZ[car] += -(carOffsetZ[car] >> 1) + 1;
        } else
        if(keys.handleKey(2, false) | keys.getKeyState(5) | keys.getKeyState(54))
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
            carOffsetZ[car] += -(carOffsetZ[car] >> 1) + -GameCanvas.sign(carOffsetZ[car]);
        }
        if(lastTouchY > 0)
            lastTouchY--;
        int dirMul = 0;
        // exitRequested forces bounceCount to 0.
        if(exitRequested)
        {
            bounceCount = 0;
        } else
        if(keys.handleKey(3, false) | keys.getKeyState(1) | keys.getKeyState(50))
        {
            keys.setKeyState(1, false);
            if(speed[car] < 0)
                dirMul = 1;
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
        if(keys.handleKey(4, false) | keys.getKeyState(6) | keys.getKeyState(56))
        {
            keys.setKeyState(6, false);
            if(speed[car] > 0)
                dirMul = 1;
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
        int dir = GameCanvas.sign(speed[car]);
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
        if(bounceCount == 0 || dirMul != 0)
        {
            speed[car] -= dir * 10;
            if(carLastLap[car] < 15)
                carLastLap[car] = 15;
            if(carBestLap[car] < 5)
                carBestLap[car]++;
            if(GameCanvas.sign(speed[car]) == -dir)
                speed[car] = 0;
        }
        // carSmoothing grows with speed, so aimAngle follows more slowly when fast.
        carSmoothing[car] = GameCanvas.abs(speed[car]) >> 3;
        updateCarPhysics(car);
    }

}
