/*
 * Tests the operation plug-ins of the single application bill, which comes in two kinds: into-pool
 * bills (business status 1 to be submitted, 2 submitted, 3 in pool) and exit bills (4 to be
 * submitted, 5 submitted, 6 put out). Each test calls store, runs an op through run with an
 * operation key and optional name=value variables, and then checks the run's state, its message
 * texts and the records read back with stored and inPool. The records checked are the bills, their
 * recommendations (handlestatus), the reserve talents (inpoolstatus, outofpooldate) and the pools
 * (inpoolnum).
 */
package kd.tdc.talp.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.talp.opplugin.web.entryexitpool.AuditCompletedOp;
import kd.tdc.talp.opplugin.web.entryexitpool.SaveOp;
import kd.tdc.talp.opplugin.web.entryexitpool.SubmitEffectOp;
import kd.tdc.talp.opplugin.web.entryexitpool.SubmitOp;
import kd.tdc.talp.opplugin.web.entryexitpool.TerminationOp;
import kd.tdc.talp.opplugin.web.entryexitpool.UnSubmitOp;
import standin.OperationRunner;

public class SingleApplicationOpsTest extends PoolTestSupport {
    private static final String RECOMMENDED_ROWS = ",'entryentity':[{'seq':1,'recommendid':5},{'seq':2,'recommendid':7}]";

    @Test
    public void saveWritesTheBillAndMarksItsRecommendations() throws Exception {
        store("", "");
        // The bill starts with id 0 and is read back under bills.get(0).getLong("id") after the
        // save.
        List<DynamicObject> bills = bills(into(0, "A", "1", 101, 201, PAST, RECOMMENDED_ROWS));
        assertEquals("succeeded", run(new SaveOp(), "save", SINGLE, bills).state);
        assertEquals("1", stored(SINGLE, bills.get(0).getLong("id")).getString("businessstatus"));
        assertEquals("B", stored(RECOMMEND, 5).getString("handlestatus"));
        assertEquals("B", stored(RECOMMEND, 7).getString("handlestatus"));
    }

    @Test
    public void saveRefusesMissingFieldsByApplyType() throws Exception {
        store("", "");
        // Apply type 1 misses org, into pool and employee, and apply type 2 has org but misses the
        // exit pool and exit employee. That gives three messages and then two, in bill order.
        OperationRunner result = run(new SaveOp(), "save", SINGLE, bills("{'applytype':'1'}", "{'applytype':'2','org':{'id':1}}"));
        assertEquals("failed", result.state);
        assertEquals(Arrays.asList("请填写“人才管理组织”。", "请填写“拟入储备池”。", "请填写“拟入池员工”。",
                "请填写“拟出储备池”。", "请填写“拟出池员工”。"), texts(result));
    }

    @Test
    public void staleBusinessStatusIsRefused() throws Exception {
        store("", table(SINGLE, into(600, "A", "2", 101, 201, PAST, "")));
        // The loaded bill claims business status 1 while the stored one is at 2. The mismatch
        // alone refuses the unsubmit and leaves the stored status as it was.
        OperationRunner result = run(new UnSubmitOp(), "unsubmit", SINGLE, bills(into(600, "A", "1", 101, 201, PAST, "")));
        assertEquals(Collections.singletonList("单据状态已改变，请重新加载页面。"), texts(result));
        assertEquals("2", stored(SINGLE, 600).getString("businessstatus"));
    }

    @Test
    public void submitStampsAndMarksRecommendationsOfIntoPoolBillsOnly() throws Exception {
        // exit's sixth argument (301) is the reserve talent that later tests read back through
        // RESERVE.
        store("", table(SINGLE, into(600, "A", "1", 101, 201, PAST, ",'entryentity':[{'seq':1,'recommendid':5}]"),
                exit(601, "A", "4", 102, 201, 301, PAST, ",'entryentity':[{'seq':1,'recommendid':7}]")));
        assertEquals("succeeded", run(new SubmitOp(), "submit", SINGLE, load(SINGLE, 600L, 601L)).state);
        DynamicObject into = stored(SINGLE, 600);
        assertEquals("B", into.getString("billstatus"));
        assertEquals("2", into.getString("businessstatus"));
        assertEquals(USER, into.getLong("submitter"));
        assertNotNull(into.getDate("submittime"));
        assertEquals("5", stored(SINGLE, 601).getString("businessstatus"));
        assertEquals("B", stored(RECOMMEND, 5).getString("handlestatus"));
        // Recommendation 7 sits on the exit bill, so submit leaves its handlestatus at A.
        assertEquals("A", stored(RECOMMEND, 7).getString("handlestatus"));
    }

