/*
 * A command that carries a link string and a label string alongside its displayed text, returned
 * by getLink and getLabel.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {
    private final String hint = null;
    private final String label, link;

    public LabeledCommand(final String link, final String label,
            final int type, final int priority) {
        // The label is both shown as the command text and returned by getLabel.
        this(null, type, priority, link, label, label);
    }

    public LabeledCommand(final String label, final int type,
            final int priority, final String linkValue, final String labelValue,
            final String commandLabel) {
        super(commandLabel, type, priority);
        this.link = linkValue;
        this.label = labelValue;
    }

    public final String getHint() {
        return hint;
    }

    public final String getLabel() {
        return label;
    }

    public final String getLink() {
        return link;
    }
}
