// Plain stand-in for the Ogury (Presage) SDK, written for this project (not the vendor's code): only what the project's code uses.
package io.presage.common.network.models;

/**
 * What a watched opt-in video rewards.
 */
public class RewardItem {

	private final String name;
	private final String value;

	public RewardItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return "RewardItem[" + name + "=" + value + "]";
	}
}
