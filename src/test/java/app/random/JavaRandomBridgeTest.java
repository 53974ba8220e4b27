package app.random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Random;
import org.junit.Test;

public class JavaRandomBridgeTest {

    private static JavaRandomBridge bridge(long seed) {
        Random delegate = new Random(seed);
        return new JavaRandomBridge() {
            @Override
            public Random getDelegate() {
                return delegate;
            }
        };
    }

    @Test
    public void nextBitsKeepsTheUpperBitsOfTheDelegatesDraw() {
        Random same = new Random(42);
        JavaRandomBridge random = bridge(42);
        assertEquals(same.nextInt() >>> 24, random.nextBits(8));
        assertEquals(same.nextInt(), random.nextBits(32));
        assertEquals(0, random.nextBits(0));
    }

    @Test
    public void nextBytesFillsAndReturnsTheGivenArray() {
        byte[] expected = new byte[5];
        new Random(7).nextBytes(expected);
        byte[] array = new byte[5];
        assertSame(array, bridge(7).nextBytes(array));
        assertArrayEquals(expected, array);
    }

    @Test
    public void emptyRangesAreRejected() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> RandomKtKt.checkIntRange(3, 3));
        assertEquals("Random range is empty: [3, 3).", e.getMessage());
        RandomKtKt.checkLongRange(1L, 2L);
        assertThrows(IllegalArgumentException.class, () -> RandomKtKt.checkDoubleRange(2.0, 1.0));
    }
}
