// Stand-in for the BOS platform's kd.bos.framework.zoowhisper.ZooEventifyCenterFactory: the one messaging centre.
package kd.bos.framework.zoowhisper;

public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter CENTER = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return CENTER;
    }
}
