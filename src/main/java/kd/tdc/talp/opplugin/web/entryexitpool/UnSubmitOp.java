/*
 * Reverts submitted entry or exit pool applications. Inside the transaction, each bill's business
 * status goes back to the waiting-for-submission status for in-pool or out-of-pool, chosen by
 * applytype. Only the shared validator is added. Submitter, submit time and billstatus are left as
 * they are.
 */
package kd.tdc.talp.opplugin.web.entryexitpool;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.entryexitpool.EntryExitPoolCommonValidator;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * @desc : 入池、出池申请单，撤销操作后的逻辑，业务状态改回待提交入池或待提交出池
 */
public final class UnSubmitOp extends HRDataBaseOp {
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "businessstatus", "intopooldate", "org", "outofpooldate", "applytype",
                           "empposrel", "employee", "talentpool", "talentfile", "reservetalent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new EntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(bill -> {
            String applyType = bill.getString("applytype");
            // A bill whose applytype matches neither value keeps its current business status.
            if (ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                bill.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_INTO_POOL.getStatus());
            }

            if (ApplyTypeEnum.OUT_POOL_PAGE.getApplyType().equals(applyType)) {
                bill.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_OUT_TO_POOL.getStatus());
            }
        });
    }
}
