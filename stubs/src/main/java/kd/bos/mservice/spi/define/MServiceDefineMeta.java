// Stand-in for the BOS platform's MServiceDefineMeta: the definition of one micro service (name, group, apps,
// protocols, codecs, interface, implementation, description and methods). A plain bean filled through setters
// and addMethod.
package kd.bos.mservice.spi.define;

import java.util.ArrayList;
import java.util.List;

public class MServiceDefineMeta {
    private String serviceName;
    private String group;
    private String[] appIds;
    private List<String> transProtocolTypes = new ArrayList<>();
    private List<String> dataCodecs = new ArrayList<>();
    private String serviceInterface;
    private String serviceImplClass;
    private String serviceDesc;
    private final List<MethodDefine> methods = new ArrayList<>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /** The apps the service is deployed for; null means all apps. */
    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public List<String> getTransProtocolTypes() {
        return transProtocolTypes;
    }

    public void setTransProtocolTypes(List<String> transProtocolTypes) {
        this.transProtocolTypes = transProtocolTypes;
    }

    public List<String> getDataCodecs() {
        return dataCodecs;
    }

    public void setDataCodecs(List<String> dataCodecs) {
        this.dataCodecs = dataCodecs;
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getServiceImplClass() {
        return serviceImplClass;
    }

    public void setServiceImplClass(String serviceImplClass) {
        this.serviceImplClass = serviceImplClass;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    public List<MethodDefine> getMethods() {
        return methods;
    }

    public MServiceDefineMeta addMethod(String name, String path, String desc) {
        methods.add(new MethodDefine(name, path, desc));
        return this;
    }

    /** One method of the service: its name, request path and description. */
    public static class MethodDefine {
        private final String serviceMethodName;
        private final String serviceMethodPath;
        private final String serviceMethodDesc;

        public MethodDefine(String serviceMethodName, String serviceMethodPath, String serviceMethodDesc) {
            this.serviceMethodName = serviceMethodName;
            this.serviceMethodPath = serviceMethodPath;
            this.serviceMethodDesc = serviceMethodDesc;
        }

        public String getServiceMethodName() {
            return serviceMethodName;
        }

        public String getServiceMethodPath() {
            return serviceMethodPath;
        }

        public String getServiceMethodDesc() {
            return serviceMethodDesc;
        }
    }
}
