// Stand-in for the BOS platform's kd.bos.dc.api.model.Account: a data center account (id, tenant, name, number).
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String tenantId;
    private final String accountName;
    private final String accountNumber;

    public Account(String accountId, String tenantId, String accountName, String accountNumber) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.accountName = accountName;
        this.accountNumber = accountNumber;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }
}
