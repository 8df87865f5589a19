package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game menu screen.
 */
public final class GameMenuCanvas extends Canvas
{
	/** The game items from parent. */
	private final LabeledCommand [] items;
	
	/** The logo image. */
	private final Image logoImage;
	
	/** The text font. */
	private final Font font;
	
	/** The small text font. */
	private final Font smallFont;

	/** Default text font height. */
	private final int fontHeight;
	
	/** Default menu y-offset. */
	private final int itemsYOffset;
	
	/** Default text color. */
	private final int textColor;
	
	/** Default text color for focused item. */
	private final int highlightTextColor;

	/** Default background color for focused items. */
	private final int focusBackgroundColor;
	
	/** Default border color for focused items. */
	private final int focusBorderColor;
	
	/** The current selection. */
	private int selectedIndex;
	
	/** The current y-scroll. */
	private int scrollY;
	
	/** The item icons. */
	private Image iconImage;
	
	/** The icon size. */
	private int iconSize;
	
	/** The title image. */
	private Image titleImage;

	/** The menu image. */
	private Image menuImage;

	/** The height of each text item. */
	private final int itemHeight;
	
	/** Parent controller. */
	private final AdHost controller;
	
	/**
	 * Any failure gives null, and every drawing step skips a null image.
	 */
	private static Image loadImage (String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch (Exception error)
		{
			return null;
		}
	}
	
	public GameMenuCanvas (AdHost controller, LabeledCommand [] items)
	{
		super();
		setTitle("Game Menu");
		setFullScreenMode(true);
		
		smallFont = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		this.controller = controller;
		this.items = items;
		
		// default settings
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		// Row height is the taller of font and icon plus 2 px above and below, e.g. font 20 and
		// icon 16 give 24.
		fontHeight = font.getHeight();
		itemsYOffset = 0;
		textColor = highlightTextColor = 4824021;
		focusBackgroundColor = 927802;
		focusBorderColor = 3289650;
		logoImage = loadImage("/hovr/hovr.png");
		iconImage = loadImage("/hovr/icon.png");
		// Without an icon, iconSize stays 0 and only the font sets the row height.
		if (iconImage != null) iconSize = iconImage.getHeight();
		
		// calculate item height
		
		itemHeight = (fontHeight > iconSize ? fontHeight : iconSize)
			+ 2 + 2;
	}
	
