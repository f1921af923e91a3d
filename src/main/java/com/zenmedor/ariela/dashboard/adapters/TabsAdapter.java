/*
 * Feeds a horizontal strip of dashboard tabs, each showing a name and an icon, and keeps it in
 * step with an optional ViewPager. Tapping a tab moves the pager. The pager's page-change listener
 * then rebinds the old and new tab and scrolls the strip, and onBindViewHolder reads the highlight
 * from the pager's current item. Icons are fetched asynchronously through ImageUtils, recoloured
 * pixel by pixel on a worker thread, and posted back to the view. An Object token stored in the
 * ImageView tag discards results meant for an earlier binding of a recycled holder, and
 * updateFromEntity refreshes a tab's name and icon when its entity changes.
 */
package com.zenmedor.ariela.dashboard.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.adapters.TabItem;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.icons.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.MyViewHolder> {
    private static final String TAG = Utils.makeTAG(TabsAdapter.class);

    /**
     * Callback for long presses; it receives the position captured when the row was bound and that
     * tab's entity id.
     */
    public interface ITabLongClickListener{
        void onTabLongClick(int position, String entityId);
    }

    /**
     * The adapter's own list, filled by copying the caller's list, so adding to or removing from
     * that list later has no effect here; the TabItem objects themselves are shared and
     * updateFromEntity edits them in place.
     */
    private final List<TabItem> devicesList = new ArrayList<>();

    /**
     * Holds the icon, the title and the container whose background marks the selected tab, looked
     * up once per inflated row.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;
        final RelativeLayout parent;
        MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.logo);
            text = view.findViewById(R.id.title);
            parent = view.findViewById(R.id.parent);
        }
    }

    private final Context mContext;
    private final ViewPager mViewPager;
    private final RecyclerView mRecycleView;
    /**
     * Icon tint colours: mSelectedColor for the pager's current tab, mUnselectedColor for every
     * other tab.
     */
    private final int mSelectedColor, mUnselectedColor;
    /**
     * Last page reported by onPageSelected, starting at 0; it exists only so the previously
     * selected tab can be rebound when the selection moves.
     */
    private int mCurrentItem;
    private final ITabLongClickListener mLongClickListener;

    public TabsAdapter(Context context, RecyclerView recyclerView, ViewPager pager, List<TabItem> items,
                       ITabLongClickListener longClickListener) {
        // Set data
        mLongClickListener = longClickListener;
        devicesList.addAll(items);
        mContext = context;
        mViewPager = pager;
        Resources resources = context.getResources();
        mSelectedColor = resources.getColor(R.color.md_white_1000);
        mUnselectedColor = resources.getColor(R.color.md_white_transparent);
        mRecycleView = recyclerView;

        // hook up viewpager
        if(pager != null) {
            // Only registered when a pager is given; without one every tab is drawn unselected and
            // taps do nothing.
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // update colors of new and old tab
                    notifyItemChanged(position);
                    // onBindViewHolder reads the new selection from getCurrentItem, so moving from
                    // page 2 to page 5 redraws tab 5 as selected and tab 2 as unselected.
                    notifyItemChanged(mCurrentItem);
                    // Must follow the second notify; assigning first would lose the old index and
                    // leave the old tab highlighted.
                    mCurrentItem = position;

                    // scroll view to new tab
                    mRecycleView.scrollToPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    /**
     * Overwrites the name and icon of the first tab whose mEntityId equals the entity id and
     * rebinds only that row; null items are skipped, and an entity with no matching tab changes
     * nothing.
     */
    public void updateFromEntity(Entity entity){
        // Find entity in the list that we have
        for(int i = 0; i < devicesList.size(); i++){
            TabItem item = devicesList.get(i);
            if(item != null){
                if(item.mEntityId.equals(entity.id)){
                    // Found one
                    item.mName = entity.getFriendlyName();
                    // Reset before the attribute is read, so an entity that no longer has an icon
                    // falls back to the default icon when the row is bound.
                    item.mImage = "";
                    if(entity.attributes != null && entity.attributes.has("icon")){
                        item.mImage = entity.attributes.getString("icon");
                    }

                    // Update tab
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_view_tab, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final TabItem model = devicesList.get(position);
        // A fresh token per bind; the load callback compares it with the tag so an icon for a
        // holder since rebound to another tab is dropped.
        final Object bindToken = new Object();
        holder.image.setTag(bindToken);

        holder.text.setText(model.mName);

        // The default is written back into the model, so the tab keeps this icon name until
        // updateFromEntity replaces it.
        if(TextUtils.isEmpty(model.mImage)){
            model.mImage = "mdi:database";
        }

        if(mViewPager != null && mViewPager.getCurrentItem() == position){
            holder.parent.setBackgroundColor(mContext.getResources().getColor(R.color.dashboard_selected_tab_color));
        } else {
            holder.parent.setBackgroundColor(mContext.getResources().getColor(R.color.dashboard_unselected_tab_color));
        }

        // Drops the first four characters, the icon-set prefix: "mdi:database" gives "database",
        // while getMDIImageLink receives the full string.
        String iconName = model.mImage.substring(4);
        String mdiImageLink = ImageUtils.getInstance(mContext).getMDIImageLink(mContext, model.mImage);
        try {
            // The result can arrive after the holder has been recycled; position and the selection
            // test are taken from this bind.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, iconName, mdiImageLink, (result) -> {
                if (result != null && holder.image.getTag() == bindToken) {
                    // Update color
                    updateImageDrawable(holder.image, result, mViewPager != null && mViewPager.getCurrentItem() == position);
                }
            });
        } catch (Exception e){
            // An exception while starting the load is only printed, and the image view keeps
            // whatever drawable it already had.
            e.printStackTrace();
        }

        // Returns true, consuming the press, only when a listener was supplied.
        holder.parent.setOnLongClickListener(view -> {
            if(mLongClickListener != null){
                mLongClickListener.onTabLongClick(position, model.mEntityId);
                return true;
            }
            return false;
        });

        holder.parent.setOnClickListener(view -> {
            if(mViewPager != null){
                // Smooth-scrolls the pager; the resulting onPageSelected repaints the old and new
                // tabs.
                mViewPager.setCurrentItem(position, true);
            }
        });
    }

    /**
     * Turns every pixel that is not exactly 0x00000000 into the given colour, keeping only the
     * icon's silhouette; edge pixels that were partly transparent take the full colour, alpha
     * included. d must be a BitmapDrawable or the cast throws ClassCastException, and the source
     * bitmap is left untouched because a mutable ARGB_8888 copy is edited. It makes a getPixel
     * call for each of width×height pixels.
     */
    private Drawable adjust(Drawable d, int color) {
        // Equals 0, so a pixel with alpha 0 but non-zero colour channels still counts as opaque
        // here and is recoloured.
        final int transparent = Color.argb(0, 0, 0, 0);

        Bitmap immutableBitmap = ((BitmapDrawable) d).getBitmap();
        Bitmap mutableBitmap = immutableBitmap.copy(Bitmap.Config.ARGB_8888, true);

        for(int x = 0; x < mutableBitmap.getWidth(); x++) {
            for(int y = 0; y < mutableBitmap.getHeight(); y++) {
                if (mutableBitmap.getPixel(x, y) != transparent) {
                    mutableBitmap.setPixel(x, y, color);
                }
            }
        }

        return new BitmapDrawable(mutableBitmap);
    }

    /**
     * Recolours off the UI thread, then posts the result to the view. The token read from the tag
     * at call time makes the post do nothing if the view was rebound in the meantime. Each call
     * starts its own thread.
     */
    private void updateImageDrawable(ImageView imageView, Drawable drawable, boolean isSelected){
        final Object bindToken = imageView.getTag();
        new Thread(() -> {
            int color = isSelected ? mSelectedColor : mUnselectedColor;
            Drawable adjustedDrawable = adjust(drawable, color);

            imageView.post(() ->{
                if (imageView.getTag() == bindToken) {
                    imageView.setImageDrawable(adjustedDrawable);
                }
            });
        }).start();
    }

    @Override
    public int getItemCount() {
        return devicesList.size();
    }
}
