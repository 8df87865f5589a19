package unnamed;

import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {
    private final String hint = null;
    private final String label, link;

    public LabeledCommand(final String link, final String label,
            final int type, final int priority) {
        this(null, type, priority, link, label, label);
    }

    public LabeledCommand(final String label, final int type,
            final int priority, final String hint, final String link,
            final String l) {
        // The displayed text is the last argument. link holds the fourth argument and label the
        // fifth, and hint is always null.
        super(l, type, priority);
        this.link = hint;
        this.label = link;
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
