/*
 * Builds the tree-view row for a characteristic node: createNodeView casts the node's data to
 * CharacteristicNode, inflates layout_char_node and fills name, uuid and text as HTML, plus an
 * icon resource.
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

public class CharacteristicNodeProvider extends TreeNode.BaseNodeViewHolder<Object> {

    public CharacteristicNodeProvider(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("ViewHolder")
    public View createNodeView(TreeNode treeNode, Object nodeData) {
        // Node data of any other type makes this cast throw ClassCastException.
        CharacteristicNode node = (CharacteristicNode) nodeData;

        View view = LayoutInflater.from(context).inflate(R.layout.layout_char_node, null, false);
        ((TextView) view.findViewById(R.id.name)).setText(HexUtils.fromHtml(node.name));
        ((TextView) view.findViewById(R.id.uuid)).setText(HexUtils.fromHtml(node.uuid));
        ((TextView) view.findViewById(R.id.txt)).setText(HexUtils.fromHtml(node.text));
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(node.iconResId);
        return view;
    }

    /**
     * Plain holder for what createNodeView shows; name, uuid and text may carry HTML markup.
     */
    public static class CharacteristicNode {
        public String name;
        public String uuid;
        public String text;
        public int iconResId;
    }
}
