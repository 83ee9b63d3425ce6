package com.caldato.seekinventory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SaveTest extends ServerTest {
    @Test
    void saveTakesASnapshotOfOneself() throws Exception {
        start();
        String out = run("@Alex join op", "@Alex give 0 DIAMOND 5", "@Alex /seekinventory save");
        assertTrue(out.contains("[Alex] Snapshot saved."), out);
    }
}
