/*
 * Rejects an operation on any selected bill whose status has changed since it was loaded. The
 * stored billstatus of every selected bill is read in one query and compared with the status
 * carried by the entity being operated on. A mismatch adds a fatal error to that entity only.
 * Bills with no stored row are skipped.
 */
package kd.tdc.talp.opplugin.validator.batch;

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
import kd.tdc.talp.business.domain.pool.BEntryExitPoolQueryHelper;

/**
 * @description:拟入退池通用校验器，单据状态已变更时报错
 */
public class BEntryExitPoolCommonValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Collects all selected ids first so the stored statuses come back in a single query, not
        // one query per bill.
        List<Long> pkIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] bills = BEntryExitPoolQueryHelper.queryByIds("id,billstatus", pkIds);
        // The merge function keeps the first value if an id comes back twice, so a repeated id
        // cannot make toMap throw.
        Map<Long, String> idStatusMapping = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("billstatus"), (v1, v2) -> v1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String status = idStatusMapping.get(dy.getLong("id"));
            String billStatus = dy.getString("billstatus");
            // A null stored status means no stored row was found, and that case is skipped rather
            // than reported.
            if(!Objects.isNull(status) && !HRStringUtils.equals(status,billStatus)){
                this.addMessage(dataEntity,
                        ResManager.loadKDString("单据状态已改变，请重新加载页面。", "BEntryExitPoolCommonValidator_01",
                                "tdc-talp-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }
}
