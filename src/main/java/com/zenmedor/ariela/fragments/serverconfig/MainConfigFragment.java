/*
 * Shows the main server-configuration menu as three ListViews (users, general settings and
 * developer tools), each filled with ConfigEntry rows through ConfigAdapter. Clicking a row passes
 * that entry's numeric ID to onConfigChoose, which maps the ID to the sub-screen fragment opened
 * with addAndShowFragment. The ID constants are the only link between a row and its screen, so a
 * new entry needs both a constant and a matching case in the switch. On Lollipop and later the
 * navigation bar is also tinted to the menu's item background color.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainConfigFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(MainConfigFragment.class);
    /**
     * Each entry ID must be distinct, since onConfigChoose switches on these values to pick the
     * screen to open.
     */
    private static final int CONFIG_USERS = 1;
    private static final int CONFIG_GENERAL = 2;
    private static final int CONFIG_CUSTOMIZATION = 3;
    private static final int CONFIG_AUTOMATION = 4;
    private static final int CONFIG_SCRIPT = 5;
    private static final int CONFIG_INTEGRATIONS = 6;
    private static final int CONFIG_DEVELOPER_MQTT = 7;
    private static final int CONFIG_DEVELOPER_STATES = 8;
    private static final int CONFIG_SERVICES = 9;
    private static final int CONFIG_ENTITY_REGISTRY = 10;
    private static final int CONFIG_ERROR_LOG = 11;

    @Override
    protected void onViewCreated() {
        initUserConfig();
        initGeneralConfig();
        initDevTools();
       // Window.setNavigationBarColor exists only from API 21, so older devices skip the tint and
       // keep their default navigation bar.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           int color = getResources().getColor(R.color.quick_item_background_color);
           mActivity.getWindow().setNavigationBarColor(color);
       }
    }

    private void initUserConfig() {
        CardView cardUsers = findViewById(R.id.cardUsers);
        ListView userList = findViewById(R.id.listviewConfigUsers);
        ArrayList<ConfigEntry> entries = new ArrayList<>();
        entries.add(new ConfigEntry(getString(R.string.users_text), getString(R.string.users_config_summary), CONFIG_USERS));
        ConfigAdapter adapter = new ConfigAdapter(mActivity, entries);
        // The view lookups are null-checked in case the layout has no view with that ID; the
        // section then simply stays unfilled.
        if(userList != null)
            userList.setAdapter(adapter);
        // With one entry added above, the list is not empty here; when it is empty, both the card
        // and the list are hidden so no blank section appears.
        if(entries.isEmpty()) {
            if(cardUsers != null)
                cardUsers.setVisibility(View.GONE);
            if(userList != null )
                userList.setVisibility(View.GONE);
        }
    }

    private void initGeneralConfig() {
        CardView cardGeneral = findViewById(R.id.cardGeneral);
        ListView generalConfig = findViewById(R.id.listviewConfigGeneral);
        ArrayList<ConfigEntry> entries = new ArrayList<>();
        entries.add(new ConfigEntry(getString(R.string.general_text), getString(R.string.general_config_summary), CONFIG_GENERAL));
        entries.add(new ConfigEntry(getString(R.string.entity_registry_text), getString(R.string.entity_registry_summary), CONFIG_ENTITY_REGISTRY));
        ConfigAdapter adapter = new ConfigAdapter(mActivity, entries);
        if(generalConfig != null)
            generalConfig.setAdapter(adapter);
        if(entries.isEmpty()) {
            if(cardGeneral != null)
                cardGeneral.setVisibility(View.GONE);
            if(generalConfig != null)
                generalConfig.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the other two sections, this one has no card and no empty-list check. The order of
     * the add calls is the order of the rows on screen.
     */
    private void initDevTools() {
        ListView devTools = findViewById(R.id.devToolsList);
        ArrayList<ConfigEntry> entries = new ArrayList<>();
        entries.add(new ConfigEntry(getString(R.string.mqtt_string), getString(R.string.publish_a_packet_text), CONFIG_DEVELOPER_MQTT));
        entries.add(new ConfigEntry(getString(R.string.services_text), getString(R.string.services_summary_text), CONFIG_SERVICES));
        entries.add(new ConfigEntry(getString(R.string.states_text), getString(R.string.states_dev_summary), CONFIG_DEVELOPER_STATES));
        entries.add(new ConfigEntry(getString(R.string.error_log),getString(R.string.error_log_summary), CONFIG_ERROR_LOG));
        ConfigAdapter adapter = new ConfigAdapter(mActivity, entries);
        if(devTools != null)
            devTools.setAdapter(adapter);
    }

    /**
     * Opens the sub-screen matching an entry ID; an ID with no case falls to default and does
     * nothing. For example, the MQTT row carries 7, which matches CONFIG_DEVELOPER_MQTT and opens
     * MQTTPublishFragment.
     */
    private void onConfigChoose(int configID) {
        switch (configID) {
            case CONFIG_SERVICES:
                addAndShowFragment(new ServicesFragment());
                break;
            case CONFIG_DEVELOPER_MQTT:
                addAndShowFragment(new MQTTPublishFragment());
                break;
            case CONFIG_DEVELOPER_STATES:
                addAndShowFragment(new DevStatesFragment());
                break;
            case CONFIG_ENTITY_REGISTRY:
                addAndShowFragment(new EntityRegistryFragment());
                break;
            case CONFIG_ERROR_LOG:
                addAndShowFragment(new ErrorLogFragment());
                break;
            case CONFIG_USERS:
                addAndShowFragment(new UsersConfigFragment());
                break;
            case CONFIG_GENERAL:
                addAndShowFragment(new GeneralConfigFragment());
                break;
                default:
                    break;
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_main;
    }

    /**
     * Caches the three child views of a row so a recycled row can skip the findViewById calls; it
     * is stored as the row view's tag.
     */
    private static class ViewHolder {
        TextView configName;
        TextView configSummary;
        RelativeLayout parent;
    }
    /**
     * Immutable row data: the display name, the summary line and the ID handed to onConfigChoose
     * on click.
     */
    private static class ConfigEntry {
        private final String mConfigName;
        private final String mConfigSummary;
        private final int mID;
        ConfigEntry( String name,  String summary, int id) {
            mConfigName = name;
            mConfigSummary = summary;
            mID = id;
        }
        String getName() {
            return mConfigName;
        }
        String getSummary() {
            return mConfigSummary;
        }
        int getID() {
            return mID;
        }
    }
    /**
     * Declared non-static so the row click listeners can call the enclosing fragment's
     * onConfigChoose.
     */
    private class ConfigAdapter extends ArrayAdapter<ConfigEntry> {

        ConfigAdapter(@NonNull Context context,
                       @NonNull List<ConfigEntry> objects) {
            super(context, R.layout.server_config_item, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A null convertView means there is no recycled row, so a new one is inflated against
            // parent without attaching it (false), since ListView attaches the returned view
            // itself; otherwise the holder saved in the tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.server_config_item, parent, false);
                holder.configName = view.findViewById(R.id.configName);
                holder.configSummary = view.findViewById(R.id.configMessage);
                holder.parent = view.findViewById(R.id.configParent);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }
            ConfigEntry entry = getItem(position);
            holder.configName.setText(entry.getName());
            holder.configSummary.setText(entry.getSummary());
            // The listener is reset on every call because a recycled row may have shown another
            // entry before; the new listener replaces the old one, so a click always uses the ID
            // of the entry now at this position.
            holder.parent.setOnClickListener(view1 -> onConfigChoose(entry.getID()));
            return view;
        }
    }
}
