/*
 * Submits an entry-pool bill and makes it effective in one operation, which an option flag can
 * cancel before it starts. Before commit, the submitter, submit time and bill status "C" are
 * stamped. Each row not yet terminated gets an in-pool, apply-into-pool or terminated status from
 * its agree opinion and into-pool date, header fields are copied onto every row, and the apply and
 * approve counts are recounted. endOperationTransaction generates reserve talent for rows just put
 * in pool, and after the transaction the talent pool ids of all rows are passed on for the in-pool
 * count update.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.entrypool.BEntryPoolSubmitOpValidator;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;

/**
 * <p>人才进出池管理-提交生效操作插件</p>
 */
public final class BEntryPoolSubmitEffectOp extends HRDataBaseOp implements BEntryExitPoolConstant {
    /**
     * Header keys copied to their "e" twins on every row. "submitter", "submittime" and
     * "billstatus" are included so rows receive the values stamped in beginOperationTransaction.
     */
    private static final List<String> FIELDS = Lists.newArrayList("billno", "billstatus",
        "creator", "createtime", "modifytime", "modifier", "submitter",
        "submittime", "org", "auditstatus");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "seq", "applynum", "approvenum", "entryentity",
            "businessstatus", "entryexitpoolopinion",
            "employee", "empposrel", "intopoolreason",
            "talentfile", "talentpool", "intopooltype", "intopooldate",
            "currmatchdegree", "targetcompetency", "supervisor",
            "eterminater", "eterminatedate", "eterminationidea");
        // Each key is loaded in both forms, because the copy loop reads the bill key and writes
        // the row's "e" key.
        for (String field : FIELDS) {
            fieldKeys.add(field);
            fieldKeys.add("e" + field);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryPoolSubmitOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        OperateOption option = this.getOption();
        // With no "isopcancel" variable the value is null, and only the exact string "1" cancels
        // the operation, so the later hooks do not run for it.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // 操作选项标记为取消时取消本次操作
        if (HRStringUtils.equals(isOpCancel, "1")) {
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        // One user id and one timestamp serve every bill and row, for both the stamps and the
        // into-pool date comparison.
        Arrays.stream(dataEntities).forEach(bill -> {
            // 赋值提交人及提交日期
            bill.set("submitter", currUserId);
            // The stamps are set before the row loop, so the copy passes the new submitter, time
            // and "C" status to each row.
            bill.set("submittime", currDate);
            // 赋值单据状态
            bill.set("billstatus", "C");
            // 人才进出池列表
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");

            for (DynamicObject entity : entryEntity) {
                // 当前业务状态
                String businessStatus = entity.getString("businessstatus");
                // 如果当前业务状态不是已终止，同意则入池，日期未到转申请入池，否则转已终止
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    if (AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))) {
                        // 根据入池日期区分业务状态：人才库状态/申请入池
                        Date intoPoolDate = entity.getDate("intopooldate");
                        // An into-pool date of now or earlier gives IN_POOL, and a later one gives
                        // INTO_POOL; yesterday compares below zero and goes in pool at once.
                        // Agreed rows need this date set.
                        if (intoPoolDate.compareTo(currDate) <= 0) {
                            entity.set("businessstatus", EntryExitPoolStatusEnum.IN_POOL.getStatus());
                        } else {
                            entity.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
                        }
                    } else {
                        // A missing or non-agree opinion terminates the row and records the
                        // current user, time and localized idea.
                        entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                        entity.set("eterminater", currUserId);
                        entity.set("eterminatedate", currDate);
                        entity.set("eterminationidea", ResManager.loadKDString("不同意并终止", "BEntryPoolSubmitEffectOp_0",
                            "tdc-talp-opplugin", new Object[0]));
                    }
                }

                // Unlike the status change, this copy runs for every row, terminated ones
                // included, so all rows carry the submitted header.
                for (String field : FIELDS) {
                    entity.set("e" + field, bill.get(field));
                }
            }
            // 更新申请数
            bill.set("applynum", entryEntity.size());
            // 更新生效数
            List<DynamicObject> approveDys = entryEntity.stream().filter(entity -> {
                String businessStatus = entity.getString("businessstatus");
                return (EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(businessStatus)
                    || EntryExitPoolStatusEnum.INTO_POOL.getStatus().equals(businessStatus));
            }).collect(Collectors.toList());
            // approvenum counts IN_POOL and INTO_POOL rows only. For example, four rows with one
            // terminated, two in pool and one waiting give applynum 4 and approvenum 3.
            bill.set("approvenum", approveDys.size());
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(bill -> {
            TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
            // 人才进出池列表
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Reserve talent is generated only for rows that went IN_POOL above. INTO_POOL rows
            // with a future date are skipped, and a bill with none makes no service call.
            List<DynamicObject> beGenerateDys = entryEntity.stream().filter(
                entity -> EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(entity.getString("businessstatus"))
            ).collect(Collectors.toList());
            // 生成储备人才
            if (HRCollUtil.isNotEmpty(beGenerateDys)) {
                talentPoolApplicationService.batchGenerateReserveTalentColl(bill, beGenerateDys);
            }
        });

    }

    /**
     * 在事务外执行
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Ids are taken from all rows of all bills, terminated ones included, and repeat when rows
        // share a pool.
        List<Long> poolIds = Arrays.stream(entities)
            .flatMap(bill -> bill.getDynamicObjectCollection("entryentity").stream())
            .map(entityRow -> entityRow.getLong("talentpool.id"))
            .collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);
    }

}
