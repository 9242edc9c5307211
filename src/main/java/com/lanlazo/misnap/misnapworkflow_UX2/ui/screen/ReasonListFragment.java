/*
 * Base for fragments that show a reason: finds the message text view inside the given placeholder
 * view and sets its text from a string resource ID.
 */
package com.lanlazo.misnap.misnapworkflow_UX2.ui.screen;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lanlazo.a_2;

public abstract class ReasonListFragment extends Fragment {
    protected static void setReasonMessage(View view, int reasonPlaceholder, int reasonStringId) {
        TextView message = (TextView) view.findViewById(reasonPlaceholder).findViewById(a_2.c_2.messageTextView);
        message.setText(reasonStringId);
    }
}
