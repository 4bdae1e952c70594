/*
 * Runs each batch entry-pool and exit-pool operation on talp_bentryexitpool bills and checks what
 * it saved: the bill header, its rows, the reserve talents and the pool head counts. Each test
 * loads the PoolTestSupport base data plus its own bills, then calls run with an operation key and
 * reads results with stored, rows and inPool. Bills from load are copies of stored bills. Bills
 * from bills are new, and save gives them an id that the save test reads back. Row-level errors
 * come back as a map from row seq to message, read with rowErrors.
 */
package kd.tdc.talp.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.opplugin.web.batch.BAuditTerminateOp;
import kd.tdc.talp.opplugin.web.batch.BTerminationOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolAuditCompletedOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSaveOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSubmitEffectOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolSubmitOp;
import kd.tdc.talp.opplugin.web.batch.entrypool.BEntryPoolUnSubmitOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolAuditCompletedOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolSaveOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolSubmitEffectOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolSubmitOp;
import kd.tdc.talp.opplugin.web.batch.exitpool.BExitPoolUnSubmitOp;
import standin.OperationRunner;

public class BatchOpsTest extends PoolTestSupport {

    /**
     * Loads the base data with no extra recommendations and a batch table holding just these
     * bills; with no arguments the batch table is empty.
     */
    private static void storeBatch(String... bills) throws Exception {
        store("", table(BATCH, bills));
    }

    /**
     * Rows come back in stored order, so get(1) is the second row.
     */
    private static DynamicObjectCollection rows(long id) {
        return stored(BATCH, id).getDynamicObjectCollection("entryentity");
    }

    /**
     * Compares businessstatus codes row by row in order; for example "2", "7" means row 1 into the
     * pool and row 2 terminated.
     */
    private static void assertRowStatuses(long id, String... statuses) {
        assertEquals(Arrays.asList(statuses), Arrays.asList(rows(id).stream().map(row -> row.getString("businessstatus")).toArray()));
    }

    /**
     * Both save operations must give a new two-row bill applynum 2 and copy the header's billno
     * and org onto each row; the bill is built with id 0, so its billno is PB0.
     */
    private static void assertSaveCopiesHeader(HRDataBaseOp saveOp) throws Exception {
        storeBatch();
        List<DynamicObject> bills = bills(batch(0, "A", row(1, "1", "", 101, 201, 0, PAST), row(2, "1", "", 102, 203, 0, PAST)));
        assertEquals("succeeded", run(saveOp, "save", BATCH, bills).state);
        long id = bills.get(0).getLong("id");
        assertEquals(2, stored(BATCH, id).getInt("applynum"));
        assertEquals("PB0", rows(id).get(1).getString("ebillno"));
        assertEquals(1L, rows(id).get(1).getLong("eorg.id"));
    }

    @Test
    public void entryPoolSaveCopiesHeaderToRows() throws Exception {
        assertSaveCopiesHeader(new BEntryPoolSaveOp());
    }

    @Test
    public void exitPoolSaveCopiesHeaderToRows() throws Exception {
        assertSaveCopiesHeader(new BExitPoolSaveOp());
    }

    /**
     * Only the row waiting to be submitted (1) moves into the pool (2) and gets USER as submitter;
     * the terminated row keeps 7 and esubmitter 0, while applynum still counts both rows.
     */
    @Test
    public void entryPoolSubmitPutsOpenRowsIntoPool() throws Exception {
        storeBatch(batch(700, "A", row(1, "1", "", 101, 201, 0, PAST), row(2, "7", "", 102, 203, 0, PAST)));
        assertEquals("succeeded", run(new BEntryPoolSubmitOp(), "submit", BATCH, load(BATCH, 700L)).state);
        assertEquals("B", stored(BATCH, 700).getString("billstatus"));
        assertEquals(2, stored(BATCH, 700).getInt("applynum"));
        assertRowStatuses(700, "2", "7");
        assertEquals(USER, rows(700).get(0).getLong("esubmitter"));
        assertEquals(0L, rows(700).get(1).getLong("esubmitter"));
    }

