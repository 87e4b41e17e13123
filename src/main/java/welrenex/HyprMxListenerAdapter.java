package welrenex;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.api.data.Offer;

/**
 * A {@link HyperMXListener} that passes every callback to an SDK listener.
 */
public class HyprMxListenerAdapter extends HyperMXListener {

	/**
	 * Every callback goes to this. A null delegate makes each callback throw NullPointerException.
	 */
	private final HyprMXHelper.HyprMXListener delegate;

	public HyprMxListenerAdapter(HyprMXHelper.HyprMXListener delegate) {
		this.delegate = delegate;
	}

	public HyprMXHelper.HyprMXListener getDelegate() {
		return delegate;
	}

	@Override
	public void onOfferCompleted(Offer offer) {
		// offer is null when the call comes from handleActivityResult.
		delegate.onOfferCompleted(offer);
	}

	@Override
	public void onOfferCancelled(Offer offer) {
		delegate.onOfferCancelled(offer);
	}

	@Override
	public void onUserOptedOut() {
		delegate.onUserOptedOut();
	}

	@Override
	public void onNoContentAvailable() {
		delegate.onNoContentAvailable();
	}
}
