/*
 * Builds and runs separate JVM processes for the grid tests, then checks what those processes
 * leave behind. java assembles the command: the test class path made absolute, JDK_OPTIONS,
 * user.home set to the working folder, STAND_INS first on PATH, and all output sent to one log
 * file. run, startDaemon and stop drive the process, and output reads its log back. frameworkAlign
 * chains writeFrameworkConfig, java and run, then parses the lines the program printed. alignments
 * and assertAtTruePlaces then read the BAM it reported, using htsjdk.
 */
package genetics.tests.jobs.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import genetics.tests.jobs.TestData;
import genetics.tests.jobs.framework.Framework;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

/**
 * Starts the project's programs the way a user starts them, each in a JVM of its own with its
 * working folder in a test folder, and keeps everything on this machine's loopback: the grid's
 * discovery scan goes to 127.0.0.1 (genetics.lighthouse.broadcast), RMI names this host 127.0.0.1
 * and the framework reaches the web through a proxy on 127.0.0.1.
 */
public final class Programs {

	/**
	 * Every child JVM gets these ahead of the caller's options. The module exports open internal
	 * JDK packages to the class path, and the two properties keep discovery and RMI on 127.0.0.1.
	 */
	private static final String[] JDK_OPTIONS = { "--add-exports=java.base/sun.nio.ch=ALL-UNNAMED", "--add-exports=java.base/jdk.internal.ref=ALL-UNNAMED",
			"--add-exports=java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED", "--add-exports=java.desktop/com.sun.media.sound=ALL-UNNAMED",
			"--add-exports=java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED", "-Dgenetics.lighthouse.broadcast=127.0.0.1",
			"-Djava.rmi.server.hostname=127.0.0.1" };

	/**
	 * Absolute, because the children run with other working folders, and a relative PATH entry
	 * would resolve against those.
	 */
	static final File STAND_INS = new File("stubs/aligners").getAbsoluteFile();

	private Programs() {
	}

	/**
	 * A java command for the main class, run in dir (also its user.home), output to dir/NAME.log.
	 */
	public static ProcessBuilder java(File dir, List<String> jvmOptions, String mainClass, String... args) {
		// The programs run in other folders, so relative class path entries are made absolute.
		StringBuilder classPath = new StringBuilder();
		// The surefire property is read first, and java.class.path only when it is unset. Each
		// entry becomes absolute, e.g. target/classes becomes its full path, joined with
		// File.pathSeparator and no leading separator.
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			classPath.append(classPath.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
		List<String> command = new ArrayList<>();
		// The child runs on the same JDK as the tests, taken from java.home.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(Arrays.asList(JDK_OPTIONS));
		command.addAll(jvmOptions);
		// The order matters: JVM options must come before -cp and the main class, and everything
		// after the main class reaches main as its arguments. name relies on this layout.
		command.addAll(Arrays.asList("-Duser.home=" + dir.getAbsolutePath(), "-cp", classPath.toString(), mainClass));
		command.addAll(Arrays.asList(args));
		// ProcessBuilder.start throws IOException when the working folder does not exist, so the
		// folder is made first.
		dir.mkdirs();
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// STAND_INS comes before the inherited PATH, so a program found there wins over an
		// installed one of the same name.
		builder.environment().put("PATH", STAND_INS + File.pathSeparator + System.getenv("PATH"));
		// The log is named after the simple class name, e.g. genetics.tests.jobs.grid.FrameworkRun
		// gives FrameworkRun.log. With redirectErrorStream both streams land in it, and output
		// reads this file back.
		builder.redirectOutput(new File(dir, mainClass.substring(mainClass.lastIndexOf('.') + 1) + ".log"));
		return builder;
	}

	/**
	 * Runs a program to its end and returns its output.
	 */
	static String run(ProcessBuilder builder) throws Exception {
		// The process writes to its log file rather than a pipe, so waiting on it without reading
		// cannot stall it.
		Process process = builder.start();
		// After 120 seconds the process is stopped before the failure is raised, so it does not
		// outlive the test. The message carries the log so far.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			stop(process);
			fail("Timed out: " + name(builder) + "\n" + output(builder));
		}
		return output(builder);
	}

	private static String name(ProcessBuilder builder) {
		List<String> command = builder.command();
		// Drops the java binary, options and class path: "java ... -cp CP genetics.x.Main a b"
		// gives "genetics.x.Main a b". Without -cp the whole command is used.
		return command.contains("-cp") ? String.join(" ", command.subList(command.indexOf("-cp") + 2, command.size())) : String.join(" ", command);
	}

	public static String output(ProcessBuilder builder) throws IOException {
		// Works for builders made by java, whose output goes to a file; redirectOutput().file() is
		// null for other redirects.
		return Framework.read(builder.redirectOutput().file());
	}

