package app.control;

import app.fix.OptionSet;

/**
 * A record subscriber that also names the options of the answers it wants.
 */
public interface ResponseSource extends RequestSource {
    OptionSet getResponse();
}
