/*
 * Base activity for a swipe-menu list that supports long-press drag reordering and deletion
 * through a right-side menu button. A subclass assigns recyclerView and then calls tryConnect,
 * which builds the menu creator and the menu click listener once each and attaches them to the
 * list. It also attaches the drag-flag and drag-state listeners, which are built when the activity
 * is constructed. Deletion and reordering are left to the subclass through onDeleteItem and
 * createItemMoveListener. The drag listeners read the recyclerView field directly, so it must be
 * set before any drag starts.
 */
package com.torverel.libplc.uiPage;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ViewGroup;

import com.torverel.libplc.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMovementListener;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemStateChangedListener;

/**
 * 滑动删除、拖拽排序基类
 */
public abstract class BaseDragActivity extends PLCBaseActivity {
	
	/**
	 * Stays null until requestLocationPermission creates it; later calls reuse the same instance.
	 */
	private SwipeMenuCreator menuCreator;
	
	/**
	 * 菜单点击监听
	 */
	private SwipeMenuItemClickListener menuItemClickListener;

	/**
	 * Must be assigned by the subclass before tryConnect, because every setter in tryConnect and
	 * both drag listeners dereference it.
	 */
	protected SwipeMenuRecyclerView recyclerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The two lazy builders run first so the menu creator and click listener handed to the list
	 * are never null. Long-press drag is turned on and item swipe is turned off, so the only
	 * horizontal gesture left is opening the swipe menu.
	 */
	protected void tryConnect() {
		requestLocationPermission();
		scanForDevice();
		recyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
		recyclerView.setSwipeMenuCreator(menuCreator);
		recyclerView.setOnItemStateChangedListener(itemStateChangedListener);
		recyclerView.setOnItemMoveListener(createItemMoveListener());
		recyclerView.setLongPressDragEnabled(true); // 长按拖拽
		recyclerView.setItemViewSwipeEnabled(false); // 禁用滑动删除
		recyclerView.setOnItemMovementListener(itemMovementListener);
	}
	
	// ----------------------------滑动菜单监听函数------------------------------
	
	/**
	 * 将要创建菜单的监听
	 */
	public void requestLocationPermission() {
		// Repeated calls keep the existing creator instead of replacing it.
		if (menuCreator != null)
			return;

		// 将要创建菜单的监听：可以得到当前操作的position，hDirection(item的方向，左右都可以有菜单)，然后为左边或者右边添加菜单。
		menuCreator = new SwipeMenuCreator() {
			@Override
			public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {

				// The inherited dpToPx converts a fixed 80 dp, so the button width follows screen
				// density rather than a pixel count.
				int width = dpToPx(80.0F);
					// 右构造函数
	                SwipeMenuItem deleteItem = new SwipeMenuItem(BaseDragActivity.this)
	                        .setBackgroundColorResource(R.color.error_color) // 背景色
	                        .setText(getString(R.string.I18N_COMMON_DELETE)) // 文字
	                        .setTextColor(Color.WHITE) // 字体颜色
	                        .setWidth(width) // 宽
	                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT); // 高
					// Only the right menu gets an item and the left menu stays empty, so only the
					// right side opens a menu.
					rightMenu.addMenuItem(deleteItem);
              
			}
		};
	}
	
	public void scanForDevice() {
		
		if(menuItemClickListener!=null)
			return;
		
		menuItemClickListener = new SwipeMenuItemClickListener() {
			@Override
			public void onItemClick(SwipeMenuBridge menuBridge) {
				
				// The menu is closed before the subclass callback runs, so a deleted row does not
				// leave an open menu behind.
				menuBridge.closeMenu();
				int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
				int adapterPosition = menuBridge.getAdapterPosition(); // RecyclerView的Item
				
					// -1 为右侧菜单
					if(direction == -1) {
					// The adapter position is forwarded unchanged, and the subclass must remove
					// that item itself.
					onDeleteItem(adapterPosition);
				}
				
			}
		};
	
	}
	
	/**
	 * 拖拽监听：
	 */
	private OnItemMovementListener itemMovementListener = new OnItemMovementListener() {
		@Override
		public int onSwipeFlags(RecyclerView recyclerView, 
				RecyclerView.ViewHolder srcViewHolder) {
			// 不支持侧滑。
			return 0;
		}
		
		@Override
		public int onDragFlags(RecyclerView recyclerView, 
				RecyclerView.ViewHolder srcViewHolder) {
			int position = srcViewHolder.getAdapterPosition();
			// For five adapter items this is 4, so only positions 1 to 3 can be dragged; the first
			// and last rows stay fixed.
			int itemCount = BaseDragActivity.this.recyclerView.getAdapter().getItemCount() - 1; // 最后一个Position(不希望有footerView，当然可以有。)
			// 如果是第一个或者最后一个，都不支持拖拽。 
			if (position == 0 || position == itemCount) {
				// Zero drag flags mean the helper will not start a drag from this row.
				return 0;
			}
			//长按拖拽 
			return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		}
	};

	/**
	 * 触摸监听：
	 */
	private OnItemStateChangedListener itemStateChangedListener = new OnItemStateChangedListener() {
		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder srcViewHolder, int actionState) {
			// The recyclerView used below is the activity field, because this callback has no
			// parameter of that name.
			if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
				// 当Item被拖拽的时候。
				srcViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(
						getApplication(), R.color.bg_color));
			} else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
				// 当完成拖拽的时候。
				srcViewHolder.itemView.setBackgroundColor(Color.WHITE);
				// The whole list is redrawn once the drag ends, so rows moved during the drag are
				// shown again with current data.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	};

	/**
	 * 删除Item
	 * @param adapterPosition 
	 */
	protected abstract void onDeleteItem(int adapterPosition);
	
	/**
	 * 拖动排序监听
	 * @return c
	 */
	protected abstract OnItemMoveListener createItemMoveListener();
}
