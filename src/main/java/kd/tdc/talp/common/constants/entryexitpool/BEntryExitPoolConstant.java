/*
 * Entity number of the batch entry/exit-pool bill (talp_bentryexitpool). Every batch operation,
 * BEntryExitPoolQueryHelper and BEntryExitPoolApplicationService open HRBaseServiceHelper on it.
 */
package kd.tdc.talp.common.constants.entryexitpool;

/**
 * 批量入池、出池单据的实体编码
 */
public interface BEntryExitPoolConstant {
    // 批量入/出池单据
    String B_ENTRY_EXIT_POOL = "talp_bentryexitpool";
}
