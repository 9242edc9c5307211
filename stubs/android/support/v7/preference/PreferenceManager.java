// Stand-in for android.support.v7.preference.PreferenceManager (com.android.support:preference-v7, not served by
// Maven Central), with the members that the project calls: inflates preference XML into a hierarchy whose values
// live in the default SharedPreferences (the file that android.preference.PreferenceManager names).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    private static final String DEFAULT_PACKAGE = "android.support.v7.preference.";

    private final Context m_context;
    private SharedPreferences m_sharedPreferences;
    private PreferenceScreen m_preferenceScreen;

    PreferenceManager(Context context) {
        m_context = context;
    }

    public SharedPreferences getSharedPreferences() {
        if (m_sharedPreferences == null) {
            m_sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(m_context);
        }
        return m_sharedPreferences;
    }

    PreferenceScreen getPreferenceScreen() {
        return m_preferenceScreen;
    }

    /**
     * @return whether the screen changed
     */
    boolean setPreferences(PreferenceScreen preferenceScreen) {
        if (preferenceScreen != m_preferenceScreen) {
            m_preferenceScreen = preferenceScreen;
            return true;
        }
        return false;
    }

    public Preference findPreference(CharSequence key) {
        return m_preferenceScreen == null ? null : m_preferenceScreen.findPreference(key);
    }

    /**
     * Inflates the preference XML. With a root, the XML's preferences are added to it; otherwise the XML's
     * PreferenceScreen is the new root.
     */
    PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // skip to the root element
            }
            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription() + ": No start tag found!");
            }
            PreferenceScreen root = rootPreferences;
            if (root == null) {
                root = (PreferenceScreen) createItem(context, parser.getName(), attrs);
                root.onAttachedToHierarchy(this);
            }
            inflateChildren(context, parser, root, attrs);
            return root;
        } catch (XmlPullParserException | IOException e) {
            InflateException ex = new InflateException(parser.getPositionDescription() + ": " + e.getMessage());
            ex.initCause(e);
            throw ex;
        } finally {
            parser.close();
        }
    }

    private void inflateChildren(Context context, XmlPullParser parser, PreferenceGroup parent, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            Preference item = createItem(context, parser.getName(), attrs);
            parent.addPreference(item);
            if (item instanceof PreferenceGroup) {
                inflateChildren(context, parser, (PreferenceGroup) item, attrs);
            } else {
                skipChildren(parser);
            }
        }
    }

    private static void skipChildren(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            // an item's children are not preferences
        }
    }

    /**
     * Creates the preference that the tag names: a class of this package by its simple name, or any class by its
     * full name, through its (Context, AttributeSet) constructor.
     */
    private static Preference createItem(Context context, String name, AttributeSet attrs) {
        String className = name.indexOf('.') == -1 ? DEFAULT_PACKAGE + name : name;
        try {
            Class<? extends Preference> clazz = context.getClassLoader().loadClass(className).asSubclass(Preference.class);
            return clazz.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        } catch (ReflectiveOperationException | ClassCastException e) {
            InflateException ex = new InflateException(attrs.getPositionDescription() + ": Error inflating class " + className);
            ex.initCause(e);
            throw ex;
        }
    }
}
