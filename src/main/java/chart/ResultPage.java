/*
 * Keeps a token fixed at construction, alongside an offset and a limit that callers can change
 * later through setters.
 */
package chart;

import java.util.List;

/**
 * A page of string entries identified by a token.
 */
public class ResultPage {

    private List<String> entries;
    private int offset;
    private int limit;
    private String token;

    public String getToken() {
        return token;
    }
    
    public List<String> getEntries() {
        return entries;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
    
    /**
     * Only the token is set here, so offset and limit stay at zero until their setters are called.
     */
    public ResultPage(String token) {
        this.token = token;
    }
}
