/*
 * Contract for a byte source that copies its bytes into an output stream and can skip ahead.
 */
package com.connection.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface ByteSource {
    int readInto(ByteArrayOutputStream output) throws IOException;

    void skip(int count);
}
