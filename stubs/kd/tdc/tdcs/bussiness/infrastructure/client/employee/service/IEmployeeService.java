/*
 * Replacement of the suite's shared talent module kd.tdc.tdcs (not shipped with the plug-ins):
 * the employee service the validators call.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.List;
import java.util.Map;

public interface IEmployeeService {
    static IEmployeeService getInstance() {
        return new EmployeeService();
    }

    /** Employee id -> in service; an id with no employee record is left out. */
    Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> empIds);
}
