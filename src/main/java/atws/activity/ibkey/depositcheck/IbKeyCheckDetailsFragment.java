/*
 * Shows the details of one check deposit: account, colored amount, date, status text and optional
 * message, request id, two reference rows and the check image. setCheck may come before or after
 * the view exists. The check and its images are stored, then applied either at once or in
 * onViewCreatedGuarded. Theme colors are resolved once in onCreateGuarded, and the detail rows are
 * inflated into a ViewStub whose id, like the image and progress bar ids, comes from overridable
 * getters.
 */
package atws.activity.ibkey.depositcheck;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.activity.ibkey.directdebit.ImageFragment;
import atws.app.R;
import atws.ibkey.check.DirectDebitCheck;
import atws.shared.util.UiUtils;

public class IbKeyCheckDetailsFragment extends IbKeyBaseFragment {
    private ProgressBar m_updatingPB;
    private ImageView m_checkIV;
    private TextView m_accountTV;
    private TextView m_amountTV;
    private TextView m_dateTV;
    private TextView m_statusTV;
    private TextView m_statusMessageTV;
    private TextView m_idTV;
    private TextView m_checkRoutingNumberTV;
    private TextView m_checkAccountNumberTV;

    private DirectDebitCheck m_check;
    private ImageFragment.CheckImage m_images;

    private int m_negativeFgColor;
    private int m_positiveFgColor;
    private int m_secondaryFgColor;

    public static IbKeyCheckDetailsFragment createFragment() {
        return new IbKeyCheckDetailsFragment();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Resolved once per instance and reused by every initCheckUI call.
        m_negativeFgColor = UiUtils.resolveThemeColor(getContext(), R.attr.negative);
        m_positiveFgColor = UiUtils.resolveThemeColor(getContext(), R.attr.positive);
        m_secondaryFgColor = UiUtils.resolveThemeColor(getContext(), R.attr.secondary_text);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ibkey_check_details_fragment, container, false);
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_checkIV = (ImageView) view.findViewById(getCheckImageViewId());
        m_updatingPB = (ProgressBar) view.findViewById(getProgressBarId());

        // The stub is given the content layout and inflated each time a view is created. Inflating
        // replaces the stub, so this runs once per view.
        ViewStub contentStub = (ViewStub) view.findViewById(getContentViewStubId());
        contentStub.setLayoutResource(R.layout.ibkey_check_details_content);
        View content = contentStub.inflate();
        m_accountTV = (TextView) content.findViewById(R.id.accountValue);
        m_amountTV = (TextView) content.findViewById(R.id.amountValue);
        m_dateTV = (TextView) content.findViewById(R.id.dateValue);
        m_statusTV = (TextView) content.findViewById(R.id.statusValue);
        m_statusMessageTV = (TextView) content.findViewById(R.id.statusMessageValue);
        m_idTV = (TextView) content.findViewById(R.id.requestIdValue);
        m_checkRoutingNumberTV = (TextView) content.findViewById(R.id.checkRoutingNumberValue);
        m_checkAccountNumberTV = (TextView) content.findViewById(R.id.checkAccountNumberValue);

        // Applies a check that was passed in before the view existed.
        if (m_check != null) {
            initCheckUI(m_check);
        }
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling m_updatingPB also tells setCheck that no view is present.
        m_updatingPB = null;
        m_checkIV = null;

        m_accountTV = null;
        m_amountTV = null;
        m_dateTV = null;
        m_statusTV = null;
        m_statusMessageTV = null;
        m_idTV = null;
        m_checkRoutingNumberTV = null;
        m_checkAccountNumberTV = null;
    }

    /**
     * Hides the image when there are no images or no bitmap. Setting the bitmap first also clears
     * an earlier image when the new one is null.
     */
    private void initCheckImage() {
        if (m_images != null) {
            Bitmap bitmap = m_images.getBitmap();
            m_checkIV.setImageBitmap(bitmap);
            if (bitmap != null) {
                m_checkIV.setVisibility(View.VISIBLE);
                return;
            }
        }
        m_checkIV.setVisibility(View.GONE);
    }

    private void initCheckUI(DirectDebitCheck check) {
        // The progress bar shows only while the check reports that it is updating.
        m_updatingPB.setVisibility(check.isUpdating() ? View.VISIBLE : View.GONE);
        m_accountTV.setText(check.getParent().getDisplayName());
        m_amountTV.setText(check.getColoredText(m_positiveFgColor, m_secondaryFgColor));
        m_dateTV.setText(check.getDateString());

        CharSequence statusText = check.getFormattedDate(m_negativeFgColor, m_secondaryFgColor);
        m_statusTV.setText(statusText);
        CharSequence statusMessage = check.getMessage();
        // The message row collapses when the check has no message.
        if (statusMessage == null) {
            m_statusMessageTV.setVisibility(View.GONE);
        } else {
            m_statusMessageTV.setVisibility(View.VISIBLE);
            m_statusMessageTV.setText(statusMessage);
        }

        m_idTV.setText(Long.toString(check.getId()));
        m_checkRoutingNumberTV.setText(check.computeDateParts());
        m_checkAccountNumberTV.setText(check.getReference());

        initCheckImage();
    }

    /**
     * The check is stored even without a view. m_updatingPB stands for all detail views, since
     * they are set and cleared together.
     */
    public void setCheck(DirectDebitCheck check, ImageFragment.CheckImage images) {
        m_check = check;
        m_images = images;
        if (m_updatingPB != null) {
            initCheckUI(m_check);
        }
    }

    /**
     * Overridable so a subclass can supply a layout with different ids.
     */
    protected int getCheckImageViewId() {
        return R.id.checkImageView;
    }

    protected int getContentViewStubId() {
        return R.id.contentViewStub;
    }

    protected int getProgressBarId() {
        return R.id.updatingProgressBar;
    }
}
