/*
 * Turns an optional after_title image in the inflated layout into an info button, with the icon
 * chosen by UiUtils.isAlwaysEnabled. A click shows the subclass's dialog id through the hosting
 * Activity. When no Activity can be reached, it shows a long toast of the subclass's message id
 * and writes a debug log instead.
 */
package atws.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.util.UiUtils;

public abstract class InfoIconLayout extends RelativeLayout {

    public InfoIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView afterTitle = (ImageView) this.findViewById(R.id.after_title);
        // Layouts without an after_title view get no icon and no click handling.
        if (afterTitle == null) {
            return;
        }
        afterTitle.setVisibility(View.VISIBLE);
        afterTitle.setImageResource(UiUtils.isAlwaysEnabled() ? R.drawable.info_new : R.drawable.info);
        afterTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int messageId = getMessageId();
                Context ctx = getContext();

                // A themed wrapper is unwrapped one level so an Activity underneath it still shows
                // the dialog; any deeper wrapping falls through to the toast.
                if (ctx instanceof ContextThemeWrapper && !(ctx instanceof Activity)) {
                    ctx = ((ContextThemeWrapper) ctx).getBaseContext();
                }
                if (ctx instanceof Activity) {
                    ((Activity) ctx).showDialog(getDialogId());
                } else {
                    Toast.makeText(ctx, messageId, Toast.LENGTH_LONG).show();
                    AppLog.debug("Unexpected context type '" + ctx.getClass().getName()
                            + "', expected '" + ContextThemeWrapper.class.getName() + "'");
                }
            }
        });
    }

    abstract int getDialogId();

    abstract int getMessageId();
}
