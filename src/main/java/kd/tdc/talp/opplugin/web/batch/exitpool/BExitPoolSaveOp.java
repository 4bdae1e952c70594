/*
 * Saves a batch exit-from-talent-pool bill after the common validator has run. Before the
 * transaction, it sets applynum to the number of entry rows and copies the header fields in FIELDS
 * onto every row under "e"-prefixed keys.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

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
 * <p> 批量离开人才库保存操作插件</p>
 */
public final class BExitPoolSaveOp extends HRDataBaseOp implements BEntryExitPoolConstant
{
    /**
     * Header keys whose values are mirrored on each row as "e" plus the key, for example "org"
     * becomes "eorg".
     */
    private final static List<String> FIELDS = Lists.newArrayList("billno", "billstatus", "creator", "createtime", "modifytime", "modifier", "org", "auditstatus");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args)
    {
        List<String> fieldKeys = args.getFieldKeys();
        // Only applynum and the entry collection are added beyond the mirrored pairs; business
        // status and other row fields are neither read nor changed here.
        Collections.addAll(fieldKeys, "applynum", "entryentity");

        for (String field : FIELDS)
        {
            fieldKeys.add(field);
            fieldKeys.add("e" + field);
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args)
    {
        super.onAddValidators(args);
        args.addValidator(new BEntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args)
    {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        for (DynamicObject dataEntity : dataEntities)
        {
            // The count covers all rows whatever their status: 3 rows give 3, and an empty entry
            // gives 0.
            dataEntity.set("applynum", dataEntity.getDynamicObjectCollection("entryentity").size());

            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : collection)
            {
                // Every row is overwritten with the current header values on each save, terminated
                // rows included, so the row copies match the header as it stands at save time.
                for (String field : FIELDS)
                {
                    dy.set("e" + field, dataEntity.get(field));
                }
            }

        }

    }
}
