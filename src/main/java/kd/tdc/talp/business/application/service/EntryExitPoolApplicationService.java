/*
 * Writes single entry/exit-pool applications through HRBaseServiceHelper. AuditCompletedOp and
 * TerminationOp hand it the bills they changed.
 */
package kd.tdc.talp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;

/**
 * 入池、出池申请单服务
 */
public class EntryExitPoolApplicationService {
    private final HRBaseServiceHelper entryExitPoolHelper = new HRBaseServiceHelper(EntryExitPoolConstant.ENTRY_EXIT_POOL_BASE);

    /**
     * 保存申请单
     */
    public void updateEntryExitPoolBills(DynamicObject[] bills) {
        entryExitPoolHelper.saveDynamicObjects(bills);
    }
}
