/*
 * Builds a tooltip card with a title, a message, an optional icon and a close button, plus a
 * highlight over the target view that carries an arrow. Tooltip's constructor calls the
 * inflateContent and createHighlightView overrides here before this class's fields are set.
 * Tooltip.show later calls getHighlightRect to size the cut-out. If show flips the vertical
 * gravity to keep the card on screen, it calls both createHighlightView and getHighlightRect
 * again, so the arrow and the rect follow the new side.
 */
package atws.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.TriangleDrawable;

/**
 * Intended for showing info/tips on UI elements while user explores the app
 * Once the tooltip is dismissed it is marked as seen for its type
 */

public class TextTooltip extends Tooltip {

    /*
     * Defines shape of the "hole" in partially transparent overlay that is drawn
     * to highlight the target view
     */
    public enum HighlightShape {
        CIRCULAR,
        RECTANGULAR,
        NONE
    }

    /**
     * Assigned only after the super constructor returns, so the overrides that the super
     * constructor calls must not read it; only getHighlightRect does.
     */
    private final HighlightShape shape;
    /**
     * Used both as the arrow view's size and as the amount the highlight rect grows, so the arrow
     * fits inside the cut-out.
     */
    private static final int arrowHeight = AppResources.getDimensionPixels(R.dimen.tooltip_arrow_height);

    // Constructor that additionally shows an icon next to the title
    public TextTooltip(final Context context, int icon, String title, String text,
                       int gravity, final HighlightShape shape, TooltipType type, boolean dismissOnTouch) {
        this(context, title, text, gravity, shape, type, dismissOnTouch);
        // The delegated constructor always inflates R.layout.text_tooltip, so this icon view is
        // expected to exist there, unlike the null-checked views below.
        ImageView iconView = (ImageView) getAnchorView().findViewById(R.id.text_tooltip_title_icon);
        iconView.setImageResource(icon);
        iconView.setVisibility(View.VISIBLE);
    }

    public TextTooltip(Context context, String title, String text, int gravity, final HighlightShape shape, TooltipType type, boolean dismissOnTouch) {
        // Passes a colour value as arrowSize; createHighlightView hands that value to
        // TriangleDrawable.
        this(context, title, text, gravity, shape, type, R.layout.text_tooltip, AppResources.getColor(R.color.accent_color_light), dismissOnTouch);
    }

    public TextTooltip(Context context, String title, String text, int gravity, final HighlightShape shape, TooltipType type, int layoutId, int arrowSize, boolean dismissOnTouch) {
        // NONE passes a null drawable, so createHighlightView leaves the layout's own highlight
        // image untouched; any other shape loads the circle or the rectangle drawable.
        super(context, layoutId, shape == HighlightShape.NONE ? null : AppResources.getDrawable(shape == HighlightShape.CIRCULAR ? R.drawable.highlight_circle : R.drawable.highlight_rectangle), arrowSize, gravity, false, type, dismissOnTouch);
        this.shape = shape;

        // Null checks let other layouts, such as the help layout, leave out the title, the message
        // or the close button.
        TextView titleView = (TextView) getAnchorView().findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView textView = (TextView) getAnchorView().findViewById(R.id.message);
        if (textView != null) {
            textView.setText(text);
        }

        // set OnClickListener on close button
        View closeButton = getAnchorView().findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss marks the type as seen only if the tooltip is currently attached.
                    dismiss();
                }
            });
        }
    }

    @Override
    protected View inflateContent(Context context, int layoutId) {
        View inflatedContentView = super.inflateContent(context, layoutId);
        inflatedContentView.setElevation(AppResources.getDimensionPixels(R.dimen.card_item_elevation));
        return inflatedContentView;
    }

    /*
     * Uses "original" view's rect but adjust it according to desired
     * shape
     */
    @Override
    protected Rect getHighlightRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);

        /*
         * Square/rectangular is used as-is.
         * "Circular" shape is achieved by
         * 1) adapting the view-rect AND
         * 2) drawing "highlight_circle" as actual highlight for it
         */
        if (shape == HighlightShape.CIRCULAR) {
            // For example, a 100 by 60 view gives a delta of 40, so left grows by 20 and right
            // shrinks by 20, leaving a centred 60 by 60 square. An odd delta leaves a one pixel
            // difference.
            if (rect.height() > rect.width()) {
                int height = rect.height();
                int delta = height - rect.width();
                rect.top += delta / 2;
                rect.bottom -= delta / 2;
            } else if (rect.width() > rect.height()) {
                int width = rect.width();
                int delta = width - rect.height();
                rect.left += delta / 2;
                rect.right -= delta / 2;
            }
        }

        // TOP places the content below the target, so the rect grows downward toward the arrow.
        // Other vertical gravities leave the rect as it is.
        switch (getGravity()  & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                rect.bottom += arrowHeight;  // leave room for tooltip's 'arrow'
                break;
            case Gravity.BOTTOM:
                rect.top -= arrowHeight;  // leave room for tooltip's 'arrow'
                break;
        }

        return rect;
    }

    @Override
    protected View createHighlightView(Context context, Drawable highlight, int arrowSize, int gravity) {
        // True when the content sits below the target, so the arrow points NORTH at the target.
        boolean highlightAtTop = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
        TriangleDrawable triangle = new TriangleDrawable(arrowSize);
        LinearLayout layout = (LinearLayout) super.createHighlightView(context, highlight, arrowSize, gravity);

        ImageView arrowView = new ImageView(context);
        triangle.setDirection(highlightAtTop ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH);
        arrowView.setImageDrawable(triangle);
        arrowView.setLayoutParams(new LinearLayout.LayoutParams(arrowHeight, arrowHeight));
        // Index 1 places the arrow after the highlight image, toward content below it. Index 0
        // places it before the image, toward content above it.
        layout.addView(arrowView, highlightAtTop ? 1 : 0);

        layout.setElevation(AppResources.getDimensionPixels(R.dimen.card_item_elevation));
        return layout;
    }
}
