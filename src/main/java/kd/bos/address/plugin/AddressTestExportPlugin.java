/*
 * Sets the page cache key addressType before an import operation and before an export query. In
 * both cases the key is cleared first and then set to "name" only if the list's user option has
 * grid striping on.
 */
package kd.bos.address.plugin;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class AddressTestExportPlugin extends AbstractListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the import-data operation is handled; other operations pass through.
        if (source instanceof ImportData) {
            // Removing the key first means a value from an earlier run cannot remain when striping
            // is now off.
            this.getPageCache().remove("addressType");
            BillList billList = this.getControl("billlistap");
            // Without a billlistap control, the key stays removed.
            if (billList != null) {
                ListUserOption option = billList.getListUserOption();
                if (option.isGridStriped()) {
                    this.getPageCache().put("addressType", "name");
                }
            }
        }
    }

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        super.beforeQueryOfExport(e);
        this.getPageCache().remove("addressType");
        BillList billList = this.getControl("billlistap");
        if (billList != null) {
            ListUserOption option = billList.getListUserOption();
            if (option.isGridStriped()) {
                this.getPageCache().put("addressType", "name");
            }
        }
    }
}
