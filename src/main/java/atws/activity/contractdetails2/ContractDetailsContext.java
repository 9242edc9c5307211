/*
 * What a contract-details section needs from the screen hosting it: the activity, fragment
 * manager, inflater, view lookup, contract record, subscription and event listener, plus screen
 * actions such as opening the legs watch list, exercising an option or creating an order.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import app.control.ContractRecord;
import app.fix.ItemAttributes;

public interface ContractDetailsContext {
    FragmentManager getSupportFragmentManager();
    ContractDetailsSubscription2 getSubscription();
    boolean launchedFromContractDetails();
    <T extends View> T findViewById(int viewId);
    ContractRecord record();
    Activity activity();
    LayoutInflater getLayoutInflater();
    void openLegsWatchList();
    void exerciseOption();
    void updatePartitionAllocations();
    void createOrder(char side, boolean isCombo, ItemAttributes itemAttributes);
    ContractDetailsEventListener eventListener();
}
