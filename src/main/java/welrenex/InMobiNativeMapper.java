package welrenex;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.ads.mediation.MediationNativeListener;
import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.inmobi.ads.InMobiNative;
import com.welrenex.ads.mediation.adapter.WelreNexAdapter;
import com.welrenex.ads.mediation.adapter.WelreNexNativeMappedImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a loaded InMobi native ad onto the mediation SDK's native ad mapper and reports it to the
 * mediation listener or a custom event's listener. Title, description and call to action become headline, body and call to
 * action; as in WelreNexNativeAd's own assets, the icon serves as both the icon and the single
 * image. When the publisher asked for image urls the images carry only their url; otherwise the
 * icon is downloaded first and the ad is reported once it is ready, still with its url alone when
 * the download fails. The listener always hears onAdLoaded on the main thread. A click the host
 * reports through handleClick is passed on to InMobi, which opens the landing page.
 */
public class InMobiNativeMapper extends NativeAdMapper {

	private final MediationNativeAdapter adapter;
	private final InMobiNative inMobiNative;
	private final boolean returnUrlsForImageAssets;
	private final MediationNativeListener listener;
	/**
	 * The public constructor sets exactly one of listener and customEventListener; reportLoaded
	 * prefers listener when it is non-null.
	 */
	private final CustomEventNativeListener customEventListener;

	public InMobiNativeMapper(MediationNativeAdapter adapter, InMobiNative inMobiNative,
			boolean returnUrlsForImageAssets, MediationNativeListener listener) {
		this(adapter, inMobiNative, returnUrlsForImageAssets, listener, null);
	}

	/** Reports to a custom event's listener instead of the mediation listener. */
	public InMobiNativeMapper(MediationNativeAdapter adapter, InMobiNative inMobiNative,
			boolean returnUrlsForImageAssets, CustomEventNativeListener customEventListener) {
		this(adapter, inMobiNative, returnUrlsForImageAssets, null, customEventListener);
	}

	private InMobiNativeMapper(MediationNativeAdapter adapter, InMobiNative inMobiNative,
			boolean returnUrlsForImageAssets, MediationNativeListener listener,
			CustomEventNativeListener customEventListener) {
		this.adapter = adapter;
		this.inMobiNative = inMobiNative;
		this.returnUrlsForImageAssets = returnUrlsForImageAssets;
		this.listener = listener;
		this.customEventListener = customEventListener;
	}

	public void mapNativeAd() {
		setHeadline(inMobiNative.getAdTitle());
		setBody(inMobiNative.getAdDescription());
		setCallToAction(inMobiNative.getAdCtaText());

		// One url serves as both the icon and the only image.
		final String iconUrl = inMobiNative.getAdIconUrl();
		if (returnUrlsForImageAssets) {
			setImageAssets(null, iconUrl);
			// Posted even though the assets are already set, so onAdLoaded runs on the main thread
			// and never from inside mapNativeAd.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					reportLoaded();
				}
			});
		} else {
			(new ImageDownloadTask(iconUrl) {
				@Override
				public void onImageReady(Drawable drawable) {
					setImageAssets(drawable, iconUrl);
					reportLoaded();
				}
			}).execute();
		}
	}

	private void setImageAssets(Drawable drawable, String url) {
		// One image instance is both the icon and the single entry of the image list.
		NativeAd.Image image = new WelreNexNativeMappedImage(drawable, Uri.parse(url),
				WelreNexAdapter.SAMPLE_SDK_IMAGE_SCALE);
		setIcon(image);
		List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();
		images.add(image);
		setImages(images);
	}

	/**
	 * Called once per mapNativeAd, from either branch above.
	 */
	private void reportLoaded() {
		if (listener != null) {
			listener.onAdLoaded(adapter, this);
		} else {
			customEventListener.onAdLoaded(this);
		}
	}

	@Override
	public void handleClick(View view) {
		// The view is not used; InMobi opens the landing page itself.
		inMobiNative.reportAdClickAndOpenLandingPage();
	}
}
