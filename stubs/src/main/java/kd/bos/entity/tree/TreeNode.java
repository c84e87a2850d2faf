// Stand-in for the platform's tree node: id, text, long number and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String id;
    private final String text;
    private final String longNumber;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String text, String longNumber) {
        this.id = id;
        this.text = text;
        this.longNumber = longNumber;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** The node of that id at most maxLevel levels below this one, or null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (id.equals(nodeId)) {
            return this;
        }
        for (int i = 0; maxLevel > 0 && i < children.size(); i++) {
            TreeNode found = children.get(i).getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
