package app.token;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the "token" header of the server requests.
 */
public final class TokenGenerator {

    private TokenGenerator() {
    }

    /**
     * The hex SHA-256 of the current minute, shifted by the given number of minutes.
     */
    public static String getToken(int minuteOffset) throws NoSuchAlgorithmException {
        // Whole minutes since the epoch, plus the offset. At 125000 ms the minute is 2; with
        // offset -1 it is 1.
        long minute = System.currentTimeMillis() / 60000L + minuteOffset;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Long.toString(minute).getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros, so the token is always 64 hex characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
