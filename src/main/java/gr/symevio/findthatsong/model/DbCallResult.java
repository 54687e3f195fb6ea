/*
 * Result of a database call. It records which kind of statement ran, whether errors occurred with
 * their description, and a numeric result.
 */
package gr.symevio.findthatsong.model;

public class DbCallResult {
	public static final int EXECUTED_INSERT=0;
	public static final int EXECUTED_UPDATE=1;
	/**
	 * Holds EXECUTED_INSERT or EXECUTED_UPDATE; an int field defaults to 0, so a result whose kind
	 * was never set reads as an insert.
	 */
	private int executed;
	private boolean errors;
	private String error_description;
	private long execution_result;

	
	public int getExecuted() {
		return executed;
	}
	public void setExecuted(int executed) {
		this.executed = executed;
	}
	public boolean isErrors() {
		return errors;
	}
	public void setErrors(boolean errors) {
		this.errors = errors;
	}
	public String getError_description() {
		// Returns an empty string instead of null, so callers can concatenate or display it
		// without a null check.
		return error_description==null?"":error_description;
	}
	public void setError_description(String error_description) {
		this.error_description = error_description;
	}
	public long getExecution_result() {
		return execution_result;
	}
	public void setExecution_result(long execution_result) {
		this.execution_result = execution_result;
	}
}
