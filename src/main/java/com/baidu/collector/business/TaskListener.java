/*
 * Callback pair the tasks call when background work ends; the argument's type varies by task.
 */
package com.baidu.collector.business;

public interface TaskListener {

	public void onSuccess(Object object);

	public void onError(Object object);
	
}
