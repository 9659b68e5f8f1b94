/*
 * Static helpers for a sequencing program: lenient number parsing with fallbacks, Phred quality
 * conversions through a precomputed table, DNA base complements and reversals, path and time
 * formatting, environment queries, and file logging with background reports to a remote server.
 * The logging methods share the static fields logFile, oldLogFile, baseFolder, logInited and
 * bugFile. startLogging must run before log or logException write anything to the file. setBugFile
 * must be given a non-empty name before exceptions are also submitted remotely.
 */
package genetics.lib.tools;

import genetics.lib.data.bamtools.BamTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import popjava.PopJava;

public class Utils {
  /**
   * The cap is 52,428,800 bytes; once the log reaches it, log and logException append nothing
   * more, so later messages are dropped rather than rotated.
   */
  private static final long MAX_LOGSIZE = 50 * 1024 * 1024;
  /**
   * The index is a Phred quality and the value is the probability that the call is correct: entry
   * 20 holds 1 - 10^-2 = 0.99 and entry 30 holds 0.999.
   */
  private static final double[] PHRED_LOOKUP = new double[256];

  static {
    for(int i = 0; i < PHRED_LOOKUP.length; i++) {
      PHRED_LOOKUP[i] = 1 - Math.pow(10, -((double) i / 10));
    }
    //avoid 1 prob
    PHRED_LOOKUP[255] = 0;
  }

  private static final String LOG_NAME = "log.txt";
  private static final String LOG_BACKUP_NAME = "log.txt.old";


  /**
   * These start as bare names relative to the working directory; startLogging may prefix them with
   * a folder under the user's home, which it also stores in baseFolder.
   */
  private static String logFile = LOG_NAME;
  private static String oldLogFile = LOG_BACKUP_NAME;
  private static String baseFolder = "";
  /**
   * This is set only at the end of startLogging; until then log and logException write nothing to
   * the file.
   */
  private static volatile boolean logInited = false;
  /**
   * Integer codes for the four bases plus insertion and deletion events, numbered 0 to 5.
   */
  public static final int BASE_A = 0;
  public static final int BASE_C = 1;
  public static final int BASE_T = 2;
  public static final int BASE_G = 3;
  public static final int BASE_INSERT = 4;
  public static final int BASE_DELETE = 5;

  /**
   * This name is appended to the remote base URL for exception reports; while it is empty,
   * logException submits nothing remotely.
   */
  private static String bugFile = "";

  /**
   * Parses in base 10; an empty string or any parse failure, such as "12a" or a value beyond int
   * range, yields optionReturn instead of throwing. The other parse methods follow the same rule,
   * and a null str throws at the length check.
   */
  public static int parseInt(String str, int optionReturn) {
    if (str.length() == 0) {
      return optionReturn;
    }
    try {
      return Integer.parseInt(str, 10);
    } catch(Exception e) {
      return optionReturn;
    }
  }

  public static long parseLong(String str, long optionReturn) {
    if (str.length() == 0) {
      return optionReturn;
    }
    try {
      return Long.parseLong(str);
    } catch(Exception e) {
      return optionReturn;
    }
  }

  public static short parseShort(String str, short optionReturn) {
    if (str.length() == 0) {
      return optionReturn;
    }
    try {
      return Short.parseShort(str, 10);
    } catch(Exception e) {
      return optionReturn;
    }
  }

  /**
   * Uses change of base: log(8, 2) = ln 8 / ln 2 = 3.
   */
  public static double log(double x, double base) {
    return Math.log(x) / Math.log(base);
  }

  public static double parseDouble(String str, double optionReturn) {
    if (str.length() == 0) {
      return optionReturn;
    }
    try {
      return Double.parseDouble(str);
    } catch(Exception e) {
      return optionReturn;
    }
  }

