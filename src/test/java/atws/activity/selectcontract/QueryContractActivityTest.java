package atws.activity.selectcontract;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;

@RunWith(RobolectricTestRunner.class)
public class QueryContractActivityTest {

    @Before
    public void startApp() {
        Providers.setAppType(BaseTwsPlatform.ApplicationType.TwsApp); // the platform, as the launcher makes it
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
    }

    @Test
    public void typedSymbolIsSearchedAndClearedBackToRecents() {
        Intent start = new Intent().putExtra("atws.selectcontract.local_search_text", "Go to symbol")
                .putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SelectTab.PORTFOLIO);
        QueryContractActivity activity = Robolectric.buildActivity(QueryContractActivity.class, start).setup().get();
        EditText editor = (EditText) activity.findViewById(R.id.EditTextContractSelect);
        editor.setText("IBM");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.EditTextContractClear).getVisibility());
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contract_pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ListContractTypes).getVisibility());

        activity.findViewById(R.id.EditTextContractClear).performClick();
        assertEquals("", editor.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.EditTextContractClear).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ListContractTypes).getVisibility());
    }
}
