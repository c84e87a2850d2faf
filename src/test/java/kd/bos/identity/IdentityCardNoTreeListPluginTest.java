/*
 * Opens the identity list with its group tree and checks that the tree holds only groups
 * referenced by some identity, and that a node click filters the bill list. Two groups are saved
 * but only G1 is used, by ID1, while ID2 has no group. The test also expects the new, delete and
 * include-lower controls to be hidden.
 */
package kd.bos.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class IdentityCardNoTreeListPluginTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * Sets name equal to number and returns the primary key, which the caller passes on as another
     * row's group or as a tree node id.
     */
    private static Object save(String entity, String number, Object group) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("number", number);
        object.set("name", number);
        if (group != null) {
            object.set("group", group);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object.getPkValue();
    }

    @Test
    void treeShowsOnlyGroupsInUseWithoutItsEditButtons() {
        Object used = save("cts_identitygroup", "G1", null);
        save("cts_identitygroup", "G2", null);
        save("cts_personal_identity", "ID1", used);
        save("cts_personal_identity", "ID2", null);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cts_personal_identity");
        ListView view = ListView.open(parameter, null);

        TreeNode root = view.getTreeListView().getTreeModel().getRoot();
        assertEquals("G1", root.getChildren().stream().map(TreeNode::getText).collect(Collectors.joining(",")));
        assertFalse(view.isVisible("btnnew"));
        assertFalse(view.isVisible("btndel"));
        assertFalse(view.isVisible("iscontainlower"));

        // Node ids are the group's pk as text; the click leaves only ID1, so the ungrouped ID2
        // drops out of the list.
        view.clickNode(String.valueOf(used));
        assertEquals("ID1", view.getBillList().getRows().stream().map(o -> o.getString("number")).collect(Collectors.joining(",")));
    }
}
