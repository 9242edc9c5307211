/*
 * Makes BigInteger arithmetic keep the BigNum type: add, multiply, subtract and modPow each call
 * the BigInteger operation and pass the result through of, which rebuilds a BigNum when the result
 * is a plain BigInteger. The other methods give the value as a long, as two's-complement bytes or
 * as text in a chosen radix, each by calling the matching BigInteger method.
 */
package com.connection.util;

import java.math.BigInteger;
import java.util.Random;

/**
 * Arbitrary precision number of the authentication exchange: a BigInteger whose arithmetic keeps
 * the BigNum type, with the byte and text forms the protocol reads.
 */
public class BigNum extends BigInteger {
    public static final BigNum DEFAULT_VALUE = new BigNum("0");

    public BigNum(String val) {
        super(val);
    }

    public BigNum(String val, int radix) {
        super(val, radix);
    }

    public BigNum(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public BigNum(int numBits, Random rnd) {
        super(numBits, rnd);
    }

    /**
     * A result that is already a BigNum is returned as it is; otherwise the sign and the bytes of
     * the absolute value rebuild it, because this constructor reads the bytes as an unsigned
     * magnitude. For -5, signum is -1 and abs gives the bytes {5}, so the new BigNum is -5 again.
     */
    private static BigNum of(BigInteger value) {
        return value instanceof BigNum ? (BigNum) value : new BigNum(value.signum(), value.abs().toByteArray());
    }

    @Override
    public BigNum add(BigInteger val) {
        return of(super.add(val));
    }

    @Override
    public BigNum multiply(BigInteger val) {
        return of(super.multiply(val));
    }

    @Override
    public BigNum subtract(BigInteger val) {
        return of(super.subtract(val));
    }

    @Override
    public BigNum modPow(BigInteger exponent, BigInteger m) {
        return of(super.modPow(exponent, m));
    }

    public BigInteger toBigInteger() {
        return this;
    }

    /**
     * longValue keeps only the low 64 bits, so a larger value wraps instead of failing.
     */
    public long toLong() {
        return longValue();
    }

    /**
     * Two's-complement bytes, as {@link #toByteArray()}.
     */
    public byte[] toBytes() {
        return toByteArray();
    }

    public String toHexString(int radix) {
        return toString(radix);
    }

    public String toRadixString(int radix) {
        return toString(radix);
    }

    public String toStringRadix(int radix) {
        return toString(radix);
    }
}
