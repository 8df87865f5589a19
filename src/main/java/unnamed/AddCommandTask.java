/*
 * A callback that adds its command to the owner when the operation completes and logs any error;
 * showing needs no action.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class AddCommandTask implements Callback {
    private final AdHost owner;
    private final Command command;

    public AddCommandTask(final AdHost owner, final Command command) {
        this.owner = owner;
        this.command = command;
    }

    public final void onDone() {
        owner.addCommand(command);
    }

    public final void onShow() {}

    public final void onError(final Exception e) {
        owner.logError(e);
    }
}
