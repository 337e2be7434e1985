/*
 * Runs a Function on its own thread and keeps its return value in result. getResult starts the
 * thread if it is still new, then waits until timeoutMillis after start(). If the thread is still
 * alive by then, it stops the thread and throws InterruptedException.
 */
package beldetia.marvin.io.formats.name.nameexport;

public class TimeLimitedTask extends Thread {
	int timeoutMillis;
	Function function;
	public Object result;
	long startTime;
	
	public static interface Function {
		Object run();
	}

	public TimeLimitedTask(int timeoutMillis, Function function) {
		this.timeoutMillis = timeoutMillis;
		this.function = function;
	}
	
	@Override
	public void start() {
		super.start();
		// The deadline is measured from just after the thread starts.
		startTime = System.currentTimeMillis();
	}
	
	@Override
	public void run() {
		result = function.run();
	}

	/**
	 * Starts the task if needed and waits at most timeoutMillis from its start for the result.
	 */
	public Object getResult() throws InterruptedException {
		if (getState() == Thread.State.NEW) {
			start();
		}
		
		// For example, with a 1000 ms timeout and 400 ms elapsed, it joins for 600 ms. If time has
		// already run out, it skips the join.
		long remainingTimeMillis = timeoutMillis - (System.currentTimeMillis() - startTime);
		if (remainingTimeMillis > 0) {
			join(remainingTimeMillis);
		}

		if (isAlive()) {
			stop();
			throw new InterruptedException("Timeout after " + timeoutMillis + "ms");
		}

		return result;
	}

}
