/*
 * Lists company search results as cards showing the company name and symbol, coloring the first
 * stretch of each that matches the current search pattern. The base adapter frames the cards with
 * a spacer and a footer and passes zero-based indices to bindItemViewHolder. That method looks up
 * the company and hands it to the holder together with the pattern stored by setPattern. Tapping a
 * card starts a new contract search by name for that company through the activity's subscription.
 */
package atws.activity.selectcontract;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.prompt.ContractListResponse;
import app.prompt.SearchType;

import atws.app.R;
import atws.shared.util.UiUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompanySearchAdapter extends BaseQueryContractAdapter<ContractListResponse> {

    /**
     * Must be set before any row is bound, since highlight calls matcher on it for every non-null
     * text.
     */
    private Pattern pattern;

    public void setPattern(Pattern pattern)
    {
        this.pattern = pattern;
    }

    public CompanySearchAdapter(QueryContractActivity activity)
    {
        super(activity);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        View view = getInflater().inflate(R.layout.query_contract_company_card, parent, false);
        return new CompanyViewHolder(view);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ContractListResponse company = getItems().get(position);
        ((CompanyViewHolder)holder).bind(company, pattern);
    }

    public class CompanyViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * One span instance per holder, in the theme's primary text color, reused for every
         * highlight.
         */
        private final ForegroundColorSpan highlightSpan;
        private final TextView symbolView;
        private final TextView companyView;
        /**
         * The last bound company, read by the click handler, so a click acts on whatever row the
         * holder currently shows.
         */
        private ContractListResponse company;

        public CompanyViewHolder(View itemView)
        {
            super(itemView);
            symbolView = (TextView)itemView.findViewById(R.id.symbol);
            companyView = (TextView)itemView.findViewById(R.id.company);
            UiUtils.setContentDescriptionRes(companyView, R.id.company, "COMPANY");
            int color = UiUtils.getThemeColorForView(itemView, R.attr.primary_text);
            highlightSpan = new ForegroundColorSpan(color);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    openCompany();
                }
            });
        }

        /**
         * Falls back to the canonical name. Both may still be null, in which case highlight clears
         * the view.
         */
        public void bind(ContractListResponse company, Pattern pattern)
        {
            this.company = company;
            String companyName = company.getCompanyName();
            if (companyName == null) {
                String companyCanonical = company.getCanonicalName();
                if (companyCanonical != null) {
                    companyName = companyCanonical;
                }
            }
            highlight(companyView, companyName, pattern);
            String symbol = company.getSymbol();
            highlight(symbolView, symbol, pattern);
            UiUtils.setContentDescriptionPair(symbolView, symbol, "SYMBOL");
        }

        private void highlight(TextView view, String text, Pattern pattern)
        {
            int start = -1;
            int end = -1;
            if (text == null) {
                view.setText(null);
                return;
            }
            // Matching runs on a lowercased copy, while the span is placed on the original text at
            // the same indices, so the pattern is expected to match lowercase input. Only the
            // first match is colored: for the text "Apple Inc" and the pattern "pl", the span
            // covers indices 2 to 4.
            Matcher matcher = pattern.matcher(text.toLowerCase());
            if (matcher.find()) {
                start = matcher.start();
                end = matcher.end();
            }
            // With no match, start stays -1 and the plain text is shown.
            if (start > -1) {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(spannableString);
            } else {
                view.setText(text);
            }
        }

        private void openCompany()
        {
            // The search text is the bound company's describe() output, searched in NAME mode.
            getActivity().subscription().searchContracts(company.describe(), SearchType.Mode.NAME, null);
        }
    }
}
