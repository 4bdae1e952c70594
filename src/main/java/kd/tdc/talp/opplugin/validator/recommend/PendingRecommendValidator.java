/*
 * Checks, before a pending recommendation is entered into a pool or ignored, that each selected
 * record still holds the handle status it had when loaded. It reads the stored handlestatus for
 * every selected id in one query and compares it with the in-memory value. Only records whose
 * stored status is BE_HANDLE and matches the loaded one pass. Every other record gets a fatal
 * message chosen by the operation key.
 */
package kd.tdc.talp.opplugin.validator.recommend;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.talp.business.domain.recommend.RecommendQueryHelper;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;

/**
 * 推荐待办
 */
public class PendingRecommendValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Every selected id goes into a single query, so the stored status of all records comes
        // back in one round trip.
        List<Long> pkIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] bills = RecommendQueryHelper.queryOriginalBeRecommendedByIds("id,handlestatus", pkIds);
        // If the same id comes back more than once, the merge function keeps the first status, so
        // the collector never throws on duplicates.
        Map<Long, String> handleStatusMapping =
                Arrays.stream(bills).collect(
                        Collectors.toMap(item -> item.getLong("id"), item -> item.getString("handlestatus"), (v1, v2) -> v1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String status = handleStatusMapping.get(dy.getLong("id"));
            String handleStatus = dy.getString("handlestatus");
            // A record passes only if the stored status is BE_HANDLE and equals the loaded one. An
            // id with no stored row maps to null and fails, as does a status changed since
            // loading.
            if (HandleStatusEnum.BE_HANDLE.getStatus().equals(status) && HRStringUtils.equals(status, handleStatus)) {
                continue;
            }
            // Operation keys other than these four add no message, so a stale record passes
            // silently under them.
            if ("new_entry".equals(operateKey) || "batch_entry".equals(operateKey)) {
                addMessage(dataEntity, ResManager.loadKDString("所选人员处理状态发生变更，或已在目标储备池，请刷新页面。",
                        "PendingRecommendValidator_0", "tdc-talp-opplugin"),
                        ErrorLevel.FatalError);
            }
            if ("ignore".equals(operateKey) || "batch_ignore".equals(operateKey)) {
                addMessage(dataEntity, ResManager.loadKDString("所选人员处理状态发生变更，或已被忽略，请刷新页面。",
                        "PendingRecommendValidator_1", "tdc-talp-opplugin"),
                        ErrorLevel.FatalError);
            }
        }
    }
}
