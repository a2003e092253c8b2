/*
 * Contract for a simulation that can be started and stopped and can report whether it is running,
 * starting, and its status text.
 */
package kd.bos.monitor.service.simulation;

public interface Simulate {

	public void start();

	public void stop();

	public boolean isStart();

	/**
	 * 开始中
	 *
	 * @return
	 */
	public boolean isStarting();

	public String getStatus();

}
