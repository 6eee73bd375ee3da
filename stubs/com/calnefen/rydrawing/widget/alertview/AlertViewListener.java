/*
 * Part of the small replacement of Bigkoo's AlertView (see AlertView): its item listener
 * (OnItemClickListener in the library).
 */
package com.calnefen.rydrawing.widget.alertview;

public interface AlertViewListener {

    /**
     * @param o        the AlertView
     * @param position the tapped item, -1 for cancel
     */
    void onItemClick(Object o, int position);
}
