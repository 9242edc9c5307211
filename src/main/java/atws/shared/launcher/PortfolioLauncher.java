/*
 * Registers an empty ListParseListener through the inherited static setListener when launched.
 */
package atws.shared.launcher;

import app.cloud.s3.S3ListParser;

public class PortfolioLauncher extends S3ListParser {

    public static void launch() {
        setListener(new ListParseListener() {
        });
    }

}
