package TeltaLio;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

public class MainPRG extends MIDlet implements Runnable {

	private byte[] rawData;
	private String[] labels;
	private int[] scores;
	private Display display;
	private String[] labels2;
	private String[] altTexts;

	private GameCanvas canvas;
	public GraphicsService screen;
	private SceneRenderer scene;
	public SoundPlayer renderer;

	private int playerIndex;
	private int frame;
	private int difficulty2;
	private int cursorPos;

	private boolean running;
	private boolean paused;

	private int blinkPhase;
	private int cameraDistance3;
	private int angleTolerance;
	private int rowCount;
	private int heading;
	private int anchorX;
	private int anchorY;
	private int bounceCount;
	private int baseSpeed;
	private int difficulty3;
	private int selectedItem;
	private int itemCount;
	private int groupCount2;

	private Group[] bodyGroups;
	private Group[] carGroups;
	private int[] carSlotA;
	private int[] carHitFlags;
	private int[] carPosX;
	private int[] carPosY;
	private int[] cellX2;
	private int[] cellY;
	private int[] prevCellX;
	private int[] prevCellY;
	private int[] aimAngle;
	private int[] carVerticalOffset;
	private int[] carRollAngle;
	private int[] speed;
	private int[] carLapProgress;
	private int[] carX;
	private int[] baseHeights;
	private int[] carRaceDistance;
	private int[] airborne;
	private int[] carWorldOffset;
	private int[] carBestLap;
	private int[] carLastLap;
	private int[] bank;
	private int[] carSlipAngle;
	private int[] carTimer;
	private int[] carOffsetZ;
	private int[] boostTimer;
	private int[] averageHeight;
	private int[] accelX;
	private int[] accelY;
	private int[] accelZ;
	private int[] carAiSpeed;
	private float[] carCos;
	private float[] carSin;
	private byte[][] grid;

