/*
 * Shows a server-backed shopping list as two lists, unchecked and checked items, and sends add,
 * update and clear requests through the shared ServiceClient. onViewCreated wires the input field
 * and the buttons, then calls refreshShoppingList. The reply to that fetch is handed to the UI
 * thread, where onReceiveShoppingItems fills both lists. Checking, unchecking or renaming a row
 * goes through onItemCheckedChanged. That method moves the ShoppingItem between the two backing
 * lists, which the adapters display directly, and sends an update without waiting for a reply. The
 * clear row is visible only while the checked list holds at least one item.
 */
package com.zenmedor.ariela.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.afollestad.ason.Ason;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.NonScrollListView;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(ShoppingListFragment.class);

    private NonScrollListView mUncheckedList;
    private NonScrollListView mCheckedList;
    private ShoppingListAdapter mAdapterUnchecked;
    ShoppingListAdapter mAdapterChecked;
    private ProgressBar mProgressBar;
    private CardView mShopCard;
    /**
     * Both lists are the same objects the adapters wrap, so they are only changed in place,
     * followed by notifyDataSetChanged. A list that was reassigned would no longer be the one on
     * screen.
     */
    final List<ShoppingItem> mCheckedItems = new ArrayList<>();
    private final List<ShoppingItem> mUncheckedItems = new ArrayList<>();
    private ServiceClient mClient;
    RelativeLayout mClearLayout;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_shopping_list;
    }

    @Override
    protected void onViewCreated() {
        // Setting the navigation bar colour needs API level 21, so older devices keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getWindow().setNavigationBarColor(mActivity.getResources().getColor(R.color.app_navigationbar_color_collapsed));
        }
        mUncheckedList = findViewById(R.id.listviewUnchecked);
        mCheckedList = findViewById(R.id.listviewChecked);
        mClearLayout = findViewById(R.id.clearLayout);
        mShopCard = findViewById(R.id.shopCard);
        // The card stays hidden and the progress bar spins until onReceiveShoppingItems swaps them
        // when the first list reply arrives.
        if (mShopCard != null) {
            mShopCard.setVisibility(View.GONE);
        }
        mProgressBar = findViewById(R.id.progressBar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        EditText editText = findViewById(R.id.editAddItem);
        // Set before the listeners below can fire and before refreshShoppingList, since every
        // request goes through it.
        mClient = ServiceClient.getInstance(mActivity);
        if (editText != null) {
            // Both DONE and UNSPECIFIED submit the text. Returning false lets the default
            // editor-action handling still run. Empty text is dropped inside addShoppingItem.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                    addShoppingItem(editText.getText().toString());
                    editText.setText("");
                    handled = false;
                }
                return handled;
            });
        }
        FloatingActionButton btnNext = findViewById(R.id.nextBtn);
        if (btnNext != null) {
            btnNext.setOnClickListener(v -> {
                if (editText != null && !TextUtils.isEmpty(editText.getText())) {
                    addShoppingItem(editText.getText().toString());
                    editText.setText("");
                }
            });
        }
        ImageButton btnAdd = findViewById(R.id.btnAdd);
        if (btnAdd != null) {
            btnAdd.setOnClickListener((v) -> {
                if (editText != null && !TextUtils.isEmpty(editText.getText())) {
                    addShoppingItem(editText.getText().toString());
                    editText.setText("");
                }
            });
            btnAdd.setColorFilter(Utils.getThemeColor(mActivity, R.attr.sensor_tint_off));
        }
        ImageButton btnClear = findViewById(R.id.btnClear);
        if (btnClear != null) {
            // On a reply with "success" true, only the local checked list is emptied and the clear
            // row hidden, while unchecked items stay. A false or missing flag changes nothing, and
            // a malformed reply is only printed. The UI work is posted with runOnUiThread because
            // the callback is not on the main thread.
            btnClear.setOnClickListener((v) -> mClient.send(new ShoppingListClearRequest(), new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean result, byte[] data, boolean compressed) {
                    JSONObject response;
                    try {
                        response = new JSONObject(Utils.getDecompressedText(data, compressed));
                        if (response.has("success")) {
                            if (response.getBoolean("success")) {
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
            }));
            btnClear.setColorFilter(Utils.getThemeColor(mActivity, R.attr.sensor_tint_off));
        }
        TextView name = findViewById(R.id.name);
        if (name != null) {
            name.setVisibility(View.GONE);
        }
        // Starts the first fetch. Its reply creates both adapters, which the add, toggle and clear
        // paths rely on.
        refreshShoppingList();
    }

    /**
     * Only sets the request type. No item data goes with it.
     */
    private static class ShoppingListClearRequest extends HassRequest {
        ShoppingListClearRequest() {
            super("");
            type = "shopping_list/items/clear";
        }
    }

    /**
     * The name field holds the text typed for the new item.
     */
    private static class ShoppingListAddRequest extends HassRequest {
        private final String name;

        ShoppingListAddRequest(String name) {
            super("");
            type = "shopping_list/items/add";
            this.name = name;
        }
    }

    /**
     * The item is added locally only after the server replies, so it carries the id the server
     * assigned. For a reply {"result":{"name":"Milk","id":"a1"}}, an unchecked Milk item with id
     * a1 is appended to the end of the unchecked list. A missing "result", name or id throws or
     * leaves a value empty, and then nothing is added.
     */
    private void addShoppingItem(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        mClient.send(new ShoppingListAddRequest(name), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] data, boolean compressed) {
                JSONObject response;
                String newItemName = "";
                String newItemId = "";
                try {
                    response = new JSONObject(Utils.getDecompressedText(data, compressed));
                    JSONObject newItem = response.getJSONObject("result");
                    if (newItem == null) return;
                    if (newItem.has("name")) {
                        newItemName = newItem.getString("name");
                    }
                    if (newItem.has("id")) {
                        newItemId = newItem.getString("id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(newItemName) && !TextUtils.isEmpty(newItemId)) {
                    // Copies into effectively final variables so the lambda below can capture
                    // them.
                    String finalNewItemName = newItemName;
                    String finalNewItemId = newItemId;
                    runOnUiThread(() -> {
                        ShoppingItem item = new ShoppingItem(finalNewItemName, false, finalNewItemId);
                        // If the first list reply has not yet created the adapter, the new item is
                        // not added locally.
                        if (mUncheckedItems != null && mAdapterUnchecked != null) {
                            mUncheckedItems.add(item);
                            mAdapterUnchecked.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private static class ShoppingListRequest extends HassRequest {
        ShoppingListRequest() {
            super("");
            type = "shopping_list/items";
        }
    }

    /**
     * Id, name and complete flag are copied when the request is built, so later edits to the item
     * do not change a request already sent.
     */
    private static class ShoppingListUpdateRequest extends HassRequest {
        private final String item_id;
        private final String name;
        private final boolean complete;

        ShoppingListUpdateRequest(ShoppingItem item) {
            super("");
            type = "shopping_list/items/update";
            this.item_id = item.getID();
            this.name = item.getName();
            this.complete = item.getComplete();
        }
    }

    /**
     * Must run on the UI thread because it touches views and the adapter-backed lists. Entries are
     * split by their "complete" flag. An entry lacking name, complete or id throws inside the try,
     * leaves newItem null and is skipped. The first call wraps the lists in new adapters. Later
     * calls replace a list only when its size differs from the received one: with 3 local
     * unchecked items and 4 received, the unchecked list is reloaded.
     */
    private void onReceiveShoppingItems(JSONArray items) {
        if (items == null) {
            Log.e(TAG, "onReceiveShoppingItems: null items");
            return;
        }
        mShopCard.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        final List<ShoppingItem> checkedList = new ArrayList<>();
        final List<ShoppingItem> uncheckedList = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject temp;
            ShoppingItem newItem = null;
            try {
                temp = items.getJSONObject(i);
                if (temp == null) continue;
                newItem = new ShoppingItem(temp.getString("name"), temp.getBoolean("complete"), temp.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (newItem != null) {
                if (newItem.getComplete()) {
                    checkedList.add(newItem);
                } else {
                    uncheckedList.add(newItem);
                }
            }
        }

        if (mAdapterUnchecked == null) {
            mUncheckedItems.addAll(uncheckedList);
            mAdapterUnchecked = new ShoppingListAdapter(mUncheckedItems, mActivity);
            mUncheckedList.setAdapter(mAdapterUnchecked);
        } else {
            if (mUncheckedItems.size() != uncheckedList.size()) {
                mUncheckedItems.clear();
                mUncheckedItems.addAll(uncheckedList);
                mAdapterUnchecked.notifyDataSetChanged();
            }
        }

        if (mAdapterChecked == null) {
            mCheckedItems.addAll(checkedList);
            mAdapterChecked = new ShoppingListAdapter(mCheckedItems, mActivity);
            mCheckedList.setAdapter(mAdapterChecked);
        } else {
            if (mCheckedItems.size() != checkedList.size()) {
                mCheckedItems.clear();
                mCheckedItems.addAll(checkedList);
                mAdapterChecked.notifyDataSetChanged();
            }
        }
        if (mCheckedItems != null) {
            mClearLayout.setVisibility(!mCheckedItems.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            mClearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The reply is parsed with Ason. A missing or false "success" shows a toast and closes the
     * activity. A missing "result" array is only logged, leaving the progress bar showing.
     */
    private void refreshShoppingList() {
        mClient.send(new ShoppingListRequest(), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean result, byte[] data, boolean compressed) {
                JSONObject response = Ason.deserialize(Utils.getDecompressedText(data, compressed), JSONObject.class);
                try {
                    if (response == null || !response.has("success") || !response.getBoolean("success")) {
                        runOnUiThread(() -> {
                            Toast.makeText(mActivity, R.string.failed_to_retrieve_shopping_list, Toast.LENGTH_LONG).show();
                            mActivity.finish();
                        });
                        return;
                    }
                    JSONArray items = response.getJSONArray("result");
                    // items is read here off the main thread, then handed to the main thread.
                    runOnUiThread(() -> onReceiveShoppingItems(items));
                } catch (JSONException e) {
                    Log.e(TAG, "onRequestResult: exception = " + e.toString());
                }
            }
        });
    }

    /**
     * Called for checkbox toggles and for renames. Toggling moves the item to the end of the other
     * list, and the contains checks prevent duplicates. A rename keeps the same flag, so remove is
     * a no-op and contains is true, and the item stays in place. The update is sent with a null
     * listener, so the local change stands whatever the server answers.
     */
    private void onItemCheckedChanged(ShoppingItem item, boolean isChecked) {
        item.setComplete(isChecked);
        if (isChecked) {
            mUncheckedItems.remove(item);
            if (!mCheckedItems.contains(item)) {
                mCheckedItems.add(item);
            }
        } else {
            mCheckedItems.remove(item);
            if (!mUncheckedItems.contains(item)) {
                mUncheckedItems.add(item);
            }
        }
        mClient.send(new ShoppingListUpdateRequest(item), null);
        mAdapterUnchecked.notifyDataSetChanged();
        mAdapterChecked.notifyDataSetChanged();
        if (mCheckedItems != null) {
            mClearLayout.setVisibility(!mCheckedItems.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            mClearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An inner, non-static class so rows can call onItemCheckedChanged on the enclosing fragment.
     * getItem reads from the list passed in, which is one of the fragment's two lists.
     */
    class ShoppingListAdapter extends ArrayAdapter<ShoppingListFragment.ShoppingItem> {
        private final List<ShoppingListFragment.ShoppingItem> mItems;

        ShoppingListAdapter(List<ShoppingListFragment.ShoppingItem> data, Context context) {
            super(context, R.layout.shopping_list_item, data);
            mItems = data;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            ShoppingListFragment.ShoppingItem item = getItem(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.shopping_list_item, parent, false);
                viewHolder.checkBox = convertView.findViewById(R.id.listItem);
                viewHolder.itemText = convertView.findViewById(R.id.editItem);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Detaching the listener first stops setChecked on a recycled row from firing
            // onItemCheckedChanged for the item just bound or for the row's previous item.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(item.getComplete());
            viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemCheckedChanged(item, isChecked));
            viewHolder.itemText.setText(item.getName());
            // On DONE or UNSPECIFIED the edited text becomes the item's name. An update is then
            // sent through onItemCheckedChanged with the unchanged flag, so the row keeps its
            // position. Returning false leaves default handling in place.
            viewHolder.itemText.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                    String newName = viewHolder.itemText.getText().toString();
                    item.setName(newName);
                    onItemCheckedChanged(item, item.getComplete());
                    handled = false;
                }
                return handled;
            });
            return convertView;
        }

        private class ViewHolder {
            CheckBox checkBox;
            EditText itemText;
        }
    }

    /**
     * Instances are shared between the backing lists and the row listeners. ShoppingItem does not
     * override equals, so contains and remove match by identity. The id never changes, while the
     * name and flag can.
     */
    private static class ShoppingItem {
        private String mName;
        private boolean mComplete;
        private final String mId;

        ShoppingItem(String name, boolean isComplete, String id) {
            mName = name;
            mComplete = isComplete;
            mId = id;
        }

        public String getName() {
            return mName;
        }

        /**
         * A null or empty name is stored as an empty string, so getName never returns null after
         * this call.
         */
        public void setName(String name) {
            mName = name;
            if (TextUtils.isEmpty(name)) {
                mName = "";
            }
        }

        String getID() {
            return mId;
        }

        boolean getComplete() {
            return mComplete;
        }

        void setComplete(boolean isComplete) {
            mComplete = isComplete;
        }
    }
}
