/*
 * Gives access to an activity, its views by id, its launch intent, result setting and showing a
 * dialog by id.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface ActivityHost {
    Activity getActivity();

    <T extends View> T findViewById(int id);

    Intent getIntent();

    void setResult(int resultCode);

    void setResult(int resultCode, Intent data);

    void showTheDialog(int id);
}
