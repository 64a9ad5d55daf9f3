/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import java.util.List;
import java.util.function.Supplier;

/**
 * The one list of service areas of the stand-in. A new area is one new line here.
 */
public final class Handlers
{
	private Handlers()
	{
	}

	public static final List<Supplier<ServiceHandler>> ALL = List.of(
		BaseTypes::new,
		FormServices::new,
		ObjectServices::new,
		RelationServices::new,
		StructureServices::new,
		FileServices::new,
		ClipboardServices::new,
		CheckInServices::new,
		ProfileServices::new,
		QueryServices::new,
		AccountServices::new,
		SettingsServices::new,
		HistoryServices::new,
		WorkflowServices::new,
		RuleServices::new,
		QueueServices::new,
		PushServices::new,
		StructureComparisonServices::new,
		AnalyticsServices::new,
		TimesheetServices::new,
		OrderReportServices::new,
		IssueServices::new,
		ResourcePlanServices::new,
		DataExportServices::new,
		ReportServices::new
	);
}
