/*
 * Static query of stored batch entry/exit-pool bills by id. The batch common and submit validators
 * use it to compare the stored billstatus with the one on the form.
 */
package kd.tdc.talp.business.domain.pool;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;

/**
 * 批量入池、出池单据查询
 */
public class BEntryExitPoolQueryHelper {
    private static final HRBaseServiceHelper B_ENTRY_EXIT_POOL_HELPER = new HRBaseServiceHelper(BEntryExitPoolConstant.B_ENTRY_EXIT_POOL);

    public static DynamicObject[] queryByIds(String fields, List<Long> ids) {
        return B_ENTRY_EXIT_POOL_HELPER.queryOriginalArray(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
