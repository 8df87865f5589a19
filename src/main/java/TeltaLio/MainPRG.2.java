package TeltaLio;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.KeyHandler;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

public class MainPRG extends MIDlet implements Runnable {
	private byte[] tarBuffer;
	
	private String[] names;
  
	private int[] values;
	
	private Display display; 
	
	private String[] labels2; 
	
	private String[] target;
	
	private GameCanvas canvas; 
	public GraphicsService screen; 
	private SceneRenderer scene;
	public SoundPlayer nSound;
	private KeyHandler keys;
	
	private int heading; 
	private int detailLevel; 
	private int anchorX; 
	private boolean active;
	private boolean trajectoryChanged; 
	private int energy; 
	private int deepnes; 
	private int deepnes2; 
	private int deepnes3; 
	private int baseSpeed; 
	private int cityIndex; 
	private int bonus; 
	private int hudOffsetA; 
	
	private int[] objectType;
	private int[] objectTimer;
	private int[] objectTree;
	private int objectTypeCount;
	private int[] objectsPerType;
	private int[] objectFirstSlot;
	
	private int[] arrowTimer;
	private int[] arrowFrame;
	private int[] arrowShownFrame;
	private VertexBuffer[] carBuffers; 
	private VertexArray[] carTextureArrays; 
	private int planeCount;
	
	private short[][] _carBuffer;
	private short[][] CARX;
	private int[] car_List;
	private int[] CarSmoke; 
	private int[] CarHit; 
	private int[] CarDelay; 
	private float[] carB; 
	
	private int[] CarZOne;
	private int[] CarZOne2;
	private int[] CarXOne;
	private int[] CarXOne2;
	
	private float[] CosX; 
	private float[] SinX; 
	
	private boolean drawDone;
	private int finished; 
	private int helpPage; 
	private boolean autoResume;
	
	private boolean creditLoop; 
	private int creditPause; 
	
	private int col1; 
	private boolean fadeIn; 
	private boolean exitRequested; 
	
