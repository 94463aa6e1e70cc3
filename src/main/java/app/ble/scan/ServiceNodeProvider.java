/*
 * Builds the tree-view row for a service node: it casts the node data to ServiceNode, inflates
 * layout_service_node and sets name and uuid from HTML strings.
 */
package app.ble.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotor.mbscanner.R;

import app.ble.HexUtils;
import com.unnamed.b.atv.model.TreeNode;

public class ServiceNodeProvider extends TreeNode.BaseNodeViewHolder<Object> {

    public ServiceNodeProvider(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("ViewHolder")
    public View createNodeView(TreeNode treeNode, Object nodeData) {
        ServiceNode node = (ServiceNode) nodeData;

        // The icon is ic_scan if the tree node is expanded when this view is built, and otherwise
        // the node's own icon.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_service_node, null, false);
        ((TextView) view.findViewById(R.id.name)).setText(HexUtils.fromHtml(node.name));
        ((TextView) view.findViewById(R.id.uuid)).setText(HexUtils.fromHtml(node.uuid));
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(treeNode.isExpanded() ? R.drawable.ic_scan : node.iconResId);
        return view;
    }

    /**
     * iconResId is shown only while the node is collapsed.
     */
    public static class ServiceNode {
        public String name;
        public String uuid;
        public int iconResId;
    }
}
