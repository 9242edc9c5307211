/*
 * Shows two processing steps, upload and scan, as rows whose look follows a CheckState set by the
 * controller. Each step's state lives in a CheckStepView apart from its views, so it can be set
 * before the view exists and is applied once the rows are bound in onCreateViewGuarded. States are
 * saved as enum ordinals in onSaveInstanceGuarded and read back in onCreateGuarded, which runs
 * before view creation.
 */
package atws.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

public class IbKeyCheckProcessingFragment extends IbKeyBaseFragment {
    
    /**
     * These keys hold enum ordinals, so reordering CheckState changes what a saved state restores
     * to.
     */
    private static final String UPLOADING_STATE = "IbKeyCheckProcessingFragment.updatingState";
    private static final String SCANNING_STATE = "IbKeyCheckProcessingFragment.scanningState";
    
    /**
     * Steps are created with the fragment and start SCHEDULED, which keeps their rows hidden.
     */
    private final CheckStepView m_uploading = new CheckStepView(R.string.IBKEY_DEPOSITCHECK_PROCESSING_STEP_0);
    private final CheckStepView m_scanning = new CheckStepView(R.string.IBKEY_DEPOSITCHECK_PROCESSING_STEP_1);
    
    public enum CheckState {
        SCHEDULED, IN_PROGRESS, COMPLETED
    }
    
    public IbKeyCheckProcessingFragment() {
        super();
    }
    
    public CheckState getUploadingCheckState() {
        return m_uploading.getState();
    }
    
    public CheckState getScanningCheckState() {
        return m_scanning.getState();
    }
    
    public void setUploadingCheckState(CheckState state) {
        m_uploading.setState(state);
    }
    
    public void setScanningCheckState(CheckState state) {
        m_scanning.setState(state);
    }
    
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState != null) {
            // The current state is the fallback when a key is missing, and the ordinal is turned
            // back into a value through values().
            CheckState ust = CheckState.values()[savedInstanceState.getInt(UPLOADING_STATE, m_uploading.getState().ordinal())];
            m_uploading.setState(ust);
            
            CheckState sst = CheckState.values()[savedInstanceState.getInt(SCANNING_STATE, m_scanning.getState().ordinal())];
            m_scanning.setState(sst);
        }
    }
    
    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ibkey_check_processing_fragment, container, false);
        // Binding right after inflating applies any state set before the view existed.
        m_uploading.bindViews(rootView.findViewById(R.id.uploadingCheck));
        m_scanning.bindViews(rootView.findViewById(R.id.scanningCheck));
        return rootView;
    }
    
    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putInt(UPLOADING_STATE, m_uploading.getState().ordinal());
        outState.putInt(SCANNING_STATE, m_scanning.getState().ordinal());
    }
    
    /**
     * Pairs a step's state with its row views; the views stay null until bindViews.
     */
    private static class CheckStepView {
        private final int textResId;
        private CheckState state;
        private TextView label;
        private ViewFlipper flipper;
        private View rowView;
        
        CheckStepView(int textResId) {
            this.textResId = textResId;
            this.state = CheckState.SCHEDULED;
        }
        
        private void updateViews() {
            // SCHEDULED hides the row with INVISIBLE, which keeps its layout space. IN_PROGRESS
            // shows flipper child 1 with the label activated, and COMPLETED shows child 0 with the
            // label deactivated.
            switch (state) {
                case SCHEDULED:
                    rowView.setVisibility(View.INVISIBLE);
                    break;
                case IN_PROGRESS:
                    rowView.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(1);
                    label.setActivated(true);
                    break;
                case COMPLETED:
                    rowView.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(0);
                    label.setActivated(false);
                    break;
            }
        }
        
        CheckState getState() {
            return state;
        }
        
        void bindViews(View rowView) {
            this.rowView = rowView;
            label = (TextView)rowView.findViewById(R.id.textView);
            label.setText(textResId);
            flipper = (ViewFlipper)rowView.findViewById(R.id.viewFlipper);
            updateViews();
        }
        
        /**
         * Before bindViews, label is null, so the state is only stored and is drawn later by
         * bindViews.
         */
        void setState(CheckState state) {
            this.state = state;
            if (label != null) {
                updateViews();
            }
        }
        
    }
    
}
