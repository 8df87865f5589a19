package TeltaLio;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.KeyHandler;
import unnamed.SceneRenderer;

/**
 * MIDlet that also implements Runnable; the intro and credits loops below block until they exit
 * and borrow mesh slots 106 to 108.
 */
public class MainPRG extends MIDlet implements Runnable {
    	
	private byte[] rawData;
	
    private String[] labels;
    
    private int[] scores;
    
	private String[] labels2;
    
    private GameCanvas canvas;
            
    public GraphicsService screen;
    
    private SceneRenderer scene;

    private KeyHandler keys;
            
    private int playerIndex;
    
    private int count, difficulty2;
    
    private int cameraDistance3;
    
    private boolean running;
    
    private int cityIndex, frame, heading, anchorX, bonus, anchorY;
    
    private float sinAngle, cosAngle;
    private int baseSpeed;
    private int cursorPos;
    
    private Group[] bodyGroups;
    private Group[] carGroups;
    private int[] aimAngle;
    private int[] speed;
    private int[] carX;
    private int[] baseHeights;
    private int[] carWorldOffset;
    private int[] bank;
    private int[] carSlipAngle;
    private int[] carDetail;
    private int[] averageHeight;
    private int[] accelX;
    private int[] accelY;
    private int[] accelZ;
    private int[] carAiSpeed;
    private int finished;
    private int difficulty;
    private boolean hasSave;
    private String[] lines;
    private int cameraDistance2;
    private int playerTile;
    private int backTexLeftColor;
    private int screenWidth, screenHeight;
    private boolean dirty;
    private boolean firstLapFlag;
    private long startTime;
    private boolean fading;
    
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
        
