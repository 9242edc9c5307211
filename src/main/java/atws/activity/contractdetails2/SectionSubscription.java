/*
 * Connects one contract details section to the activity's ContractRecord through a
 * RecordDispatcher. Binding the activity looks up the section by id and makes it the dispatcher's
 * record source. Unbinding clears the dispatcher listener and drops the section. Subscribing adds
 * the dispatcher to the record's list, and unsubscribing removes it. refresh2 removes the
 * dispatcher, resets the source and adds it again, which asks Control for the record when addList
 * reports true.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.recordupdate.RecordDispatcher;

public class SectionSubscription extends BaseSubscription {
	private RecordDispatcher subscriber = new RecordDispatcher();
	private ContractRecord record;
	private ContractDetailsSection section;
	private final String sectionId;

	@Override
	protected void onUnbind(Activity activity) {
		onActivityDetached(activity);
	}

	@Override
	protected void onBind(Activity activity) {
		onActivityAttached(activity);
	}

	protected void onActivityAttached(Activity activity) {
		onSectionAttach((ContractDetailsActivity2) activity);
	}

	/**
	 * Unbinding the activity detaches the section.
	 */
	protected void onActivityDetached(Activity activity) {
		onSectionDetach((ContractDetailsActivity2) activity);
	}

	public SectionSubscription(Activity cdActivity, String sectionId) {
		super(cdActivity);
		// The record is captured once here; the cast requires the activity to be a
		// ContractDetailsActivity2.
		record = ((ContractDetailsActivity2) cdActivity).record();
		this.sectionId = sectionId;
	}
	
	protected ContractDetailsSection getSection() {
		return section;
	}
	
	protected final String getSectionId() {
		return sectionId;
	}
	
	protected void onSectionAttach(ContractDetailsActivity2 activity) {
		ContractDetailsSection section = findSection(activity);
		// With no section registered for this id, the activity is finished and an alert is logged.
		if (section == null) {
			activity.finish();
			AppLog.logAlert("No section wrapper for section subscription, id=" + getSectionId());
		}
		
		this.section = section;
		subscriber.setRecordSource(this.section);
	}
	
	
	protected ContractDetailsSection findSection(ContractDetailsActivity2 activity) {
		return activity.getSection(getSectionId());
	}

	protected void onSectionDetach(ContractDetailsActivity2 activity) {
		subscriber.setListener(null);
		
		section = null;
	}

	
	
	/**
	 * No-op here; ContractDetailsSection calls it whenever its expanded state changes.
	 */
	public void setActive(boolean b) {
	}

	@Override
   	protected void onSubscribed() {
		subscribeRecord(true);
	}

	@Override
	protected void onUnsubscribe() {
		// Passing true means removing the dispatcher never triggers a record request.
		propagateSubscribed(true);
	}
	

	/**
	 * setup true suppresses the request, so only refresh2, which passes false, can issue
	 * requestContractRecord, and then only when addList returns true.
	 */
	protected void subscribeRecord(boolean setup) {
		if (record.addList(subscriber, true) && !setup) {
			Control.getInstance().requestContractRecord(record);
		}
	}

	protected void propagateSubscribed(boolean setup) {
		if (record.removeList(subscriber, true) && !setup) {
			Control.getInstance().requestContractRecord(record);
		}
	}
	
	/**
	 * Removes and re-adds the dispatcher so the record picks up the section's current field set.
	 */
	public void refresh2() {
		propagateSubscribed(true);
		subscriber.setRecordSource(section);
		subscribeRecord(false);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + getSectionId();
	}
}
