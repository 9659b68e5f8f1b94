/*
 * Collects records of one variant as seen in different projects, patients and alignments, in the
 * order they were added. The getters summarise that list: a patient's frequency, the highest
 * population frequency, the shared type, or the first record. The first record also serves as the
 * reference that isSameVariant compares against.
 */
package genetics.lib.algos.variants;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.util.ArrayList;
import java.util.List;

public class MergedComparedVariant {
	/**
	 * Pairs one stored variant with the project, patient and alignment it was found in.
	 */
	private static class VariantBean {
		private final VariantStored variant;
		private final String project;
		private final String patient;
		private final String alignment;
		
		public VariantBean(VariantStored variant, String project,
				String patient, String alignment) {
			this.variant = variant;
			this.project = project;
			this.patient = patient;
			this.alignment = alignment;
		}
	}
	
	private final List<VariantBean> variants = new ArrayList<VariantBean>();
	
	public void addVariant(VariantStored variant, String project, String patient, String alignment) {
		VariantBean bean = new VariantBean(variant, project, patient, alignment);
		variants.add(bean);
	}
	
	public double getFrequency(String patientId) {
		for(VariantBean bean : variants) {
			// Returns the first matching record's frequency, so a patient added twice reports only
			// their earliest entry.
			if(bean.patient.equals(patientId)) {
				return bean.variant.getFrequency();
			}
		}
		// -1 means no record for this patient.
		return -1f;
	}
	
	// Returns the highest population frequency. If none has a higher value, then -1 is returned.
	public double getMAF() {
		double maf = -1f;
		for(VariantBean bean : variants) {
			if( bean.variant.getPopulationFrequency() > maf ) {
				maf = bean.variant.getPopulationFrequency(); 
			}
		}
		return maf;
	}
	
	public VariantGensearch.MarkedType getType() {
		VariantGensearch.MarkedType type = VariantGensearch.MarkedType.Undefined;
		for(VariantBean bean : variants) {
			VariantStored stored = bean.variant;
			// The first type seen is kept; any later record with a different type makes the result
			// null and stops the scan, while an empty list returns Undefined.
			if( type == VariantGensearch.MarkedType.Undefined) {
				type = stored.getType();
			} else if( type != stored.getType() ) {
				type = null;
				break;
			}
		}
		return type;
	}
	
	// Returns the first added variant, or null if there is none.
	public VariantStored getVariant() {
		if( variants.size() == 0) {
			return null;
		}
		
		return variants.get(0).variant;
	}
	
	public boolean isSameVariant(VariantStored variant) {
		if( variants.size() == 0) {
			// An empty group has no reference to differ from, so any variant is accepted.
			return true;
		}
		
		VariantStored reference = variants.get(0).variant;
		
		return reference.equals(variant);
	}
}
