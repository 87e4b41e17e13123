package welrenex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrenex.android_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The layouts the network modules inflate hold the views they look up, in the types they cast to. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void nativeLayoutsHoldTheViewsTheModulesBind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);

        View banner = inflater.inflate(R.layout.mintegral_banner, null);
        assertTrue(banner.findViewById(R.id.mintegral_banner_rl_root) instanceof RelativeLayout);
        assertTrue(banner.findViewById(R.id.mintegral_banner_iv_icon) instanceof ImageView);
        assertTrue(banner.findViewById(R.id.mintegral_banner_tv_cta) instanceof TextView);

        View card = inflater.inflate(R.layout.flurry_med_recrt, null);
        assertTrue(card.findViewById(R.id.main_content) instanceof RelativeLayout);
        assertTrue(card.findViewById(R.id.privacy_call_to_action_view) instanceof TextView);
        assertTrue(inflater.inflate(R.layout.flurry_banner, null).findViewById(R.id.icon_image) instanceof ImageView);
        assertTrue(activity.getString(R.string.welrenex_native_default_cta_text).length() > 0);
    }
}
