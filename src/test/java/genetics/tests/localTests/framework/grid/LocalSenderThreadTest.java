/*
 * Tests LocalSenderThread against a reflection proxy standing in for the remote worker. The test
 * feeds it a queue of record batches, waits for a ping and then stops it from the test thread.
 */
package genetics.tests.localTests.framework.grid;

import static org.junit.Assert.assertFalse;

import genetics.apps.framework.data.external.align.gensearch2.data.RawRead;
import genetics.apps.framework.data.external.align.gensearch2.data.Record;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.LocalSenderThread;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.interfaces.RemoteWorkerNodeInterface;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class LocalSenderThreadTest {

	/**
	 * The remote takes a batch but never answers, so after the end marker the sender pings while it
	 * waits for the record; stop() from another thread ends the sender and leaves the caller
	 * uninterrupted.
	 */
	@Test
	public void stopEndsSenderWaitingForAnswers() throws Exception {
		CountDownLatch pinged = new CountDownLatch(1);
		// The handler answers every interface call: ping counts down the latch, queueRead answers
		// 0.5, and everything else returns null.
		RemoteWorkerNodeInterface remote = (RemoteWorkerNodeInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RemoteWorkerNodeInterface.class }, (proxy, method, args) -> {
					if (method.getName().equals("ping"))
						pinged.countDown();
					return method.getName().equals("queueRead") ? 0.5 : null;
				});
		BlockingQueue<Record[]> input = new ArrayBlockingQueue<>(4);
		// Starts empty and is handed to the sender, which shares it with this test.
		Map<Integer, Record> threating = new ConcurrentHashMap<>();
		input.put(new Record[] { new Record(1, new RawRead("r1".getBytes(), "ACGTACGTACGT".getBytes(), "IIIIIIIIIIII".getBytes()), null) });
		// The empty batch is the end marker that follows the one real batch.
		input.put(new Record[0]);
		LocalSenderThread sender = new LocalSenderThread(input, threating, 10);
		sender.setRemote(remote);
		Thread thread = new Thread(sender);
		thread.start();
		// Blocks until the first ping, so stop() only runs once the sender has entered its waiting
		// phase.
		pinged.await();
		sender.stop();
		// Thread.interrupted() also clears the flag it reports.
		assertFalse(Thread.interrupted());
		// The bounded join keeps a sender that ignores stop() from hanging the test; the isAlive
		// assert then fails instead.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
