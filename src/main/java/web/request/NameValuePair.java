/*
 * Pairs a name with a possibly null value; DownloadPayload writes them as FN and FV.
 */
package web.request;

public class NameValuePair {

	String name;
	String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;

	}

}
