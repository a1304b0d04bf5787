package bratania.android.geohash12;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This is a geohash utility class for Android.
 * 
 */
public final class Geohash12 {

    /**
     * Name of this library.
     * 
     */
    public static final String LIB_NAME = "Geohash12"; //$NON-NLS-1$

    /**
     * Version name of this library.
     * 
     */
    public static final String LIB_VERSION_NAME = "4.1.0"; //$NON-NLS-1$

    /**
     * NOTE: This id is for identifying the library ONLY. Do <b>NOT</b> change
     * it.
     * 
     */
    public static final String UUID = "bc9e0bb5-4d58-4543-98c9-bb3defd351e4";//$NON-NLS-1$

    /**
     * For logging.
     * 
     */
    public static final String TAG = "GH12_9DB4F976_4.1.0"; //$NON-NLS-1$

    /**
     * Release date.
     * 
     */
    public static final Calendar RELEASE_DATE = new GregorianCalendar(2017,
            Calendar.DECEMBER,
            03);

    /**
     * Minimum value of latitude, which is {@value} .
     * 
     */
    public static final double MIN_LATITUDE = -90;

    /**
     * Maximum value of latitude, which is {@value} .
     * 
     */
    public static final double MAX_LATITUDE = 90;

    /**
     * Minimum value of longitude, which is {@value} .
     * 
     */
    public static final double MIN_LONGITUDE = -180;

    /**
     * Maximum value of longitude, which is {@value} .
     * 
     */
    public static final double MAX_LONGITUDE = 180;

    /**
     * Length of the geohash, which is 12.
     * 
     */
    public static final int GEOHASH_LEN = 12;

    /**
     * Number of bits of the geohash, which is {@value} .
     * 
     */
    public static final int GEOHASH_BITS = GEOHASH_LEN * 5;

    /**
     * Index of the higest bit, which is {@code GEOHASH_BITS - 1}, which is
     * {@value} .
     * 
     */
    public static final int GEOHASH_BITS_HI = GEOHASH_BITS - 1;

    /**
     * The maximum value of the integer geohash, which is {@value} -
     * {@code 0xfffffffffffffffL}.
     * 
     */
    public static final long MAX_INT_GEOHASH = 1152921504606846975L;

    /**
     * The {@code base32} string, for converting to and from geohash.
     * 
     */
    public static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"; //$NON-NLS-1$

    /**
     * Number of bits in one geohash character.
     * 
     */
    public static final int GEOBYTE_SIZE = 5;

    /**
     * Geohash encoding algorithm.
     * 
     * @param lat
     *            latitude.
     * @param lng
     *            longitude.
     * @param bits
     *            if you want to get all bits of the latitude/longitude. If you
     *            don't want to, then set it to {@code null}.
     * @return the geohash as a number, holding {@link #GEOHASH_BITS} bits.
     */
    public static long encodeInt(double lat, double lng, byte[] bits) {
        //Used in step 2
        double[][] ranges = {
            {
                MIN_LONGITUDE, MAX_LONGITUDE
            },
            {
                MIN_LATITUDE, MAX_LATITUDE
            }
        };

        double[] latlngs = {
            lng, lat
        };

        int i = 0;
        double mid;
        long geohash = 0;
        // Bits are only written out when the caller's array holds exactly GEOHASH_BITS entries;
        // any other length, or null, is ignored without error.
        boolean needBits = (bits != null && bits.length == GEOHASH_BITS);

        // Each of the 12 characters takes 5 bits, and the bits alternate between longitude and
        // latitude, with longitude first.
        for (int j = 0; j < GEOHASH_LEN; j++) {
            for (int k = 0; k < GEOBYTE_SIZE; k++) {
                //Step 2: divide the interval
                mid = (ranges[i][0] + ranges[i][1]) / 2;

                // A value exactly on the midpoint goes to the lower half, so 0 longitude gives a
                // first bit of 0.
                if (latlngs[i] <= mid) {
                    ranges[i][1] = mid;
                    if (needBits)
                        bits[j * GEOBYTE_SIZE + k] = 0;
                } else {
                    ranges[i][0] = mid;

                    if (needBits)
                        bits[j * GEOBYTE_SIZE + k] = 1;

                    // Bit index j * 5 + k maps to shift 59 - index, so the first bit is the
                    // highest of the 60 bits. For example, j = 0 and k = 0 sets 1L << 59.
                    geohash |= (1L << (GEOHASH_BITS_HI - j * GEOBYTE_SIZE - k));
                }

                // Flips between longitude (0) and latitude (1). Because the bit count is odd per
                // character, the next character starts on the other axis.
                i ^= 1;
            }
        }

        return geohash;
    }

