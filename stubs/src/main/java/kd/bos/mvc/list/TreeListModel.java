// Stand-in for the platform's tree model of a tree list: nodes from the group field's entity under a root.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class TreeListModel {

    public static final String ROOT_ID = "0";

    private final GroupProp groupProp;
    private List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root;
    private Object currentNodeId = ROOT_ID;

    public TreeListModel(GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    public GroupProp getGroupProp() {
        return groupProp;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public void setTreeFilter(List<QFilter> treeFilter) {
        this.treeFilter = treeFilter;
    }

    public TreeNode getRoot() {
        if (root == null) {
            refreshNode(ROOT_ID);
        }
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** The group's long number: its own, or else the numbers from the top parent down, joined by ".". */
    public static String longNumber(DynamicObject group) {
        if (group.containsProperty("longnumber")) {
            return group.getString("longnumber");
        }
        DynamicObject parent = group.containsProperty("parent") ? group.getDynamicObject("parent") : null;
        return parent == null ? group.getString("number") : longNumber(parent) + "." + group.getString("number");
    }

    /** Builds the nodes anew from the group entity's rows that pass the tree filter. */
    public void refreshNode(String nodeId) {
        root = new TreeNode(ROOT_ID, "全部", "");
        List<DynamicObject> groups = Query.load(groupProp.getBaseEntityId(), treeFilter.toArray(new QFilter[0]), "number");
        Map<Object, TreeNode> nodes = new HashMap<>();
        for (DynamicObject group : groups) {
            nodes.put(group.getPkValue(), new TreeNode(String.valueOf(group.getPkValue()), group.getString("name"), longNumber(group)));
        }
        for (DynamicObject group : groups) {
            DynamicObject parent = group.containsProperty("parent") ? group.getDynamicObject("parent") : null;
            TreeNode parentNode = parent == null ? null : nodes.get(parent.getPkValue());
            (parentNode == null ? root : parentNode).getChildren().add(nodes.get(group.getPkValue()));
        }
    }
}