    @Test
    public void submitRefusalsOfEachKind() throws Exception {
        // These stored submitted bills make the second and fifth new bills duplicates.
        store("", table(SINGLE, into(600, "B", "2", 101, 201, PAST, ""), exit(601, "B", "5", 102, 201, 301, PAST, "")));
        OperationRunner result = run(new SubmitOp(), "submit", SINGLE, bills(
                into(0, "A", "1", 103, 201, PAST, ""),
                into(0, "A", "1", 101, 201, PAST, ""),
                into(0, "A", "1", 102, 201, PAST, ""),
                into(0, "A", "1", 101, 202, PAST, ""),
                exit(0, "A", "4", 102, 201, 301, PAST, ""),
                exit(0, "A", "4", 101, 202, 302, PAST, "")));
        assertEquals("failed", result.state);
        // The six bills give one message each, in order: employee 103 is not in service, 101 into
        // 201 repeats stored bill 600, 102 is already in pool 201, pool 202 is full, the exit of
        // 102 from 201 repeats stored bill 601, and 101 has already left 202.
        assertEquals(Arrays.asList("该员工当前为非在职状态，无法提交。", "已存在相同的入池流程，请勿重复发起。", "E102已在P201中，请勿重复发起",
                "已到达储备池人数限制，无法提交入池申请。", "当前拟出池员工已存在相同的人才出池申请，请调整后再尝试。",
                "E101在P202是已出池状态，请勿重复发起。"), texts(result));
    }

