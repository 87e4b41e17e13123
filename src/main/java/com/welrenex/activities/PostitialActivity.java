package com.welrenex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;

import com.welrenex.android.AdEventsListener;

import welrenex.AdEventRegistry;
import welrenex.Interstitial2;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.PendingAdRegistry;
import welrenex.SafeHandler;

/**
 * Activity that hosts an ad shown after content; it takes the ad from AdEventRegistry by the same
 * LOADED_AD session key.
 */
public class PostitialActivity extends Activity
{
	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(PostitialActivity.class);
	
	/** The ad controller. */
	private Interstitial2 postitialAd;
	
	/** The ad events listener. */
	private AdEventsListener adEventsListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		logger.debug("onCreate postitial");

		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);

			int session = getIntent().getIntExtra(InterstitialActivity.LOADED_AD, -1);

			logger.debug("loaded ad session " + session);

			if (session == -1)
			{
				logger.debug("session -1");
				finish();
			}
			else {
				logger.debug("getting postitial session " + session);
				// Removed rather than read, so a session is consumed once; isNotReady also rejects
				// ads already closed.
				postitialAd = AdEventRegistry.remove(session);
				
				if(postitialAd == null || postitialAd.isNotReady())
				{
					logger.debug("space was null or closed " + postitialAd);
					finish();
				}
				else
				{
					adEventsListener = AdEventRegistry.removeListener(session);
					postitialAd.setPostitial(this);
				}
			}
		}
		catch (Throwable t)
		{
			logger.error("ERROR:", t);
			finish();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		logger.debug("onPause postitial");
		// Leaving the screen always disposes the ad and finishes; the post defers this past the
		// pause dispatch.
		new SafeHandler(Looper.getMainLooper()).post(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					postitialAd.dispose();
				}
				catch (Throwable t)
				{
					logger.error("ERROR:", t);
				}
				
				finish();
			}
		});

	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		logger.debug("onDestroy postitial");
		logger.debug("onDestroy2");
		
		try
		{
			// postitialAd is null when onCreate finished early; the resulting exception is caught
			// and logged.
			postitialAd.dispose();
		}
		catch (Throwable t)
		{
			logger.error("ERROR:", t);
		}
		
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		logger.debug("onBackPressed postitial");
		super.onBackPressed();
	}
	
	/**
	 * Consumes every key; only back closes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.debug("onKeyDown postitial " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    }
	    return true;
	}
	 
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    int keyCode = event.getKeyCode();
	    logger.debug("onKeyDown postitial 2 " + keyCode);
	    // Back finishes here too because dispatchKeyEvent sees the key before onKeyDown.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	    }
	    return super.dispatchKeyEvent(event);
	}

}