  /**
   * Truncates toward zero rather than rounding: 3.14159 with 2 digits gives 314 / 100 = 3.14, and
   * -1.239 gives -1.23.
   */
  public static double normalizeDouble(double value, int numberOfDigits) {
    int mult = (int) Math.pow(10, numberOfDigits);
    int temp = (int) (value * mult);
    return (double) temp / mult;
  }

  public static void setBugFile(String bugFile) {
    Utils.bugFile = bugFile;
  }

  /**
   * Probes the working directory by creating the log file and checking write access; on an
   * exception or without access, both log paths move under a folder in the user's home. The
   * previous log then takes the backup name, replacing any older backup, and a fresh log starts.
   */
  public static void startLogging() {
    boolean useHome = true;
    try {
      new File(logFile).createNewFile();
      useHome = !new File(".").canWrite();
    } catch(Exception e) {
      useHome = true;
    }
    if (useHome) {
      baseFolder = getUserHome() + File.separatorChar + "GensearchNGS" + File.separatorChar;
      new File(baseFolder).mkdirs();
      logFile = baseFolder + logFile;
      oldLogFile = baseFolder + oldLogFile;
    }
    // Removing the old backup first frees its name for the rename below.
    new File(oldLogFile).delete();
    if (FileTools.exists(logFile)) {
      FileTools.renameFile(logFile, oldLogFile);
    }
    // Removes any file still at logFile so the session starts empty.
    new File(logFile).delete();
    // This message is only printed, because logInited is still false here and log writes nothing
    // yet.
    Utils.info("Start logging " + new File(logFile).getAbsolutePath());
    logInited = true;
  }

  /**
   * Works only in debug mode: it prints to standard output and also appends to the log when
   * Config.log is set; otherwise it does nothing.
   */
  public static void info(String info) {
    if (Config.DEBUG) {
      System.out.println(info);
      if (Config.log) {
        log(info);
      }
    }
  }

  /**
   * Unlike info, this always prints, whatever Config.DEBUG says.
   */
  public static void warning(String info) {
    System.out.println(info);
    if (Config.log) {
      log(info);
    }
  }

