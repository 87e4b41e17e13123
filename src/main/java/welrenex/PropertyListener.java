/*
 * Told of each property change, with the new and the previous value.
 */
package welrenex;

public interface PropertyListener {
	
	public void onPropertyChanged(String propertyName, String newData, String oldData);

}
