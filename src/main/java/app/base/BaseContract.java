package app.base;

/**
 * Base of the contract interfaces (app.contract.SyncContract); it declares nothing.
 */
public interface BaseContract {
}
