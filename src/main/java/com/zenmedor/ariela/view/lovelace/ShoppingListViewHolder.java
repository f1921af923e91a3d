/*
 * Shows a shopping list card with two lists, open items and completed items, kept in step with the
 * server through ServiceClient requests. The constructor wires the add field, the add button and
 * the clear button, then fetches the list, and updateViews fetches it again. Each fetch reply is
 * parsed in the request callback and handed to onReceiveShoppingItems on the UI thread, which
 * splits the items by their complete flag into the two backing lists that the adapters display.
 * Checking, unchecking or renaming a row moves the item between the lists locally and sends an
 * update request without reading a reply.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.ason.Ason;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.NonScrollListView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members (mContext, entity, name, runOnUiThread, vibrateUI), since none of
 * them are declared here.
 */
public class ShoppingListViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(ShoppingListViewHolder.class);

    /**
     * These are the backing lists handed to the adapters, so rows change by mutating these lists
     * and then calling notifyDataSetChanged. They are final so the adapters' references stay
     * valid.
     */
    private final List<ShoppingItem> mCheckedItems = new ArrayList<>();
    private final List<ShoppingItem> mUncheckedItems = new ArrayList<>();
    /**
     * Null until onReceiveShoppingItems handles the first fetch reply, which creates these
     * adapters and attaches them.
     */
    private ShoppingListAdapter mAdapterUnchecked;
    private ShoppingListAdapter mAdapterChecked;
    private final NonScrollListView mUncheckedList;
    private final NonScrollListView mCheckedList;
    private final ServiceClient mClient;
    /**
     * The clear bar is visible only while the checked list holds at least one item.
     */
    private final RelativeLayout mClearLayout;

    public ShoppingListViewHolder(View itemView){
        super(itemView);
        mUncheckedList = itemView.findViewById(R.id.listviewUnchecked);
        mCheckedList = itemView.findViewById(R.id.listviewChecked);

        mClearLayout = itemView.findViewById(R.id.clearLayout);
        TextInputEditText editAdd = itemView.findViewById(R.id.editAddItem);
        ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        mClient = ServiceClient.getInstance(mContext);
        // 6 = IME_ACTION_DONE, 0 = IME_NULL (enter key)
        editAdd.setOnEditorActionListener((TextView.OnEditorActionListener) (v, actionId, event) -> {
            if((actionId == 6)  || (actionId == 0)){
                addShoppingItem(editAdd.getText().toString());
                editAdd.setText("");
            }
            // Returning false lets the default editor action handling continue after the item is
            // submitted.
            return false;
        });
        ImageButton button = itemView.findViewById(R.id.btnAdd);
        button.setOnClickListener(v -> {
            // Empty input is ignored here, and addShoppingItem repeats the same check for the
            // keyboard path.
            if(TextUtils.isEmpty(editAdd.getText()))
                return;
            addShoppingItem(editAdd.getText().toString());
            editAdd.setText("");
            vibrateUI();
        });
        button = itemView.findViewById(R.id.btnClear);
        button.setOnClickListener(v -> {
            vibrateUI();
            // Checked items are removed locally only after the reply parses and reports success as
            // true. A missing flag or a parse error leaves the list as it is.
            mClient.send(new ShoppingListClearRequest(),
                    new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean success, byte[] originalMessage,
                                            boolean compressed) {

                    try {
                        JSONObject res = new JSONObject(Utils
                                .getDecompressedText(originalMessage, compressed));
                        if(res.has("success")){
                            if(res.getBoolean("success")){
                                // Adapters and views must be touched on the main thread, so the
                                // reply is applied through runOnUiThread.
                                runOnUiThread(() -> {
                                    mCheckedItems.clear();
                                    mAdapterChecked.notifyDataSetChanged();
                                    mClearLayout.setVisibility(View.GONE);
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        });
        button.setColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        // This is the initial fetch, and the adapters are created when its reply arrives.
        refreshShoppingList();
    }

    @Override
    protected void updateViews() {
        // The title is hidden rather than shown blank when the friendly name is empty.
        if(entity != null && name != null) {
            if(TextUtils.isEmpty(entity.getFriendlyName()))
                name.setVisibility(View.GONE);
            else
                name.setText(entity.getFriendlyName());
        }

        // Every view update fetches the list from the server again.
        refreshShoppingList();
    }

    /**
     * Sends the typed name to the server and adds the row only from the server's reply, so the
     * local item carries the id the server assigned.
     */
    private void addShoppingItem(String item){
        if(TextUtils.isEmpty(item))
            return;
        mClient.send(new ShoppingListAddRequest(item),
                new IResultRequestListener.Stub() {
                    @Override
                    public void onRequestResult(boolean success, byte[] originalMessage,
                                                boolean compressed) {

                        // Both stay empty if the result lacks them or parsing fails, and in that
                        // case nothing is added below.
                        String name = "";
                        String id = "";
                        try {
                            JSONObject res = new JSONObject(Utils
                                    .getDecompressedText(originalMessage, compressed));
                            JSONObject item = res.getJSONObject("result");
                            if(item == null)
                                return;
                            if(item.has("name")){
                                name = item.getString("name");
                            }
                            if(item.has("id")){
                                id = item.getString("id");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(id))
                            return;
                        // A newly added item always starts unchecked.
                        ShoppingItem newItem = new ShoppingItem(name, false, id);
                        runOnUiThread(() -> {
                            if (mUncheckedItems == null || mAdapterUnchecked == null)
                                return;
                            mUncheckedItems.add(newItem);
                            mAdapterUnchecked.notifyDataSetChanged();
                        });
                    }
                });
    }

    /**
     * Requests the full list and applies the result array on the UI thread. A JSON error is
     * logged, and the lists keep their current contents.
     */
    private void refreshShoppingList(){
        mClient.send(new ShoppingListRequest(),
                new IResultRequestListener.Stub() {
                    @Override
                    public void onRequestResult(boolean success, byte[] originalMessage, boolean compressed){
                            JSONObject object = Ason.deserialize(
                                    Utils.getDecompressedText(originalMessage, compressed), JSONObject.class);
                            try {
                                JSONArray items = object.getJSONArray("result");

                                runOnUiThread(() -> onReceiveShoppingItems(items));

                            } catch (JSONException e) {
                                Log.e(TAG, "onRequestResult: exception = " + e.toString());
                            }
                    }
                });
    }

    /**
     * An entry missing name, complete or id throws inside the loop, is printed and skipped, so the
     * other entries still load.
     */
    private void onReceiveShoppingItems(JSONArray items){
        if(items == null){
            Log.e(TAG, "onReceiveShoppingItems: null items");
            return;
        }
        List<ShoppingItem> checked = new ArrayList<>();
        List<ShoppingItem> unchecked = new ArrayList<>();

        for(int i = 0; i < items.length(); i++){
            ShoppingItem item = null;
            try {
                JSONObject object = items.getJSONObject(i);
                if(object == null)
                    continue;
                item = new ShoppingItem(object.getString("name")
                        , object.getBoolean("complete"), object.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(item == null)
                continue;

            if(item.getComplete())
                checked.add(item);
            else
                unchecked.add(item);
        }
        // On the first reply, fill the backing list and attach a new adapter that wraps it.
        if(mAdapterUnchecked == null){
            mUncheckedItems.addAll(unchecked);
            mAdapterUnchecked = new ShoppingListAdapter(mUncheckedItems, mContext);
            mUncheckedList.setAdapter(mAdapterUnchecked);
        }else{
            // Later replies replace a list only when its size differs. For example, 3 local
            // unchecked items and 3 from the server leave the local list untouched even if the
            // names differ.
            if(mUncheckedItems.size() != unchecked.size()){
                mUncheckedItems.clear();
                mUncheckedItems.addAll(unchecked);

                mAdapterUnchecked.notifyDataSetChanged();
            }
        }
        if(mAdapterChecked == null){
            mCheckedItems.addAll(checked);
            mAdapterChecked = new ShoppingListAdapter(mCheckedItems, mContext);
            mCheckedList.setAdapter(mAdapterChecked);
        }else{
            if(mCheckedItems.size() != checked.size()) {
                mCheckedItems.clear();
                mCheckedItems.addAll(checked);

                mAdapterChecked.notifyDataSetChanged();
            }
        }
        if(mCheckedItems != null)
            mClearLayout.setVisibility(mCheckedItems.isEmpty() ? View.GONE : View.VISIBLE);
        else
            mClearLayout.setVisibility(View.GONE);
    }

    /**
     * Moves the item into the list that matches isChecked and skips the add if the item is already
     * there. It then sends the item's name, flag and id with no listener, so the reply is never
     * read.
     */
    private void onItemCheckedChanged(ShoppingItem item, boolean isChecked){
        item.setComplete(isChecked);
        if(isChecked) {
            // ShoppingItem does not override equals, so remove and contains match this exact
            // object, not another item with the same id.
            mUncheckedItems.remove(item);
            if (!mCheckedItems.contains(item))
                mCheckedItems.add(item);
        } else {
            mCheckedItems.remove(item);
            if (!mUncheckedItems.contains(item))
                mUncheckedItems.add(item);
        }

        mClient.send(new ShoppingListUpdateRequest(item), null);
        mAdapterUnchecked.notifyDataSetChanged();
        mAdapterChecked.notifyDataSetChanged();
        if(mCheckedItems != null)
            mClearLayout.setVisibility(mCheckedItems.isEmpty() ? View.GONE : View.VISIBLE);
        else
            mClearLayout.setVisibility(View.GONE);
    }

    /**
     * Each row holds a checkbox and an editable name. Inflated rows are reused through the
     * ViewHolder stored in the view tag.
     */
    private class ShoppingListAdapter extends ArrayAdapter<ShoppingItem> {

        private class ViewHolder {
            CheckBox checkBox;
            EditText itemText;
        }

        ShoppingListAdapter(List<ShoppingItem> itemList, Context context) {
            super(context, R.layout.shopping_list_item, itemList);
        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ShoppingItem item = getItem(position);

            final ViewHolder viewHolder;
            if(convertView == null){
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.shopping_list_item, parent,
                        false);
                viewHolder.checkBox = convertView.findViewById(R.id.listItem);
                viewHolder.itemText = convertView.findViewById(R.id.editItem);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The listener is cleared before setChecked, so rebinding a recycled row does not fire
            // onItemCheckedChanged for the item it showed before.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(item.getComplete());
            // A new listener is bound on every call so that it captures the item at this position.
            viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                onItemCheckedChanged(item, isChecked);

            });

            viewHolder.itemText.setText(item.getName());
            // Confirming an edit stores the new name and reuses onItemCheckedChanged with the
            // unchanged flag. That leaves the item in its current list and sends the update
            // request.
            viewHolder.itemText.setOnEditorActionListener((TextView.OnEditorActionListener) (v, actionId, event) -> {
                if((actionId == 6)  || (actionId == 0)){
                    String text = viewHolder.itemText.getText().toString();
                    item.setName(text);
                    onItemCheckedChanged(item, item.getComplete());
                }
                return false;
            });

            return convertView;
        }
    }

    /**
     * This request is identified only by its type, and its reply holds the items array under
     * result.
     */
    private static class ShoppingListRequest extends HassRequest {
        ShoppingListRequest() {
            super("");
            type = "shopping_list/items";
        }
    }

    /**
     * The success flag in this request's reply decides whether the checked list is emptied
     * locally.
     */
    private static class ShoppingListClearRequest extends HassRequest {
        ShoppingListClearRequest() {
            super("");
            type = "shopping_list/items/clear";
        }
    }

    /**
     * Local model of one row: the id is fixed, while the name and complete flag change as the user
     * edits.
     */
    private static class ShoppingItem{
        private String mName;
        private boolean mComplete;
        private final String mId;

        ShoppingItem(String name, boolean complete, String id){
            mName = name;
            mComplete = complete;
            mId = id;
        }

        @SuppressWarnings("unused")
        public String getName() {
            return mName;
        }

        /**
         * A null or empty name is stored as an empty string, so the name is never null after
         * setName.
         */
        public void setName(String mName) {
            this.mName = mName;
            if(TextUtils.isEmpty(mName))
                this.mName = "";
        }

        String getID(){
            return mId;
        }

        boolean getComplete() {
            return mComplete;
        }

        void setComplete(boolean mComplete) {
            this.mComplete = mComplete;
        }
    }

    /**
     * Carries the typed name. The result in the reply supplies the stored name and the new id.
     */
    private static class ShoppingListAddRequest extends HassRequest {
        @SuppressWarnings("unused")
        private final String name;
        ShoppingListAddRequest(String name){
            super("");
            type = "shopping_list/items/add";
            this.name = name;
        }
    }

    /**
     * Copies the name, flag and id from the item at construction, so later edits to the item do
     * not change a request that was already built.
     */
    private static class ShoppingListUpdateRequest extends HassRequest {
        @SuppressWarnings("unused")
        private final String name;
        @SuppressWarnings("unused")
        private final boolean complete;
        @SuppressWarnings("unused")
        private final String item_id;

        ShoppingListUpdateRequest(ShoppingItem item){
            super("");
            type = "shopping_list/items/update";
            name = item.getName();
            complete = item.getComplete();
            item_id = item.getID();
        }
    }

}
