package jp.co.valvilio.sdtd.user.tokencache;

/**
 * Data of an authentication token.
 */
public final class TokenData {
    private final String tokenId;
    private final String token;
    private final String tokenData;
    private final long validUntil;

    /**
     * Creates a new authentication token
     * 
     * @param tokenId the token identifier
     * @param token the actual token
     * @param tokenData token data
     * @param validUntil expiration time
     */
    public TokenData(final String tokenId,
                     final String token,
                     final String tokenData,
                     final long validUntil
                ) {
        // tokenId, token and tokenData must be non-null; a caller or stored row with a null value
        // fails here.
        if (tokenId == null) {
            throw new NullPointerException("tokenId");
        }

        if (token == null) {
            throw new NullPointerException("token");
        }

        if (tokenData == null) {
            throw new NullPointerException("tokenData");
        }

        this.tokenId = tokenId;
        this.token = token;
        this.tokenData = tokenData;
        this.validUntil = validUntil;
    }

    /**
     * Gets the actual token
     * 
     * @return actual token
     */
    public String getToken() {
        return token;
    }

    /**
     * Gets the token's identifier
     * 
     * @return token identifier
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * Gets the token data.
     *
     * @return token data
     */
    public String getTokenData() {
        return tokenData;
    }

    /**
     * Gets the expiration time
     * 
     * @return expiration time of the token
     */
    public long getValidUntil() {
        return validUntil;
    }

    /**
     * validUntil is in epoch milliseconds, and the token counts as expired at that exact instant:
     * validUntil 1000 with the clock at 1000 gives true.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= validUntil;
    }

    /**
     * Equality uses only tokenId and token; tokenData and validUntil are ignored, so a copy with a
     * new expiry still compares equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TokenData)) {
            return false;
        }

        final TokenData tokenData = (TokenData) o;

        if (!token.equals(tokenData.token)) {
            return false;
        }

        if (!tokenId.equals(tokenData.tokenId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, which keeps the two consistent.
        int result = tokenId.hashCode();
        result = 31 * result + token.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TokenData{" +
                "tokenId='" + tokenId + '\'' +
                ", token='" + token + '\'' +
                ", tokenData='" + tokenData + '\'' +
                ", validUntil=" + validUntil +
                '}';
    }
}
