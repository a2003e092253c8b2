/*
 * Runs the loader to fill PostFuncFactory, then calls start on each function in list order.
 */
package kd.bos.monitor.postfunction;

public class PostFuncInstaller {

    public static void install() {
        PostFuncClassloader loader = new PostFuncClassloader();
        loader.process();

        PostFuncFactory.getFunctions().forEach(x -> x.start());
    }
}
