/*
 * Binds the device map to a RecyclerView of cards, one per device in insertion order. Each card
 * shows signal strength, name, address, company id and name, and a decoded dump of the
 * advertisement records. At most one card is expanded, tracked by expandedPosition, which
 * ExpandClickListener changes. Only the expanded card shows the raw dump and, when connectEnabled
 * is true, a connect button. Clicks are passed out through the expandListener and
 * itemClickListener fields, which the fragment fills in.
 */
package app.ble.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.brinotor.mbscanner.R;
import com.brinotor.mbscanner.shared.ArcProgress;

import app.ble.AdvertisementData;
import app.ble.HexUtils;
import common.text.HtmlFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    /**
     * Shared with the fragment; a row's position is its entry's place in insertion order.
     */
    public LinkedHashMap<String, AdvertisementData> devices;
    public Context context;
    /**
     * -1 means no card is expanded.
     */
    public int expandedPosition = -1;
    /**
     * The fragment sets this to false when a scan starts and back to true when it stops.
     */
    public boolean connectEnabled = true;

    public DeviceAdapter(Context context, LinkedHashMap<String, AdvertisementData> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ble_item, parent, false);

        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Values and keys are copied to lists so the row position can pick both the device and its
        // address; both lists follow the same insertion order.
        List<AdvertisementData> deviceSet = new ArrayList<>(devices.values());
        List<String> macSet = new ArrayList<>(devices.keySet());
        AdvertisementData device = deviceSet.get(position);

        // RSSI
        int percentValue = Math.abs(device.rssi);
        // The arc shows 100 minus the absolute rssi, so -60 dBm gives 40, while the label keeps
        // the raw value.
        holder.signalProgress.setProgress(100 - percentValue);
        holder.signalProgress.setProgressText(String.valueOf(device.rssi));
        holder.signalProgress.setBottomText("dBm");

        // set adapter data
        holder.deviceNameView.setText(HexUtils.fromHtml("<b>NAME: </b><big>" + device.getDisplayName() + "</big>"));
        holder.macAddressView.setText(HexUtils.fromHtml("<b>MAC: </b>" + macSet.get(position)));
        int companyId = device.getCompanyId();
        // %04X pads the company id to four uppercase hex digits, so 76 shows as 0x004C.
        String info = "<b>ID: </b><small>0x" + String.format("%04X", companyId) + "</small> ";
        info += HtmlFormatter.formatValue(HtmlFormatter.colorize(context, device.getCompanyName(companyId), R.color.html_special_color));
        holder.companyView.setText(HexUtils.fromHtml(info));

        // raw advertisement records
        StringBuilder rawText = new StringBuilder();
        // The dump starts with the whole raw record in hex, then adds one line per advertised
        // record type.
        rawText.append(HexUtils.toHexWithSeparator(device.raw, " ", false));
        // recordSet follows the same iteration order as advertisedData's keys, so recordIndex
        // pairs each type with its values by position.
        List<Map<Integer, byte[]>> recordSet = new ArrayList<>(device.advertisedData.values());
        int recordIndex = 0;
        for (Integer type : device.advertisedData.keySet()) {
            int adType = type;
            rawText.append("<br>");
            String typeName;
            // Maps each numeric record type to a label; any type not listed shows as ?.
            switch (adType) {
                case 1: typeName = "FLAGS"; break;
                case 2: typeName = "16 Bit UUID Inc"; break;
                case 3: typeName = "16 Bit UUID Com"; break;
                case 4: typeName = "32 BitUUID Inc"; break;
                case 5: typeName = "32 Bit UUID Com"; break;
                case 6: typeName = "128 Bit UUID Inc"; break;
                case 7: typeName = "128 Bit UUID Com"; break;
                case 8: typeName = "SHORT LOCAL NAME"; break;
                case 9: typeName = "COMPLETE LOCAL NAME"; break;
                case 10: typeName = "TX POWER LEVEL"; break;
                case 13: typeName = "DEVICE CLASS"; break;
                case 14: typeName = "SIMPLE PAIR HASH"; break;
                case 15: typeName = "SIMPLE PAIR RANDOM"; break;
                case 16: typeName = "DEVICE ID"; break;
                case 17: typeName = "SECURITY MANAGER"; break;
                case 18: typeName = "SLAVE INTERVAL RA"; break;
                case 20: typeName = "16 Bit SS UUID"; break;
                case 21: typeName = "128 Bit SS UUID"; break;
                case 22: typeName = "SERVICE DATA"; break;
                case 23: typeName = "PUBLIC TARGET ADDRESS"; break;
                case 24: typeName = "RANDOM TARGET ADDRESS"; break;
                case 25: typeName = "APPEARANCE"; break;
                case 27: typeName = "DEVICE ADDRESS"; break;
                case 28: typeName = "LE ROLE"; break;
                case 29: typeName = "PAIRING HASH"; break;
                case 30: typeName = "PAIRING RANDOM"; break;
                case 31: typeName = "32 Bit SS UUID"; break;
                case 32: typeName = "32 Bit SERVICE DATA"; break;
                case 33: typeName = "128 Bit SERVICE DATA"; break;
                case 34: typeName = "SECURE CONNECTION CONFIRMATION"; break;
                case 35: typeName = "SECURE CONNECTION RANDOM"; break;
                case 61: typeName = "3D INFORMATION DATA"; break;
                case 255: typeName = "MANUFACTURER DATA"; break;
                default: typeName = "?"; break;
            }
            rawText.append(HtmlFormatter.formatLabel(typeName.toUpperCase()));
            rawText.append(": ");
            Map<Integer, byte[]> values = recordSet.get(recordIndex);
            // The inner map is read by the keys 0 to size-1, appending one hex run per value.
            for (int i = 0; i < values.size(); i++) {
                byte[] value = values.get(i);
                rawText.append(HexUtils.toHexWithSeparator(value, " ", false));
                String text;
                // Only name records (types 8 and 9) and flags (type 1) get decoded text after
                // their hex. Every other type shows hex only, and an empty decoded name adds
                // nothing.
                if (adType == 8 || adType == 9) {
                    // local name as text
                    text = HexUtils.decodeUtf8(value);
                    if (text.equals("")) {
                        continue;
                    }
                    rawText.append("<br>");
                } else if (adType == 1) {
                    // The flags text is skipped when the device has no record at type 1, index 0,
                    // or that record is empty.
                    byte[] flags = device.getRecord(1, 0);
                    if (flags == null || flags.length <= 0) {
                        continue;
                    }
                    rawText.append("<br>");
                    // decode flag bits
                    int flagBits = value[0] & 0xff;
                    text = "";
                    if ((flagBits & 1) > 0) {
                        text = "Limited Discoverable";
                    }
                    if ((flagBits & 2) > 0) {
                        if (!text.equals("")) {
                            text += "/";
                        }
                        text += "General Discoverable";
                    }
                    if ((flagBits & 4) > 0) {
                        if (!text.equals("")) {
                            text += "/";
                        }
                        text += "BR-EDR not supported";
                    }
                    if ((flagBits & 8) > 0) {
                        if (!text.equals("")) {
                            text += "/";
                        }
                        text += "LE & BR-EDR Controller";
                    }
                    if ((flagBits & 0x10) > 0) {
                        if (!text.equals("")) {
                            text += "/";
                        }
                        text += "LE & BR-EDR Host";
                    }
                } else {
                    continue;
                }
                rawText.append(HtmlFormatter.formatValue(HtmlFormatter.colorize(context, text, R.color.html_special_color)));
            }
            recordIndex++;
        }
        holder.rawView.setText(HexUtils.fromHtml(rawText.toString()));

        // Listeners are rebuilt on every bind so they carry the current position.
        holder.connectButton.setOnClickListener(new ConnectClickListener(this, position));

        // Only the expanded card shows the dump and flips the arrow. Its connect button also needs
        // connectEnabled, and collapsed cards never show one.
        if(expandedPosition == position) {
            holder.rawView.setVisibility(View.VISIBLE);
            holder.expandIcon.setImageResource(R.drawable.ic_expand_less);
            holder.connectButton.setVisibility(connectEnabled ? View.VISIBLE : View.GONE);
        } else {
            holder.rawView.setVisibility(View.GONE);
            holder.expandIcon.setImageResource(R.drawable.ic_expand_more);
            holder.connectButton.setVisibility(View.GONE);
        }
        // Tapping anywhere on the card expands or collapses it.
        holder.cardView.setOnClickListener(new ExpandClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Optional; ExpandClickListener calls it only when a card becomes expanded, not when one
     * collapses.
     */
    public ExpandListener expandListener;

    public interface ExpandListener {
        void onExpand(final int position);
    }

    /**
     * Optional; ConnectClickListener calls it with the row position.
     */
    public ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(final int position);
    }


    /**
     * Looks up the card's views once per inflated row, so binding does not search the layout
     * again.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView deviceNameView;
        public TextView macAddressView;
        public TextView companyView;
        public TextView rawView;

        public ArcProgress signalProgress;
        public Button connectButton;
        public ImageView expandIcon;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.acard);
            deviceNameView = itemView.findViewById(R.id.devicename);
            macAddressView = itemView.findViewById(R.id.macaddress);
            companyView = itemView.findViewById(R.id.acompany);
            signalProgress = itemView.findViewById(R.id.arc_progress);
            connectButton = itemView.findViewById(R.id.connectbtn);
            rawView = itemView.findViewById(R.id.raw);
            expandIcon = itemView.findViewById(R.id.expand);
        }
    }
}
