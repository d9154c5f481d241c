/*
 * Writes the fields of an Android Parcel in a tagged layout. Each field starts with an int that
 * packs its id in the low 16 bits and its payload size in the high 16. Fixed-size values put the
 * size inline. Variable-size values write an all-ones high half and a placeholder length int, then
 * the payload, and then go back to fill in the real length. beginHeader and endHeader wrap a whole
 * object in the same length-prefixed frame, so calls to them must be paired around the fields
 * written between them.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class ParcelWriter {
    /**
     * Uses the same placeholder frame as a field, with a fixed id constant; the returned position
     * must be passed to endHeader.
     */
    public static int beginHeader(Parcel parcel) {
        return writeHeaderPlaceholder(parcel, 20293);
    }

    public static void endHeader(Parcel parcel, int headerStart) {
        fillHeaderSize(parcel, headerStart);
    }

    public static void writeBoolean(Parcel parcel, int fieldId, boolean value) {
        writeHeaderTag(parcel, fieldId, 4);
        // Booleans are stored as a 4-byte int, 1 for true and 0 for false.
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int fieldId, Bundle value, boolean writeNull) {
        // A null value writes only a tag with size 0 when writeNull is set, and nothing at all
        // otherwise; the other nullable writers follow the same rule.
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, fieldId, 0);
            }
            return;
        }

        int headerStart = writeHeaderPlaceholder(parcel, fieldId);
        parcel.writeBundle(value);
        fillHeaderSize(parcel, headerStart);
    }

    public static void writeFloat(Parcel parcel, int fieldId, float value) {
        writeHeaderTag(parcel, fieldId, 4);
        parcel.writeFloat(value);
    }

    public static void writeBinder(Parcel parcel, int fieldId, IBinder value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, fieldId, 0);
            }
            return;
        }

        int headerStart = writeHeaderPlaceholder(parcel, fieldId);
        parcel.writeStrongBinder(value);
        fillHeaderSize(parcel, headerStart);
    }

    public static void writeInt(Parcel parcel, int fieldId, int value) {
        writeHeaderTag(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int fieldId, int[] value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, fieldId, 0);
            }
            return;
        }

        int headerStart = writeHeaderPlaceholder(parcel, fieldId);
        parcel.writeIntArray(value);
        fillHeaderSize(parcel, headerStart);
    }

    public static void writeLong(Parcel parcel, int fieldId, long value) {
        // Size 8 matches the long's two 4-byte words written next.
        writeHeaderTag(parcel, fieldId, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable value, int parcelableFlags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, fieldId, 0);
            }
            return;
        }

        int headerStart = writeHeaderPlaceholder(parcel, fieldId);
        // The parcelable writes itself in its own format; the frame length then covers whatever it
        // wrote.
        value.writeToParcel(parcel, parcelableFlags);
        fillHeaderSize(parcel, headerStart);
    }

    public static void writeString(Parcel parcel, int fieldId, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, fieldId, 0);
            }
            return;
        }

        int headerStart = writeHeaderPlaceholder(parcel, fieldId);
        parcel.writeString(value);
        fillHeaderSize(parcel, headerStart);
    }

    public static void writeStringList(Parcel parcel, int fieldId, List<String> value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, fieldId, 0);
            }
            return;
        }

        int headerStart = writeHeaderPlaceholder(parcel, fieldId);
        parcel.writeStringList(value);
        fillHeaderSize(parcel, headerStart);
    }

    public static void writeParcelableArray(Parcel parcel, int fieldId, Parcelable[] value, int parcelableFlags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeaderTag(parcel, fieldId, 0);
            }
            return;
        }

        int headerStart = writeHeaderPlaceholder(parcel, fieldId);
        // The payload is the element count, then, for each element, either int 0 for null or a
        // length-prefixed nested object.
        int count = value.length;
        parcel.writeInt(count);
        for (int i = 0; i < count; i++) {
            Parcelable parcelable = value[i];
            if (parcelable == null) {
                parcel.writeInt(0);
                continue;
            }
            writeNestedParcelable(parcel, parcelable, parcelableFlags);
        }
        fillHeaderSize(parcel, headerStart);
    }

    private static int writeHeaderPlaceholder(Parcel parcel, int fieldId) {
        // Setting all upper 16 bits takes the place of an inline size, so the length goes in the
        // next int instead; for example, field 5 gives 0xFFFF0005.
        parcel.writeInt(fieldId | 0xFFFF0000);
        parcel.writeInt(0);
        // The returned position is just past the placeholder, which is the start of the payload.
        return parcel.dataPosition();
    }

    /**
     * Example: with the placeholder at 100 and the payload running from 104 to 140, 36 is written
     * at 100 and the position goes back to 140.
     */
    private static void fillHeaderSize(Parcel parcel, int headerStart) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(headerStart - 4);
        parcel.writeInt(end - headerStart);
        parcel.setDataPosition(end);
    }

    private static void writeHeaderTag(Parcel parcel, int fieldId, int size) {
        // fieldId must fit in 16 bits, or its high bits mix with the size; for example, field 3
        // with size 4 gives 0x00040003.
        parcel.writeInt(fieldId | (size << 16));
    }

    private static void writeNestedParcelable(Parcel parcel, Parcelable parcelable, int parcelableFlags) {
        int slotStart = parcel.dataPosition();

        // The 1 is only a placeholder that is overwritten below with the payload length; for
        // example, a payload from 200 to 232 leaves 32 in the int at 196.
        parcel.writeInt(1);
        int payloadStart = parcel.dataPosition();
        parcelable.writeToParcel(parcel, parcelableFlags);
        int payloadEnd = parcel.dataPosition();

        parcel.setDataPosition(slotStart);
        parcel.writeInt(payloadEnd - payloadStart);
        parcel.setDataPosition(payloadEnd);
    }
}
