/*
 * Builds the tree-view row for a descriptor node by casting the node data to DescriptorNode,
 * inflating layout_desc_node and setting its name and uuid from HTML strings.
 */
package app.ble.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brinotor.mbscanner.R;

import app.ble.HexUtils;
import com.unnamed.b.atv.model.TreeNode;

public class DescriptorNodeProvider extends TreeNode.BaseNodeViewHolder<Object> {

    public DescriptorNodeProvider(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("ViewHolder")
    public View createNodeView(TreeNode treeNode, Object nodeData) {
        // Node data of any other type makes this cast throw ClassCastException.
        DescriptorNode node = (DescriptorNode) nodeData;

        View view = LayoutInflater.from(context).inflate(R.layout.layout_desc_node, null, false);
        ((TextView) view.findViewById(R.id.name)).setText(HexUtils.fromHtml(node.name));
        ((TextView) view.findViewById(R.id.uuid)).setText(HexUtils.fromHtml(node.uuid));
        return view;
    }

    /**
     * Only name and uuid are shown; unlike the characteristic and service nodes, it carries no
     * icon.
     */
    public static class DescriptorNode {
        public String name;
        public String uuid;
    }
}
