/*
 * Finalizes approved entry-pool bills in three steps. Before commit, each row that is not already
 * terminated gets a status of in-pool, apply-into-pool or terminated, chosen from its agree
 * opinion and into-pool date; those rows then receive copies of the header fields, the bill's
 * apply and approve counts are recounted, and all bills go to BEntryExitPoolApplicationService in
 * one call. endOperationTransaction reads the statuses just written and generates reserve talent
 * for in-pool rows only. After the transaction, the talent pool ids of every row are passed on for
 * the in-pool count update. Since later hooks read what earlier hooks wrote, their order matters.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.BEntryExitPoolApplicationService;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;

/**
 * <p>人才进出池管理-生效操作插件</p>
 */
public final class BEntryPoolAuditCompletedOp extends HRDataBaseOp implements BEntryExitPoolConstant {
    /**
     * Header fields copied onto rows: for a key k, the row field "e"+k receives the bill's k, so
     * "auditor" is written to "eauditor".
     */
    private static final List<String> FIELDS = Lists.newArrayList("billstatus", "modifytime",
        "modifier", "auditstatus", "auditdate", "auditor");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        Collections.addAll(fieldKeys, "submitter", "submittime", "org", "seq",
            "entryexitpoolopinion", "applynum", "approvenum", "entryentity",
            "businessstatus", "employee", "empposrel", "intopoolreason",
            "talentfile", "talentpool", "intopooltype", "intopooldate",
            "currmatchdegree", "targetcompetency", "supervisor",
            "eterminater", "eterminatedate", "eterminationidea");
        // Both the bill key and its "e" twin must be loaded, because the copy loop in
        // beginOperationTransaction reads the first and writes the second.
        for (String field : FIELDS) {
            fieldKeys.add(field);
            fieldKeys.add("e" + field);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        // currUserId and currDate are taken once, so every bill and row in one call gets the same
        // user and timestamp, and the date comparison below uses that same instant.
        Arrays.stream(dataEntities).forEach(bill -> {
            // 赋值审核人
            bill.set("auditor", currUserId);
            // 人才进出池列表
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");

            // Rows terminated before this operation are skipped entirely: they keep their status,
            // their terminator data and their old "e" fields.
            for (DynamicObject entity : entryEntity) {
                // 当前业务状态
                String businessStatus = entity.getString("businessstatus");
                // 如果当前业务状态不是已终止，同意则入池，日期未到转申请入池，否则转已终止
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    if (AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))) {
                        // 根据入池日期区分业务状态：人才库状态/申请入池
                        Date intoPoolDate = entity.getDate("intopooldate");
                        // An agreed row whose into-pool date is now or earlier goes in pool, and a
                        // later date leaves it waiting as apply-into-pool. For example, yesterday
                        // gives compareTo < 0 and IN_POOL, while tomorrow gives INTO_POOL. Agreed
                        // rows need the date set, since compareTo is called on it directly.
                        if (intoPoolDate.compareTo(currDate) <= 0) {
                            entity.set("businessstatus", EntryExitPoolStatusEnum.IN_POOL.getStatus());
                        } else {
                            entity.set("businessstatus", EntryExitPoolStatusEnum.INTO_POOL.getStatus());
                        }
                    } else {
                        // Any opinion other than agree, an empty one included, terminates the row
                        // and records the current user, the time and the localized "不同意并终止" idea.
                        entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
                        entity.set("eterminater", currUserId);
                        entity.set("eterminatedate", currDate);
                        entity.set("eterminationidea", ResManager.loadKDString("不同意并终止", "BEntryPoolAuditCompletedOp_0",
                            "tdc-talp-opplugin", new Object[0]));
                    }

                    // This copy runs after the auditor was set above, so each processed row
                    // receives the new auditor together with the other header values.
                    for (String field : FIELDS) {
                        entity.set("e" + field, bill.get(field));
                    }
                }

            }
            // 更新申请数
            bill.set("applynum", entryEntity.size());
            // 更新生效数
            List<DynamicObject> approveDys = entryEntity.stream()
                .filter(entity -> {
                    String businessStatus = entity.getString("businessstatus");
                    return EntryExitPoolStatusEnum.IN_POOL.getStatus().equals(businessStatus)
                        || EntryExitPoolStatusEnum.INTO_POOL.getStatus().equals(businessStatus);
                })
                .collect(Collectors.toList());
            // applynum counts every row, terminated ones included, while approvenum counts rows
            // that are now in pool or waiting to enter. For example, rows IN_POOL, INTO_POOL and
            // TERMINATED give applynum 3 and approvenum 2.
            bill.set("approvenum", approveDys.size());
        });
        // The service is called once, after every bill has been changed in memory, so it receives
        // the final statuses, counts and row copies together.
        BEntryExitPoolApplicationService batchService = new BEntryExitPoolApplicationService();
        batchService.updateEntryExitPoolBills(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(bill -> {
            TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
            // 人才进出池列表
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Only IN_POOL rows, whose into-pool date has been reached, produce reserve talent;
            // INTO_POOL rows with a future date are left out. A bill with no such row skips the
            // service call.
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
        // Pool ids come from every row of every bill, terminated ones included, and the list
        // repeats an id when several rows point to the same pool.
        List<Long> poolIds = Arrays.stream(entities)
            .flatMap(bill -> bill.getDynamicObjectCollection("entryentity").stream())
            .map(entityRow -> entityRow.getLong("talentpool.id"))
            .collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);
    }
}
