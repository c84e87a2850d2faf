/*
 * Limits the tree of a tree-list view to groups referenced by personal identity types, and hides
 * the tree's node-maintenance buttons and its include-lower option. initialize loads every
 * identity type's group, gathers the group ids, and adds an "id in" filter to the tree model.
 */
package kd.bos.identity;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Description: 证件类型列表
 *
 */
public class IdentityCardNoTreeListPlugin extends AbstractTreeListPlugin {
    /**
     * 证件类型
     */
    private static final String CTS_PERSONAL_IDENTITY = "cts_personal_identity";

    @Override
    public void initTreeToolbar(EventObject e) {
        // The parent toolbar setup runs first, so the hide call acts on buttons it has already
        // created.
        super.initTreeToolbar(e);
        // 把树的基础资料新增/修改/删除按钮都隐藏掉
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = this.getControl("treeview");
        // 隐藏树的树控件的“包含下级”选项
        tv.getView().setVisible(false, "iscontainlower");
        // 树节点只显示被证件类型引用的分组
        DynamicObject[] identityCardTypes = BusinessDataServiceHelper.load(CTS_PERSONAL_IDENTITY,
            "group", null);
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject identityCardType : identityCardTypes) {
            DynamicObject idcardGroup = identityCardType.getDynamicObject("group");
            if (idcardGroup != null) {
                // The primary key is parsed through its string form. Identity types with no group
                // are skipped, and a group used by several types is added once per type.
                long groupId = Long.parseLong(idcardGroup.getPkValue().toString());
                ids.add(groupId);
            }
        }
        // The filter goes into the tree model's filter list, so only groups found above appear as
        // nodes.
        QFilter qFilter = new QFilter("id", "in", ids);
        this.getTreeListView().getTreeModel().getTreeFilter().add(qFilter);
    }

}
