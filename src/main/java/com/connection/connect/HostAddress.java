/*
 * Value object for a host name, its raw address bytes and a port. Equality and hashing cover all
 * three fields, and toString prints the host, the port and a dotted address.
 */
package com.connection.connect;

import com.connection.util.BaseUtils;

import java.util.Arrays;

public class HostAddress {
	private final byte[] address;
	private final String host;
    private final int port; 

	public byte[] getAddress() {
		return address;
	}

	public HostAddress(String host, byte[] address, int port) {
		super();
		this.address = address;
		this.host = host;
        this.port = port;
    }

   @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hashBytes(address);
       result = prime * result + ((host == null) ? 0 : host.hashCode());
       result = prime * result + port;
		return result;
	}

	/**
	 * Uses the same rolling 31 formula as Arrays.hashCode for bytes, so arrays that are equal
	 * under Arrays.equals hash alike; a null array gives 0.
	 */
	private static int hashBytes(byte[] bb) {
		if (bb == null)
			return 0;
		int result = 1;
		for (int i = 0; i < bb.length; i++) {
			result = result * 31 + bb[i];
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so a subclass instance never equals a HostAddress.
		if (getClass() != obj.getClass())
			return false;
		HostAddress other = (HostAddress) obj;
		if (!Arrays.equals(address, other.address))
			return false;
       return port == other.port && BaseUtils.areEqual(host, other.host);
    }

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(host);
        // The port is appended only when it is set, that is neither 0 nor Integer.MAX_VALUE.
        if (!BaseUtils.isZeroOrMax(port)) sb.append(':').append(port);
		if (address != null) {
			sb.append('(');
			for (int i = 0; i < address.length; i++) {
				sb.append(0xFF & address[i]);
				if (i < address.length - 1)
					sb.append('.');
			}
			sb.append(')');
		}
		return sb.toString();
	}
}
