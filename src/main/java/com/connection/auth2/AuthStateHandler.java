/*
 * Base for auth mechanisms that keep a fixed SwtkInfo mode next to the token list passed to the
 * parent constructor, while subclasses supply begin, end and the finished check.
 */
package com.connection.auth2;

import com.ib.auth.AuthToken;

import java.util.List;

public abstract class AuthStateHandler extends AuthMechanism {

private final SwtkAuthMessage.SwtkInfo mode;

public SwtkAuthMessage.SwtkInfo getMode() {
	return this.mode;
}

AuthStateHandler(List<AuthToken> tokens, SwtkAuthMessage.SwtkInfo mode) {
	super(tokens);
	this.mode = mode;
}

public abstract void begin();

public abstract void end();

public abstract boolean isFinished();
}
