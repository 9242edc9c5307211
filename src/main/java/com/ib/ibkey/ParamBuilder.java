package com.ib.ibkey;

/**
 * Checks the values the key screens take from the user; each check returns a Labeled whose
 * text is null for a valid value and the error message otherwise.
 */
public interface ParamBuilder
{
	/** Checks an integer amount. */
	Labeled setInt(int value);

	/** Checks a floating point amount. */
	Labeled setDouble(double value);

	/** Checks a user name. */
	Labeled setValue(String userName);

	/** Checks a password. */
	Labeled setTag(String password);

	/** Checks a challenge. */
	Labeled setName(String challenge);

	/** Checks an activation code. */
	Labeled setLabel(String activationCode);

	/** Checks a PIN. */
	Labeled setType(String pin);

	/** Checks a two-factor response. */
	Labeled setSource(String twoFactor);
}
