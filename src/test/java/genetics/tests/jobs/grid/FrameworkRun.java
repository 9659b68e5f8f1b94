/*
 * main reads its arguments by position, builds the controller's state step by step and prints
 * results on stdout for the calling process to read. The order matters: references are added
 * before the read set lists them, the options are computed once the reads are set, and the job
 * list is taken before alignRead starts jobs. Exit code 0 goes with the ALIGNMENT output and 1
 * with either FAILED line.
 */
package genetics.tests.jobs.grid;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.resources.network.GensearchNGSAccessPoint;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.lib.tools.CLITools;
import genetics.tests.jobs.framework.Framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs one alignment in the framework the way a user does it, in a JVM of its own started in a
 * folder that holds the framework's config (framwork_config.xml, written by the test): the
 * framework controller is built as FrameWork builds it, the FASTA is added as in the reference
 * manager (empty chromosome: one reference per sequence), a patient gets a raw-read entry with
 * the reads and all references, the optional grid node is added by IP as the Grid manager's "Add"
 * does, and the aligner runs through the controller call of the alignment dialog. Prints
 * "ALIGNMENT file" and one "REFERENCE chromosome sequences" line per reference, or "FAILED".
 * <p>
 * Arguments: ALIGNER_NAME DNA|RNA FASTA READS [PAIR] [-option value ...] [-node IP SERVICE PORT]
 */
public class FrameworkRun {

	public static void main(String[] args) throws Exception {
		FrameWorkController controller = new FrameWorkController(false, false);
		// args[2] is the FASTA.
		Framework.addReferences(controller, "Unknown", "test", args[2]);

		Patient patient = controller.getPatients().addPatient("Patient");
		PatientRawData raw = new PatientRawData("Reads");
		patient.addRead(raw);
		raw.setDataType(SequencingType.valueOf(args[1]));
		raw.setRawSourceFile(args[3]);
		// next points at the first optional argument; a fifth argument that doesn't start with "-"
		// is taken as the pair file, so a pair path starting with "-" would be read as an option.
		int next = 4;
		if (args.length > next && !args[next].startsWith("-"))
			raw.setRawSourceFilePair(args[next++]);
		// Every reference is attached, so the aligner sees the whole FASTA.
		for (int i = 0; i < controller.getReferences().getReferences(); i++)
			raw.addReference(controller.getReferences().getReference(i).getId());

		List<String> parameters = new ArrayList<>();
		for (int i = next; i < args.length; i++) {
			// -node consumes the next three arguments: IP, a ServiceType enum name (valueOf throws
			// on any other) and a port; too few arguments run past the array's end.
			if (args[i].equals("-node")) {
				List<GensearchNGSAccessPoint> accessPoints = new ArrayList<>();
				accessPoints.add(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.valueOf(args[i + 2]), Integer.parseInt(args[i + 3])));
				controller.getLightHouse().addRemoteManually(args[i + 1], RemoteGensearchNGS.Type.Manual, accessPoints);
				// Adding 3 here plus the loop's i++ skips all four -node tokens.
				i += 3;
			} else {
				// Other tokens are collected in order and later applied as option/value pairs.
				parameters.add(args[i]);
			}
		}

		int alignerId = -1;
		// Aligner names are matched by prefix; if several match, the last one wins.
		for (int i = 0; i < controller.getAligners(); i++)
			if (controller.getAligner(i).getName().startsWith(args[0]))
				alignerId = i;
		if (alignerId < 0) {
			System.out.println("FAILED aligner not available: " + args[0]);
			System.exit(1);
		}
		Aligner aligner = controller.getAligner(alignerId);
		// The reference lengths are summed in a long, so a large genome can't overflow an int.
		long length = 0;
		for (int i = 0; i < controller.getReferences().getReferences(); i++)
			length += controller.getReferences().getReference(i).getLength();
		List<ConfigOption> options = aligner.getOptions(controller.getConfig().useAdvancedOptions(), length, (int) raw.getReads(), raw.getAverageReadLength(), raw.getDataType(), controller.isUpdated());
		// A null list is treated as no options, so applyOptions still runs over the parameters.
		if (options == null)
			options = Collections.emptyList();
		CLITools.applyOptions(options, parameters.toArray(new String[0]));

		// The job list is taken before alignRead adds jobs to it; the loop below iterates over a
		// copy, so jobs added or removed while joining don't disturb the iteration.
		List<FrameWorkJob> jobs = Framework.jobs(controller);
		controller.alignRead(alignerId, options, raw, 0, null);
		for (FrameWorkJob job : new ArrayList<>(jobs))
			job.join();

		List<RawDataAlignment> results = raw.getRawDataAlignments();
		if (results.isEmpty()) {
			System.out.println("FAILED no alignment saved");
			System.exit(1);
		}
		// Only the first saved alignment is reported.
		RawDataAlignment result = results.get(0);
		System.out.println("ALIGNMENT " + result.getAlignmentFile());
		for (ReferenceAlignment alignment : result.getAlignments())
			System.out.println("REFERENCE " + alignment.getReferenceChromosomeName() + " " + alignment.getSequences());
		controller.closeFramework();
		// exit ends the JVM even if threads started by the controller are still running.
		System.exit(0);
	}
}
