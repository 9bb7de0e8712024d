package com.zenvino.androidmediaplayer;

public class MyRunnable implements Runnable
{

	/**
	 * The duration is read once, at construction, so it comes from the file loaded at that moment.
	 */
	int	maxDuration	= Music.mp.getDuration();

	@Override
	public void run()
	{
		// The loop polls every 500 ms and keeps running past the end while repeat is on, until
		// Music releases the player or the thread is interrupted.
		while( Music.mp != null && ( ( Music.mp.getCurrentPosition() < maxDuration ) || Music.isRepeatOn ) )
		{
			try
			{
				Thread.sleep( 500 );
				Music.seekBar.setProgress( Music.mp.getCurrentPosition() );
			}
			catch( InterruptedException e )
			{
				return;
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

		}
	}

}
