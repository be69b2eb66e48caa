/*
 * Holds a title text view and an image view for one row; being package-private, it is visible only
 * to classes in this package.
 */
package com.telririo.vbuluo.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {  
    public TextView title;  
    public ImageView image;  
}
