/*
 * Runs the screen for creating or editing one alert. The activity builds an inner AlertEditLogic,
 * which owns the form presenter (AlertFormLogic) and the create, save and cancel buttons. The
 * activity forwards lifecycle calls, dialogs, key events and menu actions to that logic. An
 * AlertEditSubscription holds the alert data and any pending close action across the activity's
 * life; it is located, or created and seeded from the logic. Navigating away stores a close action
 * and requests close: a save runs it after the save callback, while errors, submit notices and the
 * back key clear it. The overflow entries are enabled in onPrepareDialog from whether the alert is
 * new, triggered, active or changed.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppLog;

import alerts2.AlertInfo;

import atws.activity.base.BaseActivity;
import atws.activity.menu.NavigateAwayListener;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AlertActivityBase;
import atws.shared.activity.alert.AlertFormBase;
import atws.shared.activity.alert.ConditionGroup;
import atws.shared.activity.alert.ConditionList;
import atws.shared.activity.alert.ConditionView;
import atws.shared.activity.alert.FormState;
import atws.shared.activity.alert.SubscriptionCallbacks;
import atws.shared.activity.alert.TextFieldEditor;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class AlertEditActivity extends BaseActivity<AlertEditSubscription> implements NavigateAwayListener, ConditionView, PageConfigHost {

	/**
	 * Created in onCreateGuarded; all forwarders except onStop dereference it without a null
	 * check, so they rely on creation having run first.
	 */
	private AlertEditLogic m_logic;
	/**
	 * Lazily filled by getSubscription; onPrepareDialog reads this field directly, so it relies on
	 * getSubscription having been called before the dialog is prepared.
	 */
	private AlertEditSubscription m_subscription;

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {
		return SubscriptionManager.alertEditKey;
	}

	@Override
	protected void onCreateGuarded(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden on entry even when a form field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.alert_entry);
		// The logic must exist before onCreate(savedInstanceState) and before any subscription
		// lookup, because getSubscription seeds a new subscription from its alert id.
		m_logic = new AlertEditLogic(this);
		m_logic.onCreate(savedInstanceState);
		// The toolbar's back arrow goes through the same onKeyDown2 BACK path as the hardware key,
		// so it also clears a pending close action; no real KeyEvent exists here, hence null.
		getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_logic.onKeyDown2(KeyEvent.KEYCODE_BACK, null);
			}
		});
	}

	@Override
	protected void onResumeGuarded() {
		super.onResumeGuarded();
		m_logic.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The only forwarder that tolerates a missing logic, so onStop cannot throw when creation
		// did not finish.
		if (m_logic != null) {
			m_logic.onStop();
		}
	}

	@Override
	protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		m_logic.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void checkButtons() {
		m_logic.updateVisibility();
	}

	@Override
	protected void onSaveInstanceStateGuarded(Bundle outState) {
		m_logic.onSaveInstanceState(outState);
	}


	/**
	 * Resolves in order: the cached field, then the subscription registered under alertEditKey,
	 * then a new one seeded with the alert id and, when editing, the loaded AlertInfo. The result
	 * is cached, so later calls return the same instance.
	 */
	@Override
	protected AlertEditSubscription getSubscription() {
		if (null == m_subscription) {
			m_subscription = locateSubscription();
		}

		if (null == m_subscription) {
			m_subscription = new AlertEditSubscription(createSubscriptionKey());
			m_subscription.setAlertId(m_logic.getAlertId());
			if (m_logic.getExistingAlert() != null) {
				m_subscription.setAlertInfo(m_logic.getExistingAlert());
			}
		}
		return m_subscription;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The logic returns null for ids it does not own; those fall through to the base class.
		Dialog dialog = m_logic.onCreateDialog2(id);
		return null == dialog
				? super.onCreateDialog(id)
				: dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The logic sees the key first; default handling runs only when it does not consume the
		// key.
		boolean res = m_logic.onKeyDown2(keyCode, event);
		if (!res)
			res = super.onKeyDown(keyCode, event);
		return res;
	}

	@Override
	public SubscriptionCallbacks getTheSubscription() {
		// Called for its side effect of filling m_subscription before the field is returned.
		getSubscription();
		return m_subscription;
	}

	@Override
	public void showConditionSelect(String tmpConditionId) {
		m_logic.showMessage(tmpConditionId);

	}

	@Override
	public void updateFromAlertInfo(AlertInfo alertInfo) {
		m_logic.onAlertLoaded(alertInfo);
	}

	@Override
	public void alertSubmitted() {
		m_logic.onAlertSubmitted();
	}

	/**
	 * The action runs only after the logic finishes closing, possibly after a save; a null action
	 * falls back to finishing this activity.
	 */
	@Override
	public void navigateAway(Runnable action) {
		m_logic.closeWith(action);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Example: an existing, untriggered, active alert with no edits gives Create off, Save
		// off, Activate off, Deactivate on, Delete on. Delete depends only on the alert not being
		// new, so it stays enabled for triggered alerts.
		if (id == 82 && (dialog instanceof ConfigDialog)) {
			AlertInfo info = m_subscription.getAlertInfo();
			final boolean ableToEdit = !AlertActivityBase.isTriggered(info);
			// A missing AlertInfo counts as inactive.
			boolean isActive = info != null && info.isActive();
			boolean isNew = m_logic.getExistingAlert() == null;

			ConfigDialog configDialog = (ConfigDialog) dialog;
			ArrayList<Pair<String, Boolean>> list = new ArrayList<Pair<String, Boolean>>();
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.CREATE_ALERT), ableToEdit && isNew));
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.SAVE_CHANGES), ableToEdit && !isNew && m_logic.hasChanges()));
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.ACTIVATE), ableToEdit && !isNew && !isActive));
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.DEACTIVATE), ableToEdit && !isNew && isActive));
			list.add(new Pair<String, Boolean>(AppResources.getString(R.string.DELETE), !isNew));
			configDialog.setItems(list);
		}

	}

	@Override
	public List<PageConfigItem<? extends Object>> configItemsList() {
		List<PageConfigItem<? extends Object>> configItems = new ArrayList<PageConfigItem<? extends Object>>();
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.CREATE_ALERT), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				boolean isNew = m_logic.getExistingAlert() == null;
				// Trace: a new alert saves with nameCheck true and useActive true; an existing one
				// with false and null.
				m_logic.saveAlert(isNew, isNew ? true : null);
			}
		}, null, "CreateAlert"));
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.SAVE_CHANGES), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				boolean isNew = m_logic.getExistingAlert() == null;
				m_logic.saveAlert(isNew, isNew ? true : null);
			}
		}, null, "SaveChanges"));
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.DEACTIVATE), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				m_logic.toggleActive();
			}
		}, null, "Deactivate"));
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.ACTIVATE), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				m_logic.toggleActive();
			}
		}, null, "Activate"));
		configItems.add(new PageConfigItem<Runnable>(AppResources.getString(R.string.DELETE), PageConfigItem.ItemType.ACTION, new Runnable() {
			@Override
			public void run() {
				m_logic.deleteAlert();
			}
		}, null, "Delete"));
		return configItems;
	}

	/**
	 * The pending close action lives in the subscription rather than in this object, so each use
	 * reads it again through getSubscription.
	 */
	private class AlertEditLogic extends AlertActivityBase {

		/**
		 * Default close action that closeWith uses when no action is given.
		 */
		private final Runnable closeAction = new Runnable() {
			public void run() {
				host.finish();
			}
		};

		private final View buttonPanelCreate;
		private final View buttonPanel;
		private final Button saveButton;

		/**
		 * Looks up views through the host, so it must run after setContentView, as onCreateGuarded
		 * does.
		 */
		AlertEditLogic(ConditionView host) {
			super(host);
			buttonPanelCreate = host.findViewById(R.id.button_panel_create);
			buttonPanel = host.findViewById(R.id.button_panel);
			saveButton = (Button) buttonPanel.findViewById(R.id.button_save);
			UiUtils.setContentDescriptionPair(saveButton, null, "SAVE_BTN");
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Name check on, useActive null. This panel is shown only when an existing
					// alert is loaded.
					saveAlert(true, null);
				}
			});

			Button createButton = (Button) buttonPanelCreate.findViewById(R.id.button_create);
			UiUtils.setContentDescriptionPair(createButton, null, "CREATE_BTN");
			createButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Name check on and useActive true, used while the alert is still new.
					saveAlert(true, true);
				}
			});
			Button cancelButton = (Button) buttonPanelCreate.findViewById(R.id.button_cancel);
			UiUtils.setContentDescriptionPair(cancelButton, null, "CANCEL_BTN");
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Routed through finishActivity, so a pending close action runs instead of a
					// plain finish.
					finishActivity();
				}
			});
		}

		@Override
		protected AlertFormBase getPresenter() {
			return new AlertFormLogic(host);
		}

		@Override
		public void updateVisibility() {
			// Save is enabled only with unsaved changes. Exactly one panel shows: create and
			// cancel for a new alert, the save panel when editing.
			saveButton.setEnabled(hasChanges());
			UiUtils.setVisibleOrGone(buttonPanelCreate, getExistingAlert() == null);
			UiUtils.setVisibleOrGone(buttonPanel, getExistingAlert() != null);
		}

		@Override
		protected void saveAlertWithCallback(final boolean nameCheck, final Boolean useActive, final Runnable callback) {
			// Captured at call time, so clearing the subscription's action later does not stop it
			// from running after this save. With an action pending, the name check is skipped and
			// the caller's callback runs before the close action; otherwise the arguments pass
			// through unchanged.
			final Runnable closeAction = AlertEditActivity.this.getSubscription().getCloseAction();
			if (closeAction != null) {
				super.saveAlertWithCallback(false, useActive, new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.run();
						}
						closeAction.run();
					}
				});
			} else {
				super.saveAlertWithCallback(nameCheck, useActive, callback);
			}
		}

		protected void closeWith(Runnable action) {
			final Runnable actionToExecute = (null == action) ? closeAction : action;
			AlertEditActivity.this.getSubscription().setCloseAction(actionToExecute);
			requestClose();
		}

		@Override
		protected void showError(String message) {
			// After a failed save, a later finishActivity falls back to the base behaviour instead
			// of running the stored navigation.
			clearCloseAction();
			super.showError(message);
		}

		@Override
		protected void finishActivity() {
			// A pending navigate-away action replaces the normal finish.
			Runnable closeAction = AlertEditActivity.this.getSubscription().getCloseAction();
			if (closeAction != null) {
				closeAction.run();
			} else {
				super.finishActivity();
			}
		}

		@Override
		protected void onSubmitted() {
			clearCloseAction();
		}

		@Override
		public boolean onKeyDown2(int keyCode, KeyEvent event) {
			// Back drops any pending navigation before base handling, so leaving by back never
			// runs a stored navigate-away action.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				clearCloseAction();
			}
			return super.onKeyDown2(keyCode, event);
		}

		private void clearCloseAction() {
			AlertEditActivity.this.getSubscription().setCloseAction((Runnable) null);
		}

	}

	@Override
	protected int customTitleLayoutId() {
		return R.layout.window_title_default_back_3dot;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	protected boolean showNavMenu() {
		return true;
	}

	@Override
	protected boolean supportsTheming() {
		return true;
	}

	@Override
	protected int privacyModeWarningDialogId() {
		return 151;
	}

	@Override
	protected String privacyModeWarningText() {
		return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT);
	}

	/**
	 * Form presenter that binds the name, email and message fields and the condition and settings
	 * section titles. The base class calls the create hooks; the getters here read fields those
	 * hooks fill, so they need the hooks to have run first.
	 */
	private static class AlertFormLogic extends AlertFormBase {

		private FloatingLabelItem nameItem;
		private FloatingLabelItem emailItem;
		private FloatingLabelItem messageItem;
		private SectionHolder conditionSection;
		private SectionHolder settingsSection;

		@Override
		protected TextView getConditionTitle() {
			return conditionSection.getTitleView();
		}

		@Override
		protected TextView getSettingsTitle() {
			return settingsSection.getTitleView();
		}

		@Override
		protected String getEmailText() {
			return emailItem.getValue();
		}

		@Override
		protected String getMessageText() {
			return messageItem.getValue();
		}

		AlertFormLogic(ConditionView host) {
			super(host);
		}

		@Override
		protected void createEmailAndMessageItems(ConditionView host, Activity activity) {
			super.createEmailAndMessageItems(host, activity);
			// Integer.MAX_VALUE as maxLength sets no length cap here. The valueListener comes from
			// the base class.
			emailItem = new FloatingLabelItem(host, R.id.email_holder, R.id.email, Integer.MAX_VALUE, valueListener) {
				@Override
				public void applyModel(Object o) {
					AlertInfo alertInfo = (AlertInfo) o;
					assignValue(alertInfo.getEmail());
				}
			};
			messageItem = new FloatingLabelItem(host, R.id.message_holder, R.id.message, Integer.MAX_VALUE, valueListener) {
				@Override
				public void applyModel(Object o) {
					AlertInfo alertInfo = (AlertInfo) o;
					String message = alertInfo.getMessage();
					// The message is copied into the field only when AppLog.equalsIgnoreEmpty does
					// not match it with "$MESSAGE$", so that literal is not shown.
					if (!AppLog.equalsIgnoreEmpty("$MESSAGE$", message)) {
						assignValue(message);
					}
				}
			};
		}

		@Override
		protected ConditionList createConditionList(ConditionView host) {
			return new ConditionList(host, new ArrayList<ConditionGroup>(), host.findViewById(R.id.new_condition_holder), Integer.MAX_VALUE);
		}

		@Override
		protected TextFieldEditor createNameItem(ConditionView host) {
			nameItem = new FloatingLabelItem(host, R.id.name_holder, R.id.name, Integer.MAX_VALUE, valueListener) {
				@Override
				public void applyModel(Object o) {
					AlertInfo alertInfo = (AlertInfo) o;
					assignValue(alertInfo.getName());
				}
			};
			return nameItem;
		}

		@Override
		protected void createSections() {
			super.createSections();
			conditionSection = new SectionHolder(host, R.id.condition_section);
			settingsSection = new SectionHolder(host, R.id.settings_section);
		}

		@Override
		protected void addItems() {
			super.addItems();
			add(emailItem);
			add(messageItem);
		}

		@Override
		public void setEmailAndMessage(String message, String email, boolean alreadyUpdating) {
			// Brackets both assignments with setUpdating only when the caller has not already done
			// so, so a nested call does not clear the caller's flag early.
			if (!alreadyUpdating) {
				setUpdating(true);
			}

			messageItem.assignValue(message);
			emailItem.assignValue(email);

			if (!alreadyUpdating) {
				setUpdating(false);
			}
		}

		@Override
		public void attachState(FormState state) {
			super.attachState(state);
			// Hint animation is turned on only after the first layout pass plus 1000 ms. The
			// listener removes itself, so it fires once, and the null-handler check skips the work
			// once the view is detached.
			getFormView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					getFormView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					getFormView().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getFormView().getHandler() != null) {
								nameItem.enableHintAnimation();
								emailItem.enableHintAnimation();
								messageItem.enableHintAnimation();
							}
						}
					}, 1000);
				}
			});
		}

		@Override
		public void onConditionGroup(ConditionGroup group) {
			super.onConditionGroup(group);
			String title = group.getTitle();
			// Picking a condition group overwrites the message field with the group's title.
			messageItem.assignValue(title);
		}

		private static class SectionHolder {

			private final TextView titleView;

			public TextView getTitleView() {
				return titleView;
			}

			SectionHolder(ConditionView host, int id) {
				View view = host.findViewById(id);
				// Each section layout must contain a child with id R.id.title.
				titleView = (TextView) view.findViewById(R.id.title);
			}
		}

		private abstract static class FloatingLabelItem extends TextFieldEditor {

			FloatingLabelItem(ConditionView host, int holderRowId, int editRowId, int maxLength, EditRow.ValueListener valueListener) {
				super(host.getActivity(), host.findViewById(holderRowId), editRowId, maxLength, valueListener);
			}

			void enableHintAnimation() {
				((TextInputLayout) getRowView()).setHintAnimationEnabled(true);
			}
		}
	}

}
