/*
 * Runs when an entry or exit pool application is saved. It adds the save checks and the shared
 * checks. At transaction end it gathers the recommendation ids from every bill's entryentity rows
 * and marks those recommendations as initiated into pool through RecommendApplicationService. No
 * bill field is written here.
 */
package kd.tdc.talp.opplugin.web.entryexitpool;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.RecommendApplicationService;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;
import kd.tdc.talp.opplugin.validator.entryexitpool.EntryExitPoolCommonValidator;
import kd.tdc.talp.opplugin.validator.entryexitpool.SaveOpValidator;

/**
 * @desc :  入池、出池申请单保存操作后的逻辑
 */
public final class SaveOp extends HRDataBaseOp {
    /**
     * Declares the bill fields to load for this operation and its validators.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "businessstatus", "intopooldate", "org", "outofpooldate", "applytype",
                           "empposrel", "employee", "talentpool", "talentfile", "reservetalent");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // The save checks come first, then the checks shared with submit, audit, termination and
        // unsubmit.
        args.addValidator(new SaveOpValidator());
        args.addValidator(new EntryExitPoolCommonValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // 更新推荐状态
        RecommendApplicationService recommendApplicationService = new RecommendApplicationService();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Uses a set, so a recommendation referenced by several rows or bills is updated once. For
        // example, ids 5, 5 and 7 become {5, 7}.
        Set<Long> recommendIds = Sets.newHashSet();
        Arrays.stream(dataEntities).forEach(bill -> {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Bills with no entry rows add nothing.
            if (!CollectionUtils.isEmpty(entryEntity)) {
                entryEntity.forEach(item -> recommendIds.add(item.getLong("recommendid")));
            }
        });
        // The service call is skipped when no bill has a row, so updateHandleStatus is never given
        // an empty set.
        if (!CollectionUtils.isEmpty(recommendIds)) {
            recommendApplicationService.updateHandleStatus(recommendIds, HandleStatusEnum.INITIATED_INTO_POOL);
        }
    }
}
