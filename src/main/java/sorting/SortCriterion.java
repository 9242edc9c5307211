package sorting;

/**
 * One criterion by which a column sorts its rows; its kind tells whether sorting by it is slow
 * (the portfolio then sorts in the background).
 */
public class SortCriterion {

    public enum Kind {
        SLOW_SORTING
    }

    private final Kind m_kind;

    public SortCriterion(Kind kind) {
        m_kind = kind;
    }

    public Kind getKind() {
        return m_kind;
    }
}
