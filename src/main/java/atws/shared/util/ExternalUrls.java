/*
 * Provides account, help and sign-up addresses, chosen by build type or by a name-keyed value kept
 * in persistent storage. openMiscUrl prefers the stored value and falls back to the given default,
 * logging when it does.
 */
package atws.shared.util;

import app.core.AppLog;

import app.control.Control;
import atws.shared.persistent.SharedPersistentStorage;

public class ExternalUrls
{
  public static void openSignUp()
  {
    openMiscUrl("sign_up", "https://www.firm-one.example/inv/en/main.php#open-account");
  }

  public static void openWhyIb()
  {
    openMiscUrl("whyib", "https://www.firm-one.example/mobile/why.php");
  }

  public static String getAccountHelpUrl()
  {
    // Demo builds get an empty string rather than an address.
    return Control.isDemoBuild() ? "" : "https://www.firm-one.example/en/index.php?f=36735";
  }

  public static void openMiscUrl(String name, String defaultUrl)
  {
    String resolvedUrl = SharedPersistentStorage.getInstance().getMiscUrl(name);
    // When the stored value counts as empty, an alert is logged and the defaultUrl passed in is
    // used instead.
    if (AppLog.isEmpty(resolvedUrl))
    {
      AppLog.logAlert(String.format("'%s' misc url is missing using fallback!", name));
      resolvedUrl = defaultUrl;
    }
    AppLog.logWithFlag(String.format("Opening \"%s\" URL: %s", name, resolvedUrl), true);
    UiUtils.showMessage(resolvedUrl);
  }

  public static String getContactUrl()
  {
    return Control.isDemoBuild() ? "https://www.firm-two.example/en/index.php?f=43423" : "https://www.firm-one.example/en/index.php?f=43423";
  }

  public static String getKnowledgeBaseUrl()
  {
    return Control.isDemoBuild() ? "" : "https://kb.firm-one.example/node/710";
  }

  public static abstract class UrlFetchCallback implements ResultCallback<Object>
  {
    @Override
    public void onFailure(String param)
    {
      AppLog.logAlert("Should not be called when fetching Url.");
    }
  }

}
