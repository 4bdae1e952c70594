/*
 * Sets the handlestatus of recommendations by id and writes them back through HRBaseServiceHelper.
 * SaveOp, SubmitOp and SubmitEffectOp call it for the recommendations named in a bill's rows.
 */
package kd.tdc.talp.business.application.service;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;

/**
 * 推荐服务
 */
public class RecommendApplicationService {
    private final HRBaseServiceHelper recommendHelper = new HRBaseServiceHelper(EntryExitPoolConstant.BE_RECOMMENDED);

    /**
     * 更新推荐的处理状态
     */
    public void updateHandleStatus(Set<Long> ids, HandleStatusEnum status) {
        DynamicObject[] recommends = recommendHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
        Arrays.stream(recommends).forEach(recommend -> recommend.set("handlestatus", status.getStatus()));
        recommendHelper.saveDynamicObjects(recommends);
    }
}
