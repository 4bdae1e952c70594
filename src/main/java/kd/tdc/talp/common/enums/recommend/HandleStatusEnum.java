/*
 * The handlestatus codes of a recommendation: waiting to be handled (A) or into-pool initiated
 * (B). The recommendation validators read them; SaveOp, SubmitOp and SubmitEffectOp set B through
 * RecommendApplicationService.
 */
package kd.tdc.talp.common.enums.recommend;

/**
 * 推荐的处理状态（handlestatus）
 */
public enum HandleStatusEnum {
    // 待处理
    BE_HANDLE("A"),
    // 已发起入池
    INITIATED_INTO_POOL("B");

    private final String status;

    HandleStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
