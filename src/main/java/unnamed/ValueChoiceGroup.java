/*
 * A popup choice list without a label whose entries each carry a string value beside the shown
 * label. It exposes a name and the value of the current selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * A choice group with values.
 */
public final class ValueChoiceGroup extends ChoiceGroup implements NamedValue
{
    /** The values. */
    private final Vector values = new Vector();
    
    /** The name. */
    private final String name;
    
    /**
     * Creates a choice group with values.
     * 
     * @param name the name
     */
    public ValueChoiceGroup (String name)
    {
    	// popup choice
    	
    	super(null, Choice.POPUP);
    	this.name = name;
    }
    
    public final int append (String label, Image image)
    {
    	// Plain appends use the label as the value, keeping values aligned with entry indexes.
    	return appendWithValue(label, image, label);
    }
    
    public final int appendWithValue (
    	String label, Image image, String value)
    {
    	values.addElement(value);
    	return super.append(label, image);
    }
    
    public final String getValue ()
    {
    	int index = getSelectedIndex();
    	// With no selection, as in an empty list, the value is the empty string.
    	if (index == -1) return "";
    	return values.elementAt(index).toString();
    }

    public final String getName ()
    {
    	return name;
    }
}
