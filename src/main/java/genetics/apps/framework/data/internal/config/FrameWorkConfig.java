/*
 * Keeps the application's user settings (tool executable paths, contact details, proxy, threading
 * and grid flags, cloud credentials and recent projects) and stores them as an XML file. The
 * constructor first sets tool paths for the detected OS and architecture, then overlays whatever
 * the file contains, then generates a UUID if none was loaded. Every setter changes its field and
 * then rewrites the whole file through saveConfig, so after any change the file mirrors the
 * current state. Proxy values read from the file are also copied into static fields of Config.
 */
package genetics.apps.framework.data.internal.config;

import genetics.lib.tools.Cache;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;
import genetics.lib.tools.XMLTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The FrameWork config will store your preferences like threads to use,
 * contact and proxy settings and the paths to the used tools.
 */

public class FrameWorkConfig {

    /**
     * Upper bound on the recent-projects list; setLastProject drops the entry at the last index
     * before inserting when the list already holds this many.
     */
    private static final int MAX_PROJECT_HISTORY = 8;
    // contact
    private String              institute       = "";
    private String              name            = "";
    private String              email           = "";
    /**
     * The single file that loadConfig reads and that saveConfig overwrites in full.
     */
    private File                configLocation;
    // tool paths
    private String              bowtiePath      = "";
    private String              samPath         = "";
    private String              varscanPath     = "";
    private String              bwaPath         = "";
    private String              stampyPath      = "";
    private String              bowtie2Path     = "";
    private String              tophat2Path     = "";
    // general
    private ArrayList<String>   lastProjects    = new ArrayList<String>();
    /**
     * Stays 0 when the file has no lastPatientId element; when the element is present, loadConfig
     * passes 1 as the parse fallback instead.
     */
    private int                 lastPatientId   = 0;
    private boolean             useProxy        = false;
    private String              proxyHost       = "";
    /**
     * Default used until the file supplies a proxyPort; loadConfig also passes 80 as its parse
     * fallback.
     */
    private int                 proxyPort       = 80;
    private int                 proxyType       = 0;
    /**
     * Default when the file has no threads element; a loaded value is clamped to at least 1.
     */
    private int                 threads         = Runtime.getRuntime().availableProcessors();
    private boolean             useDynamicGrid  = false;
    private boolean             provideRMI      = false;
    private boolean             provideDIRMI    = false;
    private boolean             providePOPJava  = false;
    private boolean             providePOPDeamon= false;
    private String              popJavaPassword = "";
    // cloud
    private String              awsUser         = "";
    private String              awsSecret       = "";
    private String              awsGroup        = "";
    /**
     * Empty until loadConfig reads one or the constructor generates one; no setter exists for it.
     */
    private String              uuid            = "";
    private String              cacheFolder     = "";
    private String              updateCode      = "";
    private boolean             advancedOptions = false;

    public FrameWorkConfig() {
        // Uses the base folder from Utils plus a fixed file name, so every default-constructed
        // instance reads and writes the same file.
        this(Utils.getBaseFolder() + "framwork_config.xml");
    }

    /**
     * Order matters: OS defaults must be set before loadConfig so that values in the file override
     * them. On an OS that matches none of the three names, no defaults are set and the paths stay
     * empty unless the file supplies them.
     */
    public FrameWorkConfig(String file) {
        configLocation = new File(file);

        String os = System.getProperty("os.name").toLowerCase();
        // Architecture is judged by a "64" substring in os.arch, which matches values such as
        // "amd64" and "x86_64"; anything else takes the 32-bit branch.
        boolean is64Bit = System.getProperty("os.arch").contains("64");

        if (os.contains("linux")) {
            if (is64Bit) {
                loadLinux64Defaults();
            } else {
                loadLinuxDefaults();
            }
        } else if (os.contains("windows")) {
            if (is64Bit) {
                loadWindows64Defaults();
            } else {
                loadWindows32Defaults();
            }
        } else if (os.contains("mac")) {
            if (is64Bit) {
                loadOSX64BitDefaults();
            } else {
                loadOSX32BitDefaults();
            }
        }

        // If the file does not exist yet, loadConfig returns quietly and the defaults above
        // remain.
        loadConfig();

        // The constructor never calls saveConfig, so a freshly generated UUID reaches the file
        // only when some setter later triggers a save; until then each new instance generates a
        // different one.
        if (uuid.isEmpty()) {
            UUID generator = UUID.randomUUID();
            uuid = generator.toString();
        }
    }

