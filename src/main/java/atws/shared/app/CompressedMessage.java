/*
 * Supplies a DecompressingSource whose stream inflates the message bytes with java.util.zip's
 * zlib-format inflater. register() makes the base class's factory produce CompressedMessage
 * instances.
 */
package atws.shared.app;

import com.connection.util.ByteSource;
import com.connection.util.DecompressingSource;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class CompressedMessage extends DecompressingSource {
    private final InflaterInputStream inflater;

    protected CompressedMessage(byte[] msgBytes) {
        super(msgBytes);
        // Built once over getInput(), so openStream hands back the same stream on every call.
        inflater = new InflaterInputStream(getInput());
    }

    @Override
    protected InputStream openStream() {
        return inflater;
    }

    public static void register() {
        setFactory(new InflaterFactory());
    }
    
    private static class InflaterFactory implements StreamFactory {
        @Override
        public ByteSource create(byte[] msgBytes) {
            return new CompressedMessage(msgBytes);
        }
    }

}
