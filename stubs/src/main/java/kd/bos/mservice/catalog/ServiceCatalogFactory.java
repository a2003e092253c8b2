// Stand-in for the BOS platform's ServiceCatalogFactory: hands out this node's one ServiceCatalog.
package kd.bos.mservice.catalog;

public final class ServiceCatalogFactory {
    private static final ServiceCatalog CATALOG = new ServiceCatalog();

    private ServiceCatalogFactory() {
    }

    public static ServiceCatalog getCatalog() {
        return CATALOG;
    }
}
