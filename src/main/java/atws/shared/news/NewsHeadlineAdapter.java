package atws.shared.news;

import android.app.Activity;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

/**
 * Lists news headlines in a single column backed by the news controller.
 */
public class NewsHeadlineAdapter extends BindableTableAdapter {

    public NewsHeadlineAdapter(Activity activity, NewsController m) {
        // Which row layout is used depends on UiUtils.isAlwaysEnabled. The column is given true
        // when the controller has no code prefix.
        super(activity, m, UiUtils.isAlwaysEnabled() ? AppResources.LayoutIds.news_list_row_new : AppResources.LayoutIds.news_list_row, new TableColumn[] { new NewsHeadlineColumn(AppLog.isEmpty(m.getCodePrefix())) {
                               @Override
                               protected int saveIndex() {
                                   return AppResources.ViewIds.news_headline;
                               }
                           } });
    }
}
