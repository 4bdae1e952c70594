/*
 * Replacement of the suite's shared talent module kd.tdc.tdcs (not shipped with the plug-ins):
 * queries on talent pools (tdcs_talentpool) and their reserve talents (tdcs_reservetalent).
 */
package kd.tdc.tdcs.bussiness.domain.talentpool;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.enums.talentpool.InPoolStatusEnum;

public class TalentPoolQueryHelper {
    private static final HRBaseServiceHelper TALENT_POOL_HELPER = new HRBaseServiceHelper("tdcs_talentpool");
    private static final HRBaseServiceHelper RESERVE_TALENT_HELPER = new HRBaseServiceHelper("tdcs_reservetalent");

    /** A pool that limits its numbers is full once inpoolnum reaches personnumlimit. */
    public static boolean poolIsFull(long poolId) {
        DynamicObject[] pools = queryTalentPoolInfoByIds("id,inpoolnum,personnumlimit,islimitpersonnum", Collections.singletonList(poolId));
        return pools.length > 0 && "1".equals(pools[0].getString("islimitpersonnum"))
                && pools[0].getInt("inpoolnum") >= pools[0].getInt("personnumlimit");
    }

    public static boolean isExistsInPoolReserveTalent(long poolId, long employeeId) {
        return RESERVE_TALENT_HELPER.isExists(new QFilter[]{
                new QFilter("talentpool", "=", poolId),
                new QFilter("employee", "=", employeeId),
                new QFilter("inpoolstatus", "=", InPoolStatusEnum.IN_POOL.getStatus())});
    }

    public static boolean reserveTalentIsOutPool(long reserveTalentId) {
        return RESERVE_TALENT_HELPER.isExists(new QFilter[]{
                new QFilter("id", "=", reserveTalentId),
                new QFilter("inpoolstatus", "=", InPoolStatusEnum.OUT_POOL.getStatus())});
    }

    public static DynamicObject[] queryTalentPoolInfoByIds(String fields, List<Long> ids) {
        return TALENT_POOL_HELPER.queryOriginalArray(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