    /**
     * @param lat
     *            latitude.
     * @param lng
     *            longitude.
     * @return the geohash as a number, holding {@link #GEOHASH_BITS} bits.
     */
    public static long encodeInt(double lat, double lng) {
        // Same as the three-argument form with no bit array, so only the number is returned.
        return encodeInt(lat, lng, null);
    }

    /**
     * To get a geohash string (base32 string) of a geolocation (latitude,
     * longitude).
     * 
     * @param lat
     *            latitude.
     * @param lng
     *            longitude.
     * @return a {@link #BASE32} string.
     */
    public static String encode(double lat, double lng) {
        byte[] bits = new byte[GEOHASH_BITS];
        encodeInt(lat, lng, bits);

        int v = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < GEOHASH_LEN; i++) {
            v = 0;

            // Reads 5 bits, highest first, as a value from 0 to 31. For example, bits 0,1,1,0,1
            // give 13, which is 'e' in BASE32.
            for (int j = 0; j < GEOBYTE_SIZE; j++) {
                if (bits[i * GEOBYTE_SIZE + j] != 0)
                    v += 1L << (GEOBYTE_SIZE - j - 1);
            }
            sb.append(BASE32.charAt(v));
        }

        return sb.toString();
    }

    /**
     * To decode a geohash from {@link #BASE32} string.
     * 
     * @param str
     *            a base32 string.
     * @return an array of {lat, lng} (2 elements).
     */
    public static double[] decode(String str) {
        return decodeBits(decodeToBits(str));
    }

    /**
     * To decode a geohash from {@code long} number.
     * 
     * @param i
     *            a number representing the geohash.
     * @return an array of {lat, lng} (2 elements).
     */
    public static double[] decode(long i) {
        return decodeBits(decodeToBits(i));
    }

    /**
     * To decode from bits.
     * 
     * @param bits
     *            an array of {@code byte}s, each is a bit. These bits are all
     *            from latitude and longitude, meaning the first bit of the
     *            array is the highest bit of the <b>longitude</b>.
     * @return an array of {lat, lng} (2 elements).
     */
    public static double[] decodeBits(byte[] bits) {
        double[] geo = new double[2];

        double mid;

        double[][] ranges = {
            {
                MIN_LATITUDE, MAX_LATITUDE
            },
            {
                MIN_LONGITUDE, MAX_LONGITUDE
            }
        };

        //since the idea in geohash is latlng alternated from highest bit to least bit,
        //so write the function for a more linear direction rather than alternating
        for (int i = 0; i < 2; i++) {
            // Latitude (i = 0) reads the odd positions starting at 1, and longitude (i = 1) reads
            // the even positions starting at 0. This matches the longitude-first order used by
            // encodeInt, even though the ranges here list latitude first.
            for (int j = 1 - i; j < bits.length; j += 2) {
                mid = (ranges[i][0] + ranges[i][1]) / 2;

                if (bits[j] == 1)
                    ranges[i][0] = mid;
                else
                    ranges[i][1] = mid;
            }

            // Returns the centre of the last interval rather than a corner. A shorter bit array
            // gives a wider interval around that centre.
            geo[i] = (ranges[i][0] + ranges[i][1]) / 2;
        }

        return geo;
    }

    /**
     * Note that this function returns a total of {@code str}'s length * 5
     * bits.
     * 
     * @param str
     *            a base32 string.
     * @return bits.
     */
    public static byte[] decodeToBits(String str) {
        int len = str.length();

        byte[] bits = new byte[len * GEOBYTE_SIZE];

        // Any length is accepted, so a string shorter than 12 characters decodes to a less precise
        // point.
        for (int i = 0, j; i < len; i++) {
            j = GEOBYTE_SIZE;

            int v = BASE32.indexOf(str.charAt(i));

            // Fills the 5 slots from the last to the first while taking the lowest bit of v each
            // time, so the first slot ends up as the highest bit.
            while (j-- > 0) {
                bits[i * GEOBYTE_SIZE + j] = (byte) (v % 2);
                v >>= 1;
            }
        }

        return bits;
    }

    /**
     * To decode a {@code long} number to geohash bits.
     * <p>
     * Note that this function returns a total of {@link #GEOHASH_BITS} bits.
     * 
     * @param l
     *            the geohash as a number.
     * @return bits.
     */
    public static byte[] decodeToBits(long l) {
        byte[] bits = new byte[GEOHASH_BITS];

        // Values above the 60-bit maximum are clamped to all ones, which is the top corner of the
        // grid.
        if (l > MAX_INT_GEOHASH)
            Arrays.fill(bits, (byte) 1);
        else
            for (int i = GEOHASH_BITS_HI; l > 0; --i, l >>= 1) {
                bits[i] = (byte) (l % 2);
            }

        return bits;
    }

    private Geohash12() {
    }
}
