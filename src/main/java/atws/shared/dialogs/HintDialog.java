/*
 * Full-screen hint overlay with a title, text, an image, an OK button and a close icon. It is
 * built on a window with no title, no dimming and a transparent background. The text and button
 * setters look their view up in the inflated layout and return quietly when it is absent. Clicks
 * on OK or close run the supplied action through the owner activity's UI thread, and cancel the
 * dialog when that action is null.
 */
package atws.shared.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.app.SafeDialog;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;

public class HintDialog extends SafeDialog {
    private final ImageView imageView;

    protected int getLayoutId() {
        return LayoutIds.hint_dialog;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public HintDialog(Context ctx, String title, String text, String okText, Drawable drawable, Runnable okAction, Runnable closeAction) {
        super(ctx);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        final Window w = getWindow();
        // Filling the screen, dropping the dim and clearing the background leave only the layout's
        // own drawing over the activity.
        w.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Looked up once; setImage and startAnimationOnShow both work on this view.
        imageView = (ImageView) findViewById(ViewIds.hint_image);
        setTitle(title);
        setText(text);
        setButtonText(okText);
        setOkAction(okAction);
        setCloseAction(closeAction);
        setImage(drawable);
    }

    public void setTitle(String text) {
        TextView tv = (TextView) findViewById(ViewIds.hint_title);
        if (tv == null) {
            return;
        }
        tv.setText(text);
    }

    public void setText(String text) {
        TextView tv = (TextView) findViewById(ViewIds.hint_text);
        if (tv == null) {
            return;
        }
        tv.setText(text);
    }

    public void setButtonText(String text) {
        Button b = (Button) findViewById(ViewIds.ok_button);
        if (b == null) {
            return;
        }
        b.setText(text);
    }

    public void setImage(Drawable drawable) {
        // A null drawable keeps whatever image the layout already supplies.
        if (drawable != null && imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Default action for OK and close. cancel also notifies any cancel listener before dismissing,
     * which dismiss alone would not do.
     */
    private final Runnable cancelAction = new Runnable() {
        @Override
        public void run() {
            HintDialog.this.cancel();
        }
    };

    public void setOkAction(final Runnable action) {
        Button b = (Button) findViewById(ViewIds.ok_button);
        if (b == null) {
            return;
        }

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // runOnUiThread runs the action at once when called from the UI thread, as a click
                // handler is.
                getOwnerActivity().runOnUiThread(action != null ? action : cancelAction);
            }
        });
    }

    public void setCloseAction(final Runnable action) {
        View close = findViewById(ViewIds.hint_close_icon);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwnerActivity().runOnUiThread(action != null ? action : cancelAction);
            }
        });
    }

    /**
     * The animation is deferred to the show callback so it starts on the displayed image; when the
     * dialog is already showing, it starts only on the next show.
     */
    public void startAnimationOnShow(final Animation anim) {
        final HintDialog dialog = this;
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getImageView().startAnimation(anim);
            }
        });
    }
}
