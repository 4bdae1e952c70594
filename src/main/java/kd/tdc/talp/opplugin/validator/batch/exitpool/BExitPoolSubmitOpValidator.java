/*
 * Checks a batch exit-from-pool bill on submit, one entry row at a time. It first compares each
 * bill's stored billstatus with the in-memory value. It then loads, once per bill, the employment
 * status of every row's employee, the employees' other records still in OUT_TO_POOL status, and
 * which of the bill's reserve talents are already OUT_POOL, so the row loop itself runs no
 * queries. Row errors are gathered by seq into one message per bill, and rows without errors have
 * their businessstatus moved to BE_SUBMIT_OUT_TO_POOL.
 */
package kd.tdc.talp.opplugin.validator.batch.exitpool;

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
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.talentpool.InPoolStatusEnum;

public class BExitPoolSubmitOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Collects the ids of every bill in the batch so the stored statuses come back in a single
        // query.
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        DynamicObject[] bills = BEntryExitPoolQueryHelper.queryByIds("id,billstatus", pkIds);
        // Maps each stored bill id to its billstatus; the merge function keeps the first value if
        // an id comes back twice.
        Map<Long, String> idStatusMapping = Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("billstatus"), (v1, v2) -> v1));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String status =idStatusMapping.get(dy.getLong("id"));
            String billStatus = dy.getString("billstatus");
            // A null status means no stored bill was found for that id, so the comparison is
            // skipped. Throwing KDBizException aborts the whole operation rather than marking just
            // this bill.
            if (!Objects.isNull(status) && !HRStringUtils.equals(status, billStatus)) {
                throw new KDBizException(ResManager.loadKDString("单据状态已改变，请重新加载页面。","BExitPoolSubmitOpValidator_3",
                        "tdc-talp-opplugin", new Object[]{}));
            }

            DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
            // A row whose pool or employee reference is empty reads as id 0 here.
            boolean anyMatch = entryEntity.stream().anyMatch(row -> row.getLong("talentpool.id") == 0L || row.getLong("employee.id") == 0L);
            if (anyMatch) {
                continue;
            }

            // keyMap holds the first row seen for each pool and employee pair. errInfoMap maps a
            // row's seq, as a string, to that row's combined error text.
            Map<String, DynamicObject> keyMap = Maps.newHashMap();
            Map<String, String> errInfoMap = Maps.newHashMap();

            List<Long> empIds = Lists.newArrayListWithCapacity(entryEntity.size());
            List<Long> entryIds = Lists.newArrayListWithCapacity(entryEntity.size());
            List<Long> reserveTalentIds = Lists.newArrayListWithCapacity(entryEntity.size());
            // Gathers the ids from all rows so each of the three lookups below runs once per bill,
            // not once per row.
            for (DynamicObject entryRow : entryEntity) {
                empIds.add(entryRow.getLong("employee.id"));
                entryIds.add(entryRow.getLong("id"));
                reserveTalentIds.add(entryRow.getLong("reservetalent.id"));
            }

            Map<Long, Boolean> checkEmployeeStatus = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(empIds);
            // Finds other records for the same employees that are still in OUT_TO_POOL status.
            // Excluding ids equal to this bill's row ids keeps a row from matching itself.
            DynamicObject[] billDys = new HRBaseServiceHelper("talp_entryexitpoolbase").queryOriginalArray(String.join(",", "employee", "talentpool"), new QFilter[]{
                    new QFilter("employee", "in", empIds),
                    new QFilter("id", "not in", entryIds),
                    new QFilter("businessstatus","=", EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus())
            });
            // Groups those records by employee id, so each row scans only its own employee's
            // records.
            Map<Long, List<DynamicObject>> groupByEmp = Arrays.stream(billDys).collect(Collectors.groupingBy(billDy -> billDy.getLong("employee")));

            // Keeps only the bill's reserve talents whose inpoolstatus is already OUT_POOL.
            DynamicObject[] reserveDys = new HRBaseServiceHelper("tdcs_reservetalent").queryOriginalArray("id", new QFilter[]{
                    new QFilter("id", "in", reserveTalentIds),
                    new QFilter("inpoolstatus","=", InPoolStatusEnum.OUT_POOL.getStatus())
            });
            List<Long> outPoolReserveIds = Arrays.stream(reserveDys).map(reserveDy -> reserveDy.getLong("id")).collect(Collectors.toList());

            for (DynamicObject entity : entryEntity) {
                if (HRObjectUtils.isEmpty(entity.getDynamicObject("employee"))) {
                    return;
                }
                long empId = entity.getDynamicObject("employee").getLong("id");

                StringBuilder errMsg = new StringBuilder();
                // An employee missing from the status map is treated as not employed.
                Boolean isInCompany = checkEmployeeStatus.getOrDefault(empId,Boolean.FALSE);
                if (!isInCompany) {
                    // 提交先校验是否在职，在职则进行流程中的逻辑校验
                    errMsg.append(ResManager.loadKDString("该员工当前为非在职状态，无法提交。","BExitPoolSubmitOpValidator_4",
                            "tdc-talp-opplugin", new Object[]{} ));
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                    // A row whose employee is not employed is marked TERMINATED and skipped, so no
                    // other errors are appended to its message.
                    entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                    continue;
                }

                long poolId = entity.getLong("talentpool.id");
                long reserveTalentId = entity.getLong("reservetalent.id");
                String talentPoolName = entity.getString("talentpool.name");

                // The key is the two ids joined as text, e.g. pool 5 and employee 42 give "542".
                // If rows seq 2 and seq 4 share a key, only row 4 gets an error, and it names both
                // seqs.
                DynamicObject obj = keyMap.get(poolId+""+empId);
                if (Objects.isNull(obj)) {
                    keyMap.put(poolId + "" + empId, entity);
                } else {
                    errMsg.append(ResManager.loadKDString("第 {0} {1}行的拟出储备池、拟出池员工完全一致，请勿重复填写。","BExitPoolSubmitOpValidator_0",
                            "tdc-talp-opplugin", new Object[]{obj.get("seq"), entity.get("seq")}));
                }

                String empName = entity.getString("employee.name");
                List<DynamicObject> outToPoolBillDys = groupByEmp.get(empId);
                // A match needs the same pool as well, so an open exit record for this employee in
                // a different pool does not block the row.
                boolean isExistsExitPoolBill = outToPoolBillDys != null && outToPoolBillDys.stream().anyMatch(billDy -> billDy.getLong("talentpool") == poolId);
                if (isExistsExitPoolBill) {
                    errMsg.append(ResManager.loadKDString("{0}已发起过相同的出池流程，请勿重复发起。","BExitPoolSubmitOpValidator_1",
                            "tdc-talp-opplugin", new Object[]{empName}));
                } else {
                    // The out-of-pool check runs only when no conflicting exit record was found,
                    // so a row gets at most one of these two messages.
                    boolean reserveTalentIsOutPool = outPoolReserveIds.contains(reserveTalentId);
                    if (reserveTalentIsOutPool) {
                        errMsg.append(ResManager.loadKDString("{0}在{1}是已出池状态，请勿重复发起。","BExitPoolSubmitOpValidator_2",
                                "tdc-talp-opplugin", new Object[]{empName, talentPoolName}));
                    }
                }

                // A row with any error keeps its current businessstatus.
                if (HRStringUtils.isNotEmpty(errMsg.toString())) {
                    errInfoMap.put(String.valueOf(entity.get("seq")), errMsg.toString());
                    continue;
                }

                // A row already marked TERMINATED keeps that status. Every other clean row moves
                // to BE_SUBMIT_OUT_TO_POOL on the in-memory entity.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(entity.getString("businessstatus"))) {
                    entity.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_OUT_TO_POOL.getStatus());
                }
            }

            if (!CollectionUtils.isEmpty(errInfoMap)) {
                // Adds one message per bill. Its text is errInfoMap serialized to Base64, e.g. a
                // map from "3" to that row's error text, and no ErrorLevel is passed.
                addMessage(dataEntity, SerializationUtils.serializeToBase64(errInfoMap));
            }
        }
    }
}
