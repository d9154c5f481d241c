/*
 * Writes a header, an int field, a string field and a null string field with ParcelWriter, then
 * reads the raw ints back to check the layout.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {
    @Test
    public void headerAndFieldsReadBack() {
        Parcel parcel = Parcel.obtain();
        int start = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, 42);
        ParcelWriter.writeString(parcel, 3, "text", false);
        ParcelWriter.writeString(parcel, 4, null, false);
        ParcelWriter.endHeader(parcel, start);

        parcel.setDataPosition(0);
        // The header opens with this marker combined with 0xFFFF0000. endHeader fills in the byte
        // count that follows the 8-byte marker and length.
        assertEquals(20293 | 0xFFFF0000, parcel.readInt());
        assertEquals(parcel.dataSize() - 8, parcel.readInt());
        // An int field packs id 2 in the low 16 bits and its size 4 in the high bits, followed by
        // the value.
        assertEquals(2 | (4 << 16), parcel.readInt());
        assertEquals(42, parcel.readInt());
        // A string field uses the long form: id 3 with all high bits set, then a separate size int
        // that must equal the bytes the string took.
        assertEquals(3 | 0xFFFF0000, parcel.readInt());
        int size = parcel.readInt();
        int payload = parcel.dataPosition();
        assertEquals("text", parcel.readString());
        assertEquals(payload + size, parcel.dataPosition());
        // Nothing follows the string, so the null string written with false added no bytes.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }
}
