/*
 * Passes three strings unchanged to AdResponse and adds nothing else.
 */
package welrenex;

public class ThreePartKey extends AdResponse {

	public ThreePartKey(String firstPart, String secondPart, String thirdPart) {
		super(firstPart, secondPart, thirdPart);
		
	}

}
