/*
 * Declares a contract interface that adds nothing to BaseContract.
 */
package app.contract;

import app.base.BaseContract;

public interface SyncContract extends BaseContract {
}
