/*
 * Static queries on recommendations: stored fields by id, and for SubmitRecommendValidator the
 * latest submitted recommendation of each employee, pool and recommender with the open into-pool
 * applications that name it. Used by the two recommendation validators.
 */
package kd.tdc.talp.business.domain.recommend;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.common.enums.recommend.RecommendStatusEnum;

/**
 * 推荐查询
 */
public class RecommendQueryHelper {
    /**
     * Both helpers are static, so every call shares them; RECOMMEND_HELPER reads recommendations
     * and ENTRY_EXIT_POOL_HELPER reads single entry/exit-pool applications with their rows.
     */
    private static final HRBaseServiceHelper RECOMMEND_HELPER = new HRBaseServiceHelper(EntryExitPoolConstant.BE_RECOMMENDED);
    private static final HRBaseServiceHelper ENTRY_EXIT_POOL_HELPER = new HRBaseServiceHelper(EntryExitPoolConstant.ENTRY_EXIT_POOL_BASE);

    /**
     * Reads only the comma-separated fields named in fields (as "id,handlestatus" below) for the
     * given ids.
     */
    public static DynamicObject[] queryOriginalBeRecommendedByIds(String fields, List<Long> ids) {
        return RECOMMEND_HELPER.queryOriginalArray(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * item1：key -> 已提交（非待推荐）的、员工、拟入储备池、推荐人与该 key 的条件一致的最新推荐的 id、handlestatus；
     * item2、item3：这些推荐的 id -> 分录引用该推荐、仍在进行中的入池申请单 id（item2 待提交入池，item3 入池中）
     */
    public static ThreeTuple<Map<String, Map<String, Object>>, Map<Long, Long>, Map<Long, Long>> buildSubmitRecommendInfo(
            Map<String, Map<String, Object>> keyToCriteria) {
        // A key gets an entry only if some submitted recommendation matches it, so callers must
        // read a missing key as "none found".
        Map<String, Map<String, Object>> keyToRecommend = Maps.newHashMap();
        keyToCriteria.forEach((key, criteria) -> {
            // Each criteria entry becomes an equality filter: for example {employee: 101,
            // recommendintopool: 201} gives employee = 101 and recommendintopool = 201, and drafts
            // are then excluded.
            List<QFilter> filters = criteria.entrySet().stream()
                    .map(entry -> new QFilter(entry.getKey(), "=", entry.getValue()))
                    .collect(Collectors.toCollection(Lists::newArrayList));
            filters.add(new QFilter("recommendstatus", "!=", RecommendStatusEnum.BE_RECOMMEND.getStatus()));
            // One query per key; the highest id counts as the latest, so if recommendations 5 and
            // 7 both match, 7 is kept.
            Arrays.stream(RECOMMEND_HELPER.queryOriginalArray("id,handlestatus", filters.toArray(new QFilter[0])))
                    .max(Comparator.comparingLong(recommend -> recommend.getLong("id")))
                    .ifPresent(recommend -> {
                        Map<String, Object> recommendInfo = Maps.newHashMap();
                        recommendInfo.put("id", recommend.getLong("id"));
                        recommendInfo.put("handlestatus", recommend.getString("handlestatus"));
                        keyToRecommend.put(key, recommendInfo);
                    });
        });
        // Two keys that resolve to the same recommendation give one id here.
        Set<Long> recommendIds = keyToRecommend.values().stream().map(info -> (Long) info.get("id")).collect(Collectors.toSet());
        Map<Long, Long> beSubmitBillMapping = Maps.newHashMap();
        Map<Long, Long> intoPoolBillMapping = Maps.newHashMap();
        // The application query runs only when at least one recommendation was found; otherwise
        // item2 and item3 are returned empty.
        if (!recommendIds.isEmpty()) {
            String beSubmitStatus = EntryExitPoolStatusEnum.BE_SUBMIT_INTO_POOL.getStatus();
            // loadDynamicObjectArray is used because the rows are read below; a bill matches when
            // any of its rows names one of the ids and it is waiting to be submitted into the pool
            // or already into the pool.
            DynamicObject[] bills = ENTRY_EXIT_POOL_HELPER.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("entryentity.recommendid", "in", recommendIds),
                    new QFilter("businessstatus", "in", Lists.newArrayList(beSubmitStatus, EntryExitPoolStatusEnum.INTO_POOL.getStatus()))});
            for (DynamicObject bill : bills) {
                // Because of the status filter only these two statuses can occur, so every bill
                // that is not waiting to be submitted goes to the into-pool map.
                Map<Long, Long> billMapping = beSubmitStatus.equals(bill.getString("businessstatus")) ? beSubmitBillMapping : intoPoolBillMapping;
                // Rows naming recommendations outside the set are skipped; if two bills name the
                // same recommendation, the bill handled later overwrites the earlier id.
                bill.getDynamicObjectCollection("entryentity").stream()
                        .map(row -> row.getLong("recommendid"))
                        .filter(recommendIds::contains)
                        .forEach(recommendId -> billMapping.put(recommendId, bill.getLong("id")));
            }
        }
        // item1 is keyed by the caller's key, item2 and item3 by recommendation id.
        return new ThreeTuple<>(keyToRecommend, beSubmitBillMapping, intoPoolBillMapping);
    }
}
