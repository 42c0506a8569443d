/*
 * Shows a Snackbar on a view, coloured by message kind: SUCCESS is green, ERROR is red and
 * anything else is blue. The three overloads differ only in taking a string resource id or literal
 * text, and in whether the duration can be made long.
 */
package mobi.vallefen.helpers;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import mobi.vallefen.R;

public class Messages {
    /**
     * These are plain mutable statics, so type is compared against whatever they hold at call
     * time.
     */
    public static int SUCCESS = 0, ERROR = 1, INFO = 2;
    public static void showMessage(View v, int resource, int type, Context context) {
        try {
            Snackbar s = Snackbar.make(v, context.getString(resource), Snackbar.LENGTH_SHORT);
            if (type == SUCCESS) {
                s.getView().setBackgroundColor(context.getColor(R.color.green));
            } else if (type == ERROR) {
                s.getView().setBackgroundColor(context.getColor(R.color.red));
            } else {
                s.getView().setBackgroundColor(context.getColor(R.color.blue));
            }
            s.show();


        } catch (Exception e) {
            // Any failure, such as an unknown resource id or a view with no suitable parent, is
            // printed and swallowed, so the caller gets neither a message nor an exception.
            e.printStackTrace();
        }
    }
    public static void showMessage(View v, int resource, int type, Context context, boolean lengthLong) {
        try {
            // lengthLong true picks LENGTH_LONG; false behaves like the first overload.
            Snackbar s = Snackbar.make(v, context.getString(resource), lengthLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            if (type == SUCCESS) {
                s.getView().setBackgroundColor(context.getColor(R.color.green));
            } else if (type == ERROR) {
                s.getView().setBackgroundColor(context.getColor(R.color.red));
            } else {
                s.getView().setBackgroundColor(context.getColor(R.color.blue));
            }
            s.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void showMessage(View v, String resource, int type, Context context) {

        try {
            Snackbar s = Snackbar.make(v, resource, Snackbar.LENGTH_SHORT);
            if (type == SUCCESS) {
                s.getView().setBackgroundColor(context.getColor(R.color.green));
            } else if (type == ERROR) {
                s.getView().setBackgroundColor(context.getColor(R.color.red));
            } else {
                s.getView().setBackgroundColor(context.getColor(R.color.blue));
            }
            s.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
