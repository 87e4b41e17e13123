package com.welrenex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.chartboost.sdk.Chartboost;
import com.welrenex.android.AdEventsListener;
import com.welrenex.engine.AdEngineImpl;
import com.welrenex.engine.loader.LoadedAd;
import com.ironsource.mediationsdk.IronSource;

import welrenex.AdColonyFactory;
import welrenex.AdResult;
import welrenex.ChartboostRefreshableAd;
import welrenex.ContextHolder;
import welrenex.ExecutorHolder;
import welrenex.ExecutorWrapper;
import welrenex.HyperMXListener;
import welrenex.InterstitialAdHandler;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.OverlayBuilder;
import welrenex.PendingAdRegistry;
import welrenex.SafeHandler;
import welrenex.ViewIds;

/** Activity for use in interstitial ads. */
public class InterstitialActivity extends Activity
{
	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(InterstitialActivity.class);

	/** The loaded ad intent extra. */
	public static final String LOADED_AD = "LOADED_AD";
	
	/** The ad controller. */
	private InterstitialAdHandler adController;
	
	/** The ad events listener. */
	private AdEventsListener adEventsListener;

	/** The ironSourceEnabled status. */
	private boolean ironSourceEnabled;

	/** The HyperMX listener. */
	private HyperMXListener hyperMXListener;
	
	/** The chartboost status */
	private boolean chartboostEnabled;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		logger.debug("onCreate interstitial");
		
		try
		{
			// Must run before super.onCreate and before any content is set, or the window feature
			// request is rejected.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			
			// The extra carries a session key into PendingAdRegistry; -1 means the launching
			// intent set none, so there is nothing to show.
			int session = getIntent().getIntExtra(LOADED_AD, -1);
			
			logger.debug("loaded ad session " + session);

			if(session == -1)
			{
				logger.debug("session -1");
				finish();
			}
			else
			{
				final ExecutorWrapper eventing = ExecutorHolder.getInstance().getLargePool();
				
				// The overlay is built before the controller is fetched so the close button is
				// wired even if the ad turns out to be missing.
				ViewGroup enclosure = new OverlayBuilder(getApplicationContext(), eventing).buildView();
				enclosure.findViewById(ViewIds.CLOSE_BUTTON).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The close button can be tapped before adController is assigned, hence
						// the null check.
						if(adController != null)
						{
							try
							{
								adController.dispose();
							}
							catch (Throwable t)
							{
								logger.error("ERROR:", t);
							}
						}
						finish();
					}
				});
				
				// The entry is removed, not read, so each session can be shown by only one
				// activity; a recreated activity finds null and finishes.
				adController = PendingAdRegistry.removeAd(session);
				
				if(adController == null)
				{
					logger.debug("space was null");
					finish();
				}
				else
				{
					adEventsListener = PendingAdRegistry.removeListener(session);

					// The view must be attached before presentIfLoaded so the ad has an enclosure
					// to render into.
					setContentView(enclosure);
					adController.attachView(enclosure, this);
					
					AdEngineImpl.getInstance(new ContextHolder(getApplicationContext(), eventing)).presentIfLoaded(adController);
					
					AdResult result = adController.getAdData().getResult();
					
					// Only ads refreshed through ChartboostRefreshableAd turn on the Chartboost
					// lifecycle forwarding in the other callbacks.
					if (result instanceof LoadedAd && ((LoadedAd)result).getRefreshedAd() instanceof ChartboostRefreshableAd)
					{
						chartboostEnabled = true;
						try
						{
							Chartboost.onCreate(this);
						}
						catch (Exception e)
						{
							logger.error("ERROR", e);
						}
					}
					
				}
			}
		}
		catch(Throwable t)
		{
			logger.error("ERROR:", t);
			finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		logger.debug("onPause");
		// Posted to the main looper so the checks run after the current pause dispatch, when
		// setters such as setIronSource may already have been called.
		new SafeHandler(Looper.getMainLooper()).post(new Runnable()
		{
			
			@Override
			public void run()
			{
				logger.info("ironSource = " + ironSourceEnabled);
				try
				{
					IronSource.onPause(InterstitialActivity.this);
				}
				catch (Throwable t)
				{
					logger.error("ERROR:", t);
				}
				logger.debug("listener " + hyperMXListener + " " + ironSourceEnabled + " " + chartboostEnabled);
				// Close the ad unless a network that shows its own screen is handling it
				if (hyperMXListener == null && !ironSourceEnabled && !chartboostEnabled)
				{
					try
					{
						adController.dispose();
					}
					catch (Throwable t)
					{
						logger.error("ERROR:", t);
					}
					finish();
				}
	
				try
				{
					// Paired with setActivity(this) in onResume so AdColony never holds a paused
					// activity.
					AdColonyFactory.setActivity(null);
				}
				catch (Throwable t)
				{
					logger.error("ERROR:", t);
				}
			}
		});
		
		try
		{
			if (chartboostEnabled)
				Chartboost.onPause(this);
		}
		catch (Exception e)
		{
			logger.error("ERROR", e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		logger.debug("onResume");
		try
		{
			AdColonyFactory.setActivity(this);
		}
		catch (Throwable t)
		{
			logger.error("ERROR:", t);
		}
		
		try
		{
			if (chartboostEnabled)
				Chartboost.onResume(this);
		}
		catch (Exception e)
		{
			logger.error("ERROR", e);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			if (chartboostEnabled)
				Chartboost.onStart(this);
		}
		catch (Exception e)
		{
			logger.error("ERROR", e);
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		logger.debug("onDestroy");
		// Same ownership rule as onPause: the networks with their own screens dispose the ad
		// themselves.
		if (hyperMXListener == null && !ironSourceEnabled && !chartboostEnabled) {
			logger.debug("onDestroy2");
			try
			{
				adController.dispose();
			}
			catch (Throwable t)
			{
				logger.error("ERROR:", t);
			}
			
			finish();
		}
		
		try
		{
			if (chartboostEnabled)
			{
			}
		}
		catch (Exception e)
		{
			logger.error("ERROR", e);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		try
		{
			if (chartboostEnabled)
				Chartboost.onStop(this);
		}
		catch (Exception e)
		{
			logger.error("ERROR", e);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored unless the controller allows it, so the ad cannot be skipped early.
		if (adController != null && adController.canGoBack())
		{
			try
			{
				adController.dispose();
			}
			catch (Throwable t)
			{
				logger.error("ERROR:", t);
			}

			super.onBackPressed();
		}
		try
		{
			if (chartboostEnabled)
				Chartboost.onBackPressed();
		}
		catch (Exception e)
		{
			logger.error("ERROR", e);
		}
	}

	public void setHyperMXListener(HyperMXListener listener)
	{
		hyperMXListener = listener;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (hyperMXListener != null) 
		{
			// A HyperMX result ends the ad, so the controller is disposed and the activity closed.
			HyperMXListener.handleActivityResult(this, requestCode, resultCode, data, hyperMXListener);
			if(adController != null)
			{
				try
				{
					adController.dispose();
				}
				catch (Throwable t)
				{
					logger.error("ERROR:", t);
				}
				
				finish();
			}
		}
	}
	
	public void setIronSource(boolean status) {
		ironSourceEnabled = status;
	}
}