    @Test
    public void entryPoolSubmitRowErrorsAreKeyedBySeq() throws Exception {
        // Stored application 600 is still putting employee 101 into pool 201, so a batch row for
        // the same pair repeats an open flow.
        store("", table(SINGLE, into(600, "B", "2", 101, 201, PAST, "")));
        // Expected per row: 103 is not in service; 101 is already open into 201; 102 is already
        // reserve talent 301 in 201; rows 4 and 5 both put 102 into pool 202, which is full at 1
        // of 1, so both exceed the limit and row 5 is also a duplicate of row 4.
        OperationRunner result = run(new BEntryPoolSubmitOp(), "submit", BATCH, bills(batch(0, "A",
                row(1, "1", "", 103, 201, 0, PAST), row(2, "1", "", 101, 201, 0, PAST), row(3, "1", "", 102, 201, 0, PAST),
                row(4, "1", "", 102, 202, 0, PAST), row(5, "1", "", 102, 202, 0, PAST))));
        assertEquals("failed", result.state);
        // On row 5 the limit message follows the duplicate message in the same text.
        String over = "本次提交的人员数量已超过P202人数限制，无法提交入池申请。";
        Map<String, String> expected = new HashMap<>();
        expected.put("1", "该员工当前为非在职状态，无法提交。");
        expected.put("2", "E101已发起过相同的入池流程，请勿重复发起。");
        expected.put("3", "E102已在P201中，请勿重复发起。");
        expected.put("4", over);
        expected.put("5", "第 4 5行的拟入储备池、拟入池员工完全一致，请勿重复填写。" + over);
        assertEquals(expected, rowErrors(result));
    }

    @Test
    public void billAfterOneWithAnEmptyRowIsStillChecked() throws Exception {
        // Bill 610 has a row with employee 0; checking still goes on to bill 620, whose row for
        // employee 103 gives the first message, and 620 stays unsubmitted.
        for (HRDataBaseOp op : new HRDataBaseOp[]{new BEntryPoolSubmitOp(), new BExitPoolSubmitOp()}) {
            storeBatch(batch(610, "A", row(1, "1", "", 101, 201, 0, PAST), row(2, "1", "", 0, 201, 0, PAST)),
                    batch(620, "A", row(1, "1", "", 103, 201, 301, PAST)));
            OperationRunner result = run(op, "submit", BATCH, load(BATCH, 610L, 620L));
            assertEquals(620L, result.messages.get(0).bill.getLong("id"));
            assertEquals(Collections.singletonMap("1", "该员工当前为非在职状态，无法提交。"), rowErrors(result));
            assertEquals("A", stored(BATCH, 620).getString("billstatus"));
        }
    }

    @Test
    public void rowOpenOnAnotherBatchBillRefusesTheSecondSubmit() throws Exception {
        // Pool 203 has no head limit, so only the open row on another bill can refuse 620; 710 and
        // 720 do the same for taking 102 out of 201.
        storeBatch(batch(610, "A", row(1, "1", "", 101, 203, 0, PAST)), batch(620, "A", row(1, "1", "", 101, 203, 0, PAST)),
                batch(710, "A", row(1, "4", "", 102, 201, 301, PAST)), batch(720, "A", row(1, "4", "", 102, 201, 301, PAST)));
        assertEquals("succeeded", run(new BEntryPoolSubmitOp(), "submit", BATCH, load(BATCH, 610L)).state);
        assertEquals(Collections.singletonMap("1", "E101已发起过相同的入池流程，请勿重复发起。"),
                rowErrors(run(new BEntryPoolSubmitOp(), "submit", BATCH, load(BATCH, 620L))));
        assertEquals("succeeded", run(new BExitPoolSubmitOp(), "submit", BATCH, load(BATCH, 710L)).state);
        assertEquals(Collections.singletonMap("1", "E102已发起过相同的出池流程，请勿重复发起。"),
                rowErrors(run(new BExitPoolSubmitOp(), "submit", BATCH, load(BATCH, 720L))));
        assertEquals("A", stored(BATCH, 620).getString("billstatus"));
        assertEquals("A", stored(BATCH, 720).getString("billstatus"));
    }

