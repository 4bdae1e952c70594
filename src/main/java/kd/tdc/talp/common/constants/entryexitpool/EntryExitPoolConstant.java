/*
 * Entity numbers of the single entry/exit-pool application (talp_entryexitpoolbase) and of the
 * recommendation (talp_berecommended). AuditCompletedOp, SubmitEffectOp, the single-application
 * query helper and service, and the recommendation helpers open HRBaseServiceHelper on them.
 */
package kd.tdc.talp.common.constants.entryexitpool;

/**
 * 入池、出池申请单及推荐的实体编码
 */
public interface EntryExitPoolConstant {
    // 入池、出池申请单
    String ENTRY_EXIT_POOL_BASE = "talp_entryexitpoolbase";
    // 推荐
    String BE_RECOMMENDED = "talp_berecommended";
}
