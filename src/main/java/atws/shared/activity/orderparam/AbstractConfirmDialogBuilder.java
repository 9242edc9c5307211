/*
 * Collects a prompt's buttons, message tags, labels, extra confirm texts and per-tag suppression
 * states at construction, then builds a suppressible confirmation dialog from them. The
 * constructor has two paths: with no tags but some labels, labels and extras are taken as given
 * and suppression is turned off; otherwise each tag is looked up in the dialog registry for its
 * label and confirm text. createDialogWithFlags builds a list dialog for more than one message and
 * a single-message dialog otherwise. Subclasses supply the option listener, and computeFlags
 * combines the stored checked states with the dialog's own state.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.res.Configuration;

import app.core.AppLog;
import app.order.OrderInfo;
import app.prompt.PromptRequest;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.dialogs.DialogRegistry;
import atws.shared.dialogs.MessageListDialog;
import atws.shared.dialogs.SuppressibleDialog;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractConfirmDialogBuilder {

  private String suppressionKey;
  private final List<String> buttonNames = new ArrayList<>();
  private final List<String> messages = new ArrayList<>();
  private final List<String> labels = new ArrayList<>();
  private final List<String> extras = new ArrayList<>();
  /**
   * One entry per tag, true when that tag's key is already suppressed; it stays empty on the
   * labels-only path.
   */
  private final List<Boolean> checked = new ArrayList<>();
  /**
   * Null when no names were passed; it is handed to showOptions as it is.
   */
  private final ArrayList<String> names;
  private List<String> links;
  private boolean suppressible;
  private boolean forceScroll;

  public AbstractConfirmDialogBuilder(String[] options, String[] _names, List<String> tags, List<String> _labels, List<String> _extras, String _suppressionKey, boolean _suppressible,
                                      boolean _advancedPrompt, List<String> _links) {
    Collections.addAll(buttonNames, options);
    if (_names != null) {
      names = new ArrayList<>();
      Collections.addAll(names, _names);
    } else {
      names = null;
    }
    checked.clear();
    messages.addAll(tags);
    if (AppLog.isEmptyList(messages) && !AppLog.isEmptyList(_labels)) {
      // prompts built from labels only have no tag to suppress by
      suppressible = false;
      labels.addAll(_labels);
      if (!AppLog.isEmptyList(_extras)) {
        extras.addAll(_extras);
      }
    } else {
      for (int i = 0; i < messages.size(); i++) {
        String tag = messages.get(i);
        DialogRegistry.RegistryEntry entry = DialogRegistry.find(tag);
        if (entry != null) {
          labels.add(entry.getValue());
          extras.add(entry.getConfirmText());
        } else {
          // Without a registry entry, the caller's label at the same index is used, or null when
          // the labels list is shorter than the tags.
          labels.add(i < _labels.size() ? _labels.get(i) : null);
          extras.add(null);
        }
        checked.add(SuppressibleDialog.isKeySuppressed(tag));
      }
      suppressible = _suppressible;
    }
    suppressionKey = _suppressionKey;
    forceScroll = _advancedPrompt;
    links = _links;
  }

  public AbstractConfirmDialogBuilder(PromptRequest request) {
    // The request id becomes the suppression key and having options makes the prompt suppressible;
    // no names or extras are supplied.
    this(request.splitOptions(), null, request.getTags(), request.getChoices(), null, request.getRequestId(), request.hasOptions(), request.isAdvancedPrompt(), request.getNotes());
  }

  public String getKey() {
    return suppressionKey;
  }

  public List<Boolean> getChecked() {
    return checked;
  }

  public SuppressibleDialog createDialog(Activity a, int id, boolean refreshIndicator) {
    return createDialogWithFlags(a, id, refreshIndicator, false);
  }

  public SuppressibleDialog createDialogWithFlags(Activity a, int id, boolean refreshIndicator, boolean isAdvanced) {
    SuppressibleDialog messageDialog;
    boolean confirmationInTitle;
    // Scrollable buttons are chosen for an advanced prompt from either source, or when the screen
    // is in landscape orientation.
    boolean buttons = forceScroll || isAdvanced || a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    int layoutId = buttons ? LayoutIds.message_suppressible_scrollable_buttons : LayoutIds.message_suppressible_buttons;
    if (messages.size() > 1) {
      List<String> localAdvice = extras;
      messageDialog = new MessageListDialog(a, id, messages, suppressible, refreshIndicator, layoutId, labels, links, localAdvice, buttonNames);
      // The title reads Confirm only if no message has extra text; any non-empty advice puts the
      // confirmation into the body instead.
      confirmationInTitle = true;
      for (String localAdvice1 : localAdvice) {
        if (!AppLog.isEmptyText(localAdvice1)) {
          confirmationInTitle = false;
          break;
        }
      }
    } else {
      String tag = messages.isEmpty() ? null : messages.get(0);
      messageDialog = new SuppressibleDialog(a, id, tag, suppressible, refreshIndicator, layoutId, buttonNames);
      messageDialog.setSpannedMessage(UiUtils.fromHtmlText(labels.get(0)));
      confirmationInTitle = true;
      if (!AppLog.isEmptyList(links)) {
        // Only the first link is used, wrapped in an anchor and inserted into the localized
        // learn-more text.
        messageDialog.setExtraLink(UiUtils.fromHtmlText(AppResources.getFormattedString(StringIds.LEARN_MORE_2, new Object[]{"<a href=\"" + links.get(0) + "\">", "</a>"})), true);
      }
      String additionalText = null;
      if (!AppLog.isEmptyList(extras)) {
        additionalText = extras.get(0);
      }
      if (!AppLog.isEmptyText(additionalText)) {
        // A non-empty first extra is stored in the dialog as its selection, and the Confirm title
        // is then dropped.
        messageDialog.storeSelection(additionalText);
        confirmationInTitle = false;
      }
    }
    if (confirmationInTitle) {
      messageDialog.setTitle(AppResources.getString(StringIds.CONFIRM));
    }
    messageDialog.showOptions(buttonNames, names, null, createOptionListener(messageDialog));
    return messageDialog;
  }

  protected int computeFlags(AbstractSuppressibleDialog dialog) {
    // The loop result is true only when the checked list is non-empty and every entry is true. For
    // example, [true, true] gives true, [true, false] gives false, and an empty list gives false,
    // leaving only the dialog's own suppressed state to set the flag.
    boolean loop = !AppLog.isEmptyList(getChecked());
    for (Boolean checked : getChecked()) {
      boolean chk = checked;
      loop = loop && chk;
    }
    return OrderInfo.flagsOf(dialog.isShowing(), loop || dialog.isSuppressed());
  }

  /**
   * Subclasses decide what each button does; the listener is attached after the dialog's message
   * and title are set.
   */
  protected abstract SuppressibleDialog.OptionListener createOptionListener(SuppressibleDialog dialog);
}
