/*
 * Static queries on single entry/exit-pool applications: stored fields by id, and whether another
 * application of the same employee and pool is still open into or out of the pool. Used by
 * EntryExitPoolCommonValidator and SubmitOpValidator.
 */
package kd.tdc.talp.business.domain.pool;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;

/**
 * 入池、出池申请单查询
 */
public class EntryExitPoolQueryHelper {
    private static final HRBaseServiceHelper ENTRY_EXIT_POOL_HELPER = new HRBaseServiceHelper(EntryExitPoolConstant.ENTRY_EXIT_POOL_BASE);

    public static DynamicObject[] queryByIds(String fields, List<Long> ids) {
        return ENTRY_EXIT_POOL_HELPER.queryOriginalArray(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 该人才池、该员工是否已存在其他入池中的申请单
     */
    public static boolean isExistsEntryPoolBill(long billId, long talentPoolId, long employeeId) {
        return isExistsOtherBill(billId, talentPoolId, employeeId, EntryExitPoolStatusEnum.INTO_POOL);
    }

    /**
     * 该人才池、该员工是否已存在其他出池中的申请单
     */
    public static boolean isExistsExitPoolBill(long billId, long talentPoolId, long employeeId) {
        return isExistsOtherBill(billId, talentPoolId, employeeId, EntryExitPoolStatusEnum.OUT_TO_POOL);
    }

    private static boolean isExistsOtherBill(long billId, long talentPoolId, long employeeId, EntryExitPoolStatusEnum status) {
        return ENTRY_EXIT_POOL_HELPER.isExists(new QFilter[]{
                new QFilter("id", "!=", billId),
                new QFilter("talentpool", "=", talentPoolId),
                new QFilter("employee", "=", employeeId),
                new QFilter("businessstatus", "=", status.getStatus())});
    }
}
