// Stand-in for the platform's tree view control of a tree list.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private String focusNodeId;

    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }
}
