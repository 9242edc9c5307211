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

    public void startActivity(Intent intent);

    public void selectItem(int index);

    public View getHeaderView();

    /**
     * index is the position of the item in the list.
     */
    public void openItem(View parent, int index);

    public int getSelectedIndex();

    public int getItemCount();

    public TextView getStatusView();

    public Activity activity();

    public NewsStorageProvider getStorageProvider();

    public ListView getListView();

    public ContractSpec getContract();

    public NewsListLogic getListLogic();
}
