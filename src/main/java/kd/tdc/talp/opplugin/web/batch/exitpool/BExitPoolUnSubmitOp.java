/*
 * Withdraws the submission of a batch exit-from-talent-pool bill after the common validator has
 * run. Every entry row that is not terminated is reset to BE_SUBMIT_OUT_TO_POOL, while terminated
 * rows, header fields, row copies and counts are left as they are.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;

/**
 * <p> 批量离开人才库撤销提交操作插件</p>
 */
public final class BExitPoolUnSubmitOp extends HRDataBaseOp implements BEntryExitPoolConstant
{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args)
    {
        List<String> fieldKeys = args.getFieldKeys();
        // Only the entry collection and the two status keys are loaded, because the transaction
        // step reads and writes nothing else.
        Collections.addAll(fieldKeys, "entryentity", "businessstatus", "billstatus");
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

        Arrays.stream(dataEntities).forEach(bill -> {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");

            entryEntity.forEach(entity -> {
                String businessStatus = entity.getString("businessstatus");
                // Terminated rows keep their status, so withdrawing a submission never revives a
                // row that a rejected opinion or an earlier termination has ended.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus))
                {
                    entity.set("businessstatus",  EntryExitPoolStatusEnum.BE_SUBMIT_OUT_TO_POOL.getStatus());
                }
            });
        });
    }

}
