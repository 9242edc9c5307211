/*
 * Shows the outcome of a failed check deposit: a fixed title and message, the error icon, the
 * front photo of the check and a list of reasons, with a done button that acts as a back press.
 * The bitmap and reasons travel in the arguments built by createFragment and are read each time
 * the view is created.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

public class IbKeyCheckFailedFragment extends IbKeyBaseFragment {
    private static final String CHECK_FRONT = "IbKeyCheckResultFragment.checkFront";
    private static final String REASONS = "IbKeyCheckFailedFragment.reasons";

    /**
     * Bitmap is Parcelable, so it goes straight into the bundle. reasons must not be null, since
     * the adapter reads its length.
     */
    public static IbKeyCheckFailedFragment createFragment(String[] reasons, Bitmap check) {
        IbKeyCheckFailedFragment fragment = new IbKeyCheckFailedFragment();
        Bundle args = new Bundle();
        args.putParcelable(IbKeyCheckFailedFragment.CHECK_FRONT, check);
        args.putStringArray(IbKeyCheckFailedFragment.REASONS, reasons);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ibkey_check_failed_fragment, container, false);

        TextView titleTV = (TextView) view.findViewById(R.id.titleTextView);
        titleTV.setText(R.string.IBKEY_DEPOSITCHECK_FAILED_TITLE);

        TextView messageTV = (TextView) view.findViewById(R.id.messageTextView);
        messageTV.setText(R.string.IBKEY_DEPOSITCHECK_FAILED_MESSAGE);

        ImageView checkResultImage = (ImageView) view.findViewById(R.id.resultImageView);
        checkResultImage.setImageResource(IbKeyAlertFragment.errorImage());

        Bitmap checkImageBitmap = getArguments().getParcelable(CHECK_FRONT);
        ImageView checkFrontImage = (ImageView) view.findViewById(R.id.checkImageView);
        checkFrontImage.setImageBitmap(checkImageBitmap);

        RecyclerView reasonsRV = (RecyclerView) view.findViewById(R.id.reasonRecyclerView);
        String[] reasons = getArguments().getStringArray(REASONS);
        reasonsRV.setAdapter(new ReasonsAdapter(getContext(), reasons));

        // Done goes through the activity's back handling rather than removing the fragment
        // directly.
        View backButton = view.findViewById(R.id.doneButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Shows one text row per reason, in array order.
     */
    private static class ReasonsAdapter extends RecyclerView.Adapter<ReasonsAdapter.ReasonViewHolder> {
        private final LayoutInflater inflater;
        private final String[] reasons;

        ReasonsAdapter(Context context, String[] reasons) {
            this.inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            this.reasons = reasons;
        }

        @Override
        public ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The platform one-line item layout, whose text view has the id text1 that the holder
            // looks up.
            View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ReasonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReasonViewHolder holder, int position) {
            holder.textView.setText(reasons[position]);
        }

        @Override
        public int getItemCount() {
            return reasons.length;
        }

        static class ReasonViewHolder extends RecyclerView.ViewHolder {
            public final TextView textView;

            ReasonViewHolder(View itemView) {
                super(itemView);
                this.textView = (TextView) itemView.findViewById(android.R.id.text1);
            }
        }
    }
}
