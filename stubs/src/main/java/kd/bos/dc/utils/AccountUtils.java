// Stand-in for the BOS platform's kd.bos.dc.utils.AccountUtils: looks up the accounts put in through
// register(Account).
package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

public final class AccountUtils {
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

    private AccountUtils() {
    }

    public static void register(Account account) {
        ACCOUNTS.put(account.getAccountId(), account);
    }

    public static void remove(String accountId) {
        ACCOUNTS.remove(accountId);
    }

    /** The registered account; an unknown id throws IllegalArgumentException. */
    public static Account getAccountById(String accountId) {
        Account a = accountId == null ? null : ACCOUNTS.get(accountId);
        if (a == null) {
            throw new IllegalArgumentException("unknown account: " + accountId);
        }
        return a;
    }
}
