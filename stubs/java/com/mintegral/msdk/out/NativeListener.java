/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk.out;

import java.util.List;

/** Holder of the native ad listener types and of the template a native request asks for. */
public class NativeListener {

    /** Told of the load result of a native request and of impressions and clicks. */
    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int templateType);

        void onAdLoadError(String message);

        void onAdFramesLoaded(List<Frame> frames);

        void onLoggingImpression(int adsourceType);

        void onAdClick(Campaign campaign);
    }

    /** Told of what happens after a click: redirection, download, loading dialog. */
    public interface NativeTrackingListener {
        void onStartRedirection(Campaign campaign, String url);

        void onRedirectionFailed(Campaign campaign, String url);

        void onFinishRedirection(Campaign campaign, String url);

        void onDownloadStart(Campaign campaign);

        void onDownloadFinish(Campaign campaign);

        void onDownloadProgress(int progress);

        boolean onInterceptDefaultLoadingDialog();

        void onShowLoading(Campaign campaign);

        void onDismissLoading(Campaign campaign);
    }

    /** A template a native request asks for: its type and how many ads it wants. */
    public static class Template {
        private final int type;
        private final int adNum;

        public Template(int type, int adNum) {
            this.type = type;
            this.adNum = adNum;
        }

        int getType() {
            return type;
        }

        int getAdNum() {
            return adNum;
        }
    }
}
