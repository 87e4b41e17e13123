/*
 * Holds an immutable request type, priority, payload and token for concrete request subclasses.
 */
package welrenex;

public abstract class GeneralRequest {

    private final int priority;
    private final String payload;
    private final String requestType;
    private final String token;

    /**
     * Only the type is required: a null s throws NullPointerException, while payload and token may
     * be null.
     */
    public GeneralRequest(String s, int priority, String payload, String token) {
        if (s == null) {
            throw new NullPointerException("<GeneralRequest><1>, S cannot be null");
        }
        this.requestType = s;
        this.priority = priority;
        this.payload = payload;
        this.token = token;
    }


    public String getRequestType() {
        return requestType;
    }

    public int getPriority() {
        return priority;
    }

    public String getPayload() {
        return payload;
    }

	public String getToken() {
		return token;
	}
}
