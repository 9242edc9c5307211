/*
 * Builds the list of selected chart studies shown inside a ChartDataModel dialog, one StudyWrapper
 * row per study from StudyManager. Rows expand to show parameters through toggleItem, one row can
 * be held as selected until clearSelection resets its remove button, and the add button opens an
 * AddStudyDialog whose dismissal rebuilds the list if the selection changed. saveStudies writes
 * StudyManager's selection string to ApplicationSettings and calls the callback; resetSelection,
 * removeStudy and toggles that change something all pass through it.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import atws.shared.R;
import atws.shared.persistent.ApplicationSettings;
import chart.Study;
import chart.StudyManager;

public class StudiesPanel {

    private final ViewGroup holder;
    private OrderListener.Callback callback;
    private final String symbol;
    private final List<StudyWrapper> studyItems = new ArrayList<StudyWrapper>();
    /**
     * Row whose remove button is reset by clearSelection.
     */
    private StudyWrapper selectedItem;
    /**
     * Row with parameters that is currently expanded, or null.
     */
    private StudyWrapper expandedItem;
    private ChartDataModel dialog;
    private AddStudyDialog studiesDialog;

    public View getView() {
        return holder;
    }

    public StudiesPanel( ChartDataModel dialog, String contractSymbol, OrderListener.Callback callback ) {
        this.dialog = dialog;
        this.symbol = contractSymbol;
        this.callback = callback;
        final Context ctx = dialog.getContext();
        // Inflated without a parent; the caller attaches it through getView.
        holder = (ViewGroup)LayoutInflater.from( ctx ).inflate( R.layout.studies_holder, null );
        rebuildList( ctx );
        holder.findViewById( R.id.add_study ).setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                clearSelection();
                final Activity ownerActivity = StudiesPanel.this.dialog.getOwnerActivity();
                showStudiesDialog( ownerActivity );
            }
        } );
    }

    public String getSymbol() {
        return symbol;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Dismisses and drops the add-study dialog so the next open creates a fresh one, collapses all
     * rows, and saves through resetSelection.
     */
    public void close() {
        if( studiesDialog != null ) {
            studiesDialog.dismiss();
            studiesDialog = null;
        }
        for( StudyWrapper item : studyItems ) {
            item.collapse();
        }
        resetSelection();
    }

    /**
     * Discards all rows and wrappers, so expandedItem is reset too; rows follow the order of
     * StudyManager.getSelectedArray.
     */
    protected void rebuildList( Context ctx ) {
        final ViewGroup itemsHolder = (ViewGroup)holder.findViewById( R.id.studies_holder );
        itemsHolder.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from( ctx );
        studyItems.clear();
        expandedItem = null;
        for( Study study : StudyManager.getSelectedArray() ) {
            View itemView = inflater.inflate( R.layout.study_item, itemsHolder, false );
            StudyWrapper item = new StudyWrapper( itemView, study, this );
            studyItems.add( item );
            itemsHolder.addView( itemView );
        }
    }

    public void refresh() {
        rebuildList( dialog.getContext() );
    }

    /**
     * Updates each row's enabled state without rebuilding.
     */
    public void refreshItems() {
        for( StudyWrapper item : studyItems ) {
            item.updateEnabled();
        }
    }

    private void showStudiesDialog( Activity activity ) {
        // Created once and reused while the panel keeps it.
        if( studiesDialog == null ) {
            studiesDialog = new AddStudyDialog( activity, symbol, dialog.getCallback() );
            studiesDialog.setOwnerActivity( dialog.getOwnerActivity() );
            studiesDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                @Override public void onDismiss( DialogInterface dialogInterface ) {
                    // Compared before resetSelection, because resetSelection saves the current
                    // selection and would make the two strings equal.
                    boolean changed = !StudyManager.getSelectionString().equals( ApplicationSettings.instance.getChartUserStudiesConfig() );
                    resetSelection();
                    if( changed ) {
                        if( !dialog.isChanged() ) dialog.setChanged( true );
                        rebuildList( holder.getContext() );
                        int size = studyItems.size();
                        // After a change the last row is toggled open; an empty list toggles
                        // nothing.
                        if( size > 0 ) {
                            toggleItem( studyItems.get( size - 1 ) );
                        }
                    }
                }
            } );
        }
        studiesDialog.show();
    }

    /**
     * Removes the study from the selection, then rebuilds and saves.
     */
    public void removeStudy( Study study ) {
        StudyManager.removeSelected( study );
        rebuildList( holder.getContext() );
        // Cleared first so clearSelection does not reset a row that rebuildList has already
        // discarded.
        selectedItem = null;
        resetSelection();
    }

    protected void setSelected( StudyWrapper studyWrapper ) {
        selectedItem = studyWrapper;
    }

    protected void clearSelection() {
        if( selectedItem != null ) {
            selectedItem.resetRemoveButton();
            selectedItem = null;
        }
    }

    /**
     * Every call persists the selection and fires onStudiesChanged, even when nothing changed.
     */
    public void resetSelection() {
        for( StudyWrapper item : studyItems ) {
            item.setExpanded( false );
        }
        expandedItem = null;
        clearSelection();
        saveStudies();
    }

    /**
     * Rows with parameters expand one at a time: for rows A and B with parameters and none
     * expanded, toggling A collapses B, expands A and sets expandedItem to A; toggling A again
     * collapses it. A row without parameters is always expanded and clears expandedItem. Selection
     * is cleared and studies saved only when another row has parameters or the toggled row
     * collapses.
     */
    public void toggleItem( StudyWrapper selectedItem ) {
        boolean changed = false;
        for( StudyWrapper item : studyItems ) {
            if( item != selectedItem ) {
                if( item.hasParams() ) {
                    item.setExpanded( false );
                    changed = true;
                }
            } else {
                if( !item.hasParams() ) {
                    item.setExpanded( true );
                    expandedItem = null;
                } else if( item == expandedItem ) {
                    item.setExpanded( false );
                    expandedItem = null;
                    changed = true;
                } else {
                    item.setExpanded( true );
                    expandedItem = item;
                }
            }
        }
        if( changed ) {
            clearSelection();
            saveStudies();
        }
    }

    private void saveStudies() {
        String config = StudyManager.getSelectionString();
        AppLog.logWithFlag( "save last user selected studies config: " + config, true );
        ApplicationSettings.instance.setChartUserStudiesConfig( config );
        callback.onStudiesChanged();
    }
}
