// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.DataMap),
// which needs the Play services app these machines lack. Keyed values that a data item carries as
// bytes (written by PutDataMapRequest, read back with fromByteArray). A missing key, or a value of
// another type, reads as false / 0 / null.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only booleans, ints, longs, strings and lists of maps, far fewer types than the real
 * DataMap. It writes them in its own layout (an entry count, then for each entry a length-prefixed
 * UTF-8 key, a type byte and the value, with nested lists written recursively), so its bytes do
 * not match those of the real class.
 */
public class DataMap {
    private static final int BOOLEAN = 1;
    private static final int INT = 2;
    private static final int LONG = 3;
    private static final int STRING = 4;
    private static final int DATA_MAP_LIST = 5;

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public DataMap() {
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        final Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public int getInt(String key) {
        final Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public long getLong(String key) {
        final Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public String getString(String key) {
        final Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Not called by the app: reads back the list a put data item carries (e.g. "eventData"). */
    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        final Object value = values.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Not the bytes of a DataMap", e);
        }
    }

    /**
     * This is package-private here, whereas the real DataMap offers toByteArray publicly.
     */
    byte[] toByteArray() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            writeString(out, entry.getKey());
            final Object value = entry.getValue();
            if (value instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                out.writeByte(INT);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) value);
            } else if (value instanceof ArrayList) {
                final ArrayList<DataMap> list = (ArrayList<DataMap>) value;
                out.writeByte(DATA_MAP_LIST);
                out.writeInt(list.size());
                for (DataMap map : list) {
                    map.write(out);
                }
            } else {
                // A String, or a null put under any of the object types.
                out.writeByte(STRING);
                writeString(out, (String) value);
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        final DataMap map = new DataMap();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String key = readString(in);
            final int type = in.readByte();
            switch (type) {
                case BOOLEAN:
                    map.values.put(key, in.readBoolean());
                    break;
                case INT:
                    map.values.put(key, in.readInt());
                    break;
                case LONG:
                    map.values.put(key, in.readLong());
                    break;
                case STRING:
                    map.values.put(key, readString(in));
                    break;
                case DATA_MAP_LIST: {
                    final int size = in.readInt();
                    final ArrayList<DataMap> list = new ArrayList<DataMap>(size);
                    for (int j = 0; j < size; j++) {
                        list.add(read(in));
                    }
                    map.values.put(key, list);
                    break;
                }
                default:
                    throw new IOException("Unknown value type " + type);
            }
        }
        return map;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        final int length = in.readInt();
        if (length < 0) return null;
        final byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