  /**
   * Opens, appends one line and closes the file on every call, so no handle stays open between
   * messages.
   */
  public static void log(String message) {
    // max 50MiB file size
    if (logInited && new File(logFile).length() < MAX_LOGSIZE) {
      try {
        BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true));
        out.write(message + "\n");
        out.close();
      } catch(IOException e) {
        //oh noes, error, exception while error...check this!
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns at once and does the network work on a new thread, so callers never wait on the stats
   * server. A who value starting with "sampleuser" sends nothing.
   */
  public static void sendUserStats(final String file, final String who) {
    if (who.startsWith("sampleuser")) {
      return;
    }
    Runnable remoteLogger = new Runnable() {
      public void run() {
        // who is Base64-encoded from its default-charset bytes, then URL-encoded below because
        // Base64 output can contain '+', '/' and '='.
        String whoEncoded = DatatypeConverter.printBase64Binary(who.getBytes());
        try {
          String url = Config.getPhenosystemsURL();
          url += file;
          url += "?version=" + URLEncoder.encode("5.71", "UTF-8");
          url += "&arch=" + URLEncoder.encode(getArchitecture(), "UTF-8");
          url += "&java=" + URLEncoder.encode(getJavaVersion(), "UTF-8");
          if (!who.isEmpty()) {
            url += "&who=" + URLEncoder.encode(whoEncoded, "UTF-8");
          }
          url += "&os=" + URLEncoder.encode(getOS(), "UTF-8");
          // Reports maximum heap in MiB: 4294967296 bytes gives 4096.
          url += "&ram=" + URLEncoder.encode("" + Runtime.getRuntime().maxMemory() / 1024 / 1024, "UTF-8");
          Cache.pingUrl(url);
        } catch(Exception e) {
          // Any failure, including the ping itself, ends only in a warning.
          warning("Could not contact stat server");
        }
      }
    };
    new Thread(remoteLogger).start();
  }

  /**
   * Runs three independent steps: it appends the message and stack trace to the log file when
   * logging is on and the file is under the cap, submits a summary on a background thread when
   * bugFile is set, and always prints the trace to standard error.
   */
  public static void logException(final Throwable e) {
    if (Config.log && logInited && new File(logFile).length() < MAX_LOGSIZE) {
      log("Exception " + e.getClass().getName() + " " + e.getMessage());
      try {
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
        e.printStackTrace(out);
        out.close();
      } catch(IOException e2) {
        //oh noes, error, exception while error...check this!
        e.printStackTrace();
      }
    }
    if (!bugFile.isEmpty()) {
      Runnable exceptionSubmitter = new Runnable() {
        public void run() {
          try {
            String url = Config.getPhenosystemsURL();
            url += bugFile;
            url += "?head=" + URLEncoder.encode(e.getClass().getName() + " " + e.getMessage() + " -- " + "5.71", "UTF-8");
            // Sends at most the top ten frames, one named parameter each; a trace with three
            // frames sends only first, second and third.
            if (e.getStackTrace().length > 0) {
              url += "&first=" + URLEncoder.encode(getStackLine(e.getStackTrace()[0]), "UTF-8");
            }
            if (e.getStackTrace().length > 1) {
              url += "&second=" + URLEncoder.encode(getStackLine(e.getStackTrace()[1]), "UTF-8");
            }
            if (e.getStackTrace().length > 2) {
              url += "&third=" + URLEncoder.encode(getStackLine(e.getStackTrace()[2]), "UTF-8");
            }
            if (e.getStackTrace().length > 3) {
              url += "&fourth=" + URLEncoder.encode(getStackLine(e.getStackTrace()[3]), "UTF-8");
            }
            if (e.getStackTrace().length > 4) {
              url += "&fifth=" + URLEncoder.encode(getStackLine(e.getStackTrace()[4]), "UTF-8");
            }
            if (e.getStackTrace().length > 5) {
              url += "&six=" + URLEncoder.encode(getStackLine(e.getStackTrace()[5]), "UTF-8");
            }
            if (e.getStackTrace().length > 6) {
              url += "&seven=" + URLEncoder.encode(getStackLine(e.getStackTrace()[6]), "UTF-8");
            }
            if (e.getStackTrace().length > 7) {
              url += "&eight=" + URLEncoder.encode(getStackLine(e.getStackTrace()[7]), "UTF-8");
            }
            if (e.getStackTrace().length > 8) {
              url += "&nine=" + URLEncoder.encode(getStackLine(e.getStackTrace()[8]), "UTF-8");
            }
            if (e.getStackTrace().length > 9) {
              url += "&ten=" + URLEncoder.encode(getStackLine(e.getStackTrace()[9]), "UTF-8");
            }
            Cache.pingUrl(url);
          } catch(Exception e2) {
            // ignore, we can not log the exceptions using an online service
          }
        }
      };
      new Thread(exceptionSubmitter).start();
    }
    e.printStackTrace();
  }

  /**
   * Formats a frame as class:method followed by the line number, which is negative when the line
   * is unknown.
   */
  private static String getStackLine(StackTraceElement element) {
    return element.getClassName() + ":" + element.getMethodName() + " " + element.getLineNumber();
  }

  /**
   * Treats both intervals as closed: (1,5) and (5,9) overlap because endA >= startB. The three
   * tests cover B's start inside A, B's end inside A, and A containing B.
   */
  public static boolean isOverlapping(int startA, int endA, int startB, int endB) {
    if (startA <= startB && endA >= startB) {
      return true;
    }
    if (startA <= endB && endA >= endB) {
      return true;
    }
    if (startB <= startA && endB >= endA) {
      return true;
    }
    return false;
  }

  private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MMM.yyyy");
  private static final DecimalFormat DF = new DecimalFormat("###.##");

  /**
   * Takes a fraction, not a percent: 0.5 gives "50%" and 0.1234 gives "12.34%", because DF keeps
   * at most two decimals and drops trailing zeros.
   */
  public static String probabilityString(double percentage) {
    if (Double.isNaN(percentage)) {
      return "?%";
    }
    percentage = percentage * 100;
    return DF.format(percentage) + "%";
  }

  /**
   * A table lookup matching slowPhredProbability for whole qualities; any quality of 255 or more
   * reads entry 255, which is 0. A negative quality falls outside the array and throws.
   */
  public static double phredProbability(int quality) {
    if (quality >= PHRED_LOOKUP.length) {
      quality = PHRED_LOOKUP.length - 1;
    }
    return PHRED_LOOKUP[quality];
  }

  /**
   * should be the same as phred probability but slower
   */
  public static double slowPhredProbability(double quality) {
    return 1 - Math.pow(10, -quality / 10);
  }

  /**
   * Inverts the Phred mapping: 0.99 gives round(-10 * log10(0.01)) = 20. Probabilities of 1 or
   * more return 60, since log(0) would be infinite.
   */
  public static int phredQuality(double percentage) {
    if (percentage >= 1.) {
      return 60;
    }
    return (int) Math.round(-10. * (Math.log(1 - percentage) / Math.log(10.)));
  }


  /**
   * Uses Watson-Crick pairing for upper-case A, C, G and T only; lower case, N and any other
   * character come back unchanged.
   */
  public static char complement(char base) {
    if (base == 'A') {
      return 'T';
    } else if (base == 'T') {
      return 'A';
    } else if (base == 'G') {
      return 'C';
    } else if (base == 'C') {
      return 'G';
    }
    return base;
  }

  /**
   * Swaps A with G and C with T; every other character comes back unchanged.
   */
  public static char transition(char base) {
    if (base == 'A') {
      return 'G';
    } else if (base == 'T') {
      return 'C';
    } else if (base == 'G') {
      return 'A';
    } else if (base == 'C') {
      return 'T';
    }
    return base;
  }

  /**
   * Follows the same rules as the char version, comparing byte values with ASCII codes.
   */
  public static byte complement(byte base) {
    if (base == 'A') {
      return 'T';
    } else if (base == 'T') {
      return 'A';
    } else if (base == 'G') {
      return 'C';
    } else if (base == 'C') {
      return 'G';
    }
    return base;
  }

  /**
   * returns complement without checks
   */
  public static char complementFast(char base) {
    if (base == 'N') {//complement n is n so we do not need the check here
      return base;
    }
    // Bit 1 separates C and G (set) from A and T (clear). For A (0x41), temp ends as 0x15 and
    // 0x41^0x15 = 0x54, 'T'. For C (0x43), temp becomes 1|16 = 0x11, then 0x15^0x11 = 0x04, and
    // 0x43^0x04 = 0x47, 'G'. XOR undoes itself, so T and G map back to A and C, while other inputs
    // give unrelated characters.
    int temp = base & 2;
    temp = (temp >> 1) | (temp << 3);
    temp = 0x15 ^ temp;
    return (char) (base ^ temp);
  }

  /**
   * Complements each base in place order without reversing; reverseComplement gives the opposite
   * strand.
   */
  public static String complement(String sequence) {
    StringBuffer buf = new StringBuffer(sequence.length());
    for(int i = 0; i < sequence.length(); i++) {
      char base = sequence.charAt(i);
      buf.append(complement(base));
    }
    return buf.toString();
  }

  public static String transition(String sequence) {
    StringBuffer buf = new StringBuffer(sequence.length());
    for(int i = 0; i < sequence.length(); i++) {
      char base = sequence.charAt(i);
      buf.append(transition(base));
    }
    return buf.toString();
  }

  /**
   * Reads from the end while writing from the front: "AACG" becomes "CGTT".
   */
  public static String reverseComplement(String sequence) {
    char[] temp = new char[sequence.length()];
    int index = 0;
    for(int i = temp.length - 1; i >= 0; i--) {
      temp[index++] = complement(sequence.charAt(i));
    }
    return new String(temp);
  }

  /**
   * Builds a new array and leaves the input untouched; the byte overload below does the same.
   */
  public static char[] reverseComplement(char[] sequence) {
    char[] newSequence = new char[sequence.length];
    for(int i = sequence.length - 1; i >= 0; i--) {
      char base = sequence[i];
      newSequence[sequence.length - i - 1] = complement(base);
    }
    return newSequence;
  }

  public static byte[] reverseComplement(byte[] sequence) {
    byte[] newSequence = new byte[sequence.length];
    for(int i = sequence.length - 1; i >= 0; i--) {
      byte base = sequence[i];
      newSequence[sequence.length - i - 1] = complement(base);
    }
    return newSequence;
  }

  /**
   * Only reverses the order; no base is complemented.
   */
  public static byte[] reverse(byte[] sequence) {
    byte[] temp = new byte[sequence.length];
    for(int i = 0; i < temp.length; i++) {
      temp[i] = sequence[temp.length - 1 - i];
    }
    return temp;
  }

  public static String reverse(String sequence) {
    StringBuilder temp = new StringBuilder();
    for(int i = 0; i < sequence.length(); i++) {
      temp.append(sequence.charAt(sequence.length() - 1 - i));
    }
    return temp.toString();
  }

  /**
   * Strips baseFolder from paths under it: "/data/x.bam" with "/data/" gives "x.bam". replace
   * removes every occurrence, not only the prefix. A null file gives null.
   */
  public static String toRelativeLocation(String baseFolder, String file) {
    if (file == null) {
      return null;
    }
    if (file.startsWith(baseFolder)) {
      return file.replace(baseFolder, "");
    }
    return file;
  }

  /**
   * Rewrites both slash and backslash to the platform separator, so stored paths resolve on either
   * system.
   */
  public static String replaceSeparators(String base) {
    char[] array = base.toCharArray();
    for(int i = 0; i < array.length; i++) {
      if (array[i] == '\\' || array[i] == '/') {
        array[i] = File.separatorChar;
      }
    }
    return new String(array);
  }

  /**
   * Checks cases in order: a path already under baseFolder or empty, a drive-letter path, an
   * existing path starting with '/', and finally a name resolved against baseFolder.
   */
  public static String toAbsolute(String baseFolder, String file) {
    if (file.startsWith(baseFolder) || file.isEmpty()) {
      return file;
    }
    if (file.length() > 3 && file.charAt(1) == ':') {
      return new File(file).getAbsolutePath();
    }
    if (file.startsWith("/") && FileTools.exists(file)) {
      return new File(file).getAbsolutePath();
    }
    // Tries baseFolder + file as given, then again with separators normalized; if neither exists,
    // the possibly normalized relative name is returned.
    if (!FileTools.exists(baseFolder + file)) {
      file = replaceSeparators(file);
      if (!FileTools.exists(baseFolder + file)) {
        return file;
      }
    }
    return new File(baseFolder + file).getAbsolutePath();
  }

  /**
   * Matches case-insensitively after dropping "chr", so "Chr7" and "7" match; names that both pass
   * BamTools.isMT also match.
   */
  public static boolean isSameChromosome(String a, String b) {
    if (a.equals(b)) {
      return true;
    }
    a = a.toLowerCase().replace("chr", "");
    b = b.toLowerCase().replace("chr", "");
    if (a.equals(b)) {
      return true;
    }
    if (BamTools.isMT(a) && BamTools.isMT(b)) {
      return true;
    }
    return false;
  }

  /**
   * An empty array returns Integer.MAX_VALUE.
   */
  public static int min(int[] array) {
    int min = Integer.MAX_VALUE;
    for(int cons : array) {
      if (min > cons) {
        min = cons;
      }
    }
    return min;
  }

  public static String getLogFile() {
    return logFile;
  }

  public static String fillString(char character, int length) {
    char[] fill = new char[length];
    Arrays.fill(fill, character);
    return new String(fill);
  }

  /**
   * Keeps only the low 8 bits of each char, so the result is exact for ASCII text; null gives
   * null.
   */
  public static byte[] stringToBytesASCII(String str) {
    if (str == null) {
      return null;
    }
    byte[] b = new byte[str.length()];
    for(int i = 0; i < b.length; i++) {
      b[i] = (byte) str.charAt(i);
    }
    return b;
  }

  /**
   * Clearing bit 0x20 turns 'a' (0x61) into 'A' (0x41) and leaves upper-case letters as they are;
   * every character is masked, not only letters.
   */
  public static byte[] stringToBytesASCIIUpperCase(String str) {
    byte[] b = new byte[str.length()];
    for(int i = 0; i < b.length; i++) {
      b[i] = (byte) (str.charAt(i) & 0xDF);
    }
    return b;
  }

  /**
   * Produces 3500 ms with allowShort as "3.5s" (locale decimal separator), 65000 ms as "65s" and
   * 125000 ms as "2m5s". Seconds are truncated, not rounded.
   */
  public static String createTimeString(long miliseconds, boolean allowShort) {
    String time;
    if (allowShort && miliseconds < 10000) {
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(2);
      time = nf.format(miliseconds / 1000.) + "s";
    } else if (miliseconds < 120000) {
      time = (miliseconds / 1000) + "s";
    } else if (miliseconds < 90 * 60 * 1000) {
      int s = (int) (miliseconds / 1000);
      int m = s / 60;
      s = s - m * 60;
      time = m + "m";
      if (s != 0) {
        time += s + "s";
      }
    } else {
      // 5400000 ms gives s = 5400, h = 1, then 1800 remaining seconds and m = 30, so "1h 30m".
      int s = (int) (miliseconds / 1000);
      int m = s / 60;
      int h = m / 60;
      s = s - h * 60 * 60;
      m = s / 60;
      time = h + "h ";
      if (m != 0) {
        time += m + "m";
      }
    }
    return time;
  }

  private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MMM.yyyy");

  /**
   * Formats in the default time zone and locale as a two-digit day, abbreviated month name and
   * four-digit year separated by dots.
   */
  public static String timestampToDate(long timestamp) {
    Date resultdate = new Date(timestamp);
    return SDF.format(resultdate);
  }

  /**
   * Scans back over the trailing digits and adds value to them: "file009" plus 1 gives "file010",
   * and a name without trailing digits comes back unchanged. Digits beyond int range make parseInt
   * throw.
   */
  public static String increaseNameNumber(String name, int value) {
    int i = name.length() - 1;
    boolean inNumber = true;
    int lastDigit = name.length();
    int numberSize = 0;
    while(i >= 0 && inNumber) {
      if (!Character.isDigit(name.charAt(i))) {
        inNumber = false;
      } else {
        lastDigit = i;
        numberSize++;
      }
      i--;
    }
    i = lastDigit;
    if (i < name.length()) {
      // The %0Nd format keeps the original width with zero padding; "99" plus 1 simply grows to
      // "100".
      return name.substring(0, i) + String.format("%0" + numberSize + "d", Integer.parseInt(name.substring(i)) + value);
    }
    return name;
  }

  public static String getBaseFolder() {
    return baseFolder;
  }

  public static boolean is64Bit() {
    return getArchitecture().contains("64");
  }

  /**
   * Returns false only for a 32-bit JVM running on a 64-bit Windows system.
   */
  public static boolean isCorrectJRE() {
    if (is64Bit()) {// we dont care in 64 bit
      return true;
    }
    // Windows sets this variable for 32-bit processes on a 64-bit OS.
    String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
    if (wow64Arch != null && wow64Arch.endsWith("64")) {
      return false;
    }
    return true;
  }

  public static String getJavaVersion() {
    String javaVersion = System.getProperty("java.version");
    if (javaVersion == null || javaVersion.isEmpty()) {
      javaVersion = "UNKNOWN_VERSION";
    }
    return javaVersion;
  }

  public static String getArchitecture() {
    String arch = System.getProperty("os.arch");
    if (arch == null || arch.isEmpty()) {
      arch = "UNKNOWN_ARCH";
    }
    return arch;
  }

  public static String getOS() {
    String os = System.getProperty("os.name");
    if (os == null || os.isEmpty()) {
      os = "UNKNOWN_OS";
    }
    return os;
  }

  /**
   * Versions starting with "1." count when they contain "1.7" or "1.8". Others, such as "11.0.2",
   * count when their leading number is 9 or more.
   */
  public static boolean isJava7OrMore() {
    String version = getJavaVersion();
    if (version.startsWith("1.")) {
      return version.contains("1.7") || version.contains("1.8");
    }
    // The regex keeps the leading digits; a string without them stays whole, fails parseInt and
    // counts as 0.
    return parseInt(version.replaceFirst("^(\\d+).*$", "$1"), 0) >= 9;
  }

  public static boolean isWindows() {
    String os = getOS().toLowerCase();
    return os.contains("windows");
  }

  /**
   * Tries the environment variable first, then the resolved host name; if both fail, the result
   * can be null or empty.
   */
  public static String getMachineName() {
    String name = "";
    try {
      name = System.getenv("COMPUTERNAME");
    } catch(Exception e) {
    }
    if (name == null || name.isEmpty()) {
      try {
        name = InetAddress.getLocalHost().getHostName();
      } catch(UnknownHostException ex) {
      }
    }
    return name;
  }

  /**
   * Prints text and a caret under index position, assuming one column per character.
   */
  public static void printMarkedString(String text, int position) {
    System.out.println(text);
    for(int x = 0; x < position; x++) {
      System.out.print(" ");
    }
    System.out.println("^");
  }

  /**
   * Returns the first address on an up interface that is neither loopback (127.*) nor IPv6
   * (contains ':'); otherwise it returns 127.0.0.1.
   */
  public static String getLocalIp() {
    String ip = "127.0.0.1";
    Enumeration<NetworkInterface> netInterfaces;
    try {
      netInterfaces = NetworkInterface.getNetworkInterfaces();
    } catch(SocketException e) {
      return ip;
    }
    while(netInterfaces.hasMoreElements()) {
      NetworkInterface ni = netInterfaces.nextElement();
      Enumeration<InetAddress> addresses;
      try {
        if (!ni.isUp()) {
          continue;
        }
        addresses = ni.getInetAddresses();
        while(addresses.hasMoreElements()) {
          InetAddress addr = addresses.nextElement();
          if (!addr.getHostAddress().startsWith("127.") && !addr.getHostAddress().contains(":")) {
            return addr.getHostAddress();
          }
        }
      } catch(SocketException ex) {
        ex.printStackTrace();
      }
    }
    return ip;
  }

  public static String getUserHome() {
    return System.getProperty("user.home");
  }

  /**
   * Splits on spaces outside double quotes, drops the quotes and empty tokens, and lower-cases the
   * rest: Foo "Bar baz"  Qux gives foo, bar baz, qux. An unclosed quote keeps the rest as one
   * token.
   */
  public static String[] tokenizeWithQuotes(String original) {
    original = original.trim();
    if (original.isEmpty()) {
      return new String[]{};
    }
    List<String> tokensTemp = new ArrayList<String>();
    if (original.contains("\"")) {
      StringBuilder token = new StringBuilder(original.length());
      boolean inQuote = false;
      for(int position = 0; position < original.length(); position++) {
        char c = original.charAt(position);
        if (c == '"') {
          inQuote = !inQuote;
        } else if (!inQuote && c == ' ') {
          tokensTemp.add(token.toString());
          token.setLength(0);
        } else {
          token.append(c);
        }
      }
      if (token.length() > 0) {
        tokensTemp.add(token.toString());
      }
    } else {
      tokensTemp.addAll(Arrays.asList(original.split(" ")));
    }
    List<String> tokens = new ArrayList<String>(tokensTemp.size());
    for(String token : tokensTemp) {
      if (!token.isEmpty()) {
        tokens.add(token.toLowerCase());
      }
    }
    return tokens.toArray(new String[]{});
  }

  /**
   * Numbers sort numerically before non-numbers: "2" vs "10" gives -8 and "x" vs "3" gives 1. When
   * both values are equal, including two non-numbers, plain string order decides.
   */
  public static int compareNumericalStrings(String a, String b) {
    int aVal = parseInt(a, Integer.MIN_VALUE);
    int bVal = parseInt(b, Integer.MIN_VALUE);
    if (aVal == bVal) {
      return a.compareTo(b);
    }
    if (aVal == Integer.MIN_VALUE) {
      return 1;
    }
    if (bVal == Integer.MIN_VALUE) {
      return -1;
    }
    return aVal - bVal;
  }

  /**
   * Falls back to the home directory path, then to an empty string.
   */
  public static String getUsername() {
    String user = System.getProperty("user.name");
    if (user == null) {
      user = getUserHome();
      if (user == null) {
        user = "";
      }
    }
    return user;
  }

  /**
   * Unboxes each element, so a null element throws NullPointerException.
   */
  public static int[] toArray(List<Integer> numbers) {
    int[] array = new int[numbers.size()];
    for(int i = 0; i < numbers.size(); i++) {
      array[i] = numbers.get(i);
    }
    return array;
  }

  public static String getMilisecondDate(long time) {
    return sdf.format(time);
  }

  /**
   * Catching Error covers the library being absent at run time, such as a NoClassDefFoundError.
   */
  public static boolean isPOPAvailable() {
    try {
      return PopJava.isPOPJavaActive();
    } catch(Error e) {
      return false;
    }
  }

  /**
   * deletes the bytes from start to end, both inclusive
   */
  public static byte[] deleteSection(byte[] original, int start, int end) {
    // Clamps both ends to the array: with length 6, start 1 and end 2, the result has 4 bytes,
    // byte 0 followed by bytes 3 to 5.
    end = Math.min(original.length - 1, end);
    start = Math.max(0, start);
    byte[] temp = new byte[original.length - (end - start + 1)];
    if (start > 0) {
      System.arraycopy(original, 0, temp, 0, start);
    }
    if (end < original.length) {
      System.arraycopy(original, end + 1, temp, start, original.length - end - 1);
    }
    return temp;
  }

  /**
   * index may range from 0 to original.length: length 4, index 2 and a 3-byte insert give 7 bytes,
   * the inserted bytes sitting at positions 2 to 4.
   */
  public static byte[] insertSection(byte[] original, int index, byte[] insert) {
    byte[] temp = new byte[original.length + insert.length];
    if (index > 0) {
      System.arraycopy(original, 0, temp, 0, index);
    }
    System.arraycopy(insert, 0, temp, index, insert.length);
    if (index < original.length) {
      System.arraycopy(original, index, temp, index + insert.length, original.length - index);
    }
    return temp;
  }

  private final static double DOUBLE_ENCODE_CONSTANT = 10000.;

  /**
   * Stores a value as fixed point with four decimals, truncating: 1.23456 encodes to 12345 and
   * decodes to 1.2345.
   */
  public static int encodeDouble(double value) {
    return (int) (value * DOUBLE_ENCODE_CONSTANT);
  }

  public static double decodeDouble(int coded) {
    return coded / DOUBLE_ENCODE_CONSTANT;
  }

}
