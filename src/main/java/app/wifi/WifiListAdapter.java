package app.wifi;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.HexUtils;

import common.text.HtmlFormatter;

import com.brinotor.mbscanner.R;
import com.brinotor.mbscanner.shared.ArcProgress;

import java.util.List;

/**
 * Implements the RecyclerView adapter logic for the list of APs.
 */

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder>
{
    /**
     * Context used to inflate the views and fetch resources.
     */
    public Context context;
    /**
     * Reference to the actual array used to retrieve the items from.
     */
    public List<WifiNetwork> items;
    /**
     * Reference to a click listener.
     */
    public View.OnClickListener itemClickListener;

    /**
     * Row views are looked up once per holder and reused on every bind.
     */
    public class WifiViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Holds name of the network.
         */
        public TextView nameText;
        /**
         * Holds MAC address of the network.
         */
        public TextView bssidText;
        /**
         * Signal meter.
         */
        public ArcProgress signalArc;
        /**
         * Holds raw scan results.
         */
        public TextView rawText;

        public WifiViewHolder(View v)
        {
            super(v);

            nameText = v.findViewById(R.id.devicename);
            bssidText = v.findViewById(R.id.macaddress);
            rawText = v.findViewById(R.id.raw);
            signalArc = v.findViewById(R.id.arc_progress);
        }
    }

    /**
     * Constructor.
     *
     * @param context Context to be passed along and used to create the inflater and fetch the internal resource value.
     * @param items   Array of network units
     */
    public WifiListAdapter(Context context, List<WifiNetwork> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.wifi_item, parent, false);
        // Every row gets the listener held at creation time. Set itemClickListener before rows are
        // created, since existing rows keep the old value.
        v.setOnClickListener(itemClickListener);

        return new WifiViewHolder(v);
    }

    @Override
    public void onBindViewHolder(WifiViewHolder holder, int position)
    {
        final WifiNetwork item = items.get(position);

        holder.nameText.setText(HexUtils.fromHtml(item.getSsidLabel(context)));
        holder.bssidText.setText(HexUtils.fromHtml(HtmlFormatter.formatLabel(context.getString(R.string.bssid)) + " " + item.scanResult.BSSID));

        // level is the RSSI in dBm, normally negative. The magnitude is capped at 100 and inverted
        // for the arc: -40 gives 60, and -100 or below gives 0.
        int rssi = item.scanResult.level;
        int percentage = Math.abs(rssi);
        if (percentage > 100)
            percentage = 100;

        int arcValue = 100 - percentage;
        holder.signalArc.setProgress(arcValue);
        holder.signalArc.setProgressText(String.valueOf(rssi));
        holder.signalArc.setBottomText(context.getString(R.string.dbm));

        // Channel stays -1 outside both ranges. For example, 2437 MHz gives (2437-2412)/5+1 = 6,
        // and 5180 MHz gives (5180-5170)/5+34 = 36.
        int channel = -1;
        if (item.scanResult.frequency >= 2412 && item.scanResult.frequency <= 2484)
        {
            // 2484 MHz is channel 14, 12 MHz above channel 13.
            channel = (item.scanResult.frequency == 2484) ? 14 : (item.scanResult.frequency - 2412) / 5 + 1;
        }
        else if (item.scanResult.frequency >= 5170 && item.scanResult.frequency <= 5825)
        {
            channel = (item.scanResult.frequency - 5170) / 5 + 34;
        }
        String text = HtmlFormatter.formatLabel(context.getString(R.string.frequencyhtml)) + " " + item.scanResult.frequency + "  " + context.getString(R.string.mhz) + "  " + HtmlFormatter.formatLabel(context.getString(R.string.ch)) + " " + channel + "<br>"
                + HtmlFormatter.formatLabel(context.getString(R.string.capabilities)) + " " + HtmlFormatter.formatValue(HtmlFormatter.colorize(context, item.scanResult.capabilities, R.color.html_special_color));
        // operatorFriendlyName and venueName exist only from API 23. Empty ones add no line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String operator = item.scanResult.operatorFriendlyName.toString();
            if (!operator.equals(""))
            {
                text = text + "<br>" + TextUtils.htmlEncode(operator);
            }
            String venue = item.scanResult.venueName.toString();
            if (!venue.equals(""))
            {
                text = text + "<br>" + TextUtils.htmlEncode(venue);
            }
        }
        holder.rawText.setText(HexUtils.fromHtml(text));
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0; // Always one view type
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as empty instead of failing.
        return items != null ? items.size() : 0;
    }
}
