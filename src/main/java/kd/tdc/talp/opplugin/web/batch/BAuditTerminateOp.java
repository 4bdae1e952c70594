/*
 * Runs the audit-with-termination step for batch pool entry/exit bills. onPreparePropertys loads
 * the header fields and their "e"-prefixed entry copies so the transaction can read and write
 * them. Inside the transaction every bill is stamped with the current auditor and date. Bills not
 * already in status "F", the value written by BTerminationOp, are then marked terminated and the
 * header values are copied onto each entry. All bills are then handed to
 * BEntryExitPoolApplicationService to be updated.
 */
package kd.tdc.talp.opplugin.web.batch;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.BEntryExitPoolApplicationService;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;

/**
 * 批量入/出池- 审核/终止
 */
public final class BAuditTerminateOp extends HRDataBaseOp implements BEntryExitPoolConstant {
	/**
	 * Each name here exists both on the header and, prefixed with "e", on every entry row. The
	 * transaction copies header values into those entry fields.
	 */
	private static final List<String> FIELDS = Lists.newArrayList(
			// 审核
			"auditor", "auditdate", // 单据状态等
			"billstatus", "auditstatus", "modifytime", "modifier",
			// 终止
			"terminater", "terminatedate", "terminationidea"
	);

	@SuppressWarnings("deprecation")
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs args) {
		final List<String> fieldKeys = args.getFieldKeys();
		Collections.addAll(fieldKeys,
				// 表体 // 业务状态
				"entryentity", "businessstatus",
				"applynum", "approvenum");
		// Adding both forms ensures the header source and the entry target of each copy are
		// loaded.
		for (String field : FIELDS) {
			fieldKeys.add(field);
			// 分录字段以 "e" 为前缀
			fieldKeys.add("e" + field);
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		// 通用校验器
		args.addValidator(new BEntryExitPoolCommonValidator());
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
		final DynamicObject[] dataEntities = args.getDataEntities();
		final long currUserId = RequestContext.get().getCurrUserId();
		final Date currDate = new Date();
		// Audit stamps are set on every bill, including those in "F" that skip the termination
		// branch.
		for (final DynamicObject dataEntity : dataEntities) {
			dataEntity.set("auditor", currUserId);
			dataEntity.set("auditdate", currDate);
			final String billStatus = dataEntity.getString("billstatus");
			final DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
			// Bills already in "F" keep their existing termination data and entries, and only
			// receive the audit stamps.
			if (!"F".equals(billStatus)) {
				dataEntity.set("terminater", currUserId);
				dataEntity.set("terminatedate", currDate);
				dataEntity.set("terminationidea", ResManager.loadKDString("审批不同意并终止", "BAuditTerminateOp_0", "tdc-talp-opplugin"));
				dataEntity.set("billstatus", "E");
				// applynum is set to the number of entry rows before they are all terminated, and
				// approvenum is reset to 0.
				dataEntity.set("applynum", entryEntity.size());
				for (DynamicObject entity : entryEntity) {
					entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
					// The header fields are set first so that the entries copy the new values. The
					// copy also brings auditor and auditdate down to the entries.
					for (String field : FIELDS) {
						entity.set("e" + field, dataEntity.get(field));
					}
				}
				dataEntity.set("approvenum", 0);
			}
		}
		final BEntryExitPoolApplicationService batchService = new BEntryExitPoolApplicationService();
		batchService.updateEntryExitPoolBills(dataEntities);
	}
}
