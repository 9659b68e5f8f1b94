/*
 * Table model listing the network services the status dialog checks, with one row per Webservice
 * showing name, display URL and status. The constructor builds the whole row list once. Rows are
 * then read by index through getValueAt, getEntry and getRowColor. Because getEntry hands out the
 * same objects the list holds, a status set on an entry elsewhere shows up here the next time the
 * row is read.
 */
package genetics.apps.framework.gui.tools.status;

import genetics.apps.framework.data.internal.updater.UpdaterCore;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.ensembl.rest.EnsemblRest;
import genetics.lib.resources.ensembl.rest.RestMirror;
import genetics.lib.resources.geneinfo.ucsc.GenesUCSC;
import genetics.lib.resources.geneinfo.ucsc.UCSCMirror;
import genetics.lib.resources.services.BiomartMirror;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServiceModel extends TableModel<Webservice> {

	/**
	 * Column headers, whose order must match the NAME, URL and STATUS indices below.
	 */
	private static final String[] NAMES = new String[] { "Name", "Url", "Status" };
	/**
	 * Preferred widths, one per column in the same order as NAMES.
	 */
	private static final int[] SIZES = new int[] { 40, 40, 20 };

	private final List<Webservice> services = new ArrayList<>();
	
	private static final int NAME = 0;
	private static final int URL = 1;
	private static final int STATUS = 2;
	
	@SuppressWarnings("synthetic-access")
	public ServiceModel() {
		for (BiomartMirror mirror : BiomartMirrorManager.getAll()) {
			String testingUrl = mirror.getUrl();

			Webservice service = new Webservice(Webservice.ServiceType.BioMart, mirror.getName(), "http://" + mirror.getBaseUrl(), testingUrl);
			services.add(service);
		}
		// Sorting here, before anything else is appended, orders only the BioMart rows by name;
		// every later row keeps its insertion order.
		Collections.sort(services, new Comparator<Webservice>() {
			@Override
			public int compare(Webservice o1, Webservice o2) {
				return o1.getName().compareTo(o2.getName());
			}});

		for (RestMirror mirror : EnsemblRest.getAll()) {
			// All REST rows share one display name and carry the mirror name in the URL column
			// instead.
			services.add(new Webservice(Webservice.ServiceType.EnsemblRest, "Ensembl REST", mirror.getName(), mirror.getUrl()));			
		}

		for (UCSCMirror ucsc : GenesUCSC.mirrors) {
			services.add(new Webservice(Webservice.ServiceType.Web, ucsc.getName(), ucsc.getShortUrl(), ucsc.getUrl()));
		}

		services.add(new Webservice(Webservice.ServiceType.Other, "Vendor updates", "update.vendor.example", UpdaterCore.UPDATE_URL)); 
		services.add(new Webservice(Webservice.ServiceType.Other, "Vendor data cache", "www.vendor.example", "http://www.vendor.example"));
		services.add(new Webservice(Webservice.ServiceType.Other, "HPO phenotypes", "http://compbio.charite.de", "http://compbio.charite.de"));
		services.add(new Webservice(Webservice.ServiceType.Web, "Kegg pathyways", "http://rest.kegg.jp/", "http://rest.kegg.jp/"));
		services.add(new Webservice(Webservice.ServiceType.Web, "Gene ontology", "http://geneontology.org/ontology/", "http://geneontology.org/ontology/"));

	}
	
	@Override
	public int[] getPreferedSizes() {
		return SIZES;
	}

	@Override
	public int getRowCount() {
		return services.size();
	}

	@Override
	public Object getValueAt(int y, int x) {
		Webservice service = services.get(y);
		switch(x) {
			case NAME: return service.getName();
			case URL: return service.getUrl();
			case STATUS: return service.getStatus();
		}
		return null;
	}

	@Override
	public Class<?> getColumnClass(int x) {
		switch(x) {
			case NAME: return String.class;
			case URL: return String.class;
			case STATUS: return Webservice.ServiceStatus.class;
		}
		return Object.class;
	}

	@Override
	public String[] getColumnNames() {
		return NAMES;
	}

	@Override
	public Webservice getEntry(int y) {
		return services.get(y);
	}

	@Override
	public Color getRowColor(int y) {
		// UNKNOWN falls to the default, so rows not yet checked get no colour (null).
		switch (services.get(y).getStatus()) {
			case UP: 
			case WORKING: return Colors.LIGHT_GREEN;
			case DOWN:
			case ERROR: return Colors.LIGHT_RED;
			default: return null;
		}
	}

}
