/*
 * Places one child view, centred, at the largest size that keeps the item's width-to-height ratio
 * inside this layout, then reports through a callback. The work happens in onSizeChanged the first
 * time the child has no parent: the layout's new size and the given item size go through fitRect,
 * the result becomes the child's layout params, and sizeCallback is called with null.
 */
package welrenex;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

public class AspectFitLayout extends RelativeLayout{
	
	private static final Logger log = LoggerFactory.getLogger(AspectFitLayout.class);

	private final View child;
	private final int width;
	private final int height;
	private final Callback2<Void, Void> sizeCallback;

	public AspectFitLayout(Context context, int width, int height, View child, Callback2<Void, Void> sizeCallback) {
		super(context);
		this.sizeCallback = sizeCallback;
		this.width = width;
		this.height = height;
		this.child = child;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Once the child has been added it has a parent, so later size changes return here and the
		// child keeps its first fitted size.
		if (child.getParent() != null) {
			return;
		}
		log.info("size changed " + w + " " + h);
		log.info("item size " + width + " " + height);
		Rect self = new Rect();
		self.set(0, 0, w, h);
		Rect imageRect = new Rect();
		imageRect.set(0, 0, width, height);
		Rect fitted = fitRect(imageRect, self);
		log.info("filled " + fitted.width() + " " + fitted.height());
		LayoutParams layout = new RelativeLayout.LayoutParams(
				fitted.width(), fitted.height());
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(child, layout);
		sizeCallback.call(null);
	}

	/**
	 * Sizes the item to the outer height when the item's ratio is wider, otherwise to the outer
	 * width, then shrinks it if that overshoots; e.g. item 1600x900 in 1000x1000 gives width
	 * (int)(1000*1.777)=1777 and height 1000, which is too wide, so it becomes 1000 by
	 * 1000*1000/1777 = 562.
	 */
	private Rect fitRect(Rect item, Rect outter) {
		double aspect = (double) item.width() / item.height();
		double aspect2 = (double) outter.width() / outter.height();
		log.info("aspects " + aspect + " self " + aspect2);
		int width;
		int height;
		if (aspect > aspect2) {
			log.info("image aspect bigger than self");
			width = (int) (outter.height() * aspect);
			height = outter.height();
		} else {
			log.info("self aspect bigger");
			width = outter.width();
			height = (int) (outter.width() * (1 / aspect));
		}
		Rect returnValue = new Rect();
		returnValue.set(0, 0, width, height);
		if (returnValue.width() > outter.width()) {
			returnValue.set(0, 0, outter.width(), returnValue.height()
					* outter.width() / returnValue.width());
		} else if (returnValue.height() > outter.height()) {
			returnValue.set(0, 0, returnValue.width() * outter.height()
					/ returnValue.height(), outter.height());
		}
		return returnValue;
	}	
}
