package unnamed;

import TeltaLio.MainPRG;

import javax.microedition.midlet.MIDlet;

public class WRAPPER extends MainPRG {

    private boolean started;

    private static boolean adsRunning;


		/**
		 * Only a WRAPPER instance gets an ad controller and is handed to it as owner; any other
		 * MIDlet is destroyed at once.
		 */
		public static void launch (MIDlet midlet)
		{
			if (midlet instanceof WRAPPER)
			{
				adsRunning = true;
				AdHost controller = new AdHost(midlet);
				controller.setAppKey("YOUR_APP_KEY");
				controller.setOwner((WRAPPER) midlet);
				controller.start();
			}
			else midlet.notifyDestroyed();
		}

		/**
		 * Ends the MIDlet: a WRAPPER first shows the cached exit ads.
		 */
		public static void terminate (MainPRG midlet)
		{
			launch(midlet);
		}

		/**
		 * Until the game has run there is no sound: pausing skips it, and destroying goes
		 * straight to terminate.
		 */
		public void pauseApp ()
		{
			if (sound != null) super.pauseApp();
		}

		public void destroyApp (boolean unconditional)
		{
			if (sound != null) super.destroyApp(unconditional);
			else terminate(this);
		}

		public final void quit ()
		{
			adsRunning = false;
			notifyDestroyed();
		}

		public void startApp ()
		{
            
			// The first call starts the ad controller. Later calls reach the game's startApp only
			// once adsRunning is false, and any exception from it is dropped.
			if (started)
			{
				if (!adsRunning) try
				{
					super.startApp();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				adsRunning = true;
				started = true;
				AdHost controller = new AdHost(this);
				controller.setAppKey("YOUR_APP_KEY");
				controller.setOwner(this);
				controller.startAsync();
			}
		}

        public final void restart ()
        {
            // Clearing adsRunning first lets the startApp call below pass through to
            // super.startApp, provided this instance was already started.
            adsRunning = false;
            try
            {
                initialize();
            }
            catch (Exception error)
            {
                throw new Error(error.toString());
            }
            try
            {
                startApp();
            }
            catch (Exception error)
            {
                throw new Error(error.getMessage());
            }
        }


	

}
