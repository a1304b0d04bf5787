package bratania.android.geohash12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Geohash12Test {

    @Test
    public void encodesKnownPlaceAndDecodesBackWithinTheCell() {
        assertEquals("u4pruydqqvj8", Geohash12.encode(57.64911, 10.40744));
        double[] latLng = Geohash12.decode("u4pruydqqvj8");
        // A 12-character cell is about 1.7e-7 degrees high and 3.4e-7 degrees wide.
        assertEquals(57.64911, latLng[0], 1e-6);
        assertEquals(10.40744, latLng[1], 1e-6);
    }

    @Test
    public void decodeOfTheNumberAgreesWithDecodeOfTheString() {
        long number = Geohash12.encodeInt(51.5074, -0.1278);
        assertArrayEquals(Geohash12.decode("gcpvj0duq533"), Geohash12.decode(number), 0);
    }
}
