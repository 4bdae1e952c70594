/*
 * Submits a batch exit-from-talent-pool bill without evaluating opinions or exit dates. It stamps
 * the submitter and submit time on the header, marks every row that is not terminated as
 * OUT_TO_POOL, copies the header fields onto every row and recounts applynum. An "isopcancel"
 * option of "1" cancels the operation before the transaction.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.exitpool.BExitPoolSubmitOpValidator;

/**
 * <p> 批量离开人才库提交操作插件</p>
 */
public final class BExitPoolSubmitOp extends HRDataBaseOp implements BEntryExitPoolConstant
{
    /**
     * Header keys copied to each row as "e" plus the key. billstatus is among them but is not
     * changed here, so rows receive the value as loaded.
     */
    private final static List<String> FIELDS = Lists.newArrayList("billno", "billstatus", "creator", "createtime", "modifytime", "modifier", "org", "auditstatus", "submitter", "submittime");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args)
    {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "applynum", "approvenum", "entryexitpoolopinion", "entryentity", "businessstatus", "talentpool", "outofpooltype", "outofpooldate", "outofpoolreason",
                "reservetalent", "talentfile", "seq", "empposrel", "employee");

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
        args.addValidator(new BExitPoolSubmitOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args)
    {
        OperateOption option = this.getOption();
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // Only the exact string "1" cancels the operation; when it is cancelled,
        // beginOperationTransaction makes no changes.
        if(HRStringUtils.equals(isOpCancel, "1")){
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args)
    {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();

        Arrays.stream(dataEntities).forEach(bill -> {
            // Submitter and time are set before the rows are visited so the copies on each row
            // carry them.
            bill.set("submitter", currUserId);
            bill.set("submittime", currDate);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");

            entryEntity.forEach(entity -> {
                String businessStatus = entity.getString("businessstatus");
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus))
                {
                    // Every non-terminated row becomes pending exit regardless of its opinion or
                    // exit date; those are resolved only by the submit-effect or audit-completed
                    // operations.
                    entity.set("businessstatus",  EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
                }

                // Unlike the status change, this copy sits outside the status check, so terminated
                // rows also receive the current header values.
                for (String field : FIELDS)
                {
                    entity.set("e" + field, bill.get(field));
                }
            });

            // applynum is the row count including terminated rows; approvenum is neither read nor
            // written here.
            bill.set("applynum", bill.getDynamicObjectCollection("entryentity").size());
        });
    }

}
