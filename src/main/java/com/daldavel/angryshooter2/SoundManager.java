package com.daldavel.angryshooter2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

//Class for sound manager
public class SoundManager {
	@SuppressWarnings("deprecation")
	private SoundPool soundPool;//sound pool member
	private int soundIds[];//sound 
	Context context;
	//constructor
	public SoundManager(Context context)
	{		
		this.context = context;
		
		//set sound pool
		soundPool =new SoundPool(4,AudioManager.STREAM_MUSIC,0);
		
		// Slot order fixes the sound numbers playSound takes, so its argument must be 0 to 8.
		soundIds = new int[9];
		
		//set sound.
		soundIds[0] = soundPool.load(context, R.raw.applause, 1);
		soundIds[1] = soundPool.load(context, R.raw.lose, 1);
		soundIds[2] = soundPool.load(context, R.raw.launch, 1);
		soundIds[3] = soundPool.load(context, R.raw.destroy_group, 1);
		soundIds[4] = soundPool.load(context, R.raw.rebound, 1);
		soundIds[5] = soundPool.load(context, R.raw.stick, 1);
		soundIds[6] = soundPool.load(context, R.raw.hurry, 1);
		soundIds[7] = soundPool.load(context, R.raw.newroot_solo, 1);
		soundIds[8] = soundPool.load(context, R.raw.noh, 1);
	}
	
	//This method is used to play specified sound.
	public final void playSound(int sound)
	{		
		// With sound turned off in the game, the call does nothing.
		if(BubbleShootActivity.getSoundOn())
		{
			//when sound is on
			//get audiomanager
	        AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        
			//get the local audio parameter.
	        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        // Plays at the device's music level, e.g. current 6 of max 15 gives 0.4.
	        float volume = streamVolumeCurrent / streamVolumeMax;
	        
			//set sound parameter and play sound
	        soundPool.play(soundIds[sound], volume, volume, 1, 0, 1.0f);        
		}
	}
	
	//the method is used when exit program
	public final void cleanUp()
	{	
		//release the sound pool.
		soundIds = null;
		context = null;
		// After this, playSound with sound on fails, because context is null.
		soundPool.release();
		soundPool = null;
	}
}
