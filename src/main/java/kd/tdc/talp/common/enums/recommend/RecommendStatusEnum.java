/*
 * The recommendstatus code of a draft recommendation (A); any other code counts as submitted.
 * SubmitRecommendValidator and RecommendQueryHelper use it to tell drafts from submitted ones.
 */
package kd.tdc.talp.common.enums.recommend;

/**
 * 推荐的推荐状态（recommendstatus）
 */
public enum RecommendStatusEnum {
    // 待推荐（草稿）
    BE_RECOMMEND("A");

    private final String status;

    RecommendStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
