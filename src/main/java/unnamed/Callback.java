package unnamed;

/**
 * Listener for one operation: it is shown, then completes or fails.
 */
interface Callback {
    void onShow();

    /**
     * Called when the operation has completed successfully.
     */
    void onDone();

    /**
     * Called when an error, not limited to a SecurityException, is encountered
     * during the operation.
     *
     * @param e
     *            the exception that was encountered.
     */
    void onError(Exception e);
}
