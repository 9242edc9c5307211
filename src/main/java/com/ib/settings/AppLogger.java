/*
 * Routes each Logger2 output hook to a logging method of the AppEnvironment held by AppContext.
 * Logging therefore works only after AppContext.setEnvironment has been called; before that every
 * hook fails with a NullPointerException.
 */
package com.ib.settings;

import com.ib.util.Logger2;

public class AppLogger extends Logger2
{
    public AppLogger( String tag )
    {
        super( tag );
    }

    public AppLogger( String tag, long firstRateLimit )
    {
        super( tag, firstRateLimit );
    }

    /**
     * Errors keep their throwable so the environment can record the stack trace.
     */
    @Override
    protected void emitWithThrowable( String message, Throwable t )
    {
        AppContext.getEnvironment().logError(message, t);
    }

    @Override
    protected void emit( String message )
    {
        AppContext.getEnvironment().logInfo(message);
    }

    @Override
    protected void emitFlagged( String message, boolean flag )
    {
        AppContext.getEnvironment().logFlag(message, flag);
    }

    @Override
    protected void emitDebug( String message )
    {
        AppContext.getEnvironment().logWarning(message);
    }

    @Override
    protected void emitWarning( String message )
    {
        AppContext.getEnvironment().logDebug(message);
    }
}
