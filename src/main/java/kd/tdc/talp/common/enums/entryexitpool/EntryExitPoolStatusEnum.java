/*
 * The businessstatus codes (1 to 7) of a single application and of a batch bill's rows, from
 * waiting to be submitted, through in or out of the pool, to terminated. The operations other
 * than save set them, and the submit validators and query helpers filter on them.
 */
package kd.tdc.talp.common.enums.entryexitpool;

/**
 * 入池、出池申请单及批量单据分录的业务状态（businessstatus）
 */
public enum EntryExitPoolStatusEnum {
    // 待提交入池
    BE_SUBMIT_INTO_POOL("1"),
    // 入池中
    INTO_POOL("2"),
    // 已入池
    IN_POOL("3"),
    // 待提交出池
    BE_SUBMIT_OUT_TO_POOL("4"),
    // 出池中
    OUT_TO_POOL("5"),
    // 已出池
    OUT_POOL("6"),
    // 已终止
    TERMINATED("7");

    private final String status;

    EntryExitPoolStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