	// Shows the pause menu while the canvas is paused, then repaints the screen.
	private void renderFrame() {
		if (this.canvas.paused && !drawDone) {
			// Set before the menu loop so the repaint call inside the loop re-enters this method
			// without opening a second menu.
			drawDone = true;
			if (!this.creditLoop) {
				int i;
				// i is the volume the sound row restores; a muted or unset volume falls back to
				// 50.
				if ((i = this.nSound.volume) <= 0) {
					i = 50;
				}
				this.keys.resetAll();
				this.screen.resetFrameTimer();
				
				if (this.nSound.isCurrentPlaying()) {
					this.nSound.stopSound(1);
          
					// On 208-pixel-wide screens the theme is released whenever it stops, so every
					// restart there calls playTheme first.
					if (this.screen.width == 208) {
						this.nSound.releaseSound(1);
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
				boolean bool = false;
        
				while (!bool) {
					int i1 = this.creditPause * this.screen.lineHeight;
					int i2;
					if (this.screen.onSchedule) {
						this.screen.bufferGraphics.setColor(0);
						this.screen.bufferGraphics.fillRect(0, 0, this.screen.width, this.screen.height);
						if (this.screen.images[25] != null) {
							this.screen.drawImage(25, this.screen.halfWidth, 0, 17);
						}
						this.screen.pushClip();
						i2 = this.screen.imageHeight(25) - 5;
						this.screen.bufferGraphics.setColor(0);
						if ((this.creditPause > 0) && !this.exitRequested && this.fadeIn) {
							this.screen.bufferGraphics.fillRoundRect(5, i2 + this.screen.lineHeight + 5 + i1, this.screen.width - 9, this.screen.lineHeight, 8, 8);
							this.screen.bufferGraphics.setColor(this.col1,this.col1,255);
							this.screen.bufferGraphics.drawRoundRect(5, i2 + this.screen.lineHeight + 5 + i1, this.screen.width - 9, this.screen.lineHeight, 8, 8);
						}
						if (this.labels2[10] != null) {
							this.screen.drawText(this.labels2[10], this.screen.halfWidth, i2 + this.screen.lineHeight, 17);
						} else {
							this.screen.drawText("PAUSE", this.screen.halfWidth, i2 + this.screen.lineHeight, 17);
						}
						if (this.screen.width >= 176){
							i2 += this.screen.lineHeight >> 1;
              
						}
						if (this.fadeIn) {
							i2 += this.screen.lineHeight;
              
							if (this.screen.width < 176){
								i2 += this.screen.lineHeight;
              }
              this.screen.drawText(this.labels2[6], this.screen.halfWidth, i2 + this.screen.lineHeight, 17);
							i2 += this.screen.lineHeight;
							String str1;
							if (this.nSound.volume > 0) {
								str1 = ": " + this.labels2[56];
							} else {
								str1 = ": " + this.labels2[57];
							}
							String str2 = this.labels2[8] + str1;
							this.screen.drawText(str2, this.screen.halfWidth, i2 + this.screen.lineHeight, 17);
							i2 += this.screen.lineHeight;
							this.screen.drawText(this.labels2[3], this.screen.halfWidth, i2 + this.screen.lineHeight, 17);
							i2 += this.screen.lineHeight;
							this.screen.drawText(this.labels2[5], this.screen.halfWidth, i2 + this.screen.lineHeight, 17);
						}
						// Cycles the border colour 20, 40 ... 200, then 220 wraps to 20, so the
						// outline pulses.
						this.col1 += 20;
						if (this.col1 > 200){
							this.col1 -= 200;
            }
						this.screen.popClip();
						
						// drawDone is true here, so this call only repaints the frame drawn above.
						renderFrame();
					}
					if ((this.keys.getKeyState(42) | this.keys.isSoftHeld())) {
						this.keys.releaseSoftKeys();
						this.keys.setKeyState(53, false);
						this.keys.setKeyState(42, false);
						
						bool = true;
					}
					if (this.keys.handleKey(5,true) || this.keys.getKeyState(53)) {
						this.keys.setKeyState(53, false);
						if (!this.fadeIn) {
							bool = true;
						} else if (this.creditPause == 1) {
							this.keys.setKeyState(42, false);
							bool = true;
						} else if ((this.creditPause == 2) && !this.exitRequested && this.fadeIn) {
							this.keys.setKeyState(49, false);
							// Toggles sound with one addition. At i = 50, volume 50 becomes 100,
							// which exceeds i and mutes; volume 0 becomes 50 and plays.
							this.nSound.volume += i;
							if (this.nSound.volume > i) {
								this.nSound.volume = 0;
								this.nSound.stopSound(1);
                
								if (this.screen.width == 208) {
									this.nSound.releaseSound(1);
								}
							} else {
								if (this.screen.width == 208){
									this.nSound.playTheme(1, "/sound/theme.mid", 0);
                }
								this.nSound.playSound(1, this.nSound.volume, -1);
							}
						} else if ((this.creditPause == 3) && !this.exitRequested && this.fadeIn) {
							showText("/help0" + this.helpPage + ".txt",68);
						} else if (this.creditPause == 4) {
							bool = true;
              
              // Row 4 ends the game and drops the full menu, so the next pause shows only the
              // title.
              endGame();
							
							this.fadeIn = false;
						}
					}
					// The cursor moves only in the full menu and stays within rows 1 to 4.
					if ((this.keys.handleKey(4, true) | this.keys.getKeyState(56)) && !this.exitRequested && this.fadeIn) {
						if (this.creditPause < 4) {
							this.creditPause += 1;
						}
					} else if ((this.keys.handleKey(3, true) | this.keys.getKeyState(50)) && !this.exitRequested && this.fadeIn && this.creditPause > 1) {
						this.creditPause -= 1;
					}
					// Throttles the menu loop to baseSpeed instead of spinning.
					this.screen.limitFrameRate(this.baseSpeed);
				}
				// Music resumes only if autoResume is set, volume is above 0 and channel 1 is not
				// already started.
				if ((!this.nSound.isStarted(1)) && this.autoResume && (this.nSound.volume > 0)) {
					if (this.screen.width == 208){
						this.nSound.playTheme(1, "/sound/theme.mid", 0);
          }
					this.nSound.playSound(1, this.nSound.volume, -1);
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
      
			int i = this.screen.stringWidth2(text);
			int i1 = this.screen.lineHeight;
			// The box slides up, capped at one line: with lineHeight 12 it rises 6, then 12
			// pixels, and stays there.
			int i2 = this.finished;
			if (i2 >= i1){
				i2 = i1;
      }
			int i3 = 0;
			// Narrow screens draw the text 2 pixels higher inside the box.
			if (this.screen.width < 176) {
				i3 = 1;
      }
			int i4 = this.screen.height - (GraphicsService.sign(i2) * i1 >> 6) + i1;
			if (side == -1) {
				this.screen.bufferGraphics.setColor(0);
				this.screen.bufferGraphics.fillRoundRect(1, i4 - i1 - 5 - i2, i + 9,
						i1 + 6, 8, 8);
				this.screen.bufferGraphics.setColor(this.col1,this.col1,255);
				this.screen.bufferGraphics.drawRoundRect(1, i4 - i1 - 5 - i2, i + 9,
						i1 + 6, 8, 8);
				if (i3 != 0) {
					this.screen.drawText(text, 5, i4 - i1 - i2 - 2, 20);
				} else {
					this.screen.drawText(text, 5, i4 - i1 - i2, 20);
				}
			} else if (side == 1) {
				this.screen.bufferGraphics.setColor(0);
				this.screen.bufferGraphics.fillRoundRect(this.screen.width - i - 2, i4 - i1 - 5 - i2, i + 9, i1 + 6, 8, 8);
				this.screen.bufferGraphics.setColor(this.col1,this.col1,255);
				this.screen.bufferGraphics.drawRoundRect(this.screen.width - i - 2, i4 - i1 - 5 - i2, i + 9, i1 + 6, 8, 8);
				if (i3 != 0) {
					this.screen.drawText(text, this.screen.width - i, i4 - i1 - i2 - 2, 20);
				} else {
					this.screen.drawText(text, this.screen.width - i, i4 - i1 - i2, 20);
				}
			} else if (side == 0) {
				this.screen.bufferGraphics.setColor(0);
				this.screen.bufferGraphics.fillRoundRect(this.screen.halfWidth - (i / 2)
						- 2, i4 - i1 - 5 - i2, i + 9, i1 + 6, 8, 8);
				this.screen.bufferGraphics.setColor(this.col1,this.col1,255);
				this.screen.bufferGraphics.drawRoundRect(this.screen.halfWidth - (i / 2)
						- 2, i4 - i1 - 5 - i2, i + 9, i1 + 6, 8, 8);
				if (i3 != 0) {
					this.screen.drawText(text, this.screen.halfWidth + 3, i4 - i1 - i2 - 2,
							17);
				} else {
					this.screen.drawText(text, this.screen.halfWidth + 3, i4 - i1 - i2, 17);
				}
			}
		}
	}

	// Restores the undamaged car shape and recomputes its bounds.
	private void resetCarVertices(int car) {
		int i1 = 0;
		// Min and max sentinels for the second and third coordinates; with no vertices they stay
		// inverted at 1000 and -1000.
		CarZOne2[car] = 1000;
		CarZOne[car] = -1000;
		CarXOne2[car] = 1000;
		CarXOne[car] = -1000;
		for (int i2 = 0; i2 < car_List[car]; i2++) {
			// Copies from the undamaged _carBuffer, discarding every dent in CARX.
			CARX[car][i1] = _carBuffer[car][i1];
			CARX[car][i1 + 1] = _carBuffer[car][i1 + 1];
			CARX[car][i1 + 2] = _carBuffer[car][i1 + 2];
			if (CarXOne[car] < _carBuffer[car][i1 + 1]) {
				CarXOne[car] = _carBuffer[car][i1 + 1];
			}
			if (CarXOne2[car] > _carBuffer[car][i1 + 1]) {
				CarXOne2[car] = _carBuffer[car][i1 + 1];
			}
			if (CarZOne[car] < _carBuffer[car][i1 + 2]) {
				CarZOne[car] = _carBuffer[car][i1 + 2];
			}
			if (CarZOne2[car] > _carBuffer[car][i1 + 2]) {
				CarZOne2[car] = _carBuffer[car][i1 + 2];
			}
			i1 += 3;
		}
		CarSmoke[car] = 0;
		CarHit[car] = 0;
		VertexBuffer vertexBuffer = scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		// Uploads the mesh's full vertexCount, so CARX must hold at least 3 * vertexCount shorts
		// even when car_List is smaller.
		vertexBuffer.getPositions(new float[4]).set(0, vertexCount, CARX[car]);
	}

	// Reads the car's vertex list and converts it into the mesh's position scale and bias.
	private void loadCarVertices(int car, String path) {
		this.screen.openText(path + "/vertexarray.txt");
		int i1 = 0;
		while (!this.screen.eof) {
			String line = this.screen.readLine();
			int x = GraphicsService.parseInt(GraphicsService.field(line, 1, '\t'));
			int y = GraphicsService.parseInt(GraphicsService.field(line, 2, '\t'));
			int z = GraphicsService.parseInt(GraphicsService.field(line, 3, '\t'));
			// carB scales file units per car. The cast to short wraps values outside
			// -32768..32767.
			_carBuffer[car][i1] = (short) (int) (x * carB[car]);
			_carBuffer[car][i1 + 1] = (short) (int) (y * carB[car]);
			_carBuffer[car][i1 + 2] = (short) (int) (z * carB[car]);
			i1 += 3;
		}
		// Counts one vertex fewer than the lines read: 101 lines give i1 = 303 and a count of 100.
		car_List[car] = (i1 - 3) / 3;
		System.out.println("CarVertexCount[nCar]:" + car_List[car]);
		this.screen.closeText();
		VertexBuffer vertexBuffer = this.scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		float[] scaleBias = new float[4];
		// In M3G, scaleBias[0] is the position scale and [1..3] the x, y, z bias, so position =
		// stored * scale + bias.
		vertexBuffer.getPositions(scaleBias);
		int i2 = 0;
		for (int i3 = 0; i3 < vertexCount; i3++) {
			for (int i4 = 0; i4 < 3; i4++) {
				// Inverts that mapping into stored units; the 0.0001 keeps a zero scale from
				// dividing by zero. Covers the mesh's vertexCount, not car_List.
				_carBuffer[car][i2 + i4] = (short) (int) ((_carBuffer[car][i2 + i4] - scaleBias[i4 + 1]) / (scaleBias[0] + 0.0001));
			}
			i2 += 3;
		}
		// Must run after the conversion so CARX and the bounds are in stored units.
		resetCarVertices(car);
	}

	// Dents the car mesh around the hit point.
	private void deformCar(int car, int x, int z, int radius, int force) {
		// Hits are ignored while CarDelay is above 0; each accepted hit sets it to 10.
		if (CarDelay[car] > 0) {
			return;
		}
		CarDelay[car] = 10;
		if (force > 10) {
			force = 10;
		}
		// With force capped at 10, one hit adds at most 3 smoke, and smoke never exceeds 5.
		CarSmoke[car] += force / 3;
		if (CarSmoke[car] > 5) {
			CarSmoke[car] = 5;
		}
		VertexBuffer vertexBuffer = scene.meshes[150 + car * 9].getVertexBuffer();
		int vertexCount = vertexBuffer.getVertexCount();
		float[] scaleBias = new float[4];
		VertexArray positions = vertexBuffer.getPositions(scaleBias);
		// Rotates the hit point into the car's frame with SinX and CosX, then converts it to
		// stored mesh units.
		int i5 = (int) (x * SinX[car] + z * CosX[car]);
		int i6 = (int) (x * CosX[car] - z * SinX[car] + scaleBias[3]);
		int i7 = (int) ((i5 - scaleBias[1]) / (scaleBias[0] + 0.0001));
		int i8 = (int) ((i6 - scaleBias[3]) / (scaleBias[0] + 0.0001));
		// Radius and distances are shifted right by 7, so squared differences of shorts (up to
		// 65534) stay inside int.
		int i9 = (int) ((float) radius / (scaleBias[0] + 0.0001)) >> 7;
		int i10 = (int) (scaleBias[3] / (scaleBias[0] + 0.0001));
		int i11 = (int) (30.0 / (scaleBias[0] + 0.0001));
		// One vertical offset shared by all dented vertices: (random(3) - 1) times a quarter of
		// i11, where i11 is 30 world units in stored units.
		int i12 = (this.screen.random(3) - 1) * (i11 >> 2);
		int i13 = i9 * i9;
		int i14 = 0;
		for (int i15 = 0; i15 < vertexCount; i15++) {
			// Dents start from the undamaged _carBuffer. A repeat hit on the same spot replaces
			// the earlier dent and does not push it deeper.
			short vx = _carBuffer[car][i14];
			short vz = _carBuffer[car][i14 + 2];
			int i16 = vx - i7 >> 7;
			int i17 = vz - i8 >> 7;
			if (i16 * i16 + i17 * i17 < i13) {
				// Side vertices within 8 * i11 in z move toward zero in x by i11 / 2. All others
				// move toward zero in z by i11.
				if (GraphicsService.abs(vx) + i10 > GraphicsService.abs(vz) && GraphicsService.abs(vz) < i11 << 3) {
					CARX[car][i14] = (short) ((GraphicsService.abs(vx) - (i11 >> 1)) * GraphicsService.sign(vx));
				} else {
					CARX[car][i14 + 2] = (short) ((GraphicsService.abs(vz) - i11) * GraphicsService.sign(vz));
				}
				// The 20000 threshold for CarHit is in stored units, not world units.
				if (vz > 20000) {
					CarHit[car] = 1;
				}
				short vy = _carBuffer[car][i14 + 1];
				CARX[car][i14 + 1] = (short) (vy + i12);
			}
			i14 += 3;
		}
		positions.set(0, vertexCount, CARX[car]);
	}

	/**
	 * Uses slot index itself at layer 10 and triples the size. Perspective correction is on only
	 * below detail level 2.
	 */
	private void loadOverlayPlane(int index, String path, int mode) {
		scene.textureMode = mode;
		int slot = index;
		scene.loadModel(slot, 0, 0, "/data/acc/arrow/plane.m3g", path + "/T_64X64.png", true,
				true, false, null, null);
		scene.polygonModes[slot].setPerspectiveCorrectionEnable(detailLevel < 2);
		((Group) scene.world).addChild(scene.meshes[slot]);
		scene.meshes[slot].setRenderingEnable(true);
		scene.meshes[slot].setScale(3.0F, 3.0F, 3.0F);
		scene.appearances[slot].setLayer(10);
	}

	// Loads the planes from slot 120 on; the first one is the model the others share.
	private void loadPlanes(String path) {
		scene.textureMode = 65;
		for (int i = 0; i < planeCount; i++) {
			int slot;
			// Slot 120 loads the model and later slots reuse it, so 120 must load first.
			if ((slot = i + 120) == 120) {
				scene.loadModel(120, 0, 0, "/data/acc/arrow/plane.m3g",
						path + "/T_64X64.png", true, false, false, null, null);
			} else {
				scene.loadModel(slot, 120, 120, "/data/acc/arrow/plane.m3g",
						path + "/T_64X64.png", true, false, false, null, null);
			}
			scene.appearances[slot].setLayer(15);
			scene.polygonModes[slot].setPerspectiveCorrectionEnable(false);
			((Group) scene.world).addChild(scene.meshes[slot]);
			scene.meshes[slot].setRenderingEnable(true);
		}
		tintMesh(120, 250, 250, 250);
	}

	// Replaces the arrow plane in slot index + 100.
	private void loadArrow(int index, String path) {
		scene.textureMode = 68;
		int slot = index + 100;
		// Removes the previous arrow from the world first, so reloading a slot never leaves two
		// children for it.
		if (scene.meshes[slot] != null) {
			scene.meshes[slot].setRenderingEnable(false);
			((Group) scene.world).removeChild(scene.meshes[slot]);
			scene.appearances[slot] = null;
			scene.textures[slot] = null;
			scene.meshes[slot] = null;
		}
		scene.loadModel(slot, 0, 0, "/data/acc/arrow/plane.m3g", path + "/T_64X64.png", true,
				true, false, null, null);
		scene.polygonModes[slot].setPerspectiveCorrectionEnable(false);
		((Group) scene.world).addChild(scene.meshes[slot]);
		scene.meshes[slot].setRenderingEnable(true);
		scene.appearances[slot].setLayer(11);
		carBuffers[index] = scene.meshes[slot].getVertexBuffer();
		carTextureArrays[index] = carBuffers[index].getTexCoords(0, null);
		arrowFrame[index] = 1;
		arrowShownFrame[index] = -1;
		arrowTimer[index] = 1000;
		setArrowFrame(index, arrowFrame[index]);
	}

	// Picks the arrow's texture region and scale for the given frame (1 to 6).
	private void setArrowFrame(int index, int frame) {
		// Compares the stored arrowFrame[index], not the argument. loadArrow sets arrowShownFrame
		// to -1 to force the first upload.
		if (arrowShownFrame[index] == arrowFrame[index]) {
			return;
		}
		// Four (s, t) pairs in texels. The 0.015625 (1/64) scale maps 64 to 1.0.
		short[] ss = new short[12];
		int slot = index + 100;
		arrowShownFrame[index] = arrowFrame[index];
		// Frames outside 1 to 6 keep the previous scale and upload all-zero coordinates.
		if (frame != 1 && frame != 2) {
			if (frame != 3 && frame != 4) {
				if (frame == 5 || frame == 6) {
					scene.meshes[slot].setScale(0.2F, 0.2F, 0.65F);
					if (frame == 5) {
						ss[0] = 32;
						ss[2] = 32;
						ss[4] = 64;
						ss[6] = 64;
					} else {
						ss[0] = 64;
						ss[2] = 64;
						ss[4] = 32;
						ss[6] = 32;
					}
					ss[1] = 64;
					ss[3] = 0;
					ss[5] = 64;
					ss[7] = 0;
				}
			} else {
				scene.meshes[slot].setScale(0.2F, 0.2F, 0.35F);
				if (frame == 3) {
					ss[0] = 32;
					ss[2] = 32;
					ss[4] = 64;
					ss[6] = 64;
				} else {
					ss[0] = 64;
					ss[2] = 64;
					ss[4] = 32;
					ss[6] = 32;
				}
				ss[1] = 32;
				ss[3] = 0;
				ss[5] = 32;
				ss[7] = 0;
			}
		} else {
			scene.meshes[slot].setScale(0.2F, 0.2F, 0.65F);
			// The two frames of each pair swap their s columns, mirroring the arrow horizontally.
			if (frame == 1) {
				ss[0] = 0;
				ss[2] = 0;
				ss[4] = 32;
				ss[6] = 32;
			} else {
				ss[0] = 32;
				ss[2] = 32;
				ss[4] = 0;
				ss[6] = 0;
			}
			ss[1] = 64;
			ss[3] = 0;
			ss[5] = 64;
			ss[7] = 0;
		}
		carTextureArrays[index].set(0, 4, ss);
		carBuffers[index].setTexCoords(0, carTextureArrays[index], 0.015625F, null);
	}

	// Loads trees and three randomly chosen kinds of street objects from slot 80 on.
	private void loadStreetObjects(String path) {
		String s1 = "";
		String s2 = "";
		// Trees get 5 - detailLevel copies. Three distinct other types get 4 - detailLevel each,
		// and the rest get none.
		objectsPerType[1] = 5 - detailLevel;
		objectsPerType[2] = 0;
		objectsPerType[3] = 0;
		objectsPerType[4] = 0;
		objectsPerType[5] = 0;
		objectsPerType[6] = 0;
		objectsPerType[7] = 0;
		int i = this.screen.random(6) + 2;
		int i1;
		// These loops redraw until the three types differ.
		for (i1 = this.screen.random(6) + 2; i == i1; i1 = this.screen.random(6) + 2) {}
		int i2;
		for (i2 = this.screen.random(6) + 2; i == i2 || i1 == i2; i2 = this.screen.random(6) + 2) {}
		objectsPerType[i] = 4 - detailLevel;
		objectsPerType[i1] = 4 - detailLevel;
		objectsPerType[i2] = 4 - detailLevel;
		int i3 = 0;
		for (int i4 = 0; i4 < objectTypeCount; i4++) {
			// Slots are contiguous from 80. With objectsPerType[0] at 0 and detailLevel 1, 4 trees
			// and 3 x 3 objects fill slots 80 to 92.
			objectFirstSlot[i4] = i3 + 80;
			for (int i5 = 0; i5 < objectsPerType[i4]; i5++) {
				int slot = objectFirstSlot[i4] + i5;
				objectType[i3] = i4;
				objectTree[i3] = 0;
				float f = 1.0F;
				float f1 = 1.0F;
				if (objectType[i3] == 1) {
					s1 = "/data/city00/tree1.m3g";
					s2 = path + "/tree1_32X32.png";
					// Tree size alternates by i3 parity: even is 3 wide and 1 tall, odd is 4 wide
					// and 2 tall.
					f1 = GraphicsService.mod(i3, 2) + 1;
					f = GraphicsService.mod(i3, 2) + 3;
					objectTree[i3] = 1;
				}
				if (objectType[i3] == 2) {
					s1 = "/data/acc/street_objects/bidon.m3g";
					s2 = "/data/acc/street_objects/bidon_16X16.png";
				}
				if (objectType[i3] == 3) {
					s1 = "/data/acc/street_objects/mailbox.m3g";
					s2 = "/data/acc/street_objects/mailbox_16X16.png";
				}
				if (objectType[i3] == 4) {
					s1 = "/data/acc/street_objects/panchina.m3g";
					s2 = "/data/acc/street_objects/panchina_16X16.png";
				}
				if (objectType[i3] == 5) {
					s1 = "/data/acc/street_objects/telephonebox.m3g";
					s2 = "/data/acc/street_objects/telephone_16X16.png";
				}
				if (objectType[i3] == 6) {
					s1 = "/data/acc/street_objects/woodbox.m3g";
					s2 = "/data/acc/street_objects/woodbox_16X16.png";
				}
				if (objectType[i3] == 7) {
					s1 = "/data/acc/street_objects/idrante.m3g";
					s2 = "/data/acc/street_objects/idrante_16X16.png";
				}
				scene.textureMode = 68;
				if (i5 == 0) {
					scene.loadModel(slot, objectFirstSlot[i4], objectFirstSlot[i4], s1, s2, true, false, false, null, scene.fog);
				} else {
					scene.loadModel(slot, objectFirstSlot[i4], objectFirstSlot[i4], s1, s2, true, false, false, null, scene.fog);
				}
				scene.meshes[slot].setScale(f, f1, f);
				scene.meshes[slot].setTranslation(0.0F, 0.0F, 0.0F);
				scene.polygonModes[slot].setPerspectiveCorrectionEnable(false);
				if (scene.meshes[slot] != null) {
					// Objects start hidden, with objectTimer at 40.
					scene.meshes[slot].setRenderingEnable(false);
				}
				scene.appearances[slot].setLayer(12);
				scene.appearances[slot].setFog(scene.fog);
				scene.meshes[slot].setAppearance(0, scene.appearances[slot]);
				((Group) scene.world).addChild(scene.meshes[slot]);
				objectTimer[i3] = 40;
				i3++;
			}
		}
	}
}