        this.createArrow(106,"/data/acc/splash",68);
    	// Scales the splash with the aspect ratio, e.g. a 176x208 screen gives 7.6*176/208, about
    	// 6.43.
    	float scale = 7.6f * screen.width / screen.height;
    	((Transformable)scene.meshes[106]).setScale(scale, scale, scale);
    	scene.appearances[106].setLayer(11);
        this.createArrow(107,"/data/acc/title",68);
    	scene.appearances[107].setLayer(11);
        this.createArrow(108,"/data/acc/micrologo",64);
    	scene.appearances[108].setLayer(11);
    	if( screen.width < 176 ) {
        	((Transformable)scene.meshes[107]).setScale(3.2f, 4.2f, 0.9f);
        	((Transformable)scene.meshes[108]).setScale(2.5f, 4.2f, 0.7f);
    	} else {
        	((Transformable)scene.meshes[107]).setScale(3f, 4.2f, 1.1f);
        	((Transformable)scene.meshes[108]).setScale(3f, 4.2f, 0.7f);
    	}
    	float ad2 = 0;
    	int ad = 1600;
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
    	        updatePlayerTransform();
    	        // ad2 moves a tenth of the way toward anchorY - 2700 on each scheduled frame.
    	        ad2 +=  (anchorY - 2700 - ad2) / 10f;
    	        // ad decays by 1/16 per frame, 1600 to 1500 to 1407 and so on. Below 16 the shift
    	        // gives 0 and ad stops at 15, so the fade threshold must stay at 15 or more or the
    	        // fade never starts.
    	        ad -= (ad >> 4);
				// The fade start is stamped once; the 5000 ms timeout below counts from here.
				if( ad <= 20 && !fading ) { 
					fading = true;
					startTime = System.currentTimeMillis();
				}
    	        // draw the scene on double-buffered canvas
    	        screen.bufferGraphics.setColor((int)backTexLeftColor);
    	        screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
    	        setOrientation(scene.meshes[106],90,1,0,0);
    	        ((Transformable)scene.meshes[106]).postRotate(-heading,0,0,1);
    	        ((Transformable)scene.meshes[106]).postRotate(-(ad >> 4),1,0,0);
    	        ((Transformable)scene.meshes[106]).setTranslation(anchorX,bonus-250, ad2);
    	        setOrientation(scene.meshes[107],90,1,0,0);
    	        ((Transformable)scene.meshes[107]).postRotate(-heading,0,0,1);
    	        ((Transformable)scene.meshes[107]).postRotate(ad >> 4,0,1,0);
    	        ((Transformable)scene.meshes[107]).setTranslation(anchorX+ad2+2700,bonus+400,anchorY-1500);
    	        setOrientation(scene.meshes[108],90,1,0,0);
    	        ((Transformable)scene.meshes[108]).postRotate(-heading,0,0,1);
    	        ((Transformable)scene.meshes[108]).postRotate(-(ad >> 4),0,1,0);
    	        ((Transformable)scene.meshes[108]).setTranslation(anchorX-ad2-2700,bonus-450,anchorY-1500);
    	        // frame cycles through 0 to 11.
    	        if (frame++ > 10) frame = 0;
        		 renderScene(scene.graphics, false, 8);
        		 if( fading ) {
        			 showPopup("OK",0);
        		 }
        		 renderFrame();		  
    		}
	    	// Key code 53 is the number-5 key, so either path skips the intro.
	    	if( keys.handleKey(5,true) || keys.getKeyState(53)) done = true;
			if (fading && (System.currentTimeMillis() - startTime > 5000)) {

				done = true;
			}
    		screen.limitFrameRate(baseSpeed);
    	}
    	// The three intro meshes are released after the loop so their slots can be reused.
    	scene.unloadMesh(106);scene.unloadMesh(107);scene.unloadMesh(108);
		difficulty2 = scene.lineSpacing;
    	finished = 0;
    }

    /** Show the scrolling credits screen. */
    private void showCredits(String ad) {
    	// The running flag is forced on for the credits and restored at the end.
    	boolean rp = running;
    	running = true;
    	setupCamera();
    	lines = new String[100];
    	keys.resetAll();
    	screen.wrapText(ad, -1, -1, lines, 0, 1000);
    	// Assumes wrapText produced at least seven lines; if lines[6] is null the result starts
    	// with "null".
    	lines[6] += getAppProperty("MIDlet-Version");
    	boolean done = false;
    	// count = -1 guarantees the first pass through the loop sets up a car and a page.
    	firstLapFlag = true; int i = 1;
    	count = -1; dirty = true;
    	canvas.active = false;
    	screen.resetFrameTimer();
    	int f = 0, tx=0, twx = 0, tgx = 0, ty = 0, tz = 0, tc = -5;
    	scene.fieldOfView = 40f; scene.nearPlane = 10f; scene.farPlane = 7500f;
    	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
    			scene.nearPlane, scene.farPlane);
    	updateLighting();
    	createArrow(107,"/data/acc/splash",66);
    	((Transformable)scene.meshes[107]).setScale(6, 6, 6);
    	scene.appearances[107].setLayer(11);
    	bonus = 50;
    	keys.resetAll();
        while(!done) {
        	playerIndex = 0;
        	// Every 52 frames the next car is shown, cycling i through 1 to difficulty-1.
        	if(f++ > 50) { f = 0; i++; if(i >= difficulty) i = 1; }
        	if(i != count) {
        		setCurrentCar(i);
                int typel = screen.randomInt(360);
                sinAngle = (float)Math.sin((float)typel * 0.01744444444444f);
                cosAngle = (float)Math.cos((float)typel * 0.01744444444444f);	
                // Camera distance is 650, 675 or 700.
                cameraDistance2 = screen.randomInt(3)*25 + 650;
                // Car positions land on a grid step of 1595, from 0 to 9570.
                carX[0] = screen.randomInt(7)*(319*5);
                carWorldOffset[0] = screen.randomInt(7)*(319*5);
                baseHeights[0] = 90 + averageHeight[playerIndex];
               	tx = carX[0] + (int)(sinAngle*cameraDistance2);
                tz = carWorldOffset[0] + (int)(cosAngle*cameraDistance2);
                ty = baseHeights[playerIndex] + 60+10;
                tgx = screen.halfWidth * 11 / 9;
                twx = screen.width;
                // tc starts at -5 and becomes 0 on the first setup; each car change moves on one
                // page of five lines.
                tc += 5;
                screen.bufferGraphics.setColor(255, 255, 255);
                screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
                 // The two images appear only from the second and third pages on.
                 if(tc > 0)
             		screen.drawImage( 29, screen.halfWidth, (screen.height<<3)/10, 3 );
           	 if(tc > 5)
           		screen.drawImage( 24, screen.halfWidth, (screen.halfHeight>>1), 3 );
           	 screen.resetFrameTimer();
        	}
    	        // Camera position, height and heading ease toward their targets by 1/8 per frame
    	        // (1/4 for heading).
    	        anchorX += ((tx - anchorX) >> 3);
        		anchorY += ((tz - anchorY) >> 3);
        		bonus += ((ty - bonus) >> 3);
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
    	        accelX[playerIndex] = 0;
    	        accelY[playerIndex] = 0;
    	        accelZ[playerIndex] = 0;
    	        carAiSpeed[playerIndex] = 0;
    	        aimAngle[playerIndex] = f;
    	        carDetail[playerIndex] = i;
    	        // twx halves each frame, e.g. 176, 88, 44, down to 0, so the text slides in from
    	        // the right while tgx drifts left by one pixel a frame.
    	        twx  -= (twx >> 1);
    	        tgx--;
    	        int m = 150 + playerIndex*9;
                // handle car physics
            	updateCarPhysics(playerIndex);
            	updateVehicleParts(playerIndex, m);
            	if(screen.onSchedule) {
            		updatePlayerTransform();
        			setOrientation(carGroups[playerIndex], 0,0,1,0);
        			((Transformable)bodyGroups[playerIndex]).setTranslation(carX[playerIndex],
        					baseHeights[playerIndex],carWorldOffset[playerIndex]);
        			setOrientation(bodyGroups[playerIndex],f,0,1,0);
	            	setOrientation(
	            			scene.meshes[107],90,1,0,0);
	             	((Transformable)scene.meshes[107]).postRotate(-heading,0,0,1);
	            	((Transformable)scene.meshes[107]).setTranslation(anchorX-(sinAngle*2000),bonus,anchorY-(cosAngle*2000));
	            	// draw the scene on back buffer 
	            	renderScene(scene.graphics, false, 8);
            	
	              screen.stringWidth2(labels2[tc]);
                  screen.randomInt(screen.lineHeight);
                  screen.randomInt(screen.width);
                  int ry = screen.halfHeight >> 2;
                  screen.bufferGraphics.setColor(0, 0, 0);
                  // Each of the five visible lines is drawn only if it exists, on a black box
                  // centered on tgx+twx.
                  if(tc < screen.lineCount) {
                      int wl = screen.stringWidth2(lines[tc]), hl = screen.lineHeight;
                      screen.bufferGraphics.fillRect(tgx+twx-(wl>>1), ry-(hl >> 1),
                    		  wl, hl);
                      screen.drawText(lines[tc], tgx+twx, ry, 3);
                  }
                  if(tc+1 < screen.lineCount) {
                      int wl = screen.stringWidth2(lines[tc+1]), hl = screen.lineHeight;
                      screen.bufferGraphics.fillRect(tgx+twx-(wl>>1), ry-(hl >> 1)+screen.lineHeight,
                    		  wl, hl);
                      screen.drawText(lines[tc+1], tgx+twx, ry+screen.lineHeight, 3);
                  }
                  if(tc+2 < screen.lineCount) {
                      int wl = screen.stringWidth2(lines[tc+2]), hl = screen.lineHeight;
                      screen.bufferGraphics.fillRect(tgx+twx-(wl>>1), ry-(hl >> 1)+(screen.lineHeight<<1),
                    		  wl, hl);
                      screen.drawText(lines[tc+2], tgx+twx, ry+(screen.lineHeight<<1), 3);
                  }
                  if(tc+3 < screen.lineCount) {
                      int wl = screen.stringWidth2(lines[tc+3]), hl = screen.lineHeight;
                      screen.bufferGraphics.fillRect(tgx+twx-(wl>>1), ry-(hl >> 1)+(screen.lineHeight*3),
                    		  wl, hl);
                      screen.drawText(lines[tc+3], tgx+twx, ry+(screen.lineHeight*3), 3);
                  }
                  if(tc+4 < screen.lineCount) {
                      int wl = screen.stringWidth2(lines[tc+4]), hl = screen.lineHeight;
                      screen.bufferGraphics.fillRect(tgx+twx-(wl>>1), ry-(hl >> 1)+(screen.lineHeight<<2),
                    		  wl, hl);
                      screen.drawText(lines[tc+4], tgx+twx, ry+(screen.lineHeight<<2), 3);
                  }
                  showPopup(labels2[6]+": *",-1);
                  renderFrame();
            	}

    			// The credits also end once tc passes the last wrapped line.
    			if( keys.handleKey(5,true) || keys.isSoftHeld() ||
   					keys.getKeyState(53) ||
   					keys.getKeyState(42) || tc > (screen.lineCount - 1)) {
   					done = true;
    	    	}
    			screen.limitFrameRate(baseSpeed);
    	    }
    	    // Star and soft-key state is cleared so the keys that closed the credits do not act on
    	    // the next screen.
    	    keys.setKeyState(42, false);
        	keys.releaseSoftKeys();
        	scene.unloadMesh(107);
        	screen.onSchedule = true;
        	screen.bufferGraphics.setColor(0, 0, 0);
        	screen.bufferGraphics.fillRect(0, 0, screen.width, screen.height);
        	renderFrame();
        	running = rp;
        	// Restores the in-game projection that the credits replaced with the 40/10/7500 setup.
        	scene.fieldOfView = 65f; scene.nearPlane = 250f; scene.farPlane = 5500f;
        	scene.camera.setPerspective(scene.fieldOfView, (float)screenWidth/(float)screenHeight, 
        			scene.nearPlane, scene.farPlane);
    		canvas.active = true;
    		hasSave = false;
    		finished = 0;
    }
}
