/*
 * A RelativeLayout that requests banner ads through the shared ad engine, keeps a list of pending
 * requests, presents the first one whose loader reports loaded, and can move the shown ad into a
 * full-screen container over the activity. loadAd sets the refresh interval and queue size,
 * cancels earlier requests and calls fillQueue. Each request's callbacks then drive presentation
 * (onLoaded, onPresent) and pass events to the caller's listener on a callback pool.
 * presentWithRefresh paces presentation by refreshInterval seconds, using at most one pending
 * timer task that calls it again. Expansion is driven by properties the presented ad sets plus
 * touch-up events, and needs onAttached to supply an Activity; onDetached tears this down.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.welrenex.engine.AdEngineImpl;
import com.welrenex.engine.loader.LoadedAd;

import welrenex.AdClientCallbacks;
import welrenex.AdInstance;
import welrenex.AdEventsForwarder;
import welrenex.AdException;
import welrenex.AdLoader3;
import welrenex.AdResult;
import welrenex.AdResultHolder;
import welrenex.AdSlot2;
import welrenex.ContextHolder;
import welrenex.ExecutorFactory;
import welrenex.ExecutorHolder;
import welrenex.LoadedAd2;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.PlacementType;
import welrenex.PropertyListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class WelreNexBannerView extends RelativeLayout
{
	
	private static final Logger log = LoggerFactory.getLogger(WelreNexBannerView.class);
	
	/**
	 * Pool used for engine work and for presenting, and the backing executor of timerExecutor.
	 */
	private final ExecutorService workExecutor = ExecutorHolder.getInstance().getLargePool();
	
	/**
	 * Pool that runs listener callbacks (loaded, clicked, dismissed, replaced) off the calling
	 * thread.
	 */
	private final ExecutorService callbackExecutor = ExecutorHolder.getInstance().getSmallPool();
	
	/**
	 * Read at call time by each request's getGdpr, so setGDPRApplies affects any request asked
	 * afterwards.
	 */
	private AdSlot2<GDPR> gdprApplies;
	
	private AdSlot2<GDPRConsent> gdprConsent;
	
	/**
	 * View of the ad presented last; expandAd moves it from this layout into expandContainer.
	 */
	private View adView;
	
	/**
	 * True while the ad sits in expandContainer; blocks re-expansion and timed presentation.
	 */
	private boolean expanded;
	
	/**
	 * When true, onLoaded and collapseAd present automatically and the refresh timer keeps
	 * re-presenting; otherwise showIfLoaded is the way to present.
	 */
	private boolean autoRender = true;
	
	private AdEventsListener eventsListener;
	
	/**
	 * Refresh period in seconds; 0 stops timer rescheduling and no-fill retries. loadAd seeds it
	 * from adSlot when it is 0.
	 */
	private int refreshInterval;
	
	/**
	 * Needed by expandAd to add the full-screen container; set by onAttached, cleared by
	 * onDetached.
	 */
	private Activity activity;
	
	/**
	 * Ad that set CLICK_TO_EXPAND; the next touch-up expands it without waiting for an earlier
	 * touch.
	 */
	private LoadedAd2 expandedAd;
	
	/**
	 * Ad that set CLICK_TO_ALLOW_EXPAND; it expands only once a touch-up has been seen.
	 */
	private LoadedAd2 allowExpandAd;
	
	private ViewGroup expandContainer;
	
	/**
	 * Weak copy of the listener, so backPressed can reload with it; get() may return null by then.
	 */
	private WeakReference<AdEventsListener> listenerRef;
	
	/**
	 * Ad presented last; it gets onClosed from collapseAd and onReplaced when the next ad is
	 * presented.
	 */
	private LoadedAd2 currentAd;
	
	private boolean timingsEnabled;
	
	private int adSlot;
	
	private String adUnitId;
	
	/**
	 * Requests sent to the engine that have not yet been presented, failed or cancelled. Every
	 * access locks on the list itself.
	 */
	private final List<AdClientCallbacks> requestQueue = new ArrayList<AdClientCallbacks>();
	
	private ContextHolder engine;
	
	private AdClientCallbacks currentRequest;
	
	/**
	 * Target number of outstanding requests; 0 means one request per fill and no top-up on
	 * present. Ad properties can change it through BANNER_QUEUE_SIZE.
	 */
	private int queueSize = 0;
	
	private Executor timerExecutor;
	
	/**
	 * True while a timer task is sleeping; compareAndSet ensures at most one refresh timer is
	 * pending at a time.
	 */
	private final AtomicBoolean refreshTimerPending = new AtomicBoolean(false);
	
	/**
	 * Time of the last presentation in ms; 0 means nothing presented since construction or
	 * onDetached, which presentWithRefresh treats as present now.
	 */
	private long lastShownTime = 0;
	
	/**
	 * Placement and params of the latest fill, reused by presentQueued to refill when nothing is
	 * ready.
	 */
	private String lastPlacement;
	
	private Map<String, String> lastParams;
	
	public void setAutoRender(boolean autoRender)
	{
		this.autoRender = autoRender;
	}
	
	public void setQueueSize(int queueSize)
	{
		this.queueSize = queueSize;
	}
	
	/**
	 * On a finger lift, posts to the UI handler to record the touch-up and try a forced expansion;
	 * the event is still passed to super, so the ad view gets it. A failure here is logged and
	 * never stops dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		try
		{
			if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				engine.getUiHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// Never reset, so after the first touch-up an ad setting
						// ALLOW_EXPAND_ON_INTERACTION can expand at once.
						touchReleased = true;
						
						try
						{
							expandAd(true);
						}
						catch (final Throwable e)
						{
							log.error("ERROR:", e);
						}
					}
				});
			}
			
			log.debug("banner dispatch touch event " + ev.getAction());
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	private boolean touchReleased;
	
	/**
	 * Each constructor binds the context to the shared engine, builds timerExecutor over
	 * workExecutor, and defaults GDPR to not applying with consent given; setGDPRApplies overrides
	 * these. Errors are logged, leaving later fields unset.
	 */
	public WelreNexBannerView(final Context context)
	{
		super(context);
		
		try
		{
			engine = new ContextHolder(context, workExecutor);
			
			AdEngineImpl.getInstance(engine);
			
			timerExecutor = ExecutorFactory.create(workExecutor, workExecutor, 1);
			
			gdprApplies = new AdResultHolder<GDPR>();
			gdprConsent = new AdResultHolder<GDPRConsent>();
			
			try
			{
				gdprApplies.set(GDPR.DOES_NOT_APPLY);
				gdprConsent.set(GDPRConsent.CONSENTED);
			}
			catch (final AdException e)
			{
				log.error("ERROR", e);
			}
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
	}
	
	/**
	 * Same setup as the single-argument constructor, used when the view is inflated from XML.
	 */
	public WelreNexBannerView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		try
		{
			engine = new ContextHolder(context, workExecutor);
			
			AdEngineImpl.getInstance(engine);
			timerExecutor = ExecutorFactory.create(workExecutor, workExecutor, 1);
			
			gdprApplies = new AdResultHolder<GDPR>();
			gdprConsent = new AdResultHolder<GDPRConsent>();
			
			try
			{
				gdprApplies.set(GDPR.DOES_NOT_APPLY);
				gdprConsent.set(GDPRConsent.CONSENTED);
			}
			catch (final AdException e)
			{
				log.error("ERROR", e);
			}
		}
		catch (Exception e)
		{
			log.error("ERROR", e);
		}
	}
	
	/**
	 * Same setup, with a default style attribute.
	 */
	public WelreNexBannerView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		try
		{
			engine = new ContextHolder(context, workExecutor);
			
			AdEngineImpl.getInstance(engine);
			
			timerExecutor = ExecutorFactory.create(workExecutor, workExecutor, 1);
			
			gdprApplies = new AdResultHolder<GDPR>();
			gdprConsent = new AdResultHolder<GDPRConsent>();
			
			try
			{
				gdprApplies.set(GDPR.DOES_NOT_APPLY);
				gdprConsent.set(GDPRConsent.CONSENTED);
			}
			catch (final AdException e)
			{
				log.error("ERROR", e);
			}
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
	}
	
	/**
	 * Must be called before expansion can work, since expandAd returns early without an Activity;
	 * it also hands the activity to the interstitial class.
	 */
	public void onAttached(final Activity newActivty)
	{
		try
		{
			WelreNexInterstitialAd.attach(newActivty);
			this.activity = newActivty;
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
	}
	
	/**
	 * Undoes everything tied to the activity: tells the listener the ad is dismissed, empties the
	 * layout, zeroes refresh, cancels queued requests, collapses, and removes the expand container
	 * from its parent.
	 */
	public void onDetached()
	{
		try
		{
			if (eventsListener != null)
			{
				eventsListener.adDismissed();
			}
			
			removeAllViews();
			
			WelreNexInterstitialAd.detach();
			
			// With refreshInterval 0, a timer already sleeping wakes to an empty queue and
			// schedules no further run.
			setRefreshProperty(0);
			
			cancelQueuedRequests();
			
			collapseAd();
			
			if (expandContainer != null)
			{
				final ViewParent containerParent = expandContainer.getParent();
				
				if (containerParent != null)
				{
					((ViewGroup) containerParent).removeView(expandContainer);
				}
				
				expandContainer = null;
			}
			
			activity = null;
			
			expandedAd = null;
			
			lastShownTime = 0;
			
			// A pending timer run then finds no placement to refill the emptied queue with.
			lastPlacement = null;
		}
		catch (final Throwable e)
		{
			log.error("ERROR:", e);
		}
	}
	
	/**
	 * Moves the current ad view into a full-screen black container over the activity content. With
	 * force (touch-up), an ad that set CLICK_TO_EXPAND expands; otherwise an ad that set
	 * CLICK_TO_ALLOW_EXPAND expands once a touch-up has been seen. Does nothing if already
	 * expanded or if there is no view or activity.
	 */
	private void expandAd(final boolean force)
	{
		try
		{
			if (!expanded && ((force && expandedAd != null) || (allowExpandAd != null && touchReleased)))
			{
				// The forced case prefers expandedAd; e.g. force true with only allowExpandAd set
				// and touchReleased true falls back to allowExpandAd.
				final LoadedAd2 expanding = (force && expandedAd != null) ? expandedAd : allowExpandAd;
				
				final View cAd = adView;
				
				if (cAd == null)
				{
					return;
				}
				
				if (activity == null)
				{
					return;
				}
				
				// Set before the views move, so a second call returns at the first check.
				expanded = true;
				
				// A view can have only one parent, so it is detached from the banner before being
				// added to the container.
				removeView(cAd);
				
				final RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
				cAd.setLayoutParams(fillParams);
				
				if (expandContainer == null)
				{
					expandContainer = new RelativeLayout(getContext());
					
					final RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					
					expandContainer.setBackgroundColor(Color.BLACK);
					activity.addContentView(expandContainer, containerParams);
				}
				else
				{
					// Removing and re-adding the existing container puts it last in its parent, so
					// it draws on top of views added since.
					final ViewParent vp = expandContainer.getParent();
					
					if (vp != null)
					{
						((ViewGroup) vp).removeView(expandContainer);
						((ViewGroup) vp).addView(expandContainer);
					}
				}
				
				expandContainer.setVisibility(VISIBLE);
				expandContainer.addView(cAd, fillParams);
				
				// The property listener registered in onPresent turns AD_CLICKED true into
				// adClicked for the caller.
				expanding.getListener().onExpanded();
				
				expanding.getPropertyStates().setProperty("AD_CLICKED", "true");
			}
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
	}
	
	/**
	 * Returns true only when leaving the expanded state. It then empties and hides the container
	 * and, with autoRender, presents the next queued ad, because the expanded view is not put back
	 * into the banner. In both states the current ad's tracker gets onClosed on the UI thread; a
	 * failure returns false.
	 */
	private boolean collapseAd()
	{
		try
		{
			if (expanded)
			{
				expanded = false;
				
				// Captured in a final local so the posted task reports this ad, not one presented
				// later.
				final LoadedAd2 previous = currentAd;
				
				if (previous != null)
				{
					engine.getUiHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							previous.getLoadedParams().getTracker().onClosed(PlacementType.BANNER);
						}
					});
				}
				
				if (activity != null && expandContainer != null)
				{
					expandContainer.removeAllViews();
					expandContainer.setVisibility(GONE);
				}
				
				if (autoRender)
				{
					presentWithRefresh();
				}
				
				return true;
			}
			
			final LoadedAd2 current = currentAd;
			
			if (current != null)
			{
				engine.getUiHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						current.getLoadedParams().getTracker().onClosed(PlacementType.BANNER);
					}
				});
			}
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
		
		return false;
	}
	
	/**
	 * Loads with no listener and empty params.
	 */
	public void loadAd(final String adUnitId, final int adSlot)
	{
		try
		{
			loadAd(adUnitId, adSlot, null);
		}
		catch (final Throwable e)
		{
			log.error("ERROR:", e);
		}
	}
	
	/**
	 * Loads with empty params.
	 */
	public synchronized void loadAd(final String adUnitId, final int adSlot, final AdEventsListener eventsListener)
	{
		try
		{
			loadAd(adUnitId, adSlot, eventsListener, new HashMap<String, String>());
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
	}
	
	/**
	 * Copies and clears the list under the lock, then asks the engine to cancel each request
	 * outside it, so no engine call runs while requestQueue is held.
	 */
	private void cancelQueuedRequests()
	{
		List<AdClientCallbacks> requestQueueCopy;
		
		synchronized (requestQueue)
		{
			requestQueueCopy = new ArrayList<AdClientCallbacks>(requestQueue);
			requestQueue.clear();
		}
		
		for (final AdClientCallbacks next : requestQueueCopy)
		{
			AdEngineImpl.getInstance(engine).cancel(next);
		}
	}
	
	/**
	 * Restarts loading: collapses any expansion, stores the arguments for backPressed, derives
	 * refresh and queue size, cancels pending requests and sends new ones.
	 */
	public synchronized void loadAd(final String adUnitId, final int adSlot, final AdEventsListener eventsListener, final Map<String, String> params)
	{
		try
		{
			collapseAd();
			
			this.eventsListener = eventsListener;
			this.adUnitId = adUnitId;
			this.adSlot = adSlot;
			listenerRef = new WeakReference<AdEventsListener>(eventsListener);
			
			// adSlot doubles as the refresh period when none is set; e.g. adSlot 30 with
			// refreshInterval 0 gives a 30 s refresh and queueSize 1 below, while adSlot 0 leaves
			// refresh off and queueSize 0.
			if (refreshInterval == 0)
			{
				setRefreshProperty(adSlot);
			}
			
			if (refreshInterval > 0 && queueSize == 0)
			{
				queueSize = 1;
			}
			else if (refreshInterval == 0)
			{
				queueSize = 0;
			}
			
			// Cleared so a touch-up can't force-expand an ad from an earlier load.
			expandedAd = null;
			
			cancelQueuedRequests();
			
			fillQueue(eventsListener, adUnitId, params);
		}
		catch (final Throwable e)
		{
			log.error("ERROR:", e);
		}
	}
	
	public void enableTimingsAnalysis()
	{
		this.timingsEnabled = true;
	}
	
	/**
	 * Sends enough new requests to bring the queue up to queueSize, or exactly one when queueSize
	 * is 0; e.g. queueSize 3 with 1 queued sends 2, and a queue already at or over the target
	 * sends none. Each request is an anonymous AdClientCallbacks whose callbacks present, pass on
	 * events and refill.
	 */
	private void fillQueue(final AdEventsListener eventsListener, final String adUnitId, final Map<String, String> params)
	{
		lastPlacement = adUnitId;
		lastParams = params;
		
		final int size;
		
		synchronized (requestQueue)
		{
			size = requestQueue.size();
		}
		
		final int limit;
		
		if (queueSize == 0)
		{
			limit = 1;
		}
		else
		{
			limit = queueSize - size;
		}
		
		for (int i = 0; i < limit; ++i)
		{
			// The forwarder gets the holder before the request exists; the holder is filled at the
			// set call below.
			final AdResultHolder<AdInstance> resultHolder = new AdResultHolder<AdInstance>();
			
			final AdEventsForwarder forwarder = new AdEventsForwarder(eventsListener, resultHolder);
			
			final AdClientCallbacks ad = new AdClientCallbacks()
			{
				// Called with the ad to present: tops the queue back up, makes it the current ad,
				// wires its property changes, reports dismissed and impression, and swaps its view
				// into the layout on the UI thread.
				@Override
				public void onPresent(final LoadedAd loadedAd)
				{
					log.debug("Presenting banner ad");
					
					// Keeps queueSize requests outstanding now that this one has left the queue.
					if (queueSize > 0)
					{
						fillQueue(eventsListener, adUnitId, params);
					}
					
					final LoadedAd2 refreshedAd = loadedAd.getRefreshedAd();
					
					if (currentAd != null)
					{
						final LoadedAd2 previous = currentAd;
						
						callbackExecutor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								previous.getListener().onReplaced();
							}
						});
					}
					
					currentAd = refreshedAd;
					
					engine.getUiHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							refreshedAd.getLoadedParams().getTracker().onPresenting(getPlacementType());
						}
					});
					
					final View refrAdView = (View) refreshedAd.adView().getValue();
					
					adView = refrAdView;
					
					log.debug("adding presented 3");
					
					// Maps ad property names to view behavior: expansion flags, dismiss and click
					// forwarding, and runtime changes to refresh seconds and queue size.
					// Unparsable numbers are logged and the old value is kept.
					refreshedAd.getPropertyStates().addListener(new PropertyListener()
					{
						@Override
						public void onPropertyChanged(final String name, final String newvalue, final String oldvalue)
						{
							try
							{
								if ("CLICK_TO_EXPAND".equals(name) && "true".equals(newvalue))
								{
									expandedAd = refreshedAd;
								}
								else if ("CLICK_TO_ALLOW_EXPAND".equals(name) && "true".equals(newvalue))
								{
									allowExpandAd = refreshedAd;
								}
								else if ("ALLOW_EXPAND_ON_INTERACTION".equals(name) && "true".equals(newvalue))
								{
									// Expands at once only if allowExpandAd is set and a touch-up
									// was already seen.
									expandAd(false);
								}
								else if ("ON_DISMISSED".equals(name) && "true".equals(newvalue))
								{
									callbackExecutor.execute(new Runnable()
									{
										@Override
										public void run()
										{
											forwarder.adDismissed();
										}
									});
								}
								else if ("BANNER_REFRESH".equals(name))
								{
									try
									{
										final int interval = Integer.parseInt(newvalue);
										
										// Takes effect at the next presentWithRefresh or no-fill;
										// a timer already sleeping keeps the duration it started
										// with.
										setRefreshProperty(interval);
									}
									catch (final Throwable e)
									{
										log.error("ERROR", e);
									}
								}
								else if ("AD_CLICKED".equals(name) && "true".equals(newvalue))
								{
									log.debug("AD_CLICKED event ");
									
									callbackExecutor.execute(new Runnable()
									{
										@Override
										public void run()
										{
											forwarder.adClicked();
										}
									});
								}
								else if ("BANNER_QUEUE_SIZE".equals(name))
								{
									try
									{
										// Read by the next fillQueue; queued requests are not
										// cancelled when it shrinks.
										queueSize = Integer.parseInt(newvalue);
									}
									catch (final Throwable e)
									{
										log.error("ERROR", e);
									}
								}
							}
							catch (final Throwable e)
							{
								log.error("ERROR:", e);
							}
						}
					});
					
					log.debug("adding presented 2");
					
					callbackExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							if (forwarder != null)
							{
								forwarder.adDismissed();
							}
						}
					});
					
					callbackExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							if (forwarder != null)
							{
								forwarder.adImpression();
							}
						}
					});
					
					// View changes run on the UI thread; removeAllViews first leaves only this ad
					// in the layout.
					engine.getUiHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								removeAllViews();
								
								final android.view.ViewGroup.LayoutParams vg = new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
								
								log.debug("adding presented");
								
								addView(refrAdView, vg);
								
								// The tracker is told presented only after the view has been
								// added.
								loadedAd.getRefreshedAd().getLoadedParams().getTracker().onPresented(getPlacementType());
							}
							catch (final Throwable e)
							{
								log.error("ERROR:", e);
							}
						}
					});
				}
				
				// With autoRender, a finished load is what triggers presentation; otherwise the
				// app calls showIfLoaded.
				@Override
				public void onLoaded()
				{
					log.debug("ad loaded banner");
					
					if (autoRender)
					{
						presentWithRefresh();
					}
					
					callbackExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							if (forwarder != null)
							{
								forwarder.adLoaded();
							}
						}
					});
				}
				
				@Override
				public String getPlacementId()
				{
					return adUnitId;
				}
				
				@Override
				public PlacementType getPlacementType()
				{
					return PlacementType.BANNER;
				}
				
				// A failed request leaves the queue and is not retried here; only no-fill
				// schedules a retry.
				@Override
				public void onLoadFailed(final AdResult result)
				{
					synchronized (requestQueue)
					{
						requestQueue.remove(this);
					}
					
					callbackExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							if (forwarder != null)
							{
								forwarder.adFailedToLoad();
							}
						}
					});
				}
				
				public AdLoader3 loader;
				
				@Override
				public void setLoader(final AdLoader3 loader)
				{
					this.loader = loader;
				}
				
				@Override
				public AdLoader3 getLoader()
				{
					return loader;
				}
				
				// Retries after one refresh period when refresh is on; e.g. refreshInterval 30
				// posts a fillQueue 30000 ms later on the UI handler.
				@Override
				public void onNoFill()
				{
					synchronized (requestQueue)
					{
						requestQueue.remove(this);
					}
					
					if (refreshInterval > 0)
					{
						engine.getUiHandler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								fillQueue(eventsListener, adUnitId, params);
							}
						}, refreshInterval * 1000);
					}
					
					if (forwarder != null)
					{
						callbackExecutor.execute(new Runnable()
						{
							@Override
							public void run()
							{
								forwarder.adFailedToLoad();
							}
						});
					}
				}
				
				@Override
				public GDPR getGdpr()
				{
					// On a holder error this falls back to GDPR not applying, while getGdprConsent
					// falls back to no consent.
					try
					{
						return gdprApplies.get();
					}
					catch (final AdException e)
					{
						log.error("ERROR", e);
						
						return GDPR.DOES_NOT_APPLY;
					}
				}
				
				@Override
				public GDPRConsent getGdprConsent()
				{
					try
					{
						return gdprConsent.get();
					}
					catch (final AdException e)
					{
						log.error("ERROR", e);
						
						return GDPRConsent.DOES_NOT_CONSENT;
					}
				}
				
				@Override
				public Map<String, String> getParams()
				{
					// Each call returns a new copy, so changes to it don't reach the map shared by
					// all requests of this fill.
					return new HashMap<String, String>(params);
				}
			};
			
			// Set before the request reaches the engine, so any callback finds the holder filled.
			resultHolder.set(ad);
			
			AdEngineImpl.getInstance(engine).loadAd(ad);
			
			// Added after loadAd; the failure and no-fill callbacks remove under this same lock.
			synchronized (requestQueue)
			{
				requestQueue.add(ad);
			}
		}
	}
	
	/**
	 * Both values are read by each request's getGdpr and getGdprConsent at call time, not copied
	 * when the request is made.
	 */
	public void setGDPRApplies(final GDPR gdpr, final GDPRConsent consent)
	{
		try
		{
			gdprApplies.set(gdpr);
			gdprConsent.set(consent);
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
	}
	
	/**
	 * Snapshot taken under the lock, so callers can iterate it while callbacks change the live
	 * list.
	 */
	private List<AdClientCallbacks> getQueue()
	{
		final List<AdClientCallbacks> requestQueueHopefullyLatest;
		
		synchronized (requestQueue)
		{
			requestQueueHopefullyLatest = new ArrayList<AdClientCallbacks>(requestQueue);
		}
		
		return requestQueueHopefullyLatest;
	}
	
	/**
	 * Presents the first queued request whose loader reports loaded; each request before it in the
	 * snapshot is dropped from the list without a cancel call. E.g. queue [A loading, B loaded, C]
	 * drops A, presents B and leaves C. The chosen request leaves the queue, lastShownTime is
	 * stamped, and the engine presents it on workExecutor.
	 */
	private void presentQueued()
	{
		log.debug("showing banner");
		
		final List<AdClientCallbacks> queueCopy = getQueue();
		
		AdClientCallbacks nextReady = null;
		
		for (final AdClientCallbacks candidate : queueCopy)
		{
			if (candidate.getLoader() != null && candidate.getLoader().isLoaded())
			{
				nextReady = candidate;
				
				break;
			}
			
			removeFromQueue(candidate);
		}
		
		// With queueSize 0 and nothing ready, it returns below without presenting.
		if (nextReady == null && queueSize > 0)
		{
			// nothing ready: request more ads with the last placement
			if (lastPlacement != null)
			{
				fillQueue(eventsListener, lastPlacement, lastParams);
			}
			
			return;
		}
		
		if (nextReady == null)
		{
			return;
		}
		
		removeFromQueue(nextReady);
		
		// Stamped when the ad is chosen, so refresh pacing counts from here rather than from
		// onPresent.
		lastShownTime = System.currentTimeMillis();
		
		final AdClientCallbacks toPresent = nextReady;
		
		currentRequest = nextReady;
		
		workExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				AdEngineImpl.getInstance(engine).presentIfLoaded(toPresent);
			}
		});
	}
	
	/**
	 * Manual trigger for the same paced presentation autoRender uses; nothing is shown if no
	 * queued ad is loaded.
	 */
	public void showIfLoaded()
	{
		presentWithRefresh();
	}
	
	/**
	 * Paces presentation by refreshInterval: presents at once if nothing was shown yet or the
	 * period has passed; otherwise it only schedules a timer for the remainder. The timer sleeps
	 * on timerExecutor, clears refreshTimerPending and calls this method again, so one chain of
	 * timers keeps the banner refreshing while autoRender stays on.
	 */
	private void presentWithRefresh()
	{
		final long elapsed = System.currentTimeMillis() - lastShownTime;
		
		if (lastShownTime == 0)
		{
			// While expanded, neither this branch nor the overdue one schedules a timer;
			// collapseAd calls back here with autoRender.
			if (expanded)
			{
				return;
			}
			
			presentQueued();
			
			if (refreshInterval > 0 && autoRender && refreshTimerPending.compareAndSet(false, true))
			{
				timerExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(refreshInterval * 1000);
						}
						catch (final InterruptedException e)
						{
							// An interrupted sleep ends the chain but frees the flag for a later
							// call.
							refreshTimerPending.set(false);
							return;
						}
						
						// Cleared before calling back so that call can claim the flag for the next
						// timer.
						refreshTimerPending.set(false);
						
						if (autoRender)
						{
							presentWithRefresh();
						}
					}
				});
			}
		}
		else if (refreshInterval > 0 && elapsed > refreshInterval * 1000)
		{
			if (expanded)
			{
				return;
			}
			
			// Overdue case: e.g. interval 30 and 45000 ms since the last show presents now and
			// schedules a full 30 s timer.
			presentQueued();
			
			if (autoRender && refreshTimerPending.compareAndSet(false, true))
			{
				timerExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(refreshInterval * 1000);
						}
						catch (final InterruptedException e)
						{
							refreshTimerPending.set(false);
							return;
						}
						
						refreshTimerPending.set(false);
						
						if (autoRender)
						{
							presentWithRefresh();
						}
					}
				});
			}
		}
		else if ((refreshInterval > 0 && autoRender) && refreshTimerPending.compareAndSet(false, true))
		{
			// Not yet due, so it sleeps only the remainder; e.g. interval 30 with 12000 ms elapsed
			// sleeps 18000 ms, and exactly 30000 ms elapsed lands here with a zero sleep.
			timerExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(refreshInterval * 1000 - elapsed);
					}
					catch (final InterruptedException e)
					{
						refreshTimerPending.set(false);
						return;
					}
					
					refreshTimerPending.set(false);
					
					if (autoRender)
					{
						presentWithRefresh();
					}
				}
			});
		}
	}
	
	/**
	 * Only drops the request from the list; the engine is not told.
	 */
	private void removeFromQueue(final AdClientCallbacks ad)
	{
		synchronized (requestQueue)
		{
			requestQueue.remove(ad);
		}
	}
	
	/**
	 * Collapses an expanded ad and returns whether it did. After a collapse, if loadAd ran before,
	 * it loads again with the stored unit and slot and the weakly held listener, which may be null
	 * by then.
	 */
	public boolean backPressed()
	{
		try
		{
			final boolean collapsed = collapseAd();
			
			if (collapsed && adUnitId != null)
			{
				// reload after leaving the expanded state
				
				loadAd(adUnitId, adSlot, listenerRef.get());
			}
			
			return collapsed;
		}
		catch (final Exception e)
		{
			log.error("ERROR", e);
		}
		
		return false;
	}
	
	/**
	 * Seconds between presentations; 0 turns off rescheduling and no-fill retries. Only the field
	 * changes; loadAd recomputes queueSize from it.
	 */
	public void setRefreshProperty(final int refreshTimeSeconds)
	{
		this.refreshInterval = refreshTimeSeconds;
	}
	
}
