public final class Util {

    // Running checksum over the bytes in order, seed as the state: chainable,
    // checksum(b, checksum(a, s)) == checksum(a + b, s)
    public static int checksum(byte[] data, int seed) {
        for (int i = 0; i < data.length; i++) {
            seed = seed * 31 + (data[i] & 0xFF);
        }
        return seed;
    }
}
