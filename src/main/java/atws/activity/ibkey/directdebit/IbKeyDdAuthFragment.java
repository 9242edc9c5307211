/*
 * Shows one Direct Debit request in detail, with its amount, bank, dates and description, plus
 * deny and authorize buttons, and lists its related requests below through the inherited adapter.
 * setRequest stores the request and feeds its related requests to the list, or nothing while it is
 * updating. It then fills the view if one exists and refreshes the activity title.
 * onCreateViewGuarded fills or hides the view for a request that was set before the view was
 * built. Button clicks pass the current request id to the listener.
 */
package atws.activity.ibkey.directdebit;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.directdebit.DirectDebitRequest;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Fragment that represents an authorization dialog for a Direct Debit request.
 */
public class IbKeyDdAuthFragment extends IbKeyDdRequestsFragment<IbKeyDdAuthFragment.AuthListener, DirectDebitRequest> {

    /**
     * The functional interface to delegate user interaction handling back to the owner activity.
     */
    interface AuthListener extends IbKeyDdRequestsFragment.RequestListener {
        void onHelpClicked();

        void onAuthorizeClicked(long id);

        void onDenyClicked(long id);
    }

    /**
     * Argument key for the account id shown at the top of the dialog.
     */
    private static final String ACCOUNT_ID = "accountId";

    /**
     * Null until setRequest is called; while it is null the root view is hidden and the deny and
     * authorize buttons do nothing.
     */
    private DirectDebitRequest m_request;

    private TextView m_amountTV;
    private TextView m_bankTV;
    private TextView m_infoTV;
    private TextView m_dateTV;
    private TextView m_descTV;
    private View m_requestsSeparator;
    private View m_requestsTitle;
    private RecyclerView m_requestRV;
    private View m_updatingPB;
    private View m_denyBtn;
    private View m_authBtn;

    @Override
    protected int getTitleTextResId() {
        // Singular title when no request is set or it has no related requests, plural otherwise.
        return m_request == null || m_request.getRelated().length <= 0
                ? R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_S
                : R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_P;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return m_requestRV;
    }

    public static IbKeyDdAuthFragment createFragment(String accountId) {
        IbKeyDdAuthFragment fragment = new IbKeyDdAuthFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID, accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_directdebit_auth_fragment, container, false);
        m_requestsSeparator = view.findViewById(R.id.requestsSeparator);
        m_requestsTitle = view.findViewById(R.id.requestsTitleTextView);
        m_requestRV = (RecyclerView) view.findViewById(R.id.requestRecyclerView);
        m_updatingPB = view.findViewById(R.id.updatingProgressBar);

        m_amountTV = (TextView) view.findViewById(R.id.amountTextView);
        m_bankTV = (TextView) view.findViewById(R.id.bankTextView);
        m_dateTV = (TextView) view.findViewById(R.id.dateTextView);
        m_infoTV = (TextView) view.findViewById(R.id.infoTextView);
        m_descTV = (TextView) view.findViewById(R.id.descriptionTextView);

        // Account.
        Bundle args = getArguments();
        String accountId = args.getString(ACCOUNT_ID);
        ((TextView) view.findViewById(R.id.accountTextView)).setText(accountId);

        // Help.
        View helpButton = view.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onHelpClicked();
                }
            }
        });

        // Deny.
        m_denyBtn = view.findViewById(R.id.denyButton);
        m_denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the click when no request has been set yet.
                if (getListener() != null && m_request != null) {
                    getListener().onDenyClicked(m_request.getId());
                }
            }
        });

        m_authBtn = view.findViewById(R.id.authorizeButton);
        m_authBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null && m_request != null) {
                    getListener().onAuthorizeClicked(m_request.getId());
                }
            }
        });

        // A request may be supplied before the view exists, in which case the UI is filled here;
        // otherwise the view stays hidden until setRequest shows it.
        if (m_request != null) {
            initUI();
        } else {
            view.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void setDataItems(DirectDebitRequest[] data, int... expandedGroups) {
        // Items come only from setRequest, which calls the base implementation directly, so
        // callers cannot replace the related list apart from the request.
        throw new UnsupportedOperationException("IbKeyDdAllRequestsFragment does not support setDataItems(IbKeyDdRequest[]).");
    }

    private void initUI() {
        // Theme colours are resolved from a text view's context, so this must run only after
        // onCreateViewGuarded has bound the text views.
        int negColor = UiUtils.resolveThemeColor(m_infoTV.getContext(), R.attr.negative);
        int posColor = UiUtils.resolveThemeColor(m_infoTV.getContext(), R.attr.positive);
        int secColor = UiUtils.resolveThemeColor(m_infoTV.getContext(), R.attr.secondary_text);

        m_amountTV.setText(m_request.getColoredText(posColor, secColor));
        m_bankTV.setText(m_request.getTitleSpan(secColor));
        m_infoTV.setText(m_request.getFormattedDate(negColor, secColor));
        m_dateTV.setText(m_request.getDateString());

        // While the request is updating, the description, both buttons and the related-requests
        // header are hidden and only the progress bar shows; setRequest has already emptied the
        // list.
        if (m_request.isUpdating()) {
            m_descTV.setVisibility(View.GONE);
            m_denyBtn.setVisibility(View.GONE);
            m_authBtn.setVisibility(View.GONE);
            // The separator view may be missing from the inflated layout, so it is null-checked
            // each time.
            if (m_requestsSeparator != null) {
                m_requestsSeparator.setVisibility(View.GONE);
            }
            m_requestsTitle.setVisibility(View.GONE);
            m_updatingPB.setVisibility(View.VISIBLE);
        } else {
            m_descTV.setVisibility(View.VISIBLE);
            // An editable request gets the fixed update-required text. Otherwise the text names
            // the date from computeDateParts in short date and time styles, and passes bold tags
            // as format arguments that Html.fromHtml turns into styling.
            if (m_request.isEditable()) {
                m_descTV.setText(R.string.IBKEY_DIRECTDEBIT_UPDATE_REQUIRED_DESC);
            } else {
                Spanned desc = Html.fromHtml(AppResources.formatString(R.string.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                .format(new Date(m_request.computeDateParts())), "<b>", "</b>"));
                m_descTV.setText(desc);
            }

            // Deny shows only for cancelable requests and authorize only for editable ones.
            UiUtils.setVisibleOrGone(m_denyBtn, m_request.isCancelable());
            UiUtils.setVisibleOrGone(m_authBtn, m_request.isEditable());
            m_updatingPB.setVisibility(View.GONE);

            if (m_request.getRelated().length > 0) {
                if (m_requestsSeparator != null) {
                    m_requestsSeparator.setVisibility(View.VISIBLE);
                }
                m_requestsTitle.setVisibility(View.VISIBLE);
            } else {
                if (m_requestsSeparator != null) {
                    m_requestsSeparator.setVisibility(View.GONE);
                }
                m_requestsTitle.setVisibility(View.GONE);
            }
        }
    }

    public void setRequest(DirectDebitRequest request) {
        m_request = request;

        View view = getView();
        if (request == null) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        } else {
            if (m_request.isUpdating()) {
                // An updating request shows no related items, so the list is cleared with an empty
                // array.
                super.setDataItems(new DirectDebitRequest[]{});
            } else {
                super.setDataItems(m_request.getRelated());
            }

            // Without a view, the UI is filled later by onCreateViewGuarded.
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                initUI();
            }
        }

        // The title depends on the request, so refresh it.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getTitleTextResId());
        }
    }

    @Override
    protected boolean isItemClickable() {
        return false;
    }
}
