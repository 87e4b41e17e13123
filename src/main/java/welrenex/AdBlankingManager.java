/*
 * Singleton that covers the screen with a black, touch-blocking view while an ad trigger decides
 * whether to show a postitial ad. init wires a TriggerListener, wrapped in a GuardedListener, into
 * an ActivityObserver and an ActivityWatcher. Their callbacks show the blanking, present the held
 * postitial, or hide the blanking. The activity hooks onPaused and reset forward to those helpers.
 * init must run first, since showing, hiding and forwarding do nothing before it.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.Display;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.welrenex.android.postitial.WelreNexPostitial;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class AdBlankingManager {

	private static final Logger log = LoggerFactory.getLogger(AdBlankingManager.class);

	/**
	 * Null until init. onPaused and reset check it, together with stateTracker, to tell whether
	 * init has run.
	 */
	private ActivityObserver pauseHandler;

	private ActivityWatcher stateTracker;

	private BlankingView blankingView;

	/**
	 * Weak so the manager does not keep the postitial alive. It is null when none is pending and
	 * is cleared after onShow presents it.
	 */
	private WeakReference<WelreNexPostitial> postitialRef = null;

	/**
	 * Tags from addTags, read by the ActivityWatcher through a copy. Both sides lock on the set
	 * itself.
	 */
	private final Set<String> tags = new HashSet<String>();

	private static final AdBlankingManager instance = new AdBlankingManager();

	public static AdBlankingManager getInstance() {
		return instance;
	}

	private boolean started;

	private GuardedListener triggerDispatcher;

	private MainThreadHandler uiHandler;

	/**
	 * Raised on each new show, so a delayed hide can tell whether it still belongs to the latest
	 * show.
	 */
	private int showCounter;

	private TriggerListener triggerListener;

	/**
	 * Returns this for chaining. A null context leaves the manager unstarted, so a later call can
	 * still run init.
	 */
	public AdBlankingManager init(Context context) {
		if (context == null) {
			return this;
		}

		// The flag is set under the lock so that concurrent callers build the views and helpers
		// only once; later calls return at once.
		synchronized (this) {
			if (started) {
				return this;
			}
			started = true;
		}

		ExecutorWrapper threadPool = new ExecutorWrapper(Executors.newSingleThreadExecutor());

		RelativeLayout blankingHost = new RelativeLayout(context);
		blankingHost.setBackgroundColor(Color.BLACK);
		blankingHost.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Full-screen black host that takes touches; the single-thread executor and the no-op
		// callback are handed to BlankingView.
		blankingView = new BlankingView(context, blankingHost, BlankingView.BlankingMode.TOUCHABLE_NOT_TRANSPARENT, true, threadPool, new Callback<Void, Void>() {
			@Override
			public Void apply(Void param) {
				return null;
			}
		});
		blankingView.setOffsetX(0);
		blankingView.setOffsetY(0);
		blankingView.setHeight(LayoutParams.MATCH_PARENT);
		blankingView.setWidth(LayoutParams.MATCH_PARENT);

		uiHandler = new MainThreadHandler(Looper.getMainLooper());

		triggerListener = new TriggerListener() {

			@Override
			public void onDetermining() {
				log.debug("archTrigger triggerDetermining");
				showBlanking();
			}

			@Override
			public void onShow() {
				log.debug("archTrigger triggerShow");
				// Copied to a local so a concurrent setPostitial cannot swap it between the check
				// and get. The reference is dropped only after a live postitial is presented.
				WeakReference<WelreNexPostitial> postitialRef = AdBlankingManager.this.postitialRef;
				if (postitialRef != null) {
					WelreNexPostitial welrenexPostitial = postitialRef.get();
					if (welrenexPostitial != null) {
						welrenexPostitial.present();
						AdBlankingManager.this.postitialRef = null;
					}
				}
			}

			@Override
			public void onNoShow() {
				log.debug("archTrigger triggerNoShow");
				hideBlanking();
			}

		};

		triggerDispatcher = new GuardedListener(triggerListener);

		pauseHandler = new ActivityObserver(context, triggerDispatcher);

		// Both helpers report through the same guarded dispatcher. The watcher gets tags from a
		// provider that returns a fresh copy, so it never iterates the live set while addTags
		// writes to it.
		stateTracker = new ActivityWatcher(context, new ConfigProvider() {
			public Set<String> copyTags() {
				Set<String> copy;
				synchronized (tags) {
					copy = new HashSet<String>(tags);
				}
				return copy;
			}
			
			@Override
			public Object get() {
				return copyTags();
			}
		}, triggerDispatcher);

		return this;
	}

	private void showBlanking() {
		if (!started) {
			return;
		}
		log.debug("archTrigger showBlanking");

		// If a postitial was set but has been collected or has not loaded, nothing is shown. With
		// none set, the blanking shows anyway.
		WeakReference<WelreNexPostitial> postitialRef = AdBlankingManager.this.postitialRef;
		if (postitialRef != null) {
			WelreNexPostitial welrenexPostitial = postitialRef.get();
			if (welrenexPostitial == null || !welrenexPostitial.isAdLoaded()) {
				return;
			}
		}

		if (!blankingView.isShowing()) {
			// Example: a show sets the counter to 1 and its hide is due 4500 ms later. If the view
			// was hidden earlier and another show made the counter 2, the first timer finds 2 and
			// leaves the new blanking up.
			showCounter++;
			final int counter = showCounter;

			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					blankingView.show();
					// Hide again after a while unless another blanking was started meanwhile
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (AdBlankingManager.this.showCounter == counter) {
								blankingView.hide();
							}
						}

					}, 4500);

				}
			};

			// Runs inline on the main thread and otherwise posts to it, because Android views must
			// be changed on the UI thread.
			if (Looper.getMainLooper() == Looper.myLooper()) {
				AdBlankingManager.log.debug("archTrigger blanking on main");
				runnable.run();
			} else {
				uiHandler.post(runnable);
			}
		}
	}

	private void hideBlanking() {
		if (!started) {
			return;
		}
		log.debug("archTrigger hideBlanking");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				blankingView.hide();
			}
		};

		if (Looper.getMainLooper() == Looper.myLooper()) {
			runnable.run();
		} else {
			uiHandler.post(runnable);
		}
	}

	/**
	 * A live earlier postitial is cancelled before it is replaced, so onShow can only present the
	 * latest one.
	 */
	public void setPostitial(WelreNexPostitial welrenexPostitial) {
		WeakReference<WelreNexPostitial> postitialRef = this.postitialRef;
		if (postitialRef != null) {
			WelreNexPostitial existing = postitialRef.get();
			if (existing != null) {
				existing.cancel();
			}
		}
		this.postitialRef = new WeakReference<WelreNexPostitial>(welrenexPostitial);
	}

	public void onAdShown() {
		if (!started) {
			return;
		}
		log.debug("archTrigger adShown");

		// Waits 700 ms before hiding. The runnable runs on the main looper, so hideBlanking then
		// hides inline.
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				hideBlanking();
			}
		}, 700);
	}

	@SuppressWarnings("deprecation")
	public void updateOrientation(Activity activity) {
		if (activity == null) {
			return;
		}

		if (blankingView == null) {
			return;
		}

		// Example: a 1080x1920 display is narrower than it is tall, so it counts as portrait;
		// equal sides give square.
		Display display = activity.getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else if (display.getWidth() < display.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		blankingView.setOrientation(orientation);
	}

	public void onPaused(Activity activity) {
		// The orientation is updated even before init, because updateOrientation makes its own
		// null check; the check below only guards the forwarding.
		updateOrientation(activity);
		log.debug("archTrigger pausedMethod");
		if (pauseHandler == null || stateTracker == null) {
			return;
		}

		pauseHandler.onActivityPaused();

		stateTracker.onPaused(activity);
	}

	public void addTags(String tags) {
		if (tags != null) {
			// Example: "a;b;a" adds a and b once each, since the set drops duplicates.
			String[] split = tags.split(";");
			synchronized (this.tags) {
				for (String tag : split) {
					this.tags.add(tag);
				}
			}
		}
	}

	public void reset(Activity activity) {
		log.debug("archTrigger reset");
		if (pauseHandler == null || stateTracker == null) {
			return;
		}
		triggerDispatcher.reset();

		stateTracker.reset(activity);
	}

}
