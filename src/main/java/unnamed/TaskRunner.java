package unnamed;

/**
 * An asynchronous task.
 */
class TaskRunner implements Runnable
{
	/** Parent controller. */
	protected final AdHost controller;
	
	/** Task listener. */
	private Callback listener;

	public TaskRunner (AdHost controller)
	{
		this.controller = controller;
	}
	
	public final void run ()
	{
		try
		{
			// onDone follows only a doWork that ends without an exception. Otherwise onError gets
			// it. Exceptions never leave run, and with no listener they are dropped.
			if (listener != null) listener.onShow();
			doWork();
			if (listener != null) listener.onDone();
		}
		catch (Exception error)
		{
			if (listener != null) listener.onError(error);
		}
	}
	
	/**
	 * Subclasses should execute the task.
	 */
	protected void doWork ()
	{
	}
	
	/**
	 * Sets the task listener.
	 * 
	 * @param listener the listener
	 */
	public final void setListener (Callback listener)
	{
		this.listener = listener;
	}
}
