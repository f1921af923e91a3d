/*
 * Lists Wi-Fi scan results, showing each SSID with a lock icon when the network is secured. The
 * row matching the active network also shows a connection-status label. The active network info is
 * read at construction and can be replaced through updateNetworkInfo. Every setter calls
 * notifyDataSetChanged to redraw the list. mWifiList is the same list handed to ArrayAdapter, so
 * setItems and clearItems change the adapter's backing data directly.
 */
package com.zenmedor.ariela.adapters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends ArrayAdapter<ScanResult> {

    /**
     * Shared with the ArrayAdapter superclass, which keeps a reference to the same list.
     */
    private final ArrayList<ScanResult> mWifiList;
    private final Context mContext;
    private ScanResult mSelectedItem = null;
    private NetworkInfo mNetworkInfo;
    private static final String TAG = Utils.makeTAG(WifiListAdapter.class);


    public WifiListAdapter(ArrayList<ScanResult> data, Context context) {
        super(context, R.layout.wifi_list_item, data);
        mWifiList = data;
        mContext = context;
        // getActiveNetworkInfo can return null when no network is active, which is why getView
        // checks mNetworkInfo before using it.
        mNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public void updateNetworkInfo(NetworkInfo networkInfo){
        mNetworkInfo = networkInfo;
        notifyDataSetChanged();
    }

    public void setSelectedItem(ScanResult selectedItem){
        mSelectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public int getItemsCount(){
        return mWifiList.size();
    }

    public void setItems(List<ScanResult> list){
        mWifiList.clear();
        mWifiList.addAll(list);
        notifyDataSetChanged();
    }

    public void clearItems(){
        mWifiList.clear();
        notifyDataSetChanged();
    }

    /**
     * Maps CONNECTED, CONNECTING, DISCONNECTED and DISCONNECTING to their labels, and any other
     * state to an empty string. The two checks cover disjoint states, so at most one assignment
     * applies. Callers must ensure mNetworkInfo is not null.
     */
    private String formatConnectionStatus(){
        NetworkInfo.State state = mNetworkInfo.getState();
        String status = "";
        if(state == NetworkInfo.State.CONNECTED){
            status = mContext.getResources().getString(R.string.wifi_state_connected);
        } else if(state == NetworkInfo.State.CONNECTING){
            status = mContext.getResources().getString(R.string.wifi_state_connecting);
        }

        if(state == NetworkInfo.State.DISCONNECTED){
            status = mContext.getResources().getString(R.string.wifi_state_disconnected);
        } else if(state == NetworkInfo.State.DISCONNECTING){
            status = mContext.getResources().getString(R.string.wifi_state_disconnecting);
        }
        return status;
    }


    private static class ViewHolder {
        TextView wifiname;
        ImageView wifiLocked;
        RelativeLayout parent;
        TextView connectionStatus;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ScanResult item = getItem(position);
        ViewHolder viewHolder;
        final View result;
        // On first use the row is inflated and its views are cached in the tag. Reused rows take
        // the cached holder back from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.wifi_list_item, parent, false);
            viewHolder.wifiname = convertView.findViewById(R.id.networkNameView);
            viewHolder.wifiLocked = convertView.findViewById(R.id.wifiLock);
            viewHolder.connectionStatus = convertView.findViewById(R.id.connectionStatus);
            viewHolder.parent = convertView.findViewById(R.id.list_item_holder);
            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        if(mSelectedItem != null && mSelectedItem.SSID.equals(item.SSID)){
            mSelectedItem.capabilities.equals(item.capabilities);
        }

        viewHolder.wifiLocked.setVisibility(Utils.isNetworkSecured(item) ? View.VISIBLE : View.GONE);
        viewHolder.wifiname.setText(item.SSID);

        // Quotes are stripped from the active network's extra info before it is compared with the
        // scan result's SSID.
        if (mNetworkInfo != null && !TextUtils.isEmpty(mNetworkInfo.getExtraInfo()) && item.SSID
                .equals(Utils.removeDoubleQuotes(mNetworkInfo.getExtraInfo()))){
            String status = formatConnectionStatus();
            viewHolder.connectionStatus.setText(status);
        } else if(mNetworkInfo != null && !TextUtils.isEmpty(mNetworkInfo.getExtraInfo())
                && "<unknown ssid>".equals(mNetworkInfo.getExtraInfo())
                && viewHolder.connectionStatus.getText().toString().equals(mContext.getResources().getString(R.string.wifi_state_connected))){
            viewHolder.connectionStatus.setText(mContext.getResources().getString(R.string.wifi_state_disconnecting));
        }
        else {
            // Clears the label so a reused row does not keep another network's status.
            viewHolder.connectionStatus.setText("");
        }
        return result;
    }
}
