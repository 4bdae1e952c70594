/*
 * Rejects bills whose stored businessstatus no longer matches the value held in memory, which
 * catches a bill changed elsewhere after it was loaded. All stored statuses are fetched in one
 * query before the loop compares them bill by bill.
 */
package kd.tdc.talp.opplugin.validator.entryexitpool;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.talp.business.domain.pool.EntryExitPoolQueryHelper;

public class EntryExitPoolCommonValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // Only id and businessstatus are loaded, since the comparison needs nothing more.
        DynamicObject[] bills = EntryExitPoolQueryHelper.queryByIds("id,businessstatus", pkIds);
        // If an id were returned twice, the merge function keeps the first status.
        Map<Long, String> idStatusMapping = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("businessstatus"), (v1, v2) -> v1));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String status =idStatusMapping.get(dy.getLong("id"));
            String businessStatus = dy.getString("businessstatus");
            // A null stored status, meaning no stored row for that id, skips the check. A mismatch
            // is recorded as FatalError on this bill only, and the loop goes on with the rest of
            // the batch.
            if (!Objects.isNull(status) && !HRStringUtils.equals(status, businessStatus)) {
                this.addMessage(dataEntity, ResManager.loadKDString("单据状态已改变，请重新加载页面。","EntryExitPoolCommonValidator_01",
                        "tdc-talp-opplugin", new Object[]{}), ErrorLevel.FatalError);
            }
        }
    }
}
