/*
 * Renders a horizontal strip of tabs that stays in sync with a ViewPager. Tapping a tab switches
 * the page. A page change rebinds the old and new tabs and scrolls the strip to the new one. A tab
 * shows either its uppercased name or an MDI icon, recoloured off the main thread to the selected
 * or unselected colour. Each bind puts a fresh token in the icon view's tag, and async results are
 * applied only while that token is still there. updateFromEntity refreshes a tab's name and icon
 * from an entity, and long presses go to the supplied listener.
 */
package com.zenmedor.ariela.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.MyViewHolder> {


    /**
     * Receives the tab's own mTabIndex and entity id, not its adapter position.
     */
    public interface ITabLongClickListener{
        void onTabLongClick(int tabIndex, String entityId);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder  {
        final TextView text ;
        final LinearLayout parent;
        final View indicator ;
        final ImageView image;
        MyViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.logo);
            this.text = view.findViewById(R.id.title);
            this.parent = view.findViewById(R.id.parent);
            this.indicator = view.findViewById(R.id.indicator);
        }
    }

    private final List<TabItem> devicesList = new ArrayList<>();
    private static final String TAG = Utils.makeTAG(TabsAdapter.class);
    private final ViewPager mViewPager;
    private final Context mContext;
    private final RecyclerView mRecycleView;
    /**
     * Starts at 0 and tracks the last selected page. It is used to redraw the previously selected
     * tab and by getCurrentTabId.
     */
    private int mCurrentItem;
    private ItemTouchHelper mItemTouchHelper;
    private final ITabLongClickListener mLongClickListener;
    private final int mSelectedColor;
    private final int mUnselectedColor;

    public TabsAdapter(Context context, RecyclerView recyclerView, ViewPager viewPager, List<TabItem> tabsList,
                       ITabLongClickListener longClickListener) {
        mLongClickListener = longClickListener;
        devicesList.addAll(tabsList);
        mContext = context;
        mViewPager = viewPager;
        mSelectedColor = context.getResources().getColor(R.color.md_white_1000);
        mUnselectedColor = context.getResources().getColor(R.color.md_white_transparent);
        mRecycleView = recyclerView;
        // This setter keeps a single listener, so it replaces any listener set on the pager
        // earlier.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both the new and the previous positions are redrawn before mCurrentItem moves.
                // For example, going from page 0 to page 2 rebinds items 2 and 0, moving the
                // indicator and colours.
                notifyItemChanged(position);
                notifyItemChanged(mCurrentItem);

                mCurrentItem = position;
                mRecycleView.scrollToPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    public int getCurrentTabId(){
        // Returns -1 when there are no tabs or mCurrentItem is past the end of the list.
        if(devicesList != null && !devicesList.isEmpty() && mCurrentItem < devicesList.size()){
            return devicesList.get(mCurrentItem).mTabIndex;
        }
        return -1;
    }

    /**
     * Only the first tab whose entity id matches is updated. Its image is cleared first, so an
     * entity without an "icon" attribute turns the tab into a text tab.
     */
    public void updateFromEntity(Entity entity){
        for(int i = 0; i < devicesList.size(); i++){
            TabItem tabItem = devicesList.get(i);
            if(tabItem != null && tabItem.mEntityId.equals(entity.id)){
                tabItem.mName = entity.getFriendlyName();
                tabItem.mImage = "";
                if(entity.attributes != null && entity.attributes.has("icon")){
                    tabItem.mImage = entity.attributes.getString("icon");
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_tab_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Selection is read from the pager here, not from mCurrentItem.
        if(mViewPager.getCurrentItem() == position) {
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
        final TabItem tabItem = devicesList.get(position);
        // Callbacks compare this token by identity. If the holder is rebound to another position
        // before a load finishes, the stale result is ignored.
        final Object bindToken = new Object();
        holder.image.setTag(bindToken);

        if(TextUtils.isEmpty(tabItem.mImage)){
            holder.text.setText(tabItem.mName.toUpperCase());
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);

            if(mViewPager.getCurrentItem() == position) {
                holder.text.setTextColor(mSelectedColor);
            } else {
                holder.text.setTextColor(mUnselectedColor);
            }
        } else {
            holder.image.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.GONE);
            // Drops the first four characters of the icon value, so "mdi:home" becomes "home".
            String iconName = tabItem.mImage.substring(4);

            String url = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, tabItem.mImage);

            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, iconName, url, d -> {
                    if (d != null && holder.image.getTag() == bindToken) {
                        // Whether the tab is selected is checked when the drawable arrives, not
                        // when the bind started.
                        updateImageDrawable(holder.image, d, mViewPager.getCurrentItem() == position);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        holder.parent.setOnLongClickListener(v -> {
            if(mLongClickListener != null) {
                mLongClickListener.onTabLongClick(tabItem.mTabIndex, tabItem.mEntityId);
                return true;
            }
            return false;
        });
        // Uses the position captured at bind time.
        holder.parent.setOnClickListener(view -> mViewPager.setCurrentItem(position, true));
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }

    // Paints every non-transparent pixel of the bitmap with the given color
    private Drawable adjust(Drawable d, int newColor) {
        // Only pixels exactly equal to fully transparent black are left alone. The work is done on
        // a mutable ARGB_8888 copy, so the source drawable's bitmap is not changed. The cast
        // requires the loader to deliver a BitmapDrawable.
        int transparent = Color.argb(0, 0, 0, 0);
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != transparent) bitmap.setPixel(x, y, newColor);
            }
        }
        return new BitmapDrawable(bitmap);
    }

    private void updateImageDrawable(ImageView imageView, Drawable originalImage, boolean active) {
        // The token is captured before the background thread starts. The recoloured drawable is
        // posted back to the UI thread and applied only if the view still holds the same token.
        final Object bindToken = imageView.getTag();
        new Thread(() -> {
            final int newColor = active ? mSelectedColor : mUnselectedColor;
            Drawable newDrawable = adjust(originalImage, newColor);
            imageView.post(() -> {
                if (imageView.getTag() == bindToken) {
                    imageView.setImageDrawable(newDrawable);
                }
            });
        }).start();
    }
}
