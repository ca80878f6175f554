package app.contract;

import static org.junit.Assert.assertTrue;

import app.base.BaseContract;

import org.junit.Test;

public class SyncContractTest {
    @Test
    public void isABaseContract() {
        assertTrue(BaseContract.class.isAssignableFrom(SyncContract.class));
    }
}
