/*
 * Single lifecycle hook: PostFuncInstaller calls start on each discovered function after loading.
 */
package kd.bos.monitor.postfunction;

public interface PostFunc {

	void start();

}
