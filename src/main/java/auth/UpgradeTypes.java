package auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Upgrade types that a login result can carry: "n" (an upgrade is offered and can wait), "f" (the
 * upgrade is forced) and "sn" (silent, the login continues).
 */
public final class UpgradeTypes {
    public static final String NORMAL = "n";
    public static final String FORCED = "f";
    public static final String SILENT = "sn";

    public static final Set<String> ALL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(NORMAL, FORCED, SILENT)));
}
