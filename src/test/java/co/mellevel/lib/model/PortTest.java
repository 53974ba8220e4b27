package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The pingers pick a server's port by sorting on delay; the server cache stores ports serialized.
 */
public class PortTest {

    private static Port port(int number, int rate, long avg) {
        Port port = new DefaultPort("10.0.0.1", "udp", number);
        port.setDelay(rate, avg);
        return port;
    }

    @Test
    public void sortingPutsTheFastestPortFirstAndLossCounts() {
        Port slow = port(1, 100, 300);
        Port lossy = port(2, 50, 100);   // 100 ms with half the pings lost weighs as 200
        Port fast = port(3, 100, 80);
        List<Port> ports = new ArrayList<>(Arrays.asList(slow, lossy, fast));

        Collections.sort(ports);

        assertEquals(Arrays.asList(fast, lossy, slow), ports);
        assertEquals(200, lossy.delay);
    }

    @Test
    public void unansweredPortCountsAsUnreachable() {
        Port port = port(1, 100, 80);
        port.setDelay(0, 0L);
        assertTrue(port.delay <= 0);
    }

    @Test
    public void cloneIsIndependentAndKeepsThePortKind() {
        PriorPort original = new PriorPort("key", "10.0.0.2", "tcp", 443, "t1", "AES-128-GCM", "AES-256-GCM", "vest", "p");
        original.delay = 120;

        Port copy = original.clone();
        copy.delay = 900;

        assertNotSame(original, copy);
        assertTrue(copy instanceof PriorPort);
        assertEquals("key", copy.obscureKey);
        assertEquals(120, original.delay);
    }

    @Test
    public void portSurvivesTheSerializedServerCache() throws Exception {
        PriorPort original = new PriorPort("key", "10.0.0.2", "tcp", 443, "t1", "c", "dc", "xray", "plugin-cfg");
        original.delay = 55;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(original);
        }
        Port read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (Port) in.readObject();
        }

        assertEquals(original.mainInfo(), read.mainInfo());
        assertEquals(55, read.delay);
        assertEquals("xray", read.pluginName);
    }
}
