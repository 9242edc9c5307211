/*
 * Thin activity that hosts an AlertEditor for editing alert message text. It forwards dialog
 * creation, key events and toolbar back clicks to the editor, and falls back to base behaviour
 * when the editor returns null or false.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.alert.ActivityHost;
import atws.shared.activity.alert.AlertEditor;

public class AlertEditMessageActivity extends BaseActivity implements ActivityHost {

	private AlertEditor m_logic;

	@Override
	protected void onCreateGuarded(Bundle savedInstanceState) {
		setContentView(R.layout.alert_text_message_editor_all);
		m_logic = new AlertEditor(this);
		m_logic.init();
		getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar arrow reuses the editor's BACK key handling; there is no real
				// KeyEvent, so null is passed.
				m_logic.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = m_logic.onCreateDialog(id);
		return null == dialog
				? super.onCreateDialog(id)
				: dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = m_logic.onKeyDown(keyCode, event);
		if (!res)
			res = super.onKeyDown(keyCode, event);
		return res;
	}

	@Override
	public void showTheDialog(int id) {
		// Lets the editor open dialogs through ActivityHost without holding the activity type.
		showDialog(id);
	}

	@Override
	protected int customTitleLayoutId() {
		return R.layout.window_title_default_back;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	protected boolean isTransparent() {
		return true;
	}

	@Override
	protected boolean showNavMenu() {
		return true;
	}
}
