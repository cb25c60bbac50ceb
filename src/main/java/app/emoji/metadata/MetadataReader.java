package app.emoji.metadata;

import util.PermissionCheck;

import java.nio.ByteBuffer;

public class MetadataReader
{
    public int offset;
    public ByteBuffer buffer;
    public int base;
    public int limit;

    /**
     * Creates the shared PermissionCheck instance the first time any reader is constructed.
     */
    public MetadataReader() {
        if (PermissionCheck.instance == null) {
            PermissionCheck.instance = new PermissionCheck();
        }
    }

    // Reads the short stored at the given offset past the base, or 0 when the offset is beyond the limit.
    public final int readShortAt(int offset) {
        return offset < limit ? buffer.getShort(base + offset) : 0;
    }
}
