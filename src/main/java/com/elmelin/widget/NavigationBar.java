/*
 * A title bar with left, center and right slots, each shown as an image, as text or hidden,
 * according to a Type read from XML attributes and changed later through setters. Each setter
 * stores its value in a field and then reruns that slot's update method, which redraws the slot
 * from all of its fields. Clicks on bound views reach onClick, which passes them to a fast-click
 * filter aspect inside a closure. handleClick then either triggers the Activity's back action for
 * the left slot or calls the single listener with the slot's Position.
 */
package com.elmelin.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.elmelin.widget.navigationbar.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 导航栏
 *
 */

public class NavigationBar extends LinearLayout implements View.OnClickListener {

    /**
     * Static description of the onClick join point, built once in the static initializer and
     * passed to each JoinPoint made in onClick.
     */
    private static JoinPoint.StaticPart clickStaticPart = null;

    /**
     * When true, a left-slot click calls onBackPressed on the hosting Activity instead of the
     * listener. Naming LEFT in setNavigationListener clears it.
     */
    private boolean finishEnabled;

    /**
     * Applied to the slot's views on each update. These start true and change only through
     * setEnabled.
     */
    private boolean leftEnabled = true;
    private boolean centerEnabled = true;
    private boolean rightEnabled = true;

    private Type leftType;
    private Type centerType;
    private Type rightType;

    private String leftLabel;
    private String centerLabel;
    private String rightLabel;

    /**
     * The left image defaults to the back-arrow drawable. The right image uses -1 for no image,
     * which leaves the icon view's drawable as it is.
     */
    private int leftImageRes;
    private int rightImageRes;

    private int leftTextColor;
    private int centerTextColor;
    private int rightTextColor;

    private int leftImageTintColor;
    private int rightImageTintColor;

    private TextView leftTextView;
    private TextView centerTextView;
    private TextView rightTextView;

    private ImageView leftIconView;
    private ImageView rightIconView;

    /**
     * One listener is shared by the left and right slots, and the Position argument tells it which
     * slot was clicked.
     */
    private OnNavigationClickListener listener;