    @Test
    public void submitEffectPutsAnIntoPoolBillDueNowInThePool() throws Exception {
        store("", "");
        List<DynamicObject> bills = bills(into(0, "A", "1", 101, 201, PAST, ",'entryentity':[{'seq':1,'recommendid':5}]"));
        assertEquals("succeeded", run(new SubmitEffectOp(), "submiteffect", SINGLE, bills).state);
        DynamicObject bill = stored(SINGLE, bills.get(0).getLong("id"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("3", bill.getString("businessstatus"));
        assertEquals(USER, bill.getLong("submitter"));
        assertEquals(1, inPool(101, 201).size());
        // One new reserve talent of 101 in pool 201 brings its recount to 2.
        assertEquals(2, stored(POOL, 201).getInt("inpoolnum"));
        assertEquals("B", stored(RECOMMEND, 5).getString("handlestatus"));
    }

    @Test
    public void submitEffectSplitsByDateAndPutsOutDueExits() throws Exception {
        store("", "");
        List<DynamicObject> bills = bills(into(0, "A", "1", 101, 201, FUTURE, ""),
                exit(0, "A", "4", 102, 201, 301, PAST, ""), exit(0, "A", "4", 102, 201, 301, FUTURE, ""));
        assertEquals("succeeded", run(new SubmitEffectOp(), "submiteffect", SINGLE, bills).state);
        // These checks read the passed bills, not stored ones. The FUTURE into-pool bill stays at
        // 2 and is not put in the pool, the PAST exit goes to 6, and the FUTURE exit stops at 5.
        assertEquals("2", bills.get(0).getString("businessstatus"));
        assertEquals("6", bills.get(1).getString("businessstatus"));
        assertEquals("5", bills.get(2).getString("businessstatus"));
        assertEquals(0, inPool(101, 201).size());
        assertEquals("0", stored(RESERVE, 301).getString("inpoolstatus"));
        assertNotNull(stored(RESERVE, 301).getDate("outofpooldate"));
        // After reserve talent 301 is put out, pool 201 is recounted to 0.
        assertEquals(0, stored(POOL, 201).getInt("inpoolnum"));
    }

    @Test
    public void auditCompletedPutsAuditedBillsInThePoolAndWritesThem() throws Exception {
        // Only bill 600, with billstatus C, is put in the pool; 601, with B, keeps business status
        // 2.
        store("", table(SINGLE, into(600, "C", "2", 101, 201, PAST, ""), into(601, "B", "2", 102, 203, PAST, "")));
        assertEquals("succeeded", run(new AuditCompletedOp(), "auditcompleted", SINGLE, load(SINGLE, 600L, 601L)).state);
        assertEquals("3", stored(SINGLE, 600).getString("businessstatus"));
        assertEquals("2", stored(SINGLE, 601).getString("businessstatus"));
        assertEquals(1, inPool(101, 201).size());
        assertEquals(2, stored(POOL, 201).getInt("inpoolnum"));
    }

    @Test
    public void auditCompletedPutsOutDueExitsAndRefusesFullPools() throws Exception {
        store("", table(SINGLE, exit(600, "C", "5", 102, 201, 301, PAST, ""),
                into(601, "B", "2", 101, 202, PAST, ""), into(602, "C", "2", 101, 202, PAST, ""),
                into(603, "C", "2", 102, 202, PAST, "")));
        // Exit bill 600 is put out even though the into-pool bills are refused. The first three
        // messages cover bills 601 to 603; 602 and 603, both with billstatus C, add messages 3 and
        // 4.
        OperationRunner result = run(new AuditCompletedOp(), "auditcompleted", SINGLE, load(SINGLE, 600L, 601L, 602L, 603L));
        assertEquals("6", stored(SINGLE, 600).getString("businessstatus"));
        assertEquals("0", stored(RESERVE, 301).getString("inpoolstatus"));
        // SubmitOpValidator refuses the three into-pool bills; AuditCompletedOpValidator each audited one too
        assertEquals(5, result.messages.size());
        assertEquals(602L, result.messages.get(3).bill.getLong("id"));
        assertEquals(603L, result.messages.get(4).bill.getLong("id"));
        assertEquals("2", stored(SINGLE, 602).getString("businessstatus"));
    }

    @Test
    public void terminateWithTheGivenIdeaWritesTheBill() throws Exception {
        store("", table(SINGLE, into(600, "B", "2", 101, 201, PAST, "")));
        OperationRunner result = run(new TerminationOp(), "terminate", SINGLE, load(SINGLE, 600L), "terminate=true", "terminationidea=stop");
        assertEquals("succeeded", result.state);
        DynamicObject bill = stored(SINGLE, 600);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("7", bill.getString("businessstatus"));
        assertEquals("stop", bill.getString("terminationidea"));
        assertEquals(USER, bill.getLong("terminater"));
        assertNotNull(bill.getDate("terminatedate"));
    }

    @Test
    public void terminateDefaultCancelAndRefusal() throws Exception {
        store("", table(SINGLE, into(600, "D", "2", 101, 201, PAST, ""), into(601, "A", "1", 101, 201, PAST, "")));
        // isopcancel=1 cancels before anything is written, so bill 600 keeps billstatus D.
        assertEquals("cancelled", run(new TerminationOp(), "terminate", SINGLE, load(SINGLE, 600L), "isopcancel=1").state);
        assertEquals("D", stored(SINGLE, 600).getString("billstatus"));
        // Without terminate=true, bill 600 goes to E and gets the default idea text instead of the
        // given "stop". Bill 601, still in billstatus A, is refused and left unchanged.
        OperationRunner result = run(new TerminationOp(), "terminate", SINGLE, load(SINGLE, 600L, 601L), "terminationidea=stop");
        assertEquals(Collections.singletonList("所选单据不是已提交、待重新提交、审批中的状态，请重新选择。"), texts(result));
        assertEquals("E", stored(SINGLE, 600).getString("billstatus"));
        assertEquals("审批不同意并终止", stored(SINGLE, 600).getString("terminationidea"));
        assertEquals("A", stored(SINGLE, 601).getString("billstatus"));
    }

    @Test
    public void unsubmitReturnsBothKindsToBeSubmitted() throws Exception {
        store("", table(SINGLE, into(600, "B", "2", 101, 201, PAST, ""), exit(601, "B", "5", 102, 201, 301, PAST, "")));
        // Unsubmit takes the into-pool bill from 2 back to 1 and the exit bill from 5 back to 4
        // with billstatus A.
        assertEquals("succeeded", run(new UnSubmitOp(), "unsubmit", SINGLE, load(SINGLE, 600L, 601L)).state);
        assertEquals("1", stored(SINGLE, 600).getString("businessstatus"));
        assertEquals("4", stored(SINGLE, 601).getString("businessstatus"));
        assertEquals("A", stored(SINGLE, 601).getString("billstatus"));
    }
}