    /**
     * Returns the relative tools folder for the running platform. Linux and Windows use one folder
     * for both architectures, only macOS splits by 32/64 bit, and an unrecognised OS gives an
     * empty string.
     */
    public static String getToolsFolder() {
        String os = System.getProperty("os.name").toLowerCase();
        boolean is64Bit = System.getProperty("os.arch").contains("64");

        if (os.contains("linux")) {
            if (is64Bit) {
                return "tools/linux/";
            } else {
                return "tools/linux/";
            }
        } else if (os.contains("windows")) {
            if (is64Bit) {
                return "tools\\windows\\";
            } else {
                return "tools\\windows\\";
            }
        } else if (os.contains("mac")) {
            if (is64Bit) {
                return "tools/osx/64bit/";
            } else {
                return "tools/osx/32bit/";
            }
        }

        return "";
    }

    /**
     * Sets bowtie, samtools, bwa, stampy and bowtie2; tophat2 and varscan get no default on any
     * platform. The only difference from the 64-bit variant is the bowtie2 subfolder (32 vs 64).
     */
    private void loadLinuxDefaults() {
        bowtiePath = "tools/linux/bowtie/bowtie";
        samPath = "tools/linux/samtools/samtools";
        bwaPath = "tools/linux/bwa/bwa";
        stampyPath = "tools/linux/stampy/stampy.py";
        bowtie2Path = "tools/linux/bowtie2/32/bowtie2-align";
    }

    private void loadLinux64Defaults() {
        bowtiePath = "tools/linux/bowtie/bowtie";
        samPath = "tools/linux/samtools/samtools";
        bwaPath = "tools/linux/bwa/bwa";
        stampyPath = "tools/linux/stampy/stampy.py";
        bowtie2Path = "tools/linux/bowtie2/64/bowtie2-align";

    }

    /**
     * Windows paths use backslashes, and stampy is explicitly empty, so it has no default tool
     * here.
     */
    private void loadWindows64Defaults() {
        bowtiePath = "tools\\windows\\bowtie\\bowtie.exe";
        samPath = "tools\\windows\\samtools\\samtools.exe";
        bwaPath = "tools\\windows\\bwa\\bwa.exe";
        stampyPath = "";
        bowtie2Path = "tools\\windows\\bowtie2\\64\\bowtie2-align.exe";
    }

    private void loadWindows32Defaults() {
        bowtiePath = "tools\\windows\\bowtie\\bowtie.exe";
        samPath = "tools\\windows\\samtools\\samtools.exe";
        bwaPath = "tools\\windows\\bwa\\bwa.exe";
        stampyPath = "";
        bowtie2Path = "tools\\windows\\bowtie2\\32\\bowtie2-align.exe";
    }

    /**
     * Only the bowtie path is set on macOS; all other tool paths keep their empty initial values
     * unless the file provides them.
     */
    private void loadOSX64BitDefaults() {
        bowtiePath = "tools/osx/64bit/bowtie/bowtie";
    }

    private void loadOSX32BitDefaults() {
        bowtiePath = "tools/osx/32bit/bowtie/bowtie";
    }

