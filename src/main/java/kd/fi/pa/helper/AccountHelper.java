/*
 * Collects the ids of accounts in bd_accountview that belong to one account table and have
 * profit-and-loss type "0", returned as a set.
 */
package kd.fi.pa.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目(bd_accountview)
 */
public final class AccountHelper {

    private AccountHelper() {
    }

    /**
     * 科目表中损益类(损益类型为0)科目的id
     */
    public static Set<Long> queryAccountPltype0Set(Long accountTableId) {
        Set<Long> accountIds = new HashSet<>();
        QFilter[] filters = new QFilter("accounttable", "=", accountTableId).and("pltype", "=", "0").toArray();
        // Both conditions are ANDed. An account table with no matching accounts yields an empty
        // set.
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id", filters)) {
            accountIds.add(account.getLong("id"));
        }
        return accountIds;
    }
}
