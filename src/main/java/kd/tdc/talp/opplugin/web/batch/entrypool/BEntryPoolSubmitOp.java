/*
 * Submits entry-pool bills for review, unless the "isopcancel" option cancels the operation first.
 * Before commit, the submitter and submit time are stamped, and each row that is not terminated is
 * moved to apply-into-pool whatever its opinion or date. Those rows receive the header fields, and
 * the apply count is reset to the row count. No reserve talent is generated and no pool count
 * update is started here.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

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
import kd.tdc.talp.opplugin.validator.batch.entrypool.BEntryPoolSubmitOpValidator;

/**
 * <p>人才进出池管理-提交操作插件</p>
 */
public final class BEntryPoolSubmitOp extends HRDataBaseOp implements BEntryExitPoolConstant {
    /**
     * Header keys copied to each row's "e" twin; "submitter" and "submittime" are included so rows
     * get the values stamped below.
     */
    private static final List<String> FIELDS = Lists.newArrayList("billno", "billstatus",
            "creator", "createtime", "modifytime", "modifier",
            "org", "auditstatus", "submitter", "submittime");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "entryentity", "employee", "empposrel",
                "businessstatus", "seq", "applynum", "talentfile",
                "talentpool", "intopoolreason", "intopooltype",
                "intopooldate", "supervisor", "entryexitpoolopinion",
                "targetcompetency", "currmatchdegree");
        for (String field : FIELDS) {
            fieldKeys.add(field);
            fieldKeys.add("e" + field);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        BEntryPoolSubmitOpValidator validator = new BEntryPoolSubmitOpValidator();
        args.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        OperateOption option = this.getOption();
        // An absent variable yields null, and only the exact value "1" cancels this operation.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // 操作选项标记为取消时取消本次操作
        if (HRStringUtils.equals(isOpCancel, "1")) {
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill -> {
            // 赋值提交人及提交日期
            bill.set("submitter", currUserId);
            // The stamps are set before the rows are handled, so the copy below passes the new
            // submitter and time to each row.
            bill.set("submittime", currDate);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(entity -> {
                String businessStatus = entity.getString("businessstatus");
                // Terminated rows keep both their status and their old "e" fields; every other row
                // becomes INTO_POOL, whether it is agreed or not.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    // 非已终止的分录转申请入池
                    entity.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
                    for (String field : FIELDS) {
                        entity.set("e" + field, bill.get(field));
                    }
                }
            });
            // applynum counts all rows, terminated ones included; approvenum is left unchanged by
            // this operation.
            bill.set("applynum", bill.getDynamicObjectCollection("entryentity").size());
        });
    }

}
