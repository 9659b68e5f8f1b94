/*
 * Simulates a job for the job framework. runJob takes up to 100 steps of 30 ms each, reporting
 * progress 0 to 99 between startProcessStep and endProcessStep, and leaves the loop early once
 * stop is set. An interrupt is logged, and finished is called either way.
 */
package genetics.apps.framework.data.internal.jobs.fake;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.lib.tools.Utils;

public class FakeJob extends AbstractJob {
	
	public FakeJob() {
		this.valid = true;
	}


	public void runJob() {

		try {
			for (int i = 0; i < 100 && !stop; i++) {
				startProcessStep();

				setProgress(i);

				Thread.sleep(30);

				endProcessStep();
			}

		} catch(InterruptedException ex ) {
			Utils.logException(ex);
		}
		System.out.println("ended");
		finished();
	}


	public String getName() {
		return "Fake job";
	}


	public String getContextName() {
		return "";
	}


	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}


	@Override
	public long getStartTime() {
		return -1;
	}

}
