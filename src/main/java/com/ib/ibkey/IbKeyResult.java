package com.ib.ibkey;

import AlvoVik.ResultCode;

/**
 * The outcome of a failed key call: the result code with the title, the detail text and
 * whether a retry makes sense, which subclasses work out from the code.
 */
public abstract class IbKeyResult implements Labeled
{
	private final ResultCode	resultCode;

	protected IbKeyResult(ResultCode resultCode)
	{
		this.resultCode = resultCode;
	}

	public ResultCode getResultCode()
	{
		return resultCode;
	}

	/** Title of the result; empty when the code has none. */
	public String getLabel()
	{
		return buildLabel(resultCode);
	}

	/** Text that explains the result to the user. */
	public String getDescription()
	{
		return buildDetail(resultCode);
	}

	public boolean isRetryable()
	{
		return isRetryableFor(resultCode);
	}

	@Override
	public String toText()
	{
		return getDescription();
	}

	@Override
	public String toString()
	{
		return "IbKeyResult[" + resultCode + "]";
	}

	protected abstract String buildDetail(ResultCode returnCode);

	protected abstract String buildLabel(ResultCode returnCode);

	protected abstract boolean isRetryableFor(ResultCode returnCode);
}
