/*
 * Runs an external command as a child process and routes its streams. Standard output goes to a
 * file or is read and discarded; standard error goes to a file, to listeners line by line, or into
 * a returned string. Environment, output targets and listeners must be set before start, which
 * blocks until the process ends and then records its exit code. getOutputStream waits on a
 * semaphore that start releases once exec has been tried, so another thread can write to the
 * process's input.
 */
package genetics.lib.data.nat;

import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class ApplicationLauncher {
	
	private String[] command;
	private Process process = null;
	private List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();
	private File output = null;
	private File outputError = null;
	private boolean returnErrors;
	private String[] envVariables = null;
	/**
	 * Stays Integer.MAX_VALUE if start was never called or failed before the process ended.
	 */
	private int exitValue = Integer.MAX_VALUE;

	public ApplicationLauncher(String[] command) {
		this.command = command;
	}
	
	/**
	 * Copies the current environment with path appended to PATH, or added as PATH when absent;
	 * start then passes this array instead of the inherited environment. E.g. PATH=/usr/bin with
	 * path tools gives PATH=/usr/bin:tools on Unix.
	 */
	public void setPath(String path) {
		Map<String,String> env = System.getenv();
		boolean hasPath = env.containsKey("PATH");
		int size = env.size();
		
		if (!hasPath) {
			size += 1;
		}
		
		// One extra slot when PATH is missing, filled after the loop.
		envVariables = new String[size];
		String[] keys = env.keySet().toArray(new String[0]);	
		for (int i = 0; i < env.size(); i++) {
			String var = env.get(keys[i]);
			if (keys[i].equals("PATH")) {
				var += File.pathSeparator + path;
			} 
			envVariables[i] = keys[i] + "=" + var;
		}
		
		if (!hasPath) {
			envVariables[env.size()] = "PATH=" + path;
		}		
	}
	
	/**
	 * Hands every stderr line to each listener in order; a read failure ends the loop without
	 * notice.
	 */
	private static class ApplicationErrorOutputThread implements Runnable {

		private Process process;
		private List<ApplicationListener> listeners;

		public ApplicationErrorOutputThread(Process process, List<ApplicationListener> listeners) {
			this.process = process;
			this.listeners = listeners;
		}
		
		@Override
		public void run() {
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String line;
			try {
				while ((line = in.readLine()) != null) {					
					for (ApplicationListener listener : listeners) {
						listener.readLine(line);
					}
				}
				in.close();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Consuming stdout matters because a full pipe would block the child process.
	 */
	private static class ApplicationOutputThread implements Runnable {

		private Process process = null;
		private File output = null;

		public ApplicationOutputThread(Process process, File output) {
			this.process = process;
			this.output = output;
		}
		
		@Override
		public void run() {
			if (output != null) {
				try {
					Cache.copy(process.getInputStream(), new FileOutputStream(output), null, -1);
				} catch (Exception e) {
					Utils.logException(e);
				}
			} else {
				// drain the standard output so the process does not block
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				try {
					while (in.readLine() != null) {					
						
					}
					in.close();
				} catch (IOException e) {
					Utils.logException(e);
				}
			}			
		}
	}

	public void setOutputFile(File output) {
		this.output = output;
	}
	
	public void setOutputErrorFile(File outputError) {
		this.outputError = outputError;
	}

	/**
	 * Each part is followed by one space, so the result ends with a space and parts containing
	 * spaces are not quoted.
	 */
	public String getCommandString() {
		String temp = "";
		for (String part : command) {
			temp += part + " ";
		}
		return temp;
	}
	
	/**
	 * Starts with no permits; start releases one, so only one getOutputStream call per start
	 * returns.
	 */
	private Semaphore outputSemaphore = new Semaphore(0);


	public OutputStream getOutputStream() throws InterruptedException {
		outputSemaphore.acquire();
		// Null when exec failed.
		if (process != null) {
			return process.getOutputStream();
		}
		return null;
	}

	public String start() {
		String errors = null;
		try {
			try {
				process = Runtime.getRuntime().exec(command, envVariables);
			} finally {
				// Released in finally so a waiting getOutputStream caller wakes even when exec
				// throws.
				outputSemaphore.release();
			}

			// The error thread is always created but started only when stderr is neither copied to
			// a file nor collected; joining an unstarted thread returns at once.
			Thread errorThread = new Thread(new ApplicationErrorOutputThread(process, listeners));
			if (outputError == null && !returnErrors) {
				errorThread.start();
			}

			Thread outputThread = new Thread(new ApplicationOutputThread(process, output));
			outputThread.start();  
			if (outputError != null) {
				// Copies stderr on this thread while the output thread reads stdout in parallel.
				Cache.copy(process.getErrorStream(), new FileOutputStream(outputError), null, -1);
			} else {
				if (returnErrors) {
					errors = getErrors();
				}
			}
			
			// Both streams are fully consumed before waitFor, so the child cannot stall on a full
			// pipe.
			outputThread.join();
			errorThread.join();			
			
			process.waitFor();
			process.destroy();
			exitValue = process.exitValue();
		} catch (Exception e) {
			// On failure the exception is logged and errors may stay null.
			Utils.logException(e);
		}
		return errors;
	}

	/**
	 * Reads stderr to its end, each line followed by a newline; a read failure returns what was
	 * read so far.
	 */
	private String getErrors() {
		String line;
		String errors = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		try {
			while ((line = in.readLine()) != null) {					
				errors += line + "\n";
			}
		} catch (Exception e) {
			
		} finally {
			try {
				in.close();
			} catch (IOException e) {				
			}
		}
		return errors;		
	}

	/**
	 * Sleeps delay milliseconds and then destroys the process, even if the sleep is interrupted;
	 * before start it does nothing.
	 */
	public void killApplication(int delay) {
		if (process != null) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process.destroy();
		}
	}

	/**
	 * Each listener receives every stderr line unless an error file is set or returnErrors is
	 * enabled. Adding the same listener twice has no effect.
	 */
	public void addErrorOutputListener(ApplicationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setReturnErrors(boolean returnErrors) {
		this.returnErrors = returnErrors;		
	}

	public int getExitValue() {
		return exitValue;
	}
}
