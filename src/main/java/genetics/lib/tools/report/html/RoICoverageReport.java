/*
 * Builds the HTML body of a region-of-interest coverage report: patient info, an overview table
 * and a details table. Each table comes from a new model given the same RoiStatisticsGatherer and
 * minimum level, then rendered through createTable from HTMLReport. The optional indexes array
 * reaches only the details table.
 */
package genetics.lib.tools.report.html;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.gui.tools.statistics.alignment.RoIStatisticsModel;
import genetics.apps.framework.gui.tools.statistics.alignment.RoiDetailStatisticsModel;
import genetics.apps.framework.gui.tools.statistics.alignment.RoiStatisticsGatherer;

public class RoICoverageReport extends HTMLReport {
	private static final String TITLE = "RoI Coverage report";
	
	private final RoiStatisticsGatherer gathererRoI;
	private final Patient patient;
	/**
	 * Forwarded to both table models through setMinLevel.
	 */
	private final int minLevel;
	private final int[] indexes;
	
	public RoICoverageReport(final RoiStatisticsGatherer gathererRoI, final int minLevel, final Patient patient, final String institute, final String projectName) {
		// Passes null indexes, so the details table gets no index selection.
		this(gathererRoI,null,minLevel,patient,institute,projectName);
	}

	public RoICoverageReport(final RoiStatisticsGatherer gathererRoI, final int[] indexes, final int minLevel, final Patient patient, final String institute, final String projectName) {
		super(TITLE, institute, projectName);
		this.gathererRoI = gathererRoI;
		this.patient = patient;
		this.minLevel = minLevel;
		this.indexes = indexes;
	}

	@Override
	protected String getContent() {
		StringBuilder html = new StringBuilder();
		html.append(createPatientInfo(patient));		
		
		RoIStatisticsModel model = new RoIStatisticsModel();
		model.setGatherer(gathererRoI);
		model.setMinLevel(minLevel);
		html.append(createSubtitle("Overview"));
		// The overview table always gets null where the details table gets the indexes.
		html.append(createTable(model, true, null));
		
		html.append(createSubtitle("Details"));
		RoiDetailStatisticsModel modelDetail = new RoiDetailStatisticsModel();
		modelDetail.setGatherer(gathererRoI);
		modelDetail.setMinLevel(minLevel);
		html.append(createTable(modelDetail, true, indexes));
		
		return html.toString();
	}
}
