/*
 * Creates the single ZplayAdapter that every getAd call returns. The context comes from
 * deviceInfo, which must also implement ContextHolder or the constructor throws
 * ClassCastException. setActivity forwards to ZplayAdapter's static registry, so it reaches all
 * live Zplay controllers, not only this factory's.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class ZplayAdapterFactory implements AdSource
{

    private static final Logger log = LoggerFactory.getLogger(ZplayAdapterFactory.class);

    private final Context context;

    private final ZplayAdapter adapter;
    private final AdConfig3 deviceInfo;
    private final DataSource adProvider;

    public ZplayAdapterFactory(final AdConfig3 deviceInfo, final DataSource adProvider, ExecutorService executor)
    {
        this.deviceInfo = deviceInfo;
        this.adProvider = adProvider;
        context = ((ContextHolder)deviceInfo).getContext();
        adapter = new ZplayAdapter(context, deviceInfo, adProvider, executor);
    }

    public static void setActivity(Activity act) {
       ZplayAdapter.setActivity(act);
    }



    @Override
    public AdFactory getAd()
    {
        return adapter;
    }

}
