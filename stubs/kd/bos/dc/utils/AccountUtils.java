// Stand-in for the host platform's API (kd.bos): resolves the data-centre account of a request. There is
// one data centre here, so the account is the one asked for.
package kd.bos.dc.utils;

public final class AccountUtils {

    private AccountUtils() {
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId);
    }

    public static class Account {
        private final String accountId;

        public Account(String accountId) {
            this.accountId = accountId;
        }

        public String getAccountId() {
            return accountId;
        }
    }
}
