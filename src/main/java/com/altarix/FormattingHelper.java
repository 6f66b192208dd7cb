/*
 * Keeps a font size in the "CFG" shared preferences under FONTSIZE and pushes it to every TextView
 * in a view tree. updateFontSize shifts the stored value by a delta, while setFontSize applies the
 * stored value unchanged. Both reach the views through the recursive updateView.
 */
package com.altarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class FormattingHelper {
    /**
     * Adds val to the stored FONTSIZE, which defaults to 16, with no bounds. For example, 16 + 2
     * stores 18 and 16 - 20 stores -4. The new size is applied to root's tree if one is given.
     */
    public static void updateFontSize(int val,@Nullable  ViewGroup root){

        SharedPreferences prefs=AltaRix.getContext().getSharedPreferences("CFG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int curFontSize=prefs.getInt("FONTSIZE",16);
        curFontSize+=val;
        editor.putInt("FONTSIZE",curFontSize);
        // commit writes synchronously, so the new size is stored before any view changes.
        editor.commit();
        if(root!=null)updateView(curFontSize,root);

    }
    public static void setFontSize(ViewGroup activityBase) {
        SharedPreferences prefs=AltaRix.getContext().getSharedPreferences("CFG", Context.MODE_PRIVATE);
        updateView(prefs.getInt("FONTSIZE",16),activityBase);
    }

    /**
     * Walks the children depth first. TextViews, which include subclasses such as Button and
     * EditText, get the size in dip units; other ViewGroups are descended into; any other view is
     * skipped.
     */
    public static void updateView(int fontsize,ViewGroup parent){
            if(parent.getChildCount()>0){
                for(int j=0;j<parent.getChildCount();j++){
                    if(parent.getChildAt(j) instanceof TextView) {
                        ((TextView) parent.getChildAt(j)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontsize);
                    } else if(parent.getChildAt(j) instanceof ViewGroup){
                            updateView(fontsize,(ViewGroup)parent.getChildAt(j));
                    }
                }
            }
    }
}
