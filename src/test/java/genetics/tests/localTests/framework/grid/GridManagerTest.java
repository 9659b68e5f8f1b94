/*
 * Tests two network helpers. GridManager.getIps turns an address pattern into a list of addresses:
 * a plain address gives just itself, and a dash range on the last octet gives one address per
 * value. LighthousePacket is built from a type, a version and access points, then rebuilt from its
 * getData output, and the type, version and access point count must match between the two.
 */
package genetics.tests.localTests.framework.grid;

import static org.junit.Assert.assertEquals;

import genetics.apps.framework.gui.tools.grid.GridManager;
import genetics.lib.resources.network.GensearchNGSAccessPoint;
import genetics.lib.resources.network.LighthousePacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GridManagerTest {

	@Test
	public void testIpPatternBasic() {
		String pattern = "1.1.1.1";
		List<String> ips = GridManager.getIps("1.1.1.1");
		assertEquals(1, ips.size());
		assertEquals("1.1.1.1", ips.get(0));
	}

	@Test
	public void testIpPatternRange() {
		String pattern = "1.1.1.1-3";
		// The range 1-3 on the last octet is inclusive at both ends, giving three addresses in
		// ascending order.
		List<String> ips = GridManager.getIps("1.1.1.1-3");
		assertEquals(3, ips.size());
		assertEquals("1.1.1.1", ips.get(0));
		assertEquals("1.1.1.2", ips.get(1));
		assertEquals("1.1.1.3", ips.get(2));
	}
	
	@Test
	public void testLighthousePacketEmpty() {
		LighthousePacket pkt = new LighthousePacket(LighthousePacket.Packet.ANNOUNCEMENT, 1.23, Collections.EMPTY_LIST);
		// The copy is rebuilt only from pkt.getData() with null as its first argument, so equal
		// type and version show that both travel inside the data.
		LighthousePacket pkt2 =new LighthousePacket(null, pkt.getData());
		assertEquals(LighthousePacket.Packet.ANNOUNCEMENT, pkt.getType());
		assertEquals(pkt.getType(),pkt2.getType());
		// The version is a double, so it is compared within a 0.001 tolerance.
		assertEquals(1.23, pkt.getVersion(), 0.001);
		assertEquals(pkt.getVersion(), pkt2.getVersion(), 0.001);
		assertEquals(0, pkt.getAccessPoints().size());
	}

	@Test
	public void testLighthousePacketAPs() {
		List<GensearchNGSAccessPoint> aps = new ArrayList<GensearchNGSAccessPoint>();
		aps.add(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.RMI, 10));
		aps.add(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.POPJavaDeamon, 29));
		LighthousePacket pkt = new LighthousePacket(LighthousePacket.Packet.SCAN, 2.23, aps);
		LighthousePacket pkt2 =new LighthousePacket(null, pkt.getData());
		assertEquals(LighthousePacket.Packet.SCAN, pkt.getType());
		assertEquals(pkt.getType(),pkt2.getType());
		assertEquals(2.23, pkt.getVersion(), 0.001);
		assertEquals(pkt.getVersion(), pkt2.getVersion(), 0.001);
		assertEquals(aps.size(), pkt.getAccessPoints().size());
		// Only the count is compared, so two access points of different service types must come
		// back from the data, but their contents are not checked.
		assertEquals(aps.size(), pkt2.getAccessPoints().size());
	}
}