	/**
	 * Draws an icon.
	 * <ul>
	 * <li>0 - Title
	 * <li>1 - New Game
	 * <li>2 - Login
	 * <li>3 - Default
	 * <li>4 - Help
	 * <li>5 - Community
	 * <li>6 - Exit
	 * </ul>
	 * 
	 * @param g the graphics
	 * @param index the index
	 * @param x the x
	 * @param y the y
	 */
	private void drawIcon (Graphics g, int index, int x, int y)
	{
		// The icon image is a horizontal strip of square frames. Shifting it left by index *
		// iconSize and clipping to one square shows a single frame, e.g. index 2 with size 16
		// draws the strip at x - 32. The caller's clip is restored afterwards.
		if (iconImage == null) return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, iconSize, iconSize);
		g.drawImage(iconImage, x - index * iconSize, y,
			Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private Image buildMenuImage ()
	{
		int screenWidth = getWidth();
		// The unfocused rows are cached and rebuilt only when the screen width changes.
		if (menuImage == null || menuImage.getWidth() != screenWidth)
		{
			menuImage = Image.createImage(screenWidth, items.length * itemHeight);
			Graphics g = menuImage.getGraphics();
			
			// set font for item labels
			
			g.setFont(font);
	        // Every row is drawn unfocused on black; paint redraws the selected row on top.
	        for (int i = 0; i < items.length; i++) drawItem(
	        		items[i], g, screenWidth, i, 0, 0, 0, textColor);
        }
		return menuImage;
	}
	
	private void drawItem (
		LabeledCommand item, Graphics g,
		int width, int index, int y,
		int background, int border, int color)
	{
		// y is the top of the block, so row index i starts at y + i * itemHeight.
		y += itemHeight * index;
    	g.setColor(background);
   		g.fillRect(0, y, width, itemHeight);
   		g.setColor(border);
   		g.drawRect(0, y, width, itemHeight);
   		String cmd = item.getLink();
   		// The link picks the icon frame; unknown links use the default frame 3.
   		drawIcon(g,
   			"cmd:start".equals(cmd) ? 1 :
   			"cmd:login".equals(cmd) ? 2 :
   			"cmd:exit".equals(cmd) ? 6 :
   			"cmd:help".equals(cmd) ? 4 :
   			"cmd:community".equals(cmd) ? 5 : 3,
   			5,
   			y + (itemHeight - iconSize) / 2);
   	
   		// draw the menu item text
   	
   		g.setColor(color);
   		g.drawString(item.getLabel(),
   			10 + iconSize,
   			y + (itemHeight - font.getHeight()) / 2,
   			Graphics.LEFT | Graphics.TOP);
	}
	
	private Image buildTitleImage ()
	{
		// No title means no title bar, and the content starts at the top.
		if (getTitle() == null) return null;
		int screenWidth = getWidth();
		if (titleImage == null || titleImage.getWidth() != screenWidth)
		{
			// The bar is the taller of icon and font plus 3 px above and below.
			int h = (iconSize > font.getHeight() ? iconSize : font.getHeight())
	        		+ 3 + 3;
			titleImage = Image.createImage(screenWidth, h);
			Graphics g = titleImage.getGraphics();
	        g.setColor(2631720);
	        g.fillRect(0, 0, screenWidth, h);
			g.setColor(3881787);
			g.drawLine(0, h - 1, screenWidth, h - 1);
			drawIcon(g, 0, 4, 3);
			g.setFont(font);
			g.setColor(16750853);
			g.drawString(getTitle(), 8 + iconSize,
				(h - font.getHeight()) / 2,
				Graphics.LEFT | Graphics.TOP);
	   	}
		return titleImage;
	}

    protected final void paint (Graphics g)
    {
    	int w = getWidth();
        int h = getHeight();
        Image img = null;
        int y = 0;
        
        // paint the black background
    
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    	
        // paint the title
        
    	if ((img = buildTitleImage()) != null)
    	{
    		// The title bar is not scrolled, and the clip below keeps scrolled content off it.
    		g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
    		y += img.getHeight();
    		
    		// clip below title
  
    		g.setClip(0, img.getHeight(), w, getHeight() - img.getHeight());
    	}
    	
    	// paint text cosmetics
    	
    	g.translate(0, scrollY);
    	
    	// show welcome message
    	
    	String [] toc = AdCache.readTocEntries();
    	// A name is shown only when exactly three entries are stored.
    	String name = toc != null && toc.length == 3 ? toc[0] : null;
    	g.setColor(textColor);
    	g.setFont(smallFont);
    	int rightMargin = 5;
    	String greeting = "Unregistered";
    	if (name != null) greeting = "Welcome " + name;
    	g.drawString(greeting, w - smallFont.stringWidth(greeting) - rightMargin, y,
    		Graphics.LEFT | Graphics.TOP);
    	y += smallFont.getHeight();
    	
    	if ((img = logoImage) != null)
    	{
    		g.drawImage(img, (w - img.getWidth()) / 2, y,
    			Graphics.LEFT | Graphics.TOP);
    		y += img.getHeight();
    	}
    	if ((img = buildMenuImage()) != null)
    	{
    		g.drawImage(img, 0, y, Graphics.LEFT | Graphics.TOP);
            g.setFont(font);
    		// The selected row is drawn over the cached block at the same y, with focus colours.
    		drawItem(items[selectedIndex], g, w, selectedIndex, y,
            	focusBackgroundColor, focusBorderColor, highlightTextColor);
    		h = img.getHeight();
    	}
    }

    protected final void keyPressed (int keyCode)
    {
    	// Game actions are checked first, and the keys 2, 5 and 8 act as a fallback.
    	switch (getGameAction(keyCode))
        {
        case UP:
        case LEFT:
        	moveUp();
            return;
        case DOWN:
        case RIGHT:
        	moveDown();
            return;
        case FIRE:
        	activateSelected();
            return;
        }
    	switch (keyCode)
        {
        case KEY_NUM5: activateSelected(); return;
        case KEY_NUM2: moveUp(); return;
        case KEY_NUM8: moveDown(); return;
        }
    }
    
    private final void activateSelected ()
    { // fire current item
    	LabeledCommand item = items[selectedIndex];
    	if (items != null) controller.onItemSelected(item);
    }

    private final void moveDown ()
    { // move down
        if (selectedIndex + 1 < items.length)
        {
        	// If the next row would not fit, the content scrolls up one row and the selection
        	// stays. Repeated presses scroll until it fits.
        	if (fitsOnScreen(selectedIndex + 1)) ++selectedIndex;
        	else scrollY -= itemHeight;
        	repaint();
        }
    }

    private final void moveUp ()
    { // move up
    	if (selectedIndex - 1 >= 0)
    	{
    		// scrollY is clamped so it is never positive, and content never moves below its
    		// resting place.
    		if (fitsOnScreen(selectedIndex - 1)) --selectedIndex;
    		else
    		{
    			scrollY += itemHeight;
    			if (scrollY > 0) scrollY = 0;
    		}
    	}
    	else // padding
    	{
    		// On the first row, up only scrolls back toward the top.
    		scrollY += itemHeight;
    		if (scrollY > 0) scrollY = 0;
    	}
    	repaint();
    }
    
    private boolean fitsOnScreen (int index)
    { // determine if this item fits on the screen
    	// This mirrors paint's layout: scroll, welcome line, title, logo, then rows.
    	int h = scrollY;
    	h += smallFont.getHeight();
    	Image img = null;
    	if ((img = buildTitleImage()) != null) h += img.getHeight();
    	if ((img = logoImage) != null) h += img.getHeight();
		h += index * itemHeight;
    	if (h < itemHeight) return false;
    	// A row fits only if it starts at least one row height from the top and leaves two rows of
    	// room below it. With a 320 px screen and 24 px rows, its top must be at most 272.
    	if (h + (itemHeight << 1) > getHeight()) return false;
    	return true;
    }
    
    protected final void showNotify ()
    {
    	// Full screen is requested again each time the canvas is shown, not only in the
    	// constructor.
    	setFullScreenMode(true);
    }
}
