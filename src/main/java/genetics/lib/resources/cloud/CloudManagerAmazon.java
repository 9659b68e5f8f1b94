/*
 * Manages worker machines on Amazon EC2 through jclouds and keeps the lighthouse's cloud remotes
 * in step with them. Every operation builds a fresh compute context from the configured AWS
 * credentials. Nodes are recognised by names starting with the config UUID: createInstances starts
 * them in that group and registers each public IP as a Cloud remote on the DIRMI port,
 * retrieveInstances re-registers running or pending ones in the background, and the stop methods
 * destroy matching nodes and unregister their addresses.
 */
package genetics.lib.resources.cloud;

import com.google.common.base.Predicate;

import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi.RemoteDIRMIWorkerNode;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.resources.network.GensearchNGSAccessPoint;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.lib.tools.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jclouds.ContextBuilder;
import org.jclouds.aws.ec2.compute.AWSEC2TemplateOptions;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.RunNodesException;
import org.jclouds.compute.domain.ComputeMetadata;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.OsFamily;
import org.jclouds.compute.domain.Template;

public class CloudManagerAmazon implements CloudManager {

	/**
	 * Selectable instance sizes; price is in thousandths of a dollar per hour, so Normal (154)
	 * prints as Normal 0.154$/h.
	 */
	public enum MachineType {

		Tiny("Tiny", 20), Normal("Normal", 154), Big("Big", 239), Huge("Huge",
				478);

		private final String name;
		private final int price;

		private MachineType(String name, int price) {
			this.name = name;
			this.price = price;
		}

		@Override
		public String toString() {
			return name + " " + price * 1.0 / 1000 + "$/h";
		}
	}

	private static final String IMAGE_ID = "eu-west-1/ami-3fc0a448";
	private static final String REGION = "eu-west-1";
	private final FrameWorkConfig config;
	private final GensearchLighthouse lighthouse;

	public CloudManagerAmazon(FrameWorkConfig config,
			GensearchLighthouse lighthouse) {
		this.config = config;
		this.lighthouse = lighthouse;
	}

	private ComputeServiceContext createComputeContext() {
		return ContextBuilder.newBuilder("aws-ec2")
				.credentials(config.getAwsUser(), config.getAwsSecret())
				.buildView(ComputeServiceContext.class);
	}

	/**
	 * Builds a new single-entry list on each call, advertising the DIRMI service on its port, for
	 * registering a node with the lighthouse.
	 */
	private List<GensearchNGSAccessPoint> getAccessPoint() {
		List<GensearchNGSAccessPoint> accessPoints = new ArrayList<GensearchNGSAccessPoint>();
		accessPoints.add(new GensearchNGSAccessPoint(
				GensearchNGSAccessPoint.ServiceType.DIRMI, RemoteDIRMIWorkerNode.DIRMI_PORT));
		return accessPoints;
	}

