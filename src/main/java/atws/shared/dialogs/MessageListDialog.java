/*
 * Suppressible dialog covering several messages, each with its own stored selection. The
 * constructor joins the messages into one option key for the parent, then replaces the top panel
 * with one inflated body per message. Each body is filled from extra_text, plus the header and
 * learn-more link at the same index. A selection is written under every message key and read back
 * from the first message that has one. The dialog counts as suppressed only when every message has
 * a stored value.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLog;

import app.order.OrderInfo;

import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.List;

public class MessageListDialog extends SuppressibleDialog {
    private final List<String> messages;

    public MessageListDialog(Activity activity, int layoutId, List<String> messages, boolean showDontShowAgain, boolean dontShowAgainStatus,
            int buttonLayoutId, List<String> extra_text, List<String> linkUrls, List<String> header_text, List<String> keys) {
        // The delimiter-joined string becomes the parent's option key; the overrides below work on
        // the individual messages instead.
        super(activity, layoutId, AppLog.join(messages, OrderInfo.delimiter), showDontShowAgain, dontShowAgainStatus, buttonLayoutId, keys);
        this.messages = messages;
        final ViewGroup topPanel = (ViewGroup) getDialogView().findViewById(ViewIds.text_top_panel);
        final LayoutInflater inflater = getLayoutInflater();
        topPanel.removeAllViews();
        // The loop runs over messages but reads extra_text at the same index, so extra_text needs
        // at least as many entries as there are messages. linkUrls and header_text may be shorter
        // or empty, and their missing entries are skipped.
        for (int i = 0; i < messages.size(); i++) {
            final View contentView = inflater.inflate(LayoutIds.message_suppressible_text_body, null);
            topPanel.addView(contentView);
            final TextView textView = (TextView) contentView.findViewById(ViewIds.label);
            final String message = extra_text.get(i);
            // An empty extra text leaves the body blank and skips its link and header, even when
            // those lists hold a value at this index.
            if (!AppLog.isEmpty(message)) {
                textView.setText(UiUtils.fromHtmlText(message));
                final String linkMessage = (!AppLog.isEmpty(linkUrls) && i < linkUrls.size()) ? linkUrls.get(i) : null;
                // Whitespace-only URLs count as absent. A URL u becomes the arguments <a href="u">
                // and </a> for the learn-more template.
                if (AppLog.isNotEmpty(AppLog.nullToEmpty(linkMessage).trim())) {
                    final TextView extraLinkTextView = (TextView) contentView.findViewById(ViewIds.extra_link);
                    extraLinkTextView.setText(UiUtils.fromHtmlText(AppResources.getFormattedString(
                                    StringIds.LEARN_MORE_2, new Object[] {
                                            "<a href=\"" + linkMessage + "\">",
                                            "</a>"})));
                    extraLinkTextView.setVisibility(View.VISIBLE);
                }
                final String headerMessage = (!AppLog.isEmpty(header_text) && i < header_text.size()) ? header_text.get(i) : null;
                if (AppLog.isNotEmpty(AppLog.nullToEmpty(headerMessage).trim())) {
                    final TextView headerTextView = (TextView) contentView.findViewById(ViewIds.header_label);
                    headerTextView.setText(headerMessage);
                    headerTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Saving user selection as preference
     */
    @Override
    public void storeSelection(String value) {
        // putOption chooses the store per key, so different messages may be written to different
        // stores.
        for (String message : messages) {
            putOption(message, value);
        }
    }

    /**
     * Check for user selection.
     */
    @Override
    protected String getSelection() {
        String value = null;
        // Returns the first non-empty stored value. If there is none, it returns the last
        // message's value, which may be empty or null; with no messages it returns null.
        for (String message : messages) {
            value = resolveSelection(message);
            if (!AppLog.isEmpty(value)) {
                break;// as soon as we found not empty value for message (value from one of keys) then break.
            }
        }
        return value;
    }

    /**
     * Return true if dialog should be automatically handled (runs its action instead of showing). In other case returns false.<br>
     * Returns true only if there was stored selection for all messages contained inside this dialog.
     *
     * @return boolean result
     */
    @Override
    public boolean isSuppressed() {
        // Unlike the parent, this does not check whether the checkbox is visible. With an empty
        // message list the loop never fails, so the result is true.
        String value;
        for (String message : messages) {
            value = resolveSelection(message);
            if (value == null || AppLog.isEmpty(value.toString())) {
                return false;
            }
        }
        return true;
    }
}
