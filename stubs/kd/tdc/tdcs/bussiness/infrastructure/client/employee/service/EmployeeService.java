/*
 * Replacement of the suite's shared talent module kd.tdc.tdcs (not shipped with the plug-ins):
 * reads the employee records (tdcs_employee: id, name, inservice) of the stand-in store.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class EmployeeService implements IEmployeeService {
    @Override
    public Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> empIds) {
        return Arrays.stream(new HRBaseServiceHelper("tdcs_employee").queryOriginalArray("id,inservice",
                        new QFilter[]{new QFilter("id", "in", empIds)}))
                .collect(Collectors.toMap(employee -> employee.getLong("id"), employee -> Boolean.TRUE.equals(employee.get("inservice"))));
    }
}
