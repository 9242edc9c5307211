/*
 * Holds, for subclasses, the XML element names found in an S3 bucket listing, and a static
 * listener slot set through setListener.
 */
package app.cloud.s3;

public abstract class S3ListParser {
	@SuppressWarnings("UnusedDeclaration")
	public static interface ListParseListener {}

	protected static final String[] XML_TAGS = new String[] {"ListBucketResult", "Contents", "Key"};

	private static S3ListParser.ListParseListener listener;

	protected static void setListener(ListParseListener listener) {
		S3ListParser.listener = listener;
	}

}
