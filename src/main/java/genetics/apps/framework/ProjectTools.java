/*
 * Command-line companion to the GUI that reads or edits a project file directly. main takes the
 * command name from args[0] and the project path from args[1]. It answers "--help" in the second
 * position with per-command text, checks that the project file exists, and then hands off to
 * showProjectInfo, changeCommand or analyseCommand. The two commands that write go through
 * openProjectToWrite, which turns away write-protected files and locked projects. Each command
 * builds its own PatientsXML from the project's patients location and reads its remaining options
 * from the whole argument array with CLITools.getOption.
 */
package genetics.apps.framework;

import genetics.apps.framework.data.external.coverage.CoverageCalculatorPlugin;
import genetics.apps.framework.data.external.importer.BAMImporter;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.Patients;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.gui.tools.importer.alignment.AlignmentImporter;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.CLITools;
import genetics.lib.tools.Config;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectTools {

    /**
     * Command names are matched exactly against args[0], and the same constants are printed in the
     * general help so the two stay in step.
     */
    private static final String INFO = "info";
    private static final String ADD_PATIENT = "addPatient";
    private static final String ADD_ALN = "addAlignment";
    private static final String ANALYSE = "analyse";

    private static void printHelp() {
        System.out.println("GensearchNGS project tools: 5.71");
        System.out.println("command project [options]");
        System.out.println("");
        System.out.println("Available commands:");
        System.out.println(INFO);
        System.out.println(ADD_PATIENT);
        System.out.println(ADD_ALN);
        System.out.println(ANALYSE);
        System.out.println("");
        System.out.println("Every command can be used with --help to get more details");
        System.out.println("example:");
        System.out.println(ADD_PATIENT + " --help");
    }

    private static void printAnalysisHelp() {
        System.out.println("GensearchNGS project tools: 5.71");
        System.out.println("The command analyse allows you to perform some basic data analysis on a project");
        System.out.println("");
        System.out.println("Parameters:");
        System.out.println("--coverage\t: Calculate the coverage of all alignments of Patient specified with --patientID");
        System.out.println("--patientID\t: Patient ID of the patient to analyse");
    }

    private static void printInfoHelp() {
        System.out.println("GensearchNGS project tools: 5.71");
        System.out.println("The command info displays some summary information about a project");
        System.out.println("");
        System.out.println("Parameters:");
        System.out.println("--patients\t: List all patients");
        System.out.println("--raw\t: List raw data for patients");
    }

    private static void printAddPatientHelp() {
        System.out.println("GensearchNGS project tools: 5.71");
        System.out.println("The command addPatient adds a new patient to the project");
        System.out.println("");
        System.out.println("Parameters:");
        System.out.println("--id\t: ID of the patient");
        System.out.println("--name\t: Descriptive name of patient (Optional)");
        System.out.println("--firstName\t: first name of the patient (Optional)");
        System.out.println("--lastName\t: last name of the patient (Optional)");
        // The gender list is built from the enum values, with ", " after every value except the
        // last, so three values print as "A, B, C" before the closing text.
        System.out.print("--gender\t: gender ( ");
        for (int i = 0; i < Patient.Gender.values().length; i++) {
            System.out.print(Patient.Gender.values()[i]);
            if (i != Patient.Gender.values().length - 1) {
                System.out.print(", ");
            }
        }
        System.out.println(")of the patient (Optional)");
        System.out.println("--phenotype\t: phenotype of the patient (Optional)");
    }

    private static void printAddAlignmentHelp() {
        System.out.println("GensearchNGS project tools: 5.71");
        System.out.println("The command addAlignment adds an aligmment to an existing patient");
        System.out.println("");
        System.out.println("Parameters:");
        System.out.println("--id\t: ID of the patient");
        System.out.println("--aln\t: Path to the alignment file to add");
        System.out.println("--var\t: Path to the variant file to add (Optional)");
    }

    public static void main(String[] args) {
        Config.DEBUG = false;
        // With fewer than two arguments there is no project path. A lone "--help" prints the
        // general help without the error line, while something like "info" alone prints the error
        // and then the help.
        if (args.length < 2) {
            boolean printHelp = CLITools.getOption(args, "--help", "false", ConfigOption.Type.BOOLEAN).equals("true");
            if (!printHelp) {
                System.out.println("Error: No parameters specified");
            }
            printHelp();
            return;
        }
        String command = args[0];
        String projectFile = args[1];
        // "--help" is tested in the project-path position before the file existence check, so
        // "addPatient --help" works without any project. An unknown command here falls back to the
        // general help.
        if (projectFile.equals("--help")) {
            if (command.equals(INFO)) {
                printInfoHelp();
            } else if (command.equals(ADD_PATIENT)) {
                printAddPatientHelp();
            } else if (command.equals(ADD_ALN)) {
                printAddAlignmentHelp();
            } else if (command.equals(ANALYSE)) {
                printAnalysisHelp();
            } else {
                System.out.println("Command " + command + " not recognized");
                printHelp();
            }
            return;
        }
        // Only existence is checked here. The commands that write check writability and the
        // project lock later, through openProjectToWrite.
        File file = new File(projectFile);
        if (!file.exists()) {
            System.out.println("Error: " + projectFile + " does not exist");
            printHelp();
            return;
        }

        if (command.equals(INFO)) {
            showProjectInfo(projectFile, args);
        } else if (command.equals(ADD_PATIENT) || command.equals(ADD_ALN)) {
            changeCommand(command, projectFile, args);
        } else if (command.equals(ANALYSE)) {
            analyseCommand(projectFile, args);
        } else {
            System.out.println("Command " + command + " not recognized");
            printHelp();
        }
    }

    /**
     * Runs the analysis options on one patient. The project is opened for writing, and the project
     * is closed on the missing-patient path and after the coverage loop.
     */
    private static void analyseCommand(String projectFile, String[] args) {
        XMLProject project = openProjectToWrite(projectFile);
        if (project == null) {
            return;
        }
        Patients patients = new PatientsXML(false);
        // The reference manager is built first because this command passes it to loadConfig,
        // whereas the other commands pass null.
        ReferenceManagerXML references = new ReferenceManagerXML(project.getReferenceLocation());
        // As when the framework loads a project: coverage files go to the patient's data folder.
        patients.setDatafolder(project.getDataFolder());
        patients.loadConfig(project.getPatientsLocation(), references);

        // If the patient lookup finds no match, including when --patientID is missing, the error
        // path closes the project before returning.
        String patientID = CLITools.getOption(args, "--patientID", "", ConfigOption.Type.STRING);
        Patient patient = patients.getPatientById(patientID);
        if (patient == null) {
            System.err.println("Error: No patient with id " + patientID + " found");
            project.closeProject();
            return;
        }

        // Without --coverage nothing is computed, and the project is simply opened and closed
        // again.
        boolean coverage = CLITools.getOption(args, "--coverage", "false", ConfigOption.Type.BOOLEAN).equals("true");
        if (coverage) {
            System.out.println("Calculate coverage for all alignments of patient " + patient.getPatientId());
            for (PatientRawData raw : patient.getReads()) {
                for (RawDataAlignment alignment : raw.getRawDataAlignments()) {
                    System.out.println("");
                    System.out.println("Calculate coverage alignment " + alignment.getName());
                    // A new plugin is created for each alignment of each raw data set, with an
                    // empty list as its second argument. run is called directly inside the loop,
                    // so alignments are handled one after another.
                    CoverageCalculatorPlugin coveragePlugin = new CoverageCalculatorPlugin(alignment.getAlignments(), new ArrayList<>());
                    coveragePlugin.addJobProgressListener(new ProgressListener<FrameWorkPlugin>() {

                        // Holds the last tens bucket printed. It belongs to this listener, so it
                        // starts again at 0 for every alignment.
                        int lastStep = 0;

                        @Override
                        public void progressChanged(FrameWorkPlugin source, int progress) {
                            // Integer division turns progress into tens buckets, and a bucket is
                            // printed only when it rises. For example, 37 gives 3 and prints
                            // "..30", 39 prints nothing, and 40 prints "..40". Values under 10
                            // give 0 and never print, because lastStep starts at 0.
                            progress = progress / 10;
                            if (lastStep < progress) {
                                System.out.print(".." + progress * 10);
                                lastStep = progress;
                            }
                        }

                        @Override
                        public void jobFinished(FrameWorkPlugin source) {
                        }

                        @Override
                        public void jobFailed(FrameWorkPlugin source, String error) {
                            // A failure is only reported, and the loop carries on with the next
                            // alignment.
                            System.err.println("Error during coverage calculation: " + error);
                        }
                    });
                    coveragePlugin.run();
                }
            }
            System.out.println("");
            System.out.println("");
            System.out.println("Finished coverage calculations");
        }

        project.closeProject();
    }

    /**
     * Returns null when the process cannot write the file or the project reports itself read-only,
     * meaning it is locked. It opens with a second argument of false; showProjectInfo passes true
     * and skips both checks.
     */
    private static XMLProject openProjectToWrite(String projectFile) {
        File file = new File(projectFile);
        if (!file.canWrite()) {
            System.out.println("Error: " + projectFile + " is write protected");
            return null;
        }

        XMLProject project = new XMLProject(projectFile, false);
        if (project.isReadOnly()) {
            System.err.println("Error: The project is currently locked");
            return null;
        }
        return project;
    }

    private static void changeCommand(String command, String projectFile, String[] args) {
        XMLProject project = openProjectToWrite(projectFile);
        if (project == null) {
            return;
        }
        // Any exception from the add operations is printed and swallowed, so closeProject below
        // still runs.
        try {
            if (command.equals(ADD_PATIENT)) {
                addPatient(project, args);
            } else if (command.equals(ADD_ALN)) {
                addAlignment(project, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        project.closeProject();
    }

    /**
     * Checks run in this order: patient id, --aln present, alignment file exists, optional --var
     * file exists, patient found, references matched. The first check that fails prints an error
     * and returns before anything is imported, and changeCommand then closes the project.
     */
    private static void addAlignment(XMLProject project, String[] args) {
        String id = CLITools.getOption(args, "--id", "", ConfigOption.Type.STRING);
        if (id.isEmpty()) {
            System.err.println("Error: Cannot add an alignment without a patient id (--id)");
            return;
        }

        String alignment = CLITools.getOption(args, "--aln", "", ConfigOption.Type.STRING);
        if (alignment.isEmpty()) {
            System.err.println("Error: No valid alignment file was specified(--aln)");
            return;
        }
        File alignmentFile = new File(alignment);
        if (!alignmentFile.exists()) {
            System.err.println("Error: File " + alignment + " does not exist");
            return;
        }

        String variants = CLITools.getOption(args, "--var", "", ConfigOption.Type.STRING);
        if (!variants.isEmpty()) {
            File variantsFile = new File(variants);
            if (!variantsFile.exists()) {
                System.err.println("Error: File " + variants + " does not exist");
                return;
            }
        }

        Patients patients = new PatientsXML(false);
        // The data folder is set before loadConfig, as analyseCommand does, so the importer can
        // place files under the project's data folder.
        patients.setDatafolder(project.getDataFolder());
        patients.loadConfig(project.getPatientsLocation(), null);
        Patient patient = patients.getPatientById(id);
        if (patient == null) {
            System.err.println("Error: No patient with id " + id + " found");
            return;
        }

        String name = alignmentFile.getName();

        ReferenceManagerXML referenceManager = new ReferenceManagerXML(project.getReferenceLocation());
        // The pairs read from the alignment file are matched by AlignmentImporter.selectReferences
        // against the project's references. Only the ids that match are handed to the importer,
        // and when none match nothing is imported.
        List<Pair<String, Integer>> usedReferences = BamTools.getSequenceInfos(alignmentFile);
        int[] refIds = Utils.toArray(AlignmentImporter.selectReferences(referenceManager, usedReferences));
        if (refIds.length == 0) {
            System.err.println("Error: No matching references where found in project");
            return;
        }

        // The sequencing type is fixed to DNA, and the alignment takes the file name as its
        // display name. The success message is printed once runJob returns.
        BAMImporter importer = new BAMImporter(patient, SequencingType.DNA, name, refIds, alignment, variants, null, referenceManager);
        importer.runJob();
        System.out.println("Alignment added to " + id);
    }

    /**
     * Rejects an empty id and any id that already exists. The display name falls back from --name,
     * to first and last name joined by a space, to the id. For example, only --firstName Jo gives
     * "Jo " with the space kept, because trim is used only for the emptiness check.
     */
    private static void addPatient(XMLProject project, String[] args) {
        String id = CLITools.getOption(args, "--id", "", ConfigOption.Type.STRING);
        if (id.isEmpty()) {
            System.err.println("Cannot add a patient without an id (--id)");
            return;
        }
        String name = CLITools.getOption(args, "--name", "", ConfigOption.Type.STRING);
        String firstName = CLITools.getOption(args, "--firstName", "", ConfigOption.Type.STRING);
        String lastName = CLITools.getOption(args, "--lastName", "", ConfigOption.Type.STRING);
        String gender = CLITools.getOption(args, "--gender", "", ConfigOption.Type.STRING);
        String phenotype = CLITools.getOption(args, "--phenotype", "", ConfigOption.Type.STRING);

        Patients patients = new PatientsXML(false);
        patients.loadConfig(project.getPatientsLocation(), null);
        if (patients.getPatientById(id) != null) {
            System.err.println("Patient with id " + id + " already exists");
            return;
        }
        if (name.isEmpty()) {
            name = firstName + " " + lastName;
        }
        if (name.trim().isEmpty()) {
            name = id;
        }

        // addPatient creates the record from the display name, and the remaining fields are then
        // set on it. Gender is set only when --gender was given and is parsed with
        // Patient.Gender.fromString. The other optional fields are set as given.
        Patient patient = patients.addPatient(name);
        patient.setFirstName(firstName);
        patient.setLastName(lastName);
        patient.setPatientId(id);
        patient.setPhenotype(phenotype);
        if (!gender.isEmpty()) {
            patient.setGender(Patient.Gender.fromString(gender));
        }
    }

    private static void showProjectInfo(String projectFile, String[] args) {
        // Opened with the second argument true, and with PatientsXML(true), without the write and
        // lock checks used by the editing commands.
        XMLProject project = new XMLProject(projectFile, true);
        Patients patients = new PatientsXML(true);
        patients.loadConfig(project.getPatientsLocation(), null);
        System.out.println("Project name: " + project.getName());
        System.out.println("Patients : " + patients.getPatients().size());
        ReferenceManagerXML references = new ReferenceManagerXML(project.getReferenceLocation());
        System.out.println("References : " + references.getReferences());

        boolean printPatients = CLITools.getOption(args, "--patients", "false", ConfigOption.Type.BOOLEAN).equals("true");
        boolean printRawData = CLITools.getOption(args, "--raw", "false", ConfigOption.Type.BOOLEAN).equals("true");
        // The flags nest: --alignments also prints raw data and patient lines, and --raw also
        // prints patient lines. With none of the three flags set, only the summary above is
        // printed.
        boolean printAlignments = CLITools.getOption(args, "--alignments", "false", ConfigOption.Type.BOOLEAN).equals("true");

        if (printPatients || printRawData || printAlignments) {
            System.out.println("");
            System.out.println("Patient list:");
            for (Patient patient : patients.getPatients()) {
                System.out.println("Name: " + patient.getName() + " ID: " + patient.getPatientId());
                if (printRawData || printAlignments) {
                    for (PatientRawData raw : patient.getReads()) {
                        // Output is a small tree: "|--" before raw data lines under a patient, and
                        // an indented "|--" before alignment lines, which show how many alignments
                        // each entry holds.
                        System.out.println("|--Name: " + raw.getName() + " ReadCount: " + raw.getReads());
                        if (printAlignments) {
                            for (RawDataAlignment alignment : raw.getRawDataAlignments()) {
                                System.out.println("   |--Name: " + alignment.getName() + " References: " + alignment.getAlignments().size());
                            }
                        }

                    }
                }

            }
        }
        project.closeProject();
    }

}
