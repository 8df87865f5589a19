package TeltaLio;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.SceneRenderer;

public class MainPRG extends MIDlet implements Runnable {

    private byte[] byteData;
    private String[] textList;
    private String[] labelList;
    private String[] messageList;
    private int[] intList;
    private GameCanvas canvas;
    public GraphicsService screen;
    private SceneRenderer scene;
    private int stateValue;
    private int difficulty2;
    private int lastViewTileX;
    private int animFrame;
    private int hoverIndex;
    private int angleTolerance;
    private int heading;
    private float sinAngle;
    private float cosAngle;
    private int bounceCount;
    private int extraValue;
    private int[] animFrames;
    private int[] animTimers;
    private int[] itemX;
    private int[] itemHeights;
    private int[] itemZ;
    private int[] animState;
    private int[] carSlotA;
    private int[] carStall;
    private int[] carPosX;
    private int[] carPosZ;
    private int[] carSpeed;
    private int[] cellX2;
    private int[] cellY;
    private int[] prevCellX;
    private int[] prevCellY;
    private int[] aimAngle;
    private int[] carVerticalOffset; // degrees
    private int[] carRollAngle;
    private int[] carPitch;
    private int[] speed;
    private int[] carX;
    private int[] carWorldOffset;
    private int[] carFrameA;
    private int[] carRank;
    private int[] carGrip;
    private int[] carTimer;
    private float[] carCos;
    private float[] carSin;
    private int mapSize; // total map width
    private int cacheSize;
    private int[] cacheKeys;
    private int[] cacheValues;
    private byte[][] gridA;
    private byte[][] grid;
    private byte[][] gridC;
    private byte[][] gridD;
    private byte[][] mapA;
    private byte[][] mapB;
    private byte[][] mapC;
    private int cellIndexX;
    private int cellIndexZ;
    private int tapY;
    private int holdTime;
    private int lastTapIndex;
    private boolean dirty;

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
        int startX2 = 0;
        int startY2 = 0;
        int endX2 = 0;
        int endY2 = 0;
        int startX = tapY - 3;
        int endX = tapY + 3;
        int startY = holdTime - 3;
        int endY = holdTime + 3;
        float fy2 = 0;
        float fx2 = 0;
        boolean mode = (difficulty2 < 2);
        // This is the squared tile-distance limit. difficulty2 0 gives 20, so dx*dx+dz*dz up to 19
        // passes (about 4 tiles); difficulty2 2 gives 16.
        int z2 = 20 - (difficulty2 << 1);
        int cx2 = 0;
        int cy2 = 0;
        int bz2;
        int k;
        int j;
        float fy = 0;
        float fx = 0;
        int animArrayIteration = 0;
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
            int bx2 = dx;
            dx *= dx;
            float fx3 = bx2 * sinAngle;
            float fy3 = bx2 * cosAngle;
            for (j = startY + 1; j < endY; j++) {
                boolean loc_Enable = false;
                int dz = cellIndexZ - j;
                bz2 = dz;
                // only tiles inside the view cone and within draw distance
                if ((fy = fx3 + dz * cosAngle) > -1.7 && fy < 4.5) {
                    fx = (fy3 - dz * sinAngle) * 2.5f;
                    if (fx < fy + 3.6 && fx > -(fy) - 3.6) {
                        mmm = dx + bz2 * bz2;
                        if (mmm < z2) {
                            loc_Enable = true;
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
                                        int mmx = i * 1595;
                                        int mmz = j * 1595;
                                        mmm = foundIndex + cacheValues[modelId];
                                        ((Transformable) scene.meshes[mmm]).setTranslation(mmx, 0, mmz);
                                        scene.polygonModes[mmm].setPerspectiveCorrectionEnable(mode);
                                        if (scene.fog != null) {
                                            scene.appearances[mmm].setFog(scene.fog);
                                        }
                                        // rot 13 matches no branch, so these meshes keep their
                                        // current orientation here; they are turned toward the
                                        // camera further down.
                                        if (rot == 0) {
                                            ((Transformable) scene.meshes[mmm]).setOrientation(0, 0, 1, 0);
                                        } else if (rot == 1) {
                                            ((Transformable) scene.meshes[mmm]).setOrientation(90, 0, 1, 0);
                                        } else if (rot == 2) {
                                            ((Transformable) scene.meshes[mmm]).setOrientation(180, 0, 1,
                                                    0);
                                        } else if (rot == 3) {
                                            ((Transformable) scene.meshes[mmm]).setOrientation(270, 0, 1,
                                                    0);
                                        }
                                        ((Node) scene.meshes[mmm]).setRenderingEnable(true);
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
                                                int k2 = screen.randomInt(2);
                                                // The pickup is offset diagonally by 90% of half a
                                                // tile or of one and a half tiles. Example: k2=0
                                                // gives (797)*9/10 = 717, and k2=1 gives 2152.
                                                itemX[index] = mmx - ((797 + k2 * 1595) * 9)
                                                        / 10;
                                                itemZ[index] = mmz - ((797 + k2 * 1595) * 9)
                                                        / 10;
                                                if (rot == 1 || rot == 3) {
                                                    if (k2 == 0) {
                                                        activateSprite(index, 0);
                                                    } else {
                                                        activateSprite(index, 180);
                                                    }
                                                } else {
                                                    if (k2 == 0) {
                                                        activateSprite(index, 90);
                                                    } else {
                                                        activateSprite(index, 270);
                                                    }
                                                }
                                            }
                                        } else if (rot == 14) {
                                            index = findFreePickup(1, 1);
                                            if (index != -1) {
                                                itemX[index] = mmx;
                                                itemZ[index] = mmz;
                                                activateSprite(index, 10);
                                            }
                                        } else if (rot == 15) {
                                            index = findFreePickup(1, 1);
                                            if (index != -1) {
                                                // Two pickups sit a quarter tile (398) to either
                                                // side of the tile origin.
                                                itemX[index] = mmx - 398;
                                                itemZ[index] = mmz - 398;
                                                activateSprite(index, 20);
                                            }
                                            index = findFreePickup(1, 1);
                                            if (index != -1) {
                                                itemX[index] = mmx + 398;
                                                itemZ[index] = mmz + 398;
                                                activateSprite(index, 30);
                                            }
                                        }
                                    } else {
                                        System.out.println("More needed:" + modelId + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                        // With no free slot the tile stays empty and is not
                                        // stamped, so it is tried again on the next rebuild.
                                        loc_Enable = false;
                                    }
                                }
                            }
                        }
                    }
                }
                // Every tile that passed the cone and distance tests stamps its slot with the
                // current generation. Only stamped slots survive the sweep below.
                if (loc_Enable && grid[i][j] != 0) {
                    k = grid[i][j];
                    mapA[gridD[i][j]][gridC[i][j]] = (byte) lastTapIndex;
                    if (gridD[i][j] >= 6 && gridD[i][j] <= 8) {
                        // Models 6..8 are turned to one of four quarter headings according to
                        // which side of the tile origin the camera lies.
                        int jj = cx - i * 1595;
                        int ii = cy - j * 1595;
                        if (jj > 0) {
                            if (ii > 0) {
                                ((Transformable) scene.meshes[k]).setOrientation(0, 0, 1, 0);
                            } else {
                                ((Transformable) scene.meshes[k]).setOrientation(90, 0, 1, 0);
                            }
                        } else if (ii < 0) {
                            ((Transformable) scene.meshes[grid[i][j]]).setOrientation(180, 0, 1, 0);
                        } else {
                            ((Transformable) scene.meshes[grid[i][j]]).setOrientation(270, 0, 1, 0);
                        }
                        // fy runs from -1.7 to 4.5, so the layer runs from 10 down to 4. Nearer
                        // tiles get the higher layer.
                        scene.appearances[k].setLayer((int) (9 - fy));
                        // Perspective correction is kept only for tiles closer than 2 along the
                        // view direction.
                        scene.polygonModes[k].setPerspectiveCorrectionEnable(mode && fy < 2);
                    }
                }
            }
            
        }
        for (bz2 = 1; bz2 <= cacheSize; bz2++) {
            for (k = 0; k < cacheKeys[bz2]; k++) {
                // disable what is not needed
                int kk = cacheValues[bz2] + k;
                // A slot is freed only if its recorded tile still points at this exact mesh index.
                // A tile already handed to another slot is left alone.
                if (grid[mapB[bz2][k]][mapC[bz2][k]] == kk) {
                    if (mapA[bz2][k] != lastTapIndex) {
                        mapA[bz2][k] = 0;
                        grid[mapB[bz2][k]][mapC[bz2][k]] = 0;
                    }
                }
            }
        }
    }

    // shows pickup sprite at its stored position with the given heading
    private void activateSprite(int index, int rot) {
        // Pickup meshes start at mesh index 80, so pickup index n uses mesh 80+n.
        int id = index + 80;
        ((Transformable) scene.meshes[id]).setTranslation(itemX[index], itemHeights[index], itemZ[index]);
        ((Node) scene.meshes[id]).setRenderingEnable(true);
        ((Transformable) scene.meshes[id]).setOrientation(rot, 0, 1, 0);
        animState[index] = 1;
        animFrames[index] = 0;
        animTimers[index] = 0;
        // The height is reset after the translation is applied, so the next placement of this
        // pickup starts from 40.
        itemHeights[index] = 40;
    }

    private void setSpriteColor(int key, int r, int g, int b) {
        scene.materials[key].setColor(Material.AMBIENT, GraphicsService.packRgb(r, g, b));
    }

    private void planMove(int i) {
        int dx;
        int dy;
        dx = cellX2[i] - prevCellX[i];
        dy = cellY[i] - prevCellY[i];
        // The previous cell is updated on every call, even when no new target is chosen, so dx/dy
        // only cover the last step.
        prevCellX[i] = cellX2[i];
        prevCellY[i] = cellY[i];
        if (carTimer[i] != 1) {
            return;
        }
        carGrip[i] = classifyTile(cellX2[i], cellY[i]);
        boolean b1 = (dy < 0);
        boolean b2 = (dx < 0);
        boolean b3 = (dy > 0);
        boolean b4 = (dx > 0);
        boolean p0 = false, p1 = false, p2 = false, p3 = false;
        int nx = 0, ny = 0;
        // open exits of the current road shape
        if (carGrip[i] == 1) {
            p0 = true;
            p2 = true;
        }
        if (carGrip[i] == 2) {
            p1 = true;
            p3 = true;
        }
        if (carGrip[i] == 3) {
            p2 = true;
            p1 = true;
            p0 = true;
        }
        if (carGrip[i] == 4) {
            p0 = true;
            p1 = true;
            p3 = true;
        }
        if (carGrip[i] == 5) {
            p2 = true;
            p3 = true;
            p0 = true;
        }
        if (carGrip[i] == 6) {
            p1 = true;
            p3 = true;
            p2 = true;
        }
        if (carGrip[i] == 7) {
            p0 = true;
            p2 = true;
            p1 = true;
            p3 = true;
        }
        if (carGrip[i] == 8) {
            p2 = true;
            p3 = true;
        }
        if (carGrip[i] == 9) {
            p2 = true;
            p1 = true;
        }
        if (carGrip[i] == 10) {
            p0 = true;
            p1 = true;
        }
        if (carGrip[i] == 11) {
            p0 = true;
            p3 = true;
        }
        // exits that do not lead back the way the car came
        boolean canDecY = !b3 && p0;
        boolean canIncY = !b1 && p2;
        boolean canIncX = !b2 && p1;
        boolean canDecX = !b4 && p3;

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
        if (x <= 0 || y <= 0 || x >= mapSize || y >= mapSize) {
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
            
            int minDist = totalW * totalW + totalH * totalH;
            if (distSq < minDist) {
                // The push uses the overlap size, not the actual distance. Example: minDist 5000
                // gives dist 70 and an eighth of about 8 per axis.
                int dist = GraphicsService.isqrt(minDist);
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
                
                int dist2 = (int) (dist * Math.sin(0.017444445F * collisionAngle));
                int dist3 = (int) (dist * Math.cos(0.017444445F * collisionAngle));
                
                // Each car rolls back to the position saved by advancePosition, then both are
                // pushed apart by an eighth of dist along the contact axis, in opposite
                // directions.
                carX[i] = carFrameA[i] - (dist2 >> 3);
                carWorldOffset[i] = carRank[i] - (dist3 >> 3);
                carX[j] = carFrameA[j] + (dist2 >> 3);
                carWorldOffset[j] = carRank[j] + (dist3 >> 3);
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
                        damageCar(i, 2 * dx / 3, 2 * -dz / 3, 100 + (speed[i] >> 4), speed[i] >> 4);
                    }
                    speed[i] = speed[j];
                    aimAngle[i] = aimAngle[j];
                } else {
                    if (i == 0 || j == 0) {
                        damageCar(i, 2 * dx / 3, 2 * -dz / 3, 100 + (speed[i] >> 4), speed[i] >> 4);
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
                        damageCar(j, 2 * -dx / 3, 2 * dz / 3, 100 + (speed[j] >> 4), speed[j] >> 4);
                    }
                    speed[j] = tmpSpeed1;
                    aimAngle[j] = tmpAngle1;
                } else {
                    if (i == 0 || j == 0) {
                        damageCar(j, 2 * -dx / 3, 2 * dz / 3, 100 + (speed[j] >> 4), speed[j] >> 4);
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
}
