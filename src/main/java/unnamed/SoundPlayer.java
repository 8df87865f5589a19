package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	// soundmanager vars
	private boolean volumeEnabled = true;
	public int volume = 50;
	private int currentSlot = 0;
	private byte[] priorities = new byte[15];
	// lists
	private VolumeControl[] volumeControls = new VolumeControl[15];
	private Player[] players = new Player[15];

	public SoundPlayer()
	{
		System.out.println("Init Sound....");
	}

	/**
	 * Everything lives in slot 1. sound and index are not read, and a new load first releases
	 * whatever slot 1 held.
	 */
	public final void loadSound(int sound, String file, int index)
	{
		if (players[1] != null)
		{
			releaseSound(1);
		}
		String type = "audio/midi";
		int[] hdr = new int[6];

		try
		{
			InputStream inp = getClass().getResourceAsStream(file.toLowerCase());
			// Six header bytes pick the MIME type. The stream is reopened afterwards because these
			// bytes are consumed. Anything unrecognised plays as MIDI.
			for (int i = 0; i < 6; i++)
			{
				hdr[i] = inp.read();
			}
			inp.close();

			if (hdr[0] == 82)
			{
				// "RIFF" header?
				if (hdr[1] == 73 && hdr[2] == 70 && hdr[3] == 70)
				{
					type = "audio/x-wav";
				}
				// "#!AMR"?
			} else if (hdr[2] == 65 && hdr[3] == 77 && hdr[4] == 82)
			{
				type = "audio/amr";
			}

			InputStream inputStream = getClass().getResourceAsStream(file.toLowerCase());
			players[1] = Manager.createPlayer(inputStream, type);

			players[1].realize();

			// Get volume control if it exists.
			try
			{
				volumeControls[1] = ((VolumeControl) players[1].getControl("VolumeControl"));
			} catch (Exception e)
			{
				volumeControls[1] = null;
			}

			// Without a volume control, volumeEnabled stays false for the rest of this object's
			// life, so later loads never set volume.
			if (volumeControls[1] == null)
			{
				volumeEnabled = false;
			}
			players[1].prefetch();
		} catch (Exception e)
		{
			return;
		}
		priorities[1] = 0;
	}

	/**
	 * Only the current slot can report started.
	 */
	public final boolean isStarted(int soundSlot)
	{
		if (soundSlot != currentSlot)
			return false;
		if (players[soundSlot] == null)
			return false;
		if (players[soundSlot].getState() == Player.STARTED)
			return true;
		return false;
	}

	public final boolean isCurrentPlaying()
	{
		if (currentSlot != 0)
			return isStarted(currentSlot);
		return false;
	}

	public final void releaseSound(int soundSlot)
	{
		// frees sound from memory
		Player soundItem = players[soundSlot];
		if (soundItem != null)
		{
			stopSound(soundSlot);
			soundItem.deallocate();
			soundItem.close();
			players[soundSlot] = null;
		}
	}

	public final void stopSound(int soundSlot)
	{
		// stops a sound
		Player soundItem;
		if ((soundItem = players[soundSlot]) != null)
		{
			// clear the current slot if it is the one being stopped
			if (currentSlot == soundSlot)
			{
				currentSlot = 0;
			}
			try
			{
				soundItem.stop();
			} catch (MediaException e)
			{}
		}
	}

	/**
	 * loopCount is not read, so playback always loops until stopped. A volume of 0 returns true
	 * without playing.
	 */
	public final boolean playSound(int soundSlot, int volumeLevel, int loopCount)
	{
		// plays a sound element
		if (volume == 0)
		{
			return true;
		}
		Player player;
		if ((player = players[1]) == null)
		{
			return false;
		}

		if (volume == 0)
		{
			if (isCurrentPlaying())
			{
				stopSound(currentSlot);
			}
			currentSlot = 0;
			return false;
		}
		if (currentSlot > 0 && currentSlot != 1)
		{
			if (isStarted(currentSlot))
			{
				// Another started slot with a higher priority keeps playing, and this request
				// fails.
				if (priorities[currentSlot] > priorities[1])
				{
					return false;
				}
				stopSound(currentSlot);
				currentSlot = 0;
			}
		}

		if (1 == currentSlot)
		{
			stopSound(1);
		}

		try
		{
			// set volume
			if (volumeEnabled && volumeControls[1] != null)
			{
				volumeControls[1].setLevel(volumeLevel);
			}

			// enclosed in its own try/catch so a failure here does not stop playback
			try
			{
				player.setMediaTime(0L);
				player.getDuration();
			} catch (Exception ex)
			{}
			player.setLoopCount(-1);
			player.start();
			currentSlot = 1;
			return true;
		} catch (Exception e2)
		{
			currentSlot = 0;
			System.out.println("Play Exception - " + 1);
			return false;
		}
	}
}
