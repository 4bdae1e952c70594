/*
 * Runs submit checks on single into-pool and exit-pool bills, one bill at a time. An employee who
 * is not employed stops the bill first. Into-pool bills are then checked, in order, for a
 * duplicate into-pool flow, the employee already being in the pool, and the pool being full. Exit
 * bills are checked for a duplicate exit flow and for the reserve talent already being out of the
 * pool. Each failure is FatalError and ends the checks for that bill, so only the first problem is
 * reported.
 */
package kd.tdc.talp.opplugin.validator.entryexitpool;

import com.google.common.collect.Lists;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.talp.business.domain.pool.EntryExitPoolQueryHelper;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * 提交时操作校验类
 */
public class SubmitOpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();

            // 提交前校验是否离职
            Long empId = dy.getLong("employee.id");
            // The employment service is called once per bill with a one-element list.
            Map<Long, Boolean> checkEmployeeStatus = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(Lists.newArrayList(empId));
            // 是否在职
            Boolean isInCompany = checkEmployeeStatus.getOrDefault(empId,Boolean.FALSE);
            if(!isInCompany){
                // 不在职不提交
                this.addMessage(dataEntity,ResManager.loadKDString("该员工当前为非在职状态，无法提交。","SubmitOpValidator_06",
                        "tdc-talp-opplugin", new Object[]{} ), ErrorLevel.FatalError);
                // Skips every remaining check for a bill whose employee is not employed.
                continue;
            }

            // Pool and employee ids here come from the talentpool_id and employee_id fields.
            long talentPoolId = dy.getLong("talentpool_id");
            long employeeId = dy.getLong("employee_id");
            String applyType = dy.getString("applytype");
            if (ApplyTypeEnum.IN_POOL_PAGE.getApplyType().equals(applyType)) {
                // Passes this bill's own id along with the pool and employee ids.
                boolean isExistsEntryPoolBill = EntryExitPoolQueryHelper.isExistsEntryPoolBill(dy.getLong("id"), talentPoolId, employeeId);
                if(isExistsEntryPoolBill){
                    this.addMessage(dataEntity, ResManager.loadKDString("已存在相同的入池流程，请勿重复发起。","SubmitOpValidator_01",
                                    "tdc-talp-opplugin", new Object[]{}),
                            ErrorLevel.FatalError);
                    // Stopping here keeps the in-pool and capacity queries from running once a
                    // duplicate flow is found.
                    continue;
                }
                // Checks whether this employee is already a reserve talent in the target pool.
                boolean isExistsInPoolReserveTalent = TalentPoolQueryHelper.isExistsInPoolReserveTalent(talentPoolId, employeeId);
                if(isExistsInPoolReserveTalent){
                    String empName = dy.getString("employee.name");
                    String talentPoolName = dy.getString("talentpool.name");
                    this.addMessage(dataEntity, ResManager.loadKDString("{0}已在{1}中，请勿重复发起","SubmitOpValidator_02",
                                    "tdc-talp-opplugin", new Object[]{empName,talentPoolName}),
                            ErrorLevel.FatalError);
                    continue;
                }
                // The capacity check is last, so it runs only after both duplicate checks pass; no
                // continue is needed since nothing follows it.
                boolean poolIsFull = TalentPoolQueryHelper.poolIsFull(dy.getLong("talentpool_id"));
                if (poolIsFull) {
                    this.addMessage(dataEntity, ResManager.loadKDString("已到达储备池人数限制，无法提交入池申请。", "SubmitOpValidator_03",
                                    "tdc-talp-opplugin", new Object[]{}),
                            ErrorLevel.FatalError);
                }
            }else{
                // Reads the reserve talent through the reservetalent.id path, which the
                // out-of-pool check uses instead of the employee id.
                long reserveTalentId = dy.getLong("reservetalent.id");
                // Like the into-pool branch, passes the bill id, pool id and employee id.
                boolean isExistsExitPoolBill = EntryExitPoolQueryHelper.isExistsExitPoolBill(dy.getLong("id"), talentPoolId, employeeId);
                if(isExistsExitPoolBill){
                    this.addMessage(dataEntity, ResManager.loadKDString("当前拟出池员工已存在相同的人才出池申请，请调整后再尝试。","SubmitOpValidator_04",
                                    "tdc-talp-opplugin", new Object[]{}),
                            ErrorLevel.FatalError);
                    continue;
                }
                // Reached only when no duplicate exit flow exists, so at most one exit message is
                // added.
                boolean reserveTalentIsOutPool = TalentPoolQueryHelper.reserveTalentIsOutPool(reserveTalentId);
                if(reserveTalentIsOutPool){
                    String empName = dy.getString("employee.name");
                    String talentPoolName = dy.getString("talentpool.name");
                    // The message names the employee and the pool from the bill's loaded
                    // references.
                    this.addMessage(dataEntity, ResManager.loadKDString("{0}在{1}是已出池状态，请勿重复发起。","SubmitOpValidator_05",
                                    "tdc-talp-opplugin", new Object[]{empName,talentPoolName}),
                            ErrorLevel.FatalError);
                }
            }
        }
    }
}
