/*
 * Binds native ad assets into views that it looks up by id from a view binder. bind finds the
 * title, text, call-to-action, media container, icon and privacy icon views inside the given root.
 * It fills the text, adds innerView to the media container, starts the icon load and wires the
 * privacy icon. It also makes a call-to-action click run the assets' click runnable. inflate and
 * render call bind on an existing view and return that same view, ignoring the holder that bind
 * builds as well as the context.
 */
package welrenex;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrenex.android.nativeads.BaseWelreNexNativeViewBinder;
import com.welrenex.android.nativeads.NativeAdAssets;

public class NativeAdRenderer {
    private static final Logger log = LoggerFactory.getLogger(NativeAdRenderer.class);

    TextView titleView;
    TextView textView;
    TextView ctaView;
    ViewGroup mainImageContainer;
    ImageView iconView;
    ImageView privacyIconView;
    View view;
   
    /**
     * Returned when an id resolves to a view of the wrong type. All of its fields are null.
     */
    @VisibleForTesting
    static final NativeAdRenderer emptyHolder = new NativeAdRenderer();

    static NativeAdRenderer bind(final View ret,final View innerView,
            BaseWelreNexNativeViewBinder viewBinder,
            final NativeAdAssets assets,final Runnable closeAction
            ) {
        NativeAdRenderer inflatedView=new NativeAdRenderer();
        inflatedView.view=ret;
        // All six casts run before any text, child or listener is set, so a ClassCastException
        // leaves the layout untouched and bind returns emptyHolder.
        try {
            inflatedView.titleView = (TextView) ret.findViewById(viewBinder.titleId);
            inflatedView.textView = (TextView) ret.findViewById(viewBinder.textId);
            inflatedView.ctaView = (TextView) ret.findViewById(viewBinder.callToActionId);
            inflatedView.mainImageContainer = (ViewGroup) ret.findViewById(viewBinder.mainImageId);
            inflatedView.iconView = (ImageView) ret.findViewById(viewBinder.iconImageId);
            inflatedView.privacyIconView = (ImageView) ret.findViewById(viewBinder.privacyInformationIconImageId);

            ViewBinder.setText(inflatedView.getTitleView(), assets.getTitle());
            ViewBinder.setText(inflatedView.getTextView(), assets.getText());
            ViewBinder.setText(inflatedView.getCtaView(), assets.getCallToActionText());
            // innerView is added as a child of the media container, so it must not already have a
            // parent; Android's addView throws otherwise.
            inflatedView.getMediaView().addView(innerView);
            // With a null listener, the icon load result is not reported anywhere.
            ImageLoader.loadInto(inflatedView.getIconView(), assets.getIconImageURL(),null);
            ViewBinder.bindPrivacyIcon(inflatedView.getPrivacyIconView(),assets.getPrivacyInformationIconImageURL(),assets.getPrivacyInformationIconClickThroughUrl(),closeAction);
            
            inflatedView.ctaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log.debug("highlander cta clicked");
                    // The click runnable is read from assets at click time, not at bind time.
                    assets.getClickRunnable().run();
                }
            });
        } catch (ClassCastException e) {
            log.debug("Could not cast from id in MediaViewBinder to expected View type", e);
            return emptyHolder;
        }
        return inflatedView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getCtaView() {
        return ctaView;
    }

    public ViewGroup getMediaView() {
        return mainImageContainer;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public ImageView getPrivacyIconView() {
        return privacyIconView;
    }

    /**
     * The binder's root layout the views were found in.
     */
    public View getRootView() {
        return view;
    }

    public static View inflate(Context context, final View innerView, BaseWelreNexNativeViewBinder viewBinder,
            final NativeAdAssets assets,final Runnable closeAction,View view) {
        log.debug("inflating");
        // The returned holder is dropped. The binder's views are changed in place inside view,
        // which is what the caller gets back, and on a cast failure view is returned unbound.
        NativeAdRenderer.bind(view, innerView, viewBinder,  assets,closeAction);

        return view;
    }

    /**
     * The name the presenter renders under: binds innerView and the assets into the binder's
     * views inside view, as {@link #inflate} does, and returns view.
     */
    public static View render(Context context, final View innerView, BaseWelreNexNativeViewBinder viewBinder,
            final NativeAdAssets assets, final Runnable closeAction, View view) {
        return inflate(context, innerView, viewBinder, assets, closeAction, view);
    }
}
