package TeltaLio;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import unnamed.SceneRenderer;
import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.KeyHandler;

public class MainPRG extends MIDlet implements Runnable {

	private byte[] recordData;

	private KeyHandler keys;
	private SceneRenderer scene;
	public GraphicsService screen;

	private GameCanvas canvas;

	private Display display;
	private int fontStyle;

	private int baseSpeed;

	private int score;

	private int level;
	private int levelCount;
	private int gameMode;
	private boolean paused;
	private boolean soundEnabled;
	private int frameCounter;
	private int speed;
	private int heading;
	private int anchorX;
	private int steering;
	private int anchorY;
	private int lapCount;
	private int timeLeft;
	private int gear;

	private int idleTicks;

	private String[] lines;
	private int creditCount;
	private int creditOffset;
	private int creditScroll;
	private int creditSpeed;
	private int columnX;
	private boolean creditDone;
	private boolean creditVisible;
	private int lastFrameX;

	private int finished;
	private boolean dirty;

	private void showText(String s, int style) {

		lines = new String[100];
		keys.resetAll();

		// Right margin is width/32 plus a few pixels. For width 176, the non-"about" case gives
		// 176 - 5 - 8 = 163. The "about" test only matches past the first character.
		if (s.indexOf("about") > 0)
			screen.wrapText(s, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 10);
		else if (screen.width < 176)
			screen.wrapText(s, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 5);
		else
			screen.wrapText(s, -1, -1, lines, 0, screen.width
					- (screen.width >> 5) - 8);

		// creditSpeed is the header height: the height of image 25 plus 10. Rows are drawn only
		// below it.
		creditSpeed = screen.imageHeight(25) + 10;
		// Starting at -5 leaves the first rows empty, so the text scrolls in from below.
		creditCount = -5;
		creditScroll = 0;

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
							&& (((creditSpeed + count * screen.lineHeight) - creditScroll) > creditSpeed)) {
						if (screen.width < 176)
							screen.drawText(lines[index], columnX - 1,
									(creditSpeed + 10 + count
											* screen.lineHeight)
											- creditScroll, align);
						else
							screen.drawText(lines[index], columnX - 3,
									(creditSpeed + (count * screen.lineHeight))
											- creditScroll, align);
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
				creditScroll += (screen.halfLineHeight >> 1) + 1;
			}

			// Keeps creditScroll within one line height by advancing a whole line. Past the last
			// line plus two blank rows, the screen closes.
			if (creditScroll > screen.lineHeight) {
				creditScroll -= screen.lineHeight;
				creditCount++;
				if ((creditCount) > (screen.lineCount + 2))
					exitMenu = true;
			}

			if (!creditDone) {
				if (keys.handleKey(4, false) || keys.getKeyState(56)) {
					creditCount++;
					if ((creditCount) > (screen.lineCount + 2))
						exitMenu = true;
				}

				// Manual scroll back stops at -2.
				if ((keys.handleKey(3, false) || keys.getKeyState(50))
						&& (creditCount > -2))
					creditCount--;
			}

			// Clears the exit keys so the same press does not carry into the next screen.
			if (keys.handleKey(5, true) || keys.isSoftHeld()
					|| (keys.getKeyState(42)) || (keys.getKeyState(53))) {
				keys.setKeyState(42, false);
				keys.setKeyState(53, false);
				keys.releaseSoftKeys();
				exitMenu = true;
			}