    static {
        initJoinPoints();
    }

    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.navigationBar);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes must be read and views inflated before the update methods run, because those
        // methods dereference both the fields and the views.
        readAttributes(attrs, defStyleAttr);

        initViews();
        updateLeftView();
        updateCenterView();
        updateRightView();
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NavigationBar, defStyleAttr, 0);

        try {
            // By default the left slot shows an image, the center shows text and the right is
            // hidden.
            leftType = Type.getType(typedArray.getInt(R.styleable.NavigationBar_nbLeftType, 0));
            centerType = Type.getType(typedArray.getInt(R.styleable.NavigationBar_nbCenterType, 1));
            rightType = Type.getType(typedArray.getInt(R.styleable.NavigationBar_nbRightType, 2));

            leftLabel = typedArray.getString(R.styleable.NavigationBar_nbLeftText);
            centerLabel = typedArray.getString(R.styleable.NavigationBar_nbCenterText);
            rightLabel = typedArray.getString(R.styleable.NavigationBar_nbRightText);

            leftImageRes = typedArray.getResourceId(R.styleable.NavigationBar_nbLeftImage, R.drawable.torverel_navigation_bar_back);
            rightImageRes = typedArray.getResourceId(R.styleable.NavigationBar_nbRightImage, -1);

            leftTextColor = typedArray.getColor(R.styleable.NavigationBar_nbLeftTextColor, Color.BLACK);
            centerTextColor = typedArray.getColor(R.styleable.NavigationBar_nbCenterTextColor, Color.BLACK);
            rightTextColor = typedArray.getColor(R.styleable.NavigationBar_nbRightTextColor, Color.BLACK);

            // Defaulting to true makes a bar with no attributes act as a back button.
            finishEnabled = typedArray.getBoolean(R.styleable.NavigationBar_nbLeftFinishEnabled, true);

            // -1 means no tint
            leftImageTintColor = typedArray.getColor(R.styleable.NavigationBar_nbLeftImageTintColor, -1);
            rightImageTintColor = typedArray.getColor(R.styleable.NavigationBar_nbRightImageTintColor, -1);
        } finally {
            // The array is recycled even if reading throws, because TypedArray instances are
            // pooled.
            typedArray.recycle();
        }
    }

    private void initViews() {
        // Inflating with this bar as root attaches the layout's children to the bar, so lookups on
        // the returned view find them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.torverel_navigation_bar, this);

        leftIconView = view.findViewById(R.id.iv_comm_title_left);
        leftTextView = view.findViewById(R.id.tv_comm_title_left);
        centerTextView = view.findViewById(R.id.tv_comm_title_center);
        rightTextView = view.findViewById(R.id.tv_comm_title_right);
        rightIconView = view.findViewById(R.id.iv_comm_title_right);
    }

    private void updateLeftView() {
        leftIconView.setEnabled(leftEnabled);
        leftTextView.setEnabled(leftEnabled);

        // default is listed together with IMAGE, so any unlisted type is drawn as an image.
        switch (leftType) {
            case TEXT:
                leftTextView.setVisibility(VISIBLE);
                leftTextView.setText(leftLabel);
                leftTextView.setTextColor(leftTextColor);

                // With finishEnabled, the text itself becomes the back button. Otherwise it
                // becomes clickable only after setNavigationListener binds it.
                if (finishEnabled) {
                    leftTextView.setOnClickListener(this);
                }
                break;
            case HIDE:
                leftIconView.setVisibility(GONE);
                leftTextView.setVisibility(GONE);
                break;
            default:
            case IMAGE:
                leftIconView.setVisibility(VISIBLE);
                leftIconView.setImageResource(leftImageRes);
                leftTextView.setVisibility(GONE);

                if (finishEnabled) {
                    leftIconView.setOnClickListener(this);
                }

                if (leftImageTintColor != -1) {
                    leftIconView.setColorFilter(leftImageTintColor);
                }
                break;
        }
    }

    private void updateCenterView() {
        centerTextView.setEnabled(centerEnabled);

        switch (centerType) {
            case TEXT:
                centerTextView.setVisibility(VISIBLE);
                centerTextView.setText(centerLabel);
                centerTextView.setTextColor(centerTextColor);
                break;
            case HIDE:
            // The center slot has no image view, so IMAGE hides it just as HIDE does.
            case IMAGE:
                centerTextView.setVisibility(GONE);
                break;
        }
    }

    private void updateRightView() {
        rightIconView.setEnabled(rightEnabled);
        rightTextView.setEnabled(rightEnabled);

        switch (rightType) {
            // Any unlisted type hides the right slot.
            default:
            case HIDE:
                rightIconView.setVisibility(GONE);
                rightTextView.setVisibility(GONE);
                break;
            case TEXT:
                rightIconView.setVisibility(GONE);
                rightTextView.setVisibility(VISIBLE);
                rightTextView.setText(rightLabel);
                rightTextView.setTextColor(rightTextColor);
                break;
            case IMAGE:
                rightIconView.setVisibility(VISIBLE);

                // Without an image resource, the icon view is shown with the drawable it already
                // holds.
                if (rightImageRes != -1) {
                    rightIconView.setImageResource(rightImageRes);
                }

                if (rightImageTintColor != -1) {
                    rightIconView.setColorFilter(rightImageTintColor);
                }

                rightTextView.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The click is routed through the aspect; handleClick runs inside the closure
        JoinPoint joinPoint = Factory.makeJP(clickStaticPart, this, this, v);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        Object[] state = {this, v, joinPoint};
        // The closure carries this bar, the clicked view and the join point in that order.
        // handleClick runs only if the aspect proceeds with the closure.
        aspect.filterFastClick(new NavigationBarClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    /**
     * Static, so the closure can call it with the bar passed in. Views are told apart by id, so
     * one branch serves both the icon and the text of a slot. Center clicks fall through and are
     * ignored.
     */
    static final void handleClick(NavigationBar navigationBar, View v,
                                  JoinPoint joinPoint) {
        int viewId = v.getId();

        if (viewId == R.id.iv_comm_title_left || viewId == R.id.tv_comm_title_left) {
            // For the left slot, back navigation takes priority over the listener, and it works
            // only when the bar's context is an Activity. Otherwise the listener receives LEFT.
            if (navigationBar.finishEnabled && navigationBar.getContext() instanceof Activity) {
                ((Activity) navigationBar.getContext()).onBackPressed();
            } else if (navigationBar.listener != null) {
                navigationBar.listener.onNavigationClick(v, Position.LEFT);
            }
        } else if (viewId == R.id.iv_comm_title_right || viewId == R.id.tv_comm_title_right) {
            if (navigationBar.listener != null) {
                navigationBar.listener.onNavigationClick(v, Position.RIGHT);
            }
        }
    }

    /**
     * handleClick reads this flag at click time. Listeners are bound only by updateLeftView or
     * bindLeftClick, though, so enabling it here does not make an unbound view clickable.
     */
    public void setFinishEnabled(boolean enabled) {
        this.finishEnabled = enabled;
    }

    public void setType(Position position, Type type) {
        switch (position) {
            case LEFT:
                leftType = type;
                updateLeftView();
                break;
            case CENTER:
                centerType = type;
                updateCenterView();
                break;
            case RIGHT:
                rightType = type;
                updateRightView();
                break;
        }
    }

    public void setEnabled(Position position, boolean enabled) {
        switch (position) {
            case LEFT:
                leftEnabled = enabled;
                updateLeftView();
                break;
            case CENTER:
                centerEnabled = enabled;
                updateCenterView();
                break;
            case RIGHT:
                rightEnabled = enabled;
                updateRightView();
                break;
        }
    }

    /**
     * Setting text also switches the slot to TEXT, so setText(RIGHT, "Save") makes a hidden right
     * slot visible.
     */
    public void setText(Position position, String text) {
        switch (position) {
            case LEFT:
                leftType = Type.TEXT;
                leftLabel = text;
                updateLeftView();
                break;
            case CENTER:
                centerType = Type.TEXT;
                centerLabel = text;
                updateCenterView();
                break;
            case RIGHT:
                rightType = Type.TEXT;
                rightLabel = text;
                updateRightView();
                break;
        }
    }

    /**
     * Changing a text color likewise forces TEXT mode, even for a slot that was showing an image.
     */
    public void setTextColor(Position position, int color) {
        switch (position) {
            case LEFT:
                leftType = Type.TEXT;
                leftTextColor = color;
                updateLeftView();
                break;
            case CENTER:
                centerType = Type.TEXT;
                centerTextColor = color;
                updateCenterView();
                break;
            case RIGHT:
                rightType = Type.TEXT;
                rightTextColor = color;
                updateRightView();
                break;
        }
    }

    /**
     * CENTER is ignored because it has no image. The other slots are switched to IMAGE.
     */
    public void setImageResource(Position position, int resId) {
        switch (position) {
            case LEFT:
                leftType = Type.IMAGE;
                leftImageRes = resId;
                updateLeftView();
                break;
            case RIGHT:
                rightType = Type.IMAGE;
                rightImageRes = resId;
                updateRightView();
                break;
        }
    }

    /**
     * With no positions, both icons are tinted, and CENTER is always skipped. The tint is not
     * stored, so a later update that applies an attribute tint other than -1 replaces it.
     */
    public void setTintColor(int color, Position... positions) {
        for (Position position : positions) {
            if (position == Position.LEFT) {
                leftIconView.setColorFilter(color);
            } else if (position == Position.RIGHT) {
                rightIconView.setColorFilter(color);
            }
        }

        if (positions.length == 0) {
            leftIconView.setColorFilter(color);
            rightIconView.setColorFilter(color);
        }
    }

    /**
     * The new listener replaces any earlier one for every slot. Naming LEFT turns off back
     * navigation so that left clicks reach the listener. Slots not named are not bound here,
     * though the left slot may already be clickable because of finishEnabled.
     */
    public void setNavigationListener(OnNavigationClickListener listener, Position... positions) {
        this.listener = listener;

        for (Position position : positions) {
            if (position == Position.LEFT) {
                finishEnabled = false;

                // This binds whichever view the current type shows, and a later type change does
                // not move the binding.
                bindLeftClick();
            } else if (position == Position.RIGHT) {
                bindRightClick();
            }
        }
    }

    private void bindLeftClick() {
        switch (leftType) {
            default:
            case IMAGE:
                leftIconView.setOnClickListener(this);
                break;
            case TEXT:
                leftTextView.setOnClickListener(this);
                break;
        }
    }

    private void bindRightClick() {
        switch (rightType) {
            default:
            // A hidden right slot gets no listener.
            case HIDE:
                break;
            case IMAGE:
                rightIconView.setOnClickListener(this);
                break;
            case TEXT:
                rightTextView.setOnClickListener(this);
                break;
        }
    }

    public interface OnNavigationClickListener {
        void onNavigationClick(View view, Position position);
    }

    public enum Type {
        IMAGE, TEXT, HIDE;

        /**
         * Maps the XML integer: 0 to IMAGE, 1 to TEXT, and 2 or any other value to HIDE.
         */
        public static Type getType(int type) {
            switch (type) {
                default:
                case 2:
                    return HIDE;
                case 1:
                    return TEXT;
                case 0:
                    return IMAGE;
            }
        }
    }

    public enum Position {
        LEFT,
        CENTER,
        RIGHT
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("NavigationBar.java", NavigationBar.class);
        // Describes public void onClick(View v), so the JoinPoint objects made in onClick report
        // that signature to the aspect.
        clickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.elmelin.widget.NavigationBar", "android.view.View", "v", "", "void"), 223);
    }
}
