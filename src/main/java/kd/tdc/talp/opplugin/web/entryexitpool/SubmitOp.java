/*
 * Plain submit of an entry or exit pool application. Inside the transaction, each bill is stamped
 * with the current user and time and put into the pending into-pool or out-to-pool business
 * status, whatever its effective date. At transaction end, the recommendation ids on in-pool
 * bills' entry rows are marked initiated into pool. Reserve talent, billstatus and pool counts are
 * not touched here.
 */
package kd.tdc.talp.opplugin.web.entryexitpool;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.RecommendApplicationService;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;
import kd.tdc.talp.opplugin.validator.entryexitpool.EntryExitPoolCommonValidator;
import kd.tdc.talp.opplugin.validator.entryexitpool.SubmitOpValidator;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * @desc :  入池/出池申请单提交操作后的逻辑
 */
public final class SubmitOp extends HRDataBaseOp {
    /**
     * Declares the fields to load. submitter and submittime are the two this class writes.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "businessstatus", "intopooldate", "org", "outofpooldate",
                           "applytype", "empposrel", "employee", "talentpool", "talentfile", "reservetalent",
                           "submitter", "submittime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new EntryExitPoolCommonValidator());
        args.addValidator(new SubmitOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The same user id and timestamp are stamped on every bill in the batch.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        Arrays.stream(dataEntities).forEach(bill -> {
            // 提交人
            bill.set("submitter", currUserId);
            // 提交时间
            bill.set("submittime", currDate);
            String applyType = bill.getString("applytype");
            // No date check here: an in-pool bill always goes to INTO_POOL, even if intopooldate
            // has passed. The date comparison appears only in AuditCompletedOp and SubmitEffectOp.
            if (ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                bill.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
            }

            // A bill whose applytype matches neither value keeps its business status.
            if (ApplyTypeEnum.OUT_POOL_PAGE.getApplyType().equals(applyType)) {
                bill.set("businessstatus", EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // 更新推荐状态
        RecommendApplicationService recommendApplicationService = new RecommendApplicationService();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Uses a set, so an id repeated across rows or bills is updated once.
        Set<Long> recommendIds = Sets.newHashSet();
        Arrays.stream(dataEntities).forEach(bill -> {
            String applyType = bill.getString("applytype");
            // Only in-pool bills contribute recommendation ids. Rows on exit-pool bills are
            // skipped, unlike in SaveOp and SubmitEffectOp.
            if (ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    entryEntity.forEach(item -> recommendIds.add(item.getLong("recommendid")));
                }
            }
        });
        // Skips the service call when no in-pool bill had entry rows.
        if (!CollectionUtils.isEmpty(recommendIds)) {
            recommendApplicationService.updateHandleStatus(recommendIds, HandleStatusEnum.INITIATED_INTO_POOL);
        }
    }
}
