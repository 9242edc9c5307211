/*
 * Tracks one transaction id and whether its start has been marked. The AtomicBoolean ensures that,
 * across threads, only the first markStarted call sees false. Each later call reports a duplicate
 * to the environment along with a fresh exception.
 */
package com.ib.ibkey.model;

import com.ib.settings.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;

public class Transaction
{
	private final AtomicBoolean	started	= new AtomicBoolean();
	private String				id;

	public Transaction(String id)
	{
		this.id = id;
	}

	public boolean isStarted()
	{
		return started.get();
	}

	public String getId()
	{
		return id;
	}

	public boolean markStarted()
	{
		final boolean wasStarted = started.getAndSet(true);
		if (wasStarted)
			AppContext.getEnvironment().emitWithThrowable("IBK:duplicate call of transaction start for id:"
					+ id, new Exception());
		else
			AppContext.getEnvironment().emitFlagged("IBK:starting transaction:" + id, true);
		// Returns false for the first start and true for every repeated call.
		return wasStarted;
	}
	
	@Override
	public String toString()
	{
		return "TRID " + id + " st:" + isStarted();
	}
}
