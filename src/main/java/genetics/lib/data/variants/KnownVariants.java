/*
 * Defines a store of known variants grouped by project, patient and alignment, alongside generic
 * variants held without a patient. Callers look up patients and alignments, add, move, match and
 * remove variants, and use save and reload against the underlying file named by getFile. canModify
 * reports whether changes may be made. KnownVariantsExporter reads the store only through
 * getPatients, getPatient, getVariants and getGenericVariants.
 */
package genetics.lib.data.variants;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Triplet;

import java.util.List;
import java.util.Map;

/**
 * Interface for manipulating with several concrete implementations of known variants file format.
 *
 */
public interface KnownVariants {

	/**
	 * Get patient that is identified by DalliaID
	 */
	public PatientStored getPatient(String project, String dalliaPatientID);

	public AlignmentStored getAlignment(String project, String patient, String alignementID);

	public void checkVariant(VariantGensearch variant, int offset, Chromosome chromosome);

	/**
	 * Adds all variants to underlying file.
	 */
	public boolean addVariants(String patientDir, String patientID, Map<AlignmentStored, List<VariantStored>> variantsPerAlignment);

	public boolean addVariants(List<VariantStored> list);

	/**
	 * Updates alignment where variant is saved
	 */
	public boolean moveVariant(VariantStored variant, AlignmentStored oldAlignment, AlignmentStored alignment);

	public void removeVariants(String analysisName, String patientID, String[] alignmentIDs, VariantStored[] variants);

	public void removeVariants(List<VariantStored> v);

	public List<VariantStored> getVariants(String project, String patient);

	/**
	 * Get variants corresponding with specified alignmentID
	 */
	public List<VariantStored> getVariants(String project, String patient, String alignmentID);

	public VariantStored getMatchingVariant(String project, String patient, String alignment, VariantGensearch variant);

	public VariantStored getMatchingGenericVariant(VariantGensearch variant);

	/**
	 * KnownVariantsExporter passes each pair's first value as the project and its second as the
	 * patient ID to getPatient and getVariants.
	 */
	public List<Pair<String, String>> getPatients();

	public List<String> getAlignments(String project, String patient);
	
	/**
	 * These are exported after all patient variants, with empty project and patient columns.
	 */
	public List<VariantStored> getGenericVariants();

	public List<Triplet<String,String,String>> getAlignmentsChrom(String chrom, String version,String species);

	public String getFile();

	public void reload();

	public void save();

   public boolean canModify();
}
