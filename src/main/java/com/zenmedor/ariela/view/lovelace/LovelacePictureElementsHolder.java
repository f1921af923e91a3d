/*
 * Renders a picture-elements card: after the elements layout is measured, it parses the card's
 * "elements" attribute and adds a text label for each "state-label" element whose entity mClient
 * knows, placed at a percentage of the layout's width and height, while the card image goes into
 * the logo. Each label registers with mClient to redraw its text on entity updates, and its taps
 * and long presses go through handleOnClickListener or handleLongPressListener to
 * performClickAction, which opens the info dialog, toggles the entity or calls a service. Labels
 * are kept in mElementsList so rebuilding or detaching calls onViewRemoved on them before the
 * layout is cleared.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.service.IServiceClientCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelacePictureElementsHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelacePictureElementsHolder.class);
    private final RelativeLayout mElementslayout;
    /**
     * Labels created by initElement; each gets onViewRemoved before the layout is cleared, so its
     * listener registration with mClient ends together with its view.
     */
    private final ArrayList<ILovelacePictureElement> mElementsList = new ArrayList<>();
    /**
     * Both stay -1 until onGlobalLayout stores the measured size; EntityStyle multiplies
     * percentages by these values, and updateViews uses -1 as its "not measured yet" check.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    /**
     * Values of the "action" key in a tap_action or hold_action object, matched by the switch in
     * performClickAction.
     */
    private static final String MORE_INFO = "more-info";
    private static final String ACTION = "action";
    private static final String TOGGLE = "toggle";
    private static final String NONE = "none";
    private static final String CALL_SERVICE = "call-service";
    private static final String NAVIGATE = "navigate";
    private static final String SERVICE_DATA = "service_data";
    private static final String SERVICE = "service";
    private static final String ELEMENT_STATE_LABEL = "state-label";

    public LovelacePictureElementsHolder(View itemView) {
        super(itemView);
        mElementslayout = itemView.findViewById(R.id.elementsLayout);
        // element positions depend on the layout size, so wait until it is measured
        mElementslayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.e(TAG, "onGlobalLayout: called");
                // Removing the listener before reading the size means the size is captured once
                // and later layout passes do not trigger another rebuild.
                mElementslayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mHeight = mElementslayout.getHeight();
                mWidth = mElementslayout.getWidth();
                updateViews();
            }
        });
    }

    protected void updateViews(){
       if (name!=null){
           name.setText(entity.getFriendlyName());
       }
       // Without a measured size every element position would be computed against -1, so only the
       // name is set and the rest waits for onGlobalLayout.
       if (mWidth==-1 && mHeight==-1){
           Log.e(TAG, "updateViews: width / height not retrieved yet");
           return;
       }
       // All labels are rebuilt from the JSON on every updateViews call, not updated in place.
       initPictureElementsEntities();
        try {
            // The drawable arrives through a callback, so the logo may have been released by the
            // time it runs, which the checks inside guard against.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, new ImageUtils.IEntityDrawableCallback() {
                @Override
                public void onEntityDrawableAvailable(Drawable entityDrawable) {
                    if (entityDrawable == null) {
                        return;
                    }
                    if(logo == null){
                        Log.e(TAG, "updateViews: holder no longer attached to window");
                        return;
                    }

                    logo.setImageDrawable(entityDrawable);
                }
            });
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = "+e.toString());
        }
    }

    @Override
    public void onViewDetached() {
        for (ILovelacePictureElement element: mElementsList) {
            if (element!=null){
                element.onViewRemoved();
            }
        }
        mElementslayout.removeAllViews();
        super.onViewDetached();
    }

    private void initPictureElementsEntities() {
        // Previous labels are told they are removed before the layout is cleared, so stale labels
        // stop receiving entity updates.
        for (ILovelacePictureElement element: mElementsList) {
            if (element!=null){
                element.onViewRemoved();
            }
        }
        mElementslayout.removeAllViews();
        // If the attribute cannot be parsed as a JSON array, array stays null and the layout is
        // left empty.
        JSONArray array = null;
        try {
             array = new JSONArray(entity.attributes.getString("elements"));
        }catch (JSONException e){
            Log.e(TAG, "initPictureElementsEntities: exception = "+e.toString());
        }
        if (array==null){
            Log.e(TAG, "initPictureElementsEntities: null elements");
            return;
        }
        // An entry that is not a JSON object is logged and skipped on its own; the remaining
        // entries are still processed.
        for (int i=0;i<array.length();i++){
            JSONObject element = null;
            try {
                 element = array.getJSONObject(i);
            }catch (JSONException e){
                Log.e(TAG, "initPictureElementsEntities: exception = "+e.toString());
            }
            if (element!=null){
                Log.e(TAG, "element = "+element.toString());
                initElement(element);
            }
        }
    }

    /**
     * Reads "type" and the optional "entity"; a failure reading "type" leaves it empty and
     * returns. Only "state-label" elements whose entity id resolves through mClient produce a
     * view; every other type is ignored.
     */
    private void initElement(JSONObject element) {
        String type = "";
        String element_entity = "";
        try {
            type = element.getString("type");
            if (element.has("entity")) {
                element_entity = element.getString("entity");
            }
        } catch (JSONException e) {
            Log.e(TAG, "initElement: exception = " + e.toString());
        }
        if(TextUtils.isEmpty(type)){
            return;
        }
        Entity elementEntity = null;
        if (!TextUtils.isEmpty(element_entity)) {
             elementEntity = mClient.getEntityById(element_entity);
        }
        // The element's hold_action and tap_action strings are written into the attributes of the
        // entity returned by mClient.getEntityById, because the click handlers read the actions
        // from the entity, not from the element.
        if(ELEMENT_STATE_LABEL.equals(type) && elementEntity!=null){
            if (element.has("hold_action")){
                try {
                    elementEntity.attributes.put("hold_action",element.getString("hold_action"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (element.has("tap_action")){
                try {
                    elementEntity.attributes.put("tap_action",element.getString("tap_action"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
           // The label goes into both the layout, to be drawn, and mElementsList, to be
           // unregistered later.
           StateLabelEntity entityView = new StateLabelEntity(element,mContext,elementEntity);
            mElementslayout.addView(entityView);
            mElementsList.add(entityView);
        }

    }

    /**
     * Converts style.left and style.top percentages into pixel offsets. For "25%" with mWidth 400:
     * 25 * 400 / 100 = 100. The multiplication is integer, so "33%" of 250 gives 8250 / 100 = 82.
     * Both reads share one try, so a value like "12.5%" in left throws NumberFormatException,
     * leaves left at 0 and skips top as well.
     */
    private class EntityStyle{
        public int left = 0;
        public int fontSize;
        public int top = 0;
        // "left" / "top" are percentages of the elements layout size
        EntityStyle(JSONObject element){
            if(element.has("style")){
                try {
                    JSONObject style = element.getJSONObject("style");
                    if(style!=null){
                        if(style.has("left")){
                            left = Math.round(Integer.parseInt(Utils.removeEndCharacter(style.getString("left"),'%'))*mWidth/100);
                        }
                        if(style.has("top")){
                            top = Math.round(Integer.parseInt(Utils.removeEndCharacter(style.getString("top"),'%'))*mHeight/100);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lets the holder tell each element to release its registrations without knowing its concrete
     * type.
     */
    private interface ILovelacePictureElement{
        void onViewRemoved();
    }

    /**
     * Text view showing prefix + state + suffix; of the callback methods only onEntityUpdated
     * acts, the others are empty.
     */
    private class StateLabelEntity extends AppCompatTextView implements IServiceClientCallback,ILovelacePictureElement {


        private Entity mEntity;
        private String mSuffix = "";
        private String mPrefix = "";
        private EntityStyle mStyle;

        @Override
        public void onWebsocketConnected() {

        }

        @Override
        public void onServiceConnected() {

        }

        @Override
        public void onEntitiesAvailable(Map<String, Entity> entitiesMap) {

        }

        @Override
        public void onWebsocketDisconnected() {

        }

        @Override
        public void onLovelaceConfigurationChanged() {

        }

        @Override
        public void onSwitchServerEvent() {

        }

        @Override
        public void onEntityUpdated(Entity entity) {
            // Updates for other entity ids are ignored. Only the state is copied into mEntity
            // rather than replacing it, so the tap_action and hold_action written by initElement
            // stay in its attributes.
            if(entity== null){
                return;
            }
            if(mEntity==null){
                return;
            }
            if (!mEntity.id.equals(entity.id)){
                return;
            }
            mEntity.updateState(entity.getCurrentState());
            this.setText(mPrefix+mEntity.getCurrentState()+mSuffix);
        }

        public StateLabelEntity(Context context) {
            super(context);
        }

        /**
         * The style offsets become left and top margins, positioning the label from the top-left
         * corner of the elements layout. The constructor registers with mClient, so onViewRemoved
         * must run to unregister it.
         */
        public StateLabelEntity(JSONObject element, Context context, Entity elementEntity) {
            super(context);
            mEntity = elementEntity;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            try {
                mStyle = new EntityStyle(element);
            }catch (Exception e){
                Log.e(TAG, "StateLabelEntity: exception = "+e.toString());
            }
            if(mStyle!=null){
                layoutParams.leftMargin = mStyle.left;
                layoutParams.topMargin = mStyle.top;
            }
            this.setLayoutParams(layoutParams);
            if (element.has("suffix")){
                try {
                    mSuffix = element.getString("suffix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (element.has("prefix")){
                try {
                    mPrefix = element.getString("prefix");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Prefix and suffix default to empty. For example prefix "Temp: ", state "21" and
            // suffix " °C" give "Temp: 21 °C".
            this.setText(mPrefix+mEntity.getCurrentState()+mSuffix);
            mClient.addListener(this);
            setBackgroundColor(mContext.getResources().getColor(R.color.md_red_500));
            // The handlers receive mEntity, whose attributes hold the element's tap_action or
            // hold_action.
            setOnClickListener(v -> handleOnClickListener(mEntity));
            setOnLongClickListener(v -> {
                handleLongPressListener(mEntity);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            });
        }

        @Override
        public void onViewRemoved() {
            mClient.removeListener(this);
        }
    }

    private void showMoreInfoDialog(Entity handleEntity) {
        if (handleEntity==null){
            return;
        }
        AbstractInfoDialog.showInfoDialog(handleEntity,mContext);
    }

    /**
     * An empty or absent tap_action falls back to the info dialog. Otherwise the text is parsed as
     * a JSON object; unparsable text is logged and nothing happens.
     */
    private void handleOnClickListener(Entity handleEntity) {
        String tapAction = handleEntity.attributes.getString("tap_action");
        if (TextUtils.isEmpty(tapAction)){
            showMoreInfoDialog(handleEntity);
            return;
        }
        try {
            JSONObject tab_object = new JSONObject(tapAction);
            performClickAction(tab_object,handleEntity);
        } catch (JSONException e) {
            Log.e(TAG, "handleOnClickListener: exception = "+e.toString());
        }
    }

    /**
     * Same flow as the tap handler, reading hold_action instead.
     */
    private void handleLongPressListener(Entity handleEntity) {
        String holdAction = handleEntity.attributes.getString("hold_action");
        if (TextUtils.isEmpty(holdAction)){
            showMoreInfoDialog(handleEntity);
            return;
        }
        try {
            JSONObject hold_action_object = new JSONObject(holdAction);
            performClickAction(hold_action_object,handleEntity);
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = "+e.toString());
        }
    }

    /**
     * Dispatches on the "action" value. A missing "action" key throws JSONException, which is
     * logged. "none", "navigate" and any unmatched value do nothing.
     */
    private void performClickAction(JSONObject tabObject,Entity handleEntity) {
        try {
            String action = tabObject.getString(ACTION);
            switch (action){
                case MORE_INFO:
                    showMoreInfoDialog(handleEntity);
                    break;
                case NONE:
                    break;
                case TOGGLE:
                    // The request asks for the opposite of the current state: if the state equals
                    // the entity's on-state, false is sent (turn off), otherwise true. Groups use
                    // GroupToggleRequest instead of ToggleRequest.
                    boolean current_state_on = handleEntity.getCurrentState().equals(HassUtils.getOnState(handleEntity,true));
                    if(handleEntity.isGroup()){
                        mClient.send(new GroupToggleRequest(handleEntity,!current_state_on),null);
                    }else {
                        mClient.send(new ToggleRequest(handleEntity,!current_state_on),null);
                    }
                    break;
                case NAVIGATE:
                    break;
                case CALL_SERVICE:
                    // Without a non-empty "service" value the action returns without sending
                    // anything.
                    String service_action = "";
                    if (tabObject.has(SERVICE)){
                      service_action = tabObject.getString(SERVICE);
                    }
                    if(TextUtils.isEmpty(service_action)){
                        return;
                    }
                    String service_data = "";
                    if (tabObject.has(SERVICE_DATA)){
                        service_data = tabObject.getString(SERVICE_DATA);
                    }
                    // service_data is JSON object text copied key by key, so {"brightness":120}
                    // puts brightness = 120. Text that is not a JSON object throws JSONException,
                    // is logged, and nothing is sent.
                    ServiceData serviceData = new ServiceData("");
                    if(!TextUtils.isEmpty(service_data)){
                        JSONObject wholeObject = new JSONObject(service_data);
                        Iterator<String> iterator = wholeObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = wholeObject.get(key);
                            serviceData.put(key,value);
                        }
                    }
                    // service must contain a dot, for example "light.turn_on" becomes domain
                    // "light" and service "turn_on". With more dots, only the first two parts are
                    // used. Without a dot, nothing is sent.
                    String[] serviceParts = service_action.split("\\.");
                    if (serviceParts.length < 2) {
                        Log.e(TAG, "performClickAction: invalid service = "+service_action);
                        break;
                    }
                    ServiceRequest serviceRequest = new ServiceRequest(serviceParts[0],serviceParts[1],serviceData);
                    send(serviceRequest,null);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleLongPressListener: exception = "+e.toString());
        }
    }
}
