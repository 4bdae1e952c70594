/*
 * Prepares entry-pool bills for saving. Before commit, it sets the apply count to the number of
 * rows and copies eight header fields onto every row's "e"-prefixed twin, whatever the row's
 * status. onPreparePropertys loads both forms of each key so that copy can read and write them.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;

/**
 * <p>人才进出池管理-保存操作插件</p>
 */
public final class BEntryPoolSaveOp extends HRDataBaseOp implements BEntryExitPoolConstant {
    /**
     * For each key k, the row field "e"+k receives the bill's k; for example, "billno" is written
     * to "ebillno".
     */
    private static final List<String> FIELDS = Lists.newArrayList("billno", "billstatus",
        "creator", "createtime", "modifytime", "modifier", "org",
        "auditstatus");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "applynum", "entryentity");
        for (String field : FIELDS) {
            fieldKeys.add(field);
            fieldKeys.add("e" + field);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // An empty row collection gives applynum 0, and no copying takes place.
            dataEntity.set("applynum", dataEntity.getDynamicObjectCollection("entryentity").size());
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : collection) {
                // Every row is overwritten on each save, terminated rows included, so the row
                // copies match the header being saved.
                for (String field : FIELDS) {
                    dy.set("e" + field, dataEntity.get(field));
                }
            }
        }
    }

}
