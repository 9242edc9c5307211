/*
 * Wires the save and discard buttons found under a root view by their shared ids. Each button is
 * shown only when its runnable is given, and runs that runnable on click. Its text is replaced
 * only when non-empty text is passed. A button missing from the view is skipped.
 */
package atws.activity.base;

import android.view.View;
import android.widget.Button;

import app.core.AppLog;

import atws.shared.ResourceIds;

public class SaveDiscardButtons {
    private final Button m_saveButton;
    private final Button m_discardButton;

    public SaveDiscardButtons(View rootView, CharSequence saveText, final Runnable saveRunnable, 
                              CharSequence discardText, final Runnable discardRunnable) {

        // A missing save button leaves the field null and skips setup.
        m_saveButton = (Button) rootView.findViewById(ResourceIds.ViewIds.saveButton);
        if (m_saveButton != null) {
            if (AppLog.isNotEmpty(saveText)) {
                m_saveButton.setText(saveText);
            }
            // Without a runnable the button is hidden with GONE, so it takes no space.
            m_saveButton.setVisibility(saveRunnable != null ? View.VISIBLE : View.GONE);
            if (saveRunnable != null) {
                m_saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveRunnable.run();
                    }
                });
            }
        }
        m_discardButton = (Button) rootView.findViewById(ResourceIds.ViewIds.discardButton);
        if (m_discardButton != null) {
            if (AppLog.isNotEmpty(discardText)) {
                m_discardButton.setText(discardText);
            }
            m_discardButton.setVisibility(discardRunnable == null ? View.GONE : View.VISIBLE);
            if (discardRunnable != null) {
                m_discardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        discardRunnable.run();
                    }
                });
            }
        }
    }
}