	/**
	 * Starts a daemon and waits until it accepts connections on the port.
	 */
	static Process startDaemon(ProcessBuilder builder, int port) throws Exception {
		Process process = builder.start();
		// Polls with a fresh socket every 100 ms for up to 30 seconds. A connection that opens
		// proves the port is listening, and the socket is closed at once.
		long end = System.currentTimeMillis() + 30000;
		// A process that has already exited ends the wait early instead of being polled for the
		// full 30 seconds.
		while (System.currentTimeMillis() < end && process.isAlive()) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// Reached on timeout or early exit. The process is stopped so a half-started daemon does
		// not keep holding the port.
		stop(process);
		fail(name(builder) + " did not start on port " + port + "\n" + output(builder));
		return null;
	}

	/**
	 * Accepts null, so callers can call stop in a finally block whatever startDaemon left.
	 */
	static void stop(Process process) throws InterruptedException {
		if (process != null) {
			// A normal destroy gets 10 seconds to end the process. Only then is it killed
			// forcibly, and the call waits until it is gone.
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
	}

	static String onPath(String program) {
		// PATH folders are searched in order and the first executable file wins. If none is found,
		// the test fails naming the program.
		for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
			File file = new File(folder, program);
			if (file.canExecute())
				return file.getAbsolutePath();
		}
		fail(program + " is not installed");
		return null;
	}

	/**
	 * The framework's config as the configuration dialog saves it: threads, grid, the aligner
	 * paths and the internet proxy on loopback.
	 */
	static void writeFrameworkConfig(File dir, boolean grid) throws IOException {
		// The two aligners looked up with onPath must be installed on this machine's PATH; the
		// other two aligner paths point into STAND_INS. The cache folder sits inside dir.
		Framework.writeConfig(dir, "<threads>2</threads><useDynamicGrid>" + grid + "</useDynamicGrid><cache>" + new File(dir, "cache").getAbsolutePath() + "</cache>",
				"<bowtie2>" + onPath("bowtie2") + "</bowtie2><bwa>" + onPath("bwa") + "</bwa><tophat2>" + new File(STAND_INS, "tophat2") + "</tophat2><stampy>"
						+ new File(STAND_INS, "stampy.py") + "</stampy>");
	}

	/**
	 * Aligns in the framework (FrameworkRun) and returns the BAM it saved, after checking that the
	 * framework counted reads on each of TestData's two contigs.
	 */
	static File frameworkAlign(File dir, boolean grid, String... args) throws Exception {
		writeFrameworkConfig(dir, grid);
		// FrameworkRun gets no extra JVM options, and args reach its main unchanged.
		ProcessBuilder builder = java(dir, new ArrayList<>(), FrameworkRun.class.getName(), args);
		String output = run(builder);
		File bam = null;
		Set<String> counted = new TreeSet<>();
		// Each line is trimmed and split on single spaces. "ALIGNMENT path" gives the BAM, and a
		// later such line replaces an earlier one. "REFERENCE name count" records the name when
		// count is above 0. All other lines are ignored.
		for (String line : output.split("\n")) {
			String[] parts = line.trim().split(" ");
			if (parts[0].equals("ALIGNMENT"))
				bam = new File(parts[1]);
			if (parts[0].equals("REFERENCE") && Integer.parseInt(parts[2]) > 0)
				counted.add(parts[1]);
		}
		assertTrue("No alignment:\n" + output, bam != null && bam.exists());
		// Both sides are sorted sets, so the contigs must match exactly, whatever order they were
		// printed in.
		assertEquals(output, new TreeSet<>(Arrays.asList(TestData.CONTIGS)), counted);
		return bam;
	}

	/**
	 * The alignments of a BAM as "read chromosome position cigar" lines.
	 */
	static Set<String> alignments(File bam) throws IOException {
		// The TreeSet sorts the lines and keeps one copy of identical lines, so the size counts
		// distinct combinations of read, place and CIGAR.
		Set<String> alignments = new TreeSet<>();
		try (SamReader reader = SamReaderFactory.makeDefault().open(bam)) {
			// Unmapped records are left out. getAlignmentStart is 1-based, so it can be compared
			// with the position in the read name.
			for (SAMRecord record : reader)
				if (!record.getReadUnmappedFlag())
					alignments.add(record.getReadName() + " " + record.getReferenceName() + " " + record.getAlignmentStart() + " " + record.getCigarString());
		}
		return alignments;
	}

	/**
	 * Checks that nearly all reads of TestData's single FASTQ (named CONTIG_POSITION_...) lie at
	 * their true places.
	 */
	static void assertAtTruePlaces(File bam, int reads) throws IOException {
		int right = 0;
		for (String alignment : alignments(bam)) {
			String[] parts = alignment.split(" ");
			// The read name carries its origin, e.g. for chrX_501_..., truth[0] is the contig and
			// truth[1] the 1-based start. Both are compared as text with the alignment's contig
			// and start.
			String[] truth = parts[0].split("_");
			if (truth[0].equals(parts[1]) && truth[1].equals(parts[2]))
				right++;
		}
		// At least 98% must be right: for 1261 reads that is 1235.78, so 1236 alignments.
		assertTrue(right + " of " + reads + " reads at their places in " + bam, right >= reads * 0.98);
	}
}