    @Test
    public void staleBillStatusIsRefusedOrFailsTheSubmit() throws Exception {
        // The stored bill is B while the copy sent in still says A, so the stored status decides:
        // unsubmit reports the message and both submits fail with it.
        storeBatch(batch(700, "B", row(1, "2", "", 101, 201, 301, PAST)));
        List<DynamicObject> stale = bills(batch(700, "A", row(1, "2", "", 101, 201, 301, PAST)));
        assertEquals(Collections.singletonList("单据状态已改变，请重新加载页面。"), texts(run(new BEntryPoolUnSubmitOp(), "unsubmit", BATCH, stale)));
        assertEquals("failed: 单据状态已改变，请重新加载页面。", run(new BEntryPoolSubmitOp(), "submit", BATCH, stale).state);
        assertEquals("failed: 单据状态已改变，请重新加载页面。", run(new BExitPoolSubmitOp(), "submit", BATCH, stale).state);
        // Row 1 still reads 2, so none of the three operations saved it.
        assertRowStatuses(700, "2");
    }

    @Test
    public void isOpCancelCancelsTheBatchOperations() throws Exception {
        // Row opinion "1" is agree, so the effect operations would have work to do if not
        // cancelled.
        storeBatch(batch(700, "B", row(1, "2", "1", 101, 201, 0, PAST)));
        for (HRDataBaseOp op : new HRDataBaseOp[]{new BEntryPoolSubmitOp(), new BEntryPoolSubmitEffectOp(),
                new BExitPoolSubmitOp(), new BExitPoolSubmitEffectOp(), new BTerminationOp()}) {
            // Picks each operation's key from its class: terminate for BTerminationOp,
            // submiteffect for classes whose name contains Effect, submit otherwise.
            String key = op instanceof BTerminationOp ? "terminate" : op.getClass().getSimpleName().contains("Effect") ? "submiteffect" : "submit";
            // The class name is the assert message, so a failure names the operation that was not
            // cancelled.
            assertEquals(op.getClass().getSimpleName(), "cancelled", run(op, key, BATCH, load(BATCH, 700L), "isopcancel=1").state);
        }
        assertEquals("B", stored(BATCH, 700).getString("billstatus"));
        assertRowStatuses(700, "2");
    }

    @Test
    public void entryPoolSubmitEffectSplitsRowsByOpinionAndDate() throws Exception {
        // Row 1 is agreed and due, so it ends in the pool (3) with a reserve talent; row 2 is
        // agreed with FUTURE, so it stays into the pool (2) with none; row 3 has opinion 0, so it
        // is terminated (7) with the idea text. approvenum 2 counts agreed rows, applynum 3 counts
        // all, and pool 201 goes from 1 to 2.
        storeBatch(batch(700, "A", row(1, "1", "1", 101, 201, 0, PAST), row(2, "1", "1", 101, 203, 0, FUTURE),
                row(3, "1", "0", 102, 203, 0, PAST)));
        assertEquals("succeeded", run(new BEntryPoolSubmitEffectOp(), "submiteffect", BATCH, load(BATCH, 700L)).state);
        DynamicObject bill = stored(BATCH, 700);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(3, bill.getInt("applynum"));
        assertEquals(2, bill.getInt("approvenum"));
        assertRowStatuses(700, "3", "2", "7");
        assertEquals("不同意并终止", rows(700).get(2).getString("eterminationidea"));
        assertEquals(USER, rows(700).get(2).getLong("esubmitter"));
        assertEquals(1, inPool(101, 201).size());
        assertEquals(0, inPool(101, 203).size());
        assertEquals(2, stored(POOL, 201).getInt("inpoolnum"));
    }

