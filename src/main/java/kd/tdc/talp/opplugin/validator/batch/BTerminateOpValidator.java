/*
 * Lets the terminate operation through only for bills in one of three status codes and adds a
 * fatal error to every other selected bill.
 */
package kd.tdc.talp.opplugin.validator.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @description: 终结操作校验器
 */
public class BTerminateOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String billStatus = dy.getString("billstatus");
            // Only the codes B, G and D pass; any other value, including null, gets the error.
            if(!"B".equals(billStatus) && !"G".equals(billStatus) && !"D".equals(billStatus)){
                this.addMessage(dataEntity,
                        ResManager.loadKDString("所选单据不是已提交、待重新提交、审批中的状态，请重新选择。", "BTerminateOpValidator_01",
                                "tdc-talp-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }
}
