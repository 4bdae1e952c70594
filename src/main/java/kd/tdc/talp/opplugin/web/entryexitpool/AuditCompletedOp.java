/*
 * Handles entry and exit pool applications once approval has finished. Inside the transaction,
 * bills with billstatus "C" whose effective date has arrived are moved to the in-pool or
 * out-of-pool business status. At transaction end, endOperationTransaction reads that status: it
 * generates reserve-talent records for in-pool bills and updates them for out-of-pool bills
 * through TalentPoolApplicationService. This means the status step must run first. Every bill is
 * then passed to EntryExitPoolApplicationService. After the transaction, the in-pool counts of the
 * affected talent pools are refreshed.
 */
package kd.tdc.talp.opplugin.web.entryexitpool;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.entryexitpool.AuditCompletedOpValidator;
import kd.tdc.talp.opplugin.validator.entryexitpool.EntryExitPoolCommonValidator;
import kd.tdc.talp.opplugin.validator.entryexitpool.SubmitOpValidator;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * @desc :  入池、出池单据审批通过后，到生效日期的单据业务状态改为已入池或已出池，并生成或更新储备人才信息
 */
public final class AuditCompletedOp extends HRDataBaseOp implements EntryExitPoolConstant {
    /**
     * Declares the fields to load for each bill, so the hooks below and the services they call can
     * read them. This includes the entryentity recommendation rows.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "businessstatus", "intopooldate", "org", "outofpooldate", "outofpooltype",
                "outofpoolreason", "applytype", "empposrel", "employee", "talentpool", "talentfile", "reservetalent",
                "billstatus", "org", "intopooltype", "intopoolreason", "billno", "targetcompetency", "currmatchdegree",
                "supervisor", "entryentity",
                "entryentity.recommendid",
                "entryentity.recommendsource",
                "entryentity.recommendintopool",
                "entryentity.recommendemp",
                "entryentity.recommenddate",
                "entryentity.recommendreason");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Keeps the base validators, then adds the checks shared by the pool operations, the
        // submit checks and the pool-full check. These run before the transaction hooks below.
        super.onAddValidators(args);
        args.addValidator(new EntryExitPoolCommonValidator());
        args.addValidator(new SubmitOpValidator());
        args.addValidator(new AuditCompletedOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 更新入池、出池申请单
        DynamicObject[] dataEntities = args.getDataEntities();
        // Takes one timestamp, so every bill in the batch is compared against the same instant.
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill -> {
            // Only bills with billstatus "C" are changed. Any other bill keeps its current
            // business status.
            if ("C".equals(bill.getString("billstatus"))) {
                // 入池申请
                String applyType = bill.getString("applytype");
                if (ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                    Date intoPoolDate = bill.getDate("intopooldate");
                    // A result of zero or less means the entry date is at or before now, time of
                    // day included. With now at 10:00, an intopooldate of today 00:00 gives
                    // IN_POOL, while tomorrow's date leaves the status unchanged.
                    if (intoPoolDate.compareTo(currDate) <= 0) {
                        bill.set("businessstatus", EntryExitPoolStatusEnum.IN_POOL.getStatus());
                    }
                }
                // 出池申请
                if (ApplyTypeEnum.OUT_POOL_PAGE.getApplyType().equals(applyType)) {
                    Date outOfPoolDate = bill.getDate("outofpooldate");
                    if (outOfPoolDate.compareTo(currDate) <= 0) {
                        bill.set("businessstatus", EntryExitPoolStatusEnum.OUT_POOL.getStatus());
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        EntryExitPoolApplicationService entryExitPoolApplicationService = new EntryExitPoolApplicationService();
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(bill -> {
            // Reads the status as it stands after beginOperationTransaction, so a bill promoted
            // there, or already at that status, is handled here. Each bill goes to the service
            // alone, in a one-element array.
            String businessStatus = bill.getString("businessstatus");
            if (EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(businessStatus)) {
                talentPoolApplicationService.generateReserveTalentColl(new DynamicObject[]{bill});
            }
            if (EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(businessStatus)) {
                talentPoolApplicationService.updateReserveTalentColl(new DynamicObject[]{bill});
            }
        });
        // Passes every bill in the batch, whatever its business status, after the reserve-talent
        // calls above.
        entryExitPoolApplicationService.updateEntryExitPoolBills(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Collects one talentpool_id per bill, in bill order. Duplicates are kept when several
        // bills share a pool.
        List<Long> poolIds = Arrays.stream(entities).map(bill -> bill.getLong("talentpool_id")).collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        // Runs only after the transaction has ended, once the reserve-talent changes above are
        // done.
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);
    }
}
