/*
 * Checks a submit of entry-pool bills and marks each entry row with its new business status. For
 * each bill it first rejects stale status. It then loads, in batch, the remaining pool capacity,
 * employment status, other in-pool bills and current reserve-talent records for the rows'
 * employees. Next it walks the rows, collecting errors per row seq. Rows that pass are moved to
 * the pending-submit status. Each bill's row errors are reported as one serialized message.
 */
package kd.tdc.talp.opplugin.validator.batch.entrypool;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.talp.business.domain.pool.BEntryExitPoolQueryHelper;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.talentpool.InPoolStatusEnum;

/**
 * @description: 拟入池提交操作校验器
 */
public class BEntryPoolSubmitOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> pkIds = Arrays.stream(dataEntities).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] bills = BEntryExitPoolQueryHelper.queryByIds("id,billstatus", pkIds);
        Map<Long, String> idStatusMapping = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("billstatus"), (v1, v2) -> v1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String status = idStatusMapping.get(dy.getLong("id"));
            String billStatus = dy.getString("billstatus");
            if (!Objects.isNull(status) && !HRStringUtils.equals(status, billStatus)) {
                // Unlike the common validator, a stale status throws, which stops validation for
                // the whole batch rather than flagging just this bill.
                throw new KDBizException(ResManager.loadKDString("单据状态已改变，请重新加载页面。", "BEntryPoolSubmitOpValidator_5",
                        "tdc-talp-opplugin", new Object[0]));
            }
            DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
            // A row whose pool or employee id reads as 0 counts as unset.
            boolean anyMatch = entryEntity.stream().anyMatch(temp -> temp.getLong("talentpool.id") == 0
                    || temp.getLong("employee.id") == 0);
            // This skips the later checks for this bill only; the next bill is still checked.
            if (anyMatch) {
                //存在人才池或员工为空的分录时，不再做后续校验
                continue;
            }
            //按人才池分组
            Map<Long, List<DynamicObject>> groupByTalentPool = entryEntity.stream().collect(Collectors.groupingBy(entity -> entity.getDynamicObject("talentpool").getLong("id")));

            //人才池ID、人才池剩余可用数量（不限制人数时为-1）
            DynamicObject[] talentPoolDys = TalentPoolQueryHelper.queryTalentPoolInfoByIds("id,inpoolnum,personnumlimit,islimitpersonnum", Lists.newArrayList(groupByTalentPool.keySet()));
            // Computes the remaining capacity per pool. If islimitpersonnum is "1", inpoolnum 8
            // with personnumlimit 10 gives 2, and inpoolnum 12 with limit 10 gives 0 rather than
            // -2. Any other flag gives -1, meaning no limit.
            Map<Long, Integer> poolNumMapping = Arrays.stream(talentPoolDys).collect(Collectors.toMap(poolDy -> poolDy.getLong("id"), poolDy -> {
                String isLimitPersonNum = poolDy.getString("islimitpersonnum");
                if ("1".equals(isLimitPersonNum)) {
                    int inPoolNum = poolDy.getInt("inpoolnum");
                    int perNumLimit = poolDy.getInt("personnumlimit");
                    return inPoolNum <= perNumLimit ? perNumLimit - inPoolNum : 0;
                } else {
                    return -1;
                }
            }, (v1, v2) -> v1));
            Map<String, DynamicObject> keyMap = Maps.newHashMap();
            Map<String, String> errInfoMap = Maps.newHashMap();
            List<Long> empIds = Lists.newArrayListWithExpectedSize(entryEntity.size());
            List<Long> entryIds = Lists.newArrayListWithExpectedSize(entryEntity.size());
            for (DynamicObject item : entryEntity) {
                // Both lists cover every row of this bill, including rows that will later fail,
                // and feed the batch lookups below.
                empIds.add(item.getLong("employee_id"));
                entryIds.add(item.getLong("id"));
            }
            // Employees missing from this map are treated as not employed when read below.
            Map<Long, Boolean> checkEmployeeStatus = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(empIds);
            //这些员工的其他入池中的拟入退池单据
            DynamicObject[] dys = new HRBaseServiceHelper("talp_entryexitpoolbase").queryOriginalArray(String.join(",", "employee", "talentpool"),
                    new QFilter[]{
                            new QFilter("employee", "in", empIds),
                            new QFilter("id", "not in", entryIds),
                            new QFilter("businessstatus", "=", EntryExitPoolStatusEnum.INTO_POOL.getStatus())});
            Map<Long, List<DynamicObject>> billGroupByEmp = Arrays.stream(dys).collect(Collectors.groupingBy(val -> val.getLong("employee")));

            //正在人才池中的储备人才
            DynamicObject[] reserveDys = new HRBaseServiceHelper("tdcs_reservetalent").queryOriginalArray(String.join(",", "employee", "talentpool"),
                    new QFilter[]{
                            new QFilter("employee", "in", empIds),
                            new QFilter("inpoolstatus", "=", InPoolStatusEnum.IN_POOL.getStatus())});
            // Grouping by employee lets each row test its own pool with a list scan instead of
            // another query.
            Map<Long, List<DynamicObject>> reserveGroupByEmp = Arrays.stream(reserveDys).collect(Collectors.groupingBy(val -> val.getLong("employee")));

            for (DynamicObject entity : entryEntity) {
                if (HRObjectUtils.isEmpty(entity.getDynamicObject("employee"))) {
                    String errMsg = ResManager.loadKDString("请填写“拟入池员工”。", "BEntryPoolSubmitOpValidator_6",
                            "tdc-talp-opplugin", new Object[0]);
                    throw new KDBizException(errMsg);
                }
                long empId = entity.getDynamicObject("employee").getLong("id");
                StringBuilder errMsg = new StringBuilder();
                // Defaults to false, so an employee the service did not return is handled like a
                // departed one.
                Boolean isInCompany = checkEmployeeStatus.getOrDefault(empId, Boolean.FALSE);
                //离职人员不允许拟入池
                if (!isInCompany) {
                    errMsg.append(ResManager.loadKDString("该员工当前为非在职状态，无法提交。", "BEntryPoolSubmitOpValidator_4",
                            "tdc-talp-opplugin", new Object[0]));
                    // The row is marked terminated and skips every other check, so it never
                    // reaches the pending-submit update below.
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                    continue;
                }

                long poolId = entity.getDynamicObject("talentpool").getLong("id");
                String talentPoolName = entity.getString("talentpool.name");
                // The key joins pool id and employee id. The first row with a pair is kept, and
                // each later row with the same pair gets a duplicate message citing both seq
                // numbers.
                DynamicObject obj = keyMap.get(poolId + "" + empId);
                //人才池 + 员工互斥
                if (Objects.isNull(obj)) {
                    keyMap.put(poolId + "" + empId, entity);
                } else {
                    errMsg.append(ResManager.loadKDString("第 {0} {1}行的拟入储备池、拟入池员工完全一致，请勿重复填写。", "BEntryPoolSubmitOpValidator_0",
                            "tdc-talp-opplugin", new Object[]{obj.get("seq"), entity.get("seq")}));
                }
                //人员+人才池是否已存在其他入池中的单据
                String empName = entity.getString("employee.name");
                // Only another in-pool bill for the same employee and the same pool counts; bills
                // for the same employee in other pools do not.
                boolean isExistsEntryPoolBill = (billGroupByEmp.get(empId) != null && billGroupByEmp.get(empId).stream().anyMatch(val -> val.getLong("talentpool") == poolId));
                if (isExistsEntryPoolBill) {
                    errMsg.append(ResManager.loadKDString("{0}已发起过相同的入池流程，请勿重复发起。", "BEntryPoolSubmitOpValidator_1",
                            "tdc-talp-opplugin", new Object[]{empName}));
                } else {
                    //是否已在储备池中
                    boolean isExistsInPoolReserveTalent = (reserveGroupByEmp.get(empId) != null && reserveGroupByEmp.get(empId).stream().anyMatch(val -> val.getLong("talentpool") == poolId));
                    if (isExistsInPoolReserveTalent) {
                        errMsg.append(ResManager.loadKDString("{0}已在{1}中，请勿重复发起。", "BEntryPoolSubmitOpValidator_2",
                                "tdc-talp-opplugin", new Object[]{empName, talentPoolName}));
                    }
                }
                //是否触及人数上限
                List<DynamicObject> poolDys = groupByTalentPool.get(poolId);
                Integer residualNum = poolNumMapping.get(poolId);
                // Compares the number of rows in this bill for the pool against remaining
                // capacity. With capacity 2 and three rows for that pool, every one of those three
                // rows gets the message, not just the third.
                if (residualNum != -1 && poolDys.size() > residualNum) {
                    errMsg.append(ResManager.loadKDString("本次提交的人员数量已超过{0}人数限制，无法提交入池申请。", "BEntryPoolSubmitOpValidator_3",
                            "tdc-talp-opplugin", new Object[]{talentPoolName}));
                }
                if (HRStringUtils.isNotEmpty(errMsg.toString())) {
                    // Errors are keyed by the row's seq as a string, and a row with any error
                    // keeps its current business status.
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                    continue;
                }
                // Rows that passed all checks are moved to pending-submit unless they already hold
                // the terminated status.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(entity.getString("businessstatus"))) {
                    entity.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_INTO_POOL.getStatus());
                }
            }
            if (!CollectionUtils.isEmpty(errInfoMap)) {
                // The message text is the Base64 serialization of the seq-to-error map, so one
                // message carries every failed row of this bill.
                this.addMessage(dataEntity, SerializationUtils.serializeToBase64(errInfoMap));
            }
        }
    }
}
