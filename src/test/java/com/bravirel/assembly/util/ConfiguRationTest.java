/*
 * Checks that ConfiguRation values outlive the instance that wrote them. A value stored by one
 * instance is read back by a new one on the same application. Storing null makes the read return
 * the given default. A key never written also returns its default.
 */
package com.bravirel.assembly.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfiguRationTest {

    @Test
    public void keepsValuesAcrossInstancesAndNullClears() {
        new ConfiguRation(RuntimeEnvironment.getApplication()).shardString("uid", "42");
        ConfiguRation config = new ConfiguRation(RuntimeEnvironment.getApplication());
        assertEquals("42", config.getShardString("uid", null));
        config.shardString("uid", null);
        assertNull(config.getShardString("uid", null));
        assertEquals("def", config.getShardString("token", "def"));
    }
}
