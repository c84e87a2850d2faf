/*
 * Tests the cts_zone list and its zone tree. Searching by zone type rebuilds the tree,
 * maintainzonetype opens the zone type list, and clicking a node filters the bill list by the
 * iscontainnow and iscontainlower switches. Every test starts from two types, the chain SOUTH > GD
 * > GZ of the first type, and HUB of the second.
 */
package kd.bos.address.plugin;

import static kd.bos.address.plugin.ZoneFormPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Db;

class ZoneTreeListPluginTest {

    /**
     * Ids saved in reset(), kept so tests can search by type and click nodes.
     */
    private long sales;
    private long other;
    private long south;

    @BeforeEach
    void reset() {
        Db.reset();
        sales = save("cts_zonetype_config", "ZT1");
        other = save("cts_zonetype_config", "ZT2");
        south = save("cts_zone", "SOUTH", "zonetype", sales);
        // gd is only needed as GZ's parent, so it stays local.
        long gd = save("cts_zone", "GD", "zonetype", sales, "parent", south);
        save("cts_zone", "GZ", "zonetype", sales, "parent", gd);
        save("cts_zone", "HUB", "zonetype", other);
    }

    private static ListView open() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cts_zone");
        return ListView.open(parameter, null);
    }

    /**
     * Sorted, comma-joined numbers of the listed rows; "" when the list is empty.
     */
    private static String rows(ListView view) {
        return view.getBillList().getRows().stream().map(o -> o.getString("number")).sorted().collect(Collectors.joining(","));
    }

    /**
     * Renders a node as its text followed by its children in brackets, depth first. A leaf ends in
     * "[]", so the root with the single leaf HUB gives 全部[HUB[]].
     */
    private static String tree(TreeNode node) {
        return node.getText() + node.getChildren().stream().map(ZoneTreeListPluginTest::tree).collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void searchShowsTheZonesOfTheTypeAndMaintainOpensTheTypeList() {
        ListView view = open();
        view.search(Map.of("zonetype.id", List.of(String.valueOf(other))));
        assertEquals("全部[HUB[]]", tree(view.getTreeListView().getTreeModel().getRoot()));
        assertEquals("HUB", rows(view));
        view.search(Map.of("zonetype.id", List.of(String.valueOf(sales))));
        assertEquals("全部[SOUTH[GD[GZ[]]]]", tree(view.getTreeListView().getTreeModel().getRoot()), "a new search replaces the last one");

        // The operation opens the cts_zonetype_config list as this view's first child, in a new
        // main tab.
        view.invokeOperation("maintainzonetype");
        ListView types = (ListView) view.children.get(0);
        assertEquals("cts_zonetype_config", types.getEntityType().getName());
        assertEquals(ShowType.MainNewTabPage, types.getShowType());
    }

    @Test
    void nodeShowsItselfAndItsLowerZonesAsTheSwitchesSay() {
        // OFF is disabled: the tree still shows it, but the list leaves it out.
        save("cts_zone", "OFF", "zonetype", other, "enable", "0");
        ListView view = open();
        assertEquals("GD,GZ,HUB,SOUTH", rows(view), "a disabled zone is not listed, as the switch says");
        assertEquals("全部[HUB[],OFF[],SOUTH[GD[GZ[]]]]", tree(view.getTreeListView().getTreeModel().getRoot()));
        // Clicking SOUTH lists it with its lower zones. With iscontainnow off only GD and GZ
        // remain, with both switches off nothing is listed, and with only iscontainnow on just
        // SOUTH is listed.
        view.clickNode(String.valueOf(south));
        assertEquals("GD,GZ,SOUTH", rows(view));
        view.getModel().setValue("iscontainnow", false);
        assertEquals("GD,GZ", rows(view));
        view.getModel().setValue("iscontainlower", false);
        assertEquals("", rows(view));
        view.getModel().setValue("iscontainnow", true);
        assertEquals("SOUTH", rows(view));

        // Node "0" is the root: clicking it turns both switches back on and lists every enabled
        // zone again.
        view.clickNode("0");
        assertTrue(view.getModel().getDataEntity().getBoolean("iscontainnow"));
        assertTrue(view.getModel().getDataEntity().getBoolean("iscontainlower"));
        assertEquals("GD,GZ,HUB,SOUTH", rows(view));
    }
}
