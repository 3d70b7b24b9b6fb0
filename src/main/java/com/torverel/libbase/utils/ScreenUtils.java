/*
 * Static helpers that read the display size and density from a Context's resources, hide the soft
 * keyboard for the view that has focus in an Activity, look up a drawable resource id by its field
 * name through reflection, and convert dp values to pixels. The methods hold no state, and
 * hideKeyboard works by passing the focused view's window token on to hideSoftInput.
 */
package com.torverel.libbase.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torverel.resourcelib.R;

import java.lang.reflect.Field;

public class ScreenUtils {

    /**
     * Returns widthPixels from the display metrics of the context's resources, which is a count of
     * physical pixels, not dp.
     */
    public static int getScreenWidth(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        return displayMetrics.widthPixels;
    }
    public static int getScreenHeight(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        return displayMetrics.heightPixels;
    }

    /**
     * Returns without doing anything for a null activity or when no view has focus, because the
     * window token to hide from comes from the focused view.
     */
    public static void hideKeyboard(final Activity activity) {
        if ( activity == null )
            return;
        View currentFocusView = activity.getCurrentFocus();
        if ( currentFocusView == null )
            return;
        hideSoftInput(activity, currentFocusView.getWindowToken());
    }

    public static void hideSoftInput(Context context, IBinder binder) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static int getDrawableId(String imageName){
        return findResourceId(imageName, R.drawable.class);
    }
    /**
     * Looks up a field with that name on the given R class and reads its int value; any failure,
     * such as no field by that name, returns 0, so an unknown image name gives 0.
     */
    private static int findResourceId(String detailImage, Class<?> detailClass) {
        try {
            Field field = detailClass.getDeclaredField(detailImage);
            return field.getInt(field);
        } catch (Exception e) {
        }
        return 0;
    }

    public static int dp2px(Context context, float dip) {
        float dp = dip;
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) ((double) dp * scale + 0.5);
    }
}
