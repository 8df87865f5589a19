/*
 * Wraps another callback so that the owner's busy indicator appears on show and is hidden before
 * done or error is forwarded; without a next callback, errors go to the owner's own handler.
 */
package unnamed;

final class ChainedCallback implements Callback {
    private final AdHost owner;
    private final Callback next;

    public ChainedCallback(final AdHost owner, final Callback next) {
        this.owner = owner;
        this.next = next;
    }

    public final void onDone() {
        owner.hideBusy();

        if (next != null) {
            next.onDone();
        }
    }

    public final void onError(final Exception e) {
        owner.hideBusy();

        if (next != null) {
            next.onError(e);
            return;
        }

        owner.handleError(e);
    }

    public final void onShow() {
        owner.showBusy();

        if (next != null) {
            next.onShow();
        }
    }
}
