/*
 * Submits an entry or exit pool application and makes it effective in one step. Inside the
 * transaction, each bill gets the submitter, the submit time and billstatus "C". Its business
 * status becomes in-pool or out-of-pool if the effective date has arrived, or the pending
 * into-pool or out-to-pool status if not. At transaction end, that status decides whether
 * reserve-talent records are generated or updated, and recommendation ids from every bill's rows
 * are marked initiated into pool. After the transaction, the in-pool counts of the bills' talent
 * pools are refreshed.
 */
package kd.tdc.talp.opplugin.web.entryexitpool;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.RecommendApplicationService;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;
import kd.tdc.talp.opplugin.validator.entryexitpool.EntryExitPoolCommonValidator;
import kd.tdc.talp.opplugin.validator.entryexitpool.SubmitOpValidator;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

// 提交即生效
public final class SubmitEffectOp extends HRDataBaseOp implements EntryExitPoolConstant {
    /**
     * Declares the fields the validators, the status logic and the reserve-talent and
     * recommendation services read from each bill.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "businessstatus", "intopooldate", "org", "outofpooldate", "outofpooltype",
                           "outofpoolreason", "applytype", "empposrel", "employee", "talentpool", "talentfile",
                "reservetalent", "billstatus", "org", "intopooltype", "intopoolreason", "billno", "targetcompetency",
                "currmatchdegree", "supervisor", "entryentity",
                "entryentity.recommendid",
                "entryentity.recommendsource",
                "entryentity.recommendintopool",
                "entryentity.recommendemp",
                "entryentity.recommenddate",
                "entryentity.recommendreason");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Adds the same validator pair as SubmitOp and AuditCompletedOp.
        args.addValidator(new EntryExitPoolCommonValidator());
        args.addValidator(new SubmitOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 更新申请单
        DynamicObject[] dataEntities = args.getDataEntities();
        // Reads the current user id and one timestamp, shared by every bill in the batch.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill -> {
            // 提交人
            bill.set("submitter", currUserId);
            // 提交时间
            bill.set("submittime", currDate);
            String applyType = bill.getString("applytype");
            // 单据状态
            bill.set("billstatus", "C");
            if (ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                Date intoPoolDate = bill.getDate("intopooldate");
                // With now at 10:00 today, an intopooldate of today 00:00 gives IN_POOL, while
                // tomorrow's date gives the pending INTO_POOL.
                if (intoPoolDate.compareTo(currDate) <= 0) {
                    bill.set("businessstatus", EntryExitPoolStatusEnum.IN_POOL.getStatus());
                }
                else {
                    bill.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
                }
            }

            if (ApplyTypeEnum.OUT_POOL_PAGE.getApplyType().equals(applyType)) {
                Date outOfPoolDate = bill.getDate("outofpooldate");
                // Same split on outofpooldate: a date at or before now gives OUT_POOL, and a
                // future date gives OUT_TO_POOL.
                if (outOfPoolDate.compareTo(currDate) <= 0) {
                    bill.set("businessstatus", EntryExitPoolStatusEnum.OUT_POOL.getStatus());
                }
                else {
                    bill.set("businessstatus", EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        RecommendApplicationService recommendApplicationService = new RecommendApplicationService();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Uses a set so a recommendation on several rows is updated once. Rows of exit-pool bills
        // are collected too, with no applytype filter.
        Set<Long> recommendIds = Sets.newHashSet();
        Arrays.stream(dataEntities).forEach(bill -> {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                entryEntity.forEach(item -> recommendIds.add(item.getLong("recommendid")));
            }
            String businessStatus = bill.getString("businessstatus");
            // Only bills that reached IN_POOL or OUT_POOL above touch reserve talent. The pending
            // statuses cause no service call here.
            if (EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(businessStatus)) {
                talentPoolApplicationService.generateReserveTalentColl(new DynamicObject[]{bill});
            }
            if (EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(businessStatus)) {
                talentPoolApplicationService.updateReserveTalentColl(new DynamicObject[]{bill});
            }
        });
        // 更新推荐状态
        if (!CollectionUtils.isEmpty(recommendIds)) {
            // Reached only when at least one bill had entry rows with recommendation ids.
            recommendApplicationService.updateHandleStatus(recommendIds, HandleStatusEnum.INITIATED_INTO_POOL);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Collects one talentpool_id per bill, with duplicates kept. The counts are refreshed only
        // after the transaction has ended.
        List<Long> poolIds = Arrays.stream(entities).map(bill -> bill.getLong("talentpool_id")).collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);
    }
}
