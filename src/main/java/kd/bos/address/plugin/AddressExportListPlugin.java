/*
 * Rewrites address data during a list export so that base-data references inside address fields
 * show their numbers instead of their names. beforeDoOperation flags an exportlist operation in
 * the page cache under a key suffixed with the page id, and beforeQueryOfExport stores the
 * export's selected fields the same way. afterQueryOfExport acts only when the flag is set: it
 * finds address fields on the header and in entries, keeps the selected ones, and overwrites each
 * referenced object's name with its number. afterExportFile removes both cache entries.
 */
package kd.bos.address.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AddressProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IPCListPlugin;

/**
 * <p>收货地址导出列表插件</p>
 *
 */
public class AddressExportListPlugin extends AbstractListPlugin implements IPCListPlugin {
    /**
     * Operation key that marks the export. It is also the prefix of the page-cache flag key.
     */
    private static final String EXPORT_LIST = "exportlist";
    /**
     * Page-cache key prefix for the comma-separated field list captured before the export query.
     */
    private static final String SELECTED_EXPORT_FIELD = "selectedExportField";
    private static final int FIRST_ROW_IDX = 0;
    /**
     * Page-cache key read without a page-id suffix. Any value other than name, including no value
     * at all, selects number output.
     */
    private static final String ADDRESS_TYPE = "addressType";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Base-data references inside an address object whose name gets replaced. Keys that an
     * address's type lacks are skipped.
     */
    private static final String[] ADDRESS_BASEDATA_FIELDS = {"countryid",
                                                             "configid",
                                                             "admindivisionid1",
                                                             "admindivisionid2",
                                                             "admindivisionid3",
                                                             "admindivisionid4",
                                                             "admindivisionid5",
                                                             "admindivisionid6",
    };

    /**
     * 开发收货地址复合导出按钮，做标识
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only an ExportList source with the exportlist key sets the flag; every other operation
        // is ignored.
        if (args.getSource() instanceof ExportList) {
            IPageCache pageCache = getView().getPageCache();
            ExportList source = (ExportList)args.getSource();
            String operateKey = source.getOperateKey();

            String pageId = getView().getPageId();

            if (EXPORT_LIST.equals(operateKey)) {
                // The stored value is the page id itself, which afterQueryOfExport compares
                // against to confirm that this page started the export.
                pageCache.put(EXPORT_LIST + pageId, pageId);
            }
        }

    }


    /**
     * 获取导出前列表选中的字段
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        String selectFields = e.getSelectFields();
        IPageCache pageCache = getView().getPageCache();


        String pageId = getView().getPageId();
        // Stored for every export query, flagged or not. Only the flagged path reads it back.
        pageCache.put(SELECTED_EXPORT_FIELD + pageId, selectFields);
    }

    /**
     * 在获取到实体的引用模型实体后，对地址字段做解析，将选中的字段提取出来
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {

        // The rewrite runs only if this page set the export flag and the query returned rows.
        // Otherwise the queried values are exported untouched.
        IPageCache pageCache = getView().getPageCache();
        String pageId = getView().getPageId();

        //收货地址单据
        if (pageId.equals(pageCache.get(EXPORT_LIST + pageId)) && e.getQueryValues().length > 0) {
            // The field layout is read from the first query row and applied to all rows; with no
            // rows there is nothing to rewrite.
            DataEntityPropertyCollection properties =
                    e.getQueryValues()[FIRST_ROW_IDX].getDynamicObjectType()
                                         .getProperties();


            //分录
            List<EntryProp> entryPropList = properties.stream()
                                                      .filter(item -> item instanceof EntryProp)
                                                      .map(prop -> (EntryProp)prop)
                                                      .collect(Collectors.toList());
            //单头地址
            List<AddressProp> addressPropList = properties.stream()
                                                          .filter(item -> item instanceof AddressProp)
                                                          .map(prop -> (AddressProp)prop)
                                                          .collect(Collectors.toList());

            //单头地址字段
            List<String> billHeaderAddressFieldKeys = getKeysFromBillHeader(addressPropList);
            //分录实体中的地址字段
            Map<String, List<String>> entryKey2AddressFieldKeys = getKeysFromEntry(entryPropList);


            //列表选中字段
            String selectFields = pageCache.get(SELECTED_EXPORT_FIELD + pageId);

            // The cached list is split on commas and matched by exact key. An address field
            // survives the filters below only if its property name appears in that list exactly as
            // written.
            String[] selectedFields = selectFields.split(",");
            Set<String> selectedKeys = new HashSet<>(Arrays.asList(selectedFields));


            //列表选中的单头字段
            billHeaderAddressFieldKeys = filterNotInSelectedFields(billHeaderAddressFieldKeys, selectedKeys);

            //列表选中的分录字段
            entryKey2AddressFieldKeys.replaceAll((k, v) -> filterNotInSelectedFields(v, selectedKeys));

            //如是显示编码，需要将编码显示在地名字段
            if (!NAME.equals(getView().getPageCache().get(ADDRESS_TYPE))) {
                //转换地址字段，将名称转成编码
                replaceAllData(e.getQueryValues(),
                               billHeaderAddressFieldKeys,
                               entryKey2AddressFieldKeys);
            }

        }
    }

    /**
     * 获取单头实体中的地址字段
     *
     * @param addressPropList 单头地址
     * @return 单头地址字段
     */
    private List<String> getKeysFromBillHeader(List<AddressProp> addressPropList) {
        // Also used for entries: it turns any list of address properties into their property
        // names.
        return addressPropList.stream().map(DynamicProperty::getName).collect(Collectors.toList());
    }

