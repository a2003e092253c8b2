/*
 * Holds one collection request: the target process id, whether only live objects are counted, the
 * class-name filter, and the maximum number of rows to render.
 */
package kd.bos.monitor.objmem;

public class CollectTask {

	private int pid;

	private boolean live;

	private String clsName;

	private int number;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public String getClsName() {
		return clsName;
	}

	public void setClsName(String clsName) {
		this.clsName = clsName;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
