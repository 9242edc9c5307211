/*
 * Holds the capability ids that are always sent, as 59 boxed constants running from 1 to 80 with
 * gaps; the ids from 81 up are in AuthCapability, so the two ranges never overlap.
 */
package auth;

/**
 * Capability ids that every login request carries (ClientManager.startLogin), numbered in the
 * order of their names; AuthCapability holds the optional ones.
 */
public final class Capabilities {
    /**
     * The fields are Integer rather than int, so they are not compile-time constants and cannot
     * serve as switch case labels; autoboxing still gives them the cached boxes that
     * Integer.valueOf returns for values up to 127.
     */
    public static final Integer a = 1;
    public static final Integer b = 2;
    public static final Integer c = 3;
    public static final Integer d = 4;
    public static final Integer e = 5;
    public static final Integer f = 6;
    public static final Integer g = 7;
    public static final Integer h = 8;
    public static final Integer i = 9;
    public static final Integer j = 10;
    public static final Integer k = 11;
    /**
     * The numbers missing from the sequence, such as 12 here and 14 and 15 before p, line up with
     * the names that are skipped, so each value follows from its name's position; a new id must
     * keep that link.
     */
    public static final Integer m = 13;
    public static final Integer p = 16;
    public static final Integer q = 17;
    public static final Integer r = 18;
    public static final Integer s = 19;
    public static final Integer u = 21;
    public static final Integer x = 24;
    public static final Integer z = 26;
    public static final Integer A = 27;
    public static final Integer B = 28;
    public static final Integer C = 29;
    public static final Integer D = 30;
    public static final Integer E = 31;
    public static final Integer F = 32;
    public static final Integer G = 33;
    public static final Integer H = 34;
    public static final Integer I = 35;
    public static final Integer J = 36;
    public static final Integer L = 38;
    public static final Integer M = 39;
    public static final Integer N = 40;
    public static final Integer O = 41;
    public static final Integer P = 42;
    public static final Integer Q = 43;
    public static final Integer R = 44;
    public static final Integer S = 45;
    public static final Integer T = 46;
    public static final Integer U = 47;
    public static final Integer V = 48;
    public static final Integer W = 49;
    public static final Integer X = 50;
    /**
     * 51 and 52 are absent, so the two-letter names begin at 53.
     */
    public static final Integer aa = 53;
    public static final Integer ab = 54;
    public static final Integer ac = 55;
    public static final Integer ad = 56;
    public static final Integer ae = 57;
    public static final Integer af = 58;
    public static final Integer ag = 59;
    public static final Integer ah = 60;
    public static final Integer ai = 61;
    public static final Integer an = 66;
    public static final Integer ap = 68;
    public static final Integer aq = 69;
    public static final Integer ar = 70;
    public static final Integer as = 71;
    public static final Integer aw = 75;
    public static final Integer az = 78;
    public static final Integer aB = 80;
}