    /**
     * 获取分录实体中的地址字段
     *
     * @param entryPropList 分录
     * @return key:分录标识， value:地址字段
     */
    private Map<String, List<String>> getKeysFromEntry(List<EntryProp> entryPropList) {

        // Entries with no address field are left out of the map, so replaceAllData never walks
        // their rows.
        Map<String, List<String>> entryKey2AddressFieldKeys = new HashMap<>();
        entryPropList.forEach(item -> {
            DataEntityPropertyCollection properties = item.getDynamicCollectionItemPropertyType()
                                                          .getProperties();

            List<AddressProp> addressPropList = properties.stream()
                                                          .filter(prop -> prop instanceof AddressProp)
                                                          .map(prop -> (AddressProp)prop)
                                                          .collect(Collectors.toList());

            if (addressPropList.size() > 0) {
                entryKey2AddressFieldKeys.put(item.getName(), getKeysFromBillHeader(addressPropList));
            }

        });


        return entryKey2AddressFieldKeys;
    }

    /**
     * 收集首行数据包中的收货地址字段，结果恒为false
     *
     * @param dynamicObjects 数据包
     * @return 是否有收货地址字段
     */
    private boolean isContainsAddressType(DynamicObject[] dynamicObjects) {
        boolean isMatched = false;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            DataEntityPropertyCollection properties = dynamicObjects[FIRST_ROW_IDX].getDynamicObjectType()
                                                                                   .getProperties();

            Set set = properties.stream()
                                .filter(item -> item instanceof AddressProp)
                                .map(IMetadata::getName)
                                .collect(Collectors.toSet());
        }

        return isMatched;
    }


    /**
     * 判断给定的字段集是否在导出的字段集中
     *
     * @param keys 此实体的所有字段
     * @return 给定的字段集在导出的字段集中的数据
     */
    private List<String> filterNotInSelectedFields(List<String> keys, Set<String> selectedKeys) {
        // Keeps the order of keys and drops any that are not selected; for example, keys [a, b]
        // with selected {b, c} yields [b].
        return keys.stream().filter(selectedKeys::contains).collect(Collectors.toList());
    }


    /**
     * 替换地址数据
     */
    private void replaceAllData(DynamicObject[] values,
                                List<String> addressKeyList,
                                Map<String, List<String>> entityAddressKey
    ) {
        // Header pass: every selected header address field is rewritten in every row. An empty key
        // list skips this pass.
        if (addressKeyList.size() > 0) {
            Arrays.stream(values).forEach(item -> {
                addressKeyList.forEach(key -> {
                    //收货地址实体
                    replaceBaseDataInAddressNameWithNumber(item.getDynamicObject(key));
                });

            });
        }

        // Entry pass: for each entry with selected address fields, every row of that entry in
        // every exported record is visited.
        entityAddressKey.forEach((entryKey, addressKeys) -> {
            if (addressKeys.size() > 0) {
                //分录实体
                Arrays.stream(values).forEach(value -> {
                    DynamicObjectCollection entry = value.getDynamicObjectCollection(entryKey);
                    entry.forEach(row -> {
                        addressKeys.forEach(key -> {
                            DynamicObject address = row.getDynamicObject(key);
                            replaceBaseDataInAddressNameWithNumber(address);
                        });

                    });
                });
            }
        });

    }


    /**
     * 地址实体替换对应的基础资料
     */
    private void replaceBaseDataInAddressNameWithNumber(DynamicObject address) {
        // Address fields that are null are left alone, as are base-data references that are not
        // set.
        if (address != null) {
            Arrays.stream(ADDRESS_BASEDATA_FIELDS).forEach(key -> {
                if (address.containsProperty(key)) {
                    DynamicObject dynamicObject = address.getDynamicObject(key);
                    if (dynamicObject != null) {
                        // Changes the loaded object in memory only. A reference whose number is
                        // 001 then exports 001 in its name column, and nothing here saves it back.
                        String number = dynamicObject.getString(NUMBER);
                        dynamicObject.set(NAME, number);
                    }
                }
            });
        }
    }

    /**
     * 导出文件后，清除缓存
     */
    @Override
    public void afterExportFile(ExportFileEvent e) {
        super.afterExportFile(e);
        // Runs after the file is written, so the next export on this page must set the flag again
        // before any names are rewritten.
        clearCache();
    }


    /**
     * 清除缓存
     */
    private void clearCache() {
        // The ADDRESS_TYPE entry is not removed here and carries over to later exports.
        IPageCache pageCache = getView().getPageCache();
        String pageId = getView().getPageId();
        pageCache.remove(EXPORT_LIST + pageId);
        pageCache.remove(SELECTED_EXPORT_FIELD + pageId);
    }
}
