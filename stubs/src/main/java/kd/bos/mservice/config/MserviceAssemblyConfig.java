// Stand-in for the BOS platform's MserviceAssemblyConfig: the micro-service RPC type of this node, read from
// the system property -Dmservice.rpc.type (dubbo, feign or assembly; unset gives null).
package kd.bos.mservice.config;

public final class MserviceAssemblyConfig {
    public static final String RPC_TYPE_PROPERTY = "mservice.rpc.type";

    private MserviceAssemblyConfig() {
    }

    public static String getMserviceRpcType() {
        return System.getProperty(RPC_TYPE_PROPERTY);
    }
}
