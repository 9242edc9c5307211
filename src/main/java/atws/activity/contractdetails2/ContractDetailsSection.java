/*
 * Implements an abstract section of the contract details screen: the constructor adds a shared
 * section shell to the parent layout, sets its title and hides the empty container. It then lets
 * the subclass run onSetup and afterwards inflates the subclass content layout into that
 * container. When the section is expandable, a title click animates the container height open or
 * closed over 300 ms. The same click flips the chevron, toggles and refreshes the section's
 * SectionSubscription, and tells listeners when the animation starts and ends. As a RecordSource
 * it asks for an empty field set by default. Record updates are moved to the UI thread and handed
 * to updateRecord for subclasses to handle.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import app.control.ContractRecord;
import fields.FieldSet;
import app.fix.OptionSet;
import app.prompt.ContractInfo;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.recordupdate.RecordSource;
import atws.shared.ui.AnimationAdapter;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ContractDetailsSection implements RecordSource {
	private final String sectionId;
    private final View rootView;
    /**
     * Assigned in inflateTitle; hidden when the section is not expandable.
     */
    private ChevronView indicator;
	/**
	 * Comes from createSubscription during construction; every use is guarded against null.
	 */
	private SectionSubscription subscription;
	private final List<ContractDetailsEventListener> listeners;
	private final int layoutId;
	private boolean expanded;
	private boolean expandable;
	private boolean supported = true;
	
	/**
	 * Null until ensureInflated runs, which makes the content layout inflate exactly once.
	 */
	private View contentView;
	private ViewGroup sectionContainer;
	private ContractInfo dataSource;

	private final ContractDetailsContext detailsContext;

	public String sectionId() {
		return getSectionId();
	}

	public String getSectionId() { 
		return sectionId;
	}
	
	protected View getRootView() {
		return rootView;
	}

	ViewGroup getContainer() {
		return sectionContainer;
	}

	public boolean isExpanded() {
		return expanded;
	}

	protected ContractInfo getDataSource() {
		return dataSource;
	}
	
	protected ContractDetailsContext getDetailsContext() {
		return detailsContext;
	}
	
	protected SectionSubscription getSubscription2() {
		return subscription;
	}
	
	protected void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	/**
	 * Default source requests no fields, and a fresh FieldSet is built on each call.
	 */
	@Override
	public FieldSet getRecordSet() {
		return new FieldSet();
	}

	@Override
	public OptionSet getRecordInfo() {
		return OptionSet.EMPTY;
	}
	
	/**
	 * Resolves the title resource through AppResources; sections built this way are expandable.
	 */
	protected ContractDetailsSection(String sectionId, ViewGroup layout, ContractDetailsContext detailsContext, ContractInfo dataSource, int layoutId, int title) {
		this(sectionId, layout, detailsContext, dataSource, layoutId, AppResources.getString(title), true);
	}

	ContractDetailsSection(String sectionId, ViewGroup layout, ContractDetailsContext detailsContext, ContractInfo dataSource, int layoutId, String title) {
		this(sectionId, layout, detailsContext, dataSource, layoutId, title, true);
	}

	ContractDetailsSection(String sectionId, ViewGroup layout, ContractDetailsContext detailsContext, ContractInfo dataSource, int layoutId, String title, boolean expandable) {
		this(sectionId, layout, detailsContext, dataSource, layoutId, title, expandable, null);
	}
	
	/**
	 * Order matters: the subscription is created first, then the shell views, then onSetup, then
	 * the content layout; so onSetup cannot use views from layoutId, while onInflated can.
	 */
	ContractDetailsSection(String sectionId, ViewGroup layout, ContractDetailsContext detailsContext, ContractInfo dataSource, int layoutId, String title, boolean expandable, Object setupData) {
		this.sectionId = sectionId;
		this.layoutId = layoutId;
		this.expandable = expandable;
		this.dataSource = dataSource;
		this.detailsContext = detailsContext;
		// createSubscription is overridable and runs inside this constructor, before any subclass
		// field initializers have run.
		this.subscription  = createSubscription(detailsContext);
		this.listeners = new ArrayList<ContractDetailsEventListener>();
		// The context's listener, when present, is always the first listener notified.
		ContractDetailsEventListener eventListener = detailsContext.eventListener();
		if (eventListener != null) {
			listeners.add(eventListener);
		}
		
		// Inflated with attachToRoot false and then added explicitly, so rootView is the shell
		// itself rather than the parent layout.
		this.rootView = LayoutInflater.from(layout.getContext()).inflate(R.layout.contract_details_section, layout, false);
		layout.addView(rootView);

		inflateTitle(title);

		this.sectionContainer = (ViewGroup) rootView.findViewById(R.id.sectionContainer);
		// Emptied and hidden so every section starts collapsed, matching expanded being false.
		sectionContainer.removeAllViews();
		sectionContainer.setVisibility(View.GONE);

		onSetup(setupData);
		ensureInflated();
	}
	
	/**
	 * By default the activity-wide subscription shares one section subscription per section id.
	 */
	protected SectionSubscription createSubscription(ContractDetailsContext detailsContext) {
		return detailsContext.getSubscription().getOrCreateSection(detailsContext.activity(), getSectionId());
	}

	
	
	/**
	 * Returns the title container so subclasses can add extra views to it after calling super.
	 */
	protected View inflateTitle(String title) {
		View sectionTitle = rootView.findViewById(R.id.sectionTitleContainer);
		((TextView) sectionTitle.findViewById(R.id.sectionTitle)).setText(title);
		indicator =  (ChevronView) sectionTitle.findViewById(R.id.sectionIndicator);
		
		// The listener is attached only when the section is expandable at inflate time; the click
		// handler checks the flag again, so a later setExpandable(false) disables clicks.
		if(expandable) {
			sectionTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!expandable) {
						return;
					}
					
					Animation anim = sectionContainer.getAnimation();
					boolean isAnimating = anim != null && anim.hasStarted() && !anim.hasEnded();
		            if (isAnimating) {
	                    // ignore clicks while the previous animation is still running
	                    return;
                    }
					
					final boolean wasExpanded = isExpanded();
					
					int expandableHeight;
					
					// Collapsing starts from the current height. Expanding makes the container
					// visible, measures its natural height at the root's exact width, and then
					// sets the height to 1 so the animation grows from almost nothing.
					if (wasExpanded) {
						expandableHeight = sectionContainer.getHeight();
						setExpanded(false);
					} else {
						setExpanded(true);
						ActivityHelper.setViewVisibleOrGone(sectionContainer, true);
						// measure expandable layout height
						sectionContainer.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						expandableHeight = sectionContainer.getMeasuredHeight();
						sectionContainer.getLayoutParams().height = 1;
						
					}
					// section is reloaded to get all required fields for expanded state
					if (getSubscription2() != null) {
		        		getSubscription2().refresh2();
		        	}
					
					final int targetHeight = expandableHeight;
					
					Animation a = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							int newHeight;
							// The last frame switches to WRAP_CONTENT so content can resize later.
							// Earlier frames scale the target height: expanding to 240 px gives
							// 120 px at time 0.5, and collapsing from 240 px gives 180 px at time
							// 0.25.
							if (interpolatedTime == 1) {
								newHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
							} else {
								newHeight = (int) (targetHeight * (wasExpanded ? (1 - interpolatedTime) : interpolatedTime));
							}
							
							sectionContainer.getLayoutParams().height = newHeight;
							sectionContainer.requestLayout();
						}
						@Override
						public boolean willChangeBounds() {
							return true;
						}

						@Override
                        public boolean willChangeTransformationMatrix() {
	                        return false;
                        }
					};
					a.setDuration(300);
					a.setAnimationListener(new AnimationAdapter() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// A collapsing container stays visible while it shrinks and is hidden
							// only once the animation ends.
							if (wasExpanded) {
								sectionContainer.setVisibility(View.GONE);
							}
							ContractDetailsSection.this.onExpandFinished(!wasExpanded);
							notifyListeners(AnimationEvent.ANIMATION_FINISHED, !wasExpanded);
						}
					});
					sectionContainer.startAnimation(a);   
					updateChevron(!wasExpanded);
					
					ContractDetailsSection.this.onExpandStarted(!wasExpanded);
					notifyListeners(AnimationEvent.ANIMATION_STARTED, !wasExpanded);
				}
			});
		} else {
			indicator.setVisibility(View.GONE);
		}
		return sectionTitle;
	}
	
	/**
	 * true selects the UP chevron and false the DOWN one.
	 */
	private void updateChevron(boolean wasExpanded) {
	    indicator.setDirection(wasExpanded ? ChevronDrawable.ChevronDirection.UP : ChevronDrawable.ChevronDirection.DOWN);
    }

	/**
	 * Changes state, content inflation, chevron and subscription activity only; visibility and
	 * animation are left to the callers.
	 */
	protected void setExpanded(boolean b) {
		expanded = b;
		ensureInflated();
		updateChevron(b);
		if (getSubscription2() != null) {
			getSubscription2().setActive(expanded);
		}
    }
	
	/**
	 * Shows or hides the container at once, with no animation and no listener notification.
	 */
	public void setContainerVisible(boolean b) {
		setExpanded(b);
		ActivityHelper.setViewVisibleOrGone(sectionContainer, b);
    }
	
	private void ensureInflated() {
		if (contentView == null) {
			contentView = LayoutInflater.from(rootView.getContext()).inflate(layoutId, sectionContainer, true);
			onInflated();
		}
	}

	/**
	 * May be called off the UI thread; the view work in updateRecord is posted to the activity's
	 * UI thread.
	 */
	@Override
	public void updateFromRecord(final ContractRecord record) {
		detailsContext.activity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ContractDetailsSection.this.updateRecord(record);
			}
		});
	}
	
	public void updateRecord(ContractRecord record) {
	    
	}

	protected abstract void onSetup(Object setupData);

	protected void onInflated() {}

	public void saveState(Bundle bundle) {}

	public void restoreState(Bundle bundle) {
	}

	/**
	 * Also removes the context's event listener added in the constructor.
	 */
	public void clearListeners() {
	    listeners.clear();
    }
	
    private static enum AnimationEvent { ANIMATION_STARTED, ANIMATION_FINISHED }
    
    public void setRootVisible(boolean visible) {
    	ActivityHelper.setViewVisibleOrGone(rootView, visible);
    }

	/**
	 * Height of the whole section as laid out, 0 before layout.
	 */
	public int contentHeight() {
		return rootView.getHeight();
	}

	public boolean isSupported() {
		return supported;
	}

	/**
	 * An unsupported section stays hidden.
	 */
	public void setSupported(boolean supported) {
		this.supported = supported;
		setRootVisible(supported);
	}

	public boolean isVisible() {
		return rootView != null && rootView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Calls the started or finished callback on each listener with the section id and whether the
	 * section is opening.
	 */
	private void notifyListeners( AnimationEvent event, boolean expanding ) {
		for (ContractDetailsEventListener listener : listeners) {
			switch(event) {
			case ANIMATION_FINISHED:
				listener.onStateChangeFinished(sectionId, this, expanding);
				break;
				
			case ANIMATION_STARTED:
				listener.onStateChangeStarted(sectionId, this, expanding);
				break;
			}
		}
	}
	
	protected void onExpandStarted(boolean isExpand) {}
	protected void onExpandFinished(boolean isExpand) {}

	
	/**
	 * 120 sp converted to pixels for the current display.
	 */
	int getDefaultHeight() {
		return UiUtils.spToPx(120);
	}
}
