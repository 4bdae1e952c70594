/*
 * Tests the recommendation validators by calling store with recommendation and application data,
 * running a validator through run under an operation key and comparing the texts of its messages,
 * in bill order, with the expected ones. PendingRecommendValidator is checked on bills with
 * handling statuses; SubmitRecommendValidator is checked on draft recommendations built by draft.
 */
package kd.tdc.talp.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.tdc.talp.opplugin.validator.recommend.PendingRecommendValidator;
import kd.tdc.talp.opplugin.validator.recommend.SubmitRecommendValidator;
import standin.OperationRunner;

public class RecommendValidatorsTest extends PoolTestSupport {
    /**
     * Expected twice in submitRefusalsOfEachKind, once for each recommendation still open, and
     * once in submitRefusesARecommendationStillBeingHandled.
     */
    private static final String HANDLING = "您已推荐过该员工到该人才储备池，正在处理中，请勿重复提交。";

    /**
     * Bill 5 has handlestatus A and passes; bills 7 and 8 have B and are the two that
     * pendingRefusesRecommendationsNoLongerWaiting expects to be refused.
     */
    private static List<DynamicObject> pending() {
        return bills("{'id':5,'handlestatus':'A'}", "{'id':7,'handlestatus':'B'}", "{'id':8,'handlestatus':'B'}");
    }

    /**
     * A recommender of 0 leaves out recommendemp. For example, draft(101, 201, 102) gives
     * {'recommendstatus':'A','employee':{'id':101},'recommendintopool':{'id':201},'recommendemp':{'id':102}}.
     */
    private static String draft(long emp, long pool, long recommender) {
        return "{'recommendstatus':'A','employee':{'id':" + emp + "},'recommendintopool':{'id':" + pool + "}"
                + (recommender == 0 ? "" : ",'recommendemp':{'id':" + recommender + "}") + "}";
    }

    @Test
    public void pendingRefusesRecommendationsNoLongerWaiting() throws Exception {
        store("," + recommend(8, 102, 201, 0, "B", "B"), "");
        List<DynamicObject> bills = pending();
        OperationRunner result = run(new PendingRecommendValidator(), "new_entry", RECOMMEND, bills);
        assertEquals(Arrays.asList("所选人员处理状态发生变更，或已在目标储备池，请刷新页面。", "所选人员处理状态发生变更，或已在目标储备池，请刷新页面。"), texts(result));
        // Messages follow bill order, so the refused bills come out as indexes 1 and 2 of
        // pending().
        assertEquals(Arrays.asList(bills.get(1), bills.get(2)), result.messages.stream().map(message -> message.bill).collect(Collectors.toList()));
    }

    @Test
    public void pendingMessageFollowsTheKey() throws Exception {
        store("," + recommend(8, 102, 201, 0, "B", "B"), "");
        // The key changes only the text: batch_ignore says the person was ignored, new_entry says
        // the person is already in the target pool, and save gives no message at all.
        assertEquals(Collections.nCopies(2, "所选人员处理状态发生变更，或已被忽略，请刷新页面。"),
                texts(run(new PendingRecommendValidator(), "batch_ignore", RECOMMEND, pending())));
        assertEquals(Collections.emptyList(), texts(run(new PendingRecommendValidator(), "save", RECOMMEND, pending())));
    }

    @Test
    public void submitRefusesARecommendationStillBeingHandled() throws Exception {
        // Both store arguments are empty, yet the draft of employee 101 into pool 201 by 102 is
        // still refused as being handled.
        store("", "");
        OperationRunner result = run(new SubmitRecommendValidator(), "submit", RECOMMEND, bills(draft(101, 201, 102)));
        assertEquals(Collections.singletonList(HANDLING), texts(result));
    }

    @Test
    public void submitRefusalsOfEachKind() throws Exception {
        store("," + recommend(8, 102, 201, 101, "B", "B") + "," + recommend(9, 101, 203, 102, "B", "B") + ","
                        + recommend(10, 102, 203, 101, "B", "B"),
                table(SINGLE, into(600, "C", "3", 102, 201, PAST, ",'entryentity':[{'seq':1,'recommendid':8}]"),
                        into(601, "B", "2", 101, 203, PAST, ",'entryentity':[{'seq':1,'recommendid':9}]"),
                        into(602, "A", "1", 102, 203, PAST, ",'entryentity':[{'seq':1,'recommendid':10}]")));
        // Index 0 lacks an employee, 1 is employee 103, 2 and 3 are the same pair (102, 202), 4 to
        // 6 match recommendations 8 to 10, and 7 is a non-draft bill with id 5 that draws no
        // message.
        List<DynamicObject> bills = bills("{'recommendstatus':'A'}", draft(103, 201, 0), draft(102, 202, 0), draft(102, 202, 0),
                draft(102, 201, 101), draft(101, 203, 102), draft(102, 203, 101), "{'id':5,'recommendstatus':'B'}");
        OperationRunner result = run(new SubmitRecommendValidator(), "submit", RECOMMEND, bills);
        assertEquals(Arrays.asList("请填写“拟入池员工”。", "该员工当前为非在职状态，无法提交。", "存在重复数据，请检查后重新提交。",
                "存在重复数据，请检查后重新提交。", HANDLING, HANDLING), texts(result));
        assertEquals(ErrorLevel.Error, result.messages.get(0).level);
        // a recommendation whose application has ended (8) no longer blocks; open ones (9 submitted, 10 saved) do
        assertEquals(Arrays.asList(0, 1, 2, 3, 5, 6), result.messages.stream().map(message -> bills.indexOf(message.bill)).collect(Collectors.toList()));
    }
}
