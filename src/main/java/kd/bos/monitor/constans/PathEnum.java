/*
 * Lists monitor service paths and tells whether a request path ends with any of them.
 */
package kd.bos.monitor.constans;

public enum PathEnum {
    CANSTOPK8S("/monitor0/service/canstopk8s"), EXITCLUSTER("/monitor0/service/exitcluster"),;
    private String path;

    public String getPath() {
        return path;
    }

    PathEnum(String path){
        this.path = path;
    }


    public static boolean containsPath(String requestPath)
    {
        for (PathEnum pathEnum : PathEnum.values())
        {
            // This is a suffix match, so any prefix before the path still matches; a null path
            // matches nothing.
            if(requestPath != null && requestPath.endsWith(pathEnum.getPath()))
            {
                return true;
            }
        }
        return false;
    }
}
