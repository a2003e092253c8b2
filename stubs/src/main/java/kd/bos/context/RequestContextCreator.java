// Stand-in for the BOS platform's kd.bos.context.RequestContextCreator: sets the current thread's request
// context for a tenant and an account.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForPreheat(String tenantId, String accountId) {
        RequestContext context = RequestContext.create();
        context.setTenantId(tenantId);
        context.setAccountId(accountId);
        return context;
    }
}
