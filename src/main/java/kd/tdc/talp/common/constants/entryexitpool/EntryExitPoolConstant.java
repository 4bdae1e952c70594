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