    /**
     * Reads the config file and overwrites fields for each element it finds; elements it does not
     * recognise are ignored and absent elements leave the current value in place.
     */
    private void loadConfig() {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // the config never contains a DTD, so external entities are refused
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            Utils.info("Load " + configLocation.getAbsolutePath());

            Document doc = docBuilder.parse(configLocation);
            // Normalizing merges adjacent text nodes, so getTextContent below returns each value
            // as one string.
            doc.getDocumentElement().normalize();

            // Cleared before reading, so the file fully replaces the recent-projects list rather
            // than adding to it.
            lastProjects.clear();

            // A document whose root is not "config" is parsed without error, but no field is
            // changed.
            if (doc.getDocumentElement().getNodeName().equals("config")) {

                // Unlike contact, internet and cloud, the paths and general sections are not
                // null-checked; if either is absent, the exception is caught below and logged, and
                // the sections after it are not read.
                Node paths = doc.getDocumentElement().getElementsByTagName("paths").item(0);
                // Child nodes include whitespace text nodes between elements; they never match a
                // name and are skipped. A repeated tool element leaves the last value, while every
                // project element is appended, keeping the file order.
                for (int i = 0; i < paths.getChildNodes().getLength(); i++) {
                    Node node = paths.getChildNodes().item(i);
                    if (node.getNodeName().equals("bwa")) {
                        bwaPath = node.getTextContent();
                    }
                    if (node.getNodeName().equals("bowtie")) {
                        bowtiePath = node.getTextContent();
                    }
                    if (node.getNodeName().equals("bowtie2")) {
                        bowtie2Path = node.getTextContent();
                    }
                    if (node.getNodeName().equals("tophat2")) {
                        tophat2Path = node.getTextContent();
                    }
                    if (node.getNodeName().equals("varscan")) {
                        varscanPath = node.getTextContent();
                    }
                    if (node.getNodeName().equals("samtools")) {
                        samPath = node.getTextContent();
                    }
                    if (node.getNodeName().equals("stampy")) {
                        stampyPath = node.getTextContent();
                    }
                    if (node.getNodeName().equals("project")) {
                        lastProjects.add(node.getTextContent());
                    }
                }
                // general
                Node general = doc.getDocumentElement().getElementsByTagName("general").item(0);

                for (int i = 0; i < general.getChildNodes().getLength(); i++) {
                    Node node = general.getChildNodes().item(i);
                    if (node.getNodeName().equals("threads")) {
                        // The second argument is the fallback for unparsable text, and Math.max
                        // enforces a floor of 1: "0" or "-4" gives 1, while "abc" gives the
                        // processor count.
                        threads = Math.max(1, Utils.parseInt(node.getTextContent(), Runtime.getRuntime().availableProcessors()));
                    }
                    if (node.getNodeName().equals("lastPatientId")) {
                        lastPatientId = Utils.parseInt(node.getTextContent(), 1);
                    }
                    if (node.getNodeName().equals("useDynamicGrid")) {
                        // Only the exact text "true" gives true; "TRUE", " true" or an empty
                        // element all give false. The same rule holds for every flag below.
                        useDynamicGrid = (node.getTextContent().equals("true"));
                    }
                    if (node.getNodeName().equals("provideDIRMI")) {
                        provideDIRMI = (node.getTextContent().equals("true"));
                    }
                    if (node.getNodeName().equals("provideRMI")) {
                        provideRMI = (node.getTextContent().equals("true"));
                    }
                    if (node.getNodeName().equals("providePOPJava")) {
                        providePOPJava = (node.getTextContent().equals("true"));
                    }
                    if (node.getNodeName().equals("providePOPDeamon")) {
                        providePOPDeamon = (node.getTextContent().equals("true"));
                    }
                    if (node.getNodeName().equals("popJavaPassword")) {
                        popJavaPassword = node.getTextContent();
                    }
                    if (node.getNodeName().equals("uuid")) {
                        // A uuid read here makes the constructor skip generating a new one.
                        uuid = node.getTextContent();
                    }
                    if (node.getNodeName().equals("updateCode")) {
                        updateCode = node.getTextContent();
                    }
                    if (node.getNodeName().equals("advanced")) {
                        advancedOptions = node.getTextContent().equals("true");
                    }
                    if (node.getNodeName().equals("cache")) {
                        cacheFolder = node.getTextContent();
                    }
                }
                // contact
                Node contact = doc.getDocumentElement().getElementsByTagName("contact").item(0);

                for (int i = 0; contact != null && i < contact.getChildNodes().getLength(); i++) {
                    Node node = contact.getChildNodes().item(i);
                    if (node.getNodeName().equals("institute")) {
                        institute = node.getTextContent();
                    }
                    if (node.getNodeName().equals("name")) {
                        name = node.getTextContent();
                    }
                    if (node.getNodeName().equals("email")) {
                        email = node.getTextContent();
                    }
                }
                // internet
                Node internet = doc.getDocumentElement().getElementsByTagName("internet").item(0);

                for (int i = 0; internet != null && i < internet.getChildNodes().getLength(); i++) {
                    Node node = internet.getChildNodes().item(i);
                    if (node.getNodeName().equals("useProxy")) {
                        // Each proxy value is written both to the static Config field and to this
                        // instance, so code that reads Config sees the loaded settings; the proxy
                        // setters further down change only the instance fields.
                        Config.useProxy = node.getTextContent().equals("true");
                        useProxy = Config.useProxy;
                    }
                    if (node.getNodeName().equals("proxyHost")) {
                        Config.proxyHost = node.getTextContent();
                        proxyHost = Config.proxyHost;
                    }
                    if (node.getNodeName().equals("proxyPort")) {
                        // Unparsable port text falls back to 80, matching the field default.
                        Config.proxyPort = Utils.parseInt(node.getTextContent(), 80);
                        proxyPort = Config.proxyPort;
                    }
                    if (node.getNodeName().equals("proxyType")) {
                        Config.proxyType = Utils.parseInt(node.getTextContent(), 0);
                        proxyType = Config.proxyType;
                    }
                }
                // cloud
                Node cloud = doc.getDocumentElement().getElementsByTagName("cloud").item(0);

                if (cloud != null) {
                    for (int i = 0; i < cloud.getChildNodes().getLength(); i++) {
                        Node node = cloud.getChildNodes().item(i);
                        if (node.getNodeName().equals("aws")) {
                            // The names user, secret and group match the attributes that
                            // saveConfig writes on the aws element.
                            awsUser = XMLTools.getNodeValue(node, "user");
                            awsSecret = XMLTools.getNodeValue(node, "secret");
                            awsGroup = XMLTools.getNodeValue(node, "group");
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            // don't write to console
        } catch (Exception e) {
            // Any other failure, including a malformed file or a missing paths or general element,
            // is logged, and fields already assigned before the failure keep their new values.
            Utils.logException(e);
        }
    }

    /**
     * Appends a child element holding one text node; the serializer escapes characters such as <
     * and & in the content when writing.
     */
    private void addElement(Document doc, Element parent, String name, String content) {
        Element element = doc.createElement(name);
        Text text = doc.createTextNode(content);
        element.appendChild(text);
        parent.appendChild(element);
    }

    /**
     * Rebuilds the whole document from the current fields on every call instead of editing the
     * existing file. Section order differs from the order loadConfig reads in, which is harmless
     * because loadConfig finds sections by tag name.
     */
    private void saveConfig() {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("config");
            doc.appendChild(root);

            // general
            Element general = doc.createElement("general");
            root.appendChild(general);
            addElement(doc, general, "lastPatientId", "" + lastPatientId);
            addElement(doc, general, "threads", "" + threads);
            addElement(doc, general, "useDynamicGrid", "" + useDynamicGrid);
            addElement(doc, general, "provideDIRMI", "" + provideDIRMI);
            addElement(doc, general, "provideRMI", "" + provideRMI);
            addElement(doc, general, "providePOPJava", "" + providePOPJava);
            addElement(doc, general, "providePOPDeamon", "" + providePOPDeamon);
            addElement(doc, general, "popJavaPassword", popJavaPassword);
            addElement(doc, general, "uuid", uuid);
            addElement(doc, general, "updateCode", updateCode);
            addElement(doc, general, "advanced", "" + advancedOptions);
            addElement(doc, general, "cache", cacheFolder);

            // contact
            Element contact = doc.createElement("contact");
            root.appendChild(contact);
            addElement(doc, contact, "institute", institute);
            addElement(doc, contact, "name", name);
            addElement(doc, contact, "email", email);

            // cloud
            Element cloud = doc.createElement("cloud");
            root.appendChild(cloud);

            // AWS values are stored as attributes of one aws element rather than as child elements
            // like the other sections.
            Element aws = doc.createElement("aws");
            aws.setAttribute("user", awsUser);
            aws.setAttribute("secret", awsSecret);
            aws.setAttribute("group", awsGroup);
            cloud.appendChild(aws);

            // tool paths
            Element paths = doc.createElement("paths");
            root.appendChild(paths);
            addElement(doc, paths, "bowtie", bowtiePath);
            addElement(doc, paths, "bowtie2", bowtie2Path);
            addElement(doc, paths, "tophat2", tophat2Path);
            addElement(doc, paths, "samtools", samPath);
            addElement(doc, paths, "varscan", varscanPath);
            addElement(doc, paths, "bwa", bwaPath);
            addElement(doc, paths, "stampy", stampyPath);

            // Projects are written inside paths, where loadConfig looks for them, in list order,
            // so most recent first.
            for (String proj : lastProjects) {
                addElement(doc, paths, "project", proj);
            }

            // internet
            Element internet = doc.createElement("internet");
            root.appendChild(internet);

            addElement(doc, internet, "useProxy", "" + useProxy);
            addElement(doc, internet, "proxyHost", "" + proxyHost);
            addElement(doc, internet, "proxyPort", "" + proxyPort);
            addElement(doc, internet, "proxyType", "" + proxyType);

            // The document is serialized to a string first and written to the file only after the
            // transform succeeds; output is indented and has no XML declaration.
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);

            // The file is truncated and rewritten in UTF-8, which is also the XML parser's default
            // when no declaration is present. If writing fails, the error is logged and the
            // in-memory value set by the caller stays changed.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(configLocation), "UTF-8");
            out.write(sw.toString());
            out.close();

        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    public String getBowtiePath() {
        return bowtiePath;
    }

    public void setBowtiePath(String bowtiePath) {
        this.bowtiePath = bowtiePath;
        // The same pattern holds for every setter: one full rewrite of the file per call, so
        // changing several settings writes the file several times.
        saveConfig();
    }

    public String getBowtie2Path() {
        return bowtie2Path;
    }

    public void setBowtie2Path(String bowtie2Path) {
        this.bowtie2Path = bowtie2Path;
        saveConfig();
    }

    public String getTophat2Path() {
        return tophat2Path;
    }

    public void setTophat2Path(String path) {
        this.tophat2Path = path;
        saveConfig();
    }

    public String getBwaPath() {
        return bwaPath;
    }

    public void setBwaPath(String bwaPath) {
        this.bwaPath = bwaPath;
        saveConfig();
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
        saveConfig();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        saveConfig();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        saveConfig();
    }

    public String getStampyPath() {
        return stampyPath;
    }

    public void setStampyPath(String stampyPath) {
        this.stampyPath = stampyPath;
        saveConfig();
    }

    public int getThreads() {
        return threads;
    }

    /**
     * No floor is applied here, so 0 or a negative value is stored and saved as given; it is
     * clamped to 1 only when the file is next loaded.
     */
    public void setThreads(int threads) {
        this.threads = threads;
        saveConfig();
    }

    public boolean useDynamicGrid() {
        return useDynamicGrid;
    }

    public void setDynamicGrid(boolean grid) {
        this.useDynamicGrid = grid;
        saveConfig();
    }

    public boolean provideRMI() {
        return provideRMI;
    }

    public void setProvideRMI(boolean provideRMI) {
        this.provideRMI = provideRMI;
        saveConfig();
    }

    public boolean provideDIRMI() {
        return provideDIRMI;
    }

    public void setProvideDIRMI(boolean provideDIRMI) {
        this.provideDIRMI = provideDIRMI;
        saveConfig();
    }

    public boolean isProvidePOPJava() {
        return providePOPJava;
    }

    public void setProvidePOPJava(boolean providePOPJava) {
        this.providePOPJava = providePOPJava;
        saveConfig();
    }

     public boolean providePOPDeamon() {
        return providePOPDeamon;
    }

    public void setProvidePOPDeamon(boolean providePOPDeamon) {
        this.providePOPDeamon = providePOPDeamon;
        saveConfig();
    }

    public String getPopJavaPassword() {
        return popJavaPassword;
    }

    public void setPopJavaPassword(String popJavaPassword) {
        this.popJavaPassword = popJavaPassword;
        saveConfig();
    }

    public boolean useProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        // Only this instance changes; the static Config.useProxy set by loadConfig keeps its old
        // value until the file is loaded again.
        this.useProxy = useProxy;
        saveConfig();
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        saveConfig();
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        saveConfig();
    }

    public int getProxyType() {
        return proxyType;
    }

    public void setProxyType(int proxyType) {
        this.proxyType = proxyType;
        saveConfig();
    }

    /**
     * Returns the number of remembered projects, not the projects themselves; getLastProject takes
     * an index below this count.
     */
    public int getProjects() {
        return lastProjects.size();
    }

    /**
     * Indexes at or beyond the list size return a default project file instead of failing. For
     * example, with an empty list, getLastProject(0) creates a fixed folder under the user home
     * and returns that folder plus "project.ngs". A negative index is passed to the list and
     * throws.
     */
    public String getLastProject(int i) {
        
        if (i >= getProjects()) {
            String defaultProjectBase = Utils.getUserHome() + File.separatorChar + "GensearchNGS" + File.separatorChar;
            new File(defaultProjectBase).mkdirs();
            
            // If the home-based folder is not writable after mkdirs, the application base folder
            // is used instead.
            if (defaultProjectBase.isEmpty() || !new File(defaultProjectBase).canWrite()) {
                defaultProjectBase = Utils.getBaseFolder();
            }
            
            return defaultProjectBase + "project.ngs";
        } else {
            return lastProjects.get(i);
        }
    }

    public void setLastProject(String lastProject) {

        if (lastProjects.contains(lastProject)) {
            lastProjects.remove(lastProject);
        }

        // Removing an existing duplicate first keeps entries unique and means the list is only
        // trimmed when the new entry really grows it past the limit.
        if (lastProjects.size() >= MAX_PROJECT_HISTORY) {
            lastProjects.remove(MAX_PROJECT_HISTORY - 1);
        }

        lastProjects.add(0, lastProject);
        saveConfig();
    }

    public int getLastPatientId() {
        return lastPatientId;
    }

    public void setLastPatientId(int lastPatientId) {
        this.lastPatientId = lastPatientId;
        saveConfig();
    }

    public String getAwsUser() {
        return awsUser;
    }

    public void setAwsUser(String awsUser) {
        this.awsUser = awsUser;
        saveConfig();
    }

    public String getAwsSecret() {
        return awsSecret;
    }

    public void setAwsSecret(String awsSecret) {
        this.awsSecret = awsSecret;
        saveConfig();
    }

    public String getAwsGroup() {
        return awsGroup;
    }

    public void setAwsGroup(String group) {
        this.awsGroup = group;
        saveConfig();
    }

    /**
     * Returns the value loaded from the file or generated in the constructor; it can only be
     * changed by editing the file.
     */
    public String getUUID() {
        return uuid;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    /**
     * Besides saving, this updates the Cache class immediately; loadConfig only sets the field and
     * does not call Cache.setCacheFolder.
     */
    public void setCacheFolder(String cache) {
        cacheFolder = cache;

        Cache.setCacheFolder(getCacheFolder());
        saveConfig();
    }

    public boolean useAdvancedOptions() {
        return advancedOptions;
    }

    public void setAdvancedOptions(boolean advancedOptions) {
        this.advancedOptions = advancedOptions;
        saveConfig();
    }

    public String getUpdateCode() {
        return updateCode;
    }

    /**
     * Stored as free text with no validation and saved under general as updateCode.
     */
    public void setUpdateCode(String updateCode) {
        this.updateCode = updateCode;
        saveConfig();
    }
}
