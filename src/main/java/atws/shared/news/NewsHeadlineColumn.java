/*
 * Table column that binds a NewsRow to the headline cell. Header rows show an animated loading
 * text while in progress, the load-more text when paused, or otherwise their headline text, always
 * in normal serif. Other rows show the headline text and, when the layout has it, a second line
 * joining the headline and its age. applyTextStyle then picks colour and weight from the row's
 * state.
 */
package atws.shared.news;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.color.Color2;
import app.table.Row;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;
import app.core.AppLog;

/**
 * Shows headline for the row, has animation for loading etc
 */
public class NewsHeadlineColumn extends TableColumn {
    /**
     * Read once when the class loads and reused by every holder.
     */
    private final static String loadingText = AppResources.getString(R.string.LOADING_);

    /**
     * Id of the headline TextView looked up in each cell; subclasses can give another.
     */
    protected int saveIndex() {
        return R.id.news_headline;
    }

    public NewsHeadlineColumn(boolean tablet) {
        // Only tablets pass a header view id.
        super(100, Gravity.LEFT, tablet ? R.id.table_header : -1, new String[]{AppResources.getString(R.string.PORTFOLIO_NEWS)});
    }

    /**
     * Progress wins over alert, and alert over the normal colour: an in-progress alert row gets
     * loadingColor. Highlighted rows are bold.
     */
    protected void applyTextStyle(TextView view, NewsRow row, int restColor, int loadingColor, int alertColor) {
        int color = row.getState().isInProgress() ? loadingColor : row.isAlert() ? alertColor : restColor;

        view.setTextColor(color);
        view.setTypeface(Typeface.SERIF, row.isHighlighted() ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new NewsHeadlineHolder(view, saveIndex());
    }

    private class NewsHeadlineHolder extends CellViewHolder {

        /**
         * Number of dots shown after the loading text, cycling 1, 2, 3.
         */
        @SuppressWarnings("WeakerAccess")
        public int loadingDots;
        private final TextView headlineView;
        private final TextView ellipsisView;
        private final TextView secondLineView;
        private       AlphaAnimation blinkAnimation;
        private       boolean        loading;
        private int primaryColor;
        private int secondaryColor;
        private int defaultTextColor;

        public NewsHeadlineHolder(View v, int textId) {
            super(v);
            headlineView = (TextView)v.findViewById(textId);
            ellipsisView = (TextView)v.findViewById(R.id.news_headline_elipsis);
            secondLineView = (TextView)v.findViewById(R.id.news_second_line);
            primaryColor = UiUtils.getThemeColorForView(v, R.attr.primary_text);
            secondaryColor = UiUtils.getThemeColorForView(v, R.attr.secondary_text);
            // Passed as the alert colour, so alert rows are red.
            defaultTextColor = Color2.RED;
        }

        @Override
        public void bind(Row row) {
            if (!(row instanceof NewsRow)) {
                AppLog.logAlert("News Column received wrong row type :" + row);
                return;
            }

            NewsRow newsRow = (NewsRow)row;

            boolean header = newsRow.isHeader();

            headlineView.setGravity(header ? Gravity.CENTER : Gravity.LEFT);

            ((RelativeLayout.LayoutParams)headlineView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, header ? -1 : 0);

            if (header) {
                NewsRow.RowState state = newsRow.getState();
                if (state.isInProgress()) {
                    // Set before animateLoading, which returns at once while loading is false.
                    loading = true;
                    animateLoading();
                } else {
                    hideLoading();
                    // A paused header prompts the user to release to load more.
                    headlineView.setText(state.isPaused() ? AppResources.getString(R.string.RELEASE_LOAD_MORE) : newsRow.getHeadlineText().toString());
                }
                headlineView.setTypeface(Typeface.SERIF, Typeface.NORMAL);
            } else {
                hideLoading();
                headlineView.setText(newsRow.getHeadlineText());
            }

            // Not every cell layout has a second line, so its absence is allowed.
            if (secondLineView != null) {
                if (!header) {
                    secondLineView.setVisibility(View.VISIBLE);
                    secondLineView.setText(newsRow.getHeadline() + " \u2022 " + newsRow.getTimeAgo());
                } else {
                    secondLineView.setVisibility(View.GONE);
                }
            }

            // Secondary colour marks loading rows and the red colour marks alerts.
            applyTextStyle(headlineView, newsRow, primaryColor, secondaryColor, defaultTextColor);
        }

        private void hideLoading() {
            ellipsisView.setVisibility(View.GONE);
            // Cleared before the animation is stopped, so an animation end that follows does not
            // start the dot cycle again.
            loading = false;
            if (blinkAnimation == null) {
                return;
            }
            headlineView.clearAnimation();
            blinkAnimation = null;
        }

        private void animateLoading() {
            // The ellipsis stays hidden and the dot cycle stops once loading is false.
            if (!loading) {
                return;
            }
            ellipsisView.setVisibility(View.VISIBLE);

            loadingDots++;
            //noinspection MagicNumber
            blinkAnimation = new AlphaAnimation(1, 1);
            //noinspection MagicNumber
            blinkAnimation.setDuration(500);

            //noinspection MagicNumber
            if (loadingDots > 3) {
                // Trace: 0 becomes 1, then 2, 3, and the next step's 4 resets to 1, so the
                // ellipsis shows one to three dots.
                loadingDots = 1;
            }

            String dotted = "";
            for (int i = 0; i < loadingDots; i++) {
                dotted += ".";
            }
            headlineView.setText(loadingText);
            ellipsisView.setText(dotted);
            blinkAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animateLoading();
                }
            });
            headlineView.startAnimation(blinkAnimation);
        }
    }
}
