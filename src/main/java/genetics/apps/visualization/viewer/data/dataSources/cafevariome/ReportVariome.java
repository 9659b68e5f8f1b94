/*
 * Collects variants and sends them as a single Atom batch XML document by HTTP PUT. addEntry and
 * clearEntries manage the entry list, and submit builds the body with createXML, which wraps the
 * output of sourceXML and individualXML in a feed and entry envelope. The response code and the
 * submitted XML are printed, and any error is passed to Utils.logException. Entries stay in the
 * list after submit until clearEntries is called, so a second submit sends them again.
 */
package genetics.apps.visualization.viewer.data.dataSources.cafevariome;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.report.Reporter;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReportVariome extends Reporter {

    /**
     * Insertion order here is the order the variant elements appear in the XML.
     */
    private List<VariantStored> entries;
    private String submitUrl;

    public ReportVariome() {
        entries = new ArrayList<>();
        // Fixed endpoint used by submit; it is set only here.
        submitUrl = "http://variome-submit.example/atomserver/v1/caferouge/ngs/$batch";
    }

    // Escapes text so it can be placed inside XML content or attributes.
    private static String escapeXml(Object value) {
        // String.valueOf turns null into the text "null" instead of throwing, and ampersands are
        // replaced first so the entities added by the later replacements are not escaped again,
        // e.g. "<" becomes "&lt;" and not "&amp;lt;".
        String text = String.valueOf(value);
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private String sourceXML() {
        String xml = "";
        // authorName and authorEmail are inherited from Reporter; the name fills both the id
        // attribute and the name element.
        xml += "				<source id=\"" + escapeXml(authorName) + "\">\n";
        xml += "					<name>" + escapeXml(authorName) + "</name>\n";
        xml += "					<contact>\n";
        xml += "						<email>" + escapeXml(authorEmail) + "</email>\n";
        xml += "					</contact>\n";
        xml += "				</source>\n";
        return xml;
    }

    private String getChromosomeName(VariantGensearch entry) {

        // Any name already containing "chr" is kept as is, so "chrX" stays "chrX" while "7"
        // becomes "chr7".
        if (entry.getChromosomeName().contains("chr")) return entry.getChromosomeName();
        return "chr" + entry.getChromosomeName();
    }

    private String individualXML() {
        String xml = "";
        xml += "				<individual>\n";
        xml += "					<phenotype term=\"" + escapeXml(phenotype) + "\"/>\n";
        // One variant element per entry; with no entries the individual holds only the phenotype
        // and the comment.
        for (int i = 0; i < entries.size(); i++) {
            VariantGensearch entry = entries.get(i);
            xml += "					<variant>\n";
            xml += "						<gene source=\"HGNC\" accession=\"" + entry.getGene(0).getName() + "\"/>\n";
            xml += "						<sharing_policy policy=\"Public\" />\n";
            xml += "						<frequency>\n";
            // The stored frequency is multiplied by 100 and followed by a percent sign.
            xml += "							<freq>" + (entry.getFrequency() * 100) + "%</freq>\n";
            xml += "						</frequency>\n";
            // The reference name, chromosome and position are written twice, once in ref_seq and
            // once in location.
            xml += "						<ref_seq accession=\"" + getReferenceName() + "\">\n";
            xml += "							<chr>" + getChromosomeName(entry) + "</chr>\n";
            xml += "							<start>" + entry.getPosition() + "</start>\n";
            xml += "						</ref_seq>\n";
            xml += "						<location>\n";
            xml += "							<ref_seq accession=\"" + getReferenceName() + "\"/>\n";
            xml += "							<chr>" + getChromosomeName(entry) + "</chr>\n";
            xml += "							<start>" + entry.getPosition() + "</start>\n";
            xml += "						</location>\n";
            xml += "						<name>" + HGVSDNA.getSimpleVariantName(entry) + "</name>\n";
            xml += "					</variant>\n";
        }
        xml += "					<comment>\n";
        xml += "					<text>" + escapeXml(comment) + "</text>\n";
        xml += "					</comment>\n";
        xml += "				</individual>\n";
        return xml;
    }

    private String createXML() {
        String xml = "";
        xml += "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:asbatch=\"http://atomserver.org/namespaces/1.0/batch\">\n";

        xml += "	<entry xmlns=\"http://www.w3.org/2005/Atom\">\n";
        xml += "		<content type=\"application/atom+xml\">\n";
        xml += "			<caferouge xmlns=\"http://schemas.atomserver.org/\" type=\"ngs\">\n";

        // Source must come before individual inside the caferouge element.
        xml += sourceXML();
        xml += individualXML();

        xml += "			</caferouge>\n";
        xml += "		</content>\n";

        // Marks this entry as an insert within the batch.
        xml += "	<asbatch:operation type=\"insert\"/>\n";
        xml += "	<link href=\"/atomserver/v1/caferouge/ngs/\" rel=\"edit\"/>\n";
        xml += "	</entry>\n";
        xml += "</feed>\n";
        return xml;
    }

    @Override
    public void addEntry(VariantStored entry) {
        // No duplicate check: adding the same variant twice yields two variant elements.
        entries.add(entry);
    }

    @Override
    public void clearEntries() {
        entries.clear();
    }

    @Override
    public void submit() {
        try {

            URL url = new URL(submitUrl);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("PUT");
            // Without a charset argument the writer uses the platform default encoding.
            OutputStreamWriter out = new OutputStreamWriter(
                    httpCon.getOutputStream());
            String submission = createXML();
            out.write(submission);
            // Closing the writer flushes the body before getResponseCode sends the request and
            // waits for the reply.
            out.close();
            // Only 200 counts as success; any other code, such as 201, is printed as not ok, and
            // both branches print the XML.
            if (httpCon.getResponseCode() == 200) {
                System.out.println("submission ok!");
                System.out.println(submission);
            } else {
                System.out.println("submission not ok! " + httpCon.getResponseCode());
                System.out.println(submission);
            }
        } catch (Exception e) {
            // Any exception, from a bad URL to an I/O failure, is logged and swallowed, so the
            // caller cannot tell that the submission failed.
            Utils.logException(e);
        }

    }

}
