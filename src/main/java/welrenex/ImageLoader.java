/*
 * Wraps Picasso to warm its cache for a list of image urls and to load one url into an ImageView,
 * reporting results through ImageLoadListener. preload resets a static counter and increments it
 * in each fetch success callback. It calls onSuccess2 once the count equals the list size.
 */
package welrenex;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageLoader {
    private static final Logger log = LoggerFactory.getLogger(ImageLoader.class);

    /**
     * Static, so one count is shared by all preload calls.
     */
    static int loadedCount;
    
    public static void preload( final Context context, final List<String> urls, final ImageLoadListener listener ) {
        loadedCount = 0;
        for (final String url: urls) {
            Picasso.with( context ).load( url ).fetch( new Callback() {

                @Override
                public void onSuccess() {
                    loadedCount++;
                    // The count reaches the list size only if every fetch succeeded. For example,
                    // 3 urls with one error stop at 2, and onSuccess2 does not fire for that
                    // batch.
                    if (loadedCount == urls.size() && listener != null) {
                        listener.onSuccess2();
                    }
                }

                @Override
                public void onError() {
                    // Fires once per failing url, so the listener may get several onError2 calls.
                    if( listener!=null ) {
                        listener.onError2();
                    }
                }
            });
        }
        // An empty url list counts as success right away; otherwise the callbacks report the outcome.
        if (urls.isEmpty()) {
            if( listener!=null ) {
                listener.onSuccess2();
            }
        }
        
    }

    public static void loadInto( final ImageView imageView, final String url,final ImageLoadListener listener ) {
        // Picasso calls back once for this request, with either success or error. Each outcome is
        // forwarded to the listener when one is given.
        Picasso.with(imageView.getContext().getApplicationContext()).load(url).into(imageView,new Callback() {
            
            @Override
            public void onSuccess() {
                log.debug("image load success " + url );
                if( listener!=null ) {
                   listener.onSuccess2(); 
                }
                
            }
            
            @Override
            public void onError() {
                log.debug("image load failure " + url);
                if( listener!=null ) {
                    listener.onError2();
                }
                
            }
        });
    }

    public interface ImageLoadListener {
        void onSuccess2();

        void onError2();
    }

}
