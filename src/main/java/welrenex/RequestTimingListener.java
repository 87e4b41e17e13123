/*
 * Callbacks for timing a placement request, with start and end hooks at the placement, group, slot
 * and slot-request levels, plus hooks that receive a slot's parameter map before and after its
 * request.
 */
package welrenex;

import java.util.Map;

public interface RequestTimingListener {

	void placementRequestStarted(String placementId);

	/**
	 * The parameter hooks take a groupSdk where the other slot hooks take a groupId.
	 */
	void slotParamsBeforeRequest(String placementId, String groupSdk, String slotId, Map<String, String> paramsMap);

	void slotParamsAfterRequest(String placementId, String groupSdk, String slotId, Map<String, String> paramsMap);

	void placementRequestEnded(String placementId);

	void groupStarted(String placementId, String groupId);

	void groupEnded(String placementId, String groupId);

	void slotStarted(String placementId, String groupId, String slotId);

	void slotEnded(String placementId, String groupId, String slotId);

	void slotRequestStarted(String placementId, String groupId, String slotId);

	void slotRequestEnded(String placementId, String groupId, String slotId);
	
}
