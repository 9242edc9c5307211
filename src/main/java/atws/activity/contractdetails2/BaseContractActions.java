/*
 * Provides the shared part of ContractActions for the contract details screen, forwarding dialog
 * and activity requests to the owning ContractDetailsActivity2 and reading the contract spec from
 * its current record. Subclasses supply the list view and the news content provider through the
 * protected setters. showNews opens the REST news reader screen when clearHalted() is true and a
 * NEWS_READER descriptor with a REST config exists. Otherwise it sends the caller's intent on to
 * NewsDetailsActivity. The only case that starts no activity is REST data with a missing article
 * id or conid-exchange.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.prompt.ContractSpec;
import atws.activity.news.NewsDetailsActivity;
import atws.activity.news.RestWebAppNewsDetailsActivity;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.restapiwebapp.WebAppUrlParams;
import atws.shared.news.ContractActions;
import atws.shared.news.NewsListLogic;

abstract class BaseContractActions implements ContractActions {
	
	/**
	 * Stays null until a subclass calls setListView; the same holds for contentProvider and
	 * setContentProvider.
	 */
	private ListView listView; 
    private NewsListLogic contentProvider;
    private ContractDetailsActivity2 activity;
    
    @Override
	public ListView getListView() {
		return listView;
	}
    
    @Override
	public NewsListLogic getContentProvider() {
		return contentProvider;
	}

    
    @Override
	public void showDialog(int dialogId) {
    	activity.showDialog(dialogId);
    }
    
    
    @Override
	public Activity getActivity() {
		return activity;
	}

    /**
     * Reads activity.record() on each call, so it reflects whatever record the activity holds at
     * that moment.
     */
    @Override
	public ContractSpec getRecordData() {
        ContractRecord r = activity.record();
        return r.getContract();
    }

    protected void setListView(ListView listView) {
    	this.listView = listView;
    	
    }
    
    protected void setContentProvider(NewsListLogic contentLogic) {
    	this.contentProvider = contentLogic;
    }
    
    /**
     * Every forwarding method dereferences activity, so it must be non-null.
     */
    BaseContractActions(ContractDetailsActivity2 activity) {
        this.activity = activity;
    }
    
    /**
     * Intentionally empty; subclasses override it to react to list clicks.
     */
    @Override
   	public void onItemClick(View view, int position) {
	}
   	
	@Override
	public void showNews(Intent intent) {
	    // Starts true so the legacy screen is used unless the REST branch below fully builds a
	    // replacement intent.
	    boolean isForOldWebApp = true;
	    
	    if (Control.getInstance().stopAuth().clearHalted()) {
    	    RestWebAppDescriptor rd = RestWebAppDescriptor.byType(WebAppType.NEWS_READER);
    	    if (rd != null && rd.getRestConfig() != null) {
                String newsId = intent.getStringExtra("atws.act.order.orderId");
                String conidEx = intent.getStringExtra("atws.activity.conidExchange");
                // With either extra empty, an alert is logged and the method returns without
                // starting any screen, not even the legacy one.
                if (AppLog.isEmpty(newsId) || AppLog.isEmpty(conidEx)) {
                    AppLog.logAlert("BaseContractNewsProvider.showNewsDetails incomplete data. No articleId and/or conidEx");
                    return;
                } 
                String title = intent.getStringExtra("atws.activity.title");
    	        // Fills the result of copy() rather than the descriptor's own config object.
    	        WebAppUrlParams fullParams = rd.getRestConfig().copy();
                fullParams.setNewsId(newsId);
                fullParams.setConid(new ContractSpec(conidEx).getConid());
                fullParams.setTitle(title);
                // The incoming intent is replaced here, so extras on the caller's intent other
                // than the three read above are not passed on.
                intent = RestWebAppNewsDetailsActivity.createNewsDetailsIntent(activity, fullParams);
                isForOldWebApp = false;
    	    }
	    }
	    
	    if (isForOldWebApp) {
            intent.setClass(activity, NewsDetailsActivity.class);
            intent.putExtra("atws.news.close.on.same.contract.click", true);
            // A counter of -1 means the activity's own intent carried none, so nothing is
            // delegated.
            int counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
            if (counter != -1) {
                intent.putExtra("atws.intent.counter.delegate", counter);            
            }
	    }
        activity.startActivity(intent);
    }
    
}
