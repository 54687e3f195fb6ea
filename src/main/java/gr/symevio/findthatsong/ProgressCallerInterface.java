/*
 * Lets background work report progress, set its maximum, post messages and check for cancellation.
 */
package gr.symevio.findthatsong;

public interface ProgressCallerInterface {

	public void myIncreaseProgress(int progress);
	
	public void myPublishProgress(String message);
	
	public boolean isCanceled();
	
	public void myMaxProgress(int max);
	
}
