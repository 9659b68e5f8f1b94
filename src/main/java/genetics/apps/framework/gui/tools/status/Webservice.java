/*
 * Describes one checked service. Name, display URL, testing URL and type are fixed at
 * construction, while the status starts as UNKNOWN and is the only mutable part. Its getter and
 * setter are synchronized because checker threads write the status while the table reads it.
 */
package genetics.apps.framework.gui.tools.status;

public class Webservice {

	private final String name;
	private final String url;
	private final String testUrl;
	private final ServiceType type;

	
	public enum ServiceStatus {
		
		WORKING("Working"),
		ERROR("Error"),
		UP("Up"),
		DOWN("Down"),
		UNKNOWN("Unknown");

		private final String name;
		
		private ServiceStatus(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public enum ServiceType {
		BioMart,
		EnsemblRest,
		Web,
		Other,
	}
	
	private genetics.apps.framework.gui.tools.status.Webservice.ServiceStatus status = ServiceStatus.UNKNOWN;

	public Webservice(ServiceType type, String name, String url, String testUrl) {
		this.name = name;
		this.url = url;
		this.type = type;
		this.testUrl = testUrl;
	}

	public String getName() {
		return name;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getTestingUrl() {
		return testUrl;
	}
	
	public ServiceType getType() {
		return type;
	}
	
	public synchronized genetics.apps.framework.gui.tools.status.Webservice.ServiceStatus getStatus() {
		return status;
	}
	
	public synchronized void setStatus(genetics.apps.framework.gui.tools.status.Webservice.ServiceStatus status) {
		this.status = status;
	}
	
	
}
