/*
 * Callback that receives a VerticalAlignment when one changes.
 */
package app.layout;

public interface VerticalAlignmentListener {
	void onVerticalAlignmentChanged(VerticalAlignment verticalAlignment);
}
