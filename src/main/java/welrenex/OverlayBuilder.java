/*
 * Builds a full-screen black overlay: a RelativeLayout holding a vertical content layout and, in
 * its top-right corner, an image close button whose picture is loaded off the main thread. The
 * constructor wraps the executor service in a SerialExecutor for that image task. buildView
 * creates the image loader and the main-looper handler that loadCloseButtonImage later reads. The
 * loaded drawable is handed back to the main thread before it is set on the button.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class OverlayBuilder {
	
	private static final Logger logger = LoggerFactory.getLogger(OverlayBuilder.class);
	
	private final Context context;
	private final ExecutorService executorService;
	public final Executor executor;
	private final boolean showCloseButton;
	private int closeButtonSize = 70;
	private DemoImageLoader imageLoader;
	private SafeHandler mainHandler;
	private ImageButton closeButton;
	
	/**
	 * The service is kept both raw, for the image loader's ExecutorWrapper, and inside a
	 * SerialExecutor, which runs the close-image task; showCloseButton is fixed to true here, so
	 * buildView always adds the button.
	 */
	public OverlayBuilder(final Context context, final ExecutorService executorService) {
		executor = new SerialExecutor(executorService);
		this.context = context;
		showCloseButton = true;
		this.executorService = executorService;
	}
	
	public ViewGroup buildView() {
		imageLoader = new DemoImageLoader(new ContextHolder(context.getApplicationContext(),
				new ExecutorWrapper(executorService)));
		mainHandler = new SafeHandler(Looper.getMainLooper());
		final RelativeLayout root = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(layoutParams);
		root.setBackgroundColor(Color.BLACK);
		root.setId(ViewIds.rootLayout);
    	// The root takes no clicks or focus, while the content layout added below does.
    	root.setClickable(false);
    	root.setFocusable(false);
    	root.setFocusableInTouchMode(false);
    	final LinearLayout mainLayout = new LinearLayout(context);
    	final RelativeLayout.LayoutParams mainParams = new
    			RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    			LinearLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setId(ViewIds.contentLayout);
        mainParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainLayout.setClickable(true);
        mainLayout.setFocusable(true);
        mainLayout.setFocusableInTouchMode(true);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(mainLayout, mainParams);
    	if (showCloseButton) {
    		closeButton = new ImageButton(context);
    		closeButton.setId(ViewIds.closeButton);
     		// The button is square, both sides being closeButtonSize (70) passed through
     		// DisplayUtils.toPixels, and is pinned to the parent's top-right corner.
     		final RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
            		DisplayUtils.toPixels(context.getResources(),
            				closeButtonSize),
            		DisplayUtils.toPixels(context.getResources(),
            				closeButtonSize));
        	closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        	closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        	closeButton.setBackgroundColor(Color.TRANSPARENT);
        	closeButton.setFocusable(false);
        	closeButton.setFocusableInTouchMode(false);
        	// Padding only on the left and bottom shrinks the drawing area toward the top-right,
        	// so with FIT_XY the image fills that corner of the button.
        	closeButton.setPadding(DisplayUtils.toPixels(context.getResources(), 15), 0, 0, DisplayUtils.toPixels(context.getResources(), 15));
        	closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        	loadCloseButtonImage();
        	root.addView(closeButton, closeParams);
	    }
		return root;
	}
	
    /**
     * Public, but it needs imageLoader, mainHandler and closeButton to be set already; buildView
     * calls it only after creating all three.
     */
    public void loadCloseButtonImage() {
    	executor.execute(new Runnable() {
    		@Override
    		public void run() {
    			DrawableHolder drawable = null;
    			try {
    				drawable = (DrawableHolder) imageLoader.closeImage.getImage();
    				// A separate final copy is needed because drawable is reassigned after its
    				// null start, so the inner Runnable cannot capture it directly.
    				final DrawableHolder fdrawable = drawable;
    				// The view is changed only on the main thread, so the drawable is set through
    				// the handler built on the main looper.
    				mainHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						closeButton.setImageDrawable(fdrawable.getDrawable());
    					}
    				});
    			} catch (AdException e) {
    				// On failure the error is only logged and the button stays without an image.
    				logger.error("<EmptyOverlayInflator><1>, couldn't load close", e);
    			}
    		}
    	});
    }
}