	private int difficulty;
	private int cameraDistance2;
	private int comboMax;
	private boolean collided;
	private int deltaX;
	private int deltaZ;
	private int backTexRightColor;
	private int hiTime;
	private int cameraDist;
	private String settingsText;
	private String defaultSettings;
	private int cameraPhase;
	private int cameraOffset;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Per-update step for one car. Moving cars steer, check for a car ahead and are moved when
	 * their grid cell is 0. Then every car gets distance-based drawing and bouncing, and the
	 * player car also gets ground probing.
	 */
	private void updateObject(int index, boolean moving) {
		if (moving) {
			int slot = index;
			MainPRG self = this;

			// Tile data is refreshed and a new move planned only when the car changes cell.
			if (cellX2[slot] != self.prevCellX[slot] || self.cellY[slot] != self.prevCellY[slot]) {
				self.carTimer[slot] = self.tileAt(self.cellX2[slot], self.cellY[slot]);
				self.planMove(slot);
			}

			int diff;

			// normalise the heading difference to -180..180
			if ((diff = (int)GraphicsService.angleOf(self.carWorldOffset[slot] - self.carPosX[slot], self.carX[slot]
					- self.carSlotA[slot]) - GraphicsService.positiveMod(self.carVerticalOffset[slot], 360)) < -180) {
				diff += 360;
			} else if (diff > 180) {
				diff -= 360;
			}

			self.carBestLap[slot] = 1;
			// Small and positive differences scale by 4/5, negative ones by 6/5. From 10 degrees
			// out the result is clamped to ±35: 8 gives 6, -40 gives -48 then -35, and 50 gives 40
			// then 35.
			if (diff > -10 && diff < 10) {
				self.carOffsetZ[slot] = (diff << 2) / 5;
			} else {
				if (diff > 0) {
					self.carOffsetZ[slot] = (diff << 2) / 5;
				} else {
					self.carOffsetZ[slot] = diff * 6 / 5;
				}

				if (self.carOffsetZ[slot] < -35) {
					self.carOffsetZ[slot] = -35;
				} else if (self.carOffsetZ[slot] > 35) {
					self.carOffsetZ[slot] = 35;
				}
			}

			int car = slot;
			MainPRG me = self;
			// The probe point lies 398 units along the negative heading vector. A car within 250
			// units of it (62500 is 250²) counts as a hit, and the first one found is taken.
			int probeX = (int)(me.carX[car] - me.carCos[car] * 398.0F);
			int probeY = (int)(me.carWorldOffset[car] - me.carSin[car] * 398.0F);
			int other = 0;

			// look for another car close to the point ahead of this one
			int hit;
			while (true) {
				if (other >= me.groupCount2) {
					hit = -1;
					break;
				}

				if (car != other) {
					int dxp = me.carX[other] - probeX;
					int dyp = me.carWorldOffset[other] - probeY;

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
				self.carBestLap[slot] = 2;
				self.carLastLap[slot] = 15;
				self.speed[slot] -= self.speed[slot] >> 3;
				if (self.boostTimer[slot] < 1) {
					self.boostTimer[slot] = 10;
				}
			}

			if (grid[cellX2[index]][cellY[index]] == 0) {
				int target = index;
				MainPRG owner = this;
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
					float angle = (owner.heading + owner.screen.randomInt(100) - 50) * 0.017444445F;
					int px = owner.anchorX - (int)(Math.sin(angle) * 1595.0 * 2.5);
					int py = owner.anchorY - (int)(Math.cos(angle) * 1595.0 * 2.5);
					int cx = (px + 797) / 1595;
					int cy = (py + 797) / 1595;
					if (owner.grid[cx][cy] != 0 && owner.tileAt(cx, cy) == 1
							&& (owner.classifyTile(cx, cy) == 1 || owner.classifyTile(cx, cy) == 2)) {
						int oldCellX = owner.cellX2[target];
						int oldCellY = owner.cellY[target];
						owner.cellX2[target] = cx;
						owner.cellY[target] = cy;
						int oldX = owner.carX[target];
						int oldY = owner.carWorldOffset[target];
						owner.carX[target] = px;
						owner.carWorldOffset[target] = py;
						int spareA = 2;
						int spareB = 1;
						MainPRG host = owner;
						if ((Math.abs(host.carX[2] - host.carX[1]) + Math.abs(host.carWorldOffset[2] - host.carWorldOffset[1]) < 797 ? 1
								: 0) == 0) {
							owner.placeCar(target, cx, cy);
							placed = 1;
							break;
						}

						// When the overlap check fails, the old cell and position are restored
						// before the next try.
						System.out.println("Interference");
						owner.cellX2[target] = oldCellX;
						owner.cellY[target] = oldCellY;
						owner.carX[target] = oldX;
						owner.carWorldOffset[target] = oldY;
					}

					tries++;
				}

				// Only a placed car gets a new random tint. Each channel is 8 + 4 * size, so kind
				// 1 gives 56, 40 and 24.
				if (placed != 0) {
					int carIndex = index;
					MainPRG host = this;
					int sizeA = 0;
					int sizeB = 0;
					int sizeC = 0;
					int spriteBase = 150 + carIndex * 9;
					int kind = host.screen.randomInt(13);
					int spread = host.screen.randomInt(4) * 10 + 3;
					if (kind == 0) {
						sizeA = spread;
						sizeB = spread;
						sizeC = spread;
					}
					if (kind == 1) {
						sizeA = 12;
						sizeB = 8;
						sizeC = 4;
					}
					if (kind == 2) {
						sizeA = 25;
						sizeB = 18;
						sizeC = 1;
					}
					if (kind == 3) {
						sizeA = 40;
						sizeB = 0;
						sizeC = 0;
					}
					if (kind == 4) {
						sizeA = 4;
						sizeB = 15;
						sizeC = 1;
					}
					if (kind == 5) {
						sizeA = 15;
						sizeB = 10;
						sizeC = 20;
					}
					if (kind == 6) {
						sizeA = 10;
						sizeB = 15;
						sizeC = 70;
					}
					if (kind == 7) {
						sizeA = 10;
						sizeB = 30;
						sizeC = 25;
					}
					if (kind == 8) {
						sizeA = 8;
						sizeB = 24;
						sizeC = 16;
					}
					if (kind == 9) {
						sizeA = 16;
						sizeB = 8;
						sizeC = 24;
					}
					if (kind == 10) {
						sizeA = 8;
						sizeB = 16;
						sizeC = 24;
					}
					if (kind == 11) {
						sizeA = 35;
						sizeB = 25;
						sizeC = 25;
					}
					if (kind == 12) {
						sizeA = 16;
						sizeB = 24;
						sizeC = 8;
					}
					if (kind == 13) {
						sizeA = 40;
						sizeB = 30;
						sizeC = 16;
					}
					host.setSpriteColor(spriteBase, 8 + (sizeA << 2), 8 + (sizeB << 2), 8 + (sizeC << 2));
				}
			}
		} else {
			if (cellX2[index] != prevCellX[index] || cellY[index] != prevCellY[index]) {
				carTimer[index] = tileAt(cellX2[index], cellY[index]);
			}

			if (difficulty2 < 2 && blinkPhase == 0 && (speed[index] < -2 || speed[index] > 2)
					&& (bank[index] < -7 || bank[index] > 7 || carSlipAngle[index] < -3
					|| carSlipAngle[index] > 3 || bank[index] != 0 && carTimer[index] != 1)) {
				int wobble = 50 * GraphicsService.sign(speed[index]);
				fireBullet((int)(carX[index] + carCos[index] * wobble), baseHeights[index],
						(int)(carWorldOffset[index] + carSin[index] * wobble), carVerticalOffset[index],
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
				((Node)scene.meshes[base + 6]).setRenderingEnable((carLastLap[index] != 0 || running)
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

			((Transformable)bodyGroups[index]).setTranslation(carX[index], baseHeights[index], carWorldOffset[index]);
			rotateGroupAroundY(bodyGroups[index], carVerticalOffset[index], 0.0F, 1.0F, 0.0F);
			((Transformable)scene.meshes[base + 5]).setTranslation(15.0F * carCos[index], -47 + averageHeight[index],
					75.0F + (float)(0.27 * carSin[index]));
			((Transformable)scene.meshes[base + 5]).setScale(0.14F * (5.0F + Math.abs(carCos[index])), 0.9F,
					0.25F * (5.0F + Math.abs(carSin[index])));
			if (carPosY[index] < 5716881) {
				if (index == playerIndex) {
					int car = index;
					MainPRG self = this;
					// collided is cleared first so that only a hit reported during these probes
					// triggers the response below. Probing stops at the first collision, and that
					// corner sets the roll direction.
					collided = false;
					// probe the ground at the front-left, front-right, rear-right and rear-left corners
					int aimX = (int)(self.carX[car] + 250.0 * Math.sin((self.aimAngle[car] - 25) * 0.017444445F));
					int aimY = (int)(self.carWorldOffset[car] + 250.0 * Math.cos((self.aimAngle[car] - 25) * 0.017444445F));
					int groundA = self.computeCollisionMask(aimX, aimY);
					// A probe's ground value follows a rise at once but falls by half each update,
					// which smooths drops.
					if (self.accelX[car] <= groundA) {
						self.accelX[car] = groundA;
					} else {
						self.accelX[car] -= self.accelX[car] >> 1;
					}

					if (self.collided) {
						self.carRollAngle[car] = Math.abs(self.speed[car] >> 1) + 5;
					} else {
						aimX = (int)(self.carX[car] + 250.0 * Math.sin((self.aimAngle[car] + 25) * 0.017444445F));
						aimY = (int)(self.carWorldOffset[car] + 250.0 * Math.cos((self.aimAngle[car] + 25) * 0.017444445F));
						int groundB = self.computeCollisionMask(aimX, aimY);
						if (self.accelY[car] <= groundB) {
							self.accelY[car] = groundB;
						} else {
							self.accelY[car] -= self.accelY[car] >> 1;
						}

						if (self.collided) {
							self.carRollAngle[car] = -Math.abs(self.speed[car] >> 1) - 5;
						} else {
							aimX = (int)(self.carX[car] - 100.0 * Math.sin((self.aimAngle[car] + 30) * 0.017444445F));
							aimY = (int)(self.carWorldOffset[car] - 100.0 * Math.cos((self.aimAngle[car] + 30) * 0.017444445F));
							int groundC = self.computeCollisionMask(aimX, aimY);
							if (self.accelZ[car] <= groundC) {
								// Only the rear probes start a hop, and only while the vertical
								// speed is 0. The launch speed is a quarter of the road speed.
								if (self.accelZ[car] < groundC && self.carRaceDistance[car] == 0) {
									self.carRaceDistance[car] = GraphicsService.abs(self.speed[car]) >> 2;
									self.airborne[car] = 1;
								}

								self.accelZ[car] = groundC;
							} else {
								self.accelZ[car] -= self.accelZ[car] >> 1;
							}

							if (self.collided) {
								self.carRollAngle[car] = -Math.abs(self.speed[car] >> 1) - 5;
							} else {
								aimX = (int)(self.carX[car] - 100.0 * Math.sin((self.aimAngle[car] - 30) * 0.017444445F));
								aimY = (int)(self.carWorldOffset[car] - 100.0 * Math.cos((self.aimAngle[car] - 30) * 0.017444445F));
								int groundD = self.computeCollisionMask(aimX, aimY);
								if (self.carAiSpeed[car] <= groundD) {
									if (self.carAiSpeed[car] < groundD && self.carRaceDistance[car] == 0) {
										self.carRaceDistance[car] = GraphicsService.abs(self.speed[car]) >> 2;
										self.airborne[car] = 1;
									}

									self.carAiSpeed[car] = groundD;
								} else {
									self.carAiSpeed[car] -= self.carAiSpeed[car] >> 1;
								}

								if (self.collided) {
									self.carRollAngle[car] = Math.abs(self.speed[car] >> 1) + 5;
								}
							}
						}
					}

					// Push out by deltaX/deltaZ, pass damageCar an impulse from the last probe
					// point, lose a quarter of the speed, snap the aim to the body heading and
					// move bounceCount one step toward 0.
					if (self.collided) {
						self.collided = false;
						self.carX[car] += self.deltaX;
						self.carWorldOffset[car] += self.deltaZ;
						int passX = self.carX[car] + (int)(Math.sin(0.017444445F * self.carVerticalOffset[car]) * 80.0);
						int passY = self.carWorldOffset[car] + (int)(Math.cos(0.017444445F * self.carVerticalOffset[car]) * 80.0);
						self.damageCar(car, (aimX - passX << 2) / 3, (-(aimY - passY) << 2) / 3,
								(self.speed[car] >> 4) + 100, self.speed[car] >> 4);
						self.speed[car] -= self.speed[car] >> 2;
						self.aimAngle[car] = self.carVerticalOffset[car];
						if (self.bounceCount > 0) {
							self.bounceCount--;
						}

						if (self.bounceCount < 0) {
							self.bounceCount++;
						}
					}
				} else {
					// Other cars are not probed, so their ground values are held at 0.
					accelX[index] = 0;
					accelY[index] = 0;
					accelZ[index] = 0;
					carAiSpeed[index] = 0;
				}

				((Node)scene.meshes[base + 1]).setRenderingEnable(true);
				((Node)scene.meshes[base + 2]).setRenderingEnable(true);
				((Node)scene.meshes[base + 3]).setRenderingEnable(true);
				((Node)scene.meshes[base + 4]).setRenderingEnable(true);
				// postRotate accumulates onto the current orientation, so each wheel is reset
				// first or it would turn further every update. Meshes +2 and +4 start turned 180
				// degrees and take the opposite spin sign.
				if (carPosY[index] < 2544025 && difficulty2 < 3) {
					((Transformable)scene.meshes[base + 1]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
					((Transformable)scene.meshes[base + 2]).setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
					((Transformable)scene.meshes[base + 3]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
					((Transformable)scene.meshes[base + 4]).setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
					if (carLapProgress[index] != 0) {
						((Transformable)scene.meshes[base + 1]).postRotate(-carLapProgress[index], 1.0F, 0.0F, 0.0F);
						((Transformable)scene.meshes[base + 2]).postRotate(carLapProgress[index], 1.0F, 0.0F, 0.0F);
						((Transformable)scene.meshes[base + 3]).postRotate(-carLapProgress[index], 1.0F, 0.0F, 0.0F);
						((Transformable)scene.meshes[base + 4]).postRotate(carLapProgress[index], 1.0F, 0.0F, 0.0F);
					}

					// Only meshes +3 and +4 take the steering angle, about an axis tilted by the
					// spin angle.
					if (carOffsetZ[index] != 0) {
						((Transformable)scene.meshes[base + 3]).postRotate(carOffsetZ[index], 0.0F,
								(float)Math.cos(carLapProgress[index] * 0.017444445F),
								(float)Math.sin(carLapProgress[index] * 0.017444445F));
						((Transformable)scene.meshes[base + 4]).postRotate(carOffsetZ[index], 0.0F,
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
							((Node)scene.meshes[base + 7]).setRenderingEnable(lit);
						}

						((Node)scene.meshes[base + 8]).setRenderingEnable(lit);
					} else {
						if (difficulty2 < 2) {
							((Node)scene.meshes[base + 7]).setRenderingEnable(true);
						}

						((Node)scene.meshes[base + 8]).setRenderingEnable(true);
					}
				}
			} else {
				((Node)scene.meshes[base + 1]).setRenderingEnable(false);
				((Node)scene.meshes[base + 2]).setRenderingEnable(false);
				((Node)scene.meshes[base + 3]).setRenderingEnable(false);
				((Node)scene.meshes[base + 4]).setRenderingEnable(false);
			}

			((Transformable)carGroups[index]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
			((Transformable)carGroups[index]).postRotate(bank[index], 0.0F, 0.0F, 1.0F);
			((Transformable)carGroups[index]).postRotate(carSlipAngle[index] >> 1, 1.0F, 0.0F, 0.0F);
			((Transformable)carGroups[index]).setTranslation(0.0F, airborne[index], 0.0F);
			((Node)bodyGroups[index]).setRenderingEnable(true);
		} else {
			((Node)bodyGroups[index]).setRenderingEnable(false);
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
		writeSetting(0, new StringBuffer().append("#").append(scene.lineSpacing).append("  ").toString());
		writeSetting(5, new StringBuffer().append("#").append(difficulty3).append("  ").toString());
		writeSetting(10, new StringBuffer().append("#").append(renderer.volume).append("  ").toString());
		writeSetting(15, new StringBuffer().append("#").append(difficulty).append("  ").toString());
		writeSetting(20, "#F");
		writeSetting(25, "#F");
		writeSetting(30, "#F");
		writeSetting(35, "#F");
		Object placeholder = null;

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
		scene.lineSpacing = GraphicsService.parseIntSafe(settingField(2).trim());
		difficulty3 = GraphicsService.parseIntSafe(settingField(3).trim());
		renderer.volume = GraphicsService.parseIntSafe(settingField(4).trim());
		difficulty = GraphicsService.parseIntSafe(settingField(5).trim());
		System.out.println(new StringBuffer().append("lOpt.detailLevel:").append(scene.lineSpacing).toString());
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
		String loaded = "";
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
		if (loaded != "null") {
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
		baseSpeed = 100;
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

}
