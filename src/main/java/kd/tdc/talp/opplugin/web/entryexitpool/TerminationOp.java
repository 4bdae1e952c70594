/*
 * Terminates entry or exit pool applications. Before the transaction, the operation cancels itself
 * when run as "terminate" with option isopcancel set to "1". Inside the transaction, every bill
 * gets the terminated business status and records the current user and time as terminator and
 * date. The option "terminate" then picks the billstatus and opinion: "true" gives "F" with the
 * opinion from option terminationidea, and anything else gives "E" with a fixed localized text.
 * All bills are then passed to EntryExitPoolApplicationService.
 */
package kd.tdc.talp.opplugin.web.entryexitpool;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BTerminateOpValidator;
import kd.tdc.talp.opplugin.validator.entryexitpool.EntryExitPoolCommonValidator;

/**
 * @desc : 	 终止操作插件类
 */
public final class TerminationOp extends HRDataBaseOp {

    /**
     * Declares the fields to load, including terminationidea, terminater, terminatedate and
     * billstatus, which are written below.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "businessstatus", "intopooldate", "org", "outofpooldate",
                           "applytype", "empposrel", "employee", "terminationidea", "terminater", "terminatedate",
                           "billstatus", "talentpool", "talentfile");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new EntryExitPoolCommonValidator());
        args.addValidator(new BTerminateOpValidator());
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Checks the operation key, so only the "terminate" operation can be cancelled by this
        // option.
        OperateOption option = getOption();
        //获取是否是审批不同意方案
        String isOpCancel = option.getVariableValue("isopcancel", null);
        String operationKey = args.getOperationKey();
        // Only the exact value "1" for isopcancel, together with the key "terminate", cancels the
        // operation.
        if ("terminate".equals(operationKey) && HRStringUtils.equals(isOpCancel, "1")) {
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        EntryExitPoolApplicationService entryExitPoolApplicationService = new EntryExitPoolApplicationService();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Defaults: the opinion falls back to a single space, and the terminate flag falls back to
        // "false", which selects the "E" branch.
        String terminationReason = getOption().getVariableValue("terminationidea", " ");
        String isOpTerminate = getOption().getVariableValue("terminate", "false");
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            // Written for every bill whichever branch follows, so status, terminator and date
            // never depend on the option.
            dataEntity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
            dataEntity.set("terminater", currUserId);
            dataEntity.set("terminatedate", currDate);
            // Plain string comparison: only the exact text "true" picks the "F" branch. "TRUE" or
            // a missing option gives "E".
            if ("true".equals(isOpTerminate)) {
                // 直接终止，使用填写的终止意见
                dataEntity.set("billstatus", "F");
                dataEntity.set("terminationidea", terminationReason);
            }else {
                dataEntity.set("billstatus", "E");
                // Loads the opinion from resources under key TerminationOp_0. It replaces any
                // opinion supplied in the options.
                dataEntity.set("terminationidea", ResManager.loadKDString("审批不同意并终止", "TerminationOp_0", "tdc-talp-opplugin", new Object[0]));
            }
        }
        // Called once with the whole batch, after every bill has been updated.
        entryExitPoolApplicationService.updateEntryExitPoolBills(dataEntities);
    }
}
