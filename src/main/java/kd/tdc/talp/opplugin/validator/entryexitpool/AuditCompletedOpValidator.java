/*
 * Checks, when an audit completes, only into-pool bills whose billstatus is "C", and stops them
 * with a fatal message when TalentPoolQueryHelper reports the target pool as full.
 */
package kd.tdc.talp.opplugin.validator.entryexitpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * 判断是否已经到储备池人数上限
 */
public class AuditCompletedOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String applyType = dy.getString("applytype");
            // Exit-type bills, and bills in any other status, pass with no query.
            if ("C".equals(dy.getString("billstatus")) && ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                boolean poolIsFull = TalentPoolQueryHelper.poolIsFull(dy.getLong("talentpool_id"));
                if (poolIsFull) {
                    // FatalError blocks this bill; the pool is identified by the talentpool_id
                    // field.
                    this.addMessage(dataEntity, ResManager.loadKDString("已到达储备池人数限制，无法提交入池申请。", "AuditCompletedOpValidator_0",
                                    "tdc-talp-opplugin", new Object[]{}),
                            ErrorLevel.FatalError);
                    continue;
                }
            }

        }

    }
}
