/*
 * Click listener for PopupList rows that lets FastClickFilterAspect decide, through a
 * PopupItemClickAdvice, whether a tap goes ahead. When it does, handleClick closes the popup,
 * shows the tapped entry in the selected TextView and reports the entry's index in the full items
 * list.
 */
package com.torverel.libplc.widget;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class PopupItemClickListener implements View.OnClickListener {
    private static JoinPoint.StaticPart onClickStaticPart = null;
    final PopupList.MyParamAdapter adapter;
    final PopupList.ItemViewHolder holder;

    static {
        initStaticPart();
    }

    private static void initStaticPart() {
        Factory factory = new Factory("PopupList.java", PopupItemClickListener.class);
        onClickStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libplc.widget.PopupItemClickListener",
                        "android.view.View", "v", "", "void"), 215);
    }

    PopupItemClickListener(PopupList.MyParamAdapter adapter, PopupList.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    /**
     * 点击逻辑，由切面决定是否执行
     */
    static final void handleClick(PopupItemClickListener listener, View v, JoinPoint joinPoint) {
        // dismissPopup also resets the arrow and the container's selected state before the text
        // changes.
        listener.adapter.popupList.dismissPopup();
        String currentText = listener.adapter.popupList.filteredItems.get(listener.holder.getAdapterPosition());
        listener.adapter.popupList.selectedText.setText(currentText);
        if (listener.adapter.popupList.itemSelectListener != null) {
            // Rows come from filteredItems, so the position is mapped back through items. Example:
            // items [A, B, C] with B shown give filtered [A, C]; a tap on row 1 yields C, and
            // indexOf returns 2.
            listener.adapter.popupList.selectedIndex = listener.adapter.popupList.items.indexOf(currentText);
            listener.adapter.popupList.itemSelectListener
                    .onItemSelect(listener.adapter.popupList.selectedIndex);
        }
    }

    @Override
    public void onClick(View v) {
        // A new JoinPoint per tap, built from the static part set up at class load, with this as
        // both this and target and v as the argument.
        JoinPoint joinPoint = Factory.makeJP(onClickStaticPart, this, this, v);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        Object[] state = {this, v, joinPoint};
        // 交给切面处理，切面放行时执行 handleClick
        aspect.filterFastClick(new PopupItemClickAdvice(state).linkClosureAndJoinPoint(69648));
    }

}
