/*
 * Checks required fields on save. Every bill needs an org. Into-pool bills (apply type
 * IN_POOL_PAGE) also need a pool and a talentfile, while every other apply type needs a pool and a
 * reservetalent. The checks do not stop at the first failure, so one bill can collect up to three
 * messages, all at ErrorLevel.Error rather than FatalError.
 */
package kd.tdc.talp.opplugin.validator.entryexitpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * 保存时操作校验类
 */
public class SaveOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();

            // This check applies whatever the apply type.
            if(HRObjectUtils.isEmpty(dy.getDynamicObject("org"))){
                String errMsg = ResManager.loadKDString("请填写“人才管理组织”。", "SaveOpValidator_01",
                        "tdc-talp-opplugin", new Object[]{});
                this.addMessage(dataEntity,errMsg, ErrorLevel.Error);
            }

            String applyType = dy.getString("applytype");
            // A null or unknown applytype does not equal IN_POOL_PAGE, so such bills fall into the
            // exit branch and need a reservetalent.
            if (ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                // Into-pool bills identify the person through talentfile rather than
                // reservetalent.
                if(HRObjectUtils.isEmpty(dy.getDynamicObject("talentpool"))){
                    String errMsg = ResManager.loadKDString("请填写“拟入储备池”。", "SaveOpValidator_02",
                            "tdc-talp-opplugin", new Object[]{});
                    this.addMessage(dataEntity,errMsg, ErrorLevel.Error);
                }
                if(HRObjectUtils.isEmpty(dy.getDynamicObject("talentfile"))){
                    String errMsg = ResManager.loadKDString("请填写“拟入池员工”。", "SaveOpValidator_03",
                            "tdc-talp-opplugin", new Object[]{});
                    this.addMessage(dataEntity,errMsg, ErrorLevel.Error);
                }
            }else{
                // The exit branch checks the same talentpool field but with the "拟出" wording in
                // its message.
                if(HRObjectUtils.isEmpty(dy.getDynamicObject("talentpool"))){
                    String errMsg = ResManager.loadKDString("请填写“拟出储备池”。", "SaveOpValidator_04",
                            "tdc-talp-opplugin", new Object[]{});
                    this.addMessage(dataEntity,errMsg, ErrorLevel.Error);
                }
                // Exit bills must name an existing reservetalent, the person already in the pool.
                if(HRObjectUtils.isEmpty(dy.getDynamicObject("reservetalent"))){
                    String errMsg = ResManager.loadKDString("请填写“拟出池员工”。", "SaveOpValidator_05",
                            "tdc-talp-opplugin", new Object[]{});
                    this.addMessage(dataEntity,errMsg, ErrorLevel.Error);
                }
            }

        }
    }

}
