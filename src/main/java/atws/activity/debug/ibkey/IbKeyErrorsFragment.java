/*
 * Hosts a RecyclerView of all result codes and forwards the entry the user clicks to a listener,
 * which the controller sets.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.IbKeyErrorEntry;
import atws.shared.ui.SelectableAdapter;

public class IbKeyErrorsFragment extends IbKeyBaseFragment {

    /**
     * May be null; clicks are then ignored.
     */
    private OnErrorSelectedListener m_listener;

    interface OnErrorSelectedListener {
        void onErrorSelected(IbKeyErrorEntry entry);
    }

    public void setOnIbKeyErrorsFragmentListener(OnErrorSelectedListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_errors_fragment, container, false);
        RecyclerView errorsRecyclerView = (RecyclerView) root.findViewById(R.id.errorsRecyclerView);
        // Fixed size holds because the adapter's item count never changes after construction.
        errorsRecyclerView.setHasFixedSize(true);
        // A new adapter is built each time the view is created, so the entries are rebuilt from
        // ResultCode each time.
        IbKeyErrorsAdapter adapter = new IbKeyErrorsAdapter(getActivity());
        errorsRecyclerView.setAdapter(adapter);

        adapter.setClickListener(new SelectableAdapter.OnItemClickListener<IbKeyErrorEntry>() {
            @Override public void onItemClick(SelectableAdapter sender, IbKeyErrorEntry item, View view) {
                // The listener is read at click time, so a listener set after the view was created
                // still receives clicks.
                if (m_listener != null) {
                    m_listener.onErrorSelected(item);
                }
            }
        });

        return root;
    }

}
