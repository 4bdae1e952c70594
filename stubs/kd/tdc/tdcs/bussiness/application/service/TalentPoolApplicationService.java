/*
 * Replacement of the suite's shared talent module kd.tdc.tdcs (not shipped with the plug-ins):
 * makes and puts out reserve talents (tdcs_reservetalent) from applications or batch rows, and
 * counts the pools' reserve talents in pool.
 */
package kd.tdc.tdcs.bussiness.application.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.enums.talentpool.InPoolStatusEnum;

public class TalentPoolApplicationService {
    private static final HRBaseServiceHelper TALENT_POOL_HELPER = new HRBaseServiceHelper("tdcs_talentpool");
    private static final HRBaseServiceHelper RESERVE_TALENT_HELPER = new HRBaseServiceHelper("tdcs_reservetalent");

    /** A new IN_POOL reserve talent for each into-pool application. */
    public void generateReserveTalentColl(DynamicObject[] bills) {
        generate(Arrays.asList(bills));
    }

    /** Each exit application's reserve talent becomes OUT_POOL. */
    public void updateReserveTalentColl(DynamicObject[] bills) {
        putOut(Arrays.asList(bills));
    }

    public void batchGenerateReserveTalentColl(DynamicObject bill, List<DynamicObject> rows) {
        generate(rows);
    }

    public void updateReserveTalentColl(DynamicObject bill, List<DynamicObject> rows) {
        putOut(rows);
    }

    /** Sets each pool's inpoolnum to its number of IN_POOL reserve talents. */
    public void runUpdateInPoolNumSchedule(List<Long> poolIds) {
        DynamicObject[] pools = TALENT_POOL_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", poolIds)});
        for (DynamicObject pool : pools) {
            pool.set("inpoolnum", (long) RESERVE_TALENT_HELPER.queryOriginalArray("id", new QFilter[]{
                    new QFilter("talentpool", "=", pool.getPkValue()),
                    new QFilter("inpoolstatus", "=", InPoolStatusEnum.IN_POOL.getStatus())}).length);
        }
        TALENT_POOL_HELPER.saveDynamicObjects(pools);
    }

    private void generate(List<DynamicObject> sources) {
        DynamicObject[] reserveTalents = sources.stream().map(source -> {
            DynamicObject reserveTalent = RESERVE_TALENT_HELPER.generateEmptyDynamicObject();
            for (String field : new String[]{"employee", "talentpool", "talentfile", "intopooldate"}) {
                reserveTalent.set(field, source.get(field));
            }
            reserveTalent.set("inpoolstatus", InPoolStatusEnum.IN_POOL.getStatus());
            return reserveTalent;
        }).toArray(DynamicObject[]::new);
        RESERVE_TALENT_HELPER.saveDynamicObjects(reserveTalents);
    }

    private void putOut(List<DynamicObject> sources) {
        for (DynamicObject source : sources) {
            DynamicObject[] reserveTalents = RESERVE_TALENT_HELPER.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("id", "=", source.getLong("reservetalent.id"))});
            for (DynamicObject reserveTalent : reserveTalents) {
                reserveTalent.set("inpoolstatus", InPoolStatusEnum.OUT_POOL.getStatus());
                reserveTalent.set("outofpooldate", source.get("outofpooldate"));
            }
            RESERVE_TALENT_HELPER.saveDynamicObjects(reserveTalents);
        }
    }
}
