/*
 * Holds one process-wide fragment mode in a static field, starting as SINGLE_FRAGMENT; toggleMode
 * flips it, and only MULTI_FRAGMENT overrides isMulti to return true.
 */
package atws.activity.base;

public enum FragmentMode {
    SINGLE_FRAGMENT,
    MULTI_FRAGMENT {
        public boolean isMulti() {
            return true;
        }
    };

    /**
     * Shared by all callers; both isMultiFragment and isSingleFragment read it.
     */
    private static FragmentMode m_currentMode = SINGLE_FRAGMENT;

    public static boolean isMultiFragment() {
        return m_currentMode.isMulti();
    }

    public static boolean isSingleFragment() {
        return !m_currentMode.isMulti();
    }

    public boolean isMulti() {
        return false;
    }

    public static FragmentMode getMode() {
        return m_currentMode;
    }

    public static void toggleMode() {
        m_currentMode = m_currentMode.isMulti() ? SINGLE_FRAGMENT : MULTI_FRAGMENT;
    }
}
