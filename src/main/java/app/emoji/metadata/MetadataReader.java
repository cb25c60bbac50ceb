package app.emoji.metadata;

import androidx.emoji2.text.flatbuffer.Utf8;

import java.nio.ByteBuffer;

public class MetadataReader
{
    public int offset;
    public ByteBuffer buffer;
    public int base;
    public int limit;

    /**
     * Creates flatbuffer's shared default Utf8 (a Utf8Safe) the first time any reader is constructed.
     */
    public MetadataReader() {
        Utf8.getDefault();
    }

    // Reads the short stored at the given offset past the base, or 0 when the offset is beyond the limit.
    public final int readShortAt(int offset) {
        return offset < limit ? buffer.getShort(base + offset) : 0;
    }
}
