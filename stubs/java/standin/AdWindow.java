// Part of the stand-in ad SDKs, written for this project (not any vendor's code).
package standin;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The full-screen window a stand-in SDK shows its ad in: the ad's text creative, filling the
 * window, and a close button at the top end that dismisses the window.
 */
public final class AdWindow {

    private AdWindow() {
    }

    /**
     * Builds the window on the context; a tap on the creative goes to onTap when one is given. The
     * caller sets the window's dismiss listener and shows it.
     */
    public static Dialog create(Context context, String text, View.OnClickListener onTap) {
        final Dialog window = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout content = new FrameLayout(context);

        TextView creative = new TextView(context);
        creative.setText(text);
        creative.setGravity(Gravity.CENTER);
        if (onTap != null) {
            creative.setOnClickListener(onTap);
        }
        content.addView(creative, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        content.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        window.setContentView(content);
        return window;
    }
}
