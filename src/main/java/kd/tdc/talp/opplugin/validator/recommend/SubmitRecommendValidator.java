/*
 * Validates a submit of recommendations in three passes over the selected records. The first pass
 * keeps records that have no stored row or are stored as BE_RECOMMEND. For these it requires an
 * employee who is in service, and it collects the ones that also have a target pool. The second
 * pass groups the collected records by an employee+pool+recommender key to reject duplicates
 * within the batch. The third pass looks those keys up among existing recommendations to reject
 * ones already in progress. The helper buildOnlyKey fills a shared key-to-criteria map that feeds
 * the final query.
 */
package kd.tdc.talp.opplugin.validator.recommend;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.talp.business.domain.recommend.RecommendQueryHelper;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;
import kd.tdc.talp.common.enums.recommend.RecommendStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * 推荐
 */
public class SubmitRecommendValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validateInner();
    }

    /**
     * Messages are added with addMessage, so a record can collect several errors across the
     * passes.
     */
    protected void validateInner() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> pkIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] bills = RecommendQueryHelper.queryOriginalBeRecommendedByIds("id,recommendstatus", pkIds);
        // Keyed by id with first-wins merging. A null lookup later means the record has no stored
        // row yet, for example a new draft.
        Map<Long, String> idStatusMapping =
                Arrays.stream(bills).collect(
                        Collectors.toMap(item -> item.getLong("id"), item -> item.getString("recommendstatus"), (v1, v2) -> v1));
        //检查人员是否在职
        List<Long> empIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("employee.id")).collect(Collectors.toList());
        // One service call covers every employee id. An id of 0 from an empty employee field is
        // sent too, but that record is caught separately below.
        Map<Long, Boolean> checkEmployeeStatus = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(Lists.newArrayList(empIds));
        List<ExtendedDataEntity> otherCheckData = Lists.newArrayList();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            long id = dy.getLong("id");
            String status = idStatusMapping.get(id);
            // Records stored with any status other than BE_RECOMMEND skip all checks below and
            // pass.
            if (Objects.isNull(status) || RecommendStatusEnum.BE_RECOMMEND.getStatus().equals(status)) {
                long empId = dy.getLong("employee.id");
                if (empId == 0) {
                    String errMsg = ResManager.loadKDString("请填写“拟入池员工”。", "SubmitRecommendValidator_01", "tdc-talp-opplugin");
                    // A missing employee is reported at ErrorLevel.Error, while the other failures
                    // in this class are FatalError.
                    addMessage(dataEntity, errMsg, ErrorLevel.Error);
                } else {
                    // An employee id missing from the service result defaults to FALSE and is
                    // treated as not in service.
                    Boolean isInCompany = checkEmployeeStatus.getOrDefault(empId, Boolean.FALSE);
                    if (!isInCompany) {
                        addMessage(dataEntity, ResManager.loadKDString("该员工当前为非在职状态，无法提交。", "SubmitRecommendValidator_02", "tdc-talp-opplugin"),
                                ErrorLevel.FatalError);
                    } else {
                        DynamicObject empDy = dy.getDynamicObject("employee");
                        DynamicObject recommendIntoPoolDy = dy.getDynamicObject("recommendintopool");
                        // Records lacking either the employee or the pool object are left out of
                        // the duplicate and existing-record checks.
                        if (!Objects.isNull(empDy) && !Objects.isNull(recommendIntoPoolDy)) {
                            otherCheckData.add(dataEntity);
                        }
                    }
                }
            }
        }
        //check others
        Map<String, Map<String, Object>> keyToCriteria = Maps.newHashMap();
        // Only records whose in-memory status is BE_RECOMMEND get a real key, and building it also
        // registers that key in keyToCriteria. All others fall into the "" group, which is skipped
        // below.
        Map<String, List<ExtendedDataEntity>> groupByOnlyKey = otherCheckData.stream().collect(Collectors.groupingBy(item -> {
            DynamicObject dy = item.getDataEntity();
            String currStatus = dy.getString("recommendstatus");
            if (RecommendStatusEnum.BE_RECOMMEND.getStatus().equals(currStatus)) {
                return buildOnlyKey(keyToCriteria, dy);
            } else {
                return "";
            }
        }));
        String repeatErrMsg = ResManager.loadKDString("存在重复数据，请检查后重新提交。", "SubmitRecommendValidator_03", "tdc-talp-opplugin");
        // Every record sharing a non-empty key gets the fatal duplicate message, not just the
        // later ones. For example, two rows both keyed "101+7+0" are both rejected.
        groupByOnlyKey.forEach((onlyKey, dyList) -> {
            if (HRStringUtils.isNotEmpty(onlyKey)) {
                if (dyList.size() > 1) {
                    dyList.forEach(item -> {
                        addMessage(item, repeatErrMsg, ErrorLevel.FatalError);
                    });
                }
            }
        });
        // keyToCriteria is empty when no collected record was BE_RECOMMEND, and the existing-record
        // query is then skipped entirely.
        if (!CollectionUtils.isEmpty(keyToCriteria)) {
            //查询是否存在相同限制的数据，保证数据唯一性，例如：已经推荐者，重复提交
            ThreeTuple<Map<String, Map<String, Object>>, Map<Long, Long>, Map<Long, Long>> threeTuple =
                    RecommendQueryHelper.buildSubmitRecommendInfo(keyToCriteria);
            Map<String, Map<String, Object>> keyToRecommend = threeTuple.item1;
            Map<Long, Long> beSubmitBillMapping = threeTuple.item2;
            Map<Long, Long> intoPoolBillMapping = threeTuple.item3;
            for (ExtendedDataEntity dataEntity : otherCheckData) {
                DynamicObject dy = dataEntity.getDataEntity();
                // Calling buildOnlyKey again recomputes the same key. For records without
                // BE_RECOMMEND status it also adds a keyToCriteria entry, but only after the query has
                // already run.
                String mapKey = buildOnlyKey(keyToCriteria, dy);
                if (HRStringUtils.isEmpty(mapKey)) {
                    continue;
                }
                Map<String, Object> recommendInfo = keyToRecommend.get(mapKey);
                if (CollectionUtils.isEmpty(recommendInfo)) {
                    continue;
                }
                String handleStatus = (String) recommendInfo.get("handlestatus");
                // An existing recommendation that is still BE_HANDLE always blocks the submit.
                if (HandleStatusEnum.BE_HANDLE.getStatus().equals(handleStatus)) {
                    String errMsg = ResManager.loadKDString("您已推荐过该员工到该人才储备池，正在处理中，请勿重复提交。", "SubmitRecommendValidator_04", "tdc-talp-opplugin");
                    addMessage(dataEntity, errMsg, ErrorLevel.FatalError);
                } else if (HandleStatusEnum.INITIATED_INTO_POOL.getStatus().equals(handleStatus)) {
                    long id = (long) recommendInfo.get("id");
                    if (Objects.isNull(beSubmitBillMapping.get(id)) && Objects.isNull(intoPoolBillMapping.get(id))) {
                        continue;
                    }
                    String errMsg = ResManager.loadKDString("您已推荐过该员工到该人才储备池，正在处理中，请勿重复提交。", "SubmitRecommendValidator_04", "tdc-talp-opplugin");
                    addMessage(dataEntity, errMsg, ErrorLevel.FatalError);
                }

            }
        }
    }

    /**
     * Builds the key "employeeId+poolId+recommenderId", using 0 for a missing recommender, so
     * employee 101, pool 7 and no recommender give "101+7+0". As a side effect it stores the three
     * ids under that key in keyToCriteria if the key is absent, so the first record's criteria are kept.
     * It returns "" when the employee or the pool is missing.
     */
    private String buildOnlyKey(Map<String, Map<String, Object>> keyToCriteria, DynamicObject dy) {
        DynamicObject empDy = dy.getDynamicObject("employee");
        DynamicObject recommendIntoPoolDy = dy.getDynamicObject("recommendintopool");
        if (!Objects.isNull(empDy) && !Objects.isNull(recommendIntoPoolDy)) {
            long empId = empDy.getLong("id");
            long poolId = recommendIntoPoolDy.getLong("id");
            DynamicObject recommendEmpDy = dy.getDynamicObject("recommendemp");
            long recommendEmpId = Objects.isNull(recommendEmpDy) ? 0 : (long) recommendEmpDy.getPkValue();
            String mapKey = empId + "+" + poolId + "+" + recommendEmpId;
            Map<String, Object> maps = Maps.newHashMap();
            maps.put("employee", empId);
            maps.put("recommendintopool", poolId);
            maps.put("recommendemp", recommendEmpId);
            if (Objects.isNull(keyToCriteria.get(mapKey))) {
                keyToCriteria.put(mapKey, maps);
            }
            return mapKey;

        }
        return "";
    }
}
