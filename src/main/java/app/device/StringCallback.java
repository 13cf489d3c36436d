/*
 * A callback that receives one string.
 */
package app.device;

public interface StringCallback{ 
	public void accept(String str);
}