	@Override
	public void retrieveInstances() {

		// Runs on a new thread so the caller does not wait on the remote listing; remotes are
		// added as each node is examined.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ComputeService computeService = createComputeContext()
						.getComputeService();
				Set<? extends ComputeMetadata> nodes = computeService
						.listNodes();

				for (ComputeMetadata node : nodes) {
					if (node.getName() == null) {
						continue;
					}
					// createInstances uses the UUID as group name, so only nodes with this prefix
					// are treated as this client's.
					if (node.getName().startsWith(config.getUUID())) {

						NodeMetadata meta = computeService.getNodeMetadata(node
								.getId());

						// Stopped or terminated nodes are skipped, while pending ones are
						// registered too.
						if (meta.getStatus() == NodeMetadata.Status.RUNNING
								|| meta.getStatus() == NodeMetadata.Status.PENDING) {
							for (String ip : meta.getPublicAddresses()) {
								try {
									lighthouse
											.addRemoteManually(
													ip,
													RemoteGensearchNGS.Type.Cloud,
													getAccessPoint());
								} catch (UnknownHostException e) {
									Utils.logException(e);
								}
							}
						}
					}
				}

			}
		});
		t.start();
	}

	/**
	 * Maps sizes to EC2 instance types; Tiny and any other value fall back to t1.micro.
	 */
	private String getHardwareId(MachineType type) {

		if (type == MachineType.Normal) {
			return "m3.large";
		} else if (type == MachineType.Big) {
			return "c3.xlarge";
		} else if (type == MachineType.Huge) {
			return "c3.2xlarge";
		}
		return "t1.micro";
	}

	@Override
	public List<String> createInstances(MachineType type, int count) {

		// Each phase is timed in milliseconds and printed to standard output.
		long time = System.currentTimeMillis();
		ComputeServiceContext context = createComputeContext();
		System.out.println("Create compute service "
				+ (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		ComputeService computeService = context.getComputeService();
		System.out.println("Create template "
				+ (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		Template template;
		// Any failure while building the template is logged and yields an empty list before any
		// node is created.
		try {
			template = computeService.templateBuilder()
					.osFamily(OsFamily.LINUX).locationId(REGION)
					.imageId(IMAGE_ID).hardwareId(getHardwareId(type)).build();
		} catch (Exception e) {
			Utils.logException(e);
			return Collections.emptyList();
		}

		System.out.println("A " + (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		AWSEC2TemplateOptions ec2Options = template.getOptions().as(
				AWSEC2TemplateOptions.class);
		// Places nodes in the configured security group and tags them with the same value as
		// Client metadata.
		ec2Options.securityGroupIds(config.getAwsGroup());
		ec2Options.userMetadata("Client", config.getAwsGroup());

		System.out.println("Create nodes " + (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		try {
			List<String> nodeIps = new ArrayList<String>();
			// The UUID group name is what retrieveInstances and stopInstances later match on by
			// name prefix.
			Set<? extends NodeMetadata> nodes = computeService
					.createNodesInGroup(config.getUUID(), count, template);

			System.out.println("Nodes " + nodes.size() + " "
					+ (System.currentTimeMillis() - time));

			time = System.currentTimeMillis();
			// Each public address is returned and registered; a registration failure is logged but
			// the address stays in the result.
			for (NodeMetadata node : nodes) {
				for (String ip : node.getPublicAddresses()) {
					nodeIps.add(ip);
					try {
						lighthouse.addRemoteManually(ip,
								RemoteGensearchNGS.Type.Cloud,
								getAccessPoint());
					} catch (UnknownHostException e) {
						Utils.logException(e);
					}
				}
				System.out.println("Node " + node.getHostname() + " "
						+ (System.currentTimeMillis() - time));
				time = System.currentTimeMillis();
			}

			context.close();

			return nodeIps;

		} catch (RunNodesException e) {
			Utils.logException(e);
			// When only some nodes start, the ones that did start are destroyed, and the method
			// then returns an empty list.
			for (NodeMetadata node : e.getSuccessfulNodes()) {
				try {
					computeService.destroyNode(node.getId());
				} catch (RuntimeException e2) {
					Utils.logException(e2);
				}
			}
		} catch (RuntimeException e) {
			Utils.logException(e);
		}

		return Collections.emptyList();
	}

	/**
	 * A null list targets every node in the UUID group; an empty list returns at once without
	 * contacting the cloud. Otherwise a node is destroyed when any of its public addresses is in
	 * the list.
	 */
	@Override
	public void stopInstances(final List<String> ips) {

		if (ips != null && ips.size() == 0) {
			return;
		}
		System.out.println("Get compute context");
		ComputeService computeService = createComputeContext()
				.getComputeService();

		System.out.println("Delete nodes");
		try {
			Set<? extends NodeMetadata> destroyed = computeService
					.destroyNodesMatching(new Predicate<NodeMetadata>() {

						@Override
						public boolean apply(NodeMetadata meta) {
							if (meta != null && meta.getName() != null) {
								if (meta.getName().startsWith(config.getUUID())) {

									if (ips == null) {
										return true;
									}

									Set<String> publicIps = meta.getPublicAddresses();
									for (String ip : ips) {
										if (publicIps.contains(ip)) {
											return true;
										}
									}

								}
							}
							return false;
						}
					});

			// Unregisters every public address of each destroyed node from the lighthouse.
			for (NodeMetadata meta : destroyed) {
				Set<String> publicIps = meta.getPublicAddresses();
				for (String ip : publicIps) {
					System.out.println("Delete remote " + ip);
					try {
						lighthouse.removeRemote(InetAddress.getByName(ip));
					} catch (UnknownHostException e) {
						Utils.logException(e);
					}
				}
			}

		} catch (Exception e) {
			Utils.logException(e);
			// On failure the given addresses are still removed from the lighthouse, whether or not
			// their nodes were destroyed.
			if (ips != null) {
				for (String ip : ips) {
					try {
						lighthouse.removeRemote(InetAddress.getByName(ip));
					} catch (UnknownHostException e2) {
						Utils.logException(e2);
					}
				}
			}
		}
	}

	/**
	 * Collects the address of every lighthouse remote of type Cloud; with none, the empty list
	 * makes the call return without contacting the cloud.
	 */
	@Override
	public void stopInstances() {
		List<String> ips = new ArrayList<>();
		for (RemoteGensearchNGS remote : lighthouse.getRemotes()) {
			if (remote.getType() == RemoteGensearchNGS.Type.Cloud) {
				ips.add(remote.getIp().getHostAddress());
			}
		}
		stopInstances(ips);
	}

	/**
	 * Passing null destroys every node with the UUID prefix, including ones never registered with
	 * the lighthouse.
	 */
	public void stopAll() {
		stopInstances(null);
	}

	@Override
	public boolean isCloudConfigured() {
		// These three values are the credentials and security group the other methods here use.
		boolean configAvailable = !config.getAwsUser().isEmpty()
				&& !config.getAwsSecret().isEmpty()
				&& !config.getAwsGroup().isEmpty();
		return configAvailable;
	}

	@Override
	public boolean isCloudAvailable() {
		// Always true here; whether settings exist is answered separately by isCloudConfigured.
		return true;
	}
}
