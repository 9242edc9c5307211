package atws.shared.news;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.prompt.ContractSpec;

/**
 * Gives access to the activity-like host of the news list
 */
public interface ContractActions {

    public NewsStorageProvider getNewsStorage();

    public void showDialog(int dialogId);

    public Activity getActivity();

    public ListView getListView();

    public View getNewsContainer();

    public TextView getNewsLabel();

    public NewsListLogic getContentProvider();

    /**
     * position is the position of the item in the list.
     */
    public void onItemClick(View view, int position);

    public int getPdfDialogId();

    public int getTickersDialogId();

    public void showNews(Intent intent);

    public ContractSpec getRecordData();
}
