/*
 * Click listener for DropdownList rows that sends each tap through FastClickFilterAspect. onClick
 * wraps the listener, view and a fresh JoinPoint in an ItemClickAdvice, and the aspect decides
 * whether the closure runs. When it runs, handleClick closes the popup, copies the tapped
 * filteredItems entry into the anchor TextView and reports the position.
 */
package com.torverel.libplc.widget;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class ItemClickListener implements View.OnClickListener {
    /**
     * Built once in the static initializer below and describes execution of onClick(View); onClick
     * makes a new JoinPoint from it on every tap.
     */
    private static JoinPoint.StaticPart onClickStaticPart = null;
    final DropdownList.DropdownAdapter adapter;
    final DropdownList.DropdownItemViewHolder holder;

    static {
        initStaticPart();
    }

    private static void initStaticPart() {
        Factory factory = new Factory("SheetList.java", ItemClickListener.class);
        onClickStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libplc.widget.ItemClickListener",
                        "android.view.View", "v", "", "void"), 205);
    }

    ItemClickListener(DropdownList.DropdownAdapter adapter, DropdownList.DropdownItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    /**
     * 点击逻辑，由切面决定是否执行
     */
    static final void handleClick(ItemClickListener listener, View v, JoinPoint joinPoint) {
        // The popup is closed first, whether or not the anchor and listener are set.
        listener.adapter.dropdownList.dismiss();
        String currentText = listener.adapter.dropdownList.filteredItems.get(listener.holder.getAdapterPosition());
        if(listener.adapter.dropdownList.anchorView != null) {
            listener.adapter.dropdownList.anchorView.setText(currentText);
        }
        if (listener.adapter.dropdownList.selectListener != null) {
            // selectedIndex is stored only when a listener is set, and it is the row position in
            // the adapter.
            listener.adapter.dropdownList.selectedIndex = listener.holder.getAdapterPosition();
            listener.adapter.dropdownList.selectListener
                    .onSelect(listener.adapter.dropdownList.selectedIndex);
        }
    }

    @Override
    public void onClick(View v) {
        JoinPoint joinPoint = Factory.makeJP(onClickStaticPart, this, this, v);
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        // The order this, view, join point is the one ItemClickAdvice.run unpacks.
        Object[] state = {this, v, joinPoint};
        // 交给切面处理，切面放行时执行 handleClick
        aspect.filterFastClick(new ItemClickAdvice(state).linkClosureAndJoinPoint(69648));
    }

}