    @Test
    public void entryPoolAuditCompletedWritesRowsAndSkipsTerminatedOnes() throws Exception {
        // Row 1 is agreed and goes to 3; row 2 is already terminated and is left alone, with no
        // eauditor; row 3 has opinion 0 and ends at 7 with USER as terminater, so approvenum is 1.
        storeBatch(batch(700, "C", row(1, "2", "1", 101, 201, 0, PAST), row(2, "7", "1", 102, 203, 0, PAST),
                row(3, "2", "0", 102, 201, 0, PAST)));
        assertEquals("succeeded", run(new BEntryPoolAuditCompletedOp(), "auditcompleted", BATCH, load(BATCH, 700L)).state);
        assertEquals(USER, stored(BATCH, 700).getLong("auditor"));
        assertEquals(1, stored(BATCH, 700).getInt("approvenum"));
        assertRowStatuses(700, "3", "7", "7");
        assertEquals(0L, rows(700).get(1).getLong("eauditor"));
        assertEquals(USER, rows(700).get(2).getLong("eterminater"));
        assertEquals(1, inPool(101, 201).size());
        assertEquals(2, stored(POOL, 201).getInt("inpoolnum"));
    }

    @Test
    public void entryPoolUnSubmitKeepsTerminatedRows() throws Exception {
        // Unsubmit returns open rows from 2 to 1 and leaves terminated rows at 7.
        storeBatch(batch(700, "B", row(1, "2", "", 101, 201, 0, PAST), row(2, "7", "", 102, 203, 0, PAST)));
        assertEquals("succeeded", run(new BEntryPoolUnSubmitOp(), "unsubmit", BATCH, load(BATCH, 700L)).state);
        assertEquals("A", stored(BATCH, 700).getString("billstatus"));
        assertRowStatuses(700, "1", "7");
    }

    @Test
    public void exitPoolSubmitPutsRowsOutToPool() throws Exception {
        // Row 1 takes reserve talent 301 (employee 102, pool 201) from 4 to 5; row 2 stays 7 but,
        // as the last assert shows, still gets USER as esubmitter.
        storeBatch(batch(700, "A", row(1, "4", "", 102, 201, 301, PAST), row(2, "7", "", 101, 203, 0, PAST)));
        assertEquals("succeeded", run(new BExitPoolSubmitOp(), "submit", BATCH, load(BATCH, 700L)).state);
        assertEquals("B", stored(BATCH, 700).getString("billstatus"));
        assertRowStatuses(700, "5", "7");
        assertEquals(USER, rows(700).get(1).getLong("esubmitter"));
    }

    @Test
    public void exitPoolSubmitRowErrorsAreKeyedBySeq() throws Exception {
        // Stored application 601 is still taking employee 101 out of pool 201.
        store("", table(SINGLE, exit(601, "B", "5", 101, 201, 0, PAST, "")));
        // Expected per row: 103 is not in service; 101 is already exiting 201; reserve talent 302
        // in 202 is already out; rows 4 and 5 repeat each other, and only the later row is
        // reported; no head limit is checked for exits.
        OperationRunner result = run(new BExitPoolSubmitOp(), "submit", BATCH, bills(batch(0, "A",
                row(1, "4", "", 103, 201, 0, PAST), row(2, "4", "", 101, 201, 0, PAST), row(3, "4", "", 101, 202, 302, PAST),
                row(4, "4", "", 102, 201, 301, PAST), row(5, "4", "", 102, 201, 301, PAST))));
        Map<String, String> expected = new HashMap<>();
        expected.put("1", "该员工当前为非在职状态，无法提交。");
        expected.put("2", "E101已发起过相同的出池流程，请勿重复发起。");
        expected.put("3", "E101在P202是已出池状态，请勿重复发起。");
        expected.put("5", "第 4 5行的拟出储备池、拟出池员工完全一致，请勿重复填写。");
        assertEquals(expected, rowErrors(result));
    }

