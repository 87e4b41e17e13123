package welrenex;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.concurrent.Executor;

/**
 * A view shown in a window of its own, laid over the screen through the WindowManager, so it can
 * cover the app, or the screen the user left the app for, without belonging to any Activity. The
 * window is a system overlay, so the app needs the SYSTEM_ALERT_WINDOW permission; when the window
 * cannot be added the view simply does not show and the show callback is given false.
 * <p>
 * Methods may be called from any thread: window work is done on the main thread (at once when
 * already there, otherwise posted), and the callbacks run on the executor given at construction.
 * The close callback runs when back is pressed in the window.
 */
public class BlankingView {

	private static final Logger log = LoggerFactory.getLogger(BlankingView.class);

	/**
	 * How the window treats touches and what lies below it.
	 */
	public enum BlankingMode {
		/** Takes every touch, so nothing below can be touched, and is drawn opaque. */
		TOUCHABLE_NOT_TRANSPARENT(true, false);

		final boolean touchable;
		final boolean transparent;

		BlankingMode(boolean touchable, boolean transparent) {
			this.touchable = touchable;
			this.transparent = transparent;
		}
	}

	private final WindowManager windowManager;
	private final FrameLayout frame;
	private final WindowManager.LayoutParams params;
	private final Executor executor;
	private final Callback2<Void, Void> onClose;
	private final Handler mainHandler;

	private volatile boolean showing;
	private boolean destroyed;
	private Callback2<Void, Void> onHidden;

	/**
	 * @param content the view to show; it fills the window
	 * @param focusable whether the window takes key input, so that back reaches it
	 * @param onClose run on the executor when back is pressed in the window
	 */
	@SuppressWarnings("deprecation")
	public BlankingView(Context context, ViewGroup content, BlankingMode mode, boolean focusable,
			Executor executor, Callback2<Void, Void> onClose) {
		this.executor = executor;
		this.onClose = onClose;
		this.mainHandler = new MainThreadHandler(Looper.getMainLooper());
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		frame = new FrameLayout(context) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				boolean handled = super.dispatchKeyEvent(event);
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						fireClose();
					}
					return true;
				}
				return handled;
			}
		};
		frame.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		params = new WindowManager.LayoutParams();
		params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		params.format = mode.transparent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (!mode.touchable) {
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
		if (!focusable) {
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
	}

	public void setOffsetX(final int x) {
		onMain(new Runnable() {
			@Override
			public void run() {
				params.x = x;
				relayout();
			}
		});
	}

	public void setOffsetY(final int y) {
		onMain(new Runnable() {
			@Override
			public void run() {
				params.y = y;
				relayout();
			}
		});
	}

	/** Same as {@link #setOffsetX(int)}. */
	public void setX(int x) {
		setOffsetX(x);
	}

	/** Same as {@link #setOffsetY(int)}. */
	public void setY(int y) {
		setOffsetY(y);
	}

	/** Width in pixels, or a ViewGroup.LayoutParams constant such as MATCH_PARENT. */
	public void setWidth(final int width) {
		onMain(new Runnable() {
			@Override
			public void run() {
				params.width = width;
				relayout();
			}
		});
	}

	/** Height in pixels, or a ViewGroup.LayoutParams constant such as MATCH_PARENT. */
	public void setHeight(final int height) {
		onMain(new Runnable() {
			@Override
			public void run() {
				params.height = height;
				relayout();
			}
		});
	}

	/**
	 * Keeps the window in the given orientation, a Configuration.ORIENTATION_* value; square or
	 * undefined leave the orientation free.
	 */
	public void setOrientation(final int orientation) {
		onMain(new Runnable() {
			@Override
			public void run() {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				}
				relayout();
			}
		});
	}

	public boolean isShowing() {
		return showing;
	}

	public void show() {
		show(null, null);
	}

	/**
	 * Shows the window. onShown is given whether the window could be shown; onHidden runs once
	 * when it is next hidden, dismissed or destroyed.
	 */
	public void show(final Callback2<Void, Boolean> onShown, final Callback2<Void, Void> onHidden) {
		onMain(new Runnable() {
			@Override
			public void run() {
				BlankingView.this.onHidden = onHidden;
				final boolean shown = attach();
				if (onShown != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							onShown.call(shown);
						}
					});
				}
			}
		});
	}

	/** Takes the window off the screen; it can be shown again. */
	public void hide() {
		onMain(new Runnable() {
			@Override
			public void run() {
				detach();
			}
		});
	}

	/** Same as {@link #hide()}. */
	public void dismiss() {
		hide();
	}

	/** Takes the window off the screen for good and lets go of the content. */
	public void destroy() {
		onMain(new Runnable() {
			@Override
			public void run() {
				detach();
				destroyed = true;
				frame.removeAllViews();
			}
		});
	}

	private boolean attach() {
		if (showing) {
			return true;
		}
		if (destroyed) {
			return false;
		}
		try {
			windowManager.addView(frame, params);
			showing = true;
		} catch (RuntimeException e) {
			log.error("ERROR: could not show overlay window", e);
		}
		return showing;
	}

	private void detach() {
		if (!showing) {
			return;
		}
		showing = false;
		try {
			windowManager.removeView(frame);
		} catch (RuntimeException e) {
			log.error("ERROR: could not remove overlay window", e);
		}
		final Callback2<Void, Void> hidden = onHidden;
		onHidden = null;
		if (hidden != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					hidden.call(null);
				}
			});
		}
	}

	private void relayout() {
		if (showing) {
			windowManager.updateViewLayout(frame, params);
		}
	}

	private void fireClose() {
		if (onClose != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					onClose.call(null);
				}
			});
		}
	}

	private void onMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			mainHandler.post(task);
		}
	}
}
