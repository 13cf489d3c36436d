/*
 * Callback that receives a picked index along with the caller's request code.
 */
package app.flight;

public interface SelectionListener{
	void onSelect(int index,int requestCode);
}