    @Test
    public void exitPoolSubmitEffectPutsDueAgreedRowsOut() throws Exception {
        // Row 1 is agreed and due, so it ends out of the pool (6), reserve talent 301 gets
        // inpoolstatus 0 and pool 201 drops from 1 to 0; row 2 has FUTURE and stays 5; row 3 has
        // opinion 0 and ends at 7.
        storeBatch(batch(700, "A", row(1, "4", "1", 102, 201, 301, PAST), row(2, "4", "1", 101, 203, 0, FUTURE),
                row(3, "4", "0", 101, 201, 0, PAST)));
        assertEquals("succeeded", run(new BExitPoolSubmitEffectOp(), "submiteffect", BATCH, load(BATCH, 700L)).state);
        assertEquals("C", stored(BATCH, 700).getString("billstatus"));
        assertEquals(2, stored(BATCH, 700).getInt("approvenum"));
        assertRowStatuses(700, "6", "5", "7");
        assertEquals("0", stored(RESERVE, 301).getString("inpoolstatus"));
        assertEquals(0, stored(POOL, 201).getInt("inpoolnum"));
    }

    @Test
    public void exitPoolAuditCompletedWritesRowsAndPutsOut() throws Exception {
        // An agreed row that is leaving the pool ends at 6 with USER as eauditor.
        storeBatch(batch(700, "C", row(1, "5", "1", 102, 201, 301, PAST)));
        assertEquals("succeeded", run(new BExitPoolAuditCompletedOp(), "auditcompleted", BATCH, load(BATCH, 700L)).state);
        assertRowStatuses(700, "6");
        assertEquals(USER, rows(700).get(0).getLong("eauditor"));
        assertEquals("0", stored(RESERVE, 301).getString("inpoolstatus"));
        assertEquals(0, stored(POOL, 201).getInt("inpoolnum"));
    }

    @Test
    public void exitPoolUnSubmitReturnsRowsToBeSubmitted() throws Exception {
        // Exiting rows go back from 5 to 4; terminated rows keep 7.
        storeBatch(batch(700, "B", row(1, "5", "", 102, 201, 301, PAST), row(2, "7", "", 101, 203, 0, PAST)));
        assertEquals("succeeded", run(new BExitPoolUnSubmitOp(), "unsubmit", BATCH, load(BATCH, 700L)).state);
        assertRowStatuses(700, "4", "7");
    }

    @Test
    public void terminationEndsBillAndRowsWithTheIdea() throws Exception {
        // The terminationidea option is written to the bill; every row ends at 7 with ebillstatus
        // F and USER as eterminater.
        storeBatch(batch(700, "B", row(1, "2", "", 101, 201, 0, PAST), row(2, "2", "", 102, 203, 0, PAST)));
        assertEquals("succeeded", run(new BTerminationOp(), "terminate", BATCH, load(BATCH, 700L), "terminationidea=stop").state);
        DynamicObject bill = stored(BATCH, 700);
        assertEquals("F", bill.getString("billstatus"));
        assertEquals("stop", bill.getString("terminationidea"));
        assertRowStatuses(700, "7", "7");
        assertEquals("F", rows(700).get(1).getString("ebillstatus"));
        assertEquals(USER, rows(700).get(1).getLong("eterminater"));
    }

    @Test
    public void auditTerminateEndsBillsNotYetTerminated() throws Exception {
        // Bill 700 (D) ends as E with the fixed idea and approvenum 0; bill 701 is already F and
        // keeps it, and gets an auditor but its row gets no eauditor.
        storeBatch(batch(700, "D", row(1, "2", "", 101, 201, 0, PAST), row(2, "2", "", 102, 203, 0, PAST)),
                batch(701, "F", row(1, "7", "", 101, 203, 0, PAST)));
        assertEquals("succeeded", run(new BAuditTerminateOp(), "auditterminate", BATCH, load(BATCH, 700L, 701L)).state);
        DynamicObject bill = stored(BATCH, 700);
        assertEquals("E", bill.getString("billstatus"));
        assertEquals("审批不同意并终止", bill.getString("terminationidea"));
        assertEquals(2, bill.getInt("applynum"));
        assertEquals(0, bill.getInt("approvenum"));
        assertRowStatuses(700, "7", "7");
        assertEquals(USER, rows(700).get(0).getLong("eauditor"));
        assertEquals("F", stored(BATCH, 701).getString("billstatus"));
        assertEquals(USER, stored(BATCH, 701).getLong("auditor"));
        assertEquals(0L, rows(701).get(0).getLong("eauditor"));
    }
}
