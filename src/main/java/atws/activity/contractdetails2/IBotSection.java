/*
 * Implements a contract details section that points the user to IBot for the shown contract. Once
 * its layout is inflated, it hides the row title and fills the label with the contract
 * description. It also sets a four-line hint and wires a button that starts the bot activity with
 * the "QuoteDetails" source and the screen's record. onSetup has no work to do.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppLog;
import app.prompt.ContractInfo;
import atws.app.R;
import atws.shared.activity.bot.BotLauncher;
import atws.shared.localization.AppResources;
import atws.shared.persistent.CdSectionWrapperId;

public class IBotSection extends ContractDetailsSection {
    
    /**
     * Supplies both the section id and its caption resource.
     */
    public static final CdSectionWrapperId persistentKey = CdSectionWrapperId.IBOT;

    private TextView iBotLabel;

    IBotSection(ContractDetailsContext context, ViewGroup parentLayout, ContractInfo dataSource) {
        super(persistentKey.getId(), parentLayout, context, dataSource, R.layout.ask_ibot_layout, persistentKey.getCaptionId());
    }

    @Override
    protected void onInflated() {
        // Runs from the super constructor through ensureInflated, so the label is already found by
        // the time construction finishes.
        getRootView().findViewById(R.id.iBotRowTitle).setVisibility(View.GONE);
        iBotLabel = (TextView) getRootView().findViewById(R.id.iBotRowLabel);
        setIBotText(ContractDetailsActivity2.getDescription(getDataSource()));
        TextView iBotAdvOptions = (TextView) getRootView().findViewById(R.id.iBotAdvOptions);
        iBotAdvOptions.setText(R.string.MORE_MKT_DATA_ON_IBOT);
        iBotAdvOptions.setLines(4);
        
        Button askIBotLink = (Button) getRootView().findViewById(R.id.askIBotLink);
        askIBotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BotLauncher.startBotActivity(getDetailsContext().activity(), "QuoteDetails", getDetailsContext().record(), null);
            }
        });
    }

    /**
     * Does nothing while iBotLabel is still null. Otherwise it sets the GET_MORE_INFO_FROM_IBOT
     * format string with the contract name filled in.
     */
    void setIBotText(CharSequence contractName) {
        if (iBotLabel != null && !AppLog.isEqual(iBotLabel.getText(), contractName.toString())) {
            iBotLabel.setText(String.format(AppResources.getString(R.string.GET_MORE_INFO_FROM_IBOT), contractName));
        }
    }
    
    @Override
    protected void onSetup(Object setupData) {
        
    }

}
