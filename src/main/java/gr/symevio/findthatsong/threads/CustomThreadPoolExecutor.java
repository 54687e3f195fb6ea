/*
 * A ThreadPoolExecutor with no added behaviour: its only constructor passes pool sizes, keep-alive
 * and work queue unchanged to the superclass.
 */
package gr.symevio.findthatsong.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool that runs the thumbnail Downloaders of the history list.
 */
public class CustomThreadPoolExecutor extends ThreadPoolExecutor {

	public CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

}
