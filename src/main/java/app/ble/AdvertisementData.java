/*
 * Splits a raw BLE advertisement into length-type-payload records, grouped by type in arrival
 * order, and answers lookups on them. The constructor stores the scan details and then calls
 * parse, which copies the bytes into raw and rebuilds advertisedData. getRecord reads that map,
 * and getDisplayName and getCompanyId are built on it. getCompanyName needs LabelTables.labels to
 * be non-null when it runs.
 */
package app.ble;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdvertisementData implements Serializable {

    public AdvertisementData(String name, String address, int rssi, byte[] data, int index) {
        this.name = name;
        this.index = index;

        this.address = address;
        this.rssi = rssi;

        parse(data);
    }
    public String name;
    public String address;
    public int rssi;
    public int index = -1;

    public byte[] raw;
    /**
     * The outer key is the AD type byte (0 to 255). The inner key is the 0-based count of earlier
     * records of that type, so repeated types keep their order.
     */
    public Map<Integer, Map<Integer, byte[]>> advertisedData = new LinkedHashMap<>();

    /**
     * A type with no records, or a position at or past the record count, gives null.
     */
    public final byte[] getRecord(int adType, int position) {
        Map<Integer, byte[]> records = this.advertisedData.get(adType);
        if (records == null) { return null; }
        if (position >= records.size()) { return null; }

        return records.get(position);
    }

    /**
     * data must be non-null. For example, bytes 02 01 06 give fieldLen 2 and type 1, store payload
     * [06] under type 1 at position 0, and leave counter at 3.
     */
    public void parse(byte[] data) {
        this.raw = data.clone();

        advertisedData.clear();
        int counter = 0;
        int length = data.length;
        while (counter < length) {
            // The first byte tells us how long the data is.
            int fieldLen = data[counter++] & 0xFF;
            // A zero length byte is skipped along with the byte that follows it.
            if (fieldLen == 0) {
                counter++;
                continue;
            }

            // Stop if the field (type byte plus payload) runs past the end of the data.
            if (counter + fieldLen > length) {
                break;
            }

            // The next byte tells us the type.
            int fieldType = data[counter++] & 0xFF;
            // Type 0 fields are stepped over by their payload length and are not stored.
            if (fieldType == 0) {
                counter += fieldLen - 1;
                continue;
            }

            // The length byte counts the type byte too, so the payload is fieldLen - 1 bytes.
            byte[] field = Arrays.copyOfRange(data, counter, counter + fieldLen - 1);
            counter += fieldLen - 1;
            // A field with fieldLen 1 has an empty payload and is not stored.
            if (field.length > 0) {
                Map<Integer, byte[]> ad = this.advertisedData.get(fieldType);
                if (ad == null) {
                    ad = new LinkedHashMap<>();
                    this.advertisedData.put(fieldType, ad);
                }
                ad.put(ad.size(), field);
            }
        }
    }

    public String getCompanyName(int companyId) {
        // 65535 is what getCompanyId returns when there is no usable manufacturer record, so both
        // that case and an unknown id give "?".
        if (companyId == 65535) {
            return "?";
        }
        // Labels are keyed by the decimal string of the id.
        String label = LabelTables.labels.get(String.valueOf(companyId));
        if (label == null) {
            return "?";
        }
        return label;
    }

    public String getDisplayName() {
        String deviceMsg = (this.name == null) ? "?" : this.name;
        // A null name gives "?" straight away. Only an empty name falls back to the advertised
        // local name.
        if (deviceMsg.equals("")) {
            // 0x09: complete local name
            byte[] localName = getRecord(9, 0);
            deviceMsg = (localName == null) ? "?" : HexUtils.decodeUtf8(localName);
        }
        return deviceMsg;
    }

    public int getCompanyId() {
        // 0xFF: manufacturer specific data
        byte[] bytes = getRecord(255, 0);
        // Two bytes are needed for the little-endian id.
        if (bytes == null || bytes.length < 2) {
            return 65535;
        } else {
            int companyId = (0xff & bytes[0]);			// read the first byte
            companyId += 0x100 * (0xff & bytes[1]);		// add in the second byte times 256
            // For example, bytes 0x34 0x12 give 0x34 + 0x100 * 0x12 = 0x1234 = 4660.
            return companyId;
        }
    }
}
