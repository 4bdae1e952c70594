/*
 * Writes batch entry/exit-pool bills, header and rows, through HRBaseServiceHelper. The batch
 * audit-completed and terminate operations hand it the bills they changed.
 */
package kd.tdc.talp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;

/**
 * 批量入池、出池单据服务
 */
public class BEntryExitPoolApplicationService {
    private final HRBaseServiceHelper bEntryExitPoolHelper = new HRBaseServiceHelper(BEntryExitPoolConstant.B_ENTRY_EXIT_POOL);

    /**
     * 保存单据，表头及分录
     */
    public void updateEntryExitPoolBills(DynamicObject[] bills) {
        bEntryExitPoolHelper.saveDynamicObjects(bills);
    }
}
