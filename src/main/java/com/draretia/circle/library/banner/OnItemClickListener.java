/*
 * Callback that receives only the clicked item's int position.
 */
package com.draretia.circle.library.banner;

public interface OnItemClickListener {
    void onItemClick(int position);
}
