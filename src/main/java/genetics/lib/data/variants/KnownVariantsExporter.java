/*
 * Writes every variant in a KnownVariants store to a tab-separated file: a header row, then one
 * row per variant. export resolves a readable project name and patient name for each stored
 * patient, writes that patient's variants through saveVariant, and ends with the generic variants.
 * Two local caches ensure each project and each patients file is loaded once per export.
 */
package genetics.lib.data.variants;

import genetics.apps.framework.data.external.variant.KnownVariantsDetector;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;
import genetics.lib.tools.enums.ValidationState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class KnownVariantsExporter {

	public static void export(KnownVariants variants, File output) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(output));
		writer.write("Valid\tVersion\tChromosome\tGene\tHGVS\tHGVS Coding\tHGVS Protein\tPhenotype\tType" +
			             "\tClassification\tDate\tReporter\tProject\tPatient\n");

		// Keyed by project ID, so each XMLProject is built once however many patients it has.
		Map<String,XMLProject> projectCache = new HashMap<String, XMLProject>();
		// Keyed by patients-file location, so projects sharing one file load it once.
		Map<String,PatientsXML> patientsCache = new HashMap<String, PatientsXML>();

		for (Pair<String,String> patient : variants.getPatients()) {
			PatientStored patientStored = variants.getPatient(patient.a,patient.b);
			String project = patientStored.getProject();
			if(!projectCache.containsKey(project))
				projectCache.put(project,new XMLProject(project,true));

			// Both names stay empty when the patient is not found, and that patient's rows are
			// still written.
			String projectName = "";
			String patientName = "";

			XMLProject tempProject = projectCache.get(project);
			if(tempProject!=null){
				projectName = tempProject.getBestName();

				if(!patientsCache.containsKey(tempProject.getPatientsLocation())){
					PatientsXML tempPatients = new PatientsXML(true);
					tempPatients.loadConfig(tempProject.getPatientsLocation(),null);
					patientsCache.put(tempProject.getPatientsLocation(),tempPatients);
				}

				PatientsXML tempPatients = patientsCache.get(tempProject.getPatientsLocation());
				if(tempPatients!=null){
					Patient patientInternal = tempPatients.getPatientByInternalId(patientStored.getId());
					if(patientInternal!=null){
						patientName = KnownVariantsDetector.getPatientName(patientInternal);
					}
				}
			}

			for (VariantStored variant : variants.getVariants(patient.a, patient.b)) {
				saveVariant(writer, variant,projectName,patientName);
			}
		}

		for(VariantStored stored : variants.getGenericVariants()){
			saveVariant(writer,stored,"","");
		}

		writer.close();
	}

	/**
	 * Writes one row in header order; a missing value leaves an empty cell so the columns stay
	 * aligned.
	 */
	private static void saveVariant(BufferedWriter writer, VariantStored variant, String project, String patient) throws IOException {
		// Neutral yields an empty cell; other states are written by name.
		if (variant.getValidationState() == ValidationState.Neutral) {
		} else {
			writer.write(variant.getValidationState().getName());
		}
		writer.write("\t");
		// The Version column is always empty.
		writer.write("");
		writer.write("\t");
		writer.write(variant.getChromosomeName());
		writer.write("\t");
		writer.write(variant.getGene());
		writer.write("\t");
		writer.write(variant.getGenomicHGVS());
		writer.write("\t");
		writer.write(variant.getCodingHGVS());
		writer.write("\t");
		writer.write(variant.getProteinHGVS());
		writer.write("\t");
		writer.write(variant.getPhenotype());
		writer.write("\t");
		// The worst consequence fills the column headed Type, and the marked type's name fills the
		// one headed Classification.
		if (variant.getWorstConsequence() == null) {
		} else {
			writer.write(variant.getWorstConsequence().toString());
		}
		writer.write("\t");
		writer.write(variant.getType().name);
		writer.write("\t");

		// saveTime stays -1 until set, so only positive times are formatted; any other value gives
		// an empty Date cell.
		String dateString = "";
		if(variant.getSaveTime()>0){
			dateString = Utils.getMilisecondDate(variant.getSaveTime());
		}

		writer.write(dateString);
		writer.write("\t");

		// Joins reporters with a pipe and no trailing separator, e.g. x and y give x|y.
		String reporters = "";
		for(int i=0;i<variant.getReportersName().size();i++){
			String reporter = variant.getReportersName().get(i);
			reporters+=reporter;
			if(i!=variant.getReportersName().size()-1){
				reporters+="|";
			}
		}
		writer.write(reporters);
		writer.write("\t");

		writer.write(project);
		writer.write("\t");
		writer.write(patient);

		writer.write("\t");
		writer.write("\n");

	}

}