			screen.limitFrameRate(baseSpeed);
		}

		finished = 0;
		// Drops the wrapped lines once the screen is closed.
		lines = null;
	}

	private void enterHighScore() {

		boolean creditPage = false;
		String masterString = "";
		String tempString = "";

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

		while (creditPage == false) {

			if (screen.onSchedule) {
				drawFrame();
				screen.drawImage(25, screen.halfWidth, screen.halfHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
				screen.pushClip();

				// The blinking cursor alternates between "<" and " " on each drawn frame.
				// tempString only ever holds these literals, so the reference comparison holds.
				if (tempString == "<")
					tempString = " ";
				else
					tempString = "<";

				int tempValue = screen.halfHeight;

				screen.drawText(labels2[47], screen.halfWidth, tempValue,
						Graphics.VCENTER | Graphics.HCENTER);
				screen.bufferGraphics.setColor(0);
				screen.bufferGraphics.fillRoundRect(5, tempValue
						+ screen.lineHeight - 5, screen.width - 9,
						screen.lineHeight + 6, 8, 8);
				screen.bufferGraphics.setColor(colorHue, colorHue, 255);
				screen.bufferGraphics.drawRoundRect(5, tempValue
						+ screen.lineHeight - 5, screen.width - 9,
						screen.lineHeight + 6, 8, 8);

				screen.drawText((newEntry + 1) + ") ", 10, screen.halfHeight
						+ screen.lineHeight,
						Graphics.TOP | Graphics.LEFT);

				screen.drawText(masterString + tempString, screen.halfWidth
						- 25, screen.halfHeight + screen.lineHeight,
						Graphics.TOP | Graphics.LEFT);
				screen.drawText(score + "$", screen.width - 10,
						screen.halfHeight + screen.lineHeight,
						Graphics.TOP | Graphics.RIGHT);

				screen.popClip();
				renderFrame();
			}
			String t;
			String prefix = "";
			String lastLetter = "";

			// Splits the name into everything but the last character and that character. Every key
			// branch rebuilds prefix from these parts, and a pass with no key restores the whole
			// name.
			if ((t = masterString).length() > 0) {
				prefix = t.substring(0, t.length() - 1);
				lastLetter = t.substring(t.length() - 1, t.length());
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
			if (keys.getKeyState(48)) {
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
			} else if (keys.getKeyState(49)) {
				keys.setKeyState(49, false);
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
			} else if (keys.getKeyState(50)) {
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
			} else if (keys.getKeyState(51)) {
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
			} else if (keys.getKeyState(52)) {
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
			} else if (keys.getKeyState(53)) {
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
			} else if (keys.getKeyState(54)) {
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
			} else if (keys.getKeyState(55)) {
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
			} else if (keys.getKeyState(56)) {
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
			} else if (keys.getKeyState(57)) {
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
				if (t.length() > 1) {
					prefix = t.substring(0, (t.length() - 1));
				} else {
					prefix = "";
				}
			} else
				prefix = masterString;

			masterString = prefix;

			if (!keys.getKeyState(53))
				if (keys.handleKey(5, true) || (keys.getKeyState(53))
						|| (masterString.length() > 3)) {
					keys.setKeyState(53, false);
					creditPage = true;
				}

			screen.limitFrameRate(baseSpeed);
		}

		// Pads and cuts the name to exactly three characters, so an empty entry saves as three
		// spaces and "A" saves as "A" plus two spaces. A fourth typed character ends entry and is
		// dropped here: "ABC" then key 3 gives "ABCD", saved as "ABC".
		masterString = (masterString + "    ").substring(0, 3);

		labels[newEntry] = masterString;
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
		int screenChange = 0;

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
					screenChange = screen.lineHeight << 1;
				} else
					screen.bufferGraphics.setClip(0, 0, screen.width,
							screen.height);

				for (int index = (creditCount); index < (creditCount
						+ creditOffset - 1); index++) {
					count++;

					if (((index >= 0) & (index < screen.lineCount))
							&& (((creditSpeed + count * screen.lineHeight) - creditScroll) > creditSpeed)) {

						if (screen.width > 300) {
							if (index <= 1)
								screen.drawText(lines[index], screen.halfWidth,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditScroll, Graphics.HCENTER
												| Graphics.BASELINE);
							else if (screen.width > 300)
								screen.drawText(
										lines[index],
										(screen.halfWidth - (screen.halfWidth >> 1))
												- screen.lineHeight
												- screenChange,
										(creditSpeed + 10 + count * screen.lineHeight)
												- creditScroll, Graphics.LEFT
												| Graphics.VCENTER);
							else
								screen.drawText(lines[index]
										, (screen.lineHeight)
												+ screenChange,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditScroll, Graphics.LEFT
												| Graphics.VCENTER);

							// Rows from index 2 on show labels[index - 2] and scores[index - 2].
							if ((index > 1) && (index <= scores.length)) {
								screen.drawText(
										labels[index - 2],
										(screen.halfWidth - screen.lineHeight * 3)
												- screenChange,
										(creditSpeed + 10 + count * screen.lineHeight)
												- creditScroll, Graphics.LEFT
												| Graphics.VCENTER);
								screen.drawText("$" + scores[index - 2],
										screen.halfWidth
												+ (screen.halfWidth >> 2),
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditScroll, Graphics.LEFT
												| Graphics.VCENTER);
							}
						} else {
							if (index <= 1)
								screen.drawText(lines[index], screen.halfWidth,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditScroll, Graphics.HCENTER
												| Graphics.BASELINE);
							else
								screen.drawText(lines[index]
										, (screen.lineHeight)
												+ screenChange,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditScroll, Graphics.LEFT
												| Graphics.VCENTER);

							if ((index > 1) && (index <= scores.length)) {
								screen.drawText(labels[index - 2]
										, (screen.lineHeight * 3)
												+ screenChange,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditScroll, Graphics.LEFT
												| Graphics.VCENTER);
								screen.drawText("$" + scores[index - 2],
										screen.halfWidth + screen.lineHeight,
										(creditSpeed + 10 + count
												* screen.lineHeight)
												- creditScroll, Graphics.LEFT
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
				creditScroll += (screen.halfLineHeight >> 1) + 1;
			}

			if (creditScroll > screen.lineHeight) {
				creditScroll -= screen.lineHeight;
				creditCount++;
				if ((creditCount) > (screen.lineCount + 2))
					exitMenu = true;
			}

			if (!creditDone) {
				if (keys.handleKey(4, false) || keys.getKeyState(56)) {
					creditCount++;
					if ((creditCount) > (screen.lineCount + 2))
						exitMenu = true;
				}

				if ((keys.handleKey(3, false) || keys.getKeyState(50))
						&& (creditCount > -2))
					creditCount--;
			}

			if (keys.handleKey(5, true) || keys.isSoftHeld()
					|| (keys.getKeyState(42)) || (keys.getKeyState(53))) {
				keys.setKeyState(42, false);
				keys.setKeyState(53, false);
				keys.releaseSoftKeys();
				exitMenu = true;
			}

			screen.limitFrameRate(baseSpeed);
		}

		finished = 0;
		lines = null;
	}

	private String[] labels;
	private int[] scores;
	private int colorHue;

	private void drawFrame() {

		int drawMode = 0;

		updateCamera(drawMode);
		updatePlayerTransform();

		if (screen.fps > 7)
			creditVisible = true;

		if (screen.fps < 3)
			creditVisible = false;

		updateView(anchorX, anchorY, dirty);

		// creditVisible has hysteresis: it turns on above 7 fps and off below 3, and between them
		// keeps its last value. While it is off, the scene is re-rendered into altBuffer only when
		// heading has moved more than 10 - fps since the last render, for example 5 at 5 fps.
		// Otherwise the cached image is reused.
		if (!creditVisible) {
			if (Math.abs((lastFrameX) - (heading)) > (10 - screen.fps)) {
				lastFrameX = heading;
				renderScene(screen.altBufferGraphics, true, drawMode);
			}

			scene.bufferGraphics.drawImage(screen.altBuffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			scene.bufferGraphics.drawImage(screen.altBuffer, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		renderScene(screen.bufferGraphics, true, drawMode);
	}

	private String[] labels2;
	private String[] altTexts;
	private int[] scores2;
	private int currentLevel;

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
					creditScroll = 0;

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
			if (keys.handleKey(4, true) | keys.getKeyState(56)) {
				keys.setKeyState(56, false);
				idleTicks = 0;

				currentLevel++;
				if (currentLevel > count)
					currentLevel = 1;
			} else if (keys.handleKey(3, true) | keys.getKeyState(50)) {
				keys.setKeyState(50, false);
				idleTicks = 0;

				currentLevel--;
				if (currentLevel < 1)
					currentLevel = count;
			} else if ((keys.handleKey(5, true)) | (keys.getKeyState(53))) {
				keys.setKeyState(53, false);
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
				int tempValue = screen.lineHeight + 6;

				// Centres count + 2 row slots around three quarters of the screen height, and the
				// first row sits one slot lower. For halfHeight 104 and lineHeight 14, each slot
				// is 20 and count 3 gives 156 - 50 = 106, so the first row is at 126.
				tempValue = screen.halfHeight + (screen.halfHeight >> 1)
						- ((tempValue * (count + 2)) >> 1);

				for (int index2 = 1; index2 <= count; index2++) {
					tempValue += screen.lineHeight + 6;
					if (index2 == currentLevel) {
						screen.bufferGraphics.setColor(0);
						screen.bufferGraphics.fillRoundRect(1, tempValue - 2,
								screen.width - 3, screen.lineHeight + 3, 8, 8);
						screen.bufferGraphics
								.setColor(colorHue, colorHue, 255);
						screen.bufferGraphics.drawRoundRect(1, tempValue - 2,
								screen.width - 3, screen.lineHeight + 3, 8, 8);
						// The selected item eases half the remaining distance each frame toward
						// its right-aligned x, and the others ease back to 0. For a target of 100
						// the steps are 50, 75, 87 and so on. Items are indexed from 1, so scores2
						// and altTexts need count + 1 entries.
						scores2[index2] += ((screen.width
								- 15
								- screen.stringWidth2(labels2[labelId
										+ index2 - 1] + altTexts[index2]) - scores2[index2]) >> 1);
					} else
						scores2[index2] += ((0 - scores2[index2]) >> 1);

					screen.drawText(labels2[labelId + index2 - 1]
							+ altTexts[index2], scores2[index2] + 10, tempValue,
							Graphics.TOP | Graphics.LEFT);
				}

				renderFrame(); 
			}

			screen.limitFrameRate(baseSpeed);
		}

		canvas.active = true;

		return currentLevel;
	}
}
