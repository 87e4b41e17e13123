/*
 * Centres one child in this layout and, on Honeycomb and later, scales it so the given item size
 * fits the layout without changing its width-to-height ratio. On the first onSizeChanged while the
 * child has no parent, fitRect finds the largest fitting rectangle. The child is then added at its
 * unscaled item size, setScaleX/setScaleY resize it to the fitted size, and sizeCallback is called
 * with null. Once the child is added, later size changes return early.
 */
package welrenex;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

public class ScalingLayout extends RelativeLayout {

	private static final Logger log = LoggerFactory.getLogger(ScalingLayout.class);
	private final View child;
	private final int width;
	private final int height;
	private final Callback2<Void, Void> sizeCallback;

	public ScalingLayout(Context context, int width, int height, View child, Callback2<Void, Void> sizeCallback) {
		super(context);
		log.info("dynamic " + child.getParent());
		this.sizeCallback = sizeCallback;
		this.width = width;
		this.height = height;
		this.child = child;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		log.info("Size changed " + child.getParent());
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
		// The layout params use the raw item size, not the fitted one; below API 11 the child is
		// added at this size with no scaling.
		LayoutParams layout = new RelativeLayout.LayoutParams(imageRect.width(), imageRect.height());
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Example: item 1600x900 in a 1000x1000 layout fits to 1000x562, giving scaleX 0.625
			// and scaleY 562/900, about 0.624; the gap comes from the integer truncation in
			// fitRect.
			float scalingX = (float) fitted.width() / imageRect.width();
			float scalingY = (float) fitted.height() / imageRect.height();
			log.info("scalingX " + scalingX);
			log.info("scalingY " + scalingY);
			child.setScaleX(scalingX);
			child.setScaleY(scalingY);
		}
		addView(child, layout);
		sizeCallback.call(null);
	}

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
			returnValue.set(0, 0, outter.width(), returnValue.height() * outter.width() / returnValue.width());
		} else if (returnValue.height() > outter.height()) {
			returnValue.set(0, 0, returnValue.width() * outter.height() / returnValue.height(), outter.height());
		}
		return returnValue;
	}
}
