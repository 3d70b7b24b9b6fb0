/*
 * Around-advice bodies that drop clicks coming within 500 ms of the last FastClickChecker check
 * and run the intercepted method only when a click passes. The single instance is built in the
 * static initializer, and getInstance throws NoAspectBoundException carrying any error from that
 * build. filterRunSystemClick skips the interval check for a three-child row whose first TextView
 * shows the run-system label.
 */
package com.torverel.libbase.utils.aspect;

import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class FastClickFilterAspect {

    public static FastClickFilterAspect instance = null;
    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable e) {
            initError = e;
        }
    }

    public static FastClickFilterAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("com.torverel.libbase.utils.aspect.FastClickFilterAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new FastClickFilterAspect();
    }

    public void filterRunSystemClick(ProceedingJoinPoint joinPoint) {
        try {
            boolean fastClick;
            // The first join point argument is read without checking the argument count; with no
            // arguments the array access throws, the catch below handles it, and the method is not
            // run.
            if (joinPoint.getArgs()[0] instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)joinPoint.getArgs()[0];

                if (viewGroup.getChildCount() == 3 && viewGroup.getChildAt(0) instanceof TextView) {
                    TextView tv = (TextView) viewGroup.getChildAt(0);
                    // Clicks on the "run system" item are never filtered
                    if(ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(tv.getText().toString())) {
                        joinPoint.proceed();
                        return;
                    }
                }
            }
            // Reached for every other first argument; the check also updates the shared click
            // time.
            fastClick = FastClickChecker.isFastClick();
            if (!fastClick) {
                joinPoint.proceed();
            }
        } catch (Throwable throwable) {
            // Throwables from the intercepted method are printed and not rethrown, so callers
            // never see them.
            throwable.printStackTrace();
        }

    }

    public void filterFastClick(ProceedingJoinPoint joinPoint) {
        try {
            // Calling the checker also moves the shared click time, so this filter and
            // filterRunSystemClick throttle each other.
            boolean fastClick = FastClickChecker.isRepeatClick();
            if (!fastClick) {
                joinPoint.proceed();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

}
